package nfc.tech;

import java.util.HashMap;
import java.util.stream.IntStream;

import util.ByteUtils;
import util.ErrorLog;

/**
 * Memory layout of an NFC Forum type 2 tag (pages of 4 bytes, page n at byte n*4) with user
 * memory from page 4: the tech info NfcTag reads, in the form of NTAG215.fillTechInfo, and the
 * access condition of each page read from the lock, configuration and password pages, with the
 * codes of NTAG215.getAccessCondition: 1 locked, 2 partly locked, 3 free, 4 password pages, 5 to 7
 * password protected. A page number of -1 means the tag has no such page.
 */
class UltralightLayout {

    private final String techId;
    private final String cardName;
    private final int lastPage;
    private final int lastUserPage;
    private final int dynamicLockPage;
    private final int pagesPerLockBit;
    private final int configPage;
    private final int passwordPage;
    private final byte[] configSet;

    /**
     * @param configSet CFG0 as the password's config set command writes it (null: no password)
     */
    UltralightLayout(String techId, String cardName, int lastPage, int lastUserPage, int dynamicLockPage,
            int pagesPerLockBit, int configPage, int passwordPage, byte[] configSet) {
        this.techId = techId;
        this.cardName = cardName;
        this.lastPage = lastPage;
        this.lastUserPage = lastUserPage;
        this.dynamicLockPage = dynamicLockPage;
        this.pagesPerLockBit = pagesPerLockBit;
        this.configPage = configPage;
        this.passwordPage = passwordPage;
        this.configSet = configSet;
    }

    HashMap<String, Object> fillTechInfo(HashMap<String, Object> techInfo) {
        // Example for NTAG213: lastPage 44 gives 45 pages, which is 180 bytes.
        int pages = lastPage + 1;
        techInfo.put("kCardTech", techId);
        techInfo.put("kCardTechType", "ISO 14443-3A");
        techInfo.put("kCardTechName", cardName);
        techInfo.put("kCardTechSize", pages * 4 + " bytes : " + pages + " pages (4 bytes each)");

        techInfo.put("kCardTechBlockSize", 4);
        // A byte holds page numbers only up to 0x7F; a larger page would turn negative.
        techInfo.put("kCardTechLastAddress", (byte) lastPage);
        techInfo.put("kCardTechTotalMemoryBytesLength", pages * 4);
        techInfo.put("kCardTechNDEFOffset", 2);
        techInfo.put("kCardTechFirstUserMemory", (byte) 0x04);
        techInfo.put("kCardTechLastUserMemory", (byte) lastUserPage);
        // Pages 0 to 3 and the pages past the user memory
        techInfo.put("kCardTechReservedAddress", IntStream.concat(IntStream.range(0, 4), IntStream.range(lastUserPage + 1, pages)).toArray());

        // Tags without configSet get none of the kCardTechRawCmd keys.
        if (configSet != null) {
            // Raw commands: PWD_AUTH, WRITE of CFG0 with AUTH0 = 0x00 / 0xff, WRITE of PWD
            byte[] configWrite = { (byte) 0xa2, (byte) configPage };
            byte[] passwordWrite = { (byte) 0xa2, (byte) passwordPage };
            techInfo.put("kCardTechRawCmdAuth", new byte[] { (byte) 0x1b });
            techInfo.put("kCardTechRawCmdAuthConfigSet", ByteUtils.concat(configWrite, configSet));
            // Unset keeps byte 0 of configSet and sets AUTH0 to 0xff; for NTAG213 this gives A2 29
            // 04 00 00 FF.
            techInfo.put("kCardTechRawCmdAuthConfigUnset", ByteUtils.concat(configWrite, new byte[] { configSet[0], 0x00, 0x00, (byte) 0xff }));
            // Unlike PassUnset, which writes FF FF FF FF, this holds no data bytes.
            techInfo.put("kCardTechRawCmdAuthPassSet", passwordWrite);
            techInfo.put("kCardTechRawCmdAuthPassUnset", ByteUtils.concat(passwordWrite, new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff }));
        }
        return techInfo;
    }

    int getAccessCondition(byte[] memory, int sector) {
        int accessCondition = 0;
        try {
            // Without a password page this is past the last page, so no page gets code 4.
            int firstSecretPage = passwordPage < 0 ? lastPage + 1 : passwordPage;
            if (sector < 0 || sector > lastPage) {
                // The branches test rising page ranges, and each catches the pages below the next,
                // so their order matters.
                return 0;
            } else if (sector < 2) {
                // Serial number pages
                accessCondition = 1;
            } else if (sector < 3) {
                // Lock page: the lowest three bits of byte 10
                accessCondition = partLock(memory[10] & 0b00000111, 0b111);
            } else if (sector < 16) {
                // Pages 3 to 15: their static lock bit in bytes 10 and 11
                accessCondition = lockCode(ByteUtils.isBitSet(new byte[]{memory[10], memory[11]}, sector));
            } else if (sector >= firstSecretPage) {
                accessCondition = 4;
            } else if (configPage >= 0 && sector >= configPage) {
                // Configuration pages: CFGLCK bit of CFG1
                accessCondition = lockCode(((memory[(configPage + 1) * 4] >> 6) & 1) == 1);
            } else if (sector == dynamicLockPage) {
                // A dynamicLockPage of -1 never matches, because sector is at least 16 here.
                accessCondition = partLock(memory[dynamicLockPage * 4 + 2] & 0b00001111, 0b1111);
            } else if (dynamicLockPage >= 0 && sector < dynamicLockPage) {
                // One dynamic lock bit for each group of pagesPerLockBit pages from page 16
                int index = dynamicLockPage * 4;
                // Example: with two pages per bit, pages 16 and 17 use bit 0 and page 39 uses bit
                // 11; with four, page 39 uses bit 5.
                accessCondition = lockCode(ByteUtils.isBitSet(new byte[]{memory[index], memory[index + 1]}, (sector - 16) / pagesPerLockBit));
            } else {
                accessCondition = 3;
            }

            // Pages from AUTH0 (byte 3 of CFG0) on: password protection, PROT bit of CFG1 for reads
            if (configPage >= 0 && sector >= (memory[configPage * 4 + 3] & 0xff) && sector > 2 && sector < firstSecretPage) {
                if (((memory[(configPage + 1) * 4] >> 7) & 1) == 1) {
                    // A locked page that is read protected becomes 7; a locked page without PROT
                    // keeps code 1.
                    accessCondition = (accessCondition == 1) ? 7 : 6;
                } else if (accessCondition != 1) {
                    accessCondition = 5;
                }
            }
        } catch (Exception e) {
            // A memory array too short for an index ends up here, and the code assigned so far is
            // returned (0 if none was).
            ErrorLog.logException(e);
        }
        return accessCondition;
    }

    private static int lockCode(boolean locked) {
        return locked ? 1 : 3;
    }

    private static int partLock(int bits, int all) {
        // Example: bits 0b101 out of 0b111 give 2, partly locked.
        return bits == 0 ? 3 : (bits == all ? 1 : 2);
    }
}
