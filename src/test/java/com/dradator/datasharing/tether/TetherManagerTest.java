/*
 * Checks how TetherManager reports state from the shadowed TetheringManager once types 2 and 4 are
 * started and one client is plugged in on each. The active interfaces come back as the bit mask 2
 * | 4 = 6. Each type lists only its own interface name, and each client carries the type of its
 * link as iface.
 */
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

    @Test
    public void interfacesAndClientsAreSortedByTheirType() {
        // The phone tells its types first
        shadowOf(Looper.getMainLooper()).idle();
        manager.startTether(2);
        manager.startTether(4);
        ShadowTetheringManager.plugClient(TetheringManager.TETHERING_WIFI, "aa:bb:cc:dd:ee:01", "192.168.43.2", "phone");
        ShadowTetheringManager.plugClient(TetheringManager.TETHERING_BLUETOOTH, "aa:bb:cc:dd:ee:02", "192.168.44.3", null);
        // Lets the shadow's client callbacks reach the manager on the main looper before anything
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(6, manager.getActiveIfaces());
        assertTrue(manager.getTetheredIfaces(1).isEmpty());
        assertEquals(List.of("wlan1"), manager.getTetheredIfaces(2));
        assertEquals(List.of("bt-pan"), manager.getTetheredIfaces(4));
        List<TetherClient> clients = manager.getClients();
        assertEquals(2, clients.size());
        TetherClient wifi = clients.get(0);
        assertEquals("aa:bb:cc:dd:ee:01", wifi.macAddress);
        assertEquals("192.168.43.2", wifi.ipAddress);
        assertEquals("phone", wifi.hostName);
        assertEquals(2, wifi.iface);
        assertEquals(4, clients.get(1).iface);
        // No host name was plugged in for the Bluetooth client, so hostName stays null.
        assertNull(clients.get(1).hostName);
    }
}
