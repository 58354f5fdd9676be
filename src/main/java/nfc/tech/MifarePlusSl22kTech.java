package nfc.tech;

import org.jetbrains.annotations.NotNull;
import java.util.HashMap;

/**
 * Mifare Plus SL2 2k type info: only the tech key and name are stored.
 */
public class MifarePlusSl22kTech {
    /**
     * The key for HashMap where this info will be stored
     */
    public final static String techKey = "kTechMifarePlusSL22k";

    /**
     * The technology name
     */
    public final static String techName = "NXP - Mifare Plus SL2 2k";

    /**
     * Two-byte card type code
     */
    public final static byte[] cnBytes = new byte[]{(byte) 0x00, (byte) 0x38};

    /**
     * Fill the technology informations inside the techInfo Hashmap
     *
     * @param techInfo - the HashMap to fill
     * @return - HashMap
     */
    public static
    HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        // Only key and name are written; the map gets no layout or size entries.
        techInfo.put("kCardTech", techKey);
        techInfo.put("kCardTechName", techName);
        return techInfo;
    }

}
