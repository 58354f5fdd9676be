/*
 * Checks the AppSettings singleton's preference store and the clipboard helper.
 */
package prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javafx.scene.input.Clipboard;

import org.junit.jupiter.api.Test;

import i18n.Messages;
import support.TestSupport;
import util.ClipboardUtil;

class AppSettingsTest {

    @Test
    void preferencesAreStoredReadRemovedAndCleared() {
        AppSettings settings = AppSettings.getInstance();
        settings.setPreference("kTest1", "one");
        settings.setPreference("kTest2", "two");
        assertEquals("one", settings.getPreference("kTest1"));
        settings.removePreference("kTest1");
        assertNull(settings.getPreference("kTest1"));
        settings.clearPreferences();
        assertNull(settings.getPreference("kTest2"));
        // Clearing removes every stored preference, after which the language reads back as the
        // first entry of Messages.LANGUAGES.
        assertEquals(Messages.LANGUAGES[0], settings.getLanguage());
    }

    @Test
    void copiedTextIsOnTheClipboard() throws Exception {
        // The copy and the read both run on the JavaFX thread through onFx, and the string comes
        // back to the test thread for the check.
        String copied = TestSupport.onFx(() -> {
            ClipboardUtil.copyText("NFC text", false);
            return Clipboard.getSystemClipboard().getString();
        });
        assertEquals("NFC text", copied);
    }
}
