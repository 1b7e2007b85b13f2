package com.dradator.datasharing.tether;

import com.dradator.datasharing.tether.TetherAggregatedStats;
import com.dradator.datasharing.tether.TetherEventsCallback;
import com.dradator.datasharing.tether.TetherStatus;

/** The binder TetherService hands to the screens that bind it. */
interface TetherServiceApi {
    void registerCallback(TetherEventsCallback callback);
    void unregisterCallback(TetherEventsCallback callback);
    boolean isIfaceSupported(int ifaceType);
    boolean startTether(int ifaceType);
    boolean stopTether(int ifaceTypes);
    TetherAggregatedStats getStats();
    TetherStatus getUsage();
    void performAction(int action);
}
