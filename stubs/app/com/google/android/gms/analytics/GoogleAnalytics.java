/*
 * getInstance here ignores its Context argument, which the real library uses to set itself up.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Analytics (its implementation is not served here): hands out trackers that
 * write their hits to logcat.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A global flag whose meaning the app's call does not tell; it is only logged. */
    public void a(boolean flag) {
        Log.d(Tracker.TAG, "analytics flag a=" + flag);
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
