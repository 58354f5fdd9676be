/*
 * Builds the main window and wires the reader, the current tag and the record list together.
 * Choosing a reader starts one daemon CardMonitorThread. Its detect and remove callbacks set or
 * clear the tag field, and every tag button checks that field first through hasTag. Records are
 * kept as maps in an observable list that the dialogs fill and that JSON files save or replace.
 * writeRecords turns them into one NDEF message, checks it against the tag's capacity and starts
 * an asynchronous write. Results of reads, writes, erases, password changes and the version check
 * come back through the listener methods, which update the memory list, tag info or status line.
 */
package com.wakdev.nfctools;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.smartcardio.CardTerminal;

import api.ApiListener;
import api.VersionChecker;
import app.nfc.CardMonitorThread;
import app.nfc.NfcListener;
import app.nfc.NfcReader;
import app.nfc.NfcTag;
import app.nfc.TagListener;
import com.wakdev.libs.api.models.UpdateObject;
import dalnenix.convert.RecordJson;
import dalnenix.ui.ApduDialogs;
import dalnenix.ui.RecordDialogs;
import i18n.Messages;
import nfc.ndef.NDEFMessage;
import nfc.ndef.NdefRecord;
import nfc.tech.NfcTechLookup;
import prefs.AppSettings;
import util.ByteUtils;
import util.ErrorLog;
import util.Icons;

/**
 * The main window: reader choice, tag information, memory, records and the tag operations.
 */
public class NFCToolsGUI extends Application implements NfcListener, TagListener, ApiListener {

    public static final String APP_TITLE = "NFC Tools";

    /**
     * Holds terminal names in the order getTerminals returned them, so the selected index is also
     * the terminal index passed to NfcReader.selectTerminal.
     */
    private final ChoiceBox<String> readerChoice = new ChoiceBox<>();
    private final Label tagInfo = new Label();
    private final Label statusLine = new Label();
    private final ListView<String> memoryList = new ListView<>();
    /**
     * One map per record, as the record dialogs build it. This class reads its kRecordSelection
     * type, kRecordDescription text and kRecordObject NdefRecord. recordList is backed by this
     * list, so add, set, remove and setAll redraw it directly.
     */
    private final ObservableList<HashMap<String, Object>> records = FXCollections.observableArrayList();
    private final ListView<HashMap<String, Object>> recordList = new ListView<>(records);

    /**
     * Owner of the record dialogs and the update alert, and parent of the file choosers.
     */
    private Stage stage;
    /**
     * Created at the first successful reader selection and kept afterwards.
     */
    private CardMonitorThread monitor;
    /**
     * Tag now on the reader, set by onCardDetected and cleared by onCardRemoved; null means no
     * tag.
     */
    private NfcTag tag;

    public static void main(String[] args) {
        // AWT serves only SwingWorker's event thread here; a displayed AWT toolkit beside JavaFX's
        // GTK races it for the X error handler and can crash the JVM.
        System.setProperty("java.awt.headless", "true");
        launch(args);
    }

    /**
     * The first reader is selected only at the end, after the stage is shown, so the selection
     * listener registered below runs selectReader and starts the monitor with the window already
     * up.
     */
    @Override
    public void start(Stage primaryStage) {
        stage = primaryStage;
        stage.setTitle(Messages.get("app_title"));
        tagInfo.setId("tagInfo");
        tagInfo.setMinHeight(Region.USE_PREF_SIZE);
        tagInfo.setText(Messages.get("tag_none"));

        // Readers
        NfcReader reader = NfcReader.getInstance();
        List<CardTerminal> terminals = reader.getTerminals();
        // A reader status other than OK adds no names, so no reader is selected at the end of
        // start and no monitor starts.
        if (reader.getStatus() != NfcReader.TerminalStatus.OK) {
            statusLine.setText(Messages.get("reader_error") + " " + reader.getStatus());
        } else if (terminals == null || terminals.isEmpty()) {
            statusLine.setText(Messages.get("reader_none"));
        } else {
            for (CardTerminal terminal : terminals) {
                readerChoice.getItems().add(terminal.getName());
            }
        }
        // Clearing the selection reports index -1, which selectReader ignores.
        readerChoice.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> selectReader(newValue.intValue()));

        // Records
        recordList.setCellFactory(list -> new ListCell<HashMap<String, Object>>() {
            @Override
            protected void updateItem(HashMap<String, Object> item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so an empty or null row must drop its graphic or it would keep
                // showing an earlier record.
                if (empty || item == null) {
                    setGraphic(null);
                } else {
                    RecordDialogs.RecordType type = (RecordDialogs.RecordType) item.get("kRecordSelection");
                    setGraphic(new HBox(10, RecordDialogs.iconFor(type), RecordDialogs.describe(type, (String) item.get("kRecordDescription"))));
                }
            }
        });
        MenuButton addButton = new MenuButton(Messages.get("button_add_record"));
        for (RecordDialogs.RecordType type : RecordDialogs.RecordType.values()) {
            // ANDROID_APP uses the key record_title_app; every other type appends its enum name in
            // lower case to record_title_.
            String titleKey = "record_title_" + (type == RecordDialogs.RecordType.ANDROID_APP ? "app" : type.name().toLowerCase());
            MenuItem item = new MenuItem(Messages.get(titleKey), RecordDialogs.iconFor(type));
            // Index -1 makes editRecord append the new record.
            item.setOnAction(event -> editRecord(RecordDialogs.createDialog(type), -1));
            addButton.getItems().add(item);
        }
        Button editButton = button("button_edit_record", () -> {
            int index = recordList.getSelectionModel().getSelectedIndex();
            if (index >= 0) {
                HashMap<String, Object> map = records.get(index);
                // The dialog opens prefilled from the stored map, and its result replaces the
                // record at the same index; with no selection nothing happens.
                editRecord(RecordDialogs.createDialogWithValues((RecordDialogs.RecordType) map.get("kRecordSelection"), map), index);
            }
        });
        Button removeButton = button("button_remove_record", () -> {
            int index = recordList.getSelectionModel().getSelectedIndex();
            if (index >= 0) {
                records.remove(index);
            }
        });
        Button saveButton = button("button_save_records", this::saveRecords);
        Button openButton = button("button_open_records", this::openRecords);
        Button writeButton = button("button_write", this::writeRecords);

        // Tag operations
        Button readButton = button("button_read", () -> {
            if (hasTag()) {
                // The outcome arrives in onReadComplete, which fills the memory list.
                tag.readAsync(this);
            }
        });
        Button eraseButton = button("button_erase", () -> {
            if (hasTag()) {
                tag.eraseAsync(this);
            }
        });
        Button setPasswordButton = button("button_set_password", () -> {
            if (hasTag()) {
                // Setting passes null second and the new password third; removing below passes the
                // entered password second and null third. A cancelled dialog yields an empty
                // Optional and starts nothing.
                ApduDialogs.createSetPasswordDialog().showAndWait().ifPresent(password -> tag.setPasswordAsync(this, null, password));
            }
        });
        Button removePasswordButton = button("button_remove_password", () -> {
            if (hasTag()) {
                ApduDialogs.createUnsetPasswordDialog().showAndWait().ifPresent(password -> tag.setPasswordAsync(this, password, null));
            }
        });
        Button advancedButton = button("button_advanced", () -> ApduDialogs.createApduStage().show());

        TabPane tabs = new TabPane(
                new Tab(Messages.get("tab_read"), new BorderPane(memoryList, readButton, null, null, null)),
                new Tab(Messages.get("tab_write"), new BorderPane(recordList, new FlowPane(10, 10, addButton, editButton, removeButton, openButton, saveButton, writeButton), null, null, null)),
                new Tab(Messages.get("tab_other"), new VBox(10, eraseButton, setPasswordButton, removePasswordButton, advancedButton)));
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        VBox root = new VBox(10, new HBox(10, new Label(Messages.get("reader_label")), readerChoice), tagInfo, tabs, statusLine);
        root.setPadding(new Insets(10));
        stage.setScene(new Scene(root, 720, 640));
        stage.show();

        // Selecting index 0 fires the listener above, which calls selectReader(0).
        if (!readerChoice.getItems().isEmpty()) {
            readerChoice.getSelectionModel().select(0);
        }
        // The answer comes back through onApiResult or onApiError.
        new VersionChecker(this).checkVersion();
    }

    private Button button(String key, Runnable action) {
        Button button = new Button(Messages.get(key));
        button.setOnAction(event -> action.run());
        return button;
    }

    /**
     * Does nothing when index is negative or selectTerminal refuses it, leaving the status line
     * unchanged. Only the first success creates and starts the monitor; later ones switch
     * NfcReader's terminal and keep the running monitor.
     */
    private void selectReader(int index) {
        NfcReader reader = NfcReader.getInstance();
        if (index >= 0 && reader.selectTerminal(index)) {
            if (monitor == null) {
                monitor = new CardMonitorThread(reader, this);
                // The monitor never ends by itself; it must not keep the program alive.
                monitor.setDaemon(true);
                monitor.start();
            }
            statusLine.setText(Messages.get("reader_selected") + " " + reader.getTerminalName());
        }
    }

    /**
     * Also writes tag_none to the status line when no tag is present, so callers only need to
     * return.
     */
    private boolean hasTag() {
        if (tag == null) {
            statusLine.setText(Messages.get("tag_none"));
        }
        return tag != null;
    }

    /**
     * showAndWait blocks until the dialog closes; a cancelled dialog leaves records unchanged. A
     * negative index appends the result; any other index replaces the record there.
     */
    private void editRecord(Dialog<HashMap<String, Object>> dialog, int index) {
        dialog.initOwner(stage);
        dialog.showAndWait().ifPresent(map -> {
            if (index < 0) {
                records.add(map);
            } else {
                records.set(index, map);
            }
        });
    }

    /**
     * Records go into the message in list order, and an empty list is not refused here. The tag's
     * prefix is set before encode, so the length passed to checkCapacity includes it. A result
     * other than OK is shown through write_check_ plus its enum name, and nothing is written.
     */
    private void writeRecords() {
        if (!hasTag()) {
            return;
        }
        NDEFMessage message = new NDEFMessage();
        for (HashMap<String, Object> map : records) {
            message.addRecord((NdefRecord) map.get("kRecordObject"));
        }
        message.setPrefix(tag.getNdefPrefixBytes());
        byte[] data = message.encode();
        NfcTag.WriteCheckResult result = tag.checkCapacity(data.length);
        if (result == NfcTag.WriteCheckResult.OK) {
            tag.writeAsync(this, data);
        } else {
            statusLine.setText(Messages.get("write_check_" + result.name()));
        }
    }

    private FileChooser recordFileChooser(String titleKey) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.get(titleKey));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON", "*.json"));
        return fileChooser;
    }

    private void saveRecords() {
        // A cancelled chooser returns null and nothing is saved.
        File file = recordFileChooser("file_chooser_save_title").showSaveDialog(stage);
        if (file != null) {
            try {
                // Writes a copy of the list as JSON, replacing any existing file; any failure is
                // logged and shown as file_error.
                Files.writeString(file.toPath(), RecordJson.toJson(new ArrayList<>(records)));
            } catch (Exception e) {
                ErrorLog.logError(e);
                statusLine.setText(Messages.get("file_error"));
            }
        }
    }

    private void openRecords() {
        File file = recordFileChooser("file_chooser_open_title").showOpenDialog(stage);
        if (file != null) {
            try {
                // setAll runs only after the file is read and parsed, so a failing file leaves the
                // current records as they were.
                records.setAll(RecordJson.fromJson(Files.readString(file.toPath())));
            } catch (Exception e) {
                ErrorLog.logError(e);
                statusLine.setText(Messages.get("file_error"));
            }
        }
    }

    // NfcListener

    @Override
    public void onCardDetected(NfcTag nfcTag) {
        // Rows of the previous tag are cleared and come back only after a read.
        tag = nfcTag;
        memoryList.getItems().clear();
        tagInfo.setText(Messages.get("tag_uid") + " " + ByteUtils.toHex(tag.getUid())
                + "\n" + Messages.get("tag_atr") + " " + ByteUtils.toHex(tag.getAtr())
                + "\n" + Messages.get("tag_protocol") + " " + tag.getProtocol()
                + "\n" + Messages.get("tag_tech") + " " + tag.getTechName()
                + "\n" + Messages.get("tag_type") + " " + tag.getTechType()
                + "\n" + Messages.get("tag_memory") + " " + tag.getMemorySize());
    }

    @Override
    public void onCardRemoved(NfcTag nfcTag) {
        tag = null;
        memoryList.getItems().clear();
        tagInfo.setText(Messages.get("tag_none"));
    }

    // TagListener

    @Override
    public void onReadComplete(NfcTag nfcTag) {
        // Blocks are joined into one array so the access lookup can see lock and configuration
        // bytes outside the row's own block.
        ArrayList<byte[]> blocks = nfcTag.getMemoryBlocks();
        byte[] memory = new byte[0];
        for (byte[] block : blocks) {
            memory = ByteUtils.concat(memory, block);
        }
        HashMap<Integer, String> titles = NfcTechLookup.getSectorTitles(nfcTag);
        memoryList.getItems().clear();
        // Each row shows the block index as two hex digits (block 10 shows as 0A), the block
        // bytes, the text for access_ plus its access code, and the sector title or nothing.
        for (int address = 0; address < blocks.size(); address++) {
            memoryList.getItems().add(String.format("%02X  %s  %s  %s", address, ByteUtils.toHex(blocks.get(address)),
                    Messages.get("access_" + NfcTechLookup.getSectorValue(nfcTag, memory, address)), titles.getOrDefault(address, "")));
        }
        // The protection state is named through password_status_ plus its enum name.
        statusLine.setText(Messages.get("read_complete") + " " + Messages.get("password_status_" + nfcTag.getProtectionStatus().name()));
    }

    /**
     * This and each result callback below only replace the status line with their message.
     */
    @Override
    public void onWriteSuccess(NfcTag nfcTag) {
        statusLine.setText(Messages.get("write_success"));
    }

    @Override
    public void onWriteError(NfcTag nfcTag) {
        statusLine.setText(Messages.get("write_error"));
    }

    @Override
    public void onEraseSuccess(NfcTag nfcTag) {
        statusLine.setText(Messages.get("erase_success"));
    }

    @Override
    public void onEraseError(NfcTag nfcTag) {
        statusLine.setText(Messages.get("erase_error"));
    }

    @Override
    public void onPasswordChanged(NfcTag nfcTag) {
        statusLine.setText(Messages.get("password_changed"));
    }

    @Override
    public void onPasswordChangeError(NfcTag nfcTag) {
        statusLine.setText(Messages.get("password_change_error"));
    }

    @Override
    public void onPasswordRemoved(NfcTag nfcTag) {
        statusLine.setText(Messages.get("password_removed"));
    }

    @Override
    public void onPasswordRemoveError(NfcTag nfcTag) {
        statusLine.setText(Messages.get("password_remove_error"));
    }

    // ApiListener

    @Override
    public void onApiResult(String action, Object result) {
        // The action name is not checked. Only an UpdateObject with haveUpdate set opens the
        // alert; any other result, including one that is not an UpdateObject, reports update_none.
        if (result instanceof UpdateObject && ((UpdateObject) result).haveUpdate) {
            Hyperlink link = new Hyperlink(AppSettings.UPDATE_URL);
            // Clicking the link hands the update address to Icons.openLink.
            link.setOnAction(event -> Icons.openLink(AppSettings.UPDATE_URL));
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.initOwner(stage);
            alert.setTitle(Messages.get("app_title"));
            alert.setHeaderText(Messages.get("update_available") + " " + ((UpdateObject) result).version);
            alert.getDialogPane().setContent(link);
            // show rather than showAndWait, so the main window stays usable while the alert is
            // open.
            alert.show();
        } else {
            statusLine.setText(Messages.get("update_none"));
        }
    }

    @Override
    public void onApiError(String action, Object error) {
        statusLine.setText(Messages.get("update_error"));
    }
}
