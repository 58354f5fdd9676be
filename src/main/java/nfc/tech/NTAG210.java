package nfc.tech;

import java.util.HashMap;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * NTAG210: 20 pages of 4 bytes, user memory in pages 4 to 15.
 */
public class NTAG210 {

    /** CFG0 as the password's config set command writes it (AUTH0 = 0x00): the page of a protected tag */
    public static final byte[] CONFIG_PREFIX = {0x04, 0x00, 0x00, 0x00};

    /**
     * Last page 0x13 (19), last user page 0x0F (15), no dynamic lock page, config page 0x10 (16),
     * password page 0x12 (18).
     */
    private static final UltralightLayout LAYOUT = new UltralightLayout("kTechNTAG210", "NXP - NTAG210", 0x13, 0x0F, -1, 1, 0x10, 0x12, CONFIG_PREFIX);

    @Contract(value = "_ -> param1")
    public static HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        return LAYOUT.fillTechInfo(techInfo);
    }

    public static int getAccessCondition(byte[] mTagMemory, int sector) {
        return LAYOUT.getAccessCondition(mTagMemory, sector);
    }
}
