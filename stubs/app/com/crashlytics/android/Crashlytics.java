/*
 * The core given to Builder only reaches a log line here; in the real builder the core's settings
 * shape crash reporting.
 */
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

/**
 * Stand-in for the Crashlytics crash reporting kit (not served here): it is only built and handed
 * to Fabric, which logs it to logcat. Nothing is reported or kept.
 */
public class Crashlytics {
    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            Log.d("Crashlytics", "built, core " + core);
            return new Crashlytics();
        }
    }
}
