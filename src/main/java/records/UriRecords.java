package records;

import java.nio.charset.StandardCharsets;

import nfc.ndef.NdefRecord;
import util.ByteUtils;

/**
 * NFC Forum well-known URI records ("U").
 */
public class UriRecords {

    /**
     * Prefixes offered by the URI dialog; the first is the default.
     */
    public static final String[] PREFIXES = { "https://", "http://", "https://www.", "http://www.", "" };

    /**
     * URI identifier codes: the prefix at index n is abbreviated by the code n.
     */
    private static final String[] URI_CODES = { "", "http://www.", "https://www.", "http://", "https://",
            "tel:", "mailto:", "ftp://anonymous:anonymous@", "ftp://ftp.", "ftps://", "sftp://", "smb://",
            "nfs://", "ftp://", "dav://", "news:", "telnet://", "imap:", "rtsp://", "urn:", "pop:", "sip:",
            "sips:", "tftp:", "btspp://", "btl2cap://", "btgoep://", "tcpobex://", "irdaobex://", "file://",
            "urn:epc:id:", "urn:epc:tag:", "urn:epc:pat:", "urn:epc:raw:", "urn:epc:", "urn:nfc:" };

    /**
     * Payload: the code of the longest matching prefix, then the rest of the URI in UTF-8.
     */
    public static NdefRecord create(String uri) {
        // Code 0 abbreviates nothing, so a URI with no known prefix is kept whole.
        int code = 0;
        for (int i = 1; i < URI_CODES.length; i++) {
            if (uri.startsWith(URI_CODES[i]) && URI_CODES[i].length() > URI_CODES[code].length()) {
                code = i;
            }
        }
        byte[] rest = uri.substring(URI_CODES[code].length()).getBytes(StandardCharsets.UTF_8);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, new byte[] { 'U' }, null,
                ByteUtils.concat(new byte[] { (byte) code }, rest));
    }
}
