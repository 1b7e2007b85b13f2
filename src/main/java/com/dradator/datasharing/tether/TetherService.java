/*
 * Runs tethering bookkeeping as a poll loop on the main thread. Each poll reads TetherManager,
 * opens and closes sessions in the Event log, and adds traffic deltas to the stores. It also diffs
 * the client list, applies limits, refreshes the widget and pushes changes to registered
 * callbacks. The loop reschedules itself every POLL_INTERVAL only while something tethers;
 * otherwise TetherManager events, start commands and binder requests post it. active, available,
 * toggling and target are masks over TetherManager.ifaceTypes.
 */
package com.dradator.datasharing.tether;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;

import com.dradator.datasharing.AppPreferences;
import com.dradator.datasharing.NotificationActivityProxy;
import com.dradator.datasharing.R;
import com.dradator.datasharing.billing.BillingManager;
import com.dradator.datasharing.providers.ClientStat;
import com.dradator.datasharing.providers.Event;
import com.dradator.datasharing.providers.InterfaceStats;
import com.dradator.datasharing.providers.RealtimeStats;
import com.dradator.datasharing.providers.TetherStatsDbHelper;
import com.dradator.datasharing.telephony.SimInfo;
import com.dradator.datasharing.util.AndroidHelper;
import com.dradator.datasharing.util.WidgetUpdater;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The engine. It watches TetherManager every few seconds while tethering, records sessions (events
 * 0, 1 and 4), traffic (InterfaceStats, RealtimeStats) and clients (ClientStat, events 2 and 3),
 * enforces the licensed limits and disconnect settings, keeps the widget current and tells the bound
 * screens.
 */
public class TetherService extends Service {
    private static final String ACTION_TIME_SYNC = "com.dradator.datasharing.action.TIME_SYNC";
    /**
     * Milliseconds between polls while tethering is active.
     */
    private static final long POLL_INTERVAL = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single shared runnable, so poll can drop pending copies with removeCallbacks before it
     * reschedules.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            poll();
        }
    };
    /**
     * RemoteCallbackList drops callbacks whose process dies, and it is read only between
     * beginBroadcast and finishBroadcast.
     */
    private final RemoteCallbackList<TetherEventsCallback> callbacks = new RemoteCallbackList<>();
    private TetherManager manager;
    private BillingManager billing;
    private int active;
    private int available;
    /**
     * Types with a start or stop request not yet seen through; the widget shows them.
     */
    private int toggling;
    /**
     * Types the last requests asked to be on. Each toggling bit clears once active agrees with it.
     */
    private int target;
    private int dataSimSlot;
    /**
     * Type a widget tap asked to flip, applied by the next poll; 0 means none.
     */
    private int widgetToggleType;
    /**
     * elapsedRealtime of the last start or stop, which bounds toggling to 20 seconds.
     */
    private long toggleTime;
    /**
     * Wall-clock start of the open session. 0 means no session is open, and that 0 is what the
     * code tests.
     */
    private long sessionStart;
    /**
     * elapsedRealtime when a client was last seen, which drives the idle disconnect.
     */
    private long lastClientTime;
    /**
     * True when the log showed an open session at creation. readTraffic then counts deltas even
     * for interfaces this process has not read yet.
     */
    private boolean resumed;
    /**
     * Set by performAction, so the next poll sends clients even when none came or went.
     */
    private boolean sendClients;
    private TetherStats session = new TetherStats();
    /**
     * Interfaces already read this session; an interface's first reading only sets its baseline.
     */
    private final Set<String> ifaces = new HashSet<>();
    /**
     * Clients connected at the last poll, keyed by MAC. readClients diffs the new list against
     * this map.
     */
    private Map<String, TetherClient> clients = new LinkedHashMap<>();
    /**
     * Client list sent to callbacks, with stored display names filled in.
     */
    private List<TetherClient> uiClients = new ArrayList<>();
    /**
     * Local midnight of the day rollOver last saw.
     */
    private Date dayStart;
    /**
     * Last state string sent to the widget, so unchanged polls skip the update.
     */
    private String widgetState;

    /**
     * Sets the alarm that starts this service at the next local midnight to roll the day over.
     */
    public static void scheduleTimeSync(Context context) {
        Intent intent = new Intent(context, TetherService.class).setAction(ACTION_TIME_SYNC);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so setting the alarm
        // again replaces the earlier one.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.RTC_WAKEUP, AndroidHelper.getDateDaysFromNow(1).getTime(), pendingIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        manager = TetherManager.getInstance(this);
        billing = new BillingManager(this);
        // The answer is posted to the main thread and applied after this method returns.
        billing.queryPurchases();
        dayStart = AndroidHelper.getDateDaysFromNow(0);
        // Starts the idle clock now, so an idle disconnect is measured from creation and not from
        // boot.
        lastClientTime = SystemClock.elapsedRealtime();
        // A session still open in the log was started before this service was (re)started.
        List<Event> latest = Event.getLatest(this);
        // Only the latest event is checked. Event 0 opens a session, so its date becomes
        // sessionStart, and resumed makes the first readTraffic count from the stored counters.
        if (!latest.isEmpty() && latest.get(0).event == 0) {
            sessionStart = latest.get(0).date.getTime();
            resumed = true;
        }
        // Clients stored as connected are loaded back so readClients treats them as known. Any
        // that left meanwhile are logged as gone at the first poll.
        for (ClientStat stat : ClientStat.getConnected(this)) {
            clients.put(stat.mac, new TetherClient(stat.ip, stat.mac, stat.iface, stat.hostname, stat.displayName, stat.uptime, new Date(stat.lastSeen), stat.deviceType));
        }
        // Every TetherManager event only posts a poll, so all updates go through poll on the main
        // thread.
        manager.setListener(new Runnable() {
            @Override
            public void run() {
                handler.post(pollTask);
            }
        });
        handler.post(pollTask);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The midnight alarm backs up the stats, forces the day roll-over and sets the alarm for
        // the next midnight.
        if (intent != null && ACTION_TIME_SYNC.equals(intent.getAction())) {
            TetherStatsDbHelper.backupAllStats(this);
            rollOver(true);
            scheduleTimeSync(this);
        } else if (intent != null && intent.getData() != null) {
            // A widget tap sends its toggle as an intent in the data URI.
            try {
                Intent toggle = Intent.parseUri(intent.getData().toString(), Intent.URI_INTENT_SCHEME);
                // Only tether_state -6 is a toggle. The type is stored and applied by the poll
                // posted below, which has the fresh active mask.
                if (toggle.getIntExtra("tether_state", 0) == -6) {
                    widgetToggleType = toggle.getIntExtra("tether_iface", 0);
                }
            } catch (URISyntaxException ignored) {
            }
        }
        handler.post(pollTask);
        // START_STICKY has the system recreate the service after it is killed, passing a null
        // intent, which both branches above allow for.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Removing pending polls and the listener means no poll runs on a destroyed service.
        handler.removeCallbacks(pollTask);
        manager.setListener(null);
        callbacks.kill();
        billing.dispose();
        super.onDestroy();
    }

    private final TetherServiceApi.Stub binder = new TetherServiceApi.Stub() {
        @Override
        public void registerCallback(TetherEventsCallback callback) throws RemoteException {
            // A callback that register accepts gets the full current state at once through tell,
            // not only later changes.
            if (callback != null && callbacks.register(callback)) {
                tell(callback);
            }
        }

        @Override
        public void unregisterCallback(TetherEventsCallback callback) {
            callbacks.unregister(callback);
        }

        @Override
        public boolean isIfaceSupported(int ifaceType) {
            return manager.isSupported(ifaceType);
        }

        @Override
        public boolean startTether(int ifaceType) {
            return start(ifaceType);
        }

        @Override
        public boolean stopTether(int ifaceTypes) {
            // Takes a mask; stop handles each bit separately.
            return stop(ifaceTypes);
        }

        @Override
        public TetherAggregatedStats getStats() {
            return stats();
        }

        @Override
        public TetherStatus getUsage() {
            // Computed from TetherManager now rather than from active, which changes only at
            // polls.
            return new TetherStatus(manager.getActiveIfaces());
        }

        @Override
        public void performAction(int action) {
            // Action 2 tells that a client's stored name or hidden flag changed, and 4 asks for the clients.
            if (action == 2 || action == 4) {
                // Makes the posted poll send the client list even if no client came or went.
                sendClients = true;
                handler.post(pollTask);
            }
        }
    };

    /**
     * When the platform is asked, the type is marked toggling and wanted on, and the 20-second
     * toggle window restarts. A refused type changes no state but still gets a poll.
     */
    private boolean start(int type) {
        boolean accepted = manager.startTether(type);
        if (accepted) {
            toggling |= type;
            target |= type;
            toggleTime = SystemClock.elapsedRealtime();
        }
        handler.post(pollTask);
        return accepted;
    }

    /**
     * Each requested bit leaves target and becomes toggling. The result is false if any bit is not
     * in ifaceTypes; for example, 6 stops Wi-Fi and Bluetooth. toggleTime resets even when nothing
     * stopped.
     */
    private boolean stop(int types) {
        boolean accepted = true;
        for (int type : TetherManager.ifaceTypes) {
            if ((types & type) != 0) {
                if (manager.stopTether(type)) {
                    toggling |= type;
                    target &= ~type;
                } else {
                    accepted = false;
                }
            }
        }
        toggleTime = SystemClock.elapsedRealtime();
        handler.post(pollTask);
        return accepted;
    }

    private void poll() {
        // Dropping the pending run first folds the many posts from events and requests into one
        // loop, so only one delayed poll stays queued.
        handler.removeCallbacks(pollTask);
        long now = System.currentTimeMillis();
        // Runs before the early return below, so day flags clear even before the phone reports its
        // types.
        rollOver(false);
        // Old values are kept so callbacks hear only what changed in this poll.
        int wasActive = active;
        int wasAvailable = available;
        int wasDataSimSlot = dataSimSlot;
        // Until the phone has told TetherManager its types, its state is not known.
        if (TetherManager.getCurrentStatus(this) == 0) {
            // Returning here also skips the reschedule; the next TetherManager event posts the
            // poll again.
            return;
        }
        active = manager.getActiveIfaces();
        available = TetherManager.getCurrentStatus(this);
        dataSimSlot = SimInfo.getInstance().getDataSimSlot(this);
        // The widget toggle is judged against this poll's fresh active mask: a type that is on is
        // stopped, and one that is off is started.
        if (widgetToggleType != 0) {
            if ((active & widgetToggleType) != 0) {
                stop(widgetToggleType);
            } else {
                start(widgetToggleType);
            }
            widgetToggleType = 0;
        }
        if (AppPreferences.isDeviceBooted(this)) {
            // Cleared before starting, so the boot interfaces are tried at most once per boot, and
            // only for licensed users.
            AppPreferences.setDeviceBooted(this, false);
            int boot = AppPreferences.getBootInterfaces(this);
            for (int type : TetherManager.ifaceTypes) {
                if ((boot & type) != 0 && billing.checkLicense()) {
                    start(type);
                }
            }
        }
        // A request is toggling until its type reaches the asked state, or for 20 seconds at most.
        if (SystemClock.elapsedRealtime() - toggleTime > 20000) {
            toggling = 0;
        } else {
            // Example: toggling 2, target 2 and active 0 give 2 & (0 ^ 2) = 2, so the type is
            // still toggling. Once active is 2, the result is 0.
            toggling = toggling & (active ^ target);
        }

        // A session opens on the first poll that sees something active while none is open.
        // Counters, seen interfaces and the session limit flags reset, and event 0 records the
        // data SIM.
        if (active != 0 && sessionStart == 0) {
            sessionStart = now;
            lastClientTime = SystemClock.elapsedRealtime();
            session = new TetherStats();
            ifaces.clear();
            resumed = false;
            clearLimitFlags(0);
            billing.queryPurchases();
            Event.add(this, 0, json("sub_id", dataSimSlot));
            // Started, the service keeps recording once the screens unbind.
            startService(new Intent(this, TetherService.class));
        }
        if (active != 0) {
            readTraffic();
        }
        // Runs even when nothing tethers, so clients still listed at a stop are logged as gone.
        boolean clientsChanged = readClients() || sendClients;
        sendClients = false;
        if (active != 0 && billing.checkLicense()) {
            enforce(stats());
        }
        // The session closes on the first poll that sees nothing active. Event 1 marks the stop
        // and event 4 keeps its totals, which stats reads back while no session is open.
        if (active == 0 && sessionStart != 0) {
            Event.add(this, 1, json("sub_id", dataSimSlot));
            Event.add(this, 4, json("rx", session.rxBytes, "tx", session.txBytes, "time", now - sessionStart, "sub_id", dataSimSlot));
            sessionStart = 0;
        }

        com.dradator.datasharing.widget.TetherStats counts = new com.dradator.datasharing.widget.TetherStats();
        for (TetherClient client : clients.values()) {
            counts.increment(client.iface);
        }
        // The string covers every value the widget shows, so an unchanged string means the widget
        // is already current.
        String state = available + "/" + toggling + "/" + active + "/" + counts.serialize();
        if (!state.equals(widgetState)) {
            widgetState = state;
            AppPreferences.setLastToggleStatus(this, toggling);
            AppPreferences.setLastWidgetStats(this, counts);
            WidgetUpdater.updateWidgets(this, available, toggling, counts);
        }

        TetherAggregatedStats stats = null;
        // Stats go out while tethering and once more on the poll that sees it stop, so screens get
        // the final totals.
        if (active != 0 || wasActive != 0) {
            stats = stats();
        }
        broadcast(wasAvailable != available, wasDataSimSlot != dataSimSlot, clientsChanged, wasActive != active, stats);
        // Only an active session reschedules; while idle, polls come from events and requests.
        if (active != 0) {
            handler.postDelayed(pollTask, POLL_INTERVAL);
        }
    }

    /**
     * Adds each tethered interface's traffic since its stored counters to the session and the day.
     * An interface new to this session only sets its counters, and a counter that went down has
     * restarted from zero.
     */
    private void readTraffic() {
        for (int type : TetherManager.ifaceTypes) {
            for (String iface : manager.getTetheredIfaces(type)) {
                TetherStats now = manager.getIfaceStats(iface);
                // The provider's row URIs take digits only.
                int hash = iface.hashCode() & Integer.MAX_VALUE;
                InterfaceStats last = InterfaceStats.queryByIface(this, hash, dataSimSlot);
                // add returns false for an interface already read, so a delta is counted for known
                // interfaces. After a resume, every interface's first read counts as well.
                if (!ifaces.add(iface) || resumed) {
                    TetherStats delta = new TetherStats(now.rxBytes, now.rxPackets, now.txBytes, now.txPackets);
                    // Example: stored rx 1000 and now 1500 give a delta of 500. A reading of 200
                    // after a counter reset keeps all 200 as the delta.
                    if (now.rxBytes >= last.rxBytes && now.txBytes >= last.txBytes) {
                        delta.add(-last.rxBytes, -last.rxPackets, -last.txBytes, -last.txPackets);
                    }
                    if (!delta.isEmpty()) {
                        session.addStats(delta);
                        RealtimeStats.recordUsage(this, new Date(), dataSimSlot, delta);
                    }
                }
                // The current counters always become the next baseline, including on an
                // interface's first read.
                InterfaceStats.recordUsage(this, hash, dataSimSlot, now);
            }
        }
        // resumed matters only for the first read after creation.
        resumed = false;
    }

    /**
     * Stores and logs the clients that came and went and keeps the uptime of the others. Returns true
     * when clients came or went.
     */
    private boolean readClients() {
        Map<String, TetherClient> current = new LinkedHashMap<>();
        List<TetherClient> list = new ArrayList<>();
        boolean changed = false;
        for (TetherClient client : manager.getClients()) {
            // Read before upsert, so stat holds the stored name and hidden flag from before this
            // poll; it is null for a new MAC.
            ClientStat stat = ClientStat.getByMac(this, client.macAddress);
            // remove takes each present client out of the old map, so the entries left after the
            // loop are the clients that left.
            boolean known = clients.remove(client.macAddress) != null;
            if (known) {
                ClientStat.updateUptime(this, client.macAddress);
            } else {
                Event.add(this, 2, clientJson(client, stat));
                changed = true;
            }
            // Upsert also marks the client seen now and shown again, so a connected one keeps its hide flag.
            client.subId = dataSimSlot;
            ClientStat.upsert(this, client);
            if (known && stat != null && stat.hidden) {
                ClientStat.setHidden(this, client.macAddress, true);
            }
            current.put(client.macAddress, client);
            String displayName = null;
            if (stat != null) {
                displayName = stat.displayName;
            }
            list.add(new TetherClient(client.ipAddress, client.macAddress, client.iface, client.hostName,
                    displayName, 0, client.lastSeen, client.type));
        }
        // Clients left in the old map are gone: each is marked disconnected and logged as event 3.
        for (TetherClient client : clients.values()) {
            ClientStat.markDisconnected(this, client);
            Event.add(this, 3, clientJson(client, ClientStat.getByMac(this, client.macAddress)));
            changed = true;
        }
        clients = current;
        uiClients = list;
        if (!current.isEmpty()) {
            // Restarted on every poll with a client, so the idle time counts from when the last
            // one left.
            lastClientTime = SystemClock.elapsedRealtime();
        }
        return changed;
    }

    /**
     * Enforces the limits per type (0 session, 1 day, 2 cycle) and the disconnect settings, for
     * licensed users. Stop type -1 never stops, 0 stops once per limit, and 1 also stops when
     * tethering is started again past the limit. Day and cycle limits stop only when
     * getLimitsStopDayCycleType is not 0.
     */
    private void enforce(TetherAggregatedStats stats) {
        if ((toggling & active) != 0) {
            // A stop is already on its way.
            return;
        }
        // The index into totals is the limit type every AppPreferences call below uses.
        TetherStats[] totals = {stats.session, stats.day, stats.cycle};
        // Mode 1 counts received and sent bytes; any other mode counts received bytes only.
        boolean countSent = AppPreferences.getDataUsageMode(this) == 1;
        for (int type = 0; type < totals.length; type++) {
            TetherStats total = totals[type];
            long timeLimit = AppPreferences.getTimerLimit(this, type);
            long dataLimit = AppPreferences.getDataUsageLimit(this, type);
            long data = total.rxBytes;
            if (countSent) {
                data += total.txBytes;
            }
            // A limit needs its switch on and a positive value, and must be strictly passed.
            // Example: limit 1000 with rx 800 and tx 300 is passed in mode 1 (1100) but not
            // otherwise.
            boolean dataPassed = AppPreferences.isDataUsageLimitEnabled(this, type) && (dataLimit > 0) && (data > dataLimit);
            boolean timePassed = AppPreferences.isTimerLimitEnabled(this, type) && (timeLimit > 0) && (total.totalTime > timeLimit);
            if (!dataPassed && !timePassed) {
                continue;
            }
            // Notifies once per limit until a new session or a roll-over clears the flag.
            if (!AppPreferences.isLimitNotified(this, type)) {
                AppPreferences.setLimitNotified(this, type, true);
                if (AppPreferences.isNotifyLimitExceeded(this)) {
                    notify(10001, getResources().getStringArray(R.array.welcome_limits_titles)[type],
                            getString(dataPassed ? R.string.data_usage_limit_title : R.string.timer_limit_title), type);
                }
            }
            int stopType = AppPreferences.getLimitsStopType(this);
            // Example: stopType 0 on the day limit, with getLimitsStopDayCycleType nonzero, stops
            // once and sets the stopped flag, so a restart the same day is left running. stopType
            // 1 stops on every poll past the limit.
            if (stopType >= 0 && (type == 0 || AppPreferences.getLimitsStopDayCycleType(this) != 0)
                    && (stopType == 1 || !AppPreferences.isLimitStopped(this, type))) {
                AppPreferences.setLimitStopped(this, type, true);
                stop(active);
                // Stops at the first limit passed; later polls skip enforcement while that stop is
                // toggling.
                return;
            }
        }
        long idle = AppPreferences.getDisconnectTime(this);
        int battery = AppPreferences.getDisconnectBattery(this);
        // Idle stop needs no clients for the whole idle time since lastClientTime. Battery stop
        // fires at or below the set percent.
        if ((idle > 0 && clients.isEmpty() && SystemClock.elapsedRealtime() - lastClientTime >= idle)
                || (battery > 0 && batteryLevel() <= battery)) {
            stop(active);
            if (AppPreferences.isNotifyDisconnect(this)) {
                notify(10002, getString(R.string.app_name), getString(R.string.preferences_notify_disconnected_desc), -1);
            }
        }
    }

    private int batteryLevel() {
        // A null receiver returns the sticky battery intent without keeping a receiver, and a
        // missing intent or extra counts as full. Example: level 45 of scale 50 gives 90.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery == null ? 100
                : 100 * battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    private void notify(int id, String title, String message, int statsType) {
        // Sends the id, texts and stats type as extras to NotificationActivityProxy; -1 names no
        // stats type.
        startActivity(new Intent(this, NotificationActivityProxy.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("notification_id", id).putExtra("title", title).putExtra("message", message)
                .putExtra("stats", statsType));
    }

    /**
     * Clears the day limit flags on a new day, and the cycle's when the day begins a cycle.
     */
    private void rollOver(boolean midnight) {
        Date today = AndroidHelper.getDateDaysFromNow(0);
        // The alarm passes true to force it. Otherwise a change of local date since dayStart
        // triggers it, so the next poll catches a missed alarm.
        if (midnight || !today.equals(dayStart)) {
            dayStart = today;
            clearLimitFlags(1);
            if (cycleStart().equals(today)) {
                clearLimitFlags(2);
            }
        }
    }

    private void clearLimitFlags(int type) {
        AppPreferences.setLimitNotified(this, type, false);
        AppPreferences.setLimitStopped(this, type, false);
    }

    /**
     * Returns the local midnight of the last pref_cycle_boundary day, clamped to the month's length.
     */
    private Date cycleStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(AndroidHelper.getDateDaysFromNow(0));
        int boundary = AppPreferences.getCycleBoundary(this);
        // Example: boundary 31 on 15 April gives 15 < 30, so it moves back to March and returns 31
        // March. On 30 April, 30 is not below min(31, 30), so it returns 30 April.
        if (calendar.get(Calendar.DAY_OF_MONTH) < Math.min(boundary, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))) {
            calendar.add(Calendar.MONTH, -1);
        }
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(boundary, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return calendar.getTime();
    }

    /**
     * Returns the session's totals (the last session's when nothing tethers), the day's and the cycle's.
     */
    private TetherAggregatedStats stats() {
        long now = System.currentTimeMillis();
        // Copied so the returned totals do not change as later polls add to session.
        TetherStats current = new TetherStats(session);
        if (sessionStart != 0) {
            current.totalTime = now - sessionStart;
        } else {
            // With no open session, the totals come from the rx, tx and time fields of the first
            // entry Event.getRecent returns, the fields event 4 messages carry.
            current = new TetherStats();
            List<Event> last = Event.getRecent(this, 1);
            if (!last.isEmpty()) {
                JsonObject lastSession = JsonParser.parseString(last.get(0).message).getAsJsonObject();
                current.add(lastSession.get("rx").getAsLong(), 0, lastSession.get("tx").getAsLong(), 0);
                current.totalTime = lastSession.get("time").getAsLong();
            }
        }
        return new TetherAggregatedStats(current, total(AndroidHelper.getDateDaysFromNow(0), now), total(cycleStart(), now));
    }

    /**
     * Returns the stored traffic since from, and the tethering time from the 0 and 1 events since from.
     */
    private TetherStats total(Date from, long now) {
        TetherStats total = new TetherStats();
        // Traffic is summed from from up to the next local midnight, for the current data SIM
        // only.
        RealtimeStats sum = RealtimeStats.querySumForSub(this, from, AndroidHelper.getDateDaysFromNow(1), dataSimSlot);
        if (sum != null) {
            total.add(sum.rxBytes, sum.rxPackets, sum.txBytes, sum.txPackets);
        }
        // start holds an open session's start or -1, and seen tells whether any event came before
        // the current one.
        long time = 0;
        long start = -1;
        boolean seen = false;
        for (Event event : Event.getBetween(this, from, new Date(now))) {
            if (event.event == 0) {
                if (start < 0) {
                    start = event.date.getTime();
                }
            } else {
                if (start >= 0) {
                    time += event.date.getTime() - start;
                } else if (!seen) {
                    // A first stop belongs to a session begun before from.
                    time += event.date.getTime() - from.getTime();
                }
                start = -1;
            }
            seen = true;
        }
        // A session still open counts up to now. If there are no events but a session is open, it
        // began before from and the whole span since from counts. Example: from 00:00, event 0 at
        // 08:00, event 1 at 09:00, event 0 at 10:00 and now 10:30 give 60 + 30 = 90 minutes.
        if (start >= 0 || (!seen && sessionStart != 0)) {
            time += now - Math.max(start, from.getTime());
        }
        total.totalTime = time;
        return total;
    }

    /**
     * One flag per ifaceTypes index, true when that type's bit is set in available.
     */
    private boolean[] availableTypes() {
        boolean[] types = new boolean[TetherManager.ifaceTypes.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = (available & TetherManager.ifaceTypes[i]) != 0;
        }
        return types;
    }

    /**
     * Sends one callback the full current state rather than only what changed.
     */
    private void tell(TetherEventsCallback callback) throws RemoteException {
        callback.onInterfacesChanged(availableTypes());
        callback.onUsageUpdated(new TetherStatus(active));
        callback.onClientsChanged(uiClients);
        callback.onStateChanged(SimInfo.getInstance().getSimCount(), dataSimSlot);
    }

    /**
     * Tells each registered callback what changed; stats are sent when not null.
     */
    private void broadcast(boolean interfacesChanged, boolean simChanged, boolean clientsChanged, boolean usageChanged,
                           TetherAggregatedStats stats) {
        // Walks the list between beginBroadcast and finishBroadcast. A RemoteException from one
        // callback is skipped so the rest still hear.
        for (int i = callbacks.beginBroadcast() - 1; i >= 0; i--) {
            TetherEventsCallback callback = callbacks.getBroadcastItem(i);
            try {
                if (interfacesChanged) {
                    callback.onInterfacesChanged(availableTypes());
                }
                if (simChanged) {
                    callback.onStateChanged(SimInfo.getInstance().getSimCount(), dataSimSlot);
                }
                if (clientsChanged) {
                    callback.onClientsChanged(uiClients);
                }
                if (usageChanged) {
                    callback.onUsageUpdated(new TetherStatus(active));
                }
                if (stats != null) {
                    callback.onStatsUpdated(stats);
                }
            } catch (RemoteException ignored) {
            }
        }
        callbacks.finishBroadcast();
    }

    /**
     * display_name comes from the stored stat and is null when there is none.
     */
    private String clientJson(TetherClient client, ClientStat stat) {
        String displayName = null;
        if (stat != null) {
            displayName = stat.displayName;
        }
        return json("mac", client.macAddress, "iface", client.iface, "hostname", client.hostName,
                "display_name", displayName, "sub_id", dataSimSlot);
    }

    /**
     * Takes alternating keys and values, and Gson turns each value into a JSON tree. Example:
     * json("sub_id", 0) gives {"sub_id":0}.
     */
    private static String json(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], new Gson().toJsonTree(pairs[i + 1]));
        }
        return object.toString();
    }
}
