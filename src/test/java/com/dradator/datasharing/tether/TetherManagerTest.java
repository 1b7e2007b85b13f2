package com.dradator.datasharing.tether;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.TetheringManager;
import android.os.Looper;

import com.dradator.datasharing.stubs.ShadowTetheringManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TetherManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TetherManager manager = TetherManager.getInstance(context);

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startAndStopEachType() {
        idle();
        assertEquals(7, TetherManager.getCurrentStatus(context));
        String[] ifaces = {"rndis0", "wlan1", "bt-pan"};
        int mask = 0;
        for (int i = 0; i < 3; i++) {
            int type = TetherManager.ifaceTypes[i];
            assertTrue(manager.startTether(type));
            idle();
            mask |= type;
            assertEquals(mask, manager.getActiveIfaces());
            assertEquals(List.of(ifaces[i]), manager.getTetheredIfaces(type));
        }
        for (int type : TetherManager.ifaceTypes) {
            assertTrue(manager.stopTether(type));
            idle();
            mask &= ~type;
            assertEquals(mask, manager.getActiveIfaces());
            assertTrue(manager.getTetheredIfaces(type).isEmpty());
        }
    }

    @Test
    public void unsupportedTypeIsRefused() {
        ShadowTetheringManager.setSupportedTypes(TetheringManager.TETHERING_USB);
        idle();
        assertEquals(1, TetherManager.getCurrentStatus(context));
        assertFalse(manager.startTether(2));
        idle();
        assertEquals(0, manager.getActiveIfaces());
    }

    @Test
    public void clientsAndCountersPerType() {
        int[] changes = {0};
        manager.setListener(() -> changes[0]++);
        idle();
        manager.startTether(2);
        manager.startTether(4);
        idle();
        ShadowTetheringManager.plugClient(TetheringManager.TETHERING_WIFI, "aa:bb:cc:dd:ee:01", "192.168.43.2", "phone");
        ShadowTetheringManager.plugClient(TetheringManager.TETHERING_BLUETOOTH, "aa:bb:cc:dd:ee:02", "192.168.44.3", null);
        ShadowTetheringManager.addTraffic("wlan1", 1000, 10, 200, 5);
        idle();
        assertTrue(changes[0] > 0);
        List<TetherClient> clients = manager.getClients();
        assertEquals(2, clients.size());
        TetherClient wifi = clients.get(0);
        assertEquals("aa:bb:cc:dd:ee:01", wifi.macAddress);
        assertEquals("192.168.43.2", wifi.ipAddress);
        assertEquals("phone", wifi.hostName);
        assertEquals(2, wifi.iface);
        assertEquals(4, clients.get(1).iface);
        TetherStats stats = manager.getIfaceStats(manager.getTetheredIfaces(2).get(0));
        assertEquals(1000, stats.rxBytes);
        assertEquals(10, stats.rxPackets);
        assertEquals(200, stats.txBytes);
        assertEquals(5, stats.txPackets);
        assertTrue(manager.getIfaceStats("bt-pan").isEmpty());
        manager.stopTether(2);
        idle();
        assertEquals(List.of(clients.get(1)), manager.getClients());
    }
}
