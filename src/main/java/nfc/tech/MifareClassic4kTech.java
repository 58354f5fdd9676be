package nfc.tech;

import org.jetbrains.annotations.NotNull;
import java.util.HashMap;
import java.util.List;

/**
 * MiFare Classic 4k technology type informations
 */
public class MifareClassic4kTech {

    /**
     * The key for HashMap where this info will be stored
     */
    public final static String techKey = "kTechMifareClassic4k";
    /**
     * The technology type
     */
    public final static String techType = "ISO 14443-3A";
    /**
     * The technology name
     */
    public final static String techName = "NXP - Mifare Classic 4k";
    /**
     * A text showing the card size and block information
     */
    public final static String sizeText = "4 kBytes : 32 sectors of 4 blocks and 8 sectors of 16 blocks (16 bytes per block)";
    /**
     * Memory Block size
     */
    public final static int blockSize = 16;
    /**
     * The NDF message is stored inside block at specific offset
     */
    public final static int ndefOffset = 0x24;

    /**
     * Last block address
     */
    public final static byte lastAddress = (byte) 0xFF;

    /**
     * Two-byte card type code
     */
    public final static byte[] cnBytes = new byte[]{(byte) 0x00, (byte) 0x02};

    /**
     * Total Memory
     */
    public final static int totalMemoryLength = 4096;
    /**
     * The index of the first memory block
     */
    public final static byte firstUserMemory = (byte) 1;
    /**
     * The index of the last memory block
     */
    public final static byte lastUserMemory = (byte) 0xff;
    /**
     * Spare byte
     */
    public final static byte spareByte = (byte) 0x04;

    /**
     * All the default keys available for the chipset
     * <p>
     * same as MifareClassic1kTech
     */
    public final static List<byte[]> keyList = MifareClassic1kTech.keyList;

    /**
     * Some reserved addresses related to the memory layout
     */
    public final static int[] reservedAddresses = new int[]{
            0x00, 0x03, 0x07, 0x0b,
            0x0f, 0x13, 0x17, 0x1b,
            0x1f, 0x23, 0x27, 0x2b,
            0x2f, 0x33, 0x37, 0x3b,
            0x3f, 0x43, 0x47, 0x4b,
            0x4f, 0x53, 0x57, 0x5b,
            0x5f, 0x63, 0x67, 0x6b,
            0x6f, 0x73, 0x77, 0x7b,
            0x7f, 0x8f, 0x9f, 0xaf,
            0xbf, 0xcf, 0xdf, 0xef,
            0xff,
    };

    /**
     * Fill the technology informations inside the techInfo HashMap
     *
     * @param techInfo - the HashMap to fill
     * @return - HashMap
     */
    public static
    HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        // Same key set as the 1k filler, with the 4k layout values.
        techInfo.put("kCardTech", techKey);
        techInfo.put("kCardTechType", techType);
        techInfo.put("kCardTechName", techName);
        techInfo.put("kCardTechSize", sizeText);
        techInfo.put("kCardTechBlockSize", blockSize);
        // 0xFF is block 255: 32 sectors of 4 blocks make 128 blocks and 8 sectors of 16 make 128
        // more, 256 blocks of 16 bytes, 4096 bytes.
        techInfo.put("kCardTechLastAddress", lastAddress);
        techInfo.put("kCardTechTotalMemoryBytesLength", totalMemoryLength);
        techInfo.put("kCardTechNDEFOffset", ndefOffset);
        techInfo.put("kCardTechFirstUserMemory", firstUserMemory);
        techInfo.put("kCardTechLastUserMemory", lastUserMemory);
        // Reserved addresses step by 4 up to 0x7F, then by 16 up to 0xFF, following the change
        // from small to large sectors.
        techInfo.put("kCardTechReservedAddress", reservedAddresses);
        return techInfo;
    }
}
