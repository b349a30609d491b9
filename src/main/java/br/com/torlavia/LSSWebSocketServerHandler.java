package br.com.torlavia;

import br.com.torlavia.exception.LSSWebSocketException;
import br.com.torlavia.message.LSSMessageQueue;
import br.com.torlavia.util.LSGSystemLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.json.JSONObject;

/**
 * WebSocket Handler
 */
@WebSocket
public class LSSWebSocketServerHandler {

	/** Constantes para controle de mensagens maiores */
	private static final String MESSAGE_PARTIAL_ID = "$#WSM-PARTIAL#$";

	/** Constantes para controle de mensagens maiores */
	private static final String MESSAGE_FINAL_ID = "$#WSM-FINAL#$";

	/**
	 * Mapa para controle das mensagens maiores separadas em partes
	 */
	private static Map<String, String> partialMessages = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * Mapa de sessoes, guarda uma sessao pro usuario que chamou
	 */
	private static Map<Session, LSGPrincipal> sessions = Collections.synchronizedMap(new HashMap<Session, LSGPrincipal>());

	/**
	 * Serviço para controle de mensagens
	 */
	private ExecutorService service;

	/**
	 * Trata evento de conexao
	 */
	@OnWebSocketConnect
	public void onConnect(Session session) {
		LSGSystemLog.log("Nova conexão de cliente: " + session.getRemoteAddress().getAddress(), Level.INFO);
		// A null principal marks a session that is connected but not yet authenticated, so
		// onMessage treats its messages as login attempts.
		sessions.put(session, null);
		// Each connection gets its own single-thread executor, so its decrypted messages run one
		// at a time, in arrival order, off the Jetty thread.
		this.service = Executors.newSingleThreadExecutor();
	}

	/**
	 * Trata evento de desconexao
	 */
	@OnWebSocketClose
	public void onClose(Session session, int statusCode, String reason) {
		LSGSystemLog.log("Conexão finalizada para o cliente: " + session.getRemoteAddress().getAddress(), Level.INFO);
		// Executa evento de desconexao, se for o caso
		doFinalizaConexao(session, statusCode, reason);
		// Remove sessao do controle
		sessions.remove(session);
		// Termina servico para controle de mensagens
		this.service.shutdown();
		// onClose returns only after every message already handed to the executor has finished
		// running.
		while (!this.service.isTerminated()) {
		}
	}

	/**
	 * Trata erros
	 */
	@OnWebSocketError
	public void onError(Session session, Throwable t) {
		LSGSystemLog.log("Erro ao processar mensagem do cliente: " + t.getMessage(), Level.WARNING);
		if (this.service != null) {
			this.service.shutdown();
		}
	}

	/**
	 * Trata mensagem de entrada
	 */
	@OnWebSocketMessage
	public void onMessage(Session session, String message) {
		LSGSystemLog.log("Nova mensagem do cliente: " + session.getRemoteAddress().getAddress() + " - " + message, Level.INFO);
		// Every chunk except the last comes back as an empty string, so nothing is dispatched
		// until the final chunk completes the message.
		message = checkPartialMessage(message);
		if (message.equals("")) {
			return;
		}
		LSGPrincipal principal = sessions.get(session);
		// Until authentication succeeds, each complete message is a login attempt; a failure is
		// only logged and the session stays unauthenticated.
		if (principal == null) {
			try {
				doIniciaConexao(session, message);
			} catch (Exception e) {
				LSGSystemLog.log("Erro ao realizar autenticação do WebSocket: " + e.getMessage());
			}
		} else {
			try {
				// After login, messages are decrypted with the principal's own cipher before being
				// queued.
				LSSMessageQueue queue = new LSSMessageQueue(principal, principal.getCriptografia().doDescriptografa(message));
				this.service.execute(queue);
			} catch (Exception e) {
				LSGSystemLog.log("Erro ao executar função: " + e.getMessage());
			}
		}
	}

	/**
	 * Verifica se a mensagem recebida é uma mensagem parcial ou um continuando
	 * de uma parcial para realizar concatenação
	 */
	private String checkPartialMessage(String message) {
		// Caso seja mensagem parcial, guarda a mensagem parcial e retorna em
		// branco
		if (message.endsWith(MESSAGE_PARTIAL_ID)) {
			// A chunk is laid out as payload, then a 38-character message id, then the marker (15
			// characters here, 13 for the final one). For example, a 100-character partial frame
			// leaves 85 characters: 0–46 are the payload and 47–84 are the id. replace removes
			// every occurrence of the marker, not only the trailing one, and a remainder shorter
			// than 38 characters throws StringIndexOutOfBoundsException.
			message = message.replace(MESSAGE_PARTIAL_ID, "");
			int length = message.length();
			String idMessage = message.substring((length - 38), length);
			message = message.substring(0, (length - 38));
			// Concatena com as mensagem anteriores pelo ID da mensagem
			if (partialMessages.containsKey(idMessage)) {
				// Chunks with the same id are joined in the order they arrive.
				partialMessages.put(idMessage, partialMessages.get(idMessage) + message);
			} else {
				partialMessages.put(idMessage, message);
			}
			return "";
		}
		// Caso seja ultima parte, remove o controle de partial message,
		// concatena e retorna mensagem final
		if (message.endsWith(MESSAGE_FINAL_ID)) {
			message = message.replace(MESSAGE_FINAL_ID, "");
			int length = message.length();
			// The final chunk has the same layout; remove also drops the stored parts for that id.
			String idMessage = message.substring((length - 38), length);
			message = message.substring(0, (length - 38));
			// Retorna mensagem completa concatenada
			return partialMessages.remove(idMessage) + message;
		}
		// Retorna a mensagem tratada
		return message;
	}

	/**
	 * Trata inicio da conexao e efetua autenticacao
	 */
	private void doIniciaConexao(Session session, String message) throws LSSWebSocketException {
		// Cria conexao com o WebSocket e autentica cliente
		LSSWebSocketServerConnection connection = new LSSWebSocketServerConnection();
		connection.setSession(session);

		// Valida autenticidade da conexao
		boolean retorno = false;
		try {
			// Any exception from doAutentica is reported the same way as a false result.
			retorno = connection.doAutentica(message);
		} catch (Exception ex) {
			// Caso nao tenha sucesso na autenticacao, nao cria a conexao
			throw new LSSWebSocketException(session, "Não foi possível autenticar com o Serviços Local - IPM");
		}

		// Cria referencia na relacao de conexoes
		if (retorno) {
			// Coloca a neste objeto de conexao a referencia ao usuario do
			// cliente
			sessions.put(session, connection.getPrincipal());
		} else {
			throw new LSSWebSocketException(session, "Não foi possível autenticar com o Serviços Local - IPM");
		}
		// Retorna o status de autenticacao para o cliente
		try {
			JSONObject status = new JSONObject();
			// The status reply goes out encrypted with the connection's cipher. A send failure is
			// only logged, and the session stays authenticated.
			status.put("id", connection.getId());
			status.put("success", retorno);
			// Envia mensagem para o cliente realizar a validacao
			session.getRemote().sendString(connection.getCriptografia().doCriptografa(status.toString()));
		} catch (Exception e) {
			// Caso ocorra alguma falha no envio, nao interrompe o fluxo
			LSGSystemLog.log("Erro ao enviar mensagem: " + session.getRemoteAddress().getAddress());
		}
	}

	/**
	 * Finaliza conexao com o cliente e remove referencia
	 */
	private void doFinalizaConexao(Session session, int statusCode, String reason) {
		// Limpa conexao executando evento desconectado
		if (isDisconnected(statusCode, reason)) {
			// Prepara para executar evento desconectado
			LSGPrincipal principal = sessions.get(session);
			// A session that never authenticated has no principal, so it gets no disconnect event.
			if (principal != null) {
				try {
					principal.doExecuteEventDisconnected();
				} catch (Exception e) {
					LSGSystemLog.log("Erro ao executar evento de desconexão: " + e.getMessage(), Level.WARNING);
				}
			}
		}
	}

	/**
	 * Verifica por motivos de desconexao
	 */
	private boolean isDisconnected(int statusCode, String reason) {
		// Only an abnormal close (1006) with reason "Disconnected", or a going-away close (1001),
		// fires the disconnected event; a normal 1000 close does not.
		if (statusCode == 1006 && reason.equalsIgnoreCase("Disconnected")) {
			return true;
		} else if (statusCode == 1001) {
			return true;
		}
		return false;
	}
}
