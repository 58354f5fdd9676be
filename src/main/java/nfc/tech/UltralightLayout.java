package nfc.tech;

import util.ByteUtils;
import util.ErrorLog;

/**
 * Memory layout of an NFC Forum type 2 tag (pages of 4 bytes, page n at byte n*4), and the access
 * condition of each page read from the lock, configuration and password pages, with the codes of
 * NTAG215.getAccessCondition: 1 locked, 2 partly locked, 3 free, 4 password pages, 5 to 7 password
 * protected. A page number of -1 means the tag has no such page.
 */
class UltralightLayout {

    private final int lastPage;
    private final int dynamicLockPage;
    private final int pagesPerLockBit;
    private final int configPage;
    private final int passwordPage;

    UltralightLayout(int lastPage, int dynamicLockPage, int pagesPerLockBit, int configPage, int passwordPage) {
        this.lastPage = lastPage;
        this.dynamicLockPage = dynamicLockPage;
        this.pagesPerLockBit = pagesPerLockBit;
        this.configPage = configPage;
        this.passwordPage = passwordPage;
    }

    int getAccessCondition(byte[] memory, int sector) {
        int accessCondition = 0;
        try {
            int firstSecretPage = passwordPage < 0 ? lastPage + 1 : passwordPage;
            if (sector < 0 || sector > lastPage) {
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
                accessCondition = partLock(memory[dynamicLockPage * 4 + 2] & 0b00001111, 0b1111);
            } else if (dynamicLockPage >= 0 && sector < dynamicLockPage) {
                // One dynamic lock bit for each group of pagesPerLockBit pages from page 16
                int index = dynamicLockPage * 4;
                accessCondition = lockCode(ByteUtils.isBitSet(new byte[]{memory[index], memory[index + 1]}, (sector - 16) / pagesPerLockBit));
            } else {
                accessCondition = 3;
            }

            // AUTH0 (byte 3 of CFG0) other than 0xff: password protection, PROT bit of CFG1 for reads
            if (configPage >= 0 && memory[configPage * 4 + 3] != (byte) 0xff && sector > 2 && sector < firstSecretPage) {
                if (((memory[(configPage + 1) * 4] >> 7) & 1) == 1) {
                    accessCondition = (accessCondition == 1) ? 7 : 6;
                } else if (accessCondition != 1) {
                    accessCondition = 5;
                }
            }
        } catch (Exception e) {
            ErrorLog.logException(e);
        }
        return accessCondition;
    }

    private static int lockCode(boolean locked) {
        return locked ? 1 : 3;
    }

    private static int partLock(int bits, int all) {
        return bits == 0 ? 3 : (bits == all ? 1 : 2);
    }
}
