/*
 * A null or empty language falls back to "en"; isEnglish ignores case, so null, "" and "EN" all
 * count as English.
 */
package welnevan.utils.data.type;

import com.google.common.base.Strings;

public final class LangUtils {

    public static final String ENGLISH = "en";

    public static String getOrDefaultLanguage(String lang) {
        return Strings.isNullOrEmpty(lang) ? ENGLISH : lang;
    }

    public static boolean isEnglish(String lang) {
        return ENGLISH.equalsIgnoreCase(getOrDefaultLanguage(lang));
    }
}
