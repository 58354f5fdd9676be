/*
 * Holds the PC/SC state for the app as a singleton: the terminal factory, the list of readers, the
 * reader chosen by index and the card currently connected. getInstance() builds it once and
 * initializes it. Initialization points the smartcardio provider at a PC/SC library before the
 * factory is obtained and records the outcome in a TerminalStatus. Callers select a terminal, then
 * poll isCardPresent and connectCard. The reader-family checks, derived from the terminal name,
 * steer how CardCommands frames commands.
 */
package app.nfc;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import util.ErrorLog;
import util.OsDetector;

public class NfcReader {

    public enum TerminalStatus {
        OK, ERROR_LIB, ERROR_FACTORY, ERROR_TERMINAL
    }

    // System terminal factory
    private TerminalFactory factory = null;

    // List of present Terminals
    private List<CardTerminal> terminals = null;

    // Selected CardTerminal
    private CardTerminal selectedTerminal = null;

    // Connected Card
    private Card card = null;

    // Tag of the connected card
    private NfcTag tag = null;

    // PC/SC libs paths (Unix OS)
    private static final String[] LIBRARY_PATHS = {
        "/lib/x86_64-linux-gnu/libpcsclite.so.1", // x86_64
        "/lib/i386-linux-gnu/libpcsclite.so.1", // i386
        "/usr/lib/x86_64-linux-gnu/libpcsclite.so.1", // x86_64
        "/usr/lib/i386-linux-gnu/libpcsclite.so.1", // i386
        ""
    };

    // Singleton instance
    private static NfcReader instance;

    // CardTerminal status
    private TerminalStatus status;

    private NfcReader() {
        instance = this;
    }

    /**
     * Initialization runs only when the instance is first created; reload() repeats it on the same
     * instance.
     */
    public static synchronized NfcReader getInstance() {
        if (instance == null) {
            instance = new NfcReader();
            instance.initialize();
        }
        return instance;
    }

    public void reload() {
        initialize();
    }

    public List<CardTerminal> getTerminals() {
        return terminals;
    }

    public TerminalStatus getStatus() {
        return status;
    }

    public CardTerminal getSelectedTerminal() {
        return selectedTerminal;
    }

    /**
     * Returns false, leaving the selection unchanged, when no terminals are listed or the index is
     * past the end. On success it also resets CardCommands for the new terminal.
     */
    public boolean selectTerminal(int position) {
        boolean isConnected = false;
        if (terminals != null && !terminals.isEmpty() && position < terminals.size()) {
            selectedTerminal = terminals.get(position);
            CardCommands.getInstance().connect(selectedTerminal);
            isConnected = true;
        }
        return isConnected;
    }

    public NfcTag getTag() {
        return tag;
    }

    public boolean isCardPresent() {
        if (selectedTerminal != null) {
            try {
                return selectedTerminal.isCardPresent();
            } catch (CardException e) {
                ErrorLog.logError(e);
                return false;
            }
        }
        return false;
    }

    /**
     * tag is cleared even when no card is held. disconnect(false) releases the card without
     * resetting it, and the card field keeps the old object.
     */
    public void disconnectCard() {
        tag = null;
        if (card != null) {
            try {
                card.disconnect(false);
            } catch (CardException e) {
                ErrorLog.logError(e);
            }
        }
    }

    /**
     * Returns null, and clears tag, when initialization failed, no card is present or connecting
     * throws. "*" lets the terminal use any protocol the card supports.
     */
    public NfcTag connectCard() {
        NfcTag mNFCCard = null;
        if (status == TerminalStatus.OK) {
            try {
                if (selectedTerminal.isCardPresent()) {
                    card = selectedTerminal.connect("*");
                    if (card != null) {
                        mNFCCard = new NfcTag(card);
                    }
                }
            } catch (CardException e) {
                ErrorLog.logError(e);
            }

        }
        tag = mNFCCard;
        return mNFCCard;
    }

    public String getTerminalName() {
        String name = null;
        if (selectedTerminal != null) {
            name = selectedTerminal.getName();
            if (name != null && !name.isEmpty()) {
                // Keep the first group of the last match: the name without PC/SC's trailing slot numbers
                Pattern pattern = Pattern.compile("^(.*?)(\\s+\\d+)*$");
                Matcher matcher = pattern.matcher(name);
                while (matcher.find()) {
                    name = matcher.group(1);
                }
            }
        }
        return name;
    }

    /**
     * These are case-insensitive substring tests on the trimmed name, recomputed from the selected
     * terminal on every call, so they return false before a terminal is selected.
     */
    public boolean isUtrust() {
        String terminalName = getTerminalName();
        return (terminalName != null && terminalName.toLowerCase().contains("utrust"));
    }

    public boolean isSpringcard() {
        String terminalName = getTerminalName();
        return (terminalName != null && terminalName.toLowerCase().contains("springcard"));
    }

    public boolean isOmnikey() {
        String terminalName = getTerminalName();
        return (terminalName != null && terminalName.toLowerCase().contains("omnikey"));
    }

    /**
     * True exactly when the selected terminal's name contains "omnikey".
     */
    public boolean isResetRequired() {
        return isOmnikey();
    }

    /**
     * Status starts as OK and is replaced by the failure found. If listing terminals throws,
     * terminals keeps whatever it held before, which is null on the first run.
     */
    private void initialize() {
        status = TerminalStatus.OK;

        loadNativeLibrary();

        factory = TerminalFactory.getDefault();
        if (factory == null) {
            status = TerminalStatus.ERROR_FACTORY;
        } else {
            try {
                terminals = factory.terminals().list();
            } catch (Exception e) {
                ErrorLog.logError(e);
                status = TerminalStatus.ERROR_TERMINAL;
            }
        }
    }

    /**
     * initialize() calls this before TerminalFactory.getDefault(), so the provider can load the
     * chosen library. The first existing path in the list wins.
     */
    private void loadNativeLibrary() {
        for (String path : LIBRARY_PATHS) { // Unix OS paths
            File libFile = new File(path);
            if (libFile.exists()) {
                System.setProperty("sun.security.smartcardio.library", libFile.getAbsolutePath());
                break;
            }
        }
        if (OsDetector.getOperatingSystem() == OsDetector.OsType.MAC) {
            try {
                String osVersion = System.getProperty("os.version");
                // Major and minor only: "13.6.1" is read as 13.6
                double macVersion = Double.parseDouble(osVersion.replaceFirst("^(\\d+(\\.\\d+)?).*", "$1"));
                // Example: "11.2" reads as 11.2 and switches to the system PCSC framework;
                // "10.15.7" reads as 10.15 and keeps any path chosen above.
                if (macVersion >= 10.16) {
                    System.setProperty("sun.security.smartcardio.library", "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC");
                }
            } catch (Exception e) {
                ErrorLog.logError(e);
            }
        }
    }
}
