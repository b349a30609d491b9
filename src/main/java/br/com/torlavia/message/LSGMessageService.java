/*
 * Sends replies over a single HTTP servlet response on behalf of a principal. Status messages are
 * serialized to text and written to the response body, encrypted first when the principal has a
 * cryptography object. File replies take one of two paths. With encryption, the whole file is
 * Base64-encoded into the message and sent as encrypted text. Without it, the file is streamed as
 * an octet-stream attachment. Ping registration does nothing for this transport.
 */
package br.com.torlavia.message;

import br.com.torlavia.LSGMessage;
import br.com.torlavia.LSGPrincipal;
import br.com.torlavia.util.LSGSystemLog;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class LSGMessageService implements LSGIMessageResponse {

    private LSGPrincipal principal;
    private HttpServletRequest httpRequest;
    private HttpServletResponse httpResponse;

    public LSGMessageService(LSGPrincipal principal, HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        this.setPrincipal(principal);
        this.setHttpRequest(httpRequest);
        this.setHttpResponse(httpResponse);
    }

    public void setPrincipal(LSGPrincipal principal) {
        this.principal = principal;
    }

    public void setHttpRequest(HttpServletRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    public HttpServletRequest getHttpRequest() {
        return httpRequest;
    }

    public void setHttpResponse(HttpServletResponse httpResponse) {
        this.httpResponse = httpResponse;
    }

    public HttpServletResponse getHttpResponse() {
        return httpResponse;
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
    public boolean doSendMessageFuture(LSGMessage message) {
        return doSendMessage(message);
    }

    @Override
    public boolean doSendMessage(LSGMessage message) {
        return doSendMessage(message.getStatus());
    }

    @Override
    public boolean doSendMessage(LSGMessage message, JSONArray data, File file) {
        // The encrypted path reads the entire file into memory before encoding, so memory use
        // grows with file size. Any exception while reading is logged and reported as false.
        if (principal.getCriptografia() != null) {
            try {
                message.setFile(Base64.encode(Files.readAllBytes(file.toPath())));

            } catch (Exception ex) {
                LSGSystemLog.log("Não foi possível enviar retorno.");
                ex.printStackTrace();
                return false;
            }
            return doSendMessage(message.toString());
        } else {
            // Headers are set before the output stream is written, because servlet headers are
            // committed once the body starts. The content length comes from the file size on disk.
            httpResponse.setStatus(HttpServletResponse.SC_OK);
            httpResponse.setContentType("application/octet-stream");
            httpResponse.setContentLengthLong(file.length());
            httpResponse.setHeader("Content-disposition", "attachment; filename=\"" + file.getName() + "\"");

            int byteRead = 0;
            byte[] buffer = new byte[4096];
            try (InputStream input = new FileInputStream(file)) {
                OutputStream output = this.httpResponse.getOutputStream();

                // Copies the file in 4 KB chunks and flushes after each one, so data reaches the
                // client progressively.
                while ((byteRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, byteRead);
                    output.flush();
                }

                output.close();
            } catch (Exception ex) {
                LSGSystemLog.log("Não foi possível enviar retorno.");
                ex.printStackTrace();
                return false;
            }
            // The file itself served as the response body, so the message's send-return flag is
            // cleared.
            message.setSendReturn(false);
            return true;
        }
    }

    /**
     * Writes the text as UTF-8 bytes, encrypted first when a cryptography object is set. The
     * stream is not closed here, so repeated calls append to the same body. Any exception is
     * logged and returns false.
     */
    private boolean doSendMessage(String message) {
        try {
            if (principal.getCriptografia() != null) {
                this.httpResponse.getOutputStream().write(principal.getCriptografia().doCriptografa(message).getBytes("UTF-8"));
            } else {
                this.httpResponse.getOutputStream().write(message.getBytes("UTF-8"));
            }

            return true;

        } catch (Exception ex) {
            LSGSystemLog.log("Não foi possível enviar retorno.");
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public void doRegisterPing(LSGMessage message) {
        //Serviços não registram o ping.
    }

    @Override
    public void doUnregisterPing(String idMessage) {
        //Serviços não registram o ping.
    }

    @Override
    public String getSessionId() {
        // Uses the servlet session id; getSession() creates a session if the request has none.
        return this.httpRequest.getSession().getId();
    }
}
