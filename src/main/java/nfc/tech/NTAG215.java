package nfc.tech;

import java.util.HashMap;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import util.ByteUtils;
import util.ErrorLog;

/**
 * Constants and access-condition logic for NTAG215. Its 540 bytes are 135 pages of 4 bytes, so
 * page n starts at byte n*4.
 */
public class NTAG215 extends MifareUltralightTech {

    /** Technology infos */
    public static final String TECH_ID = "kTechNTAG215";
    public static final String TECH_TYPE = "ISO 14443-3A";
    public static final String CARD_NAME = "NXP - NTAG215";
    public static final String SIZE_DESCRIPTION = "540 bytes : 135 pages (4 bytes each)";

    /** Technology data */
    public static final int BLOCK_SIZE = 4;
    public static final byte LAST_ADDRESS = (byte) 0x86;
    /**
     * NDEF data starts this many bytes into user memory.
     */
    public static final int NDEF_OFFSET = 2;

    /** Static data */
    public static final byte[] CAPABILITY_CONTAINER = {
            (byte) 0xe1,
            (byte) 0x10,
            (byte) 0x3e,
            (byte) 0x00,
    };
    public static final byte SIZE_CODE = 0x3e;
    public static final int TOTAL_MEMORY_BYTES = 540;
    public static final byte FIRST_USER_MEMORY = 0x04;
    public static final byte LAST_USER_MEMORY = (byte) 0x81;
    /**
     * Pages 130 to 134 follow the last user page 129 (0x81) and are listed as reserved below.
     */
    public static final int LAST_SECTOR = 131;

    /** Configuration data */
    public static final byte[] CONFIG_PREFIX = {0x04, 0x00, 0x00, 0x00};

    /** Raw commands */
    public static final byte[] AUTH_COMMAND = { (byte) 0x1b },
            AUTH_CONFIG_SET_COMMAND = { (byte) 0xa2, (byte) 0x83, 0x04, 0x00, 0x00, 0x00 },
            AUTH_CONFIG_UNSET_COMMAND = { (byte) 0xa2, (byte) 0x83, 0x04, 0x00, 0x00, (byte) 0xff },
            AUTH_PASSWORD_SET_COMMAND = { (byte) 0xa2, (byte) 0x85 },
            AUTH_PASSWORD_UNSET_COMMAND = { (byte) 0xa2, (byte) 0x85, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };

    /** Reserved addresses */
    public static final int[] RESERVED_ADDRESSES = { 0, 1, 2, 3, 130, 131, 132, 133, 134 };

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
        // A sector outside 0 to 134 keeps 0, and so does one that hits an exception.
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
            } else if (sector < 130) {
                // Sectors 16 to 129 use one dynamic lock bit (bytes 520 and 521) per 16 sectors
                int bitPosition = (sector - 16) / 16;
                // Bytes 520 and 521 are the first two bytes of page 130.
                boolean dynamicLock = ByteUtils.isBitSet(new byte[]{mTagMemory[520], mTagMemory[521]}, bitPosition);
                if (dynamicLock) {
                    accessCondition = 1;
                } else {
                    accessCondition = 3;
                }
            } else if (sector < 131) {
                // Sector 130 depends on the lowest four bits of byte 522
                int blockLock = mTagMemory[522] & 0b00001111;
                if (blockLock == 0) {
                    accessCondition = 3;
                } else if (blockLock == 0b1111) {
                    accessCondition = 1;
                } else {
                    accessCondition = 2;
                }
            } else if (sector < 133) {
                // Sector 131 to 132 depend of CFGLCK bit
                int cfgLock = ((mTagMemory[528] >> 6) & 0b00000001);
                if (cfgLock == 1) {
                    accessCondition = 1;
                } else {
                    accessCondition = 3;
                }
            } else if (sector < 135) {
                // Sectors 133 and 134 have a fixed condition
                accessCondition = 4;
            }

            // Byte 527 (AUTH0) is the first protected page; when the sector is 3 to 132 and not
            // below it, conditions 5 to 7 replace the lock result. Sectors 0 to 2 and 133 to 134
            // are never changed here.
            if (sector >= (mTagMemory[527] & 0xff) && sector > 2 && sector < 133) {
                // Password protection applies from the page in byte 527 on
                int passwordProtectionType = (mTagMemory[528] >> 7) & 0b00000001;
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
            // The exception is logged and not rethrown, so a short memory array gives a result of
            // 0 or a partly computed condition.
            ErrorLog.logException(e);
        }
        return accessCondition;
    }
}
