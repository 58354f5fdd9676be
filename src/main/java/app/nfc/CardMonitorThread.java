/*
 * Polls the selected reader every 500 ms and reports card arrival and removal to an NfcListener on
 * the JavaFX thread. While a card is present it reconnects through NfcReader on each poll, but
 * notifies only when the UID-plus-ATR key differs from the last one reported. Once the reader is
 * empty it disconnects and sends one removal event. Interrupting the thread disconnects the card
 * and ends the loop.
 */
package app.nfc;

import javafx.application.Platform;

import util.ByteUtils;
import util.ErrorLog;

/**
 * Card monitor
 */
public class CardMonitorThread extends Thread {

    private NfcReader terminalHelper;
    private NfcTag currentCard = null;
    /**
     * Hex UID followed by hex ATR of the last reported card; empty means no card is reported, and
     * this gates the removal event.
     */
    private String lastCardId = "";
    private NfcListener listener;
    private boolean running = true;

    public CardMonitorThread(NfcReader cardTerminalHelper, NfcListener nfcListener) {
        terminalHelper = cardTerminalHelper;
        listener = nfcListener;
    }

    @Override
    public void interrupt() {
        try {
            terminalHelper.disconnectCard();
        } finally {
            super.interrupt();
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                Thread.sleep(500);

                if (terminalHelper.isCardPresent()) {
                    NfcTag nfcCard = terminalHelper.connectCard();

                    if (nfcCard != null && nfcCard.getRecoverStatus() == NfcTag.RecoverStatus.OK) {
                        String cardID = ByteUtils.toHex(nfcCard.getUid());
                        String cardATR = ByteUtils.toHex(nfcCard.getAtr());

                        // A card whose UID reads empty is never reported. The same card left on
                        // the reader yields the same key on later polls, so no further event
                        // fires; a different card or ATR triggers loadTechInfo and a new
                        // detection.
                        if (!cardID.isEmpty() && !lastCardId.equals(cardID + cardATR)) {
                            nfcCard.loadTechInfo();

                            lastCardId = cardID + cardATR;
                            currentCard = nfcCard;

                            Platform.runLater(() -> listener.onCardDetected(nfcCard));
                        }
                    }
                } else {
                    // Only the first empty poll after a reported card clears the key and fires a
                    // removal; later empty polls do nothing.
                    if (!lastCardId.isEmpty()) {
                        lastCardId = "";
                        terminalHelper.disconnectCard();

                        Platform.runLater(() -> listener.onCardRemoved(currentCard));
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt that arrives outside sleep still ends the loop, because the pending
                // flag makes the next sleep throw at once. Other exceptions are only logged, and
                // polling continues.
                running = false;
            } catch (Exception e) {
                ErrorLog.logError(e);
            }
        }
    }
}
