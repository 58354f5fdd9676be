package nfc.tech;

import org.jetbrains.annotations.NotNull;
import java.util.HashMap;

/**
 * MifarePlusSl24k technology type informations
 *
 */
public class MifarePlusSl24kTech {
    /**
     * The key for HashMap where this info will be stored
     */
    public final static String techKey = "kTechMifarePlusSL24k";

    /**
     * The technology name
     */
    public final static String techName = "NXP - Mifare Plus SL2 4k";

    /**
     * Two-byte card type code
     */
    public final static byte[] cnBytes = new byte[]{(byte) 0x00, (byte) 0x39};

    /**
     * Fill the technology informations inside the techInfo Hashmap
     *
     * @param techInfo - the HashMap to fill
     * @return - HashMap
     */
    public static
    HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        // Only key and name are written, so readers of the map must allow for missing layout keys.
        techInfo.put("kCardTech", techKey);
        techInfo.put("kCardTechName", techName);
        return techInfo;
    }

}
