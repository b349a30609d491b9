package br.com.torlavia;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base de todas as mensagens executadas pelo servidor. Guarda os dados da
 * chamada (id, parametros, principal) e monta o retorno enviado ao cliente.
 */
public class LSGMessage {

    private String id;
    private boolean success;
    private String process;
    private String message;
    private JSONArray data;
    private String file;
    private JSONObject params;
    private LSGPrincipal principal;
    /**
     * Defaults to true; only setSendReturn(false) changes it.
     */
    private boolean sendReturn = true;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Informa a mensagem de erro e marca a execucao como mal sucedida
     */
    public void setErrorMessage(String message) {
        setMessage(message);
        setSuccess(false);
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

    public JSONArray getData() {
        return data;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    public JSONObject getParams() {
        return params;
    }

    /**
     * Retorna o texto do parametro, ou null caso nao tenha sido informado
     */
    public String getParam(String name) {
        if (params == null || !params.has(name)) {
            return null;
        }
        // Non-string values come back as JSON text: 5 gives "5", and a JSON null gives "null", not
        // null.
        return params.get(name).toString();
    }

    public void setPrincipal(LSGPrincipal principal) {
        this.principal = principal;
    }

    public LSGPrincipal getPrincipal() {
        return principal;
    }

    public void setSendReturn(boolean sendReturn) {
        this.sendReturn = sendReturn;
    }

    public boolean isSendReturn() {
        return sendReturn;
    }

    /**
     * Retorno da mensagem em JSON: id e success sempre, os demais quando
     * informados
     */
    public String getStatus() {
        JSONObject status = new JSONObject();
        // id is always present; a null id becomes "".
        status.put("id", id == null ? "" : id);
        // success stays false unless set, so an unfinished message reports failure.
        status.put("success", success);
        // putOpt skips null values, so unset fields are left out of the JSON instead of sent as
        // null.
        status.putOpt("process", process);
        status.putOpt("message", message);
        status.putOpt("data", data);
        status.putOpt("file", file);
        return status.toString();
    }

    @Override
    public String toString() {
        return getStatus();
    }
}
