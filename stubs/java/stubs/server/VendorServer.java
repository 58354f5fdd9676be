package stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * STAND-IN for the vendor's web services (version and licence), which can't be had here. It
 * answers on this machine for the host names of the code (stubs/hosts, -Djdk.net.hosts.file):
 * - the version path serves the JSON of the version file (stubs/version.txt, less its "#" lines),
 *   read at each request;
 * - the licence path always refuses: {"code":"not-authorized"}, whatever is posted.
 * Its certificate is made at run time with keytool in the key folder (keystore.p12, and
 * truststore.p12 for -Djavax.net.ssl.trustStore); no key material is committed.
 * Usage: VendorServer KEY_FOLDER VERSION_FILE [PORT, default 443]
 */
public class VendorServer {

    public static final String VERSION_PATH = "/dalnenix/api/version-v2/";
    public static final String LICENSE_PATH = "/ntkbc/api/licensing/";
    public static final String NOT_AUTHORIZED = "{\"code\":\"not-authorized\"}";
    private static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), Path.of(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 443);
    }

    public static HttpsServer start(Path keyFolder, Path versionFile, int port) throws Exception {
        File keyStore = makeKeys(keyFolder);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext(VERSION_PATH, exchange -> reply(exchange, Files.readAllLines(versionFile).stream()
                .filter(line -> !line.startsWith("#")).collect(Collectors.joining("\n"))));
        server.createContext(LICENSE_PATH, exchange -> {
            exchange.getRequestBody().readAllBytes();
            reply(exchange, NOT_AUTHORIZED);
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // A self-signed certificate for the vendor's host names, and a trust store holding it
    private static File makeKeys(Path keyFolder) throws Exception {
        File keyStore = keyFolder.resolve("keystore.p12").toFile();
        if (!keyStore.exists()) {
            Files.createDirectories(keyFolder);
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            String certificate = keyFolder.resolve("standin.crt").toString();
            keytool(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=apps.vendor.example", "-ext", "SAN=dns:apps.vendor.example,dns:cache.apps.vendor.example",
                    "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            keytool(keytool, "-exportcert", "-rfc", "-alias", "standin", "-keystore", keyStore.toString(),
                    "-storepass", PASSWORD, "-file", certificate);
            keytool(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", certificate,
                    "-keystore", keyFolder.resolve("truststore.p12").toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        return keyStore;
    }

    private static void keytool(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + String.join(" ", command));
        }
    }
}
