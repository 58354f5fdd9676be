package nfc.tech;

import org.jetbrains.annotations.NotNull;
import java.util.HashMap;

/**
 * MifarePlusSl14k technology type informations
 *
 */
public class MifarePlusSl14kTech {
    /**
     * The key for HashMap where this info will be stored
     */
    public final static String techKey = "kTechMifarePlusSL14k";

    /**
     * The technology name
     */
    public final static String techName = "NXP - Mifare Plus SL1 4k";

    /**
     * Two-byte card type code
     */
    public final static byte[] cnBytes = new byte[]{(byte) 0x00, (byte) 0x37};

    /**
     * Fill the technology informations inside the techInfo Hashmap
     *
     * @param techInfo - the HashMap to fill
     * @return - HashMap
     */
    public static
    HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        // Only key and name are written; layout keys already in the map stay untouched.
        techInfo.put("kCardTech", techKey);
        techInfo.put("kCardTechName", techName);
        return techInfo;
    }

}
