/*
 * Starts the program through LSSWebSocketServerMain.main on its fixed port and checks start-up,
 * the tray icon and shutdown from the tray menu. Exits go through LSSTestSupport's exit trap,
 * which records the status and makes the exit throw SecurityException instead of ending the tests.
 * Each test stops the server in finally so the fixed port is free for the next one.
 */
package br.com.torlavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.torlavia.update.LSSUpdate;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The program started through its main on the fixed port, with its tray icon.
 */
public class LSSWebSocketServerMainTest {

    private static final int PORT = LSSWebSocketServerMain.PORT;
    private LSSTestSupport.ExitTrap trap;

    @BeforeEach
    public void setUp() throws Exception {
        LSSTestSupport.writeProperties();
        trap = LSSTestSupport.getExitTrap();
    }

    private static void inicia() throws Exception {
        // A server already on the port would spoil the second-instance check, so a busy port fails
        // early with a clear message.
        assertFalse(LSSTestSupport.isPortOpen(PORT), "port " + PORT + " already in use");
        // main runs on a daemon thread, and the test continues once the port accepts connections.
        LSSTestSupport.startDaemon(() -> {
            LSSWebSocketServerMain.main(new String[0]);
            return null;
        });
        LSSTestSupport.waitForPort(PORT);
    }

    @Test
    public void iniciaLimpaTempServeIndexMostraTrayERecusaSegundaInstancia() throws Exception {
        // A leftover file in temp must be gone once the server has started.
        File marca = new File("temp/antigo.txt");
        marca.getParentFile().mkdirs();
        marca.createNewFile();
        inicia();
        LSSWebSocketServer primeiro = LSSWebSocketServerMain.getInstance().getWebSocketServer();
        try {
            assertFalse(marca.exists());

            IRQRequisicaoGet get = LSGRequisicao.getNewRequisicaoGet();
            // Empty proxy host for this request, which targets the local server.
            get.getProxy().setHost("");
            get.setUrl("https://localhost:" + PORT + "/");
            assertTrue(get.doRequest());
            assertTrue(get.getResponseEntityAsString().contains("<b>Host:</b>"));

            assertTrue(SystemTray.getSystemTray().getTrayIcons().length > 0);
            assertNotNull(LSGSystemTray.getInstance().getTrayIcon());

            // A second main on the same port is expected to show a dialog saying it is already
            // running and exit with status 0, leaving the first server listening.
            Thread segundo = LSSTestSupport.startDaemon(() -> {
                LSSWebSocketServerMain.main(new String[0]);
                return null;
            });
            String texto = LSSTestSupport.closeDialog(30000);
            assertNotNull(texto, "no dialog on the second start");
            assertTrue(texto.contains("já está em execução"), texto);
            segundo.join(30000);
            assertEquals(0, trap.status);
            assertTrue(LSSTestSupport.isPortOpen(PORT));
        } finally {
            primeiro.doStop();
        }
    }

    @Test
    public void trayFecharParaServidorLimpaTempESaiETooltipMostraAtualizacao() throws Exception {
        inicia();
        try {
            fechaPeloTray();
        } finally {
            // Closing through the tray should already have stopped the server; it is stopped here
            // only if the port is still open.
            if (LSSTestSupport.isPortOpen(PORT)) {
                LSSWebSocketServerMain.getInstance().getWebSocketServer().doStop();
            }
        }
    }

    @Test
    public void semSuporteABandejaTooltipEImagemNaoFalham() throws Exception {
        // Runs a one-file program in a headless child JVM, where there is no system tray; exit
        // code 0 shows the tooltip and image changes throw nothing.
        Path fonte = Files.createTempFile("SemBandeja", ".java");
        Files.writeString(fonte, "class SemBandeja { public static void main(String[] a) { br.com.torlavia.LSGSystemTray"
                + " tray = br.com.torlavia.LSGSystemTray.getInstance(); tray.doChangeToolTip(\"x\"); tray.doChangeImage(null); } }");
        Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), fonte.toString()).redirectErrorStream(true).start();
        String saida = new String(java.getInputStream().readAllBytes());
        assertEquals(0, java.waitFor(), saida);
        Files.delete(fonte);
    }

    private void fechaPeloTray() throws Exception {
        LSGSystemTray tray = LSGSystemTray.getInstance();
        LSSUpdate.setUpdateInProgress(true);
        // The tooltip shows the update state while the static flag is set and drops it once the
        // flag is cleared.
        assertTrue(tray.getTrayIcon().getToolTip().contains("Em Atualização"));
        LSSUpdate.setUpdateInProgress(false);
        assertFalse(tray.getTrayIcon().getToolTip().contains("Em Atualização"));
        assertTrue(tray.getTrayIcon().getToolTip().endsWith("Serviços Locais"));

        File marca = new File("temp/sessao.txt");
        marca.getParentFile().mkdirs();
        marca.createNewFile();
        PopupMenu menu = tray.getTrayIcon().getPopupMenu();
        MenuItem fechar = null;
        for (int i = 0; i < menu.getItemCount(); i++) {
            if ("Fechar".equals(menu.getItem(i).getLabel())) {
                fechar = menu.getItem(i);
            }
        }
        assertNotNull(fechar);
        // Effectively final copy for use in the lambda.
        MenuItem item = fechar;
        // Cleared so the assertion below reads the status of this exit, not one left by an earlier
        // test.
        trap.status = null;
        // The trap turns the exit into a SecurityException thrown out of the listener.
        assertThrows(SecurityException.class, () -> item.getActionListeners()[0]
                .actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, "Fechar")));
        assertEquals(0, trap.status);
        assertFalse(LSSTestSupport.isPortOpen(PORT));
        assertFalse(marca.exists());
    }
}
