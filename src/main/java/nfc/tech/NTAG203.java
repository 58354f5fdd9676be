/*
 * Gives NTAG203 tech info and page access codes, both through one shared UltralightLayout.
 */
package nfc.tech;

import java.util.HashMap;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * NTAG203: 42 pages of 4 bytes, user memory in pages 4 to 39.
 */
public class NTAG203 {

    /**
     * Page 40 holds dynamic lock bits for four pages each; there are no configuration or password
     * pages, so no password commands are filled.
     */
    private static final UltralightLayout LAYOUT = new UltralightLayout("kTechNTAG203", "NXP - NTAG203", 0x29, 0x27, 40, 4, -1, -1, null);

    @Contract(value = "_ -> param1")
    public static HashMap<String, Object> fillTechInfo(@NotNull HashMap<String, Object> techInfo) {
        return LAYOUT.fillTechInfo(techInfo);
    }

    public static int getAccessCondition(byte[] mTagMemory, int sector) {
        return LAYOUT.getAccessCondition(mTagMemory, sector);
    }
}
