/*
 * Builds the APDUs sent to a PC/SC contactless reader: PC/SC pseudo-APDUs for reading, writing,
 * loading keys and authenticating. It also builds reader-specific wrappers that pass raw tag
 * commands through UTrust, SpringCard, OMNIKEY or other readers. The wrapper is chosen on each
 * call by asking the NfcReader singleton for the selected terminal's name, so a terminal must be
 * selected first for the reader-specific forms. connect() stores an escape control code and resets
 * the status words that isSuccess() compares replies against.
 */
package app.nfc;

import util.ByteUtils;
import util.OsDetector;

import java.util.Arrays;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * APDU Commands.
 */
public class CardCommands {

    /**
     * Single shared instance, also assigned by the private constructor.
     */
    private static CardCommands instance;

    public enum ReaderModel {
        UNKNOWN, ACR122
    }

    public enum KeyType {
        A, B
    }

    /**
     * Escape function number that connect() and toCommandCode() turn into a platform control code.
     */
    private static final int    ESCAPE_COMMAND = 3500;

    private static final byte CLASS_BYTE = (byte)0x90;

    private static final byte P1_DEFAULT = (byte)0x00;

    // Windows
    private static final int WINDOWS_BASE = 0x310000;

    // Other systems
    private static final int LINUX_BASE = 0x42000000;

    /**
     * Control code computed by connect(); it stays -1 until a terminal has been connected.
     */
    private int commandBase = -1;
    private ReaderModel readerModel = ReaderModel.UNKNOWN;
    /**
     * Status word pair that isSuccess() treats as success; it is 90 00 both before and after
     * connect().
     */
    private int expectedSw1 = 0x90;
    private int expectedSw2 = 0x00;

    private CardCommands() {
        instance = this;
    }

    public static synchronized CardCommands getInstance() {
        if (instance == null) {
            instance = new CardCommands();
        }
        return instance;
    }

    public void connect(CardTerminal terminal) {
        readerModel = ReaderModel.ACR122;

        // Escape command code: WINDOWS_BASE + ESCAPE_COMMAND * 4 on Windows, LINUX_BASE + ESCAPE_COMMAND elsewhere
        int base = LINUX_BASE;
        // Worked values: on Windows 0x310000 + 3500 * 4 = 0x310000 + 14000 = 0x3136B0; elsewhere
        // 0x42000000 + 3500 = 0x42000DAC.
        if (OsDetector.getOperatingSystem() == OsDetector.OsType.WINDOWS) {
            base = WINDOWS_BASE;
            base += (ESCAPE_COMMAND * 4);
        } else {
            base += ESCAPE_COMMAND;
        }
        commandBase = base;

        // Expected status words
        expectedSw1 = 0x90;
        expectedSw2 = 0x00;

    }

    public CommandAPDU emptyCommand() {
        return new CommandAPDU(new byte[] {});
    }

    public CommandAPDU readBlockCommand(byte blockNumber) {
        // READ BINARY: 0xFF 0xB0 0x00 [block number] [16 bytes]
        return new CommandAPDU(new byte[] { (byte)0xFF, (byte)0xB0, P1_DEFAULT, blockNumber, 0x10 });
    }

    public CommandAPDU readBlockExtendedCommand(byte blockNumber) {
        // READ BINARY of one 4-byte block: 0xFF 0xB0 0x00 [block number] [4 bytes]
        return new CommandAPDU(new byte[] { (byte)0xFF, (byte)0xB0, P1_DEFAULT, blockNumber, 0x04 });
    }

    /**
     * UTrust readers get an empty APDU instead of an authenticate command; other readers get
     * GENERAL AUTHENTICATE with key A, naming key slot 0.
     */
    public CommandAPDU authCommand(byte address) {
        if (NfcReader.getInstance().isUtrust()) {
            return new CommandAPDU(new byte[] {});
        }
        return authenticateCommand(address, KeyType.A);
    }

    public CommandAPDU buildKeyCommand(byte[] key) {
        return buildKeyCommandAt((byte)0x00, key);
    }

    /**
     * Lc is the key length cast to a byte, so a 6-byte key gives FF 82 00 00 06 followed by the
     * six key bytes, 11 bytes in all. buildKeyCommand stores into slot 0, the slot that
     * authenticateCommand names.
     */
    public CommandAPDU buildKeyCommandAt(byte blockNumber, byte[] key) {
        // LOAD KEY: 0xFF 0x82 0x00 [key slot] [key length] [key]
        byte[] commandData = new byte[] { (byte)0xFF, (byte)0x82, P1_DEFAULT, blockNumber, (byte)key.length };
        byte[] commandBytes = ByteUtils.concat(commandData, key);
        return new CommandAPDU(commandBytes);
    }

    public CommandAPDU authenticateCommand(byte blockNumber, KeyType keyType) {
        // 0x60 selects key A and 0x61 key B. The five data bytes are version 01, 00, the block,
        // the key type and key slot 00.
        byte keyTypeByte = 0x60;
        if (keyType == KeyType.B) {
            keyTypeByte = 0x61;
        }
        // GENERAL AUTHENTICATE: 0xFF 0x86 0x00 0x00 0x05 0x01 0x00 [block number] [key type] [key slot 0]
        return new CommandAPDU(new byte[] { (byte)0xFF, (byte)0x86, P1_DEFAULT, 0x00, 0x05, 0x01, 0x00, blockNumber, keyTypeByte, 0x00 });
    }

    /**
     * Lc is data.length as a byte: a 16-byte block gives FF D6 00 [block] 10 followed by the data,
     * 21 bytes in all.
     */
    public CommandAPDU writeBlockCommand(byte blockNumber, byte[] data) {
        // 0xFF 0xD6 0x00 [block number] [data length] [data]
        byte[] commandData = new byte[] { (byte)0xFF, (byte)0xD6, P1_DEFAULT, blockNumber, (byte)data.length };
        byte[] commandBytes = ByteUtils.concat(commandData, data);
        return new CommandAPDU(commandBytes);
    }

    public CommandAPDU writeBlockExtendedCommand(byte blockNumber, byte[] data) {
        return writeBlockCommand(blockNumber, data);
    }

    // UTrust: data is sent without the write header
    public CommandAPDU writeCommand(byte blockNumber, byte[] data) {
        if (NfcReader.getInstance().isUtrust()) {  //UTRUST
            byte[] commandBytes = ByteUtils.concat(new byte[] {}, data);
            return new CommandAPDU(commandBytes);
        } else {
            byte[] commandData = new byte[] { (byte)0xFF, (byte)0xD6, P1_DEFAULT, blockNumber, (byte)data.length };
            byte[] commandBytes = ByteUtils.concat(commandData, data);
            return new CommandAPDU(commandBytes);
        }
    }

    /**
     * Compares only the reply's SW1 and SW2 with the pair set in connect(); the response data is
     * not examined.
     */
    public boolean isSuccess(ResponseAPDU response) {
        return (response.getSW1() == expectedSw1 && response.getSW2() == expectedSw2);
    }

    public CommandAPDU buildRawCommand(byte[] rawCommand) {
        // Reader checks run in this order, so a name matching more than one family takes the first
        // matching branch. Example for GetFirmwareVersion D4 02: other readers get FF 00 00 00 02
        // D4 02. OMNIKEY gets FF A0 00 05 08 01 00 F3 00 00 64 D4 02 00, because its Lc covers the
        // six header bytes plus the command.
        if (NfcReader.getInstance().isUtrust()) { // UTRUST
            // Traverse: FF FD [FWT 08 = 100 ms] [01 = standard frame] len ...rawCommand 00
            byte[] commandBytes = ByteUtils.concat(new byte[] { (byte)0xFF, (byte)0xFD, 0x08, 0x01, (byte)rawCommand.length }, rawCommand);
            commandBytes = ByteUtils.concat(commandBytes, new byte[] { 0x00 });
            return new CommandAPDU(commandBytes);
        } else if (NfcReader.getInstance().isSpringcard()) { // SpringCard
            // ENCAPSULATE: FF FE [01 = ISO 14443-3 A frame] 00 len ...rawCommand 00
            byte[] commandBytes = ByteUtils.concat(new byte[] { (byte)0xFF, (byte)0xFE, 0x01, 0x00, (byte)rawCommand.length }, rawCommand);
            commandBytes = ByteUtils.concat(commandBytes, new byte[] { 0x00 });
            return new CommandAPDU(commandBytes);
        } else if (NfcReader.getInstance().isOmnikey()) { // OMNIKEY
            // Generic session transmit: FF A0 00 05 [6 + len] 01 00 F3 00 00 64 ...rawCommand 00
            byte[] header = { 0x01, 0x00, (byte)0xF3, 0x00, 0x00, 0x64 };
            byte[] commandBytes = ByteUtils.concat(new byte[] { (byte)0xFF, (byte)0xA0, 0x00, 0x05, (byte)(header.length + rawCommand.length) }, header);
            commandBytes = ByteUtils.concat(commandBytes, rawCommand);
            commandBytes = ByteUtils.concat(commandBytes, new byte[] { 0x00 });
            return new CommandAPDU(commandBytes);
        } else { // other readers
            // FF 00 00 00 len ...rawCommand
            byte[] commandData = new byte[] { (byte)0xFF, 0x00, 0x00, 0x00, (byte)rawCommand.length };
            byte[] commandBytes = ByteUtils.concat(commandData, rawCommand);
            return new CommandAPDU(commandBytes);
        }
    }

    public byte[] unwrapResponse(byte[] rawResponse) {
        byte[] result = rawResponse;
        // A null reply, or one of two bytes or fewer, is returned unchanged, as are all replies
        // from other readers.
        if (NfcReader.getInstance().isOmnikey()) { // OMNIKEY: drop the first two bytes
            if (rawResponse != null && rawResponse.length >= 3) {
                result = Arrays.copyOfRange(rawResponse, 2, rawResponse.length);
            }
        }
        return result;
    }

    public CommandAPDU rawHeaderCommand(byte[] rawCommand) {
        byte[] commandBytesHeader = {};
        return new CommandAPDU(commandBytesHeader);
    }

    public CommandAPDU readUidCommand() {
        // GET DATA (UID): 0xFF 0xCA 0x00 0x00 0x00
        return new CommandAPDU(new byte[] { (byte)0xFF, (byte)0xCA, 0x00, 0x00, 0x00 });
    }

    /**
     * Lc counts the two PN53x bytes D4 42 plus the command, so a 3-byte command gives FF 00 00 00
     * 05 D4 42 followed by the three bytes.
     */
    public CommandAPDU wrapRawCommand(byte[] rawCommand) {
        // PN53x InCommunicateThru by direct transmit: FF 00 00 00 [len+2] D4 42 ...rawCommand
        byte[] commandBytes = ByteUtils.concat(new byte[] { (byte)0xFF, 0x00, 0x00, 0x00, (byte)(rawCommand.length + 2), (byte)0xD4, 0x42 }, rawCommand);
        return new CommandAPDU(commandBytes);
    }

    /**
     * Goes through buildRawCommand, so the framing follows the selected reader.
     */
    public CommandAPDU getFirmwareVersionCommand() {
        // PN53x GetFirmwareVersion: D4 02
        return buildRawCommand(new byte[] { (byte)0xD4, 0x02 });
    }

    public CommandAPDU getResetCommand() {
        // OMNIKEY: open the generic session that raw commands go through
        return new CommandAPDU(new byte[] { (byte)0xFF, (byte)0xA0, 0x00, 0x07, 0x03, 0x01, 0x00, 0x01 });
    }

    public CommandAPDU blankCommand() {
        byte[] commandBytes = { };
        return new CommandAPDU(commandBytes);
    }

    /**
     * Picks the platform from os.name rather than OsDetector. On Windows the function number is
     * shifted left by two and ORed into 0x310000, so 3500 becomes 0x3136B0, the same value
     * connect() computes. Other systems OR it into 0x42000000 without shifting.
     */
    public static int toCommandCode(int command) {
        String osName = System.getProperty("os.name");
        boolean isWindows = osName.startsWith("Windows");
        if (isWindows) { // Windows
            return WINDOWS_BASE | (command << 2);
        } else { // Linux / Mac
            return LINUX_BASE | command;
        }
    }

    /**
     * Windows uses function 3500, giving 0x3136B0; other systems use function 1, giving
     * 0x42000001.
     */
    public static int defaultCommandCode() {
        String osName = System.getProperty("os.name");
        boolean isWindows = osName.startsWith("Windows");
        if (isWindows) { // Windows
            return toCommandCode(ESCAPE_COMMAND);
        } else {
            return toCommandCode(0x01);
        }
    }
}
