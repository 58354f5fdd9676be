/*
 * Fetches the latest published version number in a SwingWorker and tells an ApiListener, on the
 * JavaFX thread, whether it is newer than the running build. The reply is parsed with Gson into an
 * UpdateObject, whose haveUpdate flag is set when the server's version exceeds the given app
 * version. A network or parse failure is reported as an error instead of a result.
 */
package api;

import org.jetbrains.annotations.NotNull;

import com.google.gson.Gson;
import com.wakdev.libs.api.models.UpdateObject;

import prefs.AppSettings;

import util.ErrorLog;
import util.HttpClient;

import javafx.application.Platform;

import javax.swing.SwingWorker;

/**
 * Version Checker.
 */
public class VersionChecker {

    public static final String ACTION_CHECK_VERSION = "kCheckVersion";
    private static final String VERSION_URL = "https://apps.vendor.example/dalnenix/api/version-v2/";

    private ApiListener listener;

    public VersionChecker(ApiListener apiListener) {
        listener = apiListener;
    }

    /**
     * Uses the built-in URL and AppSettings.APP_VERSION; checkVersionAt lets a caller supply both.
     */
    public void checkVersion() {
        checkVersionAt(VERSION_URL, AppSettings.APP_VERSION);
    }

    public void checkVersionAt(final String apiURL, final int appVersion) {
        SwingWorker worker = new SwingWorker() {

            UpdateObject updateInfo = null;

            @Override
            @NotNull
            protected Object doInBackground() {
                try {
                    String response = HttpClient.httpRequest(apiURL, "GET", null);

                    // An empty reply leaves updateInfo null, which done() reports as an error,
                    // while a reply without a version still counts as a result.
                    if (response != null && !response.isEmpty()) {
                        Gson gson = new Gson();
                        updateInfo = gson.fromJson(response, UpdateObject.class);
                        // Example: with app version 17, the version " 18 " trims to 18 and sets
                        // haveUpdate, while "17" or "0" leave it unchanged. A non-integer such as
                        // "1.2" throws, and the catch turns it into an error callback.
                        if (updateInfo != null && updateInfo.version != null && !updateInfo.version.isEmpty()) {
                            int latest = Integer.parseInt(updateInfo.version.trim());
                            if (latest > 0 && appVersion < latest) {
                                updateInfo.haveUpdate = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorLog.logError(e);
                    // Drops any partly parsed object, so a failed parse is never delivered as a
                    // result.
                    updateInfo = null;
                }
                return true;
            }

            @Override
            public void done() {
                Platform.runLater(() -> {
                    if (updateInfo != null) {
                        listener.onApiResult(ACTION_CHECK_VERSION, updateInfo);
                    } else {
                        listener.onApiError(ACTION_CHECK_VERSION, null);
                    }
                });
            }
        };
        worker.execute();
    }
}
