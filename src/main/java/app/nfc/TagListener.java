package app.nfc;

/**
 * Told, on the JavaFX thread, how the asynchronous tag operations of NfcTag ended.
 */
public interface TagListener {

    /**
     * Only a read has no error callback; every other operation ends in exactly one of its pair.
     */
    void onReadComplete(NfcTag tag);

    void onWriteSuccess(NfcTag tag);

    void onWriteError(NfcTag tag);

    void onEraseSuccess(NfcTag tag);

    void onEraseError(NfcTag tag);

    void onPasswordChanged(NfcTag tag);

    void onPasswordChangeError(NfcTag tag);

    void onPasswordRemoved(NfcTag tag);

    void onPasswordRemoveError(NfcTag tag);
}
