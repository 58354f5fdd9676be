package util;

/**
 * App log: messages and exceptions go to the standard error stream.
 */
public class ErrorLog {

    public static void log(String message) {
        System.err.println(message);
    }

    public static void log(Throwable t) {
        t.printStackTrace();
    }

    /**
     * This logs only the throwable's toString, with no stack trace; logException prints the full
     * trace.
     */
    public static void logError(Throwable t) {
        log("Error: " + t);
    }

    public static void logException(Throwable t) {
        log(t);
    }

    public static void debug(String message) {
        log("Debug: " + message);
    }
}
