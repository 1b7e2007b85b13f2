package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the Fabric kit loader (not served here): logs the kits it is given and starts
 * nothing.
 */
public class Fabric {
    /**
     * Fabric's own with accepts only Kit instances.
     */
    public static void with(Context context, Object... kits) {
        Log.i("Fabric", "kits " + Arrays.toString(kits) + " for " + context.getPackageName());
    }
}
