package nfc.tech;

import java.util.HashMap;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Constants and access-condition logic for NTAG213.
 */
public class Ntag213Tech {

    /** Technology infos */
    public static final String TECH_ID = "kTechNTAG213";
    public static final String TECH_TYPE = "ISO 14443-3A";
    public static final String CARD_NAME = "NXP - NTAG213";
    public static final String SIZE_DESCRIPTION = "180 bytes : 45 pages (4 bytes each)";

    /** Technology data */
    public static final int BLOCK_SIZE = 4;
    public static final byte LAST_ADDRESS = (byte) 0x2c;
    public static final int NDEF_OFFSET = 2;

    /** Configuration data: CFG0 as the config set command writes it (AUTH0 = 0x00) */
    public static final byte[] CONFIG_PREFIX = {0x04, 0x00, 0x00, 0x00};

    public static final int TOTAL_MEMORY_BYTES = 180;
    public static final byte FIRST_USER_MEMORY = 0x04;
    public static final byte LAST_USER_MEMORY = (byte) 0x27;

    /** Reserved addresses */
    public static final int[] RESERVED_ADDRESSES = { 0, 1, 2, 3, 40, 41, 42, 43, 44 };

    /** Raw commands */
    public static final byte[] AUTH_COMMAND = { (byte) 0x1b },
            AUTH_CONFIG_SET_COMMAND = { (byte) 0xa2, (byte) 0x29, 0x04, 0x00, 0x00, 0x00 },
            AUTH_CONFIG_UNSET_COMMAND = { (byte) 0xa2, (byte) 0x29, 0x04, 0x00, 0x00, (byte) 0xff },
            AUTH_PASSWORD_SET_COMMAND = { (byte) 0xa2, (byte) 0x2b },
            AUTH_PASSWORD_UNSET_COMMAND = { (byte) 0xa2, (byte) 0x2b, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };

    private static final UltralightLayout LAYOUT = new UltralightLayout(44, 40, 2, 41, 43);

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

        // Setup raw commands
        techInfo.put("kCardTechRawCmdAuth", AUTH_COMMAND);
        techInfo.put("kCardTechRawCmdAuthConfigSet", AUTH_CONFIG_SET_COMMAND);
        techInfo.put("kCardTechRawCmdAuthConfigUnset", AUTH_CONFIG_UNSET_COMMAND);
        techInfo.put("kCardTechRawCmdAuthPassSet", AUTH_PASSWORD_SET_COMMAND);
        techInfo.put("kCardTechRawCmdAuthPassUnset", AUTH_PASSWORD_UNSET_COMMAND);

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
