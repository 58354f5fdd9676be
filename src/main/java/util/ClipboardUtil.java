/*
 * Puts text on the system clipboard and drives the keyboard with java.awt.Robot to paste, press
 * Enter or Tab, or type digits. It also runs an external command and sends that command's output
 * to the error log. Each key helper builds its own Robot with the given delay between events and
 * logs failures rather than throwing them.
 */
package util;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

/**
 * App Clipboard utils.
 */
public class ClipboardUtil {

    /**
     * Milliseconds the Robot waits after each generated event.
     */
    public static final int DEFAULT_DELAY = 20;

    public static void copyText(String text, boolean doPaste) {
        copyTextWithDelay(text, doPaste, DEFAULT_DELAY);
    }

    /**
     * Uses the JavaFX clipboard, which has to be reached from the JavaFX application thread; any
     * exception raised here is caught and logged. With doPaste, the key press goes to whichever
     * window has focus at that moment.
     */
    public static void copyTextWithDelay(String text, boolean doPaste, int delay) {
        try {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(text);
            clipboard.setContent(content);
            if (doPaste) {
                Robot r = new Robot();
                r.setAutoDelay(delay);
                int controlKeyCode = KeyEvent.VK_CONTROL;
                if (OsDetector.getOperatingSystem() == OsDetector.OsType.MAC) {
                    controlKeyCode = KeyEvent.VK_META;
                }
                // Order is modifier down, V down, modifier up, V up; with the default delay each
                // of the four events is followed by a 20 ms pause.
                r.keyPress(controlKeyCode);
                r.keyPress(KeyEvent.VK_V);
                r.keyRelease(controlKeyCode);
                r.keyRelease(KeyEvent.VK_V);
            }
        } catch (Exception e) {
            ErrorLog.logError(e);
        }
    }

    public static void pressEnter() {
        pressEnterWithDelay(DEFAULT_DELAY);
    }

    public static void pressEnterWithDelay(int delay) {
        try {
            Robot r = new Robot();
            r.setAutoDelay(delay);
            r.keyPress(KeyEvent.VK_ENTER);
            r.keyRelease(KeyEvent.VK_ENTER);
        } catch (Exception e) {
            ErrorLog.logError(e);
        }
    }

    public static void pressTab(int delay) {
        try {
            Robot r = new Robot();
            r.setAutoDelay(delay);
            r.keyPress(KeyEvent.VK_TAB);
            r.keyRelease(KeyEvent.VK_TAB);
        } catch (Exception e) {
            ErrorLog.logError(e);
        }
    }

    /**
     * Types with numeric keypad keys and skips characters other than 0 to 9, so "12-3" types 1, 2,
     * 3.
     */
    public static void typeDigits(String digits, int delay) {
        try {
            Robot r = new Robot();
            r.setAutoDelay(delay);
            char[] chrArray = digits.toCharArray();
            for (char ch : chrArray) {
                if (ch == '0') {
                    r.keyPress(KeyEvent.VK_NUMPAD0);
                    r.keyRelease(KeyEvent.VK_NUMPAD0);
                } else if (ch == '1') {
                    r.keyPress(KeyEvent.VK_NUMPAD1);
                    r.keyRelease(KeyEvent.VK_NUMPAD1);
                } else if (ch == '2') {
                    r.keyPress(KeyEvent.VK_NUMPAD2);
                    r.keyRelease(KeyEvent.VK_NUMPAD2);
                } else if (ch == '3') {
                    r.keyPress(KeyEvent.VK_NUMPAD3);
                    r.keyRelease(KeyEvent.VK_NUMPAD3);
                } else if (ch == '4') {
                    r.keyPress(KeyEvent.VK_NUMPAD4);
                    r.keyRelease(KeyEvent.VK_NUMPAD4);
                } else if (ch == '5') {
                    r.keyPress(KeyEvent.VK_NUMPAD5);
                    r.keyRelease(KeyEvent.VK_NUMPAD5);
                } else if (ch == '6') {
                    r.keyPress(KeyEvent.VK_NUMPAD6);
                    r.keyRelease(KeyEvent.VK_NUMPAD6);
                } else if (ch == '7') {
                    r.keyPress(KeyEvent.VK_NUMPAD7);
                    r.keyRelease(KeyEvent.VK_NUMPAD7);
                } else if (ch == '8') {
                    r.keyPress(KeyEvent.VK_NUMPAD8);
                    r.keyRelease(KeyEvent.VK_NUMPAD8);
                } else if (ch == '9') {
                    r.keyPress(KeyEvent.VK_NUMPAD9);
                    r.keyRelease(KeyEvent.VK_NUMPAD9);
                }
            }
        } catch (Exception e) {
            ErrorLog.logError(e);
        }
    }

    /**
     * Splits on whitespace and starts the program directly, without a shell, so quotes do not
     * group words: open "My File" becomes three arguments. Blocks until the process closes its
     * output and logs each line; only IOException is caught.
     */
    public static void runCommand(String cmd) {
        try {
            ErrorLog.log("Execute: " + cmd);
            // The error stream is merged into the output, so the command never blocks on it
            Process proc = new ProcessBuilder(cmd.trim().split("\\s+")).redirectErrorStream(true).start();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                String line;
                while((line = in.readLine()) != null) {
                    ErrorLog.log(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            ErrorLog.logError(e);
        }
    }
}
