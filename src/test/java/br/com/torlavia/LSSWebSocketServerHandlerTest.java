/*
 * Drives the running server over its WebSocket channel through LSSTestSupport.Cliente. The tests
 * cover login, the built-in message classes, component jars, split messages, keep-alive pings,
 * update guards and disconnect events. Each test rewrites the properties file, looks up the server
 * port and opens its own client. It then sends requests tagged with an id and reads the answers in
 * order. Jars and folders a test creates are recorded in criados and removed afterwards. The
 * static update flag and any registered ping event are undone in finally, since that state
 * outlives the test.
 */
package br.com.torlavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.torlavia.LSSTestSupport.Cliente;
import br.com.torlavia.component.LSSComponentInfo;
import br.com.torlavia.message.LSGMessageWebSocket;
import br.com.torlavia.update.LSSUpdate;
import br.com.torlavia.util.LSGNetUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Messages over the WebSocket channel of the running server.
 */
public class LSSWebSocketServerHandlerTest {

    /**
     * Package prefix of the built-in message classes; adding a class name such as LSSMessagePing
     * gives the classe field of a request.
     */
    private static final String MSG = "br.com.torlavia.message.";

    private int port;
    /**
     * Files and folders to delete after each test; FileUtils.deleteQuietly removes folders with
     * their contents and ignores ones already gone.
     */
    private final List<File> criados = new ArrayList<>();

    @BeforeEach
    public void setUp() throws Exception {
        LSSTestSupport.writeProperties();
        port = LSSTestSupport.getServerPort();
    }

    @AfterEach
    public void limpa() {
        criados.forEach(FileUtils::deleteQuietly);
    }

    private File jar(File destino, String classe, String fonte) throws Exception {
        // Registered before the jar is built, so cleanup still covers it if building fails; every
        // jar here carries build 2.3.4, the available build serverInfo expects.
        criados.add(destino);
        return LSSTestSupport.makeComponentJar(destino, "2.3.4", false, classe, fonte);
    }

    /**
     * Polls every 100 ms for at most 100 rounds, about ten seconds, then asserts once more so a
     * condition still false fails the test.
     */
    private static void aguarda(BooleanSupplier condicao) throws Exception {
        for (int i = 0; i < 100 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condicao.getAsBoolean());
    }

    @Test
    public void loginAnswersEncryptedSuccessWithTheMessageId() throws Exception {
        Cliente cliente = LSSTestSupport.Cliente.conecta(port);
        cliente.sendLogin(Cliente.token("sessao", "123", "agente-teste"), null);
        JSONObject resposta = cliente.receive();
        assertEquals("login", resposta.getString("id"));
        assertTrue(resposta.getBoolean("success"));
        cliente.close();
    }

    @Test
    public void wrongTokenOrWrongHashClosesWith1011AndJsonReason() throws Exception {
        // Two refused logins: a token naming another agent, and the right token with the MD5 of a
        // different value as the hash.
        String[][] casos = {{Cliente.token("sessao", "123", "outro-agente"), null},
            {Cliente.token("sessao", "123", "agente-teste"), Cliente.md5("outro")}};
        for (String[] caso : casos) {
            Cliente cliente = Cliente.conecta(port);
            cliente.sendLogin(caso[0], caso[1]);
            // A failed login is answered by closing the socket, so the test waits for a non-zero
            // close code rather than a message.
            aguarda(() -> cliente.closeCode != 0);
            assertEquals(1011, cliente.closeCode);
            assertTrue(new JSONObject(cliente.closeReason).has("message"));
            assertTrue(cliente.recebidas.isEmpty());
            cliente.close();
        }
    }

    @Test
    public void pingAndLocalInfoAnswerWithTheirData() throws Exception {
        Cliente cliente = Cliente.login(port);
        // An empty componente selects a class built into the server;
        // componentMessageRunsTheClassFromItsJar names a jar here instead.
        cliente.send("p1", "", MSG + "LSSMessagePing", "doPing", null);
        JSONObject ping = cliente.receive();
        assertEquals("p1", ping.getString("id"));
        assertTrue(ping.getBoolean("success"));

        cliente.send("l1", "", MSG + "LSSMessageLocalInfo", "getLocalInfo", null);
        JSONObject info = cliente.receive().getJSONArray("data").getJSONObject(0);
        assertEquals(LSGNetUtils.getLocalIp(), info.getString("localIP"));
        assertEquals(LSGNetUtils.getMacAddress(), info.getString("localMacAddress"));
        assertFalse(info.getString("localMacAddress").isEmpty());
        cliente.close();
    }

    @Test
    public void setPropertiesStoresProxyPassEncryptedAndGetPropertiesReadsItPlain() throws Exception {
        Cliente cliente = Cliente.login(port);
        // proxy.pass must reach the file without its plain value, while proxy.domain is written as
        // given.
        JSONObject valores = new JSONObject().put("proxy.pass", "segredo").put("proxy.domain", "dominio");
        cliente.send("s1", "", MSG + "LSSMessageConfProperties", "setProperties", valores);
        assertTrue(cliente.receive().getBoolean("success"));
        String arquivo = Files.readString(Path.of(LSGPropriedades.PROPERTIES_FILE));
        assertTrue(arquivo.contains("proxy.pass="));
        assertTrue(arquivo.contains("proxy.domain=dominio"));
        // The file holds a proxy.pass entry but no trace of the plain text, so the value is stored
        // transformed.
        assertFalse(arquivo.contains("segredo"));

        cliente.send("g1", "", MSG + "LSSMessageConfProperties", "getProperties", null);
        JSONObject props = cliente.receive().getJSONArray("data").getJSONObject(0);
        // Reading back yields the plain password, and proxy.port still holds the port
        // writeProperties wrote, so setProperties merges rather than replaces.
        assertEquals("segredo", props.getString("proxy.pass"));
        assertEquals(String.valueOf(LSSTestSupport.getStandInPort()), props.getString("proxy.port"));
        cliente.close();
    }

    @Test
    public void serverInfoListsStandInComponentAsNotInstalled() throws Exception {
        // A jar with build 2.3.4 in STAND_IN_DIR and none in ./componentes should be listed as
        // available but not installed.
        jar(new File(LSSTestSupport.STAND_IN_DIR, "infows.jar"), "teste.Nada", "package teste; public class Nada {}");
        Cliente cliente = Cliente.login(port);
        cliente.send("i1", "", MSG + "LSSMessageServerInfo", "getServerInfo", null);
        JSONObject resposta = cliente.receive();
        assertTrue(resposta.getBoolean("success"));
        JSONObject info = null;
        for (Object item : resposta.getJSONArray("data")) {
            if (((JSONObject) item).getString("nome").equals("infows")) {
                info = (JSONObject) item;
            }
        }
        assertEquals(LSSComponentInfo.STATUS_NAO_INSTALADO, info.getInt("status"));
        assertEquals("2.3.4", info.getString("buildDisponivel"));
        cliente.close();
    }

    @Test
    public void checkRequestReportsStandInReachableAndHttpsPortalsNot() throws Exception {
        File programas = new File(LSSTestSupport.STAND_IN_DIR, "programas");
        File crt = new File(programas, "instaladoresweb/websocketserver/ipmwscert.crt");
        // If the programas folder already existed, only the certificate is removed afterwards;
        // otherwise the whole folder created here is removed.
        criados.add(programas.exists() ? crt : programas);
        crt.getParentFile().mkdirs();
        // Creates the certificate file named by the sixth check entry, whose status is expected to
        // be 1.
        Files.writeString(crt.toPath(), "certificado");
        jar(new File(LSSTestSupport.STAND_IN_DIR, "checkws.jar"), "teste.Nada", "package teste; public class Nada {}");

        Cliente cliente = Cliente.login(port);
        cliente.send("c1", "", MSG + "LSSMessageCheckRequest", "doCheckRequest", null);
        // The check makes several network probes, so this reply gets the longer receive limit of
        // 60.
        JSONArray dados = cliente.receive(60).getJSONArray("data");
        assertEquals(6, dados.length(), dados.toString());
        // Expected status per entry, in order: the first two addresses answer, the third and
        // fourth entries (the HTTPS portals) do not, and the last two report 1.
        String[] status = {"1", "1", "0", "0", "1", "1"};
        for (int i = 0; i < 6; i++) {
            assertEquals(status[i], dados.getJSONObject(i).getString("status"), dados.getJSONObject(i).toString());
        }
        assertEquals("http://dispatch.example/", dados.getJSONObject(0).getString("endereco"));
        assertEquals("http://services.example/componentes", dados.getJSONObject(1).getString("endereco"));
        assertEquals("https://portal-a.example/", dados.getJSONObject(2).getString("endereco"));
        assertTrue(dados.getJSONObject(5).getString("endereco").endsWith("ipmwscert.crt"));
        cliente.close();
    }

    @Test
    public void unknownClassOrMethodAnswersMessageError() throws Exception {
        Cliente cliente = Cliente.login(port);
        // Both requests go out before any reply is read; each error still carries the id of the
        // request that caused it, in send order.
        cliente.send("e1", "", MSG + "LSSMessageNaoExiste", "doPing", null);
        cliente.send("e2", "", MSG + "LSSMessagePing", "naoExiste", null);
        for (String id : new String[] {"e1", "e2"}) {
            JSONObject erro = cliente.receive();
            assertEquals(id, erro.getString("id"));
            assertEquals("messageError", erro.getString("process"));
            assertFalse(erro.getBoolean("success"));
        }
        cliente.close();
    }

    /** The only slow test: the keep-alive interval is 4 minutes. */
    @Test
    public void pingMessageGetsMessagePingAfterFourMinutes() throws Exception {
        Cliente cliente = Cliente.login(port);
        String id = "k" + UUID.randomUUID();
        try {
            // The request is built by hand to add ping: true, which registers this id with the
            // keep-alive timer that the finally block unregisters.
            cliente.sendRaw(new JSONObject().put("id", id).put("componente", "")
                    .put("classe", MSG + "LSSMessagePing").put("metodo", "doPing").put("ping", true));
            assertEquals(id, cliente.receive().getString("id"));
            // The first reply answers doPing. The next message is the unprompted keep-alive, so
            // the longer receive limit of 260 covers the four-minute interval.
            JSONObject ping = cliente.receive(260);
            assertEquals("messagePing", ping.getString("process"));
            assertTrue(ping.getBoolean("success"));
        } finally {
            // Unregisters the id so the timer stops pinging once this client is closed.
            new LSGTimerPing().doUnRegisterPingEvent(id);
            cliente.close();
        }
    }

    @Test
    public void partialMessagesAreJoinedPerIdAndRunOnce() throws Exception {
        Cliente cliente = Cliente.login(port);
        // Encrypts both requests with the test key as a client would, so the chunks below are
        // pieces of ciphertext.
        String a = LSGCriptografia.doCriptografaChave(new JSONObject().put("id", "pa").put("componente", "")
                .put("classe", MSG + "LSSMessagePing").put("metodo", "doPing").toString(), LSSTestSupport.CHAVE);
        String b = LSGCriptografia.doCriptografaChave(new JSONObject().put("id", "pb").put("componente", "")
                .put("classe", MSG + "LSSMessageLocalInfo").put("metodo", "getLocalInfo").toString(), LSSTestSupport.CHAVE);
        // Each chunk is followed by its message's id in braces and a marker: the partial one while
        // more follows, the final one on the last piece.
        String idA = "{" + UUID.randomUUID() + "}";
        String idB = "{" + UUID.randomUUID() + "}";
        String parcial = "$#WSM-PARTIAL#$";
        // The chunks of both messages interleave. a is cut at 10 and 20 into three pieces and b at
        // 10 into two, and b's final piece is sent before a's.
        String[] partes = {a.substring(0, 10) + idA + parcial, b.substring(0, 10) + idB + parcial,
            a.substring(10, 20) + idA + parcial, b.substring(10) + idB + "$#WSM-FINAL#$",
            a.substring(20) + idA + "$#WSM-FINAL#$"};
        for (String parte : partes) {
            cliente.session.getRemote().sendString(parte);
        }
        JSONObject respostaB = cliente.receive();
        assertEquals("pb", respostaB.getString("id"));
        assertTrue(respostaB.has("data"));
        JSONObject respostaA = cliente.receive();
        assertEquals("pa", respostaA.getString("id"));
        assertTrue(respostaA.getBoolean("success"));
        // No third message arrives within two seconds, so each joined message ran once.
        assertNull(cliente.recebidas.poll(2, TimeUnit.SECONDS));
        cliente.close();
    }

    @Test
    public void componentMessageRunsTheClassFromItsJar() throws Exception {
        // Builds ./componentes/ecows.jar with a class extending LSGMessage whose doEco returns the
        // texto parameter as data.
        jar(new File("componentes", "ecows.jar"), "teste.Eco", "package teste; public class Eco extends "
                + "br.com.torlavia.LSGMessage { public void doEco() { setData(new org.json.JSONArray()"
                + ".put(getParam(\"texto\"))); setSuccess(true); } }");
        Cliente cliente = Cliente.login(port);
        cliente.send("j1", "ecows", "teste.Eco", "doEco", new JSONObject().put("texto", "ola"));
        JSONObject resposta = cliente.receive();
        assertTrue(resposta.getBoolean("success"));
        assertEquals("ola", resposta.getJSONArray("data").getString(0));
        cliente.close();
    }

    @Test
    public void missingJarOrUpdateInProgressAnswerTheirProcess() throws Exception {
        Cliente cliente = Cliente.login(port);
        // faltandows has no jar in ./componentes, so the server answers updateNecessary instead of
        // running the class.
        cliente.send("u1", "faltandows", "teste.Eco", "doEco", null);
        JSONObject faltando = cliente.receive();
        assertEquals("updateNecessary", faltando.getString("process"));
        assertFalse(faltando.getBoolean("success"));
        try {
            // With the static flag set, even built-in messages are refused with updateInProgress;
            // finally clears it so later tests run normally.
            LSSUpdate.setUpdateInProgress(true);
            cliente.send("u2", "", MSG + "LSSMessagePing", "doPing", null);
            JSONObject emAtualizacao = cliente.receive();
            assertEquals("u2", emAtualizacao.getString("id"));
            assertEquals("updateInProgress", emAtualizacao.getString("process"));
            assertFalse(emAtualizacao.getBoolean("success"));
        } finally {
            LSSUpdate.setUpdateInProgress(false);
            cliente.close();
        }
    }

    @Test
    public void fileSendStopsAndFailsWhenTheConnectionBreaksMidTransfer() throws Exception {
        AtomicInteger envios = new AtomicInteger();
        // Fake remote end: the first call succeeds and every later one throws, with envios
        // counting the calls.
        RemoteEndpoint remoto = (RemoteEndpoint) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RemoteEndpoint.class}, (proxy, metodo, args) -> {
                    if (envios.incrementAndGet() > 1) {
                        throw new IOException("conexão perdida");
                    }
                    return null;
                });
        LSGPrincipal principal = new LSGPrincipal();
        // Fake session whose every method returns the fake remote end, so getRemote leads to it.
        principal.setSession((Session) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Session.class}, (proxy, metodo, args) -> remoto));
        principal.setCriptografia(new LSGCriptografia());
        principal.getCriptografia().doInitCriptografia(LSSTestSupport.CHAVE + "|");
        File arquivo = new File("envio.bin");
        criados.add(arquivo);
        // Three MiB of zeros, large enough to need more than one send.
        Files.write(arquivo.toPath(), new byte[3 * 1048576]);

        // doSendMessage returns false, and exactly two calls show it stopped at the first failed
        // send instead of pushing the remaining pieces.
        assertFalse(new LSGMessageWebSocket(principal).doSendMessage(new LSGMessage(), new JSONArray(), arquivo));
        assertEquals(2, envios.get());
    }

    @Test
    public void disconnectEventsRunWhenClientLeavesWith1001Only() throws Exception {
        // doRegistra adds a disconnect event that sets the system property named by chave, so the
        // test can see whether the event ran.
        jar(new File("componentes", "saidaws.jar"), "teste.Saida", "package teste; public class Saida extends "
                + "br.com.torlavia.LSGMessage { public void doRegistra() { String chave = getParam(\"chave\"); "
                + "getPrincipal().addEventDisconnected(() -> System.setProperty(chave, \"sim\")); setSuccess(true); } }");
        String normal = "lss.saida." + UUID.randomUUID();
        String saida = "lss.saida." + UUID.randomUUID();
        Cliente primeiro = Cliente.login(port);
        primeiro.send("d1", "saidaws", "teste.Saida", "doRegistra", new JSONObject().put("chave", normal));
        assertTrue(primeiro.receive().getBoolean("success"));
        primeiro.session.close(1000, "fim");
        aguarda(() -> primeiro.closeCode != 0);

        Cliente segundo = Cliente.login(port);
        segundo.send("d2", "saidaws", "teste.Saida", "doRegistra", new JSONObject().put("chave", saida));
        assertTrue(segundo.receive().getBoolean("success"));
        // Close code 1001, going away, is the code expected to trigger the disconnect events.
        segundo.session.close(1001, "bye");
        aguarda(() -> System.getProperty(saida) != null);
        // Checked after the second event has run, by which time the earlier close with 1000 would
        // have set its property if its event had run.
        assertNull(System.getProperty(normal));
        primeiro.close();
        segundo.close();
    }
}
