/*
 * Reads and writes boolean flags in the private SharedPreferences file named by
 * StatusUtils.appDataFolder, so both methods share one store.
 */
package com.telvidor.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvidor.StatusUtils;

public class PrefsHelper {

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(StatusUtils.appDataFolder, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // apply writes to disk asynchronously, but the in-memory value is updated at once.
        editor.apply();
    }

    public static boolean getBoolean(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(StatusUtils.appDataFolder, Context.MODE_PRIVATE);
        // A key never written reads as false.
        return prefs.getBoolean(key, false);
    }

}
