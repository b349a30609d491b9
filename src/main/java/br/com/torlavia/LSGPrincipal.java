/*
 * Holds per-connection context: a string attribute map, lazily loaded properties, a user agent, a
 * cryptography helper, and the channel used to reply. The channel is either a Jetty WebSocket
 * session with its message object or a message service. Send and ping methods delegate to
 * whichever channel getMessageResponse picks, and the WebSocket takes priority when a session is
 * set. It also builds download and upload requests through LSGRequisicao, stamps them with session
 * attributes, and keeps callbacks run on disconnect.
 */
package br.com.torlavia;

import br.com.torlavia.enums.LSGAtributosEnum;
import br.com.torlavia.message.LSGIMessageResponse;
import br.com.torlavia.message.LSGMessageService;
import br.com.torlavia.message.LSGMessageWebSocket;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONArray;

public class LSGPrincipal {
    /**
     * Keys are LSGAtributosEnum names as strings; setAtributos replaces this map by reference, so
     * later addAtributo calls write into the caller's map.
     */
    private HashMap<String, String> atributos = new HashMap<>();
    private LSGPropriedades propriedades;
    private Session session;
    private LSGCriptografia criptografia;
    private String userAgent;
    /**
     * Stays null until the first addEventDisconnected call creates it.
     */
    private List<Runnable> eventOnDisconnected;
    
    private LSGMessageWebSocket websocket;
    private LSGMessageService service;
        
    public void setAtributos(HashMap<String, String> attr) {
        atributos = attr;
    }

    public void addAtributo(String attrName, String attrValue) {
        atributos.put(attrName, attrValue);
    }

    public HashMap<String, String> getAtributos() {
        return atributos;
    }

    /**
     * A missing key gives an empty string rather than null; a key mapped explicitly to null still
     * returns null.
     */
    public String getAtributo(String attrName) {
        if (atributos.containsKey(attrName)) {
            return atributos.get(attrName);
        }
        return "";
    }

    public void setPropriedades(LSGPropriedades propriedades) {
        this.propriedades = propriedades;
    }

    /**
     * On first use, this creates LSGPropriedades, which reads the properties file from disk.
     */
    public LSGPropriedades getPropriedades() {
        if (propriedades == null) {
            propriedades = new LSGPropriedades();
        }
        return propriedades;
    }

    public String getProperty(String nome) {
        return getPropriedades().getPropriedade(nome);
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }
    
    /**
     * A set Session alone marks this context as WebSocket; the websocket field is not checked.
     */
    public boolean isWebSocket(){
        if(session != null){
            return true;
        }
        return false;
    }
    
    /**
     * The session is checked before the service, so WebSocket wins when both are set; with
     * neither, the result is null, so the delegating methods below need one channel configured.
     */
    public LSGIMessageResponse getMessageResponse(){
        if(isWebSocket()){
            return websocket;
        }
        else if(isService()){
            return service;
        }
        return null;
    }

    public void setCriptografia(LSGCriptografia criptografia) {
        this.criptografia = criptografia;
    }

    public LSGCriptografia getCriptografia() {
        return criptografia;
    }

    public void setWebSocket(LSGMessageWebSocket websocket) {
        this.websocket = websocket;
    }

    public LSGMessageWebSocket getWebSocket() {
        return websocket;
    }
    
    public void setService(LSGMessageService service){
        this.service = service;
    }
    
    public LSGMessageService getService(){
        return service;
    }
    
    public boolean isService(){
        if(service != null){
            return true;
        }
        return false;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Comes from the reply channel, not from the SESSION_ID attribute used by getTokenFormatado.
     */
    public String getSessionId() {
        return getMessageResponse().getSessionId();
    }

    /**
     * Example: SESSION_ID "abc", START_TIME "123" and user agent "ua" give "abc-123-ua"; missing
     * attributes become empty segments, and a null user agent appears as "null".
     */
    public String getTokenFormatado() {
        return getAtributo(LSGAtributosEnum.SESSION_ID.toString()) + "-" + getAtributo(LSGAtributosEnum.START_TIME.toString()) + "-" + getUserAgent();
    }

    public int getMaxFileSize() {
        // A value that is present but not numeric throws NumberFormatException rather than falling
        // back to the default.
        if (atributos.containsKey(LSGAtributosEnum.FILE_MAX_SIZE.toString())) {
            return Integer.parseInt(atributos.get(LSGAtributosEnum.FILE_MAX_SIZE.toString()));
        }
        //tamanho padrão
        return 16;
    }
    
    public boolean doSendGenericMessage(String id, boolean status, String process){
        return getMessageResponse().doSendGenericMessage(id, status, process);
    }
    
    public boolean doSendMessage(LSGMessage message){
        return getMessageResponse().doSendMessage(message);
    }
    
    public boolean doSendMessageFuture(LSGMessage message){
        return getMessageResponse().doSendMessageFuture(message);
    }
    
    public boolean doSendMessage(LSGMessage message, JSONArray data, File file){
        return getMessageResponse().doSendMessage(message, data, file);
    }
    
    public void doRegisterPing(LSGMessage message){
        getMessageResponse().doRegisterPing(message);
    }
    
    public void doUnregisterPing(String idMessage){
        getMessageResponse().doUnregisterPing(idMessage);
    }
    
    /**
     * Copies the whole attribute map, plus the session name, id, debug fields and user agent, onto
     * the request; absent attributes arrive as empty strings.
     */
    private IRQRequisicaoBase doInitRequisicao(IRQRequisicaoBase req){
        req.setParametros(getAtributos());
        req.setSessionName(getAtributo(LSGAtributosEnum.SESSION_NAME.toString()));
        req.setSessionId(getAtributo(LSGAtributosEnum.SESSION_ID.toString()));
        req.setDebugName(getAtributo(LSGAtributosEnum.DEBUG_NAME.toString()));
        req.setDebug(getAtributo(LSGAtributosEnum.DEBUG.toString()));
        req.setUserAgent(getUserAgent());
        return req;
    }
    
    public IRQRequisicaoDownload getNewRequisicaoDownload(String url, String filePath){
        IRQRequisicaoDownload req = LSGRequisicao.getNewRequisicaoDownload(url, filePath);
        // LSGRequisicao has already applied proxy settings; this adds the session data on top.
        doInitRequisicao(req);
        return req;
    }
    
    public IRQRequisicaoDownload getNewRequisicaoDownload(String url, String filePath, boolean acceptJson){
        IRQRequisicaoDownload req = getNewRequisicaoDownload(url, filePath);
        // Builds through the two-argument overload, so proxy and session data are set before
        // acceptJson.
        req.setAcceptJson(acceptJson);
        return req;
    }
    
    public IRQRequisicaoUpload getNewRequisicaoUpload(String url, String filePath, String fileId){
        IRQRequisicaoUpload req = LSGRequisicao.getNewRequisicaoUpload(url, filePath, fileId);
        doInitRequisicao(req);
        return req;
    }
    
    public IRQRequisicaoUpload getNewRequisicaoUpload(String url, String filePath, String fileId, boolean acceptJson){
        // Same order as the download variant: proxy, then session data, then acceptJson.
        IRQRequisicaoUpload req = getNewRequisicaoUpload(url, filePath, fileId);
        req.setAcceptJson(acceptJson);
        return req;
    }
    
    /**
     * Callbacks keep insertion order; registering the same Runnable twice runs it twice.
     */
    public void addEventDisconnected(Runnable runnable){
        if(eventOnDisconnected == null){
            eventOnDisconnected = new ArrayList<>();
        }
        
        eventOnDisconnected.add(runnable);
    }
    
    /**
     * Runs callbacks in order on the calling thread and does not clear the list, so a second call
     * runs them again; an exception from one stops the rest.
     */
    public void doExecuteEventDisconnected(){
        if(eventOnDisconnected == null){
            return;
        }
        
        for(Runnable event:eventOnDisconnected){
            event.run();
        }
    }
}
