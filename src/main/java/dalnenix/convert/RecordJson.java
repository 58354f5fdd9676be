/*
 * Converts a list of record maps to a versioned JSON document and back, using Gson. toJson turns
 * each map into a JSON object, puts them in an array under DATA_KEY and adds the app version under
 * VERSION_KEY; fromJson reads that layout back and rebuilds typed values by key name. The two
 * methods must agree on encodings: record types as enum ordinals, NDEF records through their own
 * JSON object form, sizes as integers and other fields as strings. Both log failures instead of
 * throwing: toJson then returns null, and fromJson returns the items it had built so far.
 */
package dalnenix.convert;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import nfc.ndef.NdefRecord;

import prefs.AppSettings;

import util.ErrorLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import dalnenix.ui.RecordDialogs;

public class RecordJson {
    public static final String VERSION_KEY = "dalnenix_version";
    public static final String DATA_KEY = "data";

    public static String toJson(ArrayList<HashMap<String, Object>> list) {
        String result = null;

        try {
            JsonArray jsonArray = new JsonArray();

            for (HashMap<String, Object> map : list) {
                JsonObject curJsonObject = new JsonObject();
                // Only String, Integer, RecordType and NdefRecord values are written; a value of
                // any other type is dropped without notice, so the JSON object can have fewer keys
                // than its map.
                map.forEach((k, v) -> {
                    if (v instanceof String) {
                        curJsonObject.addProperty(k, (String)v);
                    } else if (v instanceof Integer) {
                        curJsonObject.addProperty(k, (Integer)v);
                    } else if (v instanceof RecordDialogs.RecordType) {
                        RecordDialogs.RecordType selection = (RecordDialogs.RecordType)v;
                        // The ordinal depends on the order in which the enum's constants are
                        // declared, and fromJson maps it back by index into values(), so
                        // reordering RecordType constants changes what saved data decodes to.
                        curJsonObject.addProperty(k, selection.ordinal());
                    } else if (v instanceof NdefRecord) {
                        NdefRecord record = (NdefRecord)v;
                        curJsonObject.add(k, record.toJsonObject());
                    }
                });
                jsonArray.add(curJsonObject);
            }

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(VERSION_KEY, AppSettings.APP_VERSION);
            jsonObject.add(DATA_KEY, jsonArray);

            // On any exception this assignment is never reached, so callers get null rather than a
            // partial document.
            result = jsonObject.toString();
        } catch (Exception e) {
            ErrorLog.log(e);
        }

        return result;
    }

    /**
     * Null or empty input returns an empty list without parsing.
     */
    public static ArrayList<HashMap<String, Object>> fromJson(String json) {
        ArrayList<HashMap<String, Object>> content = new ArrayList<>();

        if (json == null || json.isEmpty()) {
            return content;
        }

        try {
            // A root that is not a JSON object makes getAsJsonObject throw, and the catch below
            // turns that into an empty result.
            JsonObject jsonObject = JsonParser.parseString(json).getAsJsonObject();

            if (jsonObject != null) {
                // The version is read but not used yet
                jsonObject.get(VERSION_KEY).getAsInt();

                // A missing version or data key makes get return null, so the chained call throws
                // before any item is read and the result stays empty.
                JsonArray data = jsonObject.get(DATA_KEY).getAsJsonArray();

                for (int i = 0; i < data.size(); i++) {
                    JsonObject item = data.get(i).getAsJsonObject();

                    if (item != null) {
                        Set<String> keys = item.keySet();

                        HashMap<String, Object> map = new HashMap<>();

                        // Keys are matched by exact name, except that every key starting with
                        // kRecordField (for example kRecordField1) is kept as a string; any other
                        // key is ignored.
                        for (String key : keys) {
                            if (key.equals("kRecordSize")) {
                                map.put(key, item.get(key).getAsInt());
                            } else if (key.equals("kRecordObject")) {
                                JsonObject jsonObjectRecord = item.get(key).getAsJsonObject();
                                NdefRecord ndefRecord = NdefRecord.fromJsonObject(jsonObjectRecord);
                                map.put(key, ndefRecord);
                            } else if (key.equals("kRecordDescription")) {
                                map.put(key, item.get(key).getAsString());
                            } else if (key.equals("kRecordSelection")) {
                                int index = item.get(key).getAsInt();
                                RecordDialogs.RecordType[] selections = RecordDialogs.RecordType.values();
                                // An index outside the enum, for example 7 when there are fewer
                                // constants, leaves kRecordSelection out of the map instead of
                                // failing.
                                if (index >= 0 && index < selections.length) {
                                    map.put(key, selections[index]);
                                }
                            } else if (key.startsWith("kRecordField")) {
                                map.put(key, item.get(key).getAsString());
                            }
                        }

                        content.add(map);
                    }
                }
            }
        } catch (Exception e) {
            // Maps added before the failing item stay in content, while the failing item and any
            // that follow are lost.
            ErrorLog.log(e);
        }

        return content;
    }
}
