package stubs.reader;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * STAND-IN for a tag on the emulated reader: one connection (Card) and its channel. It carries out
 * on the tag image what the chip and the reader do: PC/SC part 3 storage card pseudo-APDUs, the
 * reader's pass-through frame (ACR122U PN532, plain direct transmit, SpringCard ENCAPSULATE, OMNIKEY
 * generic session or uTrust Traverse), the NTAG commands GET_VERSION, READ, WRITE and PWD_AUTH, and
 * MIFARE Classic key authentication. Writes go back to the image, replacing it in one step.
 * Password protection (AUTH0, PROT) takes effect when the tag is next connected.
 *
 * Image file: lines of hex bytes (the memory from address 0), "#" comments, and one line
 * "chip NAME" with NAME one of the CHIPS below.
 */
class EmulatedTag extends Card {

    private static final byte[] OK = { (byte) 0x90, 0x00 };
    private static final byte[] FAIL = { 0x63, 0x00 };

    /** Chip name, ATR card name, GET_VERSION reply (null: none), CFG0 page (-1: none). */
    private static final List<Object[]> CHIPS = Arrays.asList(
            new Object[] { "NTAG203", new byte[] { 0x00, 0x03 }, null, -1 },
            new Object[] { "NTAG213", new byte[] { 0x00, 0x03 }, hex("0004040201000F03"), 0x29 },
            new Object[] { "NTAG215", new byte[] { 0x00, 0x03 }, hex("0004040201001103"), 0x83 },
            new Object[] { "CLASSIC1K", new byte[] { 0x00, 0x01 }, null, -1 });

    private final File file;
    private final Object[] chip;
    private final byte[] memory;
    private final boolean classic;
    private final int configPage;

    // Protection read when connected: first protected page, and reads protected too
    private final int auth0;
    private final boolean readProtected;

    private boolean passwordAuthenticated = false;
    private final byte[][] readerKeys = new byte[2][];
    private int authenticatedSector = -1;
    private boolean genericSessionOpen = false;

    EmulatedTag(File file) throws CardException {
        this.file = file;
        try {
            String chipName = null;
            StringBuilder hexText = new StringBuilder();
            for (String line : Files.readAllLines(file.toPath())) {
                line = line.trim();
                if (line.startsWith("chip ")) {
                    chipName = line.substring(5).trim();
                } else if (!line.startsWith("#")) {
                    hexText.append(line.replaceAll("\\s", ""));
                }
            }
            final String name = chipName;
            chip = CHIPS.stream().filter(c -> c[0].equals(name)).findFirst()
                    .orElseThrow(() -> new CardException("Unknown chip in tag image: " + name));
            memory = hex(hexText.toString());
        } catch (IOException e) {
            throw new CardException(e);
        }
        configPage = (Integer) chip[3];
        classic = chip[0].toString().startsWith("CLASSIC");
        auth0 = configPage < 0 ? Integer.MAX_VALUE : memory[configPage * 4 + 3] & 0xFF;
        readProtected = configPage >= 0 && (memory[(configPage + 1) * 4] & 0x80) != 0;
    }

    static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private void save() throws CardException {
        StringBuilder text = new StringBuilder("chip " + chip[0] + "\n");
        int lineLength = classic ? 16 : 4;
        for (int i = 0; i < memory.length; i++) {
            text.append(String.format("%02X", memory[i])).append((i + 1) % lineLength == 0 ? "\n" : " ");
        }
        try {
            // Beside the image, then moved over it: a connection made meanwhile reads a whole image
            Path written = Files.writeString(file.toPath().resolveSibling(file.getName() + ".writing"), text);
            Files.move(written, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new CardException(e);
        }
    }

    // Card

    @Override
    public ATR getATR() {
        // 3B 8F 80 01 80 4F 0C A0 00 00 03 06 <standard 03> <card name> 00 00 00 00 <TCK>
        byte[] atr = join(hex("3B8F8001804F0CA000000306" + "03"), join((byte[]) chip[1], new byte[5]));
        for (int i = 1; i < atr.length - 1; i++) {
            atr[atr.length - 1] ^= atr[i];
        }
        return new ATR(atr);
    }

    @Override
    public String getProtocol() {
        return "T=1";
    }

    @Override
    public CardChannel getBasicChannel() {
        return new CardChannel() {
            @Override
            public Card getCard() {
                return EmulatedTag.this;
            }

            @Override
            public int getChannelNumber() {
                return 0;
            }

            @Override
            public ResponseAPDU transmit(CommandAPDU command) throws CardException {
                if (!file.exists()) {
                    throw new CardException("The tag was removed from the emulated reader");
                }
                return new ResponseAPDU(EmulatedTag.this.transmit(command));
            }

            @Override
            public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
                byte[] bytes = new byte[command.remaining()];
                command.get(bytes);
                byte[] reply = transmit(new CommandAPDU(bytes)).getBytes();
                response.put(reply);
                return reply.length;
            }

            // Closing does nothing here; javax.smartcardio throws IllegalStateException when the
            // basic channel is closed.
            @Override
            public void close() {
            }
        };
    }

    @Override
    public CardChannel openLogicalChannel() throws CardException {
        throw new CardException("Logical channels are not supported");
    }

    @Override
    public void beginExclusive() {
    }

    @Override
    public void endExclusive() {
    }

    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        throw new CardException("Control commands are not supported");
    }

    /**
     * Does nothing here, so the card stays usable; after disconnect javax.smartcardio throws
     * IllegalStateException on further use.
     */
    @Override
    public void disconnect(boolean reset) {
    }

    // Reader

    private byte[] transmit(CommandAPDU command) throws CardException {
        byte[] data = command.getData();
        int block = command.getP2() & 0xFF;
        if (command.getCLA() != 0xFF) {
            return hex("6E00");
        }
        switch (command.getINS()) {
            case 0xCA: // GET DATA (UID)
                byte[] uid = classic ? Arrays.copyOf(memory, 4) : join(Arrays.copyOf(memory, 3), Arrays.copyOfRange(memory, 4, 8));
                return join(uid, OK);
            case 0xB0: // READ BINARY
                byte[] read = classic ? readClassic(block) : readPages(block);
                return read == null ? FAIL : join(Arrays.copyOf(read, Math.min(read.length, command.getNe())), OK);
            case 0xD6: // UPDATE BINARY
                return (classic ? writeClassic(block, data) : writePage(block, data)) ? OK : FAIL;
            case 0x82: // LOAD KEY
                if (block >= readerKeys.length || data.length != 6) {
                    return FAIL;
                }
                readerKeys[block] = data;
                return OK;
            case 0x86: // GENERAL AUTHENTICATE: 01 00 <block> <60 key A | 61 key B> <key slot>
                return authenticate(data) ? OK : FAIL;
            case 0x00: // direct transmit (ACR122U, pass-through reader)
            case 0xFE: // SpringCard ENCAPSULATE
            case 0xA0: // OMNIKEY generic session
            case 0xFD: // uTrust Traverse
                return command.getINS() == EmulatedReaderProvider.kind().passThroughIns ? passThrough(command) : hex("6D00");
            default:
                return hex("6D00");
        }
    }

    // The reader's own pass-through frame; the tag's reply, then 90 00, or FAIL when it does not answer
    private byte[] passThrough(CommandAPDU command) throws CardException {
        byte[] data = command.getData();
        switch (EmulatedReaderProvider.kind()) {
            case DIRECT:
                return tagReply(tagCommand(data), new byte[0]);
            case SPRINGCARD: // P1 01: ISO 14443-3 A frame
                return command.getP1() == 0x01 ? tagReply(tagCommand(data), new byte[0]) : FAIL;
            case UTRUST: // P2 01: standard frame
                return command.getP2() == 0x01 ? tagReply(tagCommand(data), new byte[0]) : FAIL;
            case OMNIKEY:
                if (command.getP2() == 0x07 && Arrays.equals(data, hex("010001"))) { // open the generic session
                    genericSessionOpen = true;
                    return OK;
                }
                if (command.getP2() == 0x05 && genericSessionOpen && data.length > 6 && Arrays.equals(Arrays.copyOf(data, 6), hex("0100F3000064"))) {
                    return tagReply(tagCommand(Arrays.copyOfRange(data, 6, data.length)), new byte[2]);
                }
                return FAIL;
            default:
                return pn532(data);
        }
    }

    private static byte[] tagReply(byte[] reply, byte[] prefix) {
        return reply == null ? FAIL : join(join(prefix, reply), OK);
    }

    // ACR122U: the bytes go to its PN532
    private byte[] pn532(byte[] data) throws CardException {
        if (data.length >= 2 && data[0] == (byte) 0xD4 && data[1] == 0x02) { // GetFirmwareVersion
            return join(hex("D503320106" + "07"), OK);
        }
        if (data.length >= 3 && data[0] == (byte) 0xD4 && data[1] == 0x42) { // InCommunicateThru
            byte[] reply = tagCommand(Arrays.copyOfRange(data, 2, data.length));
            return join(reply == null ? hex("D54301") : join(hex("D54300"), reply), OK);
        }
        return FAIL;
    }

    // Tag commands (NTAG); null is a NAK or no answer
    private byte[] tagCommand(byte[] command) throws CardException {
        if (classic || command.length == 0) {
            return null;
        }
        switch (command[0]) {
            case 0x60: // GET_VERSION
                return (byte[]) chip[2];
            case 0x30: // READ
                return command.length == 2 ? readPages(command[1] & 0xFF) : null;
            case (byte) 0xA2: // WRITE
                return command.length == 6 && writePage(command[1] & 0xFF, Arrays.copyOfRange(command, 2, 6)) ? new byte[0] : null;
            case 0x1B: // PWD_AUTH
                if (configPage >= 0 && command.length == 5 && Arrays.equals(Arrays.copyOfRange(command, 1, 5), page(configPage + 2))) {
                    passwordAuthenticated = true;
                    return Arrays.copyOf(page(configPage + 3), 2);
                }
                return null;
            default:
                return null;
        }
    }

    private byte[] page(int page) {
        return Arrays.copyOfRange(memory, page * 4, page * 4 + 4);
    }

    private boolean isProtected(int page, boolean write) {
        return page >= auth0 && (write || readProtected) && !passwordAuthenticated;
    }

    // READ: 4 pages from the given one, rolling over past the last; PWD and PACK read as zeros
    private byte[] readPages(int start) {
        int pageCount = memory.length / 4;
        if (start >= pageCount) {
            return null;
        }
        byte[] result = new byte[0];
        for (int i = 0; i < 4; i++) {
            int page = (start + i) % pageCount;
            if (isProtected(page, false)) {
                return null;
            }
            boolean secret = configPage >= 0 && (page == configPage + 2 || page == configPage + 3);
            result = join(result, secret ? new byte[4] : page(page));
        }
        return result;
    }

    private boolean writePage(int page, byte[] data) throws CardException {
        if (data.length != 4 || page < 2 || page >= memory.length / 4 || isProtected(page, true)) {
            return false;
        }
        // Static lock bits (bytes 10 and 11) of pages 3 to 15
        if (page < 16 && page > 2 && ((((memory[11] & 0xFF) << 8 | (memory[10] & 0xFF)) >> page) & 1) == 1) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            // Lock bytes and capability container bits can only be set
            if (page == 3 || (page == 2 && i >= 2)) {
                memory[page * 4 + i] |= data[i];
            } else if (page != 2) {
                memory[page * 4 + i] = data[i];
            }
        }
        save();
        return true;
    }

    private static int trailerBlock(int block) {
        return block | 0x03;
    }

    private boolean authenticate(byte[] data) {
        if (!classic || data.length != 5 || (data[4] & 0xFF) >= readerKeys.length || readerKeys[data[4]] == null) {
            return false;
        }
        int block = data[2] & 0xFF;
        if (block * 16 >= memory.length) {
            return false;
        }
        int keyOffset = trailerBlock(block) * 16 + (data[3] == 0x61 ? 10 : 0);
        if (Arrays.equals(Arrays.copyOfRange(memory, keyOffset, keyOffset + 6), readerKeys[data[4]])) {
            authenticatedSector = block / 4;
            return true;
        }
        authenticatedSector = -1;
        return false;
    }

    private byte[] readClassic(int block) {
        if (block * 16 >= memory.length || block / 4 != authenticatedSector) {
            return null;
        }
        byte[] result = Arrays.copyOfRange(memory, block * 16, block * 16 + 16);
        if (block == trailerBlock(block)) {
            Arrays.fill(result, 0, 6, (byte) 0); // key A reads as zeros
        }
        return result;
    }

    private boolean writeClassic(int block, byte[] data) throws CardException {
        // Sector trailer access bits are not checked here: any block of the authenticated sector
        // but block 0 can be written, unlike MIFARE Classic.
        if (data.length != 16 || block == 0 || block * 16 >= memory.length || block / 4 != authenticatedSector) {
            return false;
        }
        System.arraycopy(data, 0, memory, block * 16, 16);
        save();
        return true;
    }
}
