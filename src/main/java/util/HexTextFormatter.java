package util;

import java.util.regex.Pattern;

import javafx.scene.control.TextFormatter;

/**
 * Hex input: a formatter for text fields, and a check of hex pairs.
 */
public class HexTextFormatter {

    private static final Pattern HEX_TEXT = Pattern.compile("[0-9A-Fa-f: \\n]*");

    private static final Pattern HEX_PAIRS = Pattern.compile("[0-9A-Fa-f]{2}(([: ]?)[0-9A-Fa-f]{2})?(\\2[0-9A-Fa-f]{2})*");

    /**
     * Lets through hex digits, ':', spaces and new lines.
     */
    public static TextFormatter<String> create() {
        // The whole text after the edit is checked. Returning null rejects the change, so a paste
        // with one bad character is dropped entirely.
        return new TextFormatter<>(change -> HEX_TEXT.matcher(change.getControlNewText()).matches() ? change : null);
    }

    /**
     * Hex pairs, plain or all separated by ':' or all by spaces ("AA:BB:CC", "AA BB CC", "AABBCC").
     */
    public static boolean isValidHex(String text) {
        // Empty text fails, since at least one pair is needed. "AA:BB CC" fails because the first
        // separator must be reused throughout.
        return text != null && HEX_PAIRS.matcher(text).matches();
    }
}
