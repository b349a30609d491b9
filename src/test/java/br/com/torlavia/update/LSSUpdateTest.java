/*
 * Exercises component updates end to end. It covers installing a newer jar through the WebSocket
 * update message, skipping a current one, running auto-init components at start, and fetching from
 * a second server instance used as a repository. Test jars go into STAND_IN_DIR as offered builds
 * and into ./componentes as installed ones, and installed versions are read back from their
 * manifests. Updates finish in the background, so aguarda polls until the jar shows the expected
 * build and LSSUpdate no longer reports an update in progress. Created files are deleted and the
 * properties file rewritten after every test.
 */
package br.com.torlavia.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import br.com.torlavia.LSGPropriedades;
import br.com.torlavia.LSSTestSupport;
import br.com.torlavia.LSSTestSupport.Cliente;
import br.com.torlavia.LSSWebSocketServerInit;
import br.com.torlavia.LSSWebSocketServerMain;
import br.com.torlavia.component.LSSComponentInfo;
import br.com.torlavia.component.LSSComponentManager;
import br.com.torlavia.service.LSGRequisicaoService;
import br.com.torlavia.util.LSSServicesIPM;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Updates from the maker's servers (stand-in) and from a repository instance,
 * and the start-up of components with auto-init.
 */
public class LSSUpdateTest {

    private static final File COMPONENTES = new File("componentes");
    /**
     * Class name and source of an empty class, used for jars whose content does not matter.
     */
    private static final String[] VAZIO = {"tst.Vazio", "package tst; public class Vazio {}"};
    /**
     * Property that is non-empty after an install and emptied by doNotificationUpdate.
     */
    private static final String LAST_UPDATE = "last.update";

    private final List<File> criados = new ArrayList<>();

    @BeforeEach
    public void setUp() throws Exception {
        LSSTestSupport.writeProperties();
    }

    @AfterEach
    public void tearDown() throws Exception {
        for (File arquivo : criados) {
            Files.deleteIfExists(arquivo.toPath());
        }
        LSSTestSupport.writeProperties();
    }

    private File jar(File pasta, String nome, String versao, boolean autoInit, String... classes) throws Exception {
        File arquivo = LSSTestSupport.makeComponentJar(new File(pasta, nome + ".jar"), versao, autoInit, classes);
        criados.add(arquivo);
        return arquivo;
    }

    private static String versao(File jar) {
        try (JarFile arquivo = new JarFile(jar)) {
            // The build of a jar is the Implementation-version attribute of its manifest.
            return arquivo.getManifest().getMainAttributes().getValue("Implementation-version");
        } catch (Exception ex) {
            return null; // missing, or being copied
        }
    }

    /** Waits for the condition; an error dialog of the update fails the test with its text. */
    private static void aguarda(BooleanSupplier condicao, String descricao) throws Exception {
        // Gives up after 90 seconds; closeDialog(200) both paces the loop and catches any error
        // dialog the update shows.
        long fim = System.currentTimeMillis() + 90000;
        while (!condicao.getAsBoolean()) {
            String erro = LSSTestSupport.closeDialog(200);
            if (erro != null) {
                fail("dialog: " + erro);
            }
            if (System.currentTimeMillis() > fim) {
                fail("timed out waiting for " + descricao);
            }
        }
    }

    @Test
    public void doUpdateBaixaDosServidoresInstalaEAvisaNoProximoInicio() throws Exception {
        jar(LSSTestSupport.STAND_IN_DIR, "tstatualiza", "1.2.0", false, VAZIO);
        File instalado = jar(COMPONENTES, "tstatualiza", "1.0.0", false, VAZIO);

        Cliente cliente = Cliente.login(LSSTestSupport.getServerPort());
        cliente.send("u1", "", "br.com.torlavia.message.LSSMessageUpdate", "doUpdate",
                new JSONObject().put("componente", "tstatualiza"));
        assertTrue(cliente.receive().getBoolean("success"));
        cliente.close();

        // Both conditions are needed: the jar may already read 1.2.0 while the update flag is
        // still set.
        aguarda(() -> "1.2.0".equals(versao(instalado)) && !LSSUpdate.isUpdateInProgress(), "build 1.2.0 installed");
        assertFalse(new LSGPropriedades().getPropriedade(LAST_UPDATE).isEmpty());

        // Run as on the next start, the notification clears the pending mark.
        new LSSUpdateManager().doNotificationUpdate();
        assertEquals("", new LSGPropriedades().getPropriedade(LAST_UPDATE));
    }

    @Test
    public void atualizarComponenteEmDiaNaoReiniciaENaoReduzALista() throws Exception {
        jar(LSSTestSupport.STAND_IN_DIR, "tstemdia", "1.0.0", false, VAZIO);
        jar(LSSTestSupport.STAND_IN_DIR, "tstoutro", "1.0.0", false, VAZIO);
        jar(COMPONENTES, "tstemdia", "1.0.0", false, VAZIO);

        // Offered and installed builds are both 1.0.0, so the update must neither install anything
        // nor set last.update.
        LSSUpdate.updateComponent("tstemdia", false);

        assertEquals("", new LSGPropriedades().getPropriedade(LAST_UPDATE), "updated and restarted though current");
        // the update's filtered reload leaves the shared list whole
        assertTrue(listado("tstoutro"));
    }

    private static boolean listado(String nome) throws Exception {
        return new LSSComponentManager().getComponents().stream().anyMatch(c -> c.getNome().equals(nome));
    }

    @Test
    public void inicioExecutaODoInitDoComponenteComAutoInit() throws Exception {
        // The class lives in br.com.torlavia.init and implements LSGInit; its doInit only sets a
        // system property the test waits for.
        String[] init = {"br.com.torlavia.init.TstAutoInit", "package br.com.torlavia.init; public class TstAutoInit"
                + " implements br.com.torlavia.LSGInit { public void doInit() {"
                + " System.setProperty(\"tstautoinit.executado\", \"sim\"); } }"};
        jar(LSSTestSupport.STAND_IN_DIR, "tstautoinit", "1.0.0", true, init);
        jar(COMPONENTES, "tstautoinit", "1.0.0", true, init);
        // Cleared first so a value left by an earlier run cannot pass the test.
        System.clearProperty("tstautoinit.executado");

        new LSSWebSocketServerInit().doInit();

        aguarda(() -> "sim".equals(System.getProperty("tstautoinit.executado")), "TstAutoInit.doInit()");
    }

    @Test
    public void outraInstanciaListaEBaixaDoRepositorio() throws Exception {
        assertFalse(LSSTestSupport.isPortOpen(LSSWebSocketServerMain.PORT), "port 65433 already in use");
        Path pasta = Files.createTempDirectory("repositorio");
        Files.writeString(pasta.resolve(LSGPropriedades.PROPERTIES_FILE), "server.updaterep=true\nproxy.host=127.0.0.1\n"
                + "proxy.port=" + LSSTestSupport.getStandInPort() + "\n");
        File doRepositorio = jar(pasta.resolve("componentes").toFile(), "tstrepositorio", "1.2.0", false, VAZIO);
        jar(LSSTestSupport.STAND_IN_DIR, "tstoutro", "1.0.0", false, VAZIO);
        File noStandIn = new File(LSSTestSupport.STAND_IN_DIR, "tstrepositorio.jar");
        FileUtils.copyFile(doRepositorio, noStandIn);
        criados.add(noStandIn);
        File instalado = new File(COMPONENTES, "tstrepositorio.jar");
        // Registered now so the downloaded jar is removed even if the test fails before it
        // appears.
        criados.add(instalado);

        String java = System.getProperty("java.home") + "/bin/java";
        // The child JVM runs main on the same class path inside the temporary folder, so it uses
        // that folder's properties and componentes; its output goes to repositorio.log.
        Process repositorio = new ProcessBuilder(java,
                "--add-exports", "java.xml/com.sun.org.apache.xerces.internal.impl.dv.util=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), "br.com.torlavia.LSSWebSocketServerMain")
                .directory(pasta.toFile()).redirectErrorStream(true)
                .redirectOutput(new File("repositorio.log")).start();
        try {
            LSSTestSupport.waitForPort(LSSWebSocketServerMain.PORT);
            LSSServicesIPM.getUserDownload(); // the stand-in's credentials, as the repository's
            // Points this JVM's update host at the child's /api, making the child the source of
            // both the listing and the download.
            Files.writeString(Path.of(LSGPropriedades.PROPERTIES_FILE), "server.updatehost=https://localhost:" + LSSWebSocketServerMain.PORT + "/api\n");

            Cliente cliente = Cliente.login(LSSTestSupport.getServerPort());
            cliente.send("s1", "", "br.com.torlavia.message.LSSMessageServerInfo", "getServerInfo", null);
            JSONArray lista = cliente.receive().getJSONArray("data");
            cliente.close();
            JSONObject componente = null;
            for (int i = 0; i < lista.length(); i++) {
                if (lista.getJSONObject(i).getString("nome").equals("tstrepositorio")) {
                    componente = lista.getJSONObject(i);
                }
            }
            // The child's jar is listed at 1.2.0 and not installed, since ./componentes holds no
            // tstrepositorio.jar yet.
            assertTrue(componente != null, "not listed: " + lista);
            assertEquals("1.2.0", componente.getString("buildDisponivel"));
            assertEquals(LSSComponentInfo.STATUS_NAO_INSTALADO, componente.getInt("status"));

            // The update runs on a daemon thread so aguarda can watch for dialogs while it
            // downloads.
            LSSTestSupport.startDaemon(() -> {
                LSSUpdate.updateComponent("tstrepositorio", false);
                return null;
            });
            aguarda(() -> "1.2.0".equals(versao(instalado)) && !LSSUpdate.isUpdateInProgress(), "download from repository");
            assertTrue(listado("tstoutro"));

            // A direct API call for an unknown component: the request itself succeeds, and
            // processResponse raises the server's error message.
            LSGRequisicaoService requisicao = new LSGRequisicaoService("https://localhost:" + LSSWebSocketServerMain.PORT + "/api", "LSSUpdate");
            requisicao.addData("", "downloadComponente", null).addParameter("componente", "tstnaoexiste");
            assertTrue(requisicao.sendDirect());
            Exception erro = assertThrows(Exception.class, requisicao::processResponse);
            assertEquals("Não existe componente com o nome especificado", erro.getMessage());
        } finally {
            // Stops the child and waits up to 20 seconds so the fixed port and the temporary
            // folder are released before deletion.
            repositorio.destroy();
            repositorio.waitFor(20, TimeUnit.SECONDS);
            FileUtils.deleteQuietly(pasta.toFile());
        }
    }
}
