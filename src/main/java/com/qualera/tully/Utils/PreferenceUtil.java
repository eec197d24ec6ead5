/*
 * Lazily builds one process-wide SharedPreferences that wraps the private preference file in
 * ObscuredSharedPreferences, then hands that same instance to every caller.
 */
package com.qualera.tully.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {

    private static final String PASSWORD = "tully.android";
    private static final String PREFERENCE_FILE = "com.qualera.tully.android";
    private static SharedPreferences preferences = null;

    /**
     * Synchronized so concurrent first calls create only one wrapper. The context is used only on
     * the first call and ignored afterwards.
     */
    public static synchronized SharedPreferences getPref(final Context context) {
        if (preferences == null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
            // Every read and write goes through the wrapper given PASSWORD.
            preferences = new ObscuredSharedPreferences(sharedPreferences, PASSWORD);
        }
        return preferences;
    }

}
