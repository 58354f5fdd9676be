/*
 * Holds the Wi-Fi Simple Config authentication and encryption choices as two-byte values, each
 * paired by index with a label key, and builds a credential record from a chosen pair. create
 * writes each network field as a type-length-value attribute into one buffer, then wraps that
 * whole buffer as the value of a single credential attribute, which becomes the MIME record
 * payload.
 */
package records;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import nfc.ndef.NdefRecord;

/**
 * Wi-Fi Simple Config records ("application/vnd.wfa.wsc"): authentication and encryption types,
 * with the message keys of their labels in the same order.
 */
public class WifiConstants {

    public static final String MIME_TYPE = "application/vnd.wfa.wsc";

    /**
     * Index n labels AUTH_n, so reordering this array without reordering the constants would pair
     * labels with the wrong values.
     */
    public static final String[] AUTH_KEYS = { "wifi_auth_open", "wifi_auth_wpa_personal", "wifi_auth_shared",
            "wifi_auth_wpa_enterprise", "wifi_auth_wpa2_enterprise", "wifi_auth_wpa2_personal",
            "wifi_auth_wpa_wpa2_personal" };

    public static final byte[] AUTH_0 = { 0x00, 0x01 };
    public static final byte[] AUTH_1 = { 0x00, 0x02 };
    public static final byte[] AUTH_2 = { 0x00, 0x04 };
    public static final byte[] AUTH_3 = { 0x00, 0x08 };
    public static final byte[] AUTH_4 = { 0x00, 0x10 };
    public static final byte[] AUTH_5 = { 0x00, 0x20 };
    /**
     * 0x22 is 0x02 | 0x20, the AUTH_1 and AUTH_5 bits together.
     */
    public static final byte[] AUTH_6 = { 0x00, 0x22 };

    public static final String[] ENCRYPT_KEYS = { "wifi_encrypt_none", "wifi_encrypt_wep", "wifi_encrypt_tkip",
            "wifi_encrypt_aes", "wifi_encrypt_aes_tkip" };

    public static final byte[] ENCRYPT_0 = { 0x00, 0x01 };
    public static final byte[] ENCRYPT_1 = { 0x00, 0x02 };
    public static final byte[] ENCRYPT_2 = { 0x00, 0x04 };
    public static final byte[] ENCRYPT_3 = { 0x00, 0x08 };
    /**
     * 0x0C is 0x04 | 0x08, the ENCRYPT_2 and ENCRYPT_3 bits together.
     */
    public static final byte[] ENCRYPT_4 = { 0x00, 0x0C };

    // Attribute types
    private static final int CREDENTIAL = 0x100E;
    private static final int NETWORK_INDEX = 0x1026;
    private static final int SSID = 0x1045;
    private static final int AUTH_TYPE = 0x1003;
    private static final int ENCRYPTION_TYPE = 0x100F;
    private static final int NETWORK_KEY = 0x1027;
    private static final int MAC_ADDRESS = 0x1020;

    /**
     * Payload: one credential attribute holding the network index, SSID, authentication type,
     * encryption type, network key and the broadcast MAC address.
     */
    public static NdefRecord create(String ssid, String password, byte[] auth, byte[] encrypt) {
        ByteArrayOutputStream credential = new ByteArrayOutputStream();
        // The network index is always written as the single byte 1.
        writeAttribute(credential, NETWORK_INDEX, new byte[] { 0x01 });
        writeAttribute(credential, SSID, ssid.getBytes(StandardCharsets.UTF_8));
        writeAttribute(credential, AUTH_TYPE, auth);
        writeAttribute(credential, ENCRYPTION_TYPE, encrypt);
        writeAttribute(credential, NETWORK_KEY, password.getBytes(StandardCharsets.UTF_8));
        writeAttribute(credential, MAC_ADDRESS, new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF });

        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // The finished inner buffer becomes one value, so its own length is counted in the outer
        // attribute's header.
        writeAttribute(payload, CREDENTIAL, credential.toByteArray());
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, MIME_TYPE.getBytes(StandardCharsets.US_ASCII), null, payload.toByteArray());
    }

    // Type (2 bytes), length (2 bytes), value
    private static void writeAttribute(ByteArrayOutputStream out, int type, byte[] value) {
        // Big-endian: out.write keeps only the low 8 bits of its int, so type 0x1045 is written as
        // 0x10 0x45, and a 300-byte value gets the length bytes 0x01 0x2C; lengths fit in two
        // bytes only up to 65535.
        out.write(type >> 8);
        out.write(type);
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
    }
}
