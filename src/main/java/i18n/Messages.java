package i18n;

import java.util.Locale;
import java.util.ResourceBundle;

import prefs.AppSettings;

/**
 * App texts, from the i18n/messages bundles in the language of AppSettings.
 */
public class Messages {

    /**
     * Codes of the languages the bundles hold; the first is the default.
     */
    public static final String[] LANGUAGES = { "en" };

    private static final String BUNDLE_NAME = "i18n.messages";

    private static ResourceBundle bundle;

    public static synchronized String get(String key) {
        // The bundle is loaded once, on the first call, so a later language change in AppSettings
        // is not picked up by this class.
        if (bundle == null) {
            Locale locale = Locale.forLanguageTag(AppSettings.getInstance().getLanguage());
            bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
        }
        // A missing key throws MissingResourceException.
        return bundle.getString(key);
    }
}
