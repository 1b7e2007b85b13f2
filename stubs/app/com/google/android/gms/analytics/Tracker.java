/*
 * screenName is kept only to be printed with each hit; the real setScreenName sets a field that is
 * sent with later hits.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker (not served here): hits and settings go to logcat
 * and nothing is sent or kept beyond the current screen name.
 */
public class Tracker {
    static final String TAG = "Analytics";
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, trackingId + " screen=" + screenName + " " + hit);
    }

    // Tracker options whose meaning the app's calls do not tell; they are only logged.
    public void a(boolean flag) {
        Log.d(TAG, "option a=" + flag);
    }

    public void b(boolean flag) {
        Log.d(TAG, "option b=" + flag);
    }

    public void c(boolean flag) {
        Log.d(TAG, "option c=" + flag);
    }

    public void d(boolean flag) {
        Log.d(TAG, "option d=" + flag);
    }
}
