package br.com.torlavia;

import br.com.torlavia.enums.LSGPropertiesEnum;
import br.com.torlavia.util.LSGGenericUtils;
import br.com.torlavia.util.LSGSystemLog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.BindException;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.commons.io.FileUtils;

public class LSSWebSocketServerMain {
	
	/**
	 * Instancia da classe singleton
	 */
	private static LSSWebSocketServerMain webSocketServerMain;

	/**
	 * Endereco do servidor
	 */
	public static final String HOST = "localhost";
	
	/**
	 * Porta do servidor
	 */
	public static final int PORT = 65433;
	
	/**
	 * Nome do arquivo de KeyStore usado para SSL
	 */
	private static final String KEY_STORE_NAME = "ipmwskey.jks";
	
	/**
	 * Senha do KeyStore usado para SSL
	 */
	private static final String KEY_STORE_PASS = "CHANGE_ME";
	
	/**
	 * Senha do KeyManager usado para SSL
	 */
	private static final String KEY_MANAGER_PASS = "CHANGE_ME";
	
	/**
	 * Instancia do WebSocket Server
	 */
	private LSSWebSocketServer webSocketServer;
	
	/**
	 * Obtem instancia da classe singleton
	 */
	public static LSSWebSocketServerMain getInstance() {
		// The instance is created lazily without locking, so the first call must come from a
		// single thread, as main does.
		if (webSocketServerMain == null) {
			webSocketServerMain = new LSSWebSocketServerMain();
		}
		return webSocketServerMain;
	}
	
	/**
	 * Retorna referencia ao WebSocket Server
	 */
	public LSSWebSocketServer getWebSocketServer() {
		return this.webSocketServer;
	}

	/**
	 * Ponto de entrada da aplicacao
	 */
	public static void main(String[] args) {
		getInstance().doInitServer();
	}
	
	/**
	 * Inicializa servidor
	 */
	private void doInitServer() {
		// All preparation runs before the server tries to bind the port.
		getInstance().doBeforeConnect();
		getInstance().doServerConnect();
	}

	/**
	 * Realiza instrucoes necessarias para inicializar o servidor
	 */
	private void doBeforeConnect() {
		// Prepara interface grafica
		getInstance().doPrepareInterface();

		// Inicializa diretorio temporario
		getInstance().doInitTempDiretorio();

		// Inicializa a bandeja do sistema
		getInstance().doInitSystemTray();

		// Configura logs do servidor
		doSetLogLevel();

		// Verifica o ambiente e busca atualizacoes
		new LSSWebSocketServerInit().doInit();
	}

	/**
	 * Configura elementos da interface grafica do usuario
	 */
	private void doPrepareInterface() {
		try {
			// This runs first so the tray and dialogs use the system style; on failure, Java's
			// default look and feel stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Inicializa das configuracoes de logs
	 */
	public static void doSetLogLevel() {
		LSGPropriedades prop = new LSGPropriedades();
		String logLevel = prop.getPropriedade(LSGPropertiesEnum.LOG_LEVEL.toString());
		// An empty LOG_LEVEL property falls back to WARN. The same level is applied to Jetty, to
		// its websocket logs and to the application log, all before doServerConnect creates the
		// server.
		if (logLevel.equals("")) {
			logLevel = "WARN";
		}
		System.setProperty("org.eclipse.jetty.LEVEL", logLevel);
		System.setProperty("org.eclipse.jetty.websocket.LEVEL", logLevel);
		LSGSystemLog.setLogLevel(logLevel);
	}

	/**
	 * Inicializa o diretorio temporario
	 */
	private void doInitTempDiretorio() {
		LSGSystemLog.log("Removendo diretório temporário", Level.INFO);
		try {
			// The whole temp directory is deleted at startup and again in doFinalize, so nothing
			// in it survives a restart.
			FileUtils.deleteDirectory(LSGGenericUtils.getTempDir());
		} catch (IOException ex) {
			LSGSystemLog.log("Não foi possível remover o diretório de arquivos temporários: " + ex.getMessage(), Level.WARNING);
			ex.printStackTrace();
		}
	}

	/**
	 * Inicializa a bandeja do sistema
	 */
	private void doInitSystemTray() {
		// Inicia bandeja do sistema
		LSGSystemTray tray = LSGSystemTray.getInstance();
		tray.addMenuItem("Fechar", new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// System.exit(0) runs even if stopping failed, because doFinalize only logs its
				// errors.
				getInstance().doFinalize();
				System.exit(0);
			}
		});
	}

	/**
	 * Inicializa o servidor
	 */
	private void doServerConnect() {
		webSocketServer = new LSSWebSocketServer();
		
		//Porta de conexao do WebSocket
		webSocketServer.setPort(PORT);
		
		//KeyStore usado no SSL
		webSocketServer.setKeyStoreName(KEY_STORE_NAME);
		
		//Senha do KeyStore usado no SSL
		webSocketServer.setKeyStorePass(KEY_STORE_PASS);
		
		//Senha do KeyManager usado no SSL
		webSocketServer.setKeyManagerPass(KEY_MANAGER_PASS);
		
		// A BindException from doStart is taken to mean another instance already holds PORT, so
		// the user is told and the process exits with status 0.
		webSocketServer.doInicia();
		try {
			webSocketServer.doStart();
		} catch (BindException ex) {
			// Informa que o aplicativo ja está em execucao
			JOptionPane.showMessageDialog(null, "O aplicativo IPM - Serviços Locais já está em execução.");
			LSGSystemLog.log("O servidor já está em execução: " + ex.getMessage(), Level.SEVERE);
			System.exit(0);
		} catch (Exception ex) {
			LSGSystemLog.log("Erro ao iniciar o servidor: " + ex.getMessage(), Level.SEVERE);
			ex.printStackTrace();
			// Any other startup error also exits with status 0.
			System.exit(0);
		}
	}

	/**
	 * Realiza intrucoes necessarias ao finalizar o servidor
	 */
	public void doFinalize() {
		try {
			// A failure to delete the temp directory is caught inside doInitTempDiretorio, so
			// doStop still runs.
			doInitTempDiretorio();
			getWebSocketServer().doStop();
		} catch (Exception ex) {
			LSGSystemLog.log("Não foi possível parar o servidor: " + ex.getMessage(), Level.WARNING);
		}
	}
}
