package nfc.tech;

import java.util.HashMap;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Constants and access-condition logic for NTAG210u.
 */
public class NTAG210Micro {

    /** Technology infos */
    public static final String TECH_ID = "kTechNTAG210u";
    public static final String TECH_TYPE = "ISO 14443-3A";
    public static final String CARD_NAME = "NXP - NTAG210u";
    public static final String SIZE_DESCRIPTION = "64 bytes : 16 pages (4 bytes each)";

    /** Technology data */
    public static final int BLOCK_SIZE = 4;
    public static final byte LAST_ADDRESS = (byte) 0x0f;
    public static final int NDEF_OFFSET = 2;
    public static final int TOTAL_MEMORY_BYTES = 64;
    public static final byte FIRST_USER_MEMORY = 0x04;
    public static final byte LAST_USER_MEMORY = (byte) 0x0f;

    /** Reserved addresses */
    public static final int[] RESERVED_ADDRESSES = { 0, 1, 2, 3 };

    private static final UltralightLayout LAYOUT = new UltralightLayout(15, -1, 1, -1, -1);

    /**
     * Fill technology info
     *
     * @param techInfo HashMap with tech data
     * @return Filled HashMap
     */
    @Contract(value = "_ -> param1")
    public static HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        // Setup technology info
        techInfo.put("kCardTech", TECH_ID);
        techInfo.put("kCardTechType", TECH_TYPE);
        techInfo.put("kCardTechName", CARD_NAME);
        techInfo.put("kCardTechSize", SIZE_DESCRIPTION);

        // Setup technology parameters
        techInfo.put("kCardTechBlockSize", BLOCK_SIZE);
        techInfo.put("kCardTechLastAddress", LAST_ADDRESS);
        techInfo.put("kCardTechTotalMemoryBytesLength", TOTAL_MEMORY_BYTES);
        techInfo.put("kCardTechNDEFOffset", NDEF_OFFSET);
        techInfo.put("kCardTechFirstUserMemory", FIRST_USER_MEMORY);
        techInfo.put("kCardTechLastUserMemory", LAST_USER_MEMORY);
        techInfo.put("kCardTechReservedAddress", RESERVED_ADDRESSES);

        return techInfo;
    }

    /**
     * Get access condition of sector in 'without auth' state
     *
     * @param mTagMemory byte array of the tag's memory
     * @param sector sector to check
     * @return access condition code (0 when undefined)
     */
    public static int getAccessCondition(byte[] mTagMemory, int sector) {
        return LAYOUT.getAccessCondition(mTagMemory, sector);
    }
}
