package nfc.ndef;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import util.ByteUtils;

public class NDEFMessage {

    // Array of records in this NDEF message
    private ArrayList<NdefRecord> records = new ArrayList<>();
    // Optional raw bytes written before the NDEF message
    private byte[] prefix = null;

    /**
     * Set prefix bytes (raw bytes written before the message)
     *
     * @param prefix prefix bytes
     */
    public void setPrefix(byte[] prefix) {
        this.prefix = prefix;
    }

    /**
     * Add a new record to the NDEF message
     *
     * @param ndefRecord NDEF record to add
     */
    public void addRecord(NdefRecord ndefRecord) {
        records.add(ndefRecord);
    }

    /**
     * Check if NDEF message has any record
     *
     * @return true if contains records, otherwise false
     */
    public boolean hasRecords() {
        return !records.isEmpty();
    }

    /**
     * Get records count
     *
     * @return records count
     */
    public int getRecordCount() {
        return records.size();
    }

    /**
     * Get all records
     *
     * @return array list of records
     */
    public ArrayList<NdefRecord> getRecords() {
        return records;
    }

    /**
     * Get all records (as array)
     *
     * @return array of records
     */
    public NdefRecord[] getRecordArray() {
        return records.toArray(new NdefRecord[records.size()]);
    }

    /**
     * Encode NDEF message to bytes as raw data (to write to the card)
     *
     * @return raw bytes
     */
    public byte[] encode() {
        // Records are encoded first because the length field depends on their total size.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        writeRecords(getRecords(), byteArrayOutputStream);

        // The message is framed as 0x03, length, records, then a closing 0xFE byte.
        byte[] messageData = byteArrayOutputStream.toByteArray(),
                messagePrefix = {0x03},
                messageSuffix = {(byte) 0xFE};

        // Add NDEF prefix bytes if any
        if (prefix != null) {
            // Caller bytes go before the 0x03 marker, so they are never counted in the length
            // field.
            messagePrefix = ByteUtils.concat(prefix, messagePrefix);
        }
        // Check if the message needs to be written on 1 or 3 bytes
        int messageLength = messageData.length;
        if (messageLength >= 0xFF) {
            // The short cast keeps only the low 16 bits, so a message longer than 65535 bytes
            // would get a wrong length here.
            byte[] len = ByteUtils.shortToBytes((short) messageLength);
            // Lengths from 255 on use the three-byte form: a 0xFF marker, then the length as two
            // bytes. For example, 300 data bytes give FF 01 2C after the 0x03.
            messagePrefix = ByteUtils.concat(messagePrefix, new byte[]{(byte) 0xFF});
            messagePrefix = ByteUtils.concat(messagePrefix, len);
        } else {
            // Lengths up to 254 fit in one byte, so 200 data bytes give the prefix 03 C8.
            messagePrefix = ByteUtils.concat(messagePrefix, new byte[]{(byte) messageLength});
        }
        // Message prefix, data and suffix
        byte[] data = ByteUtils.concat(messagePrefix, messageData);
        data = ByteUtils.concat(data, messageSuffix);

        return data;
    }

    /**
     * Write records to the ByteArrayOutputStream
     *
     * @param records Records to write
     * @param outStream Stream to write data
     */

    public void writeRecords(Iterable<? extends NdefRecord> records, ByteArrayOutputStream outStream) {
        // The first record gets the 0x80 flag. The flag is cleared after one record, so only the
        // first record carries it.
        byte b = (byte) 0x80;
        Iterator<? extends NdefRecord> iter = records.iterator();
        while (iter.hasNext()) {
            NdefRecord r = iter.next();
            // The last record also gets the 0x40 flag, so a single record carries both 0x80 and
            // 0x40.
            if (!iter.hasNext())
                b |= 0x40;

            writeRecord(outStream, b, r);
            b = 0;
        }
    }

    /**
     * The field order is fixed: header, type length, payload length, optional id length, then
     * type, id and payload.
     */
    private void writeRecord(ByteArrayOutputStream outStream, byte mb, NdefRecord record) {
        writeHeader(outStream, mb, record);
        outStream.write(record.getType().length);
        writePayloadLength(outStream, record.getPayload().length);
        writeIdLength(outStream, record.getId().length);
        writeBytes(outStream, record.getType());
        writeBytes(outStream, record.getId());
        writeBytes(outStream, record.getPayload());
    }

    private void writeHeader(@NotNull ByteArrayOutputStream outStream, byte b, NdefRecord ndefRecord) {
        b = setShortRecord(b, ndefRecord);
        b = setIdLength(b, ndefRecord);
        b = setTypeNameFormat(b, ndefRecord);
        outStream.write(b);
    }

    private byte setShortRecord(byte b, @NotNull NdefRecord ndefRecord) {
        // Payloads of at most 255 bytes set the 0x10 short flag. This must agree with
        // writePayloadLength, which writes one length byte in that case and four otherwise.
        if (ndefRecord.getPayload().length <= 0xFF) {
            b |= 0x10;
        }

        return b;
    }

    private byte setIdLength(byte b, @NotNull NdefRecord ndefRecord) {
        // The 0x08 flag tells a reader that an id length byte follows. writeIdLength writes that
        // byte only under the same condition.
        if (ndefRecord.getId().length > 0)
            b |= 0x8;

        return b;
    }

    private byte setTypeNameFormat(byte b, @NotNull NdefRecord ndefRecord) {
        // The TNF is ORed in unmasked, so a value above 7 would also change the flag bits.
        b |= ndefRecord.getTnf();

        return b;
    }

    private void writeBytes(@NotNull ByteArrayOutputStream outStream, byte[] bytes) {
        outStream.write(bytes, 0, bytes.length);
    }

    private void writeIdLength(ByteArrayOutputStream outStream, int idLength) {
        if (idLength > 0)
            outStream.write(idLength);
    }

    private void writePayloadLength(ByteArrayOutputStream outStream, int payloadLength) {
        if (payloadLength <= 0xFF) {
            outStream.write(payloadLength);
        } else {
            // Long payloads use a four-byte big-endian length. For example, 300 is written as 00
            // 00 01 2C.
            byte[] payloadLengthArray = new byte[4];

            payloadLengthArray[0] = (byte) (payloadLength >>> 24);
            payloadLengthArray[1] = (byte) (payloadLength >>> 16);
            payloadLengthArray[2] = (byte) (payloadLength >>> 8);
            payloadLengthArray[3] = (byte) (payloadLength & 0xFF);

            outStream.write(payloadLengthArray, 0, payloadLengthArray.length);
        }
    }

}
