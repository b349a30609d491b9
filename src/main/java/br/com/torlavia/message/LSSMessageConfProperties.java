package br.com.torlavia.message;

import br.com.torlavia.LSGMessage;
import br.com.torlavia.LSGPropriedades;
import br.com.torlavia.LSSWebSocketServerMain;
import br.com.torlavia.enums.LSGAtributosEnum;
import br.com.torlavia.enums.LSGPropertiesEnum;
import br.com.torlavia.util.LSGSystemLog;

import java.io.IOException;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A finalidade desta classe é obter e gravar as propriedades utilizadas no
 * webscoketserver.
 */
public class LSSMessageConfProperties extends LSGMessage {

    /**
     * Responsável pela obtenção das propriedades da aplicação.
     */
    public void getProperties() {
        // Fills in the default address before reading, so the returned set already includes it.
        doConfiguracaoPadrao();
        LSGPropriedades propriedades = new LSGPropriedades();
        JSONObject jsonProperties = new JSONObject(propriedades.getAllPropriedades());
        this.setData(new JSONArray().put(jsonProperties));
        this.setSuccess(Boolean.TRUE);
    }

    /**
     * Método responsável pela a configuração das propriedades no arquivo.
     */
    public void setProperties() {

        LSGPropriedades propriedades = new LSGPropriedades();
        // Every parameter is stored as a string. getString throws if a value is not a string, and
        // then nothing is saved.
        for(String key : this.getParams().keySet()){
            propriedades.setPropriedade(key, this.getParams().getString(key));
        }

        try {
            propriedades.doSalvaPropriedades();
        } catch (IOException ex) {
            this.setMessage(new StringBuilder("Não foi possível gravar o arquivo de propriedades. ").append(ex.getMessage()).toString());
            this.setSuccess(Boolean.FALSE);
            return;
        }

        // Reached only after a successful save.
        doAfterChangeProperties();

        this.setSuccess(Boolean.TRUE);
    }

    /**
     * Após a alteração de propriedades será realizado as alterações necessárias
     * para alteração na utilização da propriedade.
     */
    private void doAfterChangeProperties() {
        //Responsável por alterar o nível de log caso esteja diferente dos registrado
        LSSWebSocketServerMain.doSetLogLevel();
    }

    /**
     * Caso o endereço não esteja configurado nas propriedades, grava o
     * endereço obtido através do atributo webSocketLocalEndereco.
     */
    private void doConfiguracaoPadrao() {
        LSGPropriedades props = new LSGPropriedades();
        String endereco = props.getPropriedade(LSGPropertiesEnum.GERAL_ENDERECO.toString());
        // An empty string, not null, marks the address as unset. The session attribute is checked
        // the same way.
        if (endereco.equals("")) {
            endereco = getPrincipal().getAtributo(LSGAtributosEnum.ENDERECO.toString());
            if (!endereco.equals("")) {
                props.setPropriedade(LSGPropertiesEnum.GERAL_ENDERECO.toString(), endereco);
                try {
                    props.doSalvaPropriedades();
                } catch (IOException e) {
                    LSGSystemLog.log("Não foi possível configurar o endereço", Level.WARNING);
                    e.printStackTrace();
                }
            }
        }
    }

}
