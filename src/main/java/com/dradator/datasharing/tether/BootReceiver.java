/*
 * Reacts only to BOOT_COMPLETED: sets the booted flag and starts TetherService, whose poll reads
 * and clears it.
 */
package com.dradator.datasharing.tether;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dradator.datasharing.AppPreferences;

/**
 * On BOOT_COMPLETED marks the boot, so TetherService starts the boot interfaces once.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Set before the service starts, so its first poll already sees the flag.
            AppPreferences.setDeviceBooted(context, true);
            context.startService(new Intent(context, TetherService.class));
        }
    }
}
