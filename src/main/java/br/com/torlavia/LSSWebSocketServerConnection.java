package br.com.torlavia;

import br.com.torlavia.enums.LSGAtributosEnum;
import br.com.torlavia.message.LSGMessageWebSocket;
import br.com.torlavia.util.LSGSystemLog;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.security.MessageDigest;
import java.util.Iterator;
import java.util.logging.Level;

import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONObject;

/**
 * Holds one WebSocket session. setSession must be called before doAutentica, because building the
 * principal reads the session's upgrade request.
 */
public class LSSWebSocketServerConnection {

	private Session session;
	private LSGPrincipal principal;
	private String id;
	private LSGCriptografia criptografia;
	
	/**
	 * Retorna a sessão
	 */
	public Session getSession() {
		return session;
	}

	/**
	 * Configura a sessão
	 */
	public void setSession(Session session) {
		this.session = session;
	}

	/**
	 * Retorna a principal
	 */
	public LSGPrincipal getPrincipal() {
		return principal;
	}

	/**
	 * Responsavel pela criptografia
	 */
	public LSGCriptografia getCriptografia() {
		// Created on first use. doAutentica calls this before doIniciaPrincipal, so the principal
		// receives the same instance as this field.
		if(criptografia == null){
			criptografia = new LSGCriptografia();
		}
		return criptografia;
	}

	/**
	 * ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * Método que tenta autenticar a conexão e inicia a principal com os
	 * dados da mensagem
	 * 
	 * @param message
	 *            JSON Object criptografado
	 */
	public boolean doAutentica(String message) {
		//Descriptografa
		message = getCriptografia().doInitCriptografia(message);
		
		try {
			message = getCriptografia().doDescriptografa(message);
		}catch(Exception ex){
			return false;
		}
		
		// Only decryption failures are turned into false. Invalid JSON, or a missing metodo, id or
		// parametro, throws JSONException to the caller.
		JSONObject dados = new JSONObject(message);
		
		//Verifica se o método chamado é válido
		if(!dados.getString("metodo").equals("doAutentica")){
			return false;
		}
				
		// The id is stored before the parameters are checked, so it stays set even when
		// authentication fails later.
		id = dados.getString("id");
		
		String params = null;
		
		try {
			params = getCriptografia().doDescriptografa(dados.getString("parametro"));
		}catch(Exception ex){
			return false;
		}
		
		doIniciaPrincipal(params);
		
		if(!isAutenticado()){
			return false;
		}
		
		return true;
	}
	
	/**
	 * Método que Inicia a classe Principal com todos os dados e atributos
	 */
	private void doIniciaPrincipal(String params){
		principal = new LSGPrincipal();
		
		//Configura a sessão
		principal.setSession(session);
		//Configura a referência ao WebSocket
		principal.setWebSocket(new LSGMessageWebSocket(principal));
		//Configura o Criptografia
		principal.setCriptografia(criptografia);
		
		//Recuperando Objeto
		JSONObject parametros = new JSONObject(params);
		
		Iterator<String> iterador = parametros.keys();

		//Enquanto houver atributos
		while (iterador.hasNext()) {
			String attrName = iterador.next();

			// Only attributes whose names start with "webSocketLocal" are copied. All other keys
			// are ignored.
			if (attrName.startsWith("webSocketLocal")) {
				String attrValue = parametros.getString(attrName);
				principal.addAtributo(attrName, attrValue);
			}
		}
		
		//Configura Client Principal
		principal.setUserAgent(session.getUpgradeRequest().getHeader("User-Agent"));
	}
	
	private boolean isAutenticado(){
		// There are two checks. The Base64 of the formatted token must equal TOKEN, and then the
		// MD5 hex of that Base64 text must equal TOKEN_AUTENTICADO.
		String preToken = principal.getTokenFormatado();
		String tokenEncodado = Base64.encode(preToken.getBytes());
		if(!tokenEncodado.equals(principal.getAtributo(LSGAtributosEnum.TOKEN.toString()))){
			return false;
		}

		String tokenGerado = "";
		
		//Tentando encodar
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] array = messageDigest.digest(tokenEncodado.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; i++) {
				// ORing with 0x100 forces three hex digits, and the substring drops the leading 1,
				// which keeps the zero padding. For example, byte 0x0A gives "10a" and then "0a".
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
			}
			tokenGerado = sb.toString();
		} catch (Exception ex) {
			LSGSystemLog.log(new StringBuilder("Erro ao realizar autenticação. ").append(ex.getMessage()).toString(), Level.WARNING);
			ex.printStackTrace();
		}
		
		//Caso tenha sucesso no token comparado, sucesso
		if(!tokenGerado.equals(principal.getAtributo(LSGAtributosEnum.TOKEN_AUTENTICADO.toString()))){
			return false;
		}
		
		return true;
	}
}
