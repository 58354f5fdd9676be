/*
 * Tests the version and licence checkers against local servers, reading each callback they make
 * through a TestSupport.Recorder. One test serves a chosen body from a plain HTTP server on a free
 * port and checks how VersionChecker treats a newer, an equal and an unparseable version; the
 * other starts an HTTPS server from VendorServer on port 443 and checks the answers of the checks
 * that take no URL, before and after that server stops.
 */
package api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;
import com.wakdev.libs.api.models.UpdateObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.server.VendorServer;
import support.TestSupport;

class VendorApiTest {

    /**
     * Body the /version handler returns; checkVersion sets it before each request, so requests
     * must run one at a time.
     */
    private static String served;

    @BeforeAll
    static void startFx() {
        TestSupport.startFx();
    }

    /**
     * Runs a check with 17 as the app's version and returns the first recorded callback, its name
     * at index 0 and its argument at index 1.
     */
    private static Object[] checkVersion(String url, String body) throws Exception {
        served = body;
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        new VersionChecker(recorder).checkVersionAt(url, 17);
        return recorder.next();
    }

    @Test
    void versionCheckerComparesTheServedVersionWithTheApp() throws Exception {
        // Port 0 lets the system choose a free port, read back when building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version", exchange -> {
            byte[] bytes = served.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/version";
        try {
            Object[] newer = checkVersion(url, "{\"version\":\"18\"}");
            assertEquals("onApiResult", newer[0]);
            assertTrue(((UpdateObject) newer[1]).haveUpdate);
            // Served version 17 equals the app's 17, so no update is reported.
            assertEquals(false, ((UpdateObject) checkVersion(url, "{\"version\":\"17\"}")[1]).haveUpdate);
            // A body without a version gives the error callback instead of a result.
            assertEquals("onApiError", checkVersion(url, "no version here")[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void standInServesTheVersionAndAlwaysRefusesTheLicence() throws Exception {
        // The server takes its two paths and port 443 before any check runs.
        HttpsServer server = VendorServer.start(Path.of("target/standin"), Path.of("stubs/version.txt"), 443);
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        try {
            new VersionChecker(recorder).checkVersion();
            assertTrue(((UpdateObject) recorder.next()[1]).haveUpdate);
            // While the server runs, the licence check completes with a result, and that result is
            // RESPONSE_NOT_AUTHORIZED.
            new LicenseChecker(recorder).checkLicense("user", "key", "hash");
            Object[] answer = recorder.next();
            assertEquals("onApiResult", answer[0]);
            assertEquals(LicenseChecker.RESPONSE_NOT_AUTHORIZED, answer[1]);
        } finally {
            server.stop(0);
        }
        // Once the server is stopped, the same licence check reports onApiError.
        new LicenseChecker(recorder).checkLicense("user", "key", "hash");
        assertEquals("onApiError", recorder.nextName());
    }
}
