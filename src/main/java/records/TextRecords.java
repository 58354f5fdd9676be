package records;

import java.nio.charset.StandardCharsets;

import nfc.ndef.NdefRecord;
import util.ByteUtils;

/**
 * NFC Forum well-known text records ("T").
 */
public class TextRecords {

    public static final String LANGUAGE_CODE = "en";

    /**
     * Payload: status byte (UTF-8, length of the language code), language code, UTF-8 text.
     */
    public static NdefRecord create(String text) {
        byte[] language = LANGUAGE_CODE.getBytes(StandardCharsets.US_ASCII);
        // The status byte is 0x02: bit 7 clear means UTF-8, and the low bits give the code length.
        // "Hi" gives 02 'e' 'n' 'H' 'i'.
        byte[] payload = ByteUtils.concat(new byte[] { (byte) language.length }, language);
        payload = ByteUtils.concat(payload, text.getBytes(StandardCharsets.UTF_8));
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, new byte[] { 'T' }, null, payload);
    }
}
