package com.pridario.CallLog.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's own preference file, ConstantData.SharedPrefName. Contact_Tab and
 * Favorite open the same file by name, so values saved here (such as the contact cache) reach
 * them.
 */
public class CLM_SharedPreference {

    private static CLM_SharedPreference instance;
    private final Context context;
    private final SharedPreferences preferences;

    public CLM_SharedPreference(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(ConstantData.SharedPrefName, Context.MODE_PRIVATE);
    }

    /**
     * Returns the shared instance, made anew when the application context has changed.
     */
    public static synchronized CLM_SharedPreference getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new CLM_SharedPreference(context);
        }
        return instance;
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key) {
        return preferences.getLong(key, 0);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
