/*
 * Helpers shared by the tests: one-time start of the program's WebSocket server and of a separate
 * download-server process, rewriting the properties file, port polling, error-swallowing daemon
 * threads, component jars compiled at run time, an exit trap, a modal-dialog closer and an
 * encrypted WebSocket client. Both servers start at most once per JVM, with their ports cached in
 * static fields under the class lock. writeProperties needs the download server's port, so the
 * first call to it also starts that process.
 */
package br.com.torlavia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.json.JSONObject;

/**
 * Test helpers: the program's server on a free port, a WebSocket client that logs in as a page
 * does, the maker's servers stand-in, component jars built on the fly, and traps for the modal
 * dialogs and System.exit of the error paths. Tests run in target/test-work (the working folder).
 */
public class LSSTestSupport {

    /**
     * Encrypts every client message and also goes, in plain text, in front of the login frame.
     */
    public static final String CHAVE = "chave-de-teste";
    /**
     * Passed to the download-server process on its command line.
     */
    public static final String USUARIO_DOWNLOAD = "usuario-teste";
    public static final String SENHA_DOWNLOAD = "senha-teste";
    /**
     * Made absolute at class load, so it names a folder under the working directory the tests run
     * in.
     */
    public static final File STAND_IN_DIR = new File("stand-in").getAbsoluteFile();

    /**
     * Zero means not started yet.
     */
    private static int serverPort;
    private static int standInPort;
    private static ExitTrap exitTrap;

    /** The program's WebSocket/HTTPS server, started once on a free port. */
    public static synchronized int getServerPort() throws Exception {
        if (serverPort == 0) {
            LSSWebSocketServer server = new LSSWebSocketServer();
            serverPort = getFreePort();
            server.setPort(serverPort);
            server.setKeyStoreName("ipmwskey.jks");
            server.setKeyStorePass("CHANGE_ME");
            server.setKeyManagerPass("CHANGE_ME");
            server.doInicia();
            // doStart blocks, so it runs on a daemon thread and readiness is detected by polling
            // the port.
            startDaemon(() -> {
                server.doStart();
                return null;
            });
            waitForPort(serverPort);
        }
        return serverPort;
    }

    /** The maker's servers stand-in (stubs/), serving STAND_IN_DIR, started once. */
    public static synchronized int getStandInPort() throws Exception {
        if (standInPort == 0) {
            STAND_IN_DIR.mkdirs();
            standInPort = getFreePort();
            String java = System.getProperty("java.home") + "/bin/java";
            // Taken from the basedir system property, or two folders up when that is unset.
            String fonte = System.getProperty("basedir", "../..") + "/stubs/UpdateServersStandIn.java";
            // Runs the java launcher in single-file source mode on that file, passing folder, port
            // and credentials as arguments; output goes to a log file in the working folder and a
            // shutdown hook ends the process with the test JVM.
            Process process = new ProcessBuilder(java, fonte, STAND_IN_DIR.getPath(), String.valueOf(standInPort),
                    USUARIO_DOWNLOAD, SENHA_DOWNLOAD).redirectErrorStream(true)
                    .redirectOutput(new File("stand-in.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            waitForPort(standInPort);
        }
        return standInPort;
    }

    /** Writes ./websocketserver.properties with the proxy pointed at the stand-in, plus the given pairs. */
    public static void writeProperties(String... chaveValor) throws Exception {
        // Pairs are flat, key at an even index and value at the next, so an odd count throws
        // ArrayIndexOutOfBoundsException; the file is overwritten, never merged.
        StringBuilder sb = new StringBuilder("proxy.host=127.0.0.1\nproxy.port=" + getStandInPort() + "\n");
        for (int i = 0; i < chaveValor.length; i += 2) {
            sb.append(chaveValor[i]).append('=').append(chaveValor[i + 1]).append('\n');
        }
        Files.writeString(Path.of(LSGPropriedades.PROPERTIES_FILE), sb.toString());
    }

    public static int getFreePort() throws IOException {
        // Port 0 lets the OS choose any free port; the socket is closed before the number is
        // returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void waitForPort(int port) throws Exception {
        // Up to 300 tries 100 ms apart, about 30 s, before giving up.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException ex) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("port " + port + " never opened");
    }

    public static boolean isPortOpen(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Any Throwable from the action, including ExitTrap's SecurityException, is dropped; daemon so
     * a blocked action never keeps the JVM alive.
     */
    public static Thread startDaemon(java.util.concurrent.Callable<?> acao) {
        Thread thread = new Thread(() -> {
            try {
                acao.call();
            } catch (Throwable ex) {
                // the program's own error paths end here (System.exit trapped, server stopped)
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Builds a component jar: compiles the given sources (pairs of class name and source) against
     * the program's classes and writes them with the manifest the program reads.
     */
    public static File makeComponentJar(File destino, String versao, boolean autoInit, String... classes) throws Exception {
        // Sources compile against the test class path so they can use the program's types;
        // arguments alternate class name and source, and a name like a.b.C becomes a/b/C.java.
        Path fontes = Files.createTempDirectory("fontes");
        List<String> args = new ArrayList<>(List.of("-d", fontes.toString(), "-cp", System.getProperty("java.class.path")));
        for (int i = 0; i < classes.length; i += 2) {
            Path arquivo = fontes.resolve(classes[i].replace('.', '/') + ".java");
            Files.createDirectories(arquivo.getParent());
            Files.writeString(arquivo, classes[i + 1]);
            args.add(arquivo.toString());
        }
        // Null streams send compiler messages to the standard streams; a nonzero result means a
        // compile error.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("component sources do not compile");
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The version and auto-init flag travel as text manifest attributes.
        manifest.getMainAttributes().putValue("Implementation-version", versao);
        manifest.getMainAttributes().putValue("Implementation-auto-init", String.valueOf(autoInit));
        destino.getParentFile().mkdirs();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(destino), manifest)) {
            // Only the class file named after each given class is packed; other class files the
            // compiler writes are left out.
            for (int i = 0; i < classes.length; i += 2) {
                String nome = classes[i].replace('.', '/') + ".class";
                jar.putNextEntry(new JarEntry(nome));
                jar.write(Files.readAllBytes(fontes.resolve(nome)));
                jar.closeEntry();
            }
        }
        return destino;
    }

    /** Installs (once) a security manager that turns System.exit into a SecurityException. */
    public static synchronized ExitTrap getExitTrap() {
        if (exitTrap == null) {
            exitTrap = new ExitTrap();
            // Installed once per JVM; every call resets status so a test sees only the exit from
            // its own run.
            System.setSecurityManager(exitTrap);
        }
        exitTrap.status = null;
        return exitTrap;
    }

    public static class ExitTrap extends SecurityManager {
        public volatile Integer status;

        /**
         * Every other permission is granted, so only exits are affected.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int code) {
            // Only System.exit called by the program is trapped: not the test JVM's own exit (surefire),
            // nor JFrame.setDefaultCloseOperation(EXIT_ON_CLOSE), which asks without exiting.
            boolean saida = false;
            // Walks outward from this frame: once Runtime.exit is seen, the first caller outside
            // java.* decides, and a surefire caller lets the test JVM's own exit through.
            for (StackTraceElement e : new Throwable().getStackTrace()) {
                if (e.getClassName().equals("java.lang.Runtime") && e.getMethodName().equals("exit")) {
                    saida = true;
                } else if (saida && !e.getClassName().startsWith("java.")) {
                    if (e.getClassName().startsWith("org.apache.maven.surefire.")) {
                        return;
                    }
                    break;
                }
            }
            // With no Runtime.exit frame the check came from elsewhere, such as the EXIT_ON_CLOSE
            // check, and is allowed.
            if (!saida) {
                return;
            }
            // The code is kept before throwing so a test can assert it after the exception ends
            // the program's path.
            status = code;
            throw new SecurityException("System.exit(" + code + ")");
        }
    }

    /** Waits for a modal dialog, closes it from this thread and returns its message text. */
    public static String closeDialog(long timeoutMs) throws Exception {
        // Polls every 100 ms; the first showing JDialog is taken whether or not it holds an option
        // pane, and null means none appeared in time.
        long fim = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < fim) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    JOptionPane pane = findOptionPane(window);
                    Object mensagem = pane == null ? "" : pane.getMessage();
                    // Disposed on the event thread and waited for, which lets the modal call
                    // return on the thread that opened it.
                    SwingUtilities.invokeAndWait(window::dispose);
                    // A JEditorPane message yields its text, anything else its string form;
                    // without an option pane the result is empty.
                    return mensagem instanceof JEditorPane ? ((JEditorPane) mensagem).getText() : String.valueOf(mensagem);
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static JOptionPane findOptionPane(Component component) {
        if (component instanceof JOptionPane) {
            return (JOptionPane) component;
        }
        if (component instanceof Container) {
            for (Component filho : ((Container) component).getComponents()) {
                JOptionPane pane = findOptionPane(filho);
                if (pane != null) {
                    return pane;
                }
            }
        }
        return null;
    }

    /** A WebSocket client on the program's server, with the page's encryption. */
    @WebSocket
    public static class Cliente {
        public final BlockingQueue<String> recebidas = new LinkedBlockingQueue<>();
        /**
         * Set from Jetty's close callback on its own thread.
         */
        public volatile int closeCode;
        public volatile String closeReason;
        public Session session;
        private WebSocketClient client;

        public static Cliente conecta(int port) throws Exception {
            Cliente cliente = new Cliente();
            HttpClient http = new HttpClient(new SslContextFactory.Client(true));
            http.setUserAgentField(new HttpField(HttpHeader.USER_AGENT, "agente-teste"));
            cliente.client = new WebSocketClient(http);
            cliente.client.start();
            // SslContextFactory.Client(true) trusts any certificate, so the server's key store
            // needs no matching trust store; the handshake must finish within 10 s.
            cliente.session = cliente.client.connect(cliente, URI.create("wss://localhost:" + port + "/")).get(10, TimeUnit.SECONDS);
            return cliente;
        }

        /** Connects and logs in with a good token; returns the decrypted answer. */
        public static Cliente login(int port) throws Exception {
            Cliente cliente = conecta(port);
            // Session id and start time match what sendLogin puts in the attributes, and the user
            // agent matches the one the HTTP client sends.
            cliente.sendLogin(token("sessao", "123", "agente-teste"), null);
            JSONObject resposta = cliente.receive();
            if (!resposta.getBoolean("success")) {
                throw new IllegalStateException("login failed: " + resposta);
            }
            return cliente;
        }

        /** Base64 of "sessionId-startTime-userAgent", as isAutenticado() expects. */
        public static String token(String sessionId, String startTime, String userAgent) {
            // Example: sessao, 123 and agente-teste give the Base64 of sessao-123-agente-teste,
            // encoded with the platform charset.
            return Base64.getEncoder().encodeToString((sessionId + "-" + startTime + "-" + userAgent).getBytes());
        }

        public void sendLogin(String token, String tokenAutenticado) throws Exception {
            JSONObject atributos = new JSONObject().put("webSocketLocalSessionId", "sessao")
                    .put("webSocketLocalStartTime", "123").put("webSocketLocalToken", token)
                    .put("webSocketLocalTokenAutenticado", tokenAutenticado != null ? tokenAutenticado : md5(token));
            JSONObject login = new JSONObject().put("metodo", "doAutentica").put("id", "login")
                    .put("parametro", LSGCriptografia.doCriptografaChave(atributos.toString(), CHAVE));
            // The login frame is the key in plain text, a bar, then the encrypted login message
            // whose parametro is itself encrypted with the same key.
            session.getRemote().sendString(CHAVE + "|" + LSGCriptografia.doCriptografaChave(login.toString(), CHAVE));
        }

        public static String md5(String texto) throws Exception {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(texto.getBytes())) {
                // Two lowercase, zero-padded hex digits per byte, 32 characters for MD5's 16
                // bytes.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }

        /** Sends an encrypted request message naming class and method. */
        public void send(String id, String componente, String classe, String metodo, JSONObject parametro) throws Exception {
            JSONObject mensagem = new JSONObject().put("id", id).put("componente", componente).put("classe", classe)
                    .put("metodo", metodo).putOpt("parametro", parametro);
            sendRaw(mensagem);
        }

        public void sendRaw(JSONObject mensagem) throws Exception {
            session.getRemote().sendString(LSGCriptografia.doCriptografaChave(mensagem.toString(), CHAVE));
        }

        /** The next answer, decrypted; fails after 30 s. */
        public JSONObject receive() throws Exception {
            return receive(30);
        }

        public JSONObject receive(long segundos) throws Exception {
            // Messages queue in arrival order; a timeout throws instead of returning null, so a
            // missing answer fails the test.
            String texto = recebidas.poll(segundos, TimeUnit.SECONDS);
            if (texto == null) {
                throw new IllegalStateException("no answer");
            }
            return new JSONObject(LSGCriptografia.doDescriptografaChave(texto, CHAVE));
        }

        public void close() throws Exception {
            client.stop();
        }

        @OnWebSocketMessage
        public void onMessage(String texto) {
            // Runs on Jetty's thread; the blocking queue hands each message to the test thread.
            recebidas.add(texto);
        }

        @OnWebSocketClose
        public void onClose(int code, String reason) {
            closeCode = code;
            closeReason = reason;
        }
    }
}
