package dalnenix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

import dalnenix.convert.RecordJson;
import nfc.ndef.NDEFMessage;
import nfc.ndef.NdefRecord;
import records.TextRecords;
import support.TestSupport;
import util.ByteUtils;

/**
 * The record dialogs as the window uses them: fields typed in, then OK.
 */
class RecordDialogsTest {

    private static ButtonType okButton(Dialog<?> dialog) {
        return dialog.getDialogPane().getButtonTypes().stream()
                .filter(type -> type.getButtonData() == ButtonBar.ButtonData.OK_DONE).findFirst().get();
    }

    private static boolean okDisabled(Dialog<?> dialog) {
        return dialog.getDialogPane().lookupButton(okButton(dialog)).isDisable();
    }

    // Types the texts into the dialog's text fields, in their order
    private static Dialog<HashMap<String, Object>> fill(RecordDialogs.RecordType type, String... texts) {
        Dialog<HashMap<String, Object>> dialog = RecordDialogs.createDialog(type);
        List<TextInputControl> fields = new ArrayList<>();
        dialog.getDialogPane().getContent().lookupAll("*").forEach(node -> {
            if (node instanceof TextInputControl) {
                fields.add((TextInputControl) node);
            }
        });
        for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
        }
        return dialog;
    }

    private static HashMap<String, Object> ok(Dialog<HashMap<String, Object>> dialog) {
        return dialog.getResultConverter().call(okButton(dialog));
    }

    private static NdefRecord record(RecordDialogs.RecordType type, String... texts) {
        return (NdefRecord) ok(fill(type, texts)).get("kRecordObject");
    }

    @Test
    void messageOfTextUriAndWifiRecordsIsEncodedByteForByte() throws Exception {
        NDEFMessage message = TestSupport.onFx(() -> {
            NDEFMessage ndef = new NDEFMessage();
            ndef.addRecord(record(RecordDialogs.RecordType.TEXT, "Hi"));
            ndef.addRecord(record(RecordDialogs.RecordType.URI, "example.com"));
            ndef.addRecord(record(RecordDialogs.RecordType.WIFI, "home", "secret12"));
            return ndef;
        });
        String expected = "03" + "66"
                // MB SR TNF=1, type "T", status (UTF-8, 2), "en", "Hi"
                + "91" + "01" + "05" + "54" + "02" + "656E" + "4869"
                // SR TNF=1, type "U", code 04 (https://), "example.com"
                + "11" + "01" + "0C" + "55" + "04" + "6578616D706C652E636F6D"
                // ME SR TNF=2, type "application/vnd.wfa.wsc", credential
                + "52" + "17" + "33" + "6170706C69636174696F6E2F766E642E7766612E777363"
                + "100E002F" + "1026000101" + "10450004" + "686F6D65" + "100300020001" + "100F00020001"
                + "10270008" + "7365637265743132" + "10200006FFFFFFFFFFFF"
                + "FE";
        assertEquals(expected, ByteUtils.toHex(message.encode()));

        // 255 bytes of records take the three-byte length: 0xFF alone is its marker
        NDEFMessage full = new NDEFMessage();
        full.addRecord(TextRecords.create("x".repeat(248)));
        assertTrue(ByteUtils.toHex(full.encode()).startsWith("03FF00FF" + "D101FB54"));
    }

    @Test
    void mailContactAndBluetoothPayloads() throws Exception {
        TestSupport.onFx(() -> {
            NdefRecord mail = record(RecordDialogs.RecordType.MAIL, "ann@example.com", "Hi there", "a b");
            assertEquals("\u0006ann@example.com?subject=Hi%20there&body=a%20b", new String(mail.getPayload()));
            NdefRecord contact = record(RecordDialogs.RecordType.CONTACT, "Ann", "", "", "123");
            assertEquals("text/vcard", new String(contact.getType()));
            assertEquals("BEGIN:VCARD\nVERSION:3.0\nFN:Ann\nTEL:123\nEND:VCARD", new String(contact.getPayload()));
            NdefRecord bluetooth = record(RecordDialogs.RecordType.BLUETOOTH, "aa:bb:cc:dd:ee:ff");
            assertEquals("0800FFEEDDCCBBAA", ByteUtils.toHex(bluetooth.getPayload()));
            return null;
        });
    }

    @Test
    void okButtonFollowsEachDialogsRule() throws Exception {
        TestSupport.onFx(() -> {
            assertTrue(okDisabled(fill(RecordDialogs.RecordType.TEXT)));
            assertTrue(okDisabled(fill(RecordDialogs.RecordType.TEXT, "  ")));
            assertFalse(okDisabled(fill(RecordDialogs.RecordType.TEXT, "x")));
            assertTrue(okDisabled(fill(RecordDialogs.RecordType.GEO, "48.1")));
            assertFalse(okDisabled(fill(RecordDialogs.RecordType.GEO, "48.1", "11.5")));
            assertTrue(okDisabled(fill(RecordDialogs.RecordType.CONTACT, "Ann", "Company")));
            assertFalse(okDisabled(fill(RecordDialogs.RecordType.CONTACT, "Ann", "", "", "", "ann@example.com")));
            assertTrue(okDisabled(fill(RecordDialogs.RecordType.BLUETOOTH, "AA:BB:C")));
            assertFalse(okDisabled(fill(RecordDialogs.RecordType.BLUETOOTH, "AA:BB:CC:DD:EE:FF")));
            return null;
        });
    }

    @Test
    void recordListSavedAndOpenedAgain() throws Exception {
        ArrayList<HashMap<String, Object>> list = TestSupport.onFx(() -> {
            ArrayList<HashMap<String, Object>> maps = new ArrayList<>();
            maps.add(ok(fill(RecordDialogs.RecordType.TEXT, "Hi")));
            maps.add(ok(fill(RecordDialogs.RecordType.WIFI, "home", "secret12")));
            return maps;
        });
        ArrayList<HashMap<String, Object>> opened = RecordJson.fromJson(RecordJson.toJson(list));
        assertEquals(list.size(), opened.size());
        for (int i = 0; i < list.size(); i++) {
            HashMap<String, Object> saved = new HashMap<>(list.get(i));
            HashMap<String, Object> read = new HashMap<>(opened.get(i));
            assertEquals(((NdefRecord) saved.remove("kRecordObject")).toJsonObject(), ((NdefRecord) read.remove("kRecordObject")).toJsonObject());
            assertEquals(saved, read);
        }
        assertTrue(RecordJson.fromJson("{ not a record list").isEmpty());
    }
}
