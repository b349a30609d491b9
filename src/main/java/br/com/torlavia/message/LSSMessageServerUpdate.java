package br.com.torlavia.message;

import br.com.torlavia.LSGMessage;
import br.com.torlavia.component.LSSComponentInfo;
import br.com.torlavia.component.LSSComponentManager;
import br.com.torlavia.update.LSSUpdate;
import br.com.torlavia.util.LSGSystemLog;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

/**
 * Classe que implementa rotinas para buscar componentes em repositório e baixar no servidor
 *
 */
public class LSSMessageServerUpdate extends LSGMessage {

    /**
     * Fornece lista de componentes disponíveis em repositório, podendo ser
     * utilizado para pesquisar um em específico
     *
     * @param nome nome do componente a ser buscado, ou nulo para buscar todos
     *
     * @return null caso haja erro, e senão, a lista dos componentes
     */
    private List<LSSComponentInfo> getComponentesDisponiveis(String nome) {
        // A new manager per call; the filter is applied only when nome is not null, and null lists
        // all components.
        LSSComponentManager manager = new LSSComponentManager();

        if (nome != null) {
            manager.setComponentFilter(nome);
        }
        List<LSSComponentInfo> components;
        try {
            components = manager.getComponents(false);
        } catch (Exception e) {
            LSGSystemLog.log("Não foi possível buscar a lista de componentes");
            e.printStackTrace();
            // null tells callers the lookup failed, as distinct from an empty list meaning no
            // match.
            return null;
        }
        Collections.sort(components, new Comparator<LSSComponentInfo>() {
            @Override
            public int compare(LSSComponentInfo first, LSSComponentInfo second) {
                return first.getNome().compareToIgnoreCase(second.getNome());
            }
        });
        return components;
    }

    /**
     * Busca componentes disponíveis em repositório e retorna para o usuário
     */
    public void getComponentes() {

        // Sorted by name, case-insensitively; a failed lookup reports only success false, with no
        // data.
        List<LSSComponentInfo> components = getComponentesDisponiveis(null);
        if (components == null) {
            setSuccess(false);
            return;
        }

        JSONArray retorno = new JSONArray();

        for (LSSComponentInfo component : components) {
            retorno.put(component.toJson());
        }
        setData(retorno);
        setSuccess(Boolean.TRUE);
    }

    /**
     * Envia o arquivo do componente para o usuário; caso o componente não esteja
     * instalado, inicia a atualização e retorna mensagem de aviso
     */
    public void downloadComponente() {
        String componente = getParam("componente");
        // The parameter is required; null and empty are both rejected.
        if ((componente == null) || (componente.isEmpty())) {
            setErrorMessage("Deve ser repassado o nome do componente.");
            return;
        }

        List<LSSComponentInfo> components = getComponentesDisponiveis(componente);
        if ((components == null) || (components.size() == 0)) {
            setErrorMessage("Não existe componente com o nome especificado");
            return;
        }
        // If the filter returns several components, the first by name is used.
        LSSComponentInfo component = components.get(0);

        // When the component is not installed, an update starts and the reply is an error; the
        // client must ask again later.
        if (component.isNaoInstalado()) {
            LSSUpdate.updateComponent(componente, true);
            setErrorMessage("O componente ainda não está disponível, foi iniciado processo de atualização. Tente novamente em instantes.");
            return;
        }
        // A component may be listed while its jar is not yet on disk, for example while an update
        // is still running.
        File file = new File(component.getNomeDirJar());
        if (!file.exists()) {
            setErrorMessage("O componente não está disponível. Tente novamente em instantes.");
            return;
        }
        // The file goes out through doSendMessage with an empty data array; false means it could
        // not be sent.
        if (!this.getPrincipal().doSendMessage(this, new JSONArray(), file)) {
            setErrorMessage("Ocorreu erro ao buscar o arquivo a ser enviado.");
            return;
        }
        setSuccess(true);
    }
}
