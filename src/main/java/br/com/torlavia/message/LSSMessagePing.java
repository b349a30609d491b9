package br.com.torlavia.message;

import br.com.torlavia.LSGMessage;

/**
 * Mensagem utilizada para manutenção da conexão
 *
 */
public class LSSMessagePing extends LSGMessage {

    /**
     * Only marks success; the queue sends the reply and then registers the ping.
     */
    public void doPing() {
        setSuccess(true);
    }
}
