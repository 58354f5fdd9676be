package nfc.tech;

import org.jetbrains.annotations.NotNull;
import app.nfc.CardCommands;
import app.nfc.NfcTag;
import java.util.HashMap;
import util.ByteUtils;
import util.ErrorLog;

/**
 * Mifare Ultralight technology type informations
 *
 */
public class MifareUltralightTech {
    /**
     * The key for HashMap where this info will be stored
     */
    public final static String techKey = "kTechMifareUltralight";
    /**
     * The technology type
     */
    public final static String techType = "ISO 14443-3A";

    /**
     * The technology name
     */
    public final static String techName = "NXP - Mifare Ultralight";
    /**
     * Memory Block size
     */
    public final static int blockSize = 4;

    /**
     * The NDF message is stored inside block at specific offset
     */
    public final static int ndefOffset = 0x02;
    /**
     * Last block address
     */
    public final static byte lastAddress = (byte) 0x0F;

    /**
     * Second two-byte card type code
     */
    public final static byte[] altCnBytes = new byte[]{(byte) 0x00, (byte) 0x03};

    /**
     * Two-byte card type code
     */
    public final static byte[] cnBytes = new byte[]{(byte) 0x00, (byte) 0x3D};

    /**
     * Capability container bytes of the base chip
     */
    public final static byte[] versionPrefixBytes = new byte[]{(byte) 0xe1, (byte) 0x10, (byte) 0x06, (byte) 0x00};

    /**
     * Spare byte
     */
    public final static byte spareByte = (byte) 0x06;

    /**
     * The index of the first memory block
     */
    public final static byte firstUserMemory = (byte) 4;

    /**
     * The index of the last memory block
     */
    public final static byte lastUserMemory = (byte) 0x0F;

    /**
     * VERSION command
     * <p>
     * returns vendor, product type, product subtype, major product version,
     * minor product version, storage size and protocol type
     */
    public final static byte[] versionCommand = new byte[]{(byte) 0x60};
    /**
     * Some reserved addresses related to the memory layout
     */
    public final static int[] reservedAddresses = new int[]{0x00, 0x01, 0x02, 0x03};

    /**
     * Fill the technology informations inside the techInfo HashMap
     *
     * @param techInfo - HashMap
     * @return - HashMap
     */
    public static
    HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        // The base Ultralight entries have no size text or total length, so those keys stay absent
        // unless a specific variant fills them.
        techInfo.put("kCardTech", techKey);
        techInfo.put("kCardTechType", techType);
        techInfo.put("kCardTechName", techName);
        techInfo.put("kCardTechBlockSize", blockSize);
        techInfo.put("kCardTechNDEFOffset", ndefOffset);
        techInfo.put("kCardTechLastAddress", lastAddress);
        techInfo.put("kCardTechFirstUserMemory", firstUserMemory);
        techInfo.put("kCardTechLastUserMemory", lastUserMemory);
        // Blocks 0 to 3 are reserved, so user memory starts at block 4.
        techInfo.put("kCardTechReservedAddress", reservedAddresses);
        return techInfo;
    }

    /**
     * Fill the technology informations inside the techInfo Hashmap
     *
     * @param nfcCard  - the NfcTag object
     * @param techInfo - HashMap
     * @return - HashMap
     */
    public static
    HashMap<String, Object> fillTechInfoForCard(NfcTag nfcCard, HashMap<String, Object> techInfo) {
        // With a null tag nothing is written and the map comes back unchanged.
        if (nfcCard != null) {
            // Set only when the VERSION reply matches a known chip; otherwise the capability
            // container read below decides the type.
            boolean mSpecificTechFound = false;
            try {
                byte[] command = CardCommands.getInstance().buildRawCommand(versionCommand).getBytes();

                // Sends the VERSION command; an I/O failure here is caught below and falls through
                // to the capability container check.
                byte[] response = nfcCard.transceiveRawBytes(command);
                if (response != null) {

                    // The reply must have at least 7 bytes; a shorter one throws, is logged, and
                    // falls through to the capability container check.
                    byte cardMaker = response[1];     // vendor
                    byte cardType = response[2];      // product type
                    byte cardSubType = response[4];   // major product version
                    byte cardVersion = response[6];   // storage size

                    // Vendor 0x04 with product type 0x04 and major version 0x01 is the NTAG21x
                    // family; byte 6 picks the size.
                    if (cardMaker == (byte) 0x04 && cardType == (byte) 0x04 && cardSubType == (byte) 0x01) {
                        // An unlisted size leaves the flag false, so the fallback still runs.
                        switch (cardVersion) {
                            case 0x0b:
                                NTAG210.fillTechInfo(techInfo);
                                mSpecificTechFound = true;
                                break;

                            case 0x0e:
                                Ntag212Tech.fillTechInfo(techInfo);
                                mSpecificTechFound = true;
                                break;

                            case 0x0f:
                                Ntag213Tech.fillTechInfo(techInfo);
                                mSpecificTechFound = true;
                                break;

                            case 0x11:
                                NTAG215.fillTechInfo(techInfo);
                                mSpecificTechFound = true;
                                break;

                            case 0x13:
                                NTAG216.fillTechInfo(techInfo);
                                mSpecificTechFound = true;
                                break;
                        }
                    } else if (cardMaker == (byte) 0x04 && cardType == (byte) 0x03 && cardSubType == (byte) 0x01) {
                        // Mifare Ultralight EV1
                        switch (cardVersion) {
                            case 0x0b:
                                MifareUltralightEV1v48.fillTechInfo(techInfo);
                                mSpecificTechFound = true;
                                break;

                            case 0x0e:
                                MifareUltralightEV1v128.fillTechInfo(techInfo);
                                mSpecificTechFound = true;
                                break;

                            default:
                                break;
                        }
                    } else if (cardMaker == (byte) 0x04 && cardType == (byte) 0x04 && cardSubType == (byte) 0x03 && cardVersion == (byte) 0x0f) {
                        // NTAG213TT
                        Ntag213TtTech.fillTechInfo(techInfo);
                        mSpecificTechFound = true;
                    } else if (cardMaker == (byte) 0x04 && cardType == (byte) 0x04 && cardSubType == (byte) 0x02 && cardVersion == (byte) 0x0b) {
                        // NTAG210u
                        NTAG210Micro.fillTechInfo(techInfo);
                        mSpecificTechFound = true;
                    }
                }
            } catch (Exception ex) {
                ErrorLog.log(ex);
            }

            // Fallback for tags that gave no usable VERSION reply or an unknown one.
            if (!mSpecificTechFound) {
                // read block 0x03 (capability container)
                byte[] ccBytes = nfcCard.readBlock((byte) 0x03);
                // At least three bytes are needed, since byte 2 is read for the size.
                if (ccBytes != null && ccBytes.length >= 3) {
                    // Only a container starting with 0xE1 is used; anything else leaves the map
                    // unchanged.
                    if (ccBytes[0] == (byte) 0xe1) {
                        // byte 2 gives the data area size in units of 8 bytes
                        switch (ccBytes[2]) {
                            // 0x06 means 6 × 8 = 48 bytes of data area.
                            case 0x06:
                                // block 0x10 is only readable on the larger chip
                                byte[] blockBytes = nfcCard.readBlock((byte) 0x10);
                                if (blockBytes != null) {
                                    NTAG210.fillTechInfo(techInfo);
                                } else {
                                    // When block 0x10 cannot be read, the base Ultralight entries
                                    // are used.
                                    fillTechInfo(techInfo);
                                }
                                break;

                            // 0x10 means 16 × 8 = 128 bytes.
                            case 0x10:
                                Ntag212Tech.fillTechInfo(techInfo);
                                break;

                            // 0x12 means 18 × 8 = 144 bytes, shared by three chips told apart by
                            // how far reads succeed.
                            case 0x12:
                                // read blocks 0x2a and 0x2c to tell NTAG203, MifareUltralightC and NTAG213 apart
                                blockBytes = nfcCard.readBlock((byte) 0x2a);
                                if (blockBytes != null) {
                                    blockBytes = nfcCard.readBlock((byte) 0x2c);
                                    if (blockBytes != null) {
                                        Ntag213Tech.fillTechInfo(techInfo);
                                    } else {
                                        MifareUltralightC.fillTechInfo(techInfo);
                                    }
                                } else {
                                    NTAG203.fillTechInfo(techInfo);
                                }
                                break;

                            // 0x3E means 62 × 8 = 496 bytes.
                            case 0x3e:
                                NTAG215.fillTechInfo(techInfo);
                                break;

                            // Both 0x6D and 0x6F map to NTAG216.
                            case 0x6d:
                            case 0x6f:
                                NTAG216.fillTechInfo(techInfo);
                                break;
                        }
                    }
                }
            }
        }

        return techInfo;
    }

    /**
     * Return the access condition of the given sector.
     * <p>
     * 1 : locked (read only)
     * 2 : partially locked
     * 3 : not locked (read/write)
     *
     * @param memoryDump - All bytes of the card
     * @param sector     - The sector index
     * @return - Integer value, 0 on error or for sectors from 0x10 on
     */
    public static int getAccessCondition(byte[] memoryDump, int sector) {
        int accessCondition = 0;
        try {
            // Sectors 0 and 1 always report locked.
            if (sector < 2) {
                accessCondition = 0x01;
            } else if (sector < 3) {
                // Bytes 10 and 11 are the lock bytes; the dump must hold at least 12 bytes or the
                // catch returns 0.
                byte[] lockBytes = new byte[]{memoryDump[10], memoryDump[11]};
                // The low three bits of byte 10 give the sector 2 state: none set means unlocked,
                // all set locked, any other mix partial.
                int sectorLowNibble = lockBytes[0] & 0x07;
                if (sectorLowNibble == 0) {
                    accessCondition = 0x03;
                } else if (sectorLowNibble == 0x07) {
                    accessCondition = 0x01;
                } else {
                    accessCondition = 0x02;
                }
            } else if (sector < 0x10) {
                byte[] lockBytes = new byte[]{memoryDump[10], memoryDump[11]};
                boolean isLocked = ByteUtils.isBitSet(lockBytes, sector);
                if (isLocked) {
                    accessCondition = 0x01;
                } else {
                    accessCondition = 0x03;
                }
            }
        } catch (Exception ex) {
            ErrorLog.log(ex);
        }
        // 0 marks an error, a negative sector that fails the first check, or sector 0x10 or above.
        return accessCondition;
    }
}
