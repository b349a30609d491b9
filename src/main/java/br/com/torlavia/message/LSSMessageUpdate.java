package br.com.torlavia.message;

import br.com.torlavia.LSGMessage;
import br.com.torlavia.update.LSSUpdate;

/**
 * Classe que implementa métodos para atualização do servidor
 *
 */
public class LSSMessageUpdate extends LSGMessage {

    /**
     * Solicita a atualização do componente
     */
    public void doUpdate() {
        // The parameter is passed as is, even when null or empty, and success is reported once
        // updateComponent returns.
        String componente = getParam("componente");
        LSSUpdate.updateComponent(componente, true);
        setSuccess(Boolean.TRUE);
    }
}
