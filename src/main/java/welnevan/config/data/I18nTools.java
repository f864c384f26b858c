/*
 * Builds keys such as ("fr", "title") to "fr.title" and tests for English, ignoring case.
 */
package welnevan.config.data;

public final class I18nTools
{
    public static String buildI18nKey(String lang, String key)
    {
        return lang + "." + key;
    }

    public static boolean isLangEN(String lang)
    {
        return "en".equalsIgnoreCase(lang);
    }
}
