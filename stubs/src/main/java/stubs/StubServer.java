/*
 * Stand-in for the maker's web services, which cannot be had. Not part of the product: a small
 * HTTPS server on this machine that answers the program's service links, thesaurus, description,
 * recognition and update-check requests in the forms the program's clients send them. Thesaurus
 * and description answers come from WordNet (StubThesaurus), recognition from the posted image
 * itself (StubRecognizer), the update check from the version this server is given.
 *
 * URL layout, relative to https://localhost:PORT/ :
 *   GET  links                      service-links JSON object pointing at the entries below
 *   GET  thesaurus/WORD             related words, comma-separated (POST thesaurus/ with a JSON
 *                                   array of words does the same for each word)
 *   GET  video-thesaurus/WORD       the same for video (POST too), verbs first
 *   GET  thesaurus-update/WORD      the word's refreshed entry: related words of all its senses
 *   GET  description/TITLE          one sentence from the WordNet definitions of the title's words
 *   GET  video-description/TITLE    the same for video
 *   POST recognize?thesaurus=B&label=B&landmark=B&web=B   image bytes in the body; keywords
 *   GET  app/version.json           {"version":"VERSION"}
 *   GET  app/files.json             what the announced version offers and where
 *   GET  /                          a small home page naming the announced version
 *
 * The self-signed certificate (CN=localhost) is made with the JDK's keytool on the first start and
 * kept in ~/.dorvevik/stub-keystore.p12; the trust store ~/.dorvevik/stub-truststore.p12 (password
 * "changeit") holds it together with the JDK's own CA certificates. The program is started with
 * -Djavax.net.ssl.trustStore=$HOME/.dorvevik/stub-truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 *
 * Use: java stubs.StubServer [PORT [VERSION]] (or -Dstubs.port, -Dstubs.version; defaults 8443
 * and 1.0.0, the version of the bundled config.properties), or in-process:
 * new StubServer(version).start(port) ... stop() (startPlain(port) serves plain HTTP instead).
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** Where the program's JVM finds the trust store (javax.net.ssl.trustStore). */
    public static final Path TRUST_STORE = Paths.get(System.getProperty("user.home"), ".dorvevik", "stub-truststore.p12");
    /** The server's key and self-signed certificate. */
    public static final Path KEY_STORE = Paths.get(System.getProperty("user.home"), ".dorvevik", "stub-keystore.p12");
    /** Password of both stores (javax.net.ssl.trustStorePassword). */
    public static final String STORE_PASSWORD = "changeit";

    private static final String ALIAS = "dorvevik-stub";

    private final ObjectMapper mapper = new ObjectMapper();
    private final StubThesaurus thesaurus;
    private volatile String version;
    private HttpServer server;

    /** WordNet, loaded once per JVM and shared by every server in it. */
    private static StubThesaurus sharedThesaurus;

    /**
     * The first server of a JVM loads WordNet, which takes a few seconds; version is what
     * app/version.json announces.
     */
    public StubServer(String version) throws Exception {
        this.version = version;
        this.thesaurus = sharedThesaurus();
    }

    private static synchronized StubThesaurus sharedThesaurus() throws Exception {
        if (sharedThesaurus == null)
            sharedThesaurus = new StubThesaurus();
        return sharedThesaurus;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Listens on 127.0.0.1 at the given port (0 picks a free one, see getPort). The key and trust
     * stores are written before the server starts, so a client may read the trust store then.
     */
    public void start(int port) throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        start(https);
    }

    /**
     * The same services over plain HTTP, for trying the program's http URLs (the update check
     * only works over https).
     */
    public void startPlain(int port) throws Exception {
        start(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }

    private void start(HttpServer httpServer) {
        server = httpServer;

        serve("/", "text/html", exchange -> exchange.getRequestURI().getPath().equals("/")
                ? "<!DOCTYPE html><html><head><title>DorveVik</title></head><body>"
                + "<h1>DorveVik</h1><p>Latest version: " + version + "</p>"
                + "<p>Stand-in home page served by stubs/ on this machine.</p></body></html>"
                : null);
        serve("/links", "application/json", exchange -> mapper.writeValueAsString(links()));
        serve("/thesaurus/", "text/plain", exchange -> lookup(exchange, false));
        serve("/video-thesaurus/", "text/plain", exchange -> lookup(exchange, true));
        serve("/thesaurus-update/", "text/plain", exchange ->
                String.join(", ", thesaurus.related(List.of(word(exchange)), false, true)));
        serve("/description/", "text/plain", exchange -> thesaurus.describe(word(exchange)));
        serve("/video-description/", "text/plain", exchange -> thesaurus.describe(word(exchange)));
        serve("/recognize", "text/plain", exchange -> {
            Map<String, String> flags = query(exchange);
            byte[] image = exchange.getRequestBody().readAllBytes();
            return String.join(", ", StubRecognizer.keywords(image,
                    Boolean.parseBoolean(flags.get("thesaurus")),
                    Boolean.parseBoolean(flags.get("label")),
                    Boolean.parseBoolean(flags.get("landmark")),
                    Boolean.parseBoolean(flags.get("web")),
                    thesaurus));
        });
        serve("/app/version.json", "application/json", exchange -> mapper.writeValueAsString(Map.of("version", version)));
        serve("/app/files.json", "application/json", exchange -> {
            Map<String, String> files = new LinkedHashMap<>();
            files.put("version", version);
            files.put("download", baseUrl());
            return mapper.writeValueAsString(files);
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** https://localhost:PORT/ (http:// after startPlain), the value for HomeUrl and UpdateUrl. */
    public String baseUrl() {
        return (server instanceof HttpsServer ? "https" : "http") + "://localhost:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The service-links document: each key the program reads, with this server's address. */
    public Map<String, String> links() {
        Map<String, String> links = new LinkedHashMap<>();
        links.put("recognize", baseUrl() + "recognize");
        links.put("thesaurus", baseUrl() + "thesaurus/");
        links.put("update", baseUrl() + "thesaurus-update/");
        links.put("video", baseUrl() + "video-thesaurus/");
        links.put("desc", baseUrl() + "description/");
        links.put("video desc", baseUrl() + "video-description/");
        return links;
    }

    /** GET: the word after the context path; POST: a JSON array of words in the body. */
    private String lookup(HttpExchange exchange, boolean isVideo) throws Exception {
        Collection<String> words;
        if (exchange.getRequestMethod().equals("POST"))
            words = Arrays.asList(mapper.readValue(exchange.getRequestBody(), String[].class));
        else
            words = List.of(word(exchange));
        return String.join(", ", thesaurus.related(words, isVideo, false));
    }

    /** The client appends the URL-encoded word ("red+car") to the address. */
    private static String word(HttpExchange exchange) {
        String rawPath = exchange.getRequestURI().getRawPath();
        String context = exchange.getHttpContext().getPath();
        return URLDecoder.decode(rawPath.substring(Math.min(context.length(), rawPath.length())), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private interface Answer {
        /** The reply body; null means 404. */
        String body(HttpExchange exchange) throws Exception;
    }

    /**
     * One context; requests are answered one at a time on the server's dispatcher thread. A
     * failure answers 500 with its message.
     */
    private void serve(String path, String contentType, Answer answer) {
        server.createContext(path, exchange -> {
            int status = 200;
            String body;
            try {
                body = answer.body(exchange);
                if (body == null) {
                    status = 404;
                    body = "Not found";
                }
            } catch (Exception e) {
                status = 500;
                body = String.valueOf(e);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", (status == 200 ? contentType : "text/plain") + "; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
            exchange.close();
            System.out.println("stub: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        });
    }

    /**
     * Makes the stores when either is missing, then loads the key store for the server side.
     */
    private static SSLContext sslContext() throws Exception {
        if (!Files.exists(KEY_STORE) || !Files.exists(TRUST_STORE))
            createStores();
        char[] password = STORE_PASSWORD.toCharArray();
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE.toFile(), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /**
     * keytool makes the key pair and certificate for localhost and 127.0.0.1. The trust store
     * gets that certificate and the JDK's CA certificates, so the program keeps trusting the
     * servers it trusted before.
     */
    private static void createStores() throws Exception {
        Files.createDirectories(KEY_STORE.getParent());
        Files.deleteIfExists(KEY_STORE);
        char[] password = STORE_PASSWORD.toCharArray();
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS,
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", KEY_STORE.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD)
                .inheritIO().start();
        if (process.waitFor() != 0)
            throw new IOException("keytool failed with exit code " + process.exitValue());

        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        Path cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
        if (Files.exists(cacerts)) {
            KeyStore jdk = KeyStore.getInstance(cacerts.toFile(), "changeit".toCharArray());
            for (String alias : Collections.list(jdk.aliases())) {
                if (jdk.isCertificateEntry(alias))
                    trustStore.setCertificateEntry(alias, jdk.getCertificate(alias));
            }
        }
        trustStore.setCertificateEntry(ALIAS, KeyStore.getInstance(KEY_STORE.toFile(), password).getCertificate(ALIAS));
        try (OutputStream out = Files.newOutputStream(TRUST_STORE)) {
            trustStore.store(out, password);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stubs.port", "8443"));
        String version = args.length > 1 ? args[1] : System.getProperty("stubs.version", "1.0.0");
        StubServer stub = new StubServer(version);
        stub.start(port);
        System.out.println("Stand-in services at " + stub.baseUrl() + " (links: " + stub.baseUrl() + "links), announcing version " + version);
        System.out.println("Start the program with -Djavax.net.ssl.trustStore=" + TRUST_STORE
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
    }
}
