// Stand-in for the maker's update servers (the router, the services address that lists the
// components, and the download host), which this machine cannot reach. It serves everything from a
// local folder and is reached by the program under test as its HTTP proxy
// (proxy.host=127.0.0.1, proxy.port=<port>), so requests arrive with the absolute URL and are routed
// by path and parameters whatever the host. CONNECT is refused, so https URLs fail.
//
// Usage: java stubs/UpdateServersStandIn.java <folder> <port> [user] [password]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.jar.*;
import java.util.stream.Stream;

public class UpdateServersStandIn {

    static final String SERVICES_HOST = "http://services.example";
    static final String SERVICES_PATH = "/componentes";
    static final String DOWNLOAD_HOST = "http://download.example/";
    static final String INIT_PREFIX = "br/com/torlavia/init/";

    static Path root;
    static String user;
    static String pass;

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !Files.isDirectory(Path.of(args[0]))) {
            System.err.println("usage: java UpdateServersStandIn.java <existing folder> <port> [user] [password]");
            System.exit(2);
        }
        root = Path.of(args[0]).toRealPath();
        int port = Integer.parseInt(args[1]);
        user = args.length > 2 ? args[2] : "user" + randomHex(4);
        pass = args.length > 3 ? args[3] : randomHex(12);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", UpdateServersStandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.printf("stand-in listening on 127.0.0.1:%d (use as HTTP proxy), folder %s%n"
                + "services address: %s%ndownload host: %s%ndownload user: %s%ndownload password: %s%n",
                port, root, SERVICES_HOST + SERVICES_PATH, DOWNLOAD_HOST, user, pass);
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static void handle(HttpExchange ex) {
        int status = 500;
        try {
            status = route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", "error: " + e);
            } catch (IOException ignored) { // client gone
            }
        } finally {
            System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " "
                    + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
            ex.close();
        }
    }

    static int route(HttpExchange ex) throws IOException {
        if ("CONNECT".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Connection", "close");
            return send(ex, 405, "text/plain", "CONNECT not supported\n");
        }
        String path = ex.getRequestURI().getRawPath();
        path = (path == null || path.isEmpty()) ? "/" : path.replaceAll("/{2,}", "/");
        Map<String, String> params = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if (body.length > 0 && (type == null || !type.toLowerCase().startsWith("multipart/"))) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
        }

        if (params.containsKey("download")) {
            return download(ex, params.get("download"));
        }
        if (path.equals("/isr_ipmrouter.php") && "DWN".equals(params.get("service"))) {
            String text = b64(DOWNLOAD_HOST) + "##" + b64("stand-in") + "##" + b64(user) + "##" + b64(pass);
            return send(ex, 200, "text/plain; charset=UTF-8", URLEncoder.encode(text, StandardCharsets.UTF_8));
        }
        if (path.equals(SERVICES_PATH) || path.equals(SERVICES_PATH + "/")) {
            return send(ex, 200, "text/xml; charset=UTF-8", componentsXml());
        }
        if (path.equals("/") && "Host".equals(params.get("function"))
                && "UpdateCompServerLocal".equals(params.get("host"))) {
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><retorno><variavel>"
                    + esc(SERVICES_HOST + SERVICES_PATH) + "</variavel></retorno>";
            return send(ex, 200, "text/xml; charset=UTF-8", xml);
        }
        return send(ex, 404, "text/plain", "not found\n");
    }

    static void parseForm(String text, Map<String, String> into) {
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                into.putIfAbsent(k, v); // malformed escapes: keep the raw text
            }
        }
    }

    static int download(HttpExchange ex, String wanted) throws IOException {
        if (!authorised(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"download\"");
            return send(ex, 401, "text/plain", "authentication required\n");
        }
        String rel = wanted.replace('\\', '/').replaceAll("^/+", "");
        Path file;
        try {
            file = root.resolve(rel).normalize();
        } catch (InvalidPathException e) {
            file = null;
        }
        if (rel.isEmpty() || file == null || !file.startsWith(root)) {
            return send(ex, 403, "text/plain", "forbidden\n");
        }
        if (!Files.isRegularFile(file) || !file.toRealPath().startsWith(root)) {
            return send(ex, 404, "text/plain", "not found\n");
        }
        long size = Files.size(file);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
        ex.sendResponseHeaders(200, size == 0 ? -1 : size);
        if (size > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(file, out);
            }
        }
        return 200;
    }

    static boolean authorised(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        try {
            byte[] given = Base64.getDecoder().decode(header.substring(6).trim());
            return MessageDigest.isEqual(given, (user + ":" + pass).getBytes(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    static String componentsXml() throws IOException {
        List<Path> jars;
        try (Stream<Path> files = Files.list(root)) {
            jars = files.filter(p -> p.getFileName().toString().endsWith(".jar") && Files.isRegularFile(p))
                    .sorted().toList();
        }
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><componentes>");
        for (Path jar : jars) {
            String fileName = jar.getFileName().toString();
            String name = fileName.substring(0, fileName.length() - 4);
            String build;
            String title;
            String programId;
            try (JarFile jf = new JarFile(jar.toFile())) {
                Manifest mf = jf.getManifest();
                Attributes main = mf == null ? new Attributes() : mf.getMainAttributes();
                build = main.getValue("Implementation-version");
                title = main.getValue("Implementation-Title");
                // br/com/torlavia/init/<X>Init.class names the start-up class; X is the program id
                programId = jf.stream().map(JarEntry::getName)
                        .filter(e -> e.startsWith(INIT_PREFIX) && e.endsWith("Init.class"))
                        .map(e -> e.substring(INIT_PREFIX.length(), e.length() - "Init.class".length()))
                        .filter(x -> !x.isEmpty() && !x.contains("/") && !x.contains("$"))
                        .findFirst().orElse(name);
            } catch (IOException e) {
                System.out.println("skipping unreadable jar " + fileName + ": " + e.getMessage());
                continue;
            }
            if (build == null || build.isBlank()) {
                System.out.println("skipping " + fileName + ": no Implementation-version in its manifest");
                continue;
            }
            String date = fmt.format(new Date(Files.getLastModifiedTime(jar).toMillis()));
            String kb = new BigDecimal(Files.size(jar)).divide(new BigDecimal(1024)).toPlainString();
            xml.append("<dados>").append(tag("pronome", name)).append(tag("hprbuild", build.trim()))
                    .append(tag("hprdatahoraarquivo", date)).append(tag("hprdatapub", date))
                    .append(tag("prodescricao", title == null || title.isBlank() ? name : title))
                    .append(tag("comp_end_download", "/" + fileName)).append(tag("end_download", DOWNLOAD_HOST))
                    .append(tag("hprtamanho", kb)).append(tag("proprogramid", programId)).append("</dados>");
        }
        return xml.append("</componentes>").toString();
    }

    static String tag(String name, String text) {
        return "<" + name + ">" + esc(text) + "</" + name + ">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static int send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        return status;
    }
}
