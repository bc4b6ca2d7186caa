// Stand-in for the app's back-end servers, which can't be had here. Written for this project from
// what the app sends and reads; start it with `java stubs/server/BackendServer.java [state dir]`
// from the project folder (as root: it listens on 127.0.0.1 ports 80 and 443). The app reaches it
// by settings alone: stubs/server/hosts points the servers' names at this machine, and the trust
// store this server makes holds its certificate (see README).
//   POST /push/pushBadge.aspx      {build_type, push_token}: the token's unread count, from badges.properties
//   POST /api/log.aspx             any JSON: appended as one line to <state dir>/usage-log.jsonl
//   POST /api/appPermission.aspx   {build_id, device_token}: always refused
//   GET  /<path>                   the file stubs/server/files/<path> (204 No Content if it is empty)
// Run with `--certificate [state dir]` it only makes the certificate and the trust store.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * main makes the state folder and runs makeCertificate, which keeps server.p12 and truststore.p12
 * if both exist and otherwise deletes both and rebuilds them through three keytool runs, so start
 * can always load server.p12. start serves plain and TLS requests with the same handle method,
 * which prints each request, picks its reply by method and path, and closes the exchange whatever
 * happens. badges.properties is reread for every badge request, so counts can be edited while the
 * server runs; an unknown or absent push_token gives code 404. Log bodies have their newlines
 * turned into spaces so each entry stays one line. A GET path that resolves outside the files
 * folder, or to no regular file, gets 404, and any other request gets 405.
 */
public class BackendServer {
    static final String PASSWORD = "changeit";
    static final String NAMES = "dns:live.appservice.example,dns:api.logapi.example,"
            + "dns:www.app-portal.example,dns:config.app-portal.example";
    static final Path HERE = Paths.get("stubs", "server");

    private final Path state;

    BackendServer(Path state) {
        this.state = state;
    }

    public static void main(String[] args) throws Exception {
        boolean certificateOnly = args.length > 0 && args[0].equals("--certificate");
        int at = certificateOnly ? 1 : 0;
        Path state = Paths.get(args.length > at ? args[at] : "target/backend").toAbsolutePath();
        Files.createDirectories(state);
        makeCertificate(state);
        if (!certificateOnly) {
            new BackendServer(state).start();
        }
    }

    /** A self-signed certificate for the servers' names, made once with keytool, and a trust store holding it. */
    static void makeCertificate(Path state) throws IOException, InterruptedException {
        Path keys = state.resolve("server.p12");
        Path trust = state.resolve("truststore.p12");
        if (Files.exists(keys) && Files.exists(trust)) {
            return;
        }
        Files.deleteIfExists(keys);
        Files.deleteIfExists(trust);
        Path cert = state.resolve("server.cer");
        keytool("-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=live.appservice.example", "-ext", "SAN=" + NAMES,
                "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool("-exportcert", "-alias", "backend", "-keystore", keys.toString(), "-storepass", PASSWORD,
                "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "backend", "-file", cert.toString(),
                "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }

    static void keytool(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + String.join(" ", args));
        }
    }

    void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(state.resolve("server.p12").toFile())) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", this::handle);
            server.start();
        }
        System.out.println("back-end stand-in listening on 127.0.0.1:80 and :443, state in " + state);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + path + " " + body);
        try {
            if (exchange.getRequestMethod().equals("POST") && path.equals("/push/pushBadge.aspx")) {
                reply(exchange, 200, pushBadge(body));
            } else if (exchange.getRequestMethod().equals("POST") && path.equals("/api/log.aspx")) {
                Files.writeString(state.resolve("usage-log.jsonl"), body.replace('\n', ' ') + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                reply(exchange, 200, "{\"code\":\"0\"}");
            } else if (exchange.getRequestMethod().equals("POST") && path.equals("/api/appPermission.aspx")) {
                reply(exchange, 200, "{\"code\":\"403\",\"message\":\"This device is not allowed to use "
                        + field(body, "build_id") + ".\"}");
            } else if (exchange.getRequestMethod().equals("GET")) {
                serveFile(exchange, path);
            } else {
                reply(exchange, 405, "{\"code\":\"405\",\"message\":\"method not allowed\"}");
            }
        } finally {
            exchange.close();
        }
    }

    String pushBadge(String body) throws IOException {
        String token = field(body, "push_token");
        Properties counts = new Properties();
        try (InputStream in = Files.newInputStream(HERE.resolve("badges.properties"))) {
            counts.load(in);
        }
        String count = token == null ? null : counts.getProperty(token);
        if (count == null) {
            return "{\"code\":\"404\",\"message\":\"unknown push token\"}";
        }
        return "{\"code\":\"0\",\"badgecount\":\"" + count.trim() + "\"}";
    }

    void serveFile(HttpExchange exchange, String path) throws IOException {
        Path root = HERE.resolve("files").toAbsolutePath().normalize();
        Path file = root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            reply(exchange, 404, "{\"code\":\"404\",\"message\":\"not found\"}");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        if (bytes.length == 0) {
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A string field of a flat JSON object, or null. */
    static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
