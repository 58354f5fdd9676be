/*
 * Gives NTAG210u tech info and page access codes, both through one shared UltralightLayout.
 */
package nfc.tech;

import java.util.HashMap;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * NTAG210u: 16 pages of 4 bytes, user memory in pages 4 to 15.
 */
public class NTAG210Micro {

    /**
     * The last page is the last user page, so only pages 0 to 3 are reserved; there are no dynamic
     * lock, configuration or password pages.
     */
    private static final UltralightLayout LAYOUT = new UltralightLayout("kTechNTAG210u", "NXP - NTAG210u", 0x0F, 0x0F, -1, 1, -1, -1, null);

    @Contract(value = "_ -> param1")
    public static HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        return LAYOUT.fillTechInfo(techInfo);
    }

    public static int getAccessCondition(byte[] mTagMemory, int sector) {
        return LAYOUT.getAccessCondition(mTagMemory, sector);
    }
}
