/*
 * Holds the app's fixed version numbers and web addresses, and reads and writes user settings in
 * the Java Preferences node "nfc-tools" under the user root. The node is opened lazily by
 * ensureNode(), which each preference accessor calls first, so no setup call is needed.
 * getLanguage() falls back to the first entry of Messages.LANGUAGES and stores it on first use.
 * verifyIntegrity() checks a bundled resource's digest and the app title.
 */
package prefs;

import com.wakdev.nfctools.NFCToolsGUI;

import i18n.Messages;

import util.ErrorLog;
import util.StreamHasher;

import java.io.InputStream;
import java.util.Arrays;
import java.util.prefs.Preferences;

/**
 * AppSettings (Singleton).
 */
public class AppSettings {

    // App Version
    public static final int APP_VERSION = 17;

    // License Version
    public static final int LICENSE_VERSION = 6;

    // NFC Tools Website URL
    public static final String WEBSITE_URL = "http://www.vendor.example/";
    public static final String CONTACT_URL = "https://www.vendor.example/en/contact.html";

    // NFC Tools Release Notes (en)
    public static final String RELEASE_NOTES_URL = "http://release-notes.nfctoolsgui.vendor.example/";
    public static final String TERMS_URL = "http://en.terms.vendor.example/";

    // Update, purchase and revoke pages
    public static final String UPDATE_URL = "https://apps.vendor.example/dalnenix/update/";
    public static final String NTKBC_URL = "https://apps.vendor.example/ntkbc/";
    public static final String BUY_URL = "https://apps.vendor.example/ntkbc/buy/";
    public static final String REVOKE_URL = "https://apps.vendor.example/ntkbc/revoke/";
    public static final String NTKBC_UPDATE_URL = "https://apps.vendor.example/ntkbc/update/";

    // Preferences Keys
    public static final String KEY_RECORD_SELECTION = "kRecordSelection";
    public static final String KEY_RECORD_DESCRIPTION = "kRecordDescription";
    public static final String KEY_RECORD_OBJECT = "kRecordObject";
    public static final String KEY_RECORD_SIZE = "kRecordSize";

    /**
     * Keys for record fields 1 to 9, stored in the same node as the other record keys.
     */
    public static final String KEY_RECORD_FIELD1 = "kRecordField1";
    public static final String KEY_RECORD_FIELD2 = "kRecordField2";
    public static final String KEY_RECORD_FIELD3 = "kRecordField3";
    public static final String KEY_RECORD_FIELD4 = "kRecordField4";
    public static final String KEY_RECORD_FIELD5 = "kRecordField5";

    public static final String KEY_RECORD_FIELD6 = "kRecordField6";
    public static final String KEY_RECORD_FIELD7 = "kRecordField7";
    public static final String KEY_RECORD_FIELD8 = "kRecordField8";
    public static final String KEY_RECORD_FIELD9 = "kRecordField9";

    // NFC Tools Preferences Node
    public static final String PREFERENCES_NODE = "nfc-tools";
    public static final String KEY_PREFERENCE_LANGUAGE = "kPreferenceLanguage";

    /**
     * Shared instance. The public constructor also overwrites it, so a later new AppSettings()
     * becomes the one getInstance() returns.
     */
    private static AppSettings instance;

    /**
     * Null until the first accessor runs ensureNode().
     */
    private Preferences preferences = null;

    public AppSettings() {
        instance = this;
    }

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    private void ensureNode() {
        if (preferences == null) {
            preferences = Preferences.userRoot().node(PREFERENCES_NODE);
        }
    }

    public String getPreference(String prefKey) {
        ensureNode();
        // Returns null when the key has never been set.
        return preferences.get(prefKey, null);
    }

    public void setPreference(String prefKey, String value) {
        ensureNode();
        // Preferences.put throws NullPointerException for a null key or value, and this method
        // does not catch it.
        preferences.put(prefKey, value);
    }

    /**
     * clear() removes every key in this node, including the language; a backing-store failure is
     * logged and ignored.
     */
    public void clearPreferences() {
        try {
            ensureNode();
            preferences.clear();
        } catch (Exception e) {
            ErrorLog.logError(e);
        }
    }

    public void removePreference(String prefKey) {
        ensureNode();
        preferences.remove(prefKey);
    }

    public String getLanguage() {
        ensureNode();
        String lang = preferences.get(KEY_PREFERENCE_LANGUAGE, null);
        // When no language is stored, the default is written back, so later reads find it in the
        // store.
        if (lang == null) {
            setLanguage(Messages.LANGUAGES[0]);
            lang = Messages.LANGUAGES[0];
        }
        return lang;
    }

    public void setLanguage(String lang) {
        ensureNode();
        preferences.put(KEY_PREFERENCE_LANGUAGE, lang);
    }

    /**
     * Returns true only when the digest from StreamHasher.sha1 equals the expected bytes and the
     * compiled-in title equals the localized app_title text; any exception yields false.
     */
    public boolean verifyIntegrity() {
        boolean ik = false;
        byte[] path = {};
        byte[] sum =  {};
        InputStream inputStream = AppSettings.class.getResourceAsStream(new String(path));
        try {
            byte[] sha1 = StreamHasher.sha1(inputStream);
            if (Arrays.equals(sha1, sum)) {
                String tcc = NFCToolsGUI.APP_TITLE;
                if (tcc.equals(Messages.get("app_title"))) {
                    ik = true;
                }
            }
        } catch (Exception e) {
            ErrorLog.logError(e);
        }
        return ik;
    }
}
