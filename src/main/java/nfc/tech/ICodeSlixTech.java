package nfc.tech;

import org.jetbrains.annotations.NotNull;
import java.util.HashMap;

/**
 * ICodeSLIX technology type informations
 */
public class ICodeSlixTech {
    /**
     * The key for HashMap where this info will be stored
     */
    public final static String techKey = "kTechICodeSLIX";
    /**
     * The technology type
     */
    public final static String techType = "ISO 15693";
    /**
     * The technology name
     */
    public final static String techName = "NXP - ICODE SLIX";
    /**
     * A text showing the card size and block information
     */
    public final static String sizeText = "112 bytes : 28 blocks (4 bytes each)";

    /**
     * The index of the first memory block
     */
    public final static byte firstUserMemory = (byte) 0;
    /**
     * The index of the last memory block
     */
    public final static byte lastUserMemory = (byte) 27;
    /**
     * Last block address
     */
    public final static byte lastAddress = (byte) 0x1B;
    /**
     * Memory Block size
     */
    public final static int blockSize = 4;
    /**
     * Total Memory Length for the different technology available stored in bytes
     */
    public final static int totalMemoryLength = 112;
    /**
     * The NDF message is stored inside block at specific offset
     */
    public final static int ndefOffset = 0x00;
    /**
     * Bytes that prefix the NDEF message
     */
    public final static byte[] ndefPrefixBytes = new byte[]{(byte) 0xe1, (byte) 0x40, 0x0e, 0x01};

    /**
     * Fill the technology informations inside the techInfo Hashmap
     *
     * @param techInfo - the HashMap to fill
     * @return - HashMap
     */
    public static
    HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        // Writes every key the ICODE SLI case fills, so it can replace those entries when called
        // after the generic ones.
        techInfo.put("kCardTech", techKey);
        techInfo.put("kCardTechType", techType);
        techInfo.put("kCardTechName", techName);
        // Memory figures match ICODE SLI: 28 blocks of 4 bytes make 112 bytes, last block 27
        // (0x1B).
        techInfo.put("kCardTechSize", sizeText);
        techInfo.put("kCardTechBlockSize", blockSize);
        techInfo.put("kCardTechTotalMemoryBytesLength", totalMemoryLength);
        techInfo.put("kCardTechNDEFOffset", ndefOffset);
        techInfo.put("kCardTechFirstUserMemory", firstUserMemory);
        techInfo.put("kCardTechLastUserMemory", lastUserMemory);
        techInfo.put("kCardTechLastAddress", lastAddress);
        // The array is shared, not copied, so changing it through the map changes this constant.
        techInfo.put("kCardTechNDEFPrefixBytes", ndefPrefixBytes);
        return techInfo;
    }
}
