/*
 * Checks a license key against a licensing web service off the UI thread and reports the outcome
 * to an ApiListener on the JavaFX thread. checkLicense starts a SwingWorker that posts the user
 * key, license key, hardware hash and AppSettings.LICENSE_VERSION to the main server. It posts the
 * same body to the cache server only when the first call throws or returns null or empty text. The
 * worker's success flag and response body carry the result from the background thread to done(),
 * which hands it to the listener through Platform.runLater.
 */
package api;

import org.jetbrains.annotations.NotNull;

import prefs.AppSettings;

import util.ErrorLog;
import util.HttpClient;

import javafx.application.Platform;

import javax.swing.SwingWorker;

/**
 * NTKBC License Checker.
 */
public class LicenseChecker {

    /**
     * Action tag passed with both listener callbacks, so a listener shared with other API calls
     * such as the version check can tell this result apart.
     */
    public static final String ACTION_CHECK_LICENSE = "kCheckLicense";
    /**
     * Known reply bodies, each a JSON object with a single code field; the listener receives the
     * raw response text, not a parsed code.
     */
    public final static String RESPONSE_OK = "{\"code\":\"ok\"}";
    public final static String RESPONSE_REGISTERED = "{\"code\":\"registered\"}";
    public final static String RESPONSE_NOT_AUTHORIZED = "{\"code\":\"not-authorized\"}";
    public final static String RESPONSE_ERROR_0 = "{\"code\":\"error-0\"}";
    public final static String RESPONSE_ERROR_1 = "{\"code\":\"error-1\"}";

    private static final String LICENSE_URL = "https://apps.vendor.example/ntkbc/api/licensing/";
    private static final String CACHE_LICENSE_URL = "https://cache.apps.vendor.example/ntkbc/api/licensing/";

    private ApiListener listener;

    public LicenseChecker(ApiListener apiListener) {
        listener = apiListener;
    }

    public void checkLicense(String userKey, String licenseKey, String hardwareHash) {
        SwingWorker worker = new SwingWorker() {

            // Written only in doInBackground and read in done(), which SwingWorker runs after the
            // background work has finished, so both values are complete when read.
            private String responseBody = null;
            private boolean success = false;

            @Override
            @NotNull
            protected Object doInBackground() {
                try {
                    String postData = "" + userKey +
                        "\",\"key\":\"" + licenseKey +
                        "\",\"hash\":\"" + hardwareHash +
                        "\", \"version\":\"" + AppSettings.LICENSE_VERSION +
                        "\"}";

                    String response = HttpClient.httpsRequest(LICENSE_URL, "POST", postData);
                    // A null or empty reply counts as no answer and leaves success false, so the
                    // cache server is tried next.
                    if (response != null && !response.isEmpty()) {
                        success = true;
                        responseBody = response;
                    }
                } catch (Exception e) {
                    // The exception is logged and swallowed; success stays false and the fallback
                    // below runs.
                    ErrorLog.logError(e);
                    success = false;
                }

                // Fall back to the cache server when the main server gave no answer
                if (!success) {
                    try {
                        String postData = "" + userKey +
                            "\",\"key\":\"" + licenseKey +
                            "\",\"hash\":\"" + hardwareHash +
                            "\", \"version\":\"" + AppSettings.LICENSE_VERSION +
                            "\"}";

                        String response = HttpClient.httpsRequest(CACHE_LICENSE_URL, "POST", postData);
                        if (response != null && !response.isEmpty()) {
                            success = true;
                            responseBody = response;
                        }
                    } catch (Exception e) {
                        ErrorLog.logError(e);
                        success = false;
                    }
                }
                // The outcome travels in the fields, not in this return value.
                return true;
            }

            @Override
            public void done() {
                // done() runs on the Swing event thread, and runLater moves the callback onto the
                // JavaFX thread. Example: if the main server throws and the cache answers
                // {"code":"ok"}, the listener gets onApiResult("kCheckLicense", that text); if
                // both fail, it gets onApiError("kCheckLicense", null).
                Platform.runLater(() -> {
                    if (success) {
                        listener.onApiResult(ACTION_CHECK_LICENSE, responseBody);
                    } else {
                        listener.onApiError(ACTION_CHECK_LICENSE, null);
                    }
                });
            }
        };
        // Returns at once; the listener is called later, after both requests have finished.
        worker.execute();
    }
}
