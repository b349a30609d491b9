/*
 * Builds, sends and reads back one HTTP request at a time. A caller sets url, parameters, session,
 * headers, proxy and Basic credentials, then calls doRequest or doDownloadFile. doRequest asks the
 * subclass's createRequest for the method, adds headers, builds a new client from the proxy
 * settings and keeps the response in a field that the getResponse... methods read afterwards. Each
 * call resets the response and status first, so reads see only the last request. The request field
 * is volatile so doAbortRequest can see it from another thread.
 */
package br.com.torlavia;

import br.com.torlavia.util.LSGSystemLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Base das requisições HTTP: parâmetros, identificação da sessão, proxy,
 * autenticação Basic e resposta. Cada tipo de requisição cria o seu método
 * HTTP em createRequest().
 */
public abstract class IRQRequisicaoBase {

    private String url;
    private String filePath;
    /**
     * addParametro only appends and nothing here clears the list, so it accumulates over calls and
     * a repeated name is sent once per add.
     */
    private final List<NameValuePair> parametros = new ArrayList<>();
    private String sessionName;
    private String sessionId;
    private String debugName;
    private String debug;
    private String userAgent;
    private boolean acceptJson;
    private final IRQProxy proxy = new IRQProxy();
    private final IRQBasicAuth basicAuth = new IRQBasicAuth();

    private volatile HttpRequestBase request;
    /**
     * Holds the last response so its entity can be read after doRequest returns; null before the
     * first call and after a failure.
     */
    private CloseableHttpResponse response;
    /**
     * 0 when no response was received.
     */
    private int responseCode;

    /**
     * Cria a requisição HTTP a ser enviada, com os parâmetros
     *
     * @return requisição
     * @throws Exception
     */
    protected abstract HttpRequestBase createRequest() throws Exception;

    public IRQProxy getProxy() {
        return proxy;
    }

    public IRQBasicAuth getBasicAuth() {
        return basicAuth;
    }

    protected String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    protected String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void addParametro(String nome, String valor) {
        parametros.add(new BasicNameValuePair(nome, valor));
    }

    /**
     * Adiciona todos os valores do mapa como parâmetros
     */
    public void setParametros(Map<String, String> valores) {
        // A null map throws NullPointerException; the map's iteration order decides the parameter
        // order.
        valores.forEach(this::addParametro);
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setDebugName(String debugName) {
        this.debugName = debugName;
    }

    public void setDebug(String debug) {
        this.debug = debug;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setAcceptJson(boolean acceptJson) {
        this.acceptJson = acceptJson;
    }

    /**
     * Parâmetros a enviar: os adicionados mais o de debug, quando informado
     */
    protected List<NameValuePair> getParametrosRequisicao() {
        // Copies the list so the debug pair is added per call and never stored; e.g. debugName dbg
        // and debug 1 append dbg=1 after the added pairs.
        List<NameValuePair> lista = new ArrayList<>(parametros);
        if (isPreenchido(debugName) && isPreenchido(debug)) {
            lista.add(new BasicNameValuePair(debugName, debug));
        }
        return lista;
    }

    /**
     * Cria um POST com os parâmetros como campos de formulário
     *
     * @param endereco endereço de destino
     * @return requisição POST
     */
    protected HttpPost createPostForm(String endereco) {
        HttpPost post = new HttpPost(endereco);
        // Encodes as application/x-www-form-urlencoded in UTF-8, e.g. a=1 and b="x y" become
        // a=1&b=x+y.
        post.setEntity(new UrlEncodedFormEntity(getParametrosRequisicao(), StandardCharsets.UTF_8));
        return post;
    }

    /**
     * Realiza a requisição, deixando o conteúdo da resposta para leitura
     *
     * @return true quando o servidor responder com status 2xx
     */
    public boolean doRequest() {
        // Cleared first so a failure before execute leaves no stale response from a previous call.
        response = null;
        responseCode = 0;
        try {
            HttpRequestBase req = createRequest();
            // The cookie value is sessionId as given; e.g. name JSESSIONID and id abc give Cookie:
            // JSESSIONID=abc.
            if (isPreenchido(sessionName)) {
                req.addHeader("Cookie", sessionName + "=" + sessionId);
            }
            if (isPreenchido(userAgent)) {
                req.addHeader(HttpHeaders.USER_AGENT, userAgent);
            }
            if (acceptJson) {
                req.addHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.getMimeType());
            }
            if (isPreenchido(basicAuth.getUsuario())) {
                // e.g. user u and password p encode u:p as dTpw, giving the header Basic dTpw.
                String credenciais = basicAuth.getUsuario() + ":" + basicAuth.getSenha();
                req.addHeader(HttpHeaders.AUTHORIZATION, "Basic "
                        + Base64.getEncoder().encodeToString(credenciais.getBytes(StandardCharsets.UTF_8)));
            }
            // Stored before execute so doAbortRequest can reach a request still waiting for its
            // response.
            request = req;
            // A new client is built on every call, so proxy changes take effect on the next
            // request.
            response = createClient().execute(req);
            responseCode = response.getStatusLine().getStatusCode();
            // Only 2xx counts as success; a 302 or 404 returns false but keeps response and
            // responseCode for reading.
            return responseCode >= 200 && responseCode < 300;
        } catch (Exception ex) {
            // Any exception from createRequest, client building or execution is logged and
            // reported as false with code 0.
            LSGSystemLog.log("Erro ao realizar a requisição para " + url + ": " + ex, Level.WARNING);
            response = null;
            responseCode = 0;
            return false;
        }
    }

    /**
     * Realiza a requisição e grava o conteúdo em filePath, quando informado.
     * Sem filePath o conteúdo fica disponível para leitura.
     *
     * @return true quando a requisição e a gravação forem concluídas
     */
    public boolean doDownloadFile() {
        // A non-2xx status returns false before any file is written.
        if (!doRequest()) {
            return false;
        }
        if (!isPreenchido(filePath)) {
            return true;
        }
        try {
            // FileUtils creates missing parent directories and overwrites an existing file.
            FileUtils.copyInputStreamToFile(getResponseEntityAsInputStream(), new File(filePath));
            return true;
        } catch (IOException ex) {
            LSGSystemLog.log("Erro ao gravar o arquivo " + filePath + ": " + ex, Level.WARNING);
            return false;
        }
    }

    /**
     * Interrompe a requisição em andamento
     */
    public void doAbortRequest() {
        // Read once into a local so a concurrent doRequest replacing the field cannot change it
        // between the null check and abort.
        HttpRequestBase req = request;
        if (req != null) {
            req.abort();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * @return conteúdo da resposta como texto ("" quando não houver)
     */
    public String getResponseEntityAsString() {
        // Read errors are swallowed and give "", the same as no response, so callers cannot tell
        // the two apart.
        HttpEntity entity = getResponseEntity();
        if (entity == null) {
            return "";
        }
        try {
            // UTF-8 is only the fallback; a charset declared in the response Content-Type takes
            // precedence.
            return EntityUtils.toString(entity, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return "";
        }
    }

    public InputStream getResponseEntityAsInputStream() throws IOException {
        HttpEntity entity = getResponseEntity();
        if (entity == null) {
            // Unlike the other readers this throws, so doDownloadFile logs it and returns false.
            throw new IOException("A requisição não retornou conteúdo");
        }
        return entity.getContent();
    }

    /**
     * @return Content-Type da resposta ("" quando não houver)
     */
    public String getResponseContentType() {
        HttpEntity entity = getResponseEntity();
        // The header value is returned whole, e.g. application/json; charset=UTF-8 with its
        // parameters.
        Header tipo = entity != null ? entity.getContentType() : null;
        return tipo != null ? tipo.getValue() : "";
    }

    private HttpEntity getResponseEntity() {
        return response != null ? response.getEntity() : null;
    }

    /**
     * Cria o cliente HTTP aceitando certificados auto-assinados e, quando
     * configurado, com o proxy e suas credenciais
     */
    private CloseableHttpClient createClient() throws Exception {
        SSLContext ssl = new SSLContextBuilder().loadTrustMaterial(null, new TrustSelfSignedStrategy()).build();
        HttpClientBuilder builder = HttpClients.custom()
                .setSSLSocketFactory(new SSLConnectionSocketFactory(ssl, NoopHostnameVerifier.INSTANCE));

        // Without a proxy host the connection is direct, and the proxy port, user and domain are
        // ignored.
        if (isPreenchido(proxy.getHost())) {
            // porta 0 significa não informada: usa a padrão do protocolo
            HttpHost host = new HttpHost(proxy.getHost(), proxy.getPort() > 0 ? proxy.getPort() : -1);
            builder.setProxy(host);
            if (isPreenchido(proxy.getUser())) {
                CredentialsProvider credenciais = new BasicCredentialsProvider();
                // Credentials are scoped to the proxy host and port (any port when it is -1), so
                // they are offered only to the proxy.
                credenciais.setCredentials(new AuthScope(host.getHostName(), host.getPort()),
                        new NTCredentials(proxy.getUser(), proxy.getPass(), getWorkstation(), proxy.getDomain()));
                builder.setDefaultCredentialsProvider(credenciais);
            }
        }
        return builder.build();
    }

    private static String getWorkstation() {
        try {
            // Used as the NTCredentials workstation; "" when the local host cannot be resolved.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            return "";
        }
    }

    private static boolean isPreenchido(String valor) {
        // Treats null and "" alike as not filled; text of only spaces counts as filled.
        return valor != null && !valor.isEmpty();
    }
}
