/*
 * Describes the Felica 212k tech. NfcTechLookup.buildTechInfo compares a tag's bytes with CN_BYTES
 * and, on a match, calls fillTechInfo to relabel the map.
 */
package nfc.tech;

import java.util.HashMap;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"unused"})
public class Felica212kTech {
    public static final String TECH_ID = "kTechFelica212k";
    public static final String TECH_NAME = "Sony - Felica 212k";

    // Compared with Arrays.equals, so the length and every byte must agree.
    public static final byte[] CN_BYTES = new byte[]{(byte) 240, (byte) 17};

    @Contract("_ -> param1")
    public static HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        techInfo.put(NfcTechLookup.TECH_KEY, TECH_ID);
        techInfo.put(NfcTechLookup.TECH_NAME_KEY, TECH_NAME);
        return techInfo;
    }
}
