// Stand-in for the phone's per-interface traffic counters behind android.net.TrafficStats (a
// Robolectric shadow); the counters are kept by ShadowTetheringManager. Robolectric's own
// TrafficStats shadow still answers the other calls.
package com.dradator.datasharing.stubs;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TrafficStats.class)
public class ShadowTrafficStats extends org.robolectric.shadows.ShadowTrafficStats {

    @Implementation
    protected static long getRxBytes(String iface) {
        return ShadowTetheringManager.counter(iface, 0);
    }

    @Implementation
    protected static long getRxPackets(String iface) {
        return ShadowTetheringManager.counter(iface, 1);
    }

    @Implementation
    protected static long getTxBytes(String iface) {
        return ShadowTetheringManager.counter(iface, 2);
    }

    @Implementation
    protected static long getTxPackets(String iface) {
        return ShadowTetheringManager.counter(iface, 3);
    }
}
