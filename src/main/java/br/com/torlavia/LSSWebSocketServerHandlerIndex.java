/*
 * Serves one fixed HTML status page to any request that reaches this handler. handle writes a
 * UTF-8 200 response built by getPagina, which joins a head read from a classpath resource with a
 * body showing the local IP, host name, user name and MAC address. It then marks the request
 * handled so later handlers skip it.
 */
package br.com.torlavia;

import br.com.torlavia.util.LSGNetUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class LSSWebSocketServerHandlerIndex extends AbstractHandler {

	@Override
	public void handle(String target, Request request, HttpServletRequest httpRequest, HttpServletResponse response) throws IOException, ServletException {
		// Declaring UTF-8 lets literal accented characters, such as those in the labels below,
		// display correctly alongside the HTML entities used elsewhere.
		response.setContentType("text/html; charset=UTF-8");
		response.setStatus(HttpServletResponse.SC_OK);
		response.getWriter().println(getPagina());
		request.setHandled(true);
	}

	public String getPagina() throws IOException {
		String pagina = "";
		pagina += "<!DOCTYPE html>";
		pagina += "<html>";
		pagina += getHead();
		pagina += getBody();
		pagina += "</html>";
		return pagina;
	}

	public String getHead() throws IOException {
		// The stream is closed by try-with-resources, and its text is decoded with the platform
		// default charset. The whole text sits between the html open tag and the body, so it
		// supplies the head section.
		try (InputStream head = LSSWebSocketServerHandlerIndex.class.getResourceAsStream("/resources/index.html")) {
			return IOUtils.toString(head);
		}
	}

	public String getBody() {
		// Montagem do conteudo HTML
		String layout = "";
		layout += "<body>";
		layout += "<div id=\"container\">";
		layout += "<div class=\"logo_atendenet\"></div>";
		layout += "<div class=\"aviso_centro\">";
		layout += "<div class=\"logo_centro\"></div>";
		layout += "<h1>IPM - Servi&ccedil;os Locais</h1>";
		layout += "<p>";
		layout += "A instala&ccedil;&atilde;o foi bem sucedida e o aplicativo esta em execu&ccedil;&atilde;o";
		layout += "</p>";
		layout += "<br>";
		layout += "<p><b>IP:</b>" + LSGNetUtils.getLocalIp() + "</p>";
		layout += "<p><b>Host:</b>" + LSGNetUtils.getLocalHostName() + "</p>";
		layout += "<p><b>Usuário:</b>" + LSGNetUtils.getLocalUserName() + "</p>";
		layout += "<p><b>Endereço MAC:</b>" + LSGNetUtils.getMacAddress() + "</p>";
		layout += "</div>";
		layout += "</div>";
		layout += "</body>";
		return layout;
	}
}
