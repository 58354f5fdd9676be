package util;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * App images, from the /icons/ folder of the resources, and links opened in the browser.
 */
public class Icons {

    public static ImageView load(String fileName) {
        // A missing file gives a null resource, and so a NullPointerException here.
        return new ImageView(new Image(Icons.class.getResource("/icons/" + fileName).toExternalForm()));
    }

    /**
     * Opens the link with the system's opener (AWT's Desktop is not used: the app runs AWT headless).
     */
    public static void openLink(String url) {
        String[] command;
        switch (OsDetector.getOperatingSystem()) {
            case WINDOWS:
                command = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
                break;
            case MAC:
                command = new String[] { "open", url };
                break;
            default:
                // Linux and any unrecognised system both use xdg-open.
                command = new String[] { "xdg-open", url };
                break;
        }
        try {
            // The URL is passed as one argument, with no shell. The process is not waited for, and
            // a failure to start is only logged.
            new ProcessBuilder(command).start();
        } catch (Exception e) {
            ErrorLog.logError(e);
        }
    }
}
