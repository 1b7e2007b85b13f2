/*
 * Drives TetherService through the interface its onBind returns, with tethering faked by
 * ShadowTetheringManager and time moved by idling the main looper. It checks what ends up in the
 * providers, in the notification requests and in the scheduled alarms. Each test gets a freshly
 * created and bound service whose disconnect time and battery limits are 0. Pro ownership is
 * cleared afterwards because BillingStore keeps it in a static set. As these tests read the event
 * codes, starting logs 0, stopping adds 1 and then 4, and a client joining or leaving logs 2 or 3.
 */
package com.dradator.datasharing.tether;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.TetheringManager;
import android.os.Looper;

import com.android.vending.billing.BillingStore;
import com.dradator.datasharing.AppPreferences;
import com.dradator.datasharing.MainActivity;
import com.dradator.datasharing.NotificationActivityProxy;
import com.dradator.datasharing.R;
import com.dradator.datasharing.providers.ClientStat;
import com.dradator.datasharing.providers.Event;
import com.dradator.datasharing.providers.RealtimeStats;
import com.dradator.datasharing.stubs.ShadowTetheringManager;
import com.dradator.datasharing.util.AndroidHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class TetherServiceTest {
    private static final String MAC = "aa:bb:cc:dd:ee:01";
    private final Context context = RuntimeEnvironment.getApplication();
    private TetherService service;
    private TetherServiceApi api;

    @Before
    public void setUp() {
        AppPreferences.setDisconnectTime(context, 0);
        AppPreferences.setDisconnectBattery(context, 0);
        service = Robolectric.buildService(TetherService.class).create().get();
        api = TetherServiceApi.Stub.asInterface(service.onBind(new Intent()));
        // Runs whatever the service posted while it was created, so each test starts from a
        // settled state.
        idle(0);
    }

    @After
    public void tearDown() {
        BillingStore.setItemOwned("pro_version", false);
    }

    private void idle(long millis) {
        // idleFor runs every task posted within the next millis, so idle(10000) lets ten seconds
        // of delayed or repeating work fire at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<Integer> eventCodes() {
        List<Integer> codes = new ArrayList<>();
        for (Event e : Event.getRange(context, new Date(0), new Date(Long.MAX_VALUE))) {
            codes.add(e.event);
        }
        return codes;
    }

    /** The notification ids the service asked NotificationActivityProxy to post. */
    private List<Integer> notifications() {
        List<Integer> ids = new ArrayList<>();
        // Drains the queue of started activities, so a later call sees only newer requests; a
        // missing id reads as 0.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertEquals(NotificationActivityProxy.class.getName(), i.getComponent().getClassName());
            ids.add(i.getIntExtra("notification_id", 0));
        }
        return ids;
    }

    @Test
    public void sessionRecordsTrafficAndEvents() throws Exception {
        // Type 1 tethers over rndis0, the interface the traffic below is added to.
        assertTrue(api.startTether(1));
        idle(0);
        assertEquals(List.of(0), eventCodes());
        ShadowTetheringManager.addTraffic("rndis0", 1000, 10, 400, 4);
        // Ten looper seconds let the service poll the counters. The session, day and cycle totals
        // began together, so all of them pick up the same 1000 and 400 bytes.
        idle(10000);
        // The service reads the wall clock, which the looper does not move
        Thread.sleep(300);
        TetherAggregatedStats stats = api.getStats();
        assertEquals(1000, stats.session.rxBytes);
        assertEquals(400, stats.day.txBytes);
        assertEquals(1000, stats.cycle.rxBytes);
        assertTrue(stats.session.totalTime >= 300);
        assertEquals(stats.session.totalTime, stats.day.totalTime, 50);
        // The day's realtime row for sub_id 1, from today's midnight to tomorrow's, is already
        // written while the session runs.
        RealtimeStats day = RealtimeStats.querySumForSub(context, AndroidHelper.getDateDaysFromNow(0), AndroidHelper.getDateDaysFromNow(1), 1);
        assertEquals(1000, day.rxBytes);

        assertTrue(api.stopTether(1));
        idle(0);
        assertEquals(List.of(0, 1, 4), eventCodes());
        // Event 4 is the newest, so getRecent(context, 1) returns its JSON summary with rx, tx,
        // time and sub_id.
        JsonObject session = JsonParser.parseString(Event.getRecent(context, 1).get(0).message).getAsJsonObject();
        assertEquals(1000, session.get("rx").getAsLong());
        assertEquals(400, session.get("tx").getAsLong());
        List<Event> events = Event.getRange(context, new Date(0), new Date(Long.MAX_VALUE));
        assertEquals(events.get(1).date.getTime() - events.get(0).date.getTime(), session.get("time").getAsLong(), 50);
        assertEquals(1, session.get("sub_id").getAsInt());
        // Nothing tethers: the stats come from the stored data
        assertEquals(1000, api.getStats().session.rxBytes);
        assertEquals(1000, api.getStats().day.rxBytes);
    }

    @Test
    public void clientConnectsAndLeaves() throws Exception {
        List<List<TetherClient>> told = new ArrayList<>();
        // Only onClientsChanged is recorded; every list is kept, so the last one shows the current
        // clients.
        api.registerCallback(new TetherEventsCallback.Stub() {
            public void onStateChanged(int count, int slot) {}
            public void onInterfacesChanged(boolean[] available) {}
            public void onErrorReported(String message) {}
            public void onClientsChanged(List<TetherClient> clients) { told.add(clients); }
            public void onUsageUpdated(TetherStatus status) {}
            public void onStatsUpdated(TetherAggregatedStats stats) {}
        });
        api.startTether(2);
        idle(0);
        ShadowTetheringManager.plugClient(TetheringManager.TETHERING_WIFI, MAC, "192.168.43.2", "phone");
        idle(0);
        ClientStat stat = ClientStat.getByMac(context, MAC);
        assertTrue(stat.connected);
        assertEquals(2, stat.iface);
        // The data SIM's slot, as in the events
        assertEquals(1, stat.subId);
        assertEquals(MAC, told.get(told.size() - 1).get(0).macAddress);

        // Leaving keeps the ClientStat row but marks it disconnected, and the callback then gets
        // an empty list.
        ShadowTetheringManager.unplugClient(MAC);
        idle(0);
        assertFalse(ClientStat.getByMac(context, MAC).connected);
        assertTrue(told.get(told.size() - 1).isEmpty());
        // Both the join (2) and the leave (3) events mention the MAC. The join's message is JSON
        // with the link type and the host name.
        List<Event> events = Event.searchByMessage(context, MAC);
        assertEquals(2, events.size());
        assertEquals(2, events.get(0).event);
        assertEquals(3, events.get(1).event);
        JsonObject info = JsonParser.parseString(events.get(0).message).getAsJsonObject();
        assertEquals(2, info.get("iface").getAsInt());
        assertEquals("phone", info.get("hostname").getAsString());
    }

    private void passDataLimit() throws Exception {
        // Slot 0 gets a limit of 1000. The licensed test expects the 5000 received bytes and the
        // twenty looper seconds of polling that follow to cross it.
        AppPreferences.setDataUsageLimitEnabled(context, 0, true);
        AppPreferences.setDataUsageLimit(context, 0, 1000);
        api.startTether(1);
        idle(0);
        ShadowTetheringManager.addTraffic("rndis0", 5000, 5, 0, 0);
        idle(20000);
    }

    @Test
    public void licensedDataLimitPostsOneNotificationAndStopsPerStopType() throws Exception {
        BillingStore.setItemOwned("pro_version", true);
        // With stop type -1, crossing the limit makes one request with id 10001, and the usb
        // tethering stays active.
        AppPreferences.setLimitsStopType(context, -1);
        passDataLimit();
        // The intent is peeked, not taken, so notifications() below still drains it, and it can be
        // replayed through the proxy.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(List.of(10001), notifications());
        assertEquals(1, api.getUsage().getActiveInterfaces());

        // The notification opens the session page of the dashboard
        assertTrue(Robolectric.buildActivity(NotificationActivityProxy.class, request).setup().get().isFinishing());
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(10001);
        assertEquals(context.getString(R.string.app_name), notification.getChannelId());
        assertEquals("Session limits", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(context.getString(R.string.data_usage_limit_title), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getLargeIcon());
        // Tapping opens MainActivity with fragment 0 and statsType 0.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("fragment", -1));
        assertEquals(0, open.getIntExtra("statsType", -1));
        // A request without a message posts nothing
        Robolectric.buildActivity(NotificationActivityProxy.class, new Intent(context, NotificationActivityProxy.class)
                .putExtra("notification_id", 7).putExtra("title", "x")).setup();
        assertEquals(1, shadowOf(manager).size());

        // Stop type 0 acts on a later poll: within five looper seconds tethering stops and no
        // second request is made.
        AppPreferences.setLimitsStopType(context, 0);
        idle(5000);
        assertEquals(0, api.getUsage().getActiveInterfaces());
        assertTrue(notifications().isEmpty());
        assertTrue(AppPreferences.isLimitStopped(context, 0));
    }

    @Test
    public void unlicensedDataLimitIsNotEnforced() throws Exception {
        // Stop type 0 is set, but without pro_version owned neither a notification nor a stop
        // follows.
        AppPreferences.setLimitsStopType(context, 0);
        passDataLimit();
        assertTrue(notifications().isEmpty());
        assertEquals(1, api.getUsage().getActiveInterfaces());
    }

    @Test
    public void idleTetheringIsStopped() throws Exception {
        BillingStore.setItemOwned("pro_version", true);
        // With no client connected, tethering is stopped after 60 s: it is still on at 30 s and
        // off by 70 s, with request 10002.
        AppPreferences.setDisconnectTime(context, 60000);
        api.startTether(4);
        idle(30000);
        assertEquals(4, api.getUsage().getActiveInterfaces());
        idle(40000);
        assertEquals(0, api.getUsage().getActiveInterfaces());
        assertEquals(List.of(10002), notifications());
    }

    @Test
    public void midnightAlarmRollsTheDayOver() {
        AppPreferences.setLimitNotified(context, 1, true);
        // The alarm is set for the next local midnight, the same instant as getDateDaysFromNow(1).
        TetherService.scheduleTimeSync(context);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AndroidHelper.getDateDaysFromNow(1).getTime(), alarm.getTriggerAtMs());
        // Handing the alarm's saved intent to onStartCommand acts as if it fired. The rollover
        // clears slot 1's notified flag and schedules the next alarm.
        service.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 1);
        assertFalse(AppPreferences.isLimitNotified(context, 1));
        assertNotNull(alarms.getNextScheduledAlarm());
    }
}
