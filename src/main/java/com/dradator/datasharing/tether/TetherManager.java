/*
 * Mirrors the platform's tethering state into volatile fields that one TetheringManager event
 * callback refreshes on the main executor. Callers get that state as bitmasks over ifaceTypes.
 * Each callback replaces a whole field and then runs the single listener, so readers on other
 * threads see either the old or the new value. getTetheredIfaces sorts tethered interface names
 * into types by matching each type's regexps, and the mask getters build on that. Start and stop
 * translate a mask bit into the platform's type through the shared index of ifaceTypes and
 * platformTypes.
 */
package com.dradator.datasharing.tether;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.TetheredClient;
import android.net.TetheringManager;
import android.net.TrafficStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * The phone's tethering as an app sees it, through the platform's TetheringManager and its event
 * callback, and through TrafficStats' per-interface counters. Types are the bits of ifaceTypes.
 */
public class TetherManager {

    /**
     * The types are 1 for USB, 2 for the Wi-Fi hotspot and 4 for Bluetooth. platformTypes holds the
     * platform's types in the same order.
     */
    public static final int[] ifaceTypes = {1, 2, 4};
    /**
     * Index i here must match index i in ifaceTypes, because every translation between the two
     * goes through that shared index.
     */
    private static final int[] platformTypes = {TetheringManager.TETHERING_USB, TetheringManager.TETHERING_WIFI, TetheringManager.TETHERING_BLUETOOTH};

    /**
     * Created and replaced only under getInstance's lock.
     */
    private static TetherManager instance;

    private final Context context;
    private final TetheringManager tetheringManager;
    /**
     * Mask of ifaceTypes the platform says it can start; it stays 0 until
     * onSupportedTetheringTypes runs.
     */
    private volatile int supported;
    private volatile List<String> tetheredIfaces = Collections.emptyList();
    /**
     * One regexp list per ifaceTypes index, in USB, Wi-Fi, Bluetooth order. All lists are empty
     * until the platform reports them.
     */
    private volatile List<List<String>> regexps = Collections.nCopies(ifaceTypes.length, Collections.<String>emptyList());
    private volatile List<TetherClient> clients = Collections.emptyList();
    private volatile Runnable listener;

    /**
     * Returns the instance for the application context, so that a new application gets a new one.
     */
    public static synchronized TetherManager getInstance(Context context) {
        // Compared by identity, so a different application context builds a new manager with its
        // own callback registration.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TetherManager(context.getApplicationContext());
        }
        return instance;
    }

    private TetherManager(Context context) {
        this.context = context;
        tetheringManager = context.getSystemService(TetheringManager.class);
        // Callbacks run on the main executor, and each one ends in changed so the listener sees
        // every update.
        tetheringManager.registerTetheringEventCallback(context.getMainExecutor(), new TetheringManager.TetheringEventCallback() {
            @Override
            public void onSupportedTetheringTypes(Set<Integer> types) {
                // Example: types holding TETHERING_USB and TETHERING_WIFI give mask 1 | 2 = 3.
                // Platform types with no entry in platformTypes are dropped.
                int mask = 0;
                for (int i = 0; i < ifaceTypes.length; i++) {
                    if (types.contains(platformTypes[i])) {
                        mask |= ifaceTypes[i];
                    }
                }
                supported = mask;
                changed();
            }

            @Override
            public void onTetherableInterfaceRegexpsChanged(TetheringManager.TetheringInterfaceRegexps interfaceRegexps) {
                // The order must match ifaceTypes, because getTetheredIfaces and getCurrentStatus
                // look regexps up by that index.
                regexps = Arrays.asList(interfaceRegexps.getTetherableUsbRegexs(), interfaceRegexps.getTetherableWifiRegexs(),
                        interfaceRegexps.getTetherableBluetoothRegexs());
                changed();
            }

            @Override
            public void onTetheredInterfacesChanged(List<String> ifaces) {
                tetheredIfaces = new ArrayList<>(ifaces);
                changed();
            }

            @Override
            public void onClientsChanged(Collection<TetheredClient> tetheredClients) {
                List<TetherClient> list = new ArrayList<>();
                for (TetheredClient tetheredClient : tetheredClients) {
                    String ipAddress = null;
                    String hostName = null;
                    // Keeps the first address and the first non-null hostname across the client's
                    // addresses. A client with no addresses keeps both null.
                    for (TetheredClient.AddressInfo info : tetheredClient.getAddresses()) {
                        if (ipAddress == null) {
                            ipAddress = info.getAddress().getAddress().getHostAddress();
                        }
                        if (hostName == null) {
                            hostName = info.getHostname();
                        }
                    }
                    // A tethering type outside platformTypes leaves iface 0, which matches no bit
                    // of ifaceTypes.
                    int iface = 0;
                    int index = indexOf(platformTypes, tetheredClient.getTetheringType());
                    if (index >= 0) {
                        iface = ifaceTypes[index];
                    }
                    list.add(new TetherClient(ipAddress, tetheredClient.getMacAddress().toString(), iface, hostName, null, 0, new Date(), 0));
                }
                // The list is fully built before it is published, so getClients never returns a
                // half-filled list.
                clients = list;
                changed();
            }
        });
    }

    private static int indexOf(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private void changed() {
        // Read once into a local, so a concurrent setListener(null) cannot split the null check
        // from the call.
        Runnable currentListener = listener;
        if (currentListener != null) {
            currentListener.run();
        }
    }

    public void setListener(Runnable listener) {
        this.listener = listener;
    }

    /**
     * Returns the types the phone has tetherable interfaces for. isSupported tells which of them it
     * can start.
     */
    public static int getCurrentStatus(Context context) {
        TetherManager manager = getInstance(context);
        int mask = 0;
        for (int i = 0; i < ifaceTypes.length; i++) {
            // A type counts when the platform gave at least one regexp for it, whether or not it
            // is supported or tethering.
            if (!manager.regexps.get(i).isEmpty()) {
                mask |= ifaceTypes[i];
            }
        }
        return mask;
    }

    public boolean isSupported(int type) {
        // Every bit of type must be supported, and 0 never is. Example: with supported 3, type 2
        // gives true and type 4 gives false.
        return type != 0 && (supported & type) == type;
    }

    public int getActiveIfaces() {
        int mask = 0;
        for (int type : ifaceTypes) {
            if (!getTetheredIfaces(type).isEmpty()) {
                mask |= type;
            }
        }
        return mask;
    }

    public List<String> getTetheredIfaces(int type) {
        List<String> result = new ArrayList<>();
        // A type that is not exactly one entry of ifaceTypes, such as the union 3, finds no index
        // and yields an empty list.
        int i = indexOf(ifaceTypes, type);
        if (i >= 0) {
            for (String iface : tetheredIfaces) {
                for (String regexp : regexps.get(i)) {
                    // matches needs the whole name to fit. The break keeps an interface from being
                    // added twice when several regexps match it.
                    if (iface.matches(regexp)) {
                        result.add(iface);
                        break;
                    }
                }
            }
        }
        return result;
    }

    public List<TetherClient> getClients() {
        return clients;
    }

    public TetherStats getIfaceStats(String iface) {
        // These are cumulative counters for the interface; TetherService subtracts its stored
        // readings to get deltas.
        return new TetherStats(TrafficStats.getRxBytes(iface), TrafficStats.getRxPackets(iface),
                TrafficStats.getTxBytes(iface), TrafficStats.getTxPackets(iface));
    }

    /**
     * The platform answers through the event callback, and a refused start only leaves the type off.
     */
    public boolean startTether(int type) {
        if (!isSupported(type)) {
            return false;
        }
        tetheringManager.startTethering(platformTypes[indexOf(ifaceTypes, type)], context.getMainExecutor(),
                new TetheringManager.StartTetheringCallback() {
                });
        return true;
    }

    public boolean stopTether(int type) {
        // Unlike startTether, no support check is made, so any single type from ifaceTypes goes to
        // the platform.
        int i = indexOf(ifaceTypes, type);
        if (i < 0) {
            return false;
        }
        tetheringManager.stopTethering(platformTypes[i]);
        return true;
    }

    /**
     * Returns the carrier's entitlement app (package and activity) that the platform config names,
     * or an empty array.
     */
    private String[] provisionApp() {
        Resources resources = Resources.getSystem();
        // Looked up by name in the system resources; id 0 means this build has no such array.
        int id = resources.getIdentifier("config_mobile_hotspot_provision_app", "array", "android");
        if (id == 0) {
            return new String[0];
        }
        return resources.getStringArray(id);
    }

    private Intent provisionIntent(String[] app) {
        return new Intent().setComponent(new ComponentName(app[0], app[1])).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public boolean needsProvisioning() {
        // Provisioning counts as needed only when the config names exactly a package and an
        // activity.
        return provisionApp().length == 2;
    }

    public boolean canProvision() {
        String[] app = provisionApp();
        // Also requires that an activity resolves for that component, so startProvisioning has a
        // target.
        return app.length == 2 && context.getPackageManager().resolveActivity(provisionIntent(app), 0) != null;
    }

    public void startProvisioning() {
        context.startActivity(provisionIntent(provisionApp()));
    }
}
