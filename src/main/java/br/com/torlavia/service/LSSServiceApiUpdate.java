package br.com.torlavia.service;

import br.com.torlavia.message.LSSMessageServerUpdate;

import org.json.JSONObject;

/**
 * Servico do repositorio de atualizacao: a mensagem sempre executa
 * LSSMessageServerUpdate (getComponentes, downloadComponente)
 */
public class LSSServiceApiUpdate extends LSSServiceApi {

    @Override
    protected JSONObject doPreparaMensagem(JSONObject mensagem) {
        // put replaces any "classe" the client sent with this class name.
        return mensagem.put("classe", LSSMessageServerUpdate.class.getName());
    }
}
