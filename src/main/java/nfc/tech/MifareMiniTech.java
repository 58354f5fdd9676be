package nfc.tech;

import org.jetbrains.annotations.NotNull;
import java.util.HashMap;

/**
 * Mifare Mini technology type informations
 *
 */
public class MifareMiniTech {
    /**
     * The key for HashMap where this info will be stored
     */
    public final static String techKey = "kTechMifareMini";

    /**
     * The technology name
     */
    public final static String techName = "NXP - Mifare Mini";

    /**
     * Two-byte card type code
     */
    public final static byte[] cnBytes = new byte[]{(byte) 0x00, (byte) 0x26};

    /**
     * Fill the technology informations inside the techInfo Hashmap
     *
     * @param techInfo - the HashMap to fill
     * @return - HashMap
     */
    public static
    HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        // Only the identity keys are written; there are no size or memory keys, so readers must
        // allow for them being absent.
        techInfo.put("kCardTech", techKey);
        techInfo.put("kCardTechName", techName);
        return techInfo;
    }
}
