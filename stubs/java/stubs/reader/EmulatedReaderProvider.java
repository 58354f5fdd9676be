package stubs.reader;

import java.io.File;
import java.security.Provider;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/**
 * STAND-IN for a PC/SC reader (a device these machines lack): a javax.smartcardio provider with
 * one emulated terminal, chosen by JVM settings alone (see stubs/emulated-reader.security).
 * System properties:
 * - emulated.reader.kind: "acr122" (default), an ACS ACR122U whose direct transmit reaches a PN532;
 *   "direct", a reader whose direct transmit hands the tag command to the tag as it is; or
 *   "springcard", "omnikey", "utrust", readers that pass tag commands through in their own frames
 *   (SpringCard ENCAPSULATE, HID OMNIKEY generic session, Identiv uTrust Traverse);
 * - emulated.reader.tag: the tag image file (stubs/tags); the tag is on the reader while it exists.
 */
public class EmulatedReaderProvider extends Provider {

    public EmulatedReaderProvider() {
        super("EmulatedReader", "1.0", "Emulated PC/SC reader (stand-in)");
        put("TerminalFactory.Emulated", Factory.class.getName());
    }

    /** Reader kind: the terminal name PC/SC reports and the instruction byte of its pass-through frame. */
    enum Kind {
        ACR122("ACS ACR122U PICC Interface 00 00", 0x00),
        DIRECT("Emulated Contactless Reader 00 00", 0x00),
        SPRINGCARD("SpringCard Prox'N'Roll 00 00", 0xFE),
        OMNIKEY("HID Global OMNIKEY 5022 Smart Card Reader 00 00", 0xA0),
        UTRUST("Identiv uTrust 3700 F Contactless Reader 00 00", 0xFD);

        final String terminalName;
        final int passThroughIns;

        Kind(String terminalName, int passThroughIns) {
            this.terminalName = terminalName;
            this.passThroughIns = passThroughIns;
        }
    }

    static Kind kind() {
        String name = System.getProperty("emulated.reader.kind", "");
        return Arrays.stream(Kind.values()).filter(k -> k.name().equalsIgnoreCase(name)).findFirst().orElse(Kind.ACR122);
    }

    static File tagFile() {
        String path = System.getProperty("emulated.reader.tag");
        return path == null ? null : new File(path);
    }

    static boolean isTagPresent() {
        File file = tagFile();
        return file != null && file.exists();
    }

    public static class Factory extends TerminalFactorySpi {

        public Factory(Object parameter) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new Terminals();
        }
    }

    static class Terminals extends CardTerminals {

        private final Terminal terminal = new Terminal();

        @Override
        public List<CardTerminal> list(State state) {
            boolean present = isTagPresent();
            // CARD_INSERTION counts here as CARD_PRESENT; in javax.smartcardio it lists terminals
            // where an insertion was seen at the latest waitForChange.
            boolean listed = state == State.ALL || (present == (state == State.CARD_PRESENT || state == State.CARD_INSERTION));
            return listed ? Collections.singletonList(terminal) : Collections.emptyList();
        }

        @Override
        public boolean waitForChange(long timeout) throws CardException {
            return terminal.waitFor(!isTagPresent(), timeout);
        }
    }

    static class Terminal extends CardTerminal {

        @Override
        public String getName() {
            return kind().terminalName;
        }

        @Override
        public Card connect(String protocol) throws CardException {
            if (!isTagPresent()) {
                throw new CardNotPresentException("No tag on the emulated reader");
            }
            return new EmulatedTag(tagFile());
        }

        @Override
        public boolean isCardPresent() {
            return isTagPresent();
        }

        @Override
        public boolean waitForCardPresent(long timeout) throws CardException {
            return waitFor(true, timeout);
        }

        @Override
        public boolean waitForCardAbsent(long timeout) throws CardException {
            return waitFor(false, timeout);
        }

        /**
         * A negative timeout is not rejected here; the javax.smartcardio wait methods throw
         * IllegalArgumentException for it.
         */
        boolean waitFor(boolean present, long timeout) throws CardException {
            long end = System.currentTimeMillis() + timeout;
            while (isTagPresent() != present) {
                if (timeout != 0 && System.currentTimeMillis() >= end) {
                    return false;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new CardException(e);
                }
            }
            return true;
        }
    }
}
