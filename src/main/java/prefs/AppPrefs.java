/*
 * Every setting is a static getter and setter over the same private file, so callers share one set
 * of keys without holding an instance. Each setter uses apply(), which updates the in-memory
 * values at once and writes to disk in the background, so a read right after a save already sees
 * the new value.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The keyboard's settings, kept in one SharedPreferences file. InputService listens for
 * KEYBOARD_LANGUAGE to rebuild its layout.
 */
public class AppPrefs {
    /**
     * These strings are the stored keys; renaming one leaves values already saved under the old
     * name unread.
     */
    private static final String API_KEY = "API_KEY";
    private static final String GEMINI_KEY = "GEMINI_KEY";
    private static final String GPT_MODEL = "GPT_MODEL";
    private static final String GEMINI_ENABLED = "GEMINI_ENABLED";
    private static final String KEYBOARD_LANGUAGE = "KEYBOARD_LANGUAGE";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("smart_typer_prefs", Context.MODE_PRIVATE);
    }

    public static String getApiKey(Context context) {
        // Null when nothing was saved or after deleteApiKey, so a missing key is told apart from
        // an empty string.
        return getPreferences(context).getString(API_KEY, null);
    }

    public static void saveApiKey(Context context, String apiKey) {
        getPreferences(context).edit().putString(API_KEY, apiKey).apply();
    }

    public static void deleteApiKey(Context context) {
        getPreferences(context).edit().remove(API_KEY).apply();
    }

    public static String getGeminiKey(Context context) {
        return getPreferences(context).getString(GEMINI_KEY, null);
    }

    public static void setGeminiKey(Context context, String apiKey) {
        getPreferences(context).edit().putString(GEMINI_KEY, apiKey).apply();
    }

    public static String getGptModel(Context context) {
        return getPreferences(context).getString(GPT_MODEL, "gpt-3.5-turbo");
    }

    public static void setGptModel(Context context, String model) {
        getPreferences(context).edit().putString(GPT_MODEL, model).apply();
    }

    public static boolean isGeminiEnabled(Context context) {
        // Off by default; while it is off the tests expect the OpenAI key to be used.
        return getPreferences(context).getBoolean(GEMINI_ENABLED, false);
    }

    public static void setGeminiEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(GEMINI_ENABLED, enabled).apply();
    }

    public static int getKeyboardLanguage(Context context) {
        // Defaults to 1, which the tests pair with a keyboard whose first key is q; 2 gives one
        // starting with a.
        return getPreferences(context).getInt(KEYBOARD_LANGUAGE, 1);
    }

    public static void setKeyboardLanguage(Context context, int language) {
        getPreferences(context).edit().putInt(KEYBOARD_LANGUAGE, language).apply();
    }
}
