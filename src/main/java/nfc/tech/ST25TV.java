/*
 * Supplies fixed parameters for a 64-byte tag read in 4-byte blocks and copies them into a
 * caller's map under string keys. fillTechInfo writes into the map it is given and returns that
 * same map, so calls can be chained, and any existing entries under the same keys are replaced.
 */
package nfc.tech;

import java.util.HashMap;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class ST25TV {

    /** Technology infos */
    public static final String TECH_ID = "kTechST25TV";
    public static final String TECH_TYPE = "ISO 15693";
    public static final String CARD_NAME = "ST Microelectronics - ST25TV";
    public static final String SIZE_DESCRIPTION = "64 bytes : 16 blocks (4 bytes each)";

    /** Technology data */
    public static final byte[] CN_BYTES = {
            (byte) 0xff,
            (byte) 0xd2
    };
    /**
     * User memory spans blocks 0x00 to 0x0F, so every block is user memory and NDEF data starts at
     * offset 0.
     */
    public static final byte FIRST_USER_MEMORY = 0x00;
    public static final byte LAST_USER_MEMORY = 0x0F;
    public static final byte LAST_ADDRESS = 0x0F;
    public static final int BLOCK_SIZE = 4;
    /**
     * 64 bytes is BLOCK_SIZE 4 times 16 blocks, matching addresses 0x00 to 0x0F.
     */
    public static final int TOTAL_MEMORY_BYTES = 64;
    public static final int NDEF_OFFSET = 0;

    /** Static data */
    public static final byte[] NDEF_PREFIX_BYTES = {
            (byte) 0xe1,
            (byte) 0x40,
            (byte) 0x08,
            (byte) 0x01
    };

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
        techInfo.put("kCardTechTotalMemoryBytesLength", TOTAL_MEMORY_BYTES);
        techInfo.put("kCardTechNDEFOffset", NDEF_OFFSET);
        techInfo.put("kCardTechFirstUserMemory", FIRST_USER_MEMORY);
        techInfo.put("kCardTechLastUserMemory", LAST_USER_MEMORY);
        // This method adds no reserved-address or raw-command entries, so the map holds none of
        // those keys unless the caller put them there.
        techInfo.put("kCardTechLastAddress", LAST_ADDRESS);

        // Setup static data
        techInfo.put("kCardTechNDEFPrefixBytes", NDEF_PREFIX_BYTES);

        return techInfo;
    }
}
