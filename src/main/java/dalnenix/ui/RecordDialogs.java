package dalnenix.ui;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import util.HexTextFormatter;
import util.Icons;
import i18n.Messages;
import records.AndroidAppRecords;
import records.BluetoothRecords;
import records.MimeRecords;
import records.TextRecords;
import records.UriRecords;
import records.WifiConstants;
import nfc.ndef.NdefRecord;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RecordDialogs {

	public enum RecordType {
		TEXT,
		URI,
		CUSTOM_URI,
		MAIL,
		TEL,
		SMS,
		GEO,
		ADDRESS,
		ANDROID_APP,
		DATA,
		CONTACT,
		BLUETOOTH,
		WIFI,
		UNIT_LINK
	}

	/**
	 * Creates a {@link Dialog} with empty default values for selection record.
	 **/
	public static Dialog<HashMap<String,Object>> createDialog(RecordType selection) {
		return createDialogWithValues(selection, null);
	}

	/**
	 * Creates a {@link Dialog} for given record selection type which will be initialized with the values from the map.
	 * @param selection Selection of the record type to open a proper dialog for.
	 * @param existingMap Map containing values for the selected record.
	 * @return The created dialog for the specified record. Null if selection is invalid.
	 **/
	@Nullable
	public static Dialog<HashMap<String,Object>> createDialogWithValues(@NotNull RecordType selection, HashMap<String,Object> existingMap) {
		switch (selection) {
			case TEXT:
				return textDialog(existingMap);
			case URI:
				return uriDialog(existingMap);
			case CUSTOM_URI:
				return customUriDialog(existingMap);
			case MAIL:
				return mailDialog(existingMap);
			case TEL:
				return telDialog(existingMap);
			case SMS:
				return smsDialog(existingMap);
			case GEO:
				return geoDialog(existingMap);
			case ADDRESS:
				return addressDialog(existingMap);
			case ANDROID_APP:
				return appDialog(existingMap);
			case DATA:
				return dataDialog(existingMap);
			case CONTACT:
				return contactDialog(existingMap);
			case BLUETOOTH:
				return bluetoothDialog(existingMap);
			case WIFI:
				return wifiDialog(existingMap);
			case UNIT_LINK:
				return unitLinkDialog(existingMap);
		}

		return null;
	}

	/**
	 * Dialog for TEXT record.
	 **/
	public static Dialog<HashMap<String,Object>> textDialog(HashMap<String,Object> existingMap) {

		// Create the custom dialog.
		Dialog<HashMap<String,Object>> dialog = new Dialog<>();
		dialog.setTitle(Messages.get("dialog_title_add_record"));
		dialog.setHeaderText(Messages.get("record_header_text"));
		dialog.setGraphic(Icons.load("nfc_type_text.png"));

		// Set the button types.
		ButtonType okButton = new ButtonType(Messages.get("dialog_ok_button"), ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

		// Create the text fields and labels.
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20, 10, 10, 10));

		TextArea mText = new TextArea();
		mText.setPromptText(Messages.get("record_label_hint_text"));
		mText.setPrefRowCount(1);
		mText.setPrefColumnCount(20);

		// Add fields to the dialog grid.
		grid.add(new Label(Messages.get("record_label_title_text")), 0, 0);
		grid.add(mText, 1, 0);

		// Enable and Disable OK button depending on text content
		Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
		// OK starts disabled and is then driven by the listener below. A blank or whitespace-only
		// text keeps it disabled.
		okButtonNode.setDisable(true);
		mText.textProperty().addListener((observable, oldValue, newValue) -> {
			okButtonNode.setDisable(newValue.trim().isEmpty());
		});

		// Set values from an existing Map to the dialog if it is present
		if(existingMap != null) {
			if(existingMap.containsKey("kRecordField1")) {
				mText.setText((String) existingMap.get("kRecordField1"));
			}
		}

		// Put the grid into the dialog.
		dialog.getDialogPane().setContent(grid);

		// Convert the result to a record map when the OK button is clicked.
		dialog.setResultConverter(dialogButton -> {
			// Only OK produces a map; Cancel or closing the dialog returns null. The kRecordField
			// keys hold the raw field texts that the existing-map branch reads back in.
			if (dialogButton == okButton) {
				String text = mText.getText();
				HashMap<String,Object> returnHashMap = new HashMap<>();
				NdefRecord record = TextRecords.create(text);
				returnHashMap.put("kRecordSelection", RecordType.TEXT);
				returnHashMap.put("kRecordDescription", text);
				returnHashMap.put("kRecordObject", record);
				returnHashMap.put("kRecordSize", record.size());
				returnHashMap.put("kRecordField1", text);
				return returnHashMap;
			}
			return null;
		});
		return dialog;
	}

	/**
	 * Dialog for URI record.
	 **/
	public static Dialog<HashMap<String,Object>> uriDialog(HashMap<String,Object> existingMap) {
		// Create the custom dialog.
		Dialog<HashMap<String,Object>> dialog = new Dialog<>();
		dialog.setTitle(Messages.get("dialog_title_add_record"));
		dialog.setHeaderText(Messages.get("record_header_uri"));
		dialog.setGraphic(Icons.load("nfc_type_uri.png"));

		// Set the button types.
		ButtonType okButton = new ButtonType(Messages.get("dialog_ok_button"), ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

		// Create the text fields and labels.
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20, 10, 10, 10));

		ChoiceBox choiceBox = new ChoiceBox(FXCollections.observableArrayList(UriRecords.PREFIXES));
		choiceBox.setValue(UriRecords.PREFIXES[0]);

		TextField mText = new TextField();
		mText.setPromptText(Messages.get("record_hint_uri"));
		mText.setPrefWidth(300);

		// Add fields to the dialog grid.
		grid.add(choiceBox, 0, 0);
		grid.add(mText, 0, 1);

		// Enable and Disable OK button depending on text content
		Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
		okButtonNode.setDisable(true);
		mText.textProperty().addListener((observable, oldValue, newValue) -> {
			okButtonNode.setDisable(newValue.trim().isEmpty());
		});

		// Set values from an existing Map to the dialog if it is present
		if(existingMap != null) {
			if(existingMap.containsKey("kRecordField1")) {
				// The stored prefix is restored as is. The raw ChoiceBox accepts any value, even
				// one that is not in PREFIXES.
				choiceBox.setValue(existingMap.get("kRecordField1"));
			}
			if(existingMap.containsKey("kRecordField2")) {
				mText.setText((String) existingMap.get("kRecordField2"));
			}
		}

		// Put the grid into the dialog.
		dialog.getDialogPane().setContent(grid);

		// Convert the result to a record map when the OK button is clicked.
		dialog.setResultConverter(dialogButton -> {
			if (dialogButton == okButton) {
				String uri = mText.getText();
				// The prefix is prepended only when one is chosen. The choice box starts at
				// PREFIXES[0] and kRecordField2 stores the bare text without the prefix, so
				// reopening does not double it.
				if(choiceBox.getValue() != null) {
					uri = choiceBox.getValue() + uri;
				}
				HashMap<String,Object> returnHashMap = new HashMap<>();
				NdefRecord record = UriRecords.create(uri);
				returnHashMap.put("kRecordSelection", RecordType.URI);
				returnHashMap.put("kRecordDescription", uri);
				returnHashMap.put("kRecordObject", record);
				returnHashMap.put("kRecordSize", record.size());
				returnHashMap.put("kRecordField1", choiceBox.getValue());
				returnHashMap.put("kRecordField2", mText.getText());
				return returnHashMap;
			}
			return null;
		});
		return dialog;
	}

	/**
	 * Dialog for CUSTOM_URI record.
	 **/
	public static Dialog<HashMap<String,Object>> customUriDialog(HashMap<String,Object> existingMap) {
		// Create the custom dialog.
		Dialog<HashMap<String,Object>> dialog = new Dialog<>();
		dialog.setTitle(Messages.get("dialog_title_add_record"));
		dialog.setHeaderText(Messages.get("record_header_custom_uri"));
		dialog.setGraphic(Icons.load("nfc_type_uri_custom.png"));

		// Set the button types.
		ButtonType okButton = new ButtonType(Messages.get("dialog_ok_button"), ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

		// Create the text fields and labels.
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20, 10, 10, 10));

		TextField mText = new TextField();
		mText.setPromptText(Messages.get("record_label_hint_custom_uri"));
		mText.setPrefWidth(200);

		// Add fields to the dialog grid.
		grid.add(new Label(Messages.get("record_label_title_custom_uri")), 0, 0);
		grid.add(mText, 1, 0);

		// Enable and Disable OK button depending on text content
		Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
		okButtonNode.setDisable(true);
		mText.textProperty().addListener((observable, oldValue, newValue) -> {
			okButtonNode.setDisable(newValue.trim().isEmpty());
		});

		// Set values from an existing Map to the dialog if it is present
		if(existingMap != null) {
			if(existingMap.containsKey("kRecordField1")) {
				mText.setText((String) existingMap.get("kRecordField1"));
			}
		}

		// Put the grid into the dialog.
		dialog.getDialogPane().setContent(grid);

		// Convert the result to a record map when the OK button is clicked.
		dialog.setResultConverter(dialogButton -> {
			if (dialogButton == okButton) {
				String text = mText.getText();
				HashMap<String,Object> returnHashMap = new HashMap<>();
				NdefRecord record = UriRecords.create(text);
				returnHashMap.put("kRecordSelection", RecordType.CUSTOM_URI);
				returnHashMap.put("kRecordDescription", text);
				returnHashMap.put("kRecordObject", record);
				returnHashMap.put("kRecordSize", record.size());
				returnHashMap.put("kRecordField1", mText.getText());
				return returnHashMap;
			}
			return null;
		});
		return dialog;
	}

	/**
	 * Dialog for MAIL record.
	 **/
	public static Dialog<HashMap<String,Object>> mailDialog(HashMap<String,Object> existingMap) {
		// Create the custom dialog.
		Dialog<HashMap<String,Object>> dialog = new Dialog<>();
		dialog.setTitle(Messages.get("dialog_title_add_record"));
		dialog.setHeaderText(Messages.get("record_header_mail"));
		dialog.setGraphic(Icons.load("nfc_type_mail.png"));

		// Set the button types.
		ButtonType okButton = new ButtonType(Messages.get("dialog_ok_button"), ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

		// Create the text fields and labels.
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20, 10, 10, 10));

		TextField mTextTo = new TextField();
		mTextTo.setPromptText(Messages.get("record_label_to_hint_mail"));
		mTextTo.setPrefWidth(300);

		TextField mTextObject = new TextField();
		mTextObject.setPromptText(Messages.get("record_label_object_hint_mail"));
		mTextObject.setPrefWidth(300);

		TextField mTextMessage = new TextField();
		mTextMessage.setPromptText(Messages.get("record_label_message_hint_mail"));
		mTextMessage.setPrefWidth(300);

		// Add fields to the dialog grid.
		grid.add(new Label(Messages.get("record_label_to_title_mail")), 0, 0);
		grid.add(mTextTo, 1, 0);
		grid.add(new Label(Messages.get("record_label_object_title_mail")), 0, 1);
		grid.add(mTextObject, 1, 1);
		grid.add(new Label(Messages.get("record_label_message_title_mail")), 0, 2);
		grid.add(mTextMessage, 1, 2);

		// Enable and Disable OK button depending on text content
		Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
		okButtonNode.setDisable(true);
		mTextTo.textProperty().addListener((observable, oldValue, newValue) -> {
			okButtonNode.setDisable(newValue.trim().isEmpty());
		});

		// Set values from an existing Map to the dialog if it is present
		if(existingMap != null) {
			if(existingMap.containsKey("kRecordField1")) {
				mTextTo.setText((String) existingMap.get("kRecordField1"));
			}
			if(existingMap.containsKey("kRecordField2")) {
				mTextObject.setText((String) existingMap.get("kRecordField2"));
			}
			if(existingMap.containsKey("kRecordField3")) {
				mTextMessage.setText((String) existingMap.get("kRecordField3"));
			}
		}

		// Put the grid into the dialog.
		dialog.getDialogPane().setContent(grid);

		// Convert the result to a record map when the OK button is clicked.
		dialog.setResultConverter(dialogButton -> {
			if (dialogButton == okButton) {
				String mTo = mTextTo.getText();
				String mObject = mTextObject.getText();
				String mMessage = mTextMessage.getText();
				String mailto = "mailto:" + mTo;
				String sep = "?";
				String mDescription = mTo;
				if(!mObject.isEmpty()) {
					mDescription += "\n" + mObject;
					// The subject and body are URL-encoded with spaces as %20, and the first one added
					// gets "?" while the next gets "&". With subject "Hi" and body "a b" the result is
					// "mailto:x?subject=Hi&body=a%20b". The recipient part is not encoded.
					mailto += sep + "subject=" + URLEncoder.encode(mObject, StandardCharsets.UTF_8).replace("+", "%20");
					sep = "&";
				}
				if(!mMessage.isEmpty()) {
					mDescription += "\n" + mMessage;
					mailto += sep + "body=" + URLEncoder.encode(mMessage, StandardCharsets.UTF_8).replace("+", "%20");
				}
				HashMap<String,Object> returnHashMap = new HashMap<>();
				NdefRecord record = UriRecords.create(mailto);
				returnHashMap.put("kRecordSelection", RecordType.MAIL);
				returnHashMap.put("kRecordDescription", mDescription);
				returnHashMap.put("kRecordObject", record);
				returnHashMap.put("kRecordSize", record.size());
				returnHashMap.put("kRecordField1", mTextTo.getText());
				returnHashMap.put("kRecordField2", mTextObject.getText());
				returnHashMap.put("kRecordField3", mTextMessage.getText());
				return returnHashMap;
			}
			return null;
		});
		return dialog;
	}

	/**
	 * Dialog for TEL record.
	 **/
	public static Dialog<HashMap<String,Object>> telDialog(HashMap<String,Object> existingMap) {
		// Create the custom dialog.
		Dialog<HashMap<String,Object>> dialog = new Dialog<>();
		dialog.setTitle(Messages.get("dialog_title_add_record"));
		dialog.setHeaderText(Messages.get("record_header_tel"));
		dialog.setGraphic(Icons.load("nfc_type_tel.png"));

		// Set the button types.
		ButtonType okButton = new ButtonType(Messages.get("dialog_ok_button"), ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

		// Create the text fields and labels.
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20, 10, 10, 10));

		TextField mText = new TextField();
		mText.setPromptText(Messages.get("record_label_hint_tel"));
		mText.setPrefWidth(200);

		// Add fields to the dialog grid.
		grid.add(new Label(Messages.get("record_label_title_tel")), 0, 0);
		grid.add(mText, 1, 0);

		// Enable and Disable OK button depending on text content
		Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
		okButtonNode.setDisable(true);
		mText.textProperty().addListener((observable, oldValue, newValue) -> {
			okButtonNode.setDisable(newValue.trim().isEmpty());
		});

		// Set values from an existing Map to the dialog if it is present
		if(existingMap != null) {
			if(existingMap.containsKey("kRecordField1")) {
				mText.setText((String) existingMap.get("kRecordField1"));
			}
		}

		// Put the grid into the dialog.
		dialog.getDialogPane().setContent(grid);

		// Convert the result to a record map when the OK button is clicked.
		dialog.setResultConverter(dialogButton -> {
			if (dialogButton == okButton) {
				String number = mText.getText();
				HashMap<String,Object> returnHashMap = new HashMap<>();
				NdefRecord record = UriRecords.create("tel:" + number);
				returnHashMap.put("kRecordSelection", RecordType.TEL);
				returnHashMap.put("kRecordDescription", number);
				returnHashMap.put("kRecordObject", record);
				returnHashMap.put("kRecordSize", record.size());
				returnHashMap.put("kRecordField1", mText.getText());
				return returnHashMap;
			}
			return null;
		});
		return dialog;
	}

	/**
	 * Dialog for SMS record.
	 **/
	public static Dialog<HashMap<String,Object>> smsDialog(HashMap<String,Object> existingMap) {
		// Create the custom dialog.
		Dialog<HashMap<String,Object>> dialog = new Dialog<>();
		dialog.setTitle(Messages.get("dialog_title_add_record"));
		dialog.setHeaderText(Messages.get("record_header_sms"));
		dialog.setGraphic(Icons.load("nfc_type_sms.png"));

		// Set the button types.
		ButtonType okButton = new ButtonType(Messages.get("dialog_ok_button"), ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

		// Create the text fields and labels.
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20, 10, 10, 10));

		TextField mTextTo = new TextField();
		mTextTo.setPromptText(Messages.get("record_label_to_hint_sms"));
		mTextTo.setPrefWidth(300);

		TextField mTextMessage = new TextField();
		mTextMessage.setPromptText(Messages.get("record_label_message_hint_sms"));
		mTextMessage.setPrefWidth(300);

		// Add fields to the dialog grid.
		grid.add(new Label(Messages.get("record_label_to_title_sms")), 0, 0);
		grid.add(mTextTo, 1, 0);
		grid.add(new Label(Messages.get("record_label_message_title_sms")), 0, 1);
		grid.add(mTextMessage, 1, 1);

		// Enable and Disable OK button depending on text content
		Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
		okButtonNode.setDisable(true);
		mTextTo.textProperty().addListener((observable, oldValue, newValue) -> {
			okButtonNode.setDisable(newValue.trim().isEmpty());
		});

		// Set values from an existing Map to the dialog if it is present
		if(existingMap != null) {
			if(existingMap.containsKey("kRecordField1")) {
				mTextTo.setText((String) existingMap.get("kRecordField1"));
			}
			if(existingMap.containsKey("kRecordField2")) {
				mTextMessage.setText((String) existingMap.get("kRecordField2"));
			}
		}

		// Put the grid into the dialog.
		dialog.getDialogPane().setContent(grid);

		// Convert the result to a record map when the OK button is clicked.
		dialog.setResultConverter(dialogButton -> {
			if (dialogButton == okButton) {
				String mTo = mTextTo.getText();
				String mMessage = mTextMessage.getText();
				String smsto = "sms:" + mTo;
				String mDescription = mTo;
				if(!mMessage.isEmpty()) {
					mDescription += "\n" + mMessage;
					// The SMS body is appended to the URI without encoding, unlike the mail
					// dialog.
					smsto += "?body=" + mMessage;
				}
				HashMap<String,Object> returnHashMap = new HashMap<>();
				NdefRecord record = UriRecords.create(smsto);
				returnHashMap.put("kRecordSelection", RecordType.SMS);
				returnHashMap.put("kRecordDescription", mDescription);
				returnHashMap.put("kRecordObject", record);
				returnHashMap.put("kRecordSize", record.size());
				returnHashMap.put("kRecordField1", mTextTo.getText());
				returnHashMap.put("kRecordField2", mTextMessage.getText());
				return returnHashMap;
			}
			return null;
		});
		return dialog;
	}

	/**
	 * Dialog for GEO record.
	 **/
	public static Dialog<HashMap<String,Object>> geoDialog(HashMap<String,Object> existingMap) {
		// Create the custom dialog.
		Dialog<HashMap<String,Object>> dialog = new Dialog<>();
		dialog.setTitle(Messages.get("dialog_title_add_record"));
		dialog.setHeaderText(Messages.get("record_header_geo"));
		dialog.setGraphic(Icons.load("nfc_type_geo.png"));

		// Set the button types.
		ButtonType okButton = new ButtonType(Messages.get("dialog_ok_button"), ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

		// Create the text fields and labels.
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20, 10, 10, 10));

		TextField mLat = new TextField();
		mLat.setPromptText(Messages.get("record_label_lat_hint_geo"));
		mLat.setPrefWidth(300);

		TextField mLng = new TextField();
		mLng.setPromptText(Messages.get("record_label_lng_hint_geo"));
		mLng.setPrefWidth(300);

		// Add fields to the dialog grid.
		grid.add(new Label(Messages.get("record_label_lat_title_geo")), 0, 0);
		grid.add(mLat, 1, 0);
		grid.add(new Label(Messages.get("record_label_lng_title_geo")), 0, 1);
		grid.add(mLng, 1, 1);

		// Enable OK button only when both coordinates are filled in
		Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
		okButtonNode.setDisable(true);
		mLat.textProperty().addListener((observable, oldValue, newValue) -> {
			// Each coordinate listener also checks the other field, so OK is enabled only while
			// both are non-blank. Checking only the changed field would let one coordinate enable
			// OK on its own.
			okButtonNode.setDisable(newValue.trim().isEmpty() || mLng.getText().trim().isEmpty());
		});
		mLng.textProperty().addListener((observable, oldValue, newValue) -> {
			okButtonNode.setDisable(newValue.trim().isEmpty() || mLat.getText().trim().isEmpty());
		});

		// Set values from an existing Map to the dialog if it is present
		if(existingMap != null) {
			if(existingMap.containsKey("kRecordField1")) {
				mLat.setText((String) existingMap.get("kRecordField1"));
			}
			if(existingMap.containsKey("kRecordField2")) {
				mLng.setText((String) existingMap.get("kRecordField2"));
			}
		}

		// Put the grid into the dialog.
		dialog.getDialogPane().setContent(grid);

		// Convert the result to a record map when the OK button is clicked.
		dialog.setResultConverter(dialogButton -> {
			if (dialogButton == okButton) {
				String myLat = mLat.getText();
				String myLng = mLng.getText();
				// The coordinates are inserted as typed, with no numeric check. "48.1" and "11.5"
				// give "geo:48.1,11.5".
				String mDescription = myLat + "," + myLng;
				String mLocation = "geo:" + myLat + "," + myLng;
				HashMap<String,Object> returnHashMap = new HashMap<>();
				NdefRecord record = UriRecords.create(mLocation);
				returnHashMap.put("kRecordSelection", RecordType.GEO);
				returnHashMap.put("kRecordDescription", mDescription);
				returnHashMap.put("kRecordObject", record);
				returnHashMap.put("kRecordSize", record.size());
				returnHashMap.put("kRecordField1", mLat.getText());
				returnHashMap.put("kRecordField2", mLng.getText());
				return returnHashMap;
			}
			return null;
		});
		return dialog;
	}

	/**
	 * Dialog for ADDRESS record.
	 **/
	public static Dialog<HashMap<String,Object>> addressDialog(HashMap<String,Object> existingMap) {
		// Create the custom dialog.
		Dialog<HashMap<String,Object>> dialog = new Dialog<>();
		dialog.setTitle(Messages.get("dialog_title_add_record"));
		dialog.setHeaderText(Messages.get("record_header_address"));
		dialog.setGraphic(Icons.load("nfc_type_address.png"));

		// Set the button types.
		ButtonType okButton = new ButtonType(Messages.get("dialog_ok_button"), ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

		// Create the text fields and labels.
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20, 10, 10, 10));

		TextField mText = new TextField();
		mText.setPromptText(Messages.get("record_label_hint_address"));
		mText.setPrefWidth(200);

		// Add fields to the dialog grid.
		grid.add(new Label(Messages.get("record_label_title_address")), 0, 0);
		grid.add(mText, 1, 0);

		// Enable and Disable OK button depending on text content
		Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
		okButtonNode.setDisable(true);
		mText.textProperty().addListener((observable, oldValue, newValue) -> {
			okButtonNode.setDisable(newValue.trim().isEmpty());
		});

		// Set values from an existing Map to the dialog if it is present
		if(existingMap != null) {
			if(existingMap.containsKey("kRecordField1")) {
				mText.setText((String) existingMap.get("kRecordField1"));
			}
		}

		// Put the grid into the dialog.
		dialog.getDialogPane().setContent(grid);

		// Convert the result to a record map when the OK button is clicked.
		dialog.setResultConverter(dialogButton -> {
			if (dialogButton == okButton) {
				String address = mText.getText();
				HashMap<String,Object> returnHashMap = new HashMap<>();
				// The address goes into the query of a geo URI with 0,0 coordinates, so the target
				// is found by text search. The address is appended without encoding.
				NdefRecord record = UriRecords.create("geo:0,0?q="+address);
				returnHashMap.put("kRecordSelection", RecordType.ADDRESS);
				returnHashMap.put("kRecordDescription", address);
				returnHashMap.put("kRecordObject", record);
				returnHashMap.put("kRecordSize", record.size());
				returnHashMap.put("kRecordField1", mText.getText());
				return returnHashMap;
			}
			return null;
		});
		return dialog;
	}

	/**
	 * Dialog for ANDROID_APP record.
	 **/
	public static Dialog<HashMap<String,Object>> appDialog(HashMap<String,Object> existingMap) {
		// Create the custom dialog.
		Dialog<HashMap<String,Object>> dialog = new Dialog<>();
		dialog.setTitle(Messages.get("dialog_title_add_record"));
		dialog.setHeaderText(Messages.get("record_header_app"));
		dialog.setGraphic(Icons.load("nfc_type_app.png"));

		// Set the button types.
		ButtonType okButton = new ButtonType(Messages.get("dialog_ok_button"), ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

		// Create the text fields and labels.
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20, 10, 10, 10));

		TextField mText = new TextField();
		mText.setPromptText(Messages.get("record_label_hint_app"));
		mText.setPrefWidth(200);

		// Add fields to the dialog grid.
		grid.add(new Label(Messages.get("record_label_title_app")), 0, 0);
		grid.add(mText, 1, 0);

		// Enable and Disable OK button depending on text content
		Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
		okButtonNode.setDisable(true);
		mText.textProperty().addListener((observable, oldValue, newValue) -> {
			okButtonNode.setDisable(newValue.trim().isEmpty());
		});

		// Set values from an existing Map to the dialog if it is present
		if(existingMap != null) {
			if(existingMap.containsKey("kRecordField1")) {
				mText.setText((String) existingMap.get("kRecordField1"));
			}
		}

		// Put the grid into the dialog.
		dialog.getDialogPane().setContent(grid);

		// Convert the result to a record map when the OK button is clicked.
		dialog.setResultConverter(dialogButton -> {
			if (dialogButton == okButton) {
				String androidPackage = mText.getText();
				HashMap<String,Object> returnHashMap = new HashMap<>();
				// The package name is passed together with AndroidAppRecords.MIME_TYPE.
				NdefRecord record = AndroidAppRecords.create(AndroidAppRecords.MIME_TYPE, androidPackage);
				returnHashMap.put("kRecordSelection", RecordType.ANDROID_APP);
				returnHashMap.put("kRecordDescription", androidPackage);
				returnHashMap.put("kRecordObject", record);
				returnHashMap.put("kRecordSize", record.size());
				returnHashMap.put("kRecordField1", mText.getText());
				return returnHashMap;
			}
			return null;
		});
		return dialog;
	}

	/**
	 * Dialog for UNIT_LINK record.
	 **/
	public static Dialog<HashMap<String,Object>> unitLinkDialog(HashMap<String,Object> existingMap) {
		// Create the custom dialog.
		Dialog<HashMap<String,Object>> dialog = new Dialog<>();
		dialog.setTitle(Messages.get("dialog_title_add_record"));
		dialog.setHeaderText(Messages.get("record_header_unit_link"));
		dialog.setGraphic(Icons.load("nfc_type_unit_link.png"));

		// Set the button types.
		ButtonType okButton = new ButtonType(Messages.get("dialog_ok_button"), ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

		// Create the text fields and labels.
		GridPane grid = new GridPane();
		// Unlike the other dialogs, this grid has no padding of its own, because the VBox below
		// supplies the padding.
		grid.setHgap(10);
		grid.setVgap(10);

		TextField mText = new TextField();
		mText.setPromptText(Messages.get("record_username_hint_unit_link"));
		mText.setPrefWidth(200);

		// Add fields to the dialog grid.
		grid.add(new Label(Messages.get("record_username_unit_link")), 0, 0);
		grid.add(mText, 1, 0);

		Button signUpButton = new Button();
		signUpButton.setText(Messages.get("record_signup_button_unit_link"));
		// The sign-up button opens the fixed link rather than acting on the dialog.
		signUpButton.setOnMouseClicked((MouseEvent event) -> {
			Icons.openLink("https://unit.link");
		});

		// Stack the grid, the description and the sign-up button vertically.
		VBox verticalBox = new VBox();
		verticalBox.setPadding(new Insets(10, 10, 10, 10));
		verticalBox.setSpacing(10);
		verticalBox.getChildren().add(grid);
		verticalBox.getChildren().add(new Label(Messages.get("record_description_unit_link")));
		verticalBox.getChildren().add(signUpButton);

		// Enable and Disable OK button depending on text content
		Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
		okButtonNode.setDisable(true);
		mText.textProperty().addListener((observable, oldValue, newValue) -> {
			okButtonNode.setDisable(newValue.trim().isEmpty());
		});

		// Set values from an existing Map to the dialog if it is present
		if(existingMap != null) {
			if(existingMap.containsKey("kRecordField1")) {
				mText.setText((String) existingMap.get("kRecordField1"));
			}
		}

		// Put the box into the dialog.
		dialog.getDialogPane().setContent(verticalBox);

		// Convert the result to a record map when the OK button is clicked.
		dialog.setResultConverter(dialogButton -> {
			if (dialogButton == okButton) {
				String username = mText.getText();
				HashMap<String,Object> returnHashMap = new HashMap<>();
				// The username is appended to a fixed base URI without encoding.
				NdefRecord record = UriRecords.create("https://unit.link/"+username);
				returnHashMap.put("kRecordSelection", RecordType.UNIT_LINK);
				returnHashMap.put("kRecordDescription", username);
				returnHashMap.put("kRecordObject", record);
				returnHashMap.put("kRecordSize", record.size());
				returnHashMap.put("kRecordField1", mText.getText());
				return returnHashMap;
			}
			return null;
		});
		return dialog;
	}

	/**
	 * Dialog for DATA record.
	 **/
	public static Dialog<HashMap<String,Object>> dataDialog(HashMap<String,Object> existingMap) {
		// Create the custom dialog.
		Dialog<HashMap<String,Object>> dialog = new Dialog<>();
		dialog.setTitle(Messages.get("dialog_title_add_record"));
		dialog.setHeaderText(Messages.get("record_header_data"));
		dialog.setGraphic(Icons.load("nfc_type_data.png"));

		// Set the button types.
		ButtonType okButton = new ButtonType(Messages.get("dialog_ok_button"), ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

		// Create the text fields and labels.
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20, 10, 10, 10));

		TextField mContentType = new TextField();
		mContentType.setPromptText(Messages.get("record_label_content_type_hint_data"));
		mContentType.setPrefWidth(300);

		TextArea mData = new TextArea();
		mData.setPrefRowCount(6);
		mData.setPrefColumnCount(20);
		mData.setPromptText(Messages.get("record_label_data_hint_data"));

		// Add fields to the dialog grid.
		grid.add(new Label(Messages.get("record_label_content_type_title_data")), 0, 0);
		grid.add(mContentType, 1, 0);
		grid.add(new Label(Messages.get("record_label_data_title_data")), 0, 1);
		grid.add(mData, 1, 1);

		// Enable OK button only when both content type and data are filled in
		Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
		okButtonNode.setDisable(true);
		mContentType.textProperty().addListener((observable, oldValue, newValue) -> {
			// As in the geo dialog, both listeners check both fields, so content type and data
			// must each be non-blank before OK is enabled.
			okButtonNode.setDisable(newValue.trim().isEmpty() || mData.getText().trim().isEmpty());
		});
		mData.textProperty().addListener((observable, oldValue, newValue) -> {
			okButtonNode.setDisable(newValue.trim().isEmpty() || mContentType.getText().trim().isEmpty());
		});

		// Set values from an existing Map to the dialog if it is present
		if(existingMap != null) {
			if(existingMap.containsKey("kRecordField1")) {
				mContentType.setText((String) existingMap.get("kRecordField1"));
			}
			if(existingMap.containsKey("kRecordField2")) {
				mData.setText((String) existingMap.get("kRecordField2"));
			}
		}

		// Put the grid into the dialog.
		dialog.getDialogPane().setContent(grid);

		// Convert the result to a record map when the OK button is clicked.
		dialog.setResultConverter(dialogButton -> {
			if (dialogButton == okButton) {
				String myContentType = mContentType.getText();
				String myData = mData.getText();
				HashMap<String,Object> returnHashMap = new HashMap<>();
				NdefRecord record = MimeRecords.create(myContentType, myData);
				returnHashMap.put("kRecordSelection", RecordType.DATA);
				returnHashMap.put("kRecordDescription", myContentType + "\n" + myData);
				returnHashMap.put("kRecordObject", record);
				returnHashMap.put("kRecordSize", record.size());
				returnHashMap.put("kRecordField1", mContentType.getText());
				returnHashMap.put("kRecordField2", mData.getText());
				return returnHashMap;
			}
			return null;
		});
		return dialog;
	}

	/**
	 * Dialog for CONTACT record.
	 **/
	public static Dialog<HashMap<String,Object>> contactDialog(HashMap<String,Object> existingMap) {
		// Create the custom dialog.
		Dialog<HashMap<String,Object>> dialog = new Dialog<>();
		dialog.setTitle(Messages.get("dialog_title_add_record"));
		dialog.setHeaderText(Messages.get("record_header_contact"));
		dialog.setGraphic(Icons.load("nfc_type_contact.png"));

		// Set the button types.
		ButtonType okButton = new ButtonType(Messages.get("dialog_ok_button"), ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

		// Create the text fields and labels.
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20, 10, 10, 10));

		TextField mTextName = new TextField();
		mTextName.setPromptText(Messages.get("record_name_hint_contact"));
		mTextName.setPrefWidth(300);

		TextField mTextCompany = new TextField();
		mTextCompany.setPromptText(Messages.get("record_company_hint_contact"));
		mTextCompany.setPrefWidth(300);

		TextField mTextAddress = new TextField();
		mTextAddress.setPromptText(Messages.get("record_address_hint_contact"));
		mTextAddress.setPrefWidth(300);

		TextField mTextPhone = new TextField();
		mTextPhone.setPromptText(Messages.get("record_phone_hint_contact"));
		mTextPhone.setPrefWidth(300);

		TextField mTextMail = new TextField();
		mTextMail.setPromptText(Messages.get("record_mail_hint_contact"));
		mTextMail.setPrefWidth(300);

		TextField mTextWebsite = new TextField();
		mTextWebsite.setPromptText(Messages.get("record_website_hint_contact"));
		mTextWebsite.setPrefWidth(300);

		// Add fields to the dialog grid.
		int rowIndex = 0;
		grid.add(new Label(Messages.get("record_name_title_contact")), 0, rowIndex);
		grid.add(mTextName, 1, rowIndex);
		rowIndex++;
		grid.add(new Label(Messages.get("record_company_title_contact")), 0, rowIndex);
		grid.add(mTextCompany, 1, rowIndex);
		rowIndex++;
		grid.add(new Label(Messages.get("record_address_title_contact")), 0, rowIndex);
		grid.add(mTextAddress, 1, rowIndex);
		rowIndex++;
		grid.add(new Label(Messages.get("record_phone_title_contact")), 0, rowIndex);
		grid.add(mTextPhone, 1, rowIndex);
		rowIndex++;
		grid.add(new Label(Messages.get("record_mail_title_contact")), 0, rowIndex);
		grid.add(mTextMail, 1, rowIndex);
		rowIndex++;
		grid.add(new Label(Messages.get("record_website_title_contact")), 0, rowIndex);
		grid.add(mTextWebsite, 1, rowIndex);

		// Enable and Disable OK button depending on text content
		Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
		okButtonNode.setDisable(true);
		// The contact can be saved only with a non-blank name plus at least one of address, phone,
		// mail or website. The company alone never enables OK, so no listener is attached to that
		// field.
		ChangeListener mListener = (observable, oldValue, newValue) -> {
			boolean isDisable = true;
			String name = mTextName.getText();
			if(!name.trim().isEmpty()) {
				String address = mTextAddress.getText().trim();
				String phone = mTextPhone.getText().trim();
				String mail = mTextMail.getText().trim();
				String website = mTextWebsite.getText().trim();
				if(!(address.isEmpty() && phone.isEmpty() && website.isEmpty() && mail.isEmpty())) {
					isDisable = false;
				}
			}
			okButtonNode.setDisable(isDisable);
		};
		mTextName.textProperty().addListener(mListener);
		mTextAddress.textProperty().addListener(mListener);
		mTextPhone.textProperty().addListener(mListener);
		mTextWebsite.textProperty().addListener(mListener);
		mTextMail.textProperty().addListener(mListener);

		// Set values from an existing Map to the dialog if it is present
		if(existingMap != null) {
			if(existingMap.containsKey("kRecordField1")) {
				mTextName.setText((String) existingMap.get("kRecordField1"));
			}
			if(existingMap.containsKey("kRecordField2")) {
				mTextCompany.setText((String) existingMap.get("kRecordField2"));
			}
			if(existingMap.containsKey("kRecordField3")) {
				mTextAddress.setText((String) existingMap.get("kRecordField3"));
			}
			if(existingMap.containsKey("kRecordField4")) {
				mTextPhone.setText((String) existingMap.get("kRecordField4"));
			}
			if(existingMap.containsKey("kRecordField5")) {
				mTextMail.setText((String) existingMap.get("kRecordField5"));
			}
			if(existingMap.containsKey("kRecordField6")) {
				mTextWebsite.setText((String) existingMap.get("kRecordField6"));
			}
		}

		// Put the grid into the dialog.
		dialog.getDialogPane().setContent(grid);

		// Convert the result to a record map when the OK button is clicked.
		dialog.setResultConverter(dialogButton -> {
			if (dialogButton == okButton) {
				String mContactName = mTextName.getText();
				String mCompany = mTextCompany.getText();
				String mAddress = mTextAddress.getText();
				String mTel = mTextPhone.getText();
				String mMail = mTextMail.getText();
				String mWebsite = mTextWebsite.getText();
				String mVcard = "";
				String mDescription = "";

				// The vCard is assembled line by line with "\n" separators. FN is always written,
				// even though the OK rule already requires a non-blank name, and every other
				// property appears only when its field is non-empty.
				mVcard += "BEGIN:VCARD\n";
				mVcard += "VERSION:3.0\n";
				mVcard += "FN:" + mContactName + "\n";
				mDescription += mContactName + "\n";
				if(!mCompany.isEmpty()) {
					mVcard += "ORG:" + mCompany + "\n";
					mDescription += mCompany + "\n";
				}
				if(!mAddress.isEmpty()) {
					// Commas and semicolons are escaped because ADR separates its components with
					// ';'. The whole address goes into the street slot; "Main St; 5" becomes
					// "ADR:;;Main St\; 5;;;;;".
					String formattedAddress = mAddress.replace(",", "\\,").replace(";", "\\;");
					mVcard += "ADR:;;" + formattedAddress + ";;;;;\n";
					mDescription += mAddress + "\n";
				}
				if(!mTel.isEmpty()) {
					mVcard += "TEL:" + mTel + "\n";
					mDescription += mTel + "\n";
				}
				if(!mMail.isEmpty()) {
					mVcard += "EMAIL:" + mMail + "\n";
					mDescription += mMail + "\n";
				}
				if(!mWebsite.isEmpty()) {
					mVcard += "URL:" + mWebsite + "\n";
					// Unlike the earlier lines, the website is appended without a trailing
					// newline. A description that stops at an earlier field therefore ends with
					// "\n".
					mDescription += mWebsite;
				}
				mVcard += "END:VCARD";

				HashMap<String,Object> returnHashMap = new HashMap<>();
				NdefRecord record = MimeRecords.create("text/vcard", mVcard);
				returnHashMap.put("kRecordSelection", RecordType.CONTACT);
				returnHashMap.put("kRecordDescription", mDescription);
				returnHashMap.put("kRecordObject", record);
				returnHashMap.put("kRecordSize", record.size());
				returnHashMap.put("kRecordField1", mTextName.getText());
				returnHashMap.put("kRecordField2", mTextCompany.getText());
				returnHashMap.put("kRecordField3", mTextAddress.getText());
				returnHashMap.put("kRecordField4", mTextPhone.getText());
				returnHashMap.put("kRecordField5", mTextMail.getText());
				returnHashMap.put("kRecordField6", mTextWebsite.getText());
				return returnHashMap;
			}
			return null;
		});
		return dialog;
	}

	/**
	 * Dialog for BLUETOOTH record.
	 **/
	public static Dialog<HashMap<String,Object>> bluetoothDialog(HashMap<String,Object> existingMap) {
		// Create the custom dialog.
		Dialog<HashMap<String,Object>> dialog = new Dialog<>();
		dialog.setTitle(Messages.get("dialog_title_add_record"));
		dialog.setHeaderText(Messages.get("record_header_bluetooth"));
		dialog.setGraphic(Icons.load("nfc_type_bluetooth.png"));

		// Set the button types.
		ButtonType okButton = new ButtonType(Messages.get("dialog_ok_button"), ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

		// Create the text fields and labels.
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20, 10, 10, 10));

		TextField mText = new TextField();
		mText.setPromptText(Messages.get("record_mac_hint_bluetooth"));
		mText.setPrefWidth(200);

		// Add fields to the dialog grid.
		grid.add(new Label(Messages.get("record_mac_title_bluetooth")), 0, 0);
		grid.add(mText, 1, 0);

		// Enable and Disable OK button depending on text content
		Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
		okButtonNode.setDisable(true);
		mText.textProperty().addListener((observable, oldValue, newValue) -> {
			// For this dialog the OK button depends on the hex check instead of on an empty test.
			// The text is upper-cased first, so lower-case input is judged the same as upper-case.
			okButtonNode.setDisable(!HexTextFormatter.isValidHex(newValue.toUpperCase()));
		});

		// Set values from an existing Map to the dialog if it is present
		if(existingMap != null) {
			if(existingMap.containsKey("kRecordField1")) {
				mText.setText((String) existingMap.get("kRecordField1"));
			}
		}

		// Put the grid into the dialog.
		dialog.getDialogPane().setContent(grid);

		// Convert the result to a record map when the OK button is clicked.
		dialog.setResultConverter(dialogButton -> {
			if (dialogButton == okButton) {
				// The record and the description use the upper-cased address, while kRecordField1
				// keeps the text exactly as typed, so reopening the dialog shows the user's
				// original casing.
				String macAddress = mText.getText().toUpperCase();
				HashMap<String,Object> returnHashMap = new HashMap<>();
				NdefRecord record = BluetoothRecords.create(macAddress);
				returnHashMap.put("kRecordSelection", RecordType.BLUETOOTH);
				returnHashMap.put("kRecordDescription", macAddress);
				returnHashMap.put("kRecordObject", record);
				returnHashMap.put("kRecordSize", record.size());
				returnHashMap.put("kRecordField1", mText.getText());
				return returnHashMap;
			}
			return null;
		});
		return dialog;
	}

	/**
	 * Dialog for WIFI record.
	 **/
	public static Dialog<HashMap<String,Object>> wifiDialog(HashMap<String,Object> existingMap) {
		// Create the custom dialog.
		Dialog<HashMap<String,Object>> dialog = new Dialog<>();
		dialog.setTitle(Messages.get("dialog_title_add_record"));
		dialog.setHeaderText(Messages.get("record_header_wifi"));
		dialog.setGraphic(Icons.load("nfc_type_wifi.png"));

		// Set the button types.
		ButtonType okButton = new ButtonType(Messages.get("dialog_ok_button"), ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, okButton);

		// Create the text fields and labels.
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20, 10, 10, 10));

		// The choice lists show translated labels built from WifiConstants keys in array order.
		// The code assumes each list is non-empty when it selects entry 0.
		ArrayList<String> authList = new ArrayList<>();
		for(String key : WifiConstants.AUTH_KEYS) {
			authList.add(Messages.get(key));
		}
		ChoiceBox choiceBoxAuth = new ChoiceBox(FXCollections.observableArrayList(authList));
		choiceBoxAuth.setValue(authList.get(0));

		ArrayList<String> encryptList = new ArrayList<>();
		for(String key : WifiConstants.ENCRYPT_KEYS) {
			encryptList.add(Messages.get(key));
		}
		ChoiceBox choiceBoxEncrypt = new ChoiceBox(FXCollections.observableArrayList(encryptList));
		choiceBoxEncrypt.setValue(encryptList.get(0));

		TextField mTextSSID = new TextField();
		mTextSSID.setPromptText(Messages.get("record_ssid_hint_wifi"));
		mTextSSID.setPrefWidth(300);

		TextField mTextPassword = new TextField();
		mTextPassword.setPromptText(Messages.get("record_password_hint_wifi"));
		mTextPassword.setPrefWidth(300);

		// Add fields to the dialog grid.
		grid.add(new Label(Messages.get("record_auth_title_wifi")), 0, 0);
		grid.add(choiceBoxAuth, 1, 0);
		grid.add(new Label(Messages.get("record_encrypt_title_wifi")), 0, 1);
		grid.add(choiceBoxEncrypt, 1, 1);
		grid.add(new Label(Messages.get("record_ssid_title_wifi")), 0, 2);
		grid.add(mTextSSID, 1, 2);
		grid.add(new Label(Messages.get("record_password_title_wifi")), 0, 3);
		grid.add(mTextPassword, 1, 3);

		// Enable and Disable OK button depending on text content
		Node okButtonNode = dialog.getDialogPane().lookupButton(okButton);
		okButtonNode.setDisable(true);
		mTextSSID.textProperty().addListener((observable, oldValue, newValue) -> {
			okButtonNode.setDisable(newValue.trim().isEmpty());
		});

		// Set values from an existing Map to the dialog if it is present
		if(existingMap != null) {
			if(existingMap.containsKey("kRecordField1")) {
				// ChoiceBox.setValue accepts a value that is not among its items, so a stored
				// label from another language shows as is. In the result converter it then falls
				// to the default bytes.
				choiceBoxAuth.setValue(existingMap.get("kRecordField1"));
			}
			if(existingMap.containsKey("kRecordField2")) {
				choiceBoxEncrypt.setValue(existingMap.get("kRecordField2"));
			}
			if(existingMap.containsKey("kRecordField3")) {
				mTextSSID.setText((String) existingMap.get("kRecordField3"));
			}
			if(existingMap.containsKey("kRecordField4")) {
				mTextPassword.setText((String) existingMap.get("kRecordField4"));
			}
		}

		// Put the grid into the dialog.
		dialog.getDialogPane().setContent(grid);

		// Convert the result to a record map when the OK button is clicked.
		dialog.setResultConverter(dialogButton -> {
			if (dialogButton == okButton) {
				// Both choice boxes start with the first entry selected. The cast relies on every
				// item being a String, which holds because both lists are built from Messages.get
				// results.
				String mAuthType = (String) choiceBoxAuth.getValue();
				String mEncType = (String) choiceBoxEncrypt.getValue();
				byte[] auth;
				// The auth choice is stored as a localized label, so it is mapped back to bytes by
				// comparing against each AUTH_KEYS entry translated with the current Messages. A
				// label saved under another language matches none of them and falls to the default
				// branch. The order of AUTH_KEYS and of AUTH_0..AUTH_6 must stay aligned.
				if (mAuthType.equals(Messages.get(WifiConstants.AUTH_KEYS[0]))) {
					auth = WifiConstants.AUTH_0;
				} else if (mAuthType.equals(Messages.get(WifiConstants.AUTH_KEYS[1]))) {
					auth = WifiConstants.AUTH_1;
				} else if (mAuthType.equals(Messages.get(WifiConstants.AUTH_KEYS[2]))) {
					auth = WifiConstants.AUTH_2;
				} else if (mAuthType.equals(Messages.get(WifiConstants.AUTH_KEYS[3]))) {
					auth = WifiConstants.AUTH_3;
				} else if (mAuthType.equals(Messages.get(WifiConstants.AUTH_KEYS[4]))) {
					auth = WifiConstants.AUTH_4;
				} else if (mAuthType.equals(Messages.get(WifiConstants.AUTH_KEYS[5]))) {
					auth = WifiConstants.AUTH_5;
				} else if (mAuthType.equals(Messages.get(WifiConstants.AUTH_KEYS[6]))) {
					auth = WifiConstants.AUTH_6;
				} else {
					auth = WifiConstants.AUTH_6; // Default
				}
				byte[] encrypt;
				// The encryption label maps back the same way by position in ENCRYPT_KEYS. A label
				// that matches none of them falls to ENCRYPT_4.
				if (mEncType.equals(Messages.get(WifiConstants.ENCRYPT_KEYS[0]))) {
					encrypt = WifiConstants.ENCRYPT_0;
				} else if (mEncType.equals(Messages.get(WifiConstants.ENCRYPT_KEYS[1]))) {
					encrypt = WifiConstants.ENCRYPT_1;
				} else if (mEncType.equals(Messages.get(WifiConstants.ENCRYPT_KEYS[2]))) {
					encrypt = WifiConstants.ENCRYPT_2;
				} else if (mEncType.equals(Messages.get(WifiConstants.ENCRYPT_KEYS[3]))) {
					encrypt = WifiConstants.ENCRYPT_3;
				} else if (mEncType.equals(Messages.get(WifiConstants.ENCRYPT_KEYS[4]))) {
					encrypt = WifiConstants.ENCRYPT_4;
				} else {
					encrypt = WifiConstants.ENCRYPT_4; // Default
				}
				String mSSID = mTextSSID.getText();
				String mPassword = mTextPassword.getText();
				String mDescription = mSSID;
				// The password is included in the visible description only when it is non-empty.
				// For SSID "home" and password "pw" the first line reads "home / pw".
				if(!mPassword.isEmpty()) {
					mDescription += " / " + mPassword;
				}
				mDescription += "\n" + mAuthType + "\n" + mEncType;

				HashMap<String,Object> returnHashMap = new HashMap<>();
				NdefRecord record = WifiConstants.create(mSSID, mPassword, auth, encrypt);
				returnHashMap.put("kRecordSelection", RecordType.WIFI);
				returnHashMap.put("kRecordDescription", mDescription);
				returnHashMap.put("kRecordObject", record);
				returnHashMap.put("kRecordSize", record.size());
				returnHashMap.put("kRecordField1", choiceBoxAuth.getValue());
				returnHashMap.put("kRecordField2", choiceBoxEncrypt.getValue());
				returnHashMap.put("kRecordField3", mTextSSID.getText());
				returnHashMap.put("kRecordField4", mTextPassword.getText());
				return returnHashMap;
			}
			return null;
		});
		return dialog;
	}

	/**
	 * Returns a {@link ImageView} instance for the given selection.
	 * @param selection Image selection.
	 **/
	public static ImageView iconFor(@NotNull RecordType selection) {
		String file;
		switch (selection) {
			case TEXT:
				file = "nfc_type_text.png";
				break;
			case URI:
				file = "nfc_type_uri.png";
				break;
			case CUSTOM_URI:
				file = "nfc_type_uri_custom.png";
				break;
			case MAIL:
				file = "nfc_type_mail.png";
				break;
			case TEL:
				file = "nfc_type_tel.png";
				break;
			case SMS:
				file = "nfc_type_sms.png";
				break;
			case GEO:
				file = "nfc_type_geo.png";
				break;
			case ADDRESS:
				file = "nfc_type_address.png";
				break;
			case ANDROID_APP:
				file = "nfc_type_app.png";
				break;
			case DATA:
				file = "nfc_type_data.png";
				break;
			case CONTACT:
				file = "nfc_type_contact.png";
				break;
			case BLUETOOTH:
				file = "nfc_type_bluetooth.png";
				break;
			case WIFI:
				file = "nfc_type_wifi.png";
				break;
			case UNIT_LINK:
				file = "nfc_type_unit_link.png";
				break;
			// Falls back to the data icon for a value the switch does not list.
			default:
				file = "nfc_type_data.png";
				break;
		}
		return Icons.load(file);
	}

	/**
	 * Returns a {@link TextFlow} with formatted descriptions at the given selection.
	 * @param selection record type whose title is displayed.
	 * @param description description to display.
	 **/
	@NotNull
	@Contract("_, _ -> new")
	public static TextFlow describe(@NotNull RecordType selection, String description) {
		String title;
		switch (selection) {
			case TEXT:
				title = Messages.get("record_title_text");
				break;
			case URI:
				title = Messages.get("record_title_uri");
				break;
			case CUSTOM_URI:
				title = Messages.get("record_title_custom_uri");
				break;
			case MAIL:
				title = Messages.get("record_title_mail");
				break;
			case TEL:
				title = Messages.get("record_title_tel");
				break;
			case SMS:
				title = Messages.get("record_title_sms");
				break;
			case GEO:
				title = Messages.get("record_title_geo");
				break;
			case ADDRESS:
				title = Messages.get("record_title_address");
				break;
			case ANDROID_APP:
				title = Messages.get("record_title_app");
				break;
			case DATA:
				title = Messages.get("record_title_data");
				break;
			case CONTACT:
				title = Messages.get("record_title_contact");
				break;
			case BLUETOOTH:
				title = Messages.get("record_title_bluetooth");
				break;
			case WIFI:
				title = Messages.get("record_title_wifi");
				break;
			case UNIT_LINK:
				title = Messages.get("record_title_unit_link");
				break;
			// Used only for a value that none of the cases above lists.
			default:
				title = Messages.get("record_title_unknown");
				break;
		}

		Text textTitle = new Text(title);
		textTitle.setFill(Color.ORANGE);
		textTitle.setFont(Font.font("Roboto Regular", FontPosture.REGULAR, 18));
		// The leading newline puts the description below the title. A null description appears as
		// the text "null".
		Text textDescription = new Text("\n" + description);
		textDescription.setFont(Font.font("Roboto Regular", FontPosture.REGULAR, 14));
		return new TextFlow(textTitle, textDescription);
	}

}
