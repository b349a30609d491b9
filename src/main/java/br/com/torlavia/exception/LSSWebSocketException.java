package br.com.torlavia.exception;

import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONObject;

public class LSSWebSocketException extends Exception {

    /**
     * Construction also closes the session with status 1011, so create this only when the
     * connection must end.
     */
    public LSSWebSocketException(Session session, String message) {
        super(message);
        session.close(1011, formatMessage(message));
    }

    public LSSWebSocketException(Session session, String message, JSONObject params) {
        super(message);
        session.close(1011, formatMessage(message, params));
    }

    /**
     * Formata a mensagem que será enviada para o fechamento da conexão.
     *
     * @param message Mensagem informada através do Websocket.
     * @return Json formatado com a mensagem informada.
     */
    private static String formatMessage(String message) {
        return formatMessage(message, null);
    }

    /**
     * Formata a mensagem que será enviada para o fechamento da conexão.
     *
     * @param message Mensagem informada através do Websocket.
     * @param params Parâmetros da mensagem enviada via Websocket.
     * @return Json formatado a mensagem informada e os parâmetros recebidos
     * através do json informado.
     */
    private static String formatMessage(String message, JSONObject params) {
        JSONObject status = new JSONObject();
        status.put("message", message);
        if (params != null) {
            // params is embedded as a string, not as a nested object, so the client has to parse
            // it a second time.
            status.put("params", params.toString());
        }
        return status.toString();
    }
}
