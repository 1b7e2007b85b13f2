package com.dradator.datasharing.tether;

import com.dradator.datasharing.tether.TetherAggregatedStats;
import com.dradator.datasharing.tether.TetherClient;
import com.dradator.datasharing.tether.TetherStatus;

/** Events TetherService sends to the bound screens. */
oneway interface TetherEventsCallback {
    void onStateChanged(int interfaceType, int state);
    void onInterfacesChanged(in boolean[] interfaces);
    void onErrorReported(String message);
    void onClientsChanged(in List<TetherClient> clients);
    void onUsageUpdated(in TetherStatus status);
    void onStatsUpdated(in TetherAggregatedStats stats);
}
