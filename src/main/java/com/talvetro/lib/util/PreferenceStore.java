/*
 * Reads text settings from the "dgc_settings" preferences; every instance for the same app reads
 * the same file.
 */
package com.talvetro.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored settings, such as the chosen "locale".
 */
public final class PreferenceStore {
    public static final String NAME = "dgc_settings";

    private final SharedPreferences prefs;

    public PreferenceStore(final Context context) {
        // Private mode keeps the file readable only by this app.
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** The stored text, or "" when there is none. */
    public String getString(final String key) {
        return prefs.getString(key, "");
    }
}
