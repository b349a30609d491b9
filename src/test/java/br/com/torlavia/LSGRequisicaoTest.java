/*
 * Exercises requests built by LSGPrincipal and LSGRequisicao against an in-process HTTP server on
 * a loopback ephemeral port, which records the last request's headers, body and URI and always
 * answers 200 with an 8-byte body. The tests check the session cookie, user agent and debug pair
 * on download and upload, REST paths built on geral.endereco, proxy settings taken from the
 * properties file, and a library copied from the repository folder.
 */
package br.com.torlavia;

import static org.junit.jupiter.api.Assertions.*;

import br.com.torlavia.exception.LSGException;
import br.com.torlavia.resource.LSGResource;

import com.sun.net.httpserver.*;

import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The request library a component calls, against a recording server. */
public class LSGRequisicaoTest {

    @TempDir
    Path pasta;
    private HttpServer servidor;
    private String base;
    /**
     * Written on the server's handler thread and read by the test thread once the request returns,
     * hence volatile; each request overwrites them.
     */
    private volatile String uri, corpo;
    private volatile Headers cabecalhos;

    @BeforeEach
    public void setUp() throws Exception {
        LSSTestSupport.writeProperties();
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", ex -> {
            cabecalhos = ex.getRequestHeaders();
            corpo = new String(ex.getRequestBody().readAllBytes());
            uri = ex.getRequestURI().toString();
            // The fixed length 8 is the byte count of "resposta".
            ex.sendResponseHeaders(200, 8);
            ex.getResponseBody().write("resposta".getBytes());
            ex.close();
        });
        servidor.start();
        base = "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    @AfterEach
    public void tearDown() throws Exception {
        servidor.stop(0);
        LSSTestSupport.writeProperties();
    }

    @Test
    public void downloadUploadERestIpmLevamASessaoDoPrincipal() throws Exception {
        Path props = Path.of(LSGPropriedades.PROPERTIES_FILE);
        // Replaces the whole file, so the proxy entries from writeProperties no longer apply and
        // REST paths are built on base plus /base.
        Files.writeString(props, "geral.endereco=" + base + "/base\n");
        LSGPrincipal principal = new LSGPrincipal();
        principal.addAtributo("webSocketLocalSessionName", "JSESSIONID");
        principal.addAtributo("webSocketLocalSessionId", "abc");
        principal.addAtributo("webSocketLocalDebugName", "depurar");
        principal.addAtributo("webSocketLocalDebug", "sim");
        principal.setUserAgent("agente-teste");

        Path baixado = pasta.resolve("baixado.txt");
        assertTrue(principal.getNewRequisicaoDownload(base + "/arquivo", baixado.toString()).doDownloadFile());
        assertEquals("resposta", Files.readString(baixado));
        assertEquals("JSESSIONID=abc", cabecalhos.getFirst("Cookie"));
        assertEquals("agente-teste", cabecalhos.getFirst("User-Agent"));
        // The debug attribute pair is expected in the request body as name=value, here
        // depurar=sim.
        assertTrue(corpo.contains("depurar=sim"), corpo);

        Path enviado = Files.writeString(pasta.resolve("enviado.txt"), "conteudo-enviado");
        assertTrue(principal.getNewRequisicaoUpload(base + "/envio", enviado.toString(), "arquivoId").doRequest());
        assertTrue(corpo.contains("name=\"arquivoId\"") && corpo.contains("conteudo-enviado"), corpo);

        assertTrue(LSGRequisicao.getNewRequisicaoRestIpm("servico", "").doRequest());
        // The service name is appended as a path segment to the /base endpoint.
        assertEquals("/base/servico", uri);
        Files.writeString(props, "");
        // With geral.endereco gone, building the REST request itself throws LSGException, before
        // any doRequest.
        assertThrows(LSGException.class, () -> LSGRequisicao.getNewRequisicaoRestIpm("servico", ""));
    }

    @Test
    public void proxyDasPropriedadesVaiNaRequisicaoEUsuarioVazioDispensaCredenciais() throws Exception {
        int porta = servidor.getAddress().getPort();
        LSGPropriedades props = new LSGPropriedades();
        props.setPropriedade("proxy.port", String.valueOf(porta));
        props.setPropriedade("proxy.user", "usuario");
        props.setPropriedade("proxy.pass", "segredo");
        props.setPropriedade("proxy.domain", "DOMINIO");
        props.doSalvaPropriedades();
        IRQRequisicaoGet req = LSGRequisicao.getNewRequisicaoGet();
        var proxy = req.getProxy();
        assertEquals(List.of("127.0.0.1", porta, "usuario", "segredo", "DOMINIO"),
                List.of(proxy.getHost(), proxy.getPort(), proxy.getUser(), proxy.getPass(), proxy.getDomain()));
        req.setUrl("http://dispatch.example/x");
        assertTrue(req.doRequest());
        assertEquals("http://dispatch.example/x", uri);

        props.setPropriedade("proxy.user", "");
        props.doSalvaPropriedades();
        proxy = LSGRequisicao.getNewRequisicaoGet().getProxy();
        assertEquals(porta, proxy.getPort());
        // With an empty proxy.user, user, password and domain all come back empty while the port
        // stays; concatenating them checks all three at once.
        assertEquals("", proxy.getUser() + proxy.getPass() + proxy.getDomain());
    }

    @Test
    public void bibliotecaDoRepositorioEBaixadaECarregada() throws Exception {
        // A native library from the JDK is placed under STAND_IN_DIR at the path for the current
        // OS architecture; comparing sizes confirms the downloaded copy arrived whole.
        Path origem = Path.of(System.getProperty("java.home"), "lib", "libsyslookup.so");
        Path noHost = LSSTestSupport.STAND_IN_DIR.toPath()
                .resolve("programas/instaladoresweb/websocketserver/libs/" + LSGResource.getOsArchitecture() + "/libsyslookup.so");
        Files.createDirectories(noHost.getParent());
        Files.copy(origem, noHost, StandardCopyOption.REPLACE_EXISTING);
        new LSGResource().addLibraryFromRepository(new ArrayList<>(List.of("libsyslookup.so")), pasta.toString(), false, true, false);
        assertEquals(Files.size(origem), Files.size(pasta.resolve("libsyslookup.so")));
    }
}
