// Stand-in for the phone's tethering hardware behind android.net.TetheringManager (a Robolectric
// shadow): which types are supported and tethered on which interface, the clients connected and
// each interface's traffic counters (read through ShadowTrafficStats). It changes only through the
// platform calls the app makes and the static calls below, which tests use. Its state belongs to one
// application, so each test (a new application) starts afresh.
package com.dradator.datasharing.stubs;

import android.content.Context;
import android.net.LinkAddress;
import android.net.MacAddress;
import android.net.TetheredClient;
import android.net.TetheringManager;
import android.net.TetheringManager.StartTetheringCallback;
import android.net.TetheringManager.TetheringEventCallback;
import android.net.TetheringManager.TetheringRequest;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static android.net.TetheringManager.TETHERING_BLUETOOTH;
import static android.net.TetheringManager.TETHERING_USB;
import static android.net.TetheringManager.TETHERING_WIFI;

@Implements(TetheringManager.class)
public class ShadowTetheringManager {
    private static final Map<Integer, String> IFACES = Map.of(TETHERING_USB, "rndis0", TETHERING_WIFI, "wlan1", TETHERING_BLUETOOTH, "bt-pan");
    private static final Set<Integer> supported = new CopyOnWriteArraySet<>(IFACES.keySet());
    private static final Map<Integer, String> tethered = new ConcurrentHashMap<>();
    private static final List<TetheredClient> clients = new CopyOnWriteArrayList<>();
    private static final Map<String, long[]> counters = new ConcurrentHashMap<>();
    private static final Map<TetheringEventCallback, Executor> callbacks = new ConcurrentHashMap<>();
    private static Object owner;

    /** Robolectric runs @Resetter only for shadows of a generated ShadowProvider, so this resets. */
    private static synchronized void fresh() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            supported.addAll(IFACES.keySet());
            tethered.clear();
            clients.clear();
            counters.clear();
            callbacks.clear();
        }
    }

    /**
     * The platform constructor connects to the tethering service through connectorSupplier; here
     * both arguments are ignored and no service is used.
     */
    @Implementation
    protected void __constructor__(Context context, Supplier<IBinder> connectorSupplier) {
    }

    @Implementation
    protected void finalize() {
    }

    @Implementation
    protected void registerTetheringEventCallback(Executor executor, TetheringEventCallback callback) {
        fresh();
        // Registering a callback twice only replaces its executor here, while the platform
        // TetheringManager rejects a callback that is already registered.
        callbacks.put(callback, executor);
        executor.execute(() -> {
            callback.onSupportedTetheringTypes(Set.copyOf(supported));
            callback.onTetherableInterfaceRegexpsChanged(new TetheringManager.TetheringInterfaceRegexps(
                    new String[]{"bt-pan"}, new String[]{"rndis\\d"}, new String[]{"wlan\\d"}));
        });
        sendTethered(callback, executor);
    }

    @Implementation
    protected void unregisterTetheringEventCallback(TetheringEventCallback callback) {
        fresh();
        callbacks.remove(callback);
    }

    @Implementation
    protected void startTethering(TetheringRequest request, Executor executor, StartTetheringCallback callback) {
        fresh();
        int type = request.getTetheringType();
        if (!supported.contains(type)) {
            executor.execute(() -> callback.onTetheringFailed(TetheringManager.TETHER_ERROR_UNSUPPORTED));
            return;
        }
        // Unlike the platform, which checks the caller's permission and drives real hardware, a
        // supported type starts here at once on its fixed IFACES name.
        tethered.put(type, IFACES.get(type));
        executor.execute(callback::onTetheringStarted);
        fireTethered();
    }

    @Implementation
    protected void stopTethering(int type) {
        fresh();
        String iface = tethered.remove(type);
        if (iface != null) {
            counters.remove(iface);
            clients.removeIf(c -> c.getTetheringType() == type);
            fireTethered();
        }
    }

    private static void fireTethered() {
        callbacks.forEach(ShadowTetheringManager::sendTethered);
    }

    private static void sendTethered(TetheringEventCallback cb, Executor ex) {
        List<String> ifaces = new ArrayList<>(tethered.values());
        List<TetheredClient> now = new ArrayList<>(clients);
        ex.execute(() -> {
            cb.onTetheredInterfacesChanged(ifaces);
            cb.onClientsChanged(now);
        });
    }

    /** Types are TetheringManager.TETHERING_*. */
    public static void setSupportedTypes(Integer... types) {
        fresh();
        supported.clear();
        supported.addAll(List.of(types));
        callbacks.forEach((cb, ex) -> ex.execute(() -> cb.onSupportedTetheringTypes(Set.of(types))));
    }

    public static void plugClient(int type, String mac, String ip, String hostName) {
        fresh();
        clients.add(new TetheredClient(MacAddress.fromString(mac),
                List.of(new TetheredClient.AddressInfo(new LinkAddress(ip + "/24"), hostName)), type));
        fireTethered();
    }

    public static void unplugClient(String mac) {
        fresh();
        clients.removeIf(c -> c.getMacAddress().equals(MacAddress.fromString(mac)));
        fireTethered();
    }

    public static void addTraffic(String iface, long rxBytes, long rxPackets, long txBytes, long txPackets) {
        fresh();
        counters.merge(iface, new long[]{rxBytes, rxPackets, txBytes, txPackets},
                (a, b) -> new long[]{a[0] + b[0], a[1] + b[1], a[2] + b[2], a[3] + b[3]});
    }

    /** Counter i (0 rx bytes, 1 rx packets, 2 tx bytes, 3 tx packets) of iface; 0 when unknown. */
    static long counter(String iface, int i) {
        fresh();
        long[] c = counters.get(iface);
        return c == null ? 0 : c[i];
    }
}
