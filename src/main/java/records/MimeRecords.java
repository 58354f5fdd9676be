package records;

import java.nio.charset.StandardCharsets;

import nfc.ndef.NdefRecord;

/**
 * Media-type records: the MIME type as record type, the data in UTF-8 as payload.
 */
public class MimeRecords {

    /**
     * Characters outside ASCII in the type turn into '?'. The data is sent as UTF-8, and the
     * record has no ID.
     */
    public static NdefRecord create(String mimeType, String data) {
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeType.getBytes(StandardCharsets.US_ASCII), null,
                data.getBytes(StandardCharsets.UTF_8));
    }
}
