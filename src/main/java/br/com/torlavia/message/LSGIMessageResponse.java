/*
 * Contract for returning replies to a client, implemented for HTTP requests and WebSocket
 * sessions: status replies, messages, file transfers, ping registration and a session identifier.
 */
package br.com.torlavia.message;

import br.com.torlavia.LSGMessage;

import java.io.File;

import org.json.JSONArray;

public interface LSGIMessageResponse {

    boolean doSendGenericMessage(String id, boolean status, String process);

    boolean doSendMessage(LSGMessage message);

    boolean doSendMessageFuture(LSGMessage message);

    boolean doSendMessage(LSGMessage message, JSONArray data, File file);

    void doRegisterPing(LSGMessage message);

    void doUnregisterPing(String idMessage);

    String getSessionId();
}
