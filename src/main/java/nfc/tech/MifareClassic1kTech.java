package nfc.tech;

import org.jetbrains.annotations.NotNull;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * MiFare Classic 1k technology type informations
 *
 */
public class MifareClassic1kTech {

    /**
     * The key for HashMap where this info will be stored
     */
    public final static String techKey = "kTechMifareClassic1k";
    /**
     * The technology type
     */
    public final static String techType = "ISO 14443-3A";
    /**
     * The technology name
     */
    public final static String techName = "NXP - Mifare Classic 1k";
    /**
     * A text showing the card size and block information
     */
    public final static String sizeText = "1 kBytes : 16 sectors of 4 blocks (16 bytes per block)";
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
    public final static byte lastAddress = (byte) 0x3F;

    /**
     * Two-byte card type code
     */
    public final static byte[] cnBytes = new byte[]{(byte) 0x00, (byte) 0x01};

    /**
     * Total Memory
     */
    public final static int totalMemoryLength = 1024;
    /**
     * The index of the first memory block
     */
    public final static byte firstUserMemory = (byte) 1;
    /**
     * The index of the last memory block
     */
    public final static byte lastUserMemory = (byte) 0x3F;
    /**
     * Spare byte
     */
    public final static byte spareByte = (byte) 0x04;

    /**
     * Default keys of Mifare Classic cards:
     * FFFFFFFFFFFF, D3F7D3F7D3F7, 001122334455, 000102030405, A0A1A2A3A4A5,
     * B0B1B2B3B4B5, AAAAAAAAAAAA, BBBBBBBBBBBB, AABBCCDDEEFF
     */
    public final static List<byte[]> keyList = Arrays.asList(
            new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff},
            new byte[]{(byte) 0xd3, (byte) 0xf7, (byte) 0xd3, (byte) 0xf7, (byte) 0xd3, (byte) 0xf7},
            new byte[]{(byte) 0x00, (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x55},
            new byte[]{(byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0x05},
            new byte[]{(byte) 0xa0, (byte) 0xa1, (byte) 0xa2, (byte) 0xa3, (byte) 0xa4, (byte) 0xa5},
            new byte[]{(byte) 0xb0, (byte) 0xb1, (byte) 0xb2, (byte) 0xb3, (byte) 0xb4, (byte) 0xb5},
            new byte[]{(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa},
            new byte[]{(byte) 0xbb, (byte) 0xbb, (byte) 0xbb, (byte) 0xbb, (byte) 0xbb, (byte) 0xbb},
            new byte[]{(byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff}
    );

    /**
     * Some reserved addresses related to the memory layout
     */
    public final static int[] reservedAddresses = new int[]{
            0x00, 0x03, 0x07, 0x0b,
            0x0f, 0x13, 0x17, 0x1b,
            0x1f, 0x23, 0x27, 0x2b,
            0x2f, 0x33, 0x37, 0x3b,
            0x3f
    };

    /**
     * Fill the technology informations inside the techInfo HashMap
     *
     * @param techInfo - the HashMap to fill
     * @return - HashMap
     */
    public static
    HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        // Writes the key set read by the Mifare Classic handling; unlike the ICODE fillers it adds
        // reserved addresses and no NDEF prefix bytes.
        techInfo.put("kCardTech", techKey);
        techInfo.put("kCardTechType", techType);
        techInfo.put("kCardTechName", techName);
        techInfo.put("kCardTechSize", sizeText);
        techInfo.put("kCardTechBlockSize", blockSize);
        // The last address 0x3F is block 63: 16 sectors of 4 blocks, 64 blocks of 16 bytes, 1024
        // bytes in all.
        techInfo.put("kCardTechLastAddress", lastAddress);
        techInfo.put("kCardTechTotalMemoryBytesLength", totalMemoryLength);
        // The NDEF offset is 0x24, unlike the 0 used by the ICODE types.
        techInfo.put("kCardTechNDEFOffset", ndefOffset);
        techInfo.put("kCardTechFirstUserMemory", firstUserMemory);
        techInfo.put("kCardTechLastUserMemory", lastUserMemory);
        // Reserved addresses are block 0 and the last block of each 4-block sector (0x03, 0x07 ...
        // 0x3F); the stored array is the shared constant itself.
        techInfo.put("kCardTechReservedAddress", reservedAddresses);
        return techInfo;
    }

}
