package util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP(S) requests that return the response body.
 */
public class HttpClient {

    /**
     * Milliseconds, applied both to connecting and to each read.
     */
    public static final int TIMEOUT = 10000;

    public static String httpRequest(String url, String method, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(method);
            // A null body sends no request body and no Content-Type header.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // HttpURLConnection throws here for error status codes such as 404 or 500, so those
            // come back as exceptions rather than as a body.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                in.transferTo(response);
                return response.toString(StandardCharsets.UTF_8);
            }
        } finally {
            // Runs whether the request succeeds or throws.
            connection.disconnect();
        }
    }

    public static String httpsRequest(String url, String method, String body) throws Exception {
        if (!url.startsWith("https://")) {
            throw new IllegalArgumentException("Not an https URL: " + url);
        }
        return httpRequest(url, method, body);
    }
}
