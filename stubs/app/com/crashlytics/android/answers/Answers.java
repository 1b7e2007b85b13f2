/*
 * logShare ignores its event and logs a fixed line, where the real Answers records the share
 * event's attributes.
 */
package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for the Answers event kit of Crashlytics (not served here): events are written to
 * logcat and nothing is sent or kept.
 */
public class Answers {
    private static final String TAG = "Answers";
    private static Answers instance;

    public static synchronized Answers getInstance() {
        if (instance == null) {
            instance = new Answers();
        }
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, "custom event " + event);
    }

    public void logShare(ShareEvent event) {
        Log.i(TAG, "share event");
    }
}
