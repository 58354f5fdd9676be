/*
 * Describes the Topaz tech. NfcTechLookup.buildTechInfo accepts either CN_BYTES or ALT_CN_BYTES
 * for it, then fillTechInfo overwrites the map's unknown tech id and name.
 */
package nfc.tech;

import java.util.HashMap;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"unused"})
public class TopazTech {
    public static final String TECH_ID = "kTechTopaz";
    public static final String TECH_NAME = "Innovision R&T Jewel - Topaz";

    public static final byte[] CN_BYTES = new byte[]{(byte) 240, (byte) 4};
    // This is the second accepted byte pattern; both arrays are tested with Arrays.equals in the
    // same branch, so either one selects this class.
    public static final byte[] ALT_CN_BYTES = new byte[]{(byte) 0, (byte) 48};

    @Contract("_ -> param1")
    public static HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        techInfo.put(NfcTechLookup.TECH_KEY, TECH_ID);
        techInfo.put(NfcTechLookup.TECH_NAME_KEY, TECH_NAME);
        return techInfo;
    }
}
