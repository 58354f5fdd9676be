package nfc.tech;

import org.jetbrains.annotations.NotNull;
import java.util.HashMap;

/**
 * ICodeSLIX2 technology type informations
 *
 */
public class ICodeSlix2Tech {
    /**
     * The key for HashMap where this info will be stored
     */
    public final static String techKey = "kTechICodeSLIX2";
    /**
     * The technology type
     */
    public final static String techType = "ISO 15693";
    /**
     * The technology name
     */
    public final static String techName = "NXP - ICODE SLIX2";
    /**
     * A text showing the card size and block information
     */
    public final static String sizeText = "320 bytes : 80 blocks (4 bytes each)";

    /**
     * The index of the first memory block
     */
    public final static byte firstUserMemory = (byte) 0;
    /**
     * The index of the last memory block
     */
    public final static byte lastUserMemory = (byte) 78;
    /**
     * Last block address
     */
    public final static byte lastAddress = (byte) 0x4E;
    /**
     * Memory Block size
     */
    public final static int blockSize = 4;
    /**
     * Total Memory Length for the different technology available stored in bytes
     */
    public final static int totalMemoryLength = 320;
    /**
     * The NDF message is stored inside block at specific offset
     */
    public final static int ndefOffset = 0;
    /**
     * Bytes that prefix the NDEF message (capability container)
     */
    public final static byte[] ndefPrefixBytes = new byte[]{(byte) 0xe1, (byte) 0x40, 0x28, 0x01};

    /**
     * Fill the technology informations inside the techInfo Hashmap
     *
     * @param techInfo - the HashMap to fill
     * @return - HashMap
     */
    public static
    HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        // Overwrites the same keys as the other ICODE fillers, so calling it after a generic fill
        // leaves no stale values.
        techInfo.put("kCardTech", techKey);
        techInfo.put("kCardTechType", techType);
        techInfo.put("kCardTechName", techName);
        techInfo.put("kCardTechSize", sizeText);
        techInfo.put("kCardTechBlockSize", blockSize);
        // 80 blocks of 4 bytes make 320 bytes; the last user block is 78 (0x4E), one short of the
        // 80 blocks in the size text.
        techInfo.put("kCardTechTotalMemoryBytesLength", totalMemoryLength);
        techInfo.put("kCardTechNDEFOffset", ndefOffset);
        techInfo.put("kCardTechFirstUserMemory", firstUserMemory);
        techInfo.put("kCardTechLastUserMemory", lastUserMemory);
        techInfo.put("kCardTechLastAddress", lastAddress);
        // The third byte here is 0x28, where SLI and SLIX use 0x0E; the array is stored by
        // reference.
        techInfo.put("kCardTechNDEFPrefixBytes", ndefPrefixBytes);
        return techInfo;
    }
}
