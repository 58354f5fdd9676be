package nfc.tech;

import java.util.HashMap;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * MIFARE Ultralight C (3DES key in pages 44 to 47): 48 pages of 4 bytes, user memory in pages 4 to 39.
 */
public class MifareUltralightC {

    /** Two-byte card name of the ATR */
    public static final byte[] CN_BYTES = {0x00, 0x3a};

    /**
     * Last page 0x2F (47), last user page 0x27 (39), dynamic lock page 40, four pages per lock
     * bit, no config page, key from page 0x2C (44), and no password commands.
     */
    private static final UltralightLayout LAYOUT = new UltralightLayout("kTechMifareUltralightC", "NXP - Mifare Ultralight C", 0x2F, 0x27, 40, 4, -1, 0x2C, null);

    @Contract(value = "_ -> param1")
    public static HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        return LAYOUT.fillTechInfo(techInfo);
    }

    public static int getAccessCondition(byte[] mTagMemory, int sector) {
        return LAYOUT.getAccessCondition(mTagMemory, sector);
    }
}
