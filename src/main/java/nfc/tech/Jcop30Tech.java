package nfc.tech;

/**
 * Jcop30 technology type informations
 *
 */
public class Jcop30Tech {
    /**
     * The key for HashMap where this info will be stored
     */
    public final static String techKey = "kTechJcop30";

    /**
     * The technology name
     */
    public final static String techName = "JCOP 30";

    /**
     * Two-byte card type code
     */
    public final static byte[] cnBytes = new byte[]{(byte) 0x00, (byte) 0x3b};
}
