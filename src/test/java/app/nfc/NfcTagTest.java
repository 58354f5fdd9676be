/*
 * Drives NfcReader and NfcTag against emulated tags, each placed by TestSupport.placeTag under a
 * chip name and a reader kind, which returns the tag's image file. Each test connects as the card
 * monitor does, runs the asynchronous read, write, erase or password calls, and takes each
 * callback name from a Recorder. Results are checked against the image file, parsed one block per
 * line, and against fresh connections, since password protection takes effect only on the next
 * connection.
 */
package app.nfc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.TerminalFactory;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import dalnenix.ui.ApduDialogs;
import i18n.Messages;
import nfc.ndef.NDEFMessage;
import records.TextRecords;
import support.TestSupport;
import util.ByteUtils;

/**
 * Tag operations through NfcReader and NfcTag, as the window calls them, on the emulated reader.
 */
class NfcTagTest {

    @BeforeAll
    static void startFx() {
        TestSupport.startFx();
    }

    // As CardMonitorThread does when a tag is placed
    private static NfcTag connect() {
        // Picks the first terminal; loadTechInfo must run before getTech and checkCapacity give
        // chip results, as the INCOMPATIBLE_TECH case below shows.
        NfcReader reader = NfcReader.getInstance();
        assertTrue(reader.selectTerminal(0));
        NfcTag tag = reader.connectCard();
        tag.loadTechInfo();
        return tag;
    }

    /**
     * The blocks are taken only after onReadComplete has been recorded, so they hold the finished
     * read.
     */
    private static List<byte[]> read(NfcTag tag) throws Exception {
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        tag.readAsync(recorder);
        assertEquals("onReadComplete", recorder.nextName());
        return tag.getMemoryBlocks();
    }

    private static byte[] userMemory(NfcTag tag, List<byte[]> blocks) {
        byte[] memory = new byte[0];
        // getLastUserBlock is a byte, so toUnsigned keeps pages above 127 from turning negative
        // (0x81 gives 129, not -127); both bounds are inclusive.
        for (int page = tag.getFirstUserBlock(); page <= ByteUtils.toUnsigned(tag.getLastUserBlock()); page++) {
            memory = ByteUtils.concat(memory, blocks.get(page));
        }
        return memory;
    }

    private static List<byte[]> image(Path tag) throws Exception {
        List<byte[]> blocks = new ArrayList<>();
        // Lines starting with "#" or "chip" are skipped, and every other line is one block with
        // its spaces removed, so list index equals block number.
        for (String line : Files.readAllLines(tag)) {
            if (!line.startsWith("#") && !line.startsWith("chip")) {
                blocks.add(ByteUtils.hexToBytes(line.replace(" ", "")));
            }
        }
        return blocks;
    }

    @Test
    void placedNtag215IsDetectedWithItsUidAndReadsAsItsImage() throws Exception {
        Path image = TestSupport.placeTag("ntag215", "acr122");
        NfcTag tag = connect();
        assertEquals("kTechNTAG215", tag.getTech());
        assertEquals("04A1B2C3D4E5F6", ByteUtils.toHex(tag.getUid()));
        assertEquals("ACS ACR122U PICC Interface", NfcReader.getInstance().getTerminalName());

        List<byte[]> blocks = read(tag);
        List<byte[]> expected = image(image);
        // PWD and PACK (pages 133 and 134) read back as zeros
        for (int page = 0; page < 133; page++) {
            assertArrayEquals(expected.get(page), blocks.get(page), "page " + page);
        }
        assertArrayEquals(new byte[4], blocks.get(133));
        // A completed read has fetched the configuration, so the status is known.
        assertEquals(NfcTag.PasswordStatus.NOT_PROTECTED, tag.getProtectionStatus());
    }

    @Test
    void recordsWrittenAsOneNdefMessageReadBackAndEraseClearsThem() throws Exception {
        TestSupport.placeTag("ntag215", "direct");
        NfcTag tag = connect();
        NDEFMessage message = new NDEFMessage();
        message.addRecord(TextRecords.create("Hello tag"));
        // The tag's prefix bytes go in front of the record, so the encoded data is exactly what
        // should appear at the start of user memory.
        message.setPrefix(tag.getNdefPrefixBytes());
        byte[] data = message.encode();
        assertEquals(NfcTag.WriteCheckResult.OK, tag.checkCapacity(data.length));

        TestSupport.Recorder recorder = new TestSupport.Recorder();
        tag.writeAsync(recorder, data);
        assertEquals("onWriteSuccess", recorder.nextName());
        byte[] written = userMemory(tag, read(connect()));
        // Only the first data.length bytes are compared, since the rest of user memory is not part
        // of the write.
        assertArrayEquals(data, ByteUtils.subArray(written, 0, data.length));

        tag.eraseAsync(recorder);
        assertEquals("onEraseSuccess", recorder.nextName());
        // After erasing, every one of the getUserMemorySize bytes reads back as zero.
        assertArrayEquals(new byte[tag.getUserMemorySize()], userMemory(tag, read(connect())));
    }

    @ParameterizedTest
    @CsvSource({ "acr122, false", "direct, true", "springcard, false", "omnikey, true", "utrust, false" })
    void passwordProtectsTheTagUntilRemoved(String kind, boolean protectReads) throws Exception {
        TestSupport.placeTag("ntag213", kind);
        NfcTag tag = connect();
        if (protectReads) {
            assertTrue(tag.writeBlock((byte) 0x2A, new byte[] { (byte) 0x80, 0, 0, 0 })); // CFG1: PROT
        }
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        // A null old password with a new one sets a password on an unprotected tag.
        tag.setPasswordAsync(recorder, null, "12345678");
        assertEquals("onPasswordChanged", recorder.nextName());

        // Protection takes effect when the tag is next connected
        NfcTag protectedTag = connect();
        assertEquals(false, protectedTag.writeBlock((byte) 4, new byte[] { 1, 2, 3, 4 }));
        assertEquals(protectReads, protectedTag.readBlock((byte) 4) == null);

        protectedTag.setPasswordAsync(recorder, "87654321", null);
        // Removing with the wrong old password fails and leaves the protection in place, so the
        // correct removal below still has work to do.
        assertEquals("onPasswordRemoveError", recorder.nextName());
        protectedTag.setPasswordAsync(recorder, "12345678", null);
        assertEquals("onPasswordRemoved", recorder.nextName());
        // A fresh connection can write again, showing the removal took effect.
        assertTrue(connect().writeBlock((byte) 4, new byte[] { 1, 2, 3, 4 }));
    }

    @Test
    void advancedWindowSendsEachApduLine() throws Exception {
        TestSupport.placeTag("ntag215", "acr122");
        connect();
        String log = TestSupport.onFx(() -> {
            Stage stage = ApduDialogs.createApduStage();
            List<TextArea> areas = new ArrayList<>();
            stage.getScene().getRoot().lookupAll(".text-area").forEach(node -> areas.add((TextArea) node));
            Button send = (Button) stage.getScene().getRoot().lookupAll(".button").stream()
                    .filter(node -> Messages.get("apdu_send_button").equals(((Button) node).getText())).findFirst().get();
            // Three lines, a full UID request, a truncated one and the third preset, are each sent
            // on their own and logged as ">> " with the hex without colons, then "<< " with the
            // answer or an error.
            areas.get(0).setText("FF:CA:00:00:00\nFF:CA\n" + ApduDialogs.COMMAND_APDUS[2]);
            // A single primary-button click fired straight at the button, so the stage never has
            // to be shown.
            Event.fireEvent(send, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, true, null));
            return areas.get(1).getText();
        });
        assertTrue(log.contains(">> FFCA000000\n<< 04A1B2C3D4E5F6 [ 90:00 ]"), log);
        assertTrue(log.contains(">> FFCA\n<< Error: "), log);
        // The preset "Write block 01" reaches the tag, which refuses a write to its UID page
        assertTrue(log.contains(">> FFD6000104FFFFFFFF\n<< Error: APDU Error [ 63:00 ]"), log);
    }

    @Test
    void classicReadsWithItsDefaultKeyAndErasesWithoutTouchingTrailers() throws Exception {
        Path image = TestSupport.placeTag("classic1k", "acr122");
        NfcTag tag = connect();
        assertEquals("kTechMifareClassic1k", tag.getTech());
        List<byte[]> blocks = read(tag);
        // A Classic 1K reads as 64 blocks of 16 bytes.
        assertEquals(64, blocks.size());
        assertArrayEquals(image(image).get(1), blocks.get(1));

        NDEFMessage message = new NDEFMessage();
        message.addRecord(TextRecords.create("Classic"));
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        tag.writeAsync(recorder, message.encode());
        assertEquals("onWriteSuccess", recorder.nextName());
        // Block 4 is checked in the image file itself: two zero bytes, then the first 14 bytes of
        // the encoded message, filling its 16 bytes.
        assertArrayEquals(ByteUtils.concat(new byte[2], ByteUtils.subArray(message.encode(), 0, 14)), image(image).get(4));

        // More than the blocks below the last trailer hold
        NDEFMessage tooLarge = new NDEFMessage();
        // 800 single-byte characters plus the record headers exceed that space, so the write must
        // fail.
        tooLarge.addRecord(TextRecords.create("z".repeat(800)));
        tag.writeAsync(recorder, tooLarge.encode());
        assertEquals("onWriteError", recorder.nextName());

        tag.eraseAsync(recorder);
        assertEquals("onEraseSuccess", recorder.nextName());
        List<byte[]> erased = image(image);
        for (int block = 4; block < 64; block++) {
            // Every block whose number leaves 3 when divided by 4 is a trailer and must keep this
            // fixed value, for example block 7, while blocks 4 to 6 become all zeros.
            byte[] expected = (block % 4 == 3) ? ByteUtils.hexToBytes("FFFFFFFFFFFFFF078069FFFFFFFFFFFF") : new byte[16];
            assertArrayEquals(expected, erased.get(block), "block " + block);
        }
    }

    @Test
    void checkCapacityRejectsTooMuchDataAndUnknownTechs() throws Exception {
        TestSupport.placeTag("ntag213", "direct");
        NfcTag tag = connect();
        // An NTAG213 accepts 144 bytes here and refuses 145.
        assertEquals(NfcTag.WriteCheckResult.OK, tag.checkCapacity(144));
        assertEquals(NfcTag.WriteCheckResult.SIZE_TOO_SMALL, tag.checkCapacity(145));
        // A tag straight from connectCard, without loadTechInfo, has no known tech, so even one
        // byte is INCOMPATIBLE_TECH.
        assertEquals(NfcTag.WriteCheckResult.INCOMPATIBLE_TECH, NfcReader.getInstance().connectCard().checkCapacity(1));
    }

    @Test
    void protectionStatusFollowsTheConfigPageRead() throws Exception {
        TestSupport.placeTag("ntag213", "direct");
        NfcTag tag = connect();
        // The status stays UNKNOWN until a read has fetched the configuration page.
        assertEquals(NfcTag.PasswordStatus.UNKNOWN, tag.getProtectionStatus());
        read(tag);
        assertEquals(NfcTag.PasswordStatus.NOT_PROTECTED, tag.getProtectionStatus());
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        tag.setPasswordAsync(recorder, null, "12345678");
        assertEquals("onPasswordChanged", recorder.nextName());
        read(tag);
        // The same tag object reports PROTECTED once a new read sees the password configuration.
        assertEquals(NfcTag.PasswordStatus.PROTECTED, tag.getProtectionStatus());
    }

    @Test
    void readStopsWhenTheTagIsRemovedOrAnswersShort() throws Exception {
        Path image = TestSupport.placeTag("ntag215", "acr122");
        NfcTag tag = connect();
        // Deleting the image acts as removing the tag: the read yields no blocks, the UID already
        // loaded stays, and the next connectCard leaves the reader without a tag.
        Files.delete(image);
        assertTrue(read(tag).isEmpty());
        assertNotNull(tag.getUid());
        NfcReader.getInstance().connectCard();
        assertNull(NfcReader.getInstance().getTag());

        TestSupport.placeTag("ntag215", "direct");
        connect();
        // Wraps a real connection so each block read returns only 2 bytes, and the read must then
        // yield no blocks rather than keep short ones.
        NfcTag shortReads = new NfcTag(TerminalFactory.getDefault().terminals().list().get(0).connect("*")) {
            @Override
            public byte[] readBlock(byte blockAddress) {
                byte[] data = super.readBlock(blockAddress);
                return data == null ? null : Arrays.copyOf(data, 2);
            }
        };
        shortReads.loadTechInfo();
        assertEquals("kTechNTAG215", shortReads.getTech());
        assertTrue(read(shortReads).isEmpty());
    }

    @Test
    void macOsVersionOfThreePartsChoosesThePcscFramework() {
        // The real values are restored in the finally block so later tests see the actual system.
        String name = System.getProperty("os.name"), version = System.getProperty("os.version");
        System.setProperty("os.name", "Mac OS X");
        System.setProperty("os.version", "13.6.1");
        try {
            // reload reads the faked name and a three-part version and must set the PC/SC
            // framework path, which is cleared afterwards so it does not leak into other tests.
            NfcReader.getInstance().reload();
            assertEquals("/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC", System.getProperty("sun.security.smartcardio.library"));
        } finally {
            System.setProperty("os.name", name);
            System.setProperty("os.version", version);
            System.clearProperty("sun.security.smartcardio.library");
        }
    }
}
