/*
 * Hands every caller the app's default SharedPreferences, so all readers and writers share that
 * single store.
 */
package com.dradator.datasharing.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

/**
 * The app runs in one process, so the store is the default shared preferences, the same one the
 * settings screen writes.
 */
public class MultiProcessSharedPreferencesContentProvider {

    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
