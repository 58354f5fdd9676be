package records;

import java.nio.charset.StandardCharsets;

import nfc.ndef.NdefRecord;

/**
 * Android Application Records: NFC Forum external type holding a package name.
 */
public class AndroidAppRecords {

    public static final String MIME_TYPE = "android.com:pkg";

    public static NdefRecord create(String type, String packageName) {
        // The caller's type is encoded as US-ASCII and the package name as UTF-8; the record
        // carries no ID.
        return new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, type.getBytes(StandardCharsets.US_ASCII), null,
                packageName.getBytes(StandardCharsets.UTF_8));
    }
}
