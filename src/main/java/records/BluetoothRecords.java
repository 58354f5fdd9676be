/*
 * Builds a Bluetooth out-of-band pairing record whose payload is a two-byte little-endian length
 * followed by the device address with its bytes reversed.
 */
package records;

import java.nio.charset.StandardCharsets;

import nfc.ndef.NdefRecord;
import util.ByteUtils;

/**
 * Bluetooth out-of-band pairing records ("application/vnd.bluetooth.ep.oob").
 */
public class BluetoothRecords {

    public static final String MIME_TYPE = "application/vnd.bluetooth.ep.oob";

    /**
     * Payload: total length (2 bytes, little-endian), then the address bytes in reverse order.
     */
    public static NdefRecord create(String macAddress) {
        // Every character that is not a hex digit is dropped before decoding, so
        // "AA:BB:CC:DD:EE:FF" becomes six bytes; an odd digit count makes hexToBytes throw.
        byte[] address = ByteUtils.hexToBytes(macAddress.replaceAll("[^0-9A-Fa-f]", ""));
        int length = address.length + 2;
        byte[] payload = new byte[length];
        payload[0] = (byte) length;
        payload[1] = (byte) (length >> 8);
        for (int i = 0; i < address.length; i++) {
            // With six address bytes the length is 8, so address[0] lands at payload[7] and
            // address[5] at payload[2].
            payload[length - 1 - i] = address[i];
        }
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, MIME_TYPE.getBytes(StandardCharsets.US_ASCII), null, payload);
    }
}
