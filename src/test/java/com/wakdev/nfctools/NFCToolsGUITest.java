/*
 * Tests the main window and the card monitor against an emulated reader. The first test hides the
 * tag image by renaming it, opens the window, then moves the image back and later deletes it,
 * polling the #tagInfo label until the UID appears and then disappears; the second checks that an
 * interrupted CardMonitorThread stops.
 */
package com.wakdev.nfctools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import app.nfc.CardMonitorThread;
import app.nfc.NfcReader;
import i18n.Messages;
import support.TestSupport;

class NFCToolsGUITest {

    private static String waitForTagInfo(Label tagInfo, boolean shown) throws Exception {
        // Polls up to 100 times at 100 ms, about 10 seconds, reading the label on the FX thread
        // each time and returning its text once the UID's presence matches shown.
        for (int i = 0; i < 100; i++) {
            String text = TestSupport.onFx(tagInfo::getText);
            if (text.contains("04A1B2C3D4E5F6") == shown) {
                return text;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Tag information not " + (shown ? "shown" : "cleared"));
    }

    @Test
    void placedTagIsShownAndClearedOnRemoval() throws Exception {
        Path tag = TestSupport.placeTag("ntag215", "acr122");
        // With the image renamed to ".off" no tag is present when the window starts, so moving it
        // back acts as placing the tag.
        Path image = Files.move(tag, tag.resolveSibling(tag.getFileName() + ".off"), StandardCopyOption.REPLACE_EXISTING);
        Label tagInfo = TestSupport.onFx(() -> {
            Stage stage = new Stage();
            new NFCToolsGUI().start(stage);
            assertEquals(NFCToolsGUI.APP_TITLE, stage.getTitle());
            return (Label) stage.getScene().lookup("#tagInfo");
        });

        Files.move(image, tag);
        assertTrue(waitForTagInfo(tagInfo, true).contains("NXP - NTAG215"));
        Files.delete(tag);
        // Once the tag is gone the label falls back to the no-tag message.
        assertEquals(Messages.get("tag_none"), waitForTagInfo(tagInfo, false));
    }

    @Test
    void monitorEndsWhenInterrupted() throws Exception {
        TestSupport.placeTag("ntag215", "acr122");
        NfcReader reader = NfcReader.getInstance();
        reader.selectTerminal(0);
        CardMonitorThread monitor = new CardMonitorThread(reader, TestSupport.onFx(NFCToolsGUI::new));
        monitor.start();
        monitor.interrupt();
        // Waits at most 5 seconds, so a monitor that ignored the interrupt would still be alive
        // and fail the check.
        monitor.join(5000);
        assertFalse(monitor.isAlive());
    }
}
