package nfc.ndef;

import com.google.gson.JsonObject;

import util.ByteUtils;

/**
 * One NDEF record: type name format, type, id (empty when there is none) and payload.
 */
public class NdefRecord {

    public static final short TNF_WELL_KNOWN = 0x01;
    public static final short TNF_MIME_MEDIA = 0x02;
    public static final short TNF_EXTERNAL_TYPE = 0x04;

    private final short tnf;
    private final byte[] type;
    private final byte[] id;
    private final byte[] payload;

    public NdefRecord(short tnf, byte[] type, byte[] id, byte[] payload) {
        this.tnf = tnf;
        this.type = type;
        // A null id is stored as an empty array, so size and toJsonObject need no null check; type
        // and payload get no such default.
        this.id = (id == null) ? new byte[0] : id;
        this.payload = payload;
    }

    public short getTnf() {
        return tnf;
    }

    public byte[] getType() {
        return type;
    }

    public byte[] getId() {
        return id;
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * Encoded length as NDEFMessage writes the record: header, type length, payload length (one
     * byte up to 255, else four), id length when there is an id, then type, id and payload.
     */
    public int size() {
        // A 255-byte payload takes one length byte, and a 256-byte payload takes four.
        int payloadLengthSize = (payload.length <= 0xFF) ? 1 : 4;
        int idLengthSize = (id.length > 0) ? 1 : 0;
        // Example: a 1-byte type, no id and a 10-byte payload give 2 + 1 + 0 + 1 + 0 + 10 = 14.
        return 2 + payloadLengthSize + idLengthSize + type.length + id.length + payload.length;
    }

    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        // The byte fields are stored as hex strings, and an absent id becomes an empty string;
        // fromJsonObject reads this back.
        jsonObject.addProperty("tnf", tnf);
        jsonObject.addProperty("type", ByteUtils.toHex(type));
        jsonObject.addProperty("id", ByteUtils.toHex(id));
        jsonObject.addProperty("payload", ByteUtils.toHex(payload));
        return jsonObject;
    }

    public static NdefRecord fromJsonObject(JsonObject jsonObject) {
        // A missing field makes get return null, and the call on it throws.
        return new NdefRecord(jsonObject.get("tnf").getAsShort(),
                ByteUtils.hexToBytes(jsonObject.get("type").getAsString()),
                ByteUtils.hexToBytes(jsonObject.get("id").getAsString()),
                ByteUtils.hexToBytes(jsonObject.get("payload").getAsString()));
    }
}
