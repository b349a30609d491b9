/*
 * Calls the running server's HTTPS endpoints directly: the index page with the machine's details,
 * and /api, which runs a message under Basic authentication. The helper abre opens each connection
 * without a proxy and accepts any certificate and host name. It adds credentials and a form body
 * holding the message only when they are given.
 */
package br.com.torlavia.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.torlavia.LSSTestSupport;
import br.com.torlavia.util.LSGNetUtils;
import br.com.torlavia.util.LSSServicesIPM;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The index page and the HTTP API of the running server.
 */
public class LSSServiceApiTest {

    private int port;

    @BeforeEach
    public void setUp() throws Exception {
        LSSTestSupport.writeProperties();
        port = LSSTestSupport.getServerPort();
    }

    /** Request straight to the server (no proxy), accepting its self-signed certificate. */
    private HttpURLConnection abre(String caminho, String usuario, String senha, String mensagem) throws Exception {
        // A trust manager that checks nothing lets the connection accept the server's self-signed
        // certificate.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {
            }

            public void checkServerTrusted(X509Certificate[] c, String a) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        HttpsURLConnection con = (HttpsURLConnection) new URL("https://localhost:" + port + caminho).openConnection(Proxy.NO_PROXY);
        con.setSSLSocketFactory(ssl.getSocketFactory());
        // The host name is not checked either, since the certificate need not name localhost.
        con.setHostnameVerifier((h, s) -> true);
        if (usuario != null) {
            String credenciais = Base64.getEncoder().encodeToString((usuario + ":" + senha).getBytes(StandardCharsets.UTF_8));
            con.setRequestProperty("Authorization", "Basic " + credenciais);
        }
        // Writing a body makes HttpURLConnection send a POST; the message travels as the
        // URL-encoded form field mensagem.
        if (mensagem != null) {
            con.setDoOutput(true);
            con.getOutputStream().write(("mensagem=" + URLEncoder.encode(mensagem, StandardCharsets.UTF_8)).getBytes());
        }
        return con;
    }

    /**
     * Reads the whole response body as UTF-8; for an error status getInputStream throws instead.
     */
    private static String corpo(HttpURLConnection con) throws Exception {
        return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void paginaIndexMostraDadosDaMaquina() throws Exception {
        HttpURLConnection con = abre("/", null, null, null);
        assertEquals(200, con.getResponseCode());
        assertTrue(con.getContentType().startsWith("text/html"));
        String pagina = corpo(con);
        assertTrue(pagina.contains("<html>"));
        // Each value is matched together with its surrounding markup, so the same text elsewhere
        // on the page does not count.
        assertTrue(pagina.contains("<b>IP:</b>" + LSGNetUtils.getLocalIp() + "<"));
        assertTrue(pagina.contains("<b>Host:</b>" + LSGNetUtils.getLocalHostName() + "<"));
        assertTrue(pagina.contains(LSGNetUtils.getLocalUserName()));
        assertTrue(pagina.contains("</b>" + LSGNetUtils.getMacAddress() + "</p>"));
    }

    @Test
    public void apiRespondeMensagemComCredenciaisDeDownload() throws Exception {
        String mensagem = new JSONObject().put("id", "a1").put("componente", "")
                .put("classe", "br.com.torlavia.message.LSSMessageLocalInfo").put("metodo", "getLocalInfo").toString();
        // The download user and password from LSSServicesIPM are the credentials the API accepts.
        HttpURLConnection con = abre("/api/", LSSServicesIPM.getUserDownload(), LSSServicesIPM.getPassDownload(), mensagem);
        assertEquals(200, con.getResponseCode());
        JSONObject resposta = new JSONObject(corpo(con));
        assertEquals("a1", resposta.getString("id"));
        assertTrue(resposta.getBoolean("success"));
        // Same data as the WebSocket getLocalInfo reply: an array whose first object holds
        // localIP.
        assertEquals(LSGNetUtils.getLocalIp(), resposta.getJSONArray("data").getJSONObject(0).getString("localIP"));
    }

    @Test
    public void apiSemCredenciaisOuComCredenciaisErradasResponde401() throws Exception {
        String mensagem = "{\"id\":\"a2\",\"classe\":\"br.com.torlavia.message.LSSMessagePing\",\"metodo\":\"doPing\"}";
        // Missing credentials, a wrong password and a wrong user must all get 401 with a Basic
        // challenge.
        HttpURLConnection[] conexoes = { abre("/api/", null, null, mensagem),
            abre("/api/", LSSServicesIPM.getUserDownload(), "errada", mensagem),
            abre("/api/", "outro", LSSServicesIPM.getPassDownload(), mensagem) };
        for (HttpURLConnection con : conexoes) {
            assertEquals(401, con.getResponseCode());
            assertTrue(con.getHeaderField("WWW-Authenticate").startsWith("Basic"));
        }
    }
}
