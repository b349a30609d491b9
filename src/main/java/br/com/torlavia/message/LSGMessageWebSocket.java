/*
 * Sends replies over the principal's Jetty WebSocket session, passing every outgoing text through
 * the principal's cryptography object first. Messages are sent either blocking, with sendString,
 * or fire-and-forget, with sendStringByFuture. Files are split into 1 MB chunks, and each chunk is
 * Base64-encoded into the same message and sent in turn. A final message carrying the end marker
 * and the data array closes the transfer. Ping registration and removal are delegated to a new
 * timer object on each call.
 */
package br.com.torlavia.message;

import br.com.torlavia.LSGCriptografia;
import br.com.torlavia.LSGMessage;
import br.com.torlavia.LSGPrincipal;
import br.com.torlavia.LSGTimerPing;
import br.com.torlavia.util.LSGSystemLog;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;

import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONArray;
import org.json.JSONObject;

public class LSGMessageWebSocket implements LSGIMessageResponse {

    /**
     * Identificador do último pacote do arquivo enviado via WebSocket.
     */
    private final static String MESSAGE_FINAL_ID = "$#WSM-FINAL#$";

    private LSGPrincipal principal;

    public LSGMessageWebSocket(LSGPrincipal principal) {
        this.principal = principal;
    }

    public Session getSession() {
        return this.principal.getSession();
    }

    public LSGCriptografia getCriptografia() {
        return this.principal.getCriptografia();
    }

    @Override
    public boolean doSendGenericMessage(String id, boolean status, String process) {
        LSGMessage genericMessage = new LSGMessage();
        genericMessage.setId(id);
        genericMessage.setSuccess(status);
        genericMessage.setProcess(process);
        return doSendMessage(genericMessage);
    }

    @Override
    public boolean doSendMessage(LSGMessage message) {
        return doSendMessage(message.getStatus());
    }

    @Override
    public boolean doSendMessageFuture(LSGMessage message) {
        return doSendMessageFuture(message.getStatus());
    }

    @Override
    public boolean doSendMessage(LSGMessage message, JSONArray data, File file) {
        // A failed chunk stops the transfer at once and returns false, so the receiver never gets
        // the end marker.
        byte[] buffer = new byte[1048576]; //* 1MB
        try (FileInputStream fin = new FileInputStream(file)) {
            int bytesRead;
            // read returns -1 at end of file. Copying only bytesRead bytes keeps the last, shorter
            // chunk free of stale buffer bytes. For example, a 2.5 MB file goes out as chunks of 1
            // MB, 1 MB and 0.5 MB.
            while ((bytesRead = fin.read(buffer)) >= 0) {
                message.setFile(Base64.encode(Arrays.copyOf(buffer, bytesRead)));
                if (!doSendMessage(message)) {
                    return false;
                }
            }

        } catch (IOException e) {
            LSGSystemLog.log("Não foi possível enviar parte do arquivo.", Level.WARNING);
            return false;
        }
        // Reuses the same message: the file field is overwritten with the end marker, and the data
        // array is attached only on this last send.
        message.setFile(MESSAGE_FINAL_ID);
        message.setData(data);
        return doSendMessage(message);
    }

    public boolean doSendMessage(String message) {
        try {
            this.getSession().getRemote().sendString(getCriptografia().doCriptografa(message));
            return true;
        } catch (IOException ex) {
            LSGSystemLog.log(new StringBuilder("Não foi possível realizar o envio da mensagem.").append(ex.getMessage()).toString(), Level.WARNING);
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true without waiting on the future, so a later send failure is not reported to the
     * caller.
     */
    public boolean doSendMessageFuture(String message) {
        this.getSession().getRemote().sendStringByFuture(getCriptografia().doCriptografa(message));
        return true;
    }

    @Override
    public void doRegisterPing(LSGMessage message) {
        new LSGTimerPing().doRegisterPingEvent(message);
    }

    @Override
    public void doUnregisterPing(String idMessage) {
        new LSGTimerPing().doUnRegisterPingEvent(idMessage);
    }
    
    /**
     * Realiza fechamento da sessão espefica do websocket.
     *
     * @param message Mensagem a ser enviada com o fechamento da conexão.
     */
    public void doCloseSession(String message) {
        JSONObject status = new JSONObject();
        status.put("message", message);
        // Code 1011 is the WebSocket close code for an unexpected server condition; the reason is
        // sent as JSON of the form {"message": ...}.
        this.getSession().close(1011, status.toString());
    }

    @Override
    public String getSessionId() {
        return String.format("%s:%d->%s:%d",
                getSession().getLocalAddress().getAddress().getHostAddress(),
                getSession().getLocalAddress().getPort(),
                getSession().getRemoteAddress().getAddress().getHostAddress(),
                getSession().getRemoteAddress().getPort());
    }
}
