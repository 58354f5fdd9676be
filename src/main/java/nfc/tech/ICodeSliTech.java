package nfc.tech;

import org.jetbrains.annotations.NotNull;
import java.util.HashMap;
import util.ByteUtils;
import util.ErrorLog;

/**
 * ICodeSLI technology type informations
 *
 */
public class ICodeSliTech {
    /**
     * The key for HashMap where this info will be stored
     */
    public final static String techKey = "kTechICodeSLI";
    /**
     * The technology type
     */
    public final static String techType = "ISO 15693";
    /**
     * The technology name
     */
    public final static String techName = "NXP - ICODE SLI";
    /**
     * A text showing the card size and block information
     */
    public final static String sizeText = "112 bytes : 28 blocks (4 bytes each)";

    /**
     * Two-byte card type code
     */
    public final static byte[] cnBytes = new byte[]{(byte) 0, (byte) 20};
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
     * Fill the technology informations inside the techInfo HashMap
     *
     * @param techInfo - the HashMap to fill
     * @param cardID   - the card id
     * @return - HashMap
     */
    public static @NotNull
    HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo, byte[] cardID) {
        // The three identity keys are written before any parsing, so a null, short or unmatched ID
        // still leaves the map naming ICODE SLI with no size or memory keys.
        techInfo.put("kCardTech", techKey);
        techInfo.put("kCardTechType", techType);
        techInfo.put("kCardTechName", techName);

        try {

            // Only an 8-byte ID is parsed; any other length skips the variant check and keeps the
            // generic entries.
            if (cardID != null && cardID.length == 8) {

                // Upper-casing gives 16 hex characters, so the case labels below must use
                // upper-case hex letters.
                String nxpID = ByteUtils.toHex(cardID).toUpperCase();

                // Characters 8 to 10 are the fifth byte of the ID, which holds the sub type.
                String subTypeHex = nxpID.substring(8, 10);
                // two bits of the sub type byte tell the ICODE variant apart
                String subTypeBits = ByteUtils.hexToBinary(subTypeHex, 8).substring(3, 5);

                // The last six hex characters are the final three ID bytes; for example "0104E0"
                // takes "04" from its middle to build the "040104E0" prefix.
                String lastHex = nxpID.substring(10, 16);
                // Key is the middle byte, the last three bytes and the two sub type bits, giving
                // ten characters such as "040104E001".
                String prefixID = lastHex.substring(2, 4) + lastHex + subTypeBits;
                // An unknown prefix leaves only the three identity keys in the map.
                switch (prefixID) {
                    // ICODE SLI
                    case "040104E000":
                        techInfo.put("kCardTechSize", sizeText);
                        techInfo.put("kCardTechBlockSize", blockSize);
                        techInfo.put("kCardTechTotalMemoryBytesLength", totalMemoryLength);
                        techInfo.put("kCardTechNDEFOffset", ndefOffset);
                        techInfo.put("kCardTechFirstUserMemory", firstUserMemory);
                        techInfo.put("kCardTechLastUserMemory", lastUserMemory);
                        techInfo.put("kCardTechLastAddress", lastAddress);
                        techInfo.put("kCardTechNDEFPrefixBytes", ndefPrefixBytes);
                        break;
                    case "040104E001":
                        // The variant fillers overwrite the identity keys set above, so the map
                        // ends up naming the detected variant.
                        ICodeSlix2Tech.fillTechInfo(techInfo);
                        break;

                    case "040104E010":
                        ICodeSlixTech.fillTechInfo(techInfo);
                        break;

                    case "040104E011":
                        ICodeDnaTech.fillTechInfo(techInfo);
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            // Any parsing failure is logged and swallowed; the caller still gets the map with
            // whatever was put before the failure.
            ErrorLog.log(ex);
        }
        // Returns the same map instance that was passed in, filled in place.
        return techInfo;
    }
}
