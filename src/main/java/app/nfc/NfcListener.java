package app.nfc;

/**
 * Told by CardMonitorThread, on the JavaFX thread, when a tag is placed on the reader or removed.
 */
public interface NfcListener {

    /**
     * The GUI keeps this tag as the target of every operation until onCardRemoved.
     */
    void onCardDetected(NfcTag tag);

    void onCardRemoved(NfcTag tag);
}
