/*
 * Builds the JavaFX dialogs and the modal window used to type, load, save and send raw APDU
 * commands to an NFC card, plus two password entry dialogs. createApduStage connects the pieces:
 * its buttons call loadTextFile and saveTextFile for the command area, open
 * createCommandListDialog to append a preset from the parallel COMMAND_NAMES and COMMAND_APDUS
 * arrays, and send each command line through the tag from NfcReader while writing requests and
 * responses to a history area. Each dialog factory returns an unshown dialog whose result is the
 * entered or selected text on OK and null otherwise. File and card failures are logged or written
 * to the history instead of being thrown.
 */
package dalnenix.ui;

import util.ClipboardUtil;
import util.ByteUtils;
import util.ErrorLog;
import util.HexTextFormatter;
import util.Icons;
import i18n.Messages;
import app.nfc.NfcReader;
import app.nfc.NfcTag;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ApduDialogs {
    /**
     * Parallel to COMMAND_APDUS: the label at index i is shown for the command at the same index,
     * so both arrays must keep the same length and order.
     */
    public static final String[] COMMAND_NAMES = {
            "Read UID",
            "Read block 01",
            "Write block 01"
    };

    public static final String[] COMMAND_APDUS = {
            "FF:CA:00:00:00",
            "FF:B0:00:01:10",
            "FF:D6:00:01:04:FF:FF:FF:FF"
    };

    /**
     * The password is returned as typed, without trimming; trim is used only to decide whether the
     * OK button is enabled.
     */
    public static Dialog<String> createSetPasswordDialog() {
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle(Messages.get("dialog_title_set_password"));
        dialog.setHeaderText(Messages.get("dialog_header_set_password"));
        dialog.setGraphic(Icons.load("set_password.png"));

        ButtonType okButton = new ButtonType(Messages.get("dialog_ok_button"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

        GridPane grid = new GridPane();
        grid.setHgap(10.0);
        grid.setVgap(10.0);
        grid.setPadding(new Insets(20.0, 10.0, 10.0, 10.0));

        Label warningText = new Label(Messages.get("set_password_warning_text"));
        grid.add(warningText, 0, 0);

        TextField mText = new TextField();
        mText.setPrefWidth(200.0);
        mText.setPromptText(Messages.get("set_password_hint_text"));
        grid.add(new Label(Messages.get("set_password_title_text")), 0, 1);
        grid.add(mText, 0, 2);

        // Enable/Disable ok button depending on whether any text was entered.
        Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
        // The button starts disabled because the field is empty when the dialog opens, and the
        // listener below only reacts to later changes.
        okButtonNode.setDisable(true);

        mText.textProperty().addListener((observable, oldValue, newValue) -> {
            // Whitespace-only input counts as empty, so entering "   " keeps OK disabled.
            okButtonNode.setDisable(newValue.trim().isEmpty());
        });

        dialog.getDialogPane().setContent(grid);

        // Return the entered password when the ok button is clicked.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButton) {
                return mText.getText();
            }
            // Cancel or closing the window yields null, which showAndWait reports as an empty
            // Optional.
            return null;
        });

        return dialog;
    }

    /**
     * Works like createSetPasswordDialog, but the label and field share one row and no warning
     * text is shown.
     */
    public static Dialog<String> createUnsetPasswordDialog() {
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle(Messages.get("dialog_title_unset_password"));
        dialog.setHeaderText(Messages.get("dialog_header_unset_password"));
        dialog.setGraphic(Icons.load("unset_password.png"));

        ButtonType okButton = new ButtonType(Messages.get("dialog_ok_button"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

        GridPane grid = new GridPane();
        grid.setHgap(10.0);
        grid.setVgap(10.0);
        grid.setPadding(new Insets(20.0, 10.0, 10.0, 10.0));

        TextField mText = new TextField();
        mText.setPrefWidth(200.0);
        mText.setPromptText(Messages.get("unset_password_hint_text"));

        grid.add(new Label(Messages.get("unset_password_title_text")), 0, 0);
        grid.add(mText, 1, 0);

        // Enable/Disable ok button depending on whether any text was entered.
        Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
        okButtonNode.setDisable(true);

        mText.textProperty().addListener((observable, oldValue, newValue) -> {
            okButtonNode.setDisable(newValue.trim().isEmpty());
        });

        dialog.getDialogPane().setContent(grid);

        // Return the entered password when the ok button is clicked.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButton) {
                return mText.getText();
            }
            return null;
        });

        return dialog;
    }

    /**
     * Replaces the text of destination with the chosen file's text; if the chooser is cancelled,
     * the area is left unchanged.
     */
    public static void loadTextFile(Stage stage, TextArea destination) {
        try {
            FileChooser fileChooser = new FileChooser();

            fileChooser.setTitle(Messages.get("file_chooser_open_title"));
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Text File", "*.txt")
            );

            File file = fileChooser.showOpenDialog(stage);

            if (file != null) {
                BufferedReader bufferedReader = null;
                FileReader fileReader = null;
                StringBuilder content = new StringBuilder();

                try {
                    fileReader = new FileReader(file.getAbsolutePath());
                    bufferedReader = new BufferedReader(fileReader);

                    String sCurrentLine;

                    while ((sCurrentLine = bufferedReader.readLine()) != null) {
                        // Each line is preceded by a newline so that line breaks survive readLine,
                        // and trim then removes the extra leading one: lines "A" and "B" build
                        // "\nA\nB", which becomes "A\nB". The trim also strips blank lines at the
                        // start and end of the file.
                        content.append("\n"); // We need to add new lines
                        content.append(sCurrentLine);
                    }
                } catch (IOException ioEx) {
                    ErrorLog.log(ioEx);
                } finally {
                    try {
                        if (bufferedReader != null) {
                            bufferedReader.close();
                        }
                        if (fileReader != null) {
                            fileReader.close();
                        }
                    } catch (IOException ex) {
                        ErrorLog.log(ex);
                    }
                }

                // Also runs after an IOException, so lines read before the error still reach the
                // text area.
                destination.setText(content.toString().trim());
            }
        } catch (Exception ex) {
            ErrorLog.log(ex);
        }
    }

    /**
     * Null or empty content returns before any dialog is shown, so nothing is written.
     */
    public static void saveTextFile(Stage stage, String content) {
        if (content == null || content.isEmpty()) {
            return;
        }

        try {
            FileChooser fileChooser = new FileChooser();

            fileChooser.setTitle(Messages.get("file_chooser_save_title"));

            // Set extension filter
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Text file", "*.txt");
            fileChooser.getExtensionFilters().add(extFilter);

            // Show save file dialog
            File file = fileChooser.showSaveDialog(stage);

            if (file != null) {
                String filePath = file.getAbsolutePath();

                // A name without the extension gets it appended, so "cmds" becomes "cmds.txt",
                // while "cmds.txt" is kept as is.
                if (!filePath.endsWith(".txt")) {
                    filePath += ".txt";
                }

                // The PrintWriter constructor creates or truncates the file; if it cannot open the
                // path, it throws FileNotFoundException, which is logged by the catch below.
                PrintWriter printWriter = new PrintWriter(filePath);
                printWriter.write(content);
                printWriter.close();
            }
        } catch (Exception ex) {
            ErrorLog.log(ex);
        }
    }

    /**
     * Returns the APDU text of the chosen preset, or null on cancel.
     */
    public static Dialog<String> createCommandListDialog() {
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle(Messages.get("apdu_command_list_title"));
        dialog.setHeaderText(Messages.get("apdu_list_label"));
        dialog.setGraphic(Icons.load("nfc_command.png"));

        ButtonType okButton = new ButtonType(Messages.get("apdu_add_button"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

        GridPane grid = new GridPane();
        grid.setHgap(10.0);
        grid.setVgap(10.0);
        grid.setPadding(new Insets(20.0, 10.0, 10.0, 10.0));

        TextArea apduValue = new TextArea();
        apduValue.setPrefRowCount(8);
        apduValue.setPrefWidth(300.0);
        // The area only displays the preset, so the value returned is always one of the
        // COMMAND_APDUS entries.
        apduValue.setEditable(false);
        apduValue.setPrefColumnCount(20);
        apduValue.setPromptText("FF:CA:00:00:00");
        // Preloaded with the first command to match the ChoiceBox's initial value, so pressing OK
        // without changing the choice returns COMMAND_APDUS[0].
        apduValue.setText(COMMAND_APDUS[0]);

        ChoiceBox choiceBox = new ChoiceBox(FXCollections.observableArrayList(COMMAND_NAMES));
        choiceBox.setValue(COMMAND_NAMES[0]);
        choiceBox.getSelectionModel()
                 .selectedIndexProperty()
                 .addListener((observable, oldValue, newValue) -> {
                     Integer index = (Integer)newValue;
                     // The selected index is used directly as the position in COMMAND_APDUS, which
                     // relies on the arrays being parallel.
                     apduValue.setText(COMMAND_APDUS[index]);
                 });

        grid.add(choiceBox, 0, 0);
        grid.add(apduValue, 0, 1);

        dialog.getDialogPane().setContent(grid);

        // Return the selected APDU when the ok button is clicked.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButton) {
                return apduValue.getText();
            }
            return null;
        });

        return dialog;
    }

    /**
     * Returns a stage that is set up but not shown; since the minimum and maximum sizes are equal,
     * the window is fixed at 700 by 500.
     */
    public static Stage createApduStage() {
        Stage apduStage = new Stage();
        apduStage.setTitle(Messages.get("other_advanced_commands"));
        // Application-modal, so other windows of the app take no input while this one is open.
        apduStage.initModality(Modality.APPLICATION_MODAL);
        apduStage.setMinHeight(500.0);
        apduStage.setMinWidth(700.0);
        apduStage.setMaxHeight(500.0);
        apduStage.setMaxWidth(700.0);
        apduStage.setAlwaysOnTop(true);

        Label apduLabel = new Label(Messages.get("apdu_label"));
        apduLabel.setFont(new Font(16));

        TextArea apduTextArea = new TextArea();
        apduTextArea.setPrefRowCount(8);
        apduTextArea.setPrefColumnCount(20);
        apduTextArea.setPromptText("FF:CA:00:00:00");
        apduTextArea.setTextFormatter(HexTextFormatter.create());

        Button clearApduButton = new Button();
        clearApduButton.setText(Messages.get("apdu_clear_button"));
        clearApduButton.setOnMouseClicked((MouseEvent event) -> {
            apduTextArea.setText("");
        });

        Button openApduButton = new Button();
        openApduButton.setText(Messages.get("apdu_open_button"));
        openApduButton.setOnMouseClicked((MouseEvent event) -> {
            // Loading replaces everything typed so far with the file's text.
            loadTextFile(apduStage, apduTextArea);
        });

        Button saveApduButton = new Button();
        saveApduButton.setText(Messages.get("apdu_save_button"));
        saveApduButton.setOnMouseClicked((MouseEvent event) -> {
            saveTextFile(apduStage, apduTextArea.getText());
        });

        Button preWrittenApduButton = new Button();
        preWrittenApduButton.setText(Messages.get("apdu_command_list_button"));
        preWrittenApduButton.setOnMouseClicked((MouseEvent event) -> {
            Dialog<String> dialog = createCommandListDialog();
            // Owning the dialog by this stage keeps it in front of the always-on-top APDU window.
            dialog.initOwner(apduStage);
            Optional<String> result = dialog.showAndWait();

            result.ifPresent((s) -> {
                String existingApdu = apduTextArea.getText();
                existingApdu += "\n" + s;
                // The chosen APDU goes on a new line, and trim drops the leading newline when the
                // area was empty: "" becomes "\nFF:CA:00:00:00", which trims to "FF:CA:00:00:00".
                existingApdu = existingApdu.trim();
                apduTextArea.setText(existingApdu);
            });
        });

        Label historyLabel = new Label(Messages.get("logs_label"));
        historyLabel.setFont(new Font(16));

        TextArea historyTextArea = new TextArea();
        historyTextArea.setPrefRowCount(10);
        historyTextArea.setPrefColumnCount(20);
        historyTextArea.setPromptText("");

        Button sendApduButton = new Button();
        sendApduButton.setText(Messages.get("apdu_send_button"));
        sendApduButton.setOnMouseClicked((MouseEvent event) -> {
            // With an empty command area the click does nothing, and the history is not touched.
            if (!apduTextArea.getText().isEmpty()) {
                // New entries are appended to the history already shown, so earlier exchanges are
                // kept until the history is cleared.
                StringBuilder apduHistory = new StringBuilder(historyTextArea.getText());
                String apduTextAreaValue = apduTextArea.getText();

                // Each line is sent as its own command, in the order it appears.
                final String[] apduCommands = apduTextAreaValue.split("\n");

                for (String apduCommand : apduCommands) {
                    // Every non-hex character, such as colons and spaces, is removed and letters
                    // are uppercased, so "ff:ca 00" becomes "FFCA00".
                    String apdu = apduCommand.replaceAll("[^A-Fa-f0-9]", "").toUpperCase();
                    // Debug
                    ErrorLog.debug("Send APDU:" + apdu);

                    // Lines with fewer than two hex digits, such as blank lines, are skipped
                    // without any history entry.
                    if (apdu.length() >= 2) {
                        try {
                            byte[] apduBytes = ByteUtils.hexToBytes(apdu);
                            // The request is logged before sending, so a command whose send fails
                            // still appears above its error line.
                            apduHistory.append("\n>> ").append(apdu);
                            NfcTag card = NfcReader.getInstance().getTag();

                            if (card == null) {
                                // Thrown for each line when no tag is present, so every command
                                // gets its own "<< Error:" entry with this message.
                                throw new Exception("The card is not on the NFC reader.");
                            }

                            String[] response = card.transceiveRaw(apduBytes);

                            // Only a four-element response is shown: elements 0 and 1 appear in
                            // brackets after the data from element 3, as in "<< 9000 [ 90:00 ]". A
                            // response of any other length adds nothing after the request line.
                            if (response != null && response.length == 4) {
                                String sw1 = (response[0] == null || response[0].isEmpty()) ? "" : response[0];
                                String sw2 = (response[1] == null || response[1].isEmpty()) ? "" : response[1];
                                String data = (response[3] == null || response[3].isEmpty()) ? "" : response[3];

                                String swValues = " [ " + sw1 + ":" + sw2 + " ]";
                                apduHistory.append("\n<< ").append(data).append(swValues);
                            }
                        } catch (Exception e) {
                            // Catching per command lets the rest of the lines still be sent after
                            // one fails.
                            apduHistory.append("\n<< Error: ").append(e.getMessage());
                        }
                    }
                }

                historyTextArea.setText(apduHistory.toString().trim());
                // Moving the caret to the end scrolls the history to the newest entry; deselect
                // then removes the selection that selectPositionCaret extends to that point.
                historyTextArea.selectPositionCaret(historyTextArea.getLength());
                historyTextArea.deselect();
            }

        });

        Button clearHistoryButton = new Button();
        clearHistoryButton.setText(Messages.get("log_clear_button"));
        clearHistoryButton.setOnMouseClicked((MouseEvent event) -> {
            historyTextArea.clear();
        });

        Button copyHistoryButton = new Button();
        copyHistoryButton.setText(Messages.get("log_copy_to_clipboard_button"));
        copyHistoryButton.setOnMouseClicked((MouseEvent event) -> {
            ClipboardUtil.copyText(historyTextArea.getText(), false);
        });

        // Start layout

        VBox verticalBox = new VBox();
        verticalBox.setPadding(new Insets(10.0, 10.0, 10.0, 10.0));
        verticalBox.setSpacing(10.0);

        // APDU Label and related buttons
        HBox horizontalBoxApduLabel = new HBox();
        horizontalBoxApduLabel.setPadding(new Insets(10.0, 0.0, 10.0, 0.0));
        horizontalBoxApduLabel.setSpacing(10.0);
        horizontalBoxApduLabel.getChildren().add(apduLabel);
        HBox horizontalBoxApduButtons = new HBox();
        horizontalBoxApduButtons.setPadding(new Insets(10.0, 0.0, 10.0, 0.0));
        horizontalBoxApduButtons.setSpacing(10.0);
        horizontalBoxApduButtons.getChildren().add(preWrittenApduButton);
        horizontalBoxApduButtons.getChildren().add(openApduButton);
        horizontalBoxApduButtons.getChildren().add(saveApduButton);
        // The BorderPane pins the label to the left and the buttons to the right, so free width
        // goes between them.
        BorderPane borderPaneApduLabelAndButtons = new BorderPane();
        borderPaneApduLabelAndButtons.setLeft(horizontalBoxApduLabel);
        borderPaneApduLabelAndButtons.setRight(horizontalBoxApduButtons);
        verticalBox.getChildren().add(borderPaneApduLabelAndButtons);

        // Apdu text area
        verticalBox.getChildren().add(apduTextArea);

        // Send apdu buttons
        HBox horizontalBoxSendButtons = new HBox();
        horizontalBoxSendButtons.setSpacing(10.0);
        horizontalBoxSendButtons.getChildren().add(clearApduButton);
        horizontalBoxSendButtons.getChildren().add(sendApduButton);
        BorderPane borderPaneSend = new BorderPane();
        // Only the right slot is set, which aligns the clear and send buttons to the right edge.
        borderPaneSend.setRight(horizontalBoxSendButtons);
        verticalBox.getChildren().add(borderPaneSend);

        // Logs label and related buttons
        HBox horizontalBoxLogsButtons = new HBox();
        horizontalBoxLogsButtons.setSpacing(10.0);
        horizontalBoxLogsButtons.getChildren().add(clearHistoryButton);
        horizontalBoxLogsButtons.getChildren().add(copyHistoryButton);
        BorderPane borderPaneHistory = new BorderPane();
        borderPaneHistory.setLeft(historyLabel);
        borderPaneHistory.setPadding(new Insets(10.0, 0.0, 10.0, 0.0));
        borderPaneHistory.setRight(horizontalBoxLogsButtons);

        Separator separator = new Separator();
        separator.setPadding(new Insets(10.0, 0.0, 10.0, 0.0));

        verticalBox.getChildren().add(separator);
        verticalBox.getChildren().add(borderPaneHistory);
        verticalBox.getChildren().add(historyTextArea);

        // Wrap the layout in a stack pane as the scene root
        StackPane stackPaneLayout = new StackPane();
        stackPaneLayout.getChildren().add(verticalBox);
        apduStage.setScene(new Scene(stackPaneLayout));

        return apduStage;
    }
}
