/*
 * Classifies the running system from the lower-cased os.name property; its empty default makes a
 * missing property yield OTHER.
 */
package util;

/**
 * Tells which operating system the app runs on.
 */
public class OsDetector {

    public enum OsType {
        WINDOWS, MAC, LINUX, OTHER
    }

    public static OsType getOperatingSystem() {
        String osName = System.getProperty("os.name", "").toLowerCase();
        if (osName.startsWith("windows")) {
            return OsType.WINDOWS;
        } else if (osName.startsWith("mac")) {
            return OsType.MAC;
        } else if (osName.contains("linux")) {
            return OsType.LINUX;
        }
        return OsType.OTHER;
    }
}
