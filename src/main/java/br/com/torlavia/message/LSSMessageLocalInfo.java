/*
 * Collects the local machine's IP, host name, user name and MAC address from the network utility
 * into one JSON object. It stores that object as the only element of the message data array and
 * marks the message successful.
 */
package br.com.torlavia.message;

import br.com.torlavia.LSGMessage;
import br.com.torlavia.util.LSGNetUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class LSSMessageLocalInfo extends LSGMessage {
    
    public void getLocalInfo() {
        JSONArray retorno = new JSONArray();

        JSONObject informacoes = new JSONObject();
        informacoes.put("localIP", LSGNetUtils.getLocalIp());
        informacoes.put("localHostName", LSGNetUtils.getLocalHostName());
        informacoes.put("localUserName", LSGNetUtils.getLocalUserName());
        informacoes.put("localMacAddress", LSGNetUtils.getMacAddress());

        retorno.put(informacoes);

        setData(retorno);
        setSuccess(Boolean.TRUE);
    }
}
