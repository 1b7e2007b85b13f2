package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics (served only with AndroidX, which clashes with the support
 * library): getInstance logs and nothing is collected.
 */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            Log.i("FirebaseAnalytics", "started for " + context.getPackageName());
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
