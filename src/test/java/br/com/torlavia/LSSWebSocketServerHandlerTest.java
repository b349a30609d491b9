package br.com.torlavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.torlavia.LSSTestSupport.Cliente;
import br.com.torlavia.util.LSGNetUtils;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 3 to 8 over the WebSocket channel of the running server.
 */
public class LSSWebSocketServerHandlerTest {

    private int port;

    @BeforeEach
    public void setUp() throws Exception {
        LSSTestSupport.writeProperties();
        port = LSSTestSupport.getServerPort();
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
    public void pingAndLocalInfoAnswerWithTheirData() throws Exception {
        Cliente cliente = Cliente.login(port);
        cliente.send("p1", "", "br.com.torlavia.message.LSSMessagePing", "doPing", null);
        JSONObject ping = cliente.receive();
        assertEquals("p1", ping.getString("id"));
        assertTrue(ping.getBoolean("success"));

        cliente.send("l1", "", "br.com.torlavia.message.LSSMessageLocalInfo", "getLocalInfo", null);
        JSONObject info = cliente.receive().getJSONArray("data").getJSONObject(0);
        assertEquals(LSGNetUtils.getLocalIp(), info.getString("localIP"));
        assertEquals(LSGNetUtils.getMacAddress(), info.getString("localMacAddress"));
        assertFalse(info.getString("localMacAddress").isEmpty());
        cliente.close();
    }
}
