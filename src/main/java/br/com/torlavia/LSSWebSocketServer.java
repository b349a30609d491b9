package br.com.torlavia;

import br.com.torlavia.enums.LSGPropertiesEnum;
import br.com.torlavia.service.LSSServiceApi;
import br.com.torlavia.service.LSSServiceApiUpdate;
import br.com.torlavia.service.LSSServiceFilterBasicAuth;
import br.com.torlavia.util.LSGStringUtils;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * A single Jetty server on one TLS port serving the WebSocket, the /api servlets and an index
 * page. Call the setters before doInicia, which reads their current values.
 */
public class LSSWebSocketServer {

	private Server server;
	private int port;
	private String keyStoreName;
	private String keyStorePass;
	private String keyManagerPass;
	private List<Handler> handlerList = new ArrayList<>(); 
	
	/**
	 * Cria o servidor web socket, passo a passo, não sendo preciso
	 * executar passo por passo
	 */
	public void doInicia(){
		//Instacia um novo servidor
		server = new Server();
		//Prepara a Factory de Arquivos SSL
		SslContextFactory sslContextFactory = new SslContextFactory();
		//Configura a Key Store do SSL
		sslContextFactory.setKeyStoreResource(getKeyStoreAsResource());
		//Configura a senha da Key Store
		sslContextFactory.setKeyStorePassword(keyStorePass);
		//Configura a senha de gerenciador do Key Store
		sslContextFactory.setKeyManagerPassword(keyManagerPass);
		//Cria uma factory de conexão SSL que é incluida no servidor
		SslConnectionFactory sslConnectionFactory = new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString());
		
		//Factory de Conexão
		HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(new HttpConfiguration());
		//Cria um conector
		ServerConnector sslConnector = new ServerConnector(server, new ConnectionFactory[]{sslConnectionFactory, httpConnectionFactory});
		//Configura a porta do servidor
		sslConnector.setPort(port);
		//Adiciona ao servidor o contector
		server.addConnector(sslConnector);
		//Cria os Handlers
		doCreateHandlers();
		//Adiciona cada Handler ao Servidor
		HandlerCollection handlerCollection = new HandlerList();
		// The list order sets precedence. HandlerList passes a request to each handler in turn
		// until one marks it handled, so the WebSocket context comes first, /api second, and the
		// index page at "/" last. handlerList is never cleared, so a second doInicia would
		// register every handler twice.
		handlerCollection.setHandlers(handlerList.toArray(new Handler[0]));
		//Configura os handlers
		server.setHandler(handlerCollection);
	}
	
	/**
	 * Starta o servidor
	 */
	public void doStart() throws Exception{
		// Rethrowing the cause lets callers catch BindException directly and tell a busy port
		// apart from other startup failures.
		try {
			server.start();
		} catch (IOException ex) {
			//O Jetty 9.4 envolve a BindException (porta em uso) em uma IOException
			throw ex.getCause() instanceof BindException ? (BindException) ex.getCause() : ex;
		}
		// join blocks the calling thread until the server stops, so doStart does not return while
		// the server is running.
		server.join();
	}
	
	/**
	 * Stopa o servidor
	 */
	public void doStop() throws Exception{
		// Requires doInicia to have run, otherwise server is null. join waits for the server
		// threads to finish.
		server.stop();
		server.join();
	}

	/**
	 * Cria os Handlers necessarios para o WebSocket
	 */
	private void doCreateHandlers(){
		// This call order fixes the order of the handlers in handlerList.
		addWebSocketHandler();
		addServletApiHandler();
		addIndexHandler();
	}
	
	/**
	 * Adiciona o handler WebSocket
	 */
	private void addWebSocketHandler(){
		//Instacia o Handler WebSocket
		WebSocketHandler wsHandler = new WebSocketHandler() {
			//Configura o WebSocket para aceitar a classe Handler
			@Override
			public void configure(WebSocketServletFactory webSocketServletFactory) {
				//Registra a classe responsavel pelo processamento
				webSocketServletFactory.register(LSSWebSocketServerHandler.class);
			}
		};
		
		//Cria um handler de Contexto
		ContextHandler wsContextHandler = new ContextHandler();
		//Adiciona ao handler de contexto o manipulador do WebSocket
		wsContextHandler.setHandler(wsHandler);
		//Adiciona ao contexto o path de chamada
		wsContextHandler.setContextPath("/");
		//Adiciona o Handler
		handlerList.add(wsContextHandler);
	}
	
	
	/**
	 * Adiciona o handler dos servicos da API
	 */
	private void addServletApiHandler(){
		
		//Propriedades
		LSGPropriedades props = new LSGPropriedades();
		boolean updateRepository = LSGStringUtils.getBoolean(
				props.getPropriedade(LSGPropertiesEnum.SERVER_UPDATE_REP.toString()));
		
		//Instacia o Handler de Servlets
		ServletContextHandler servletHandler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);

		//Adicionba o context path para os serviços WebService
		servletHandler.setContextPath("/api");
		
		//Caso seja permitido atualização pelos repositórios, habilita
		if(updateRepository){
			//Add o serviço para informar os links de repositórios
			servletHandler.addServlet(new ServletHolder(new LSSServiceApiUpdate()), "/LSSUpdate");
		}

		//Add o serviço
		servletHandler.addServlet(new ServletHolder(new LSSServiceApi()), "/*");

		//Adiciona o filtro
		servletHandler.addFilter(LSSServiceFilterBasicAuth.class, "/*", EnumSet.of(DispatcherType.INCLUDE, DispatcherType.REQUEST));

		//Add o Handler
		handlerList.add(servletHandler);	
	}
	
	/**
	 * Adiciona o handler da pagina index
	 */
	private void addIndexHandler(){
		//Cria um handler de Contexto da página index
		ContextHandler indexContextHandler = new ContextHandler();
		//Adiciona ao contexto o path de chamada
		indexContextHandler.setContextPath("/");
		//Configura o Handler responsavel pela pagina index
		indexContextHandler.setHandler(new LSSWebSocketServerHandlerIndex());
		//Adiciona o Handler
		handlerList.add(indexContextHandler);
	}
	
	/**
	 * Configura a porta
	 */
	public void setPort(int port){
		this.port = port;
	}
	
	/**
	 * Configura o nome do KeyStore
	 */
	public void setKeyStoreName(String keyStoreName){
		this.keyStoreName = keyStoreName;
	}
	
	/**
	 * Configura a senha do KeyStore
	 */
	public void setKeyStorePass(String keyStorePass){
		this.keyStorePass = keyStorePass;
	}
	
	/**
	 * Configura a senha do KeyManager
	 */
	public void setKeyManagerPass(String keyManagerPass){
		this.keyManagerPass = keyManagerPass;
	}
	
	/**
	 * Retorna o Key Store como um resource para o Jetty
	 */
	private Resource getKeyStoreAsResource(){
		
		// The key store is loaded from the classpath under /resources/. For example, keyStoreName
		// "x.jks" resolves to "/resources/x.jks".
		return Resource.newResource(LSSWebSocketServer.class.getResource(new StringBuilder("/resources/")
		.append(keyStoreName).toString()));

	}
}
