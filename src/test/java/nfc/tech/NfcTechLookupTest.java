/*
 * Checks how NfcTechLookup turns an ATR card name, and for some cards a tag's UID, into the tech
 * key under kCardTech. It also checks how getSectorValue rates pages of NTAG213, NTAG215 and
 * NTAG216 memory images from their lock bytes, AUTH0 and PROT. One test instead reads sample tag
 * images through the emulated reader in stubs/, so tag detection runs end to end. The memory tests
 * use bare byte arrays of pages times four bytes and set only the bytes that matter.
 */
package nfc.tech;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import app.nfc.NfcReader;
import app.nfc.NfcTag;
import support.TestSupport;
import util.ByteUtils;

class NfcTechLookupTest {

    // A tag known only by its UID and tech, as buildTechInfo and getSectorValue read it
    private static NfcTag tag(String uid, String tech) {
        return new NfcTag(null) {
            @Override
            public byte[] getUid() {
                return ByteUtils.hexToBytes(uid);
            }

            @Override
            public String getTech() {
                return tech;
            }
        };
    }

    private static Object techOf(String cardName, NfcTag tag) {
        return NfcTechLookup.buildTechInfo(ByteUtils.hexToBytes(cardName), tag).get("kCardTech");
    }

    @Test
    void atrCardNameGivesTheTech() {
        assertEquals("kTechMifareClassic1k", techOf("0001", null));
        assertEquals("kTechMifareUltralightC", techOf("003A", null));
        // The expected key comes from MifarePlusSl24kTech itself, so this checks that its card
        // name bytes and fillTechInfo agree, not a fixed key.
        assertEquals(MifarePlusSl24kTech.fillTechInfo(new HashMap<>()).get("kCardTech"),
                techOf(ByteUtils.toHex(MifarePlusSl24kTech.cnBytes), null));
        assertEquals("kTechICodeSLIX", techOf("0014", tag("112233441001" + "04E0", null)));
    }

    @ParameterizedTest
    @CsvSource({ "ntag213, direct, kTechNTAG213", "ntag215, direct, kTechNTAG215", "ntag203, acr122, kTechNTAG203" })
    void ultralightFamilyIsDetectedOnTheReader(String sample, String kind, String tech) throws Exception {
        // The sample image and reader kind are set as system properties before the reader
        // singleton connects, so connectCard finds that tag.
        TestSupport.placeTag(sample, kind);
        NfcReader reader = NfcReader.getInstance();
        reader.selectTerminal(0);
        NfcTag tag = reader.connectCard();
        tag.loadTechInfo();
        assertEquals(tech, tag.getTech());
    }

    @Test
    void ntag213AccessConditionsFollowItsLockAndConfigPages() {
        byte[] memory = new byte[45 * 4];
        // Bit 5 of byte 10 marks page 5, so page 5 expects 1 while its neighbour, page 6, expects
        // 3.
        memory[10] = 0b00100000; // static lock: page 5
        memory[160] = 0b00000001; // dynamic lock: pages 16 and 17
        memory[41 * 4 + 3] = (byte) 0xff; // AUTH0: no password
        NfcTag tag = tag("", "kTechNTAG213");
        assertEquals(1, NfcTechLookup.getSectorValue(tag, memory, 5));
        assertEquals(3, NfcTechLookup.getSectorValue(tag, memory, 6));
        assertEquals(1, NfcTechLookup.getSectorValue(tag, memory, 17));
        assertEquals(3, NfcTechLookup.getSectorValue(tag, memory, 18));
        assertEquals(4, NfcTechLookup.getSectorValue(tag, memory, 43));

        // With AUTH0 at 4, page 6 turns from 3 to 5, while locked page 5 still expects 1.
        memory[41 * 4 + 3] = 0x04; // AUTH0: password from page 4, writes only
        assertEquals(1, NfcTechLookup.getSectorValue(tag, memory, 5));
        assertEquals(5, NfcTechLookup.getSectorValue(tag, memory, 6));
        assertEquals(5, NfcTechLookup.getSectorValue(tag, memory, 41));
    }

    @Test
    void ntag215AccessConditionsFollowItsLockAndConfigPages() {
        byte[] memory = new byte[135 * 4];
        memory[520] = 0b00000001; // dynamic lock: pages 16 to 31
        memory[131 * 4 + 3] = (byte) 0xff;
        NfcTag tag = tag("", "kTechNTAG215");
        assertEquals(1, NfcTechLookup.getSectorValue(tag, memory, 20));
        assertEquals(3, NfcTechLookup.getSectorValue(tag, memory, 40));

        memory[131 * 4 + 3] = 0x04;
        // Setting PROT as well moves locked page 20 from 1 to 7 and open page 40 from 3 to 6.
        memory[132 * 4] = (byte) 0x80; // PROT: reads need the password too
        assertEquals(7, NfcTechLookup.getSectorValue(tag, memory, 20));
        assertEquals(6, NfcTechLookup.getSectorValue(tag, memory, 40));
        assertEquals(4, NfcTechLookup.getSectorValue(tag, memory, 133));
    }

    @ParameterizedTest
    @CsvSource({ "kTechNTAG213, 45, 41", "kTechNTAG215, 135, 131", "kTechNTAG216, 231, 227" })
    void passwordCoversThePagesFromAuth0On(String tech, int pages, int configPage) {
        byte[] memory = new byte[pages * 4];
        NfcTag tag = tag("", tech);
        memory[configPage * 4 + 3] = 0x10; // AUTH0: password from page 16
        assertEquals(3, NfcTechLookup.getSectorValue(tag, memory, 15));
        assertEquals(5, NfcTechLookup.getSectorValue(tag, memory, 16));
        // 0xF0 is 240, above the last page of all three chips, so page 16 goes back to 3.
        memory[configPage * 4 + 3] = (byte) 0xf0; // AUTH0 past the last page: no password
        assertEquals(3, NfcTechLookup.getSectorValue(tag, memory, 16));
    }
}
