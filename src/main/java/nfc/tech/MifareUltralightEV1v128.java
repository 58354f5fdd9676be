package nfc.tech;

import java.util.HashMap;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * MIFARE Ultralight EV1 with 128 user bytes: 41 pages of 4 bytes, user memory in pages 4 to 35.
 */
public class MifareUltralightEV1v128 {

    /** CFG0 as the password's config set command writes it (AUTH0 = 0x00): the page of a protected tag */
    public static final byte[] CONFIG_PREFIX = {0x00, 0x00, 0x00, 0x00};

    /**
     * Last page 0x28 (40), last user page 0x23 (35), no dynamic lock bits in use past 36 with two
     * pages per bit, config page 0x25 (37), password page 0x27 (39).
     */
    private static final UltralightLayout LAYOUT = new UltralightLayout("kTechMifareUltralightEV1v128", "NXP - Mifare Ultralight EV1 (128 bytes)", 0x28, 0x23, 36, 2, 0x25, 0x27, CONFIG_PREFIX);

    @Contract(value = "_ -> param1")
    public static HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        return LAYOUT.fillTechInfo(techInfo);
    }

    public static int getAccessCondition(byte[] mTagMemory, int sector) {
        return LAYOUT.getAccessCondition(mTagMemory, sector);
    }
}
