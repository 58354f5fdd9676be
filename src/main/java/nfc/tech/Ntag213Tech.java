package nfc.tech;

import java.util.HashMap;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * NTAG213: 45 pages of 4 bytes, user memory in pages 4 to 39.
 */
public class Ntag213Tech {

    /** CFG0 as the password's config set command writes it (AUTH0 = 0x00): the page of a protected tag */
    public static final byte[] CONFIG_PREFIX = {0x04, 0x00, 0x00, 0x00};

    /**
     * Last page 0x2C (44), last user page 0x27 (39), dynamic lock page 40, two pages per bit,
     * config page 0x29 (41), password page 0x2B (43).
     */
    private static final UltralightLayout LAYOUT = new UltralightLayout("kTechNTAG213", "NXP - NTAG213", 0x2C, 0x27, 40, 2, 0x29, 0x2B, CONFIG_PREFIX);

    @Contract(value = "_ -> param1")
    public static HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        return LAYOUT.fillTechInfo(techInfo);
    }

    public static int getAccessCondition(byte[] mTagMemory, int sector) {
        return LAYOUT.getAccessCondition(mTagMemory, sector);
    }
}
