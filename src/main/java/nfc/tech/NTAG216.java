package nfc.tech;

import java.util.HashMap;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import util.ByteUtils;
import util.ErrorLog;

/**
 * Same layout as NTAG215 but with 231 pages. The dynamic-lock and config bytes move to 904 to 912.
 */
public class NTAG216 extends MifareUltralightTech {

    /** Technology infos */
    public static final String TECH_ID = "kTechNTAG216";
    public static final String TECH_TYPE = "ISO 14443-3A";
    public static final String CARD_NAME = "NXP - NTAG216";
    public static final String SIZE_DESCRIPTION = "924 bytes : 231 pages (4 bytes each)";

    /** Technology data */
    public static final int BLOCK_SIZE = 4;
    public static final byte LAST_ADDRESS = (byte)0xe6;
    public static final int NDEF_OFFSET = 2;

    /** Static data */
    public static final byte[] CAPABILITY_CONTAINER = {
            (byte) 0xe1,
            (byte) 0x10,
            (byte) 0x6d,
            (byte) 0x00,
    };
    public static final byte SIZE_CODE = 0x6d;
    /**
     * LAST_PAGE is not put into the tech info map, unlike LAST_ADDRESS.
     */
    public static final byte LAST_PAGE = 0x6f;
    public static final int TOTAL_MEMORY_BYTES = 924;
    public static final byte FIRST_USER_MEMORY = 0x04;
    public static final byte LAST_USER_MEMORY = (byte) 0xE1;
    public static final int LAST_SECTOR = 227;

    /** Configuration data */
    public static final byte[] CONFIG_PREFIX = {0x04, 0x00, 0x00, 0x00};

    /** Raw commands */
    public static final byte[] AUTH_COMMAND = { (byte) 0x1b },
            AUTH_CONFIG_SET_COMMAND = { (byte) 0xa2, (byte) 0xe3, 0x04, 0x00, 0x00, 0x00 },
            AUTH_CONFIG_UNSET_COMMAND = { (byte) 0xa2, (byte) 0xe3, 0x04, 0x00, 0x00, (byte) 0xff },
            AUTH_PASSWORD_SET_COMMAND = { (byte) 0xa2, (byte) 0xe5 },
            AUTH_PASSWORD_UNSET_COMMAND = { (byte) 0xa2, (byte) 0xe5, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };

    /** Reserved addresses */
    public static final int[] RESERVED_ADDRESSES = { 0, 1, 2, 3, 226, 227, 228, 229, 230 };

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
        // Any sector of 231 or more is set to 0 explicitly by the final else branch.
        int accessCondition = 0;
        try {
            if (sector < 2) {
                // Sectors 0 and 1 have a fixed condition
                accessCondition = 1;
            } else if (sector < 3) {
                // Sector 2 depends on the lowest three bits of byte 10
                int blockLock = mTagMemory[10] & 0b00000111;
                if (blockLock == 0) {
                    accessCondition = 3;
                } else if (blockLock == 0b111) {
                    accessCondition = 1;
                } else {
                    accessCondition = 2;
                }
            } else if (sector < 16) {
                // Sectors 3 to 15 depend on their lock bit in bytes 10 and 11
                boolean lock = ByteUtils.isBitSet(new byte[]{mTagMemory[10], mTagMemory[11]}, sector);
                if (lock) {
                    accessCondition = 1;
                } else {
                    accessCondition = 3;
                }
            } else if (sector < 226) {
                // Sectors 16 to 225 use one dynamic lock bit (bytes 904 and 905) per 16 sectors
                int bitPosition = (sector - 16) / 16;
                // Bytes 904 and 905 start page 226.
                boolean dynamicLock = ByteUtils.isBitSet(new byte[]{mTagMemory[904], mTagMemory[905]}, bitPosition);
                if (dynamicLock) {
                    accessCondition = 1;
                } else {
                    accessCondition = 3;
                }
            } else if (sector < 227) {
                // Sector 226 depends on the lowest seven bits of byte 906
                int blockLock = mTagMemory[906] & 0b01111111;
                if (blockLock == 0) {
                    accessCondition = 3;
                } else if (blockLock == 0b1111111) {
                    accessCondition = 1;
                } else {
                    accessCondition = 2;
                }
            } else if (sector < 229) {
                // Sector 227 to 228 depend of CFGLCK bit
                int cfgLock = ((mTagMemory[912] >> 6) & 0b00000001);
                if (cfgLock == 1) {
                    accessCondition = 1;
                } else {
                    accessCondition = 3;
                }
            } else if (sector < 231) {
                // Sectors 229 and 230 have a fixed condition
                accessCondition = 4;
            } else {
                accessCondition = 0;
            }

            // Protection is checked after the lock result and covers sectors 3 to 228 from AUTH0 on.
            if (sector >= (mTagMemory[911] & 0xff) && sector > 2 && sector < 229) {
                // Password protection applies from the page in byte 911 (AUTH0) on
                int passwordProtectionType = (mTagMemory[912] >> 7) & 0b00000001;
                if (passwordProtectionType == 1) {
                    // Need password for reading and writing
                    if (accessCondition == 1) {
                        accessCondition = 7;
                    } else {
                        accessCondition = 6;
                    }
                } else {
                    // Need password for writing only
                    if (accessCondition != 1) {
                        accessCondition = 5;
                    }
                }
            }

        } catch (Exception e) {
            // The stack trace is printed before logging. The method still returns the current
            // value.
            e.printStackTrace();
            ErrorLog.logException(e);
        }
        return accessCondition;
    }

}
