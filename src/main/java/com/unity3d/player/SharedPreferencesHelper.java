/*
 * Stores and reads strings in a private preferences file, reopened through
 * UnityPlayer.currentActivity on every call, so that field must be set before either method runs.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {
    private static final String PREFS_NAME = "WebViewPrefs";
    
    private static SharedPreferences getPrefs() {
        return UnityPlayer.currentActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    
    public static void saveString(String key, String value) {
        // apply() writes to disk in the background, but loadString sees the new value at once.
        getPrefs().edit().putString(key, value).apply();
    }
    
    public static String loadString(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }
}
