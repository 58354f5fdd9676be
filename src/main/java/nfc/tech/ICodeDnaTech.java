/*
 * Holds the memory layout of the ICODE DNA tech and copies it into a techInfo map under the
 * NfcTechLookup keys. NfcTechLookup.getSectorValue also uses TECH_ID as one of its fixed-value
 * cases.
 */
package nfc.tech;

import java.util.HashMap;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"unused"})
public class ICodeDnaTech {

    public static final String TECH_ID = "kTechICodeDNA";
    public static final String TYPE_NAME = "ISO 15693";
    public static final String NAME = "NXP - ICODE DNA";
    // 64 blocks × BLOCK_SIZE_VALUE 4 = TOTAL_MEMORY_LENGTH_VALUE 256, so these three must change
    // together.
    public static final String SIZE_DESCRIPTION = "256 bytes : 64 blocks (4 bytes each)";

    public static final byte FIRST_USER_MEMORY_VALUE = 0x00;
    // 0x3F is 63, so user memory spans all 64 blocks, the same range that LAST_ADDRESS_VALUE
    // closes.
    public static final byte LAST_USER_MEMORY_VALUE = 0x3F;

    public static final byte LAST_ADDRESS_VALUE = 0x3F;
    public static final int BLOCK_SIZE_VALUE = 4;
    public static final int TOTAL_MEMORY_LENGTH_VALUE = 256;

    public static final int NDEF_OFFSET_VALUE = 0;
    public static final byte[] NDEF_PREFIX_BYTES = new byte[]{(byte) 0xE1, 0x40, 0x20, 0x01};

    @Contract("_ -> param1")
    public static HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {

        techInfo.put(NfcTechLookup.TECH_KEY, TECH_ID);
        techInfo.put(NfcTechLookup.TECH_TYPE_KEY, TYPE_NAME);
        techInfo.put(NfcTechLookup.TECH_NAME_KEY, NAME);
        techInfo.put(NfcTechLookup.SIZE_KEY, SIZE_DESCRIPTION);
        techInfo.put(NfcTechLookup.BLOCK_SIZE_KEY, BLOCK_SIZE_VALUE);
        techInfo.put(NfcTechLookup.TOTAL_MEMORY_LENGTH_KEY, TOTAL_MEMORY_LENGTH_VALUE);
        techInfo.put(NfcTechLookup.NDEF_OFFSET_KEY, NDEF_OFFSET_VALUE);
        // These three constants are bytes, so put autoboxes them to Byte rather than Integer,
        // unlike the int entries above; readers must cast to match.
        techInfo.put(NfcTechLookup.FIRST_USER_MEMORY_KEY, FIRST_USER_MEMORY_VALUE);
        techInfo.put(NfcTechLookup.LAST_USER_MEMORY_KEY, LAST_USER_MEMORY_VALUE);
        techInfo.put(NfcTechLookup.LAST_ADDRESS_KEY, LAST_ADDRESS_VALUE);
        // The map holds this same array instance, not a copy.
        techInfo.put(NfcTechLookup.NDEF_PREFIX_BYTES_KEY, NDEF_PREFIX_BYTES);
        return techInfo;
    }
}
