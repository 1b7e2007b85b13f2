/*
 * Exercises the provider's four tables (stats, realtime_stats, events and client_stats) through
 * their helper classes and through raw ContentResolver calls on table and row URIs. Every test
 * counts rows as if the tables start empty. Dates come from day(), so stored values can be
 * compared with exact local midnights. upgradeFromVersion1KeepsRows writes an old-schema database
 * file first, so the provider's first access has to migrate it.
 */
package com.dradator.datasharing.providers;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dradator.datasharing.tether.TetherClient;
import com.dradator.datasharing.tether.TetherStats;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Packet counts are fixed at 1; only the byte counts vary in these tests.
     */
    private static TetherStats stats(long rx, long tx) {
        return new TetherStats(rx, 1, tx, 1) {};
    }

    /**
     * Local midnight, offset days from today: day(-1) is yesterday at 00:00. The range queries
     * here treat day(0) as an exclusive end.
     */
    private static Date day(int offset) {
        return LocalDate.now().plusDays(offset).toDateTimeAtStartOfDay().toDate();
    }

    /**
     * Writes the raw columns instead of calling Event.add, so a test can pick each event's date
     * and code.
     */
    private void addEvent(long date, int event, String msg) {
        ContentValues v = new ContentValues();
        v.put("date", date);
        v.put("event", event);
        v.put("msg", msg);
        resolver.insert(Event.CONTENT_URI, v);
    }

    @Test
    public void insertQueryUpdateDeleteOnTheFourUris() {
        // stats: insert, then update of the (iface, sub_id) row; other sub_ids stay apart
        InterfaceStats.recordUsage(context, 7, 1, stats(100, 50));
        // A second sample for the same iface and sub_id replaces the row's values rather than
        // adding to them: rx reads 300, not 400.
        InterfaceStats.recordUsage(context, 7, 1, stats(300, 60));
        InterfaceStats.recordUsage(context, 7, 2, stats(5, 5));
        assertEquals(300, InterfaceStats.queryByIface(context, 7, 1).rxBytes);
        assertEquals(5, InterfaceStats.queryByIface(context, 7, 2).txBytes);
        // The row URI's id is the iface, so one delete removes both the sub_id 1 row and the
        // sub_id 2 row and reports 2.
        assertEquals(2, resolver.delete(ContentUris.withAppendedId(InterfaceStats.STATS_URI, 7), null, null));
        assertEquals(0, InterfaceStats.queryByIface(context, 7, 1).rxBytes);

        // realtime_stats: a day's samples add up in one row per day and sub_id
        Date noon = new DateTime(day(-1)).plusHours(12).toDate();
        // Both samples fall at noon yesterday, so they add up in one row: rx 10 + 20 = 30, with
        // the row's date cut to yesterday's midnight.
        RealtimeStats.recordUsage(context, noon, 1, stats(10, 1));
        RealtimeStats.recordUsage(context, noon, 1, stats(20, 2));
        List<RealtimeStats> rows = RealtimeStats.queryRange(context, day(-1), day(0));
        assertEquals(1, rows.size());
        assertEquals(30, rows.get(0).rxBytes);
        assertEquals(day(-1), rows.get(0).date);
        RealtimeStats.deleteAll(context);
        assertTrue(RealtimeStats.queryRange(context, day(-1), day(0)).isEmpty());

        // events: insert, row query, row delete
        Event.add(context, 2, "x");
        Uri row = resolver.insert(Event.CONTENT_URI, eventValues());
        assertEquals(2, Event.getRange(context, new Date(0), new Date(Long.MAX_VALUE)).size());
        // The selection is combined with the row id, and this row's event is 1, not 2, so nothing
        // is deleted; without a selection the same URI removes it.
        assertEquals(0, resolver.delete(row, "event = ?", new String[]{"2"}));
        assertEquals(1, resolver.delete(row, null, null));
        Event.deleteAll(context);
        assertTrue(Event.getRange(context, new Date(0), new Date(Long.MAX_VALUE)).isEmpty());

        // client_stats: row URIs are keyed by MAC
        ClientStat.upsert(context, new TetherClient("10.0.0.2", "aa:bb", 2, "phone", null, 0, new Date(), 1) {});
        ClientStat.setDisplayName(context, "aa:bb", "Mine");
        ClientStat.setHidden(context, "aa:bb", true);
        ClientStat stat = ClientStat.getAll(context).get(0);
        assertEquals("Mine", stat.displayName);
        assertTrue(stat.hidden);
        // client_stats rows are addressed by the MAC appended as a path segment, not by a numeric
        // id.
        assertEquals(1, resolver.delete(ClientStat.CONTENT_URI.buildUpon().appendEncodedPath("aa:bb").build(), null, null));
        assertNull(ClientStat.getByMac(context, "aa:bb"));

        try {
            // Insert is accepted only on a table URI; a row URI must throw
            // IllegalArgumentException.
            resolver.insert(ContentUris.withAppendedId(Event.CONTENT_URI, 1), eventValues());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    private static ContentValues eventValues() {
        ContentValues v = new ContentValues();
        v.put("date", 5L);
        v.put("event", 1);
        return v;
    }

    @Test
    public void upgradeFromVersion1KeepsRows() {
        context.getDatabasePath("tether_stats.db").getParentFile().mkdirs();
        // The file is built by hand with the version-1 schema and rows, so the provider finds
        // version 1 on its first query and upgrades real data.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("tether_stats.db"), null);
        db.execSQL("CREATE TABLE stats (iface INTEGER NOT NULL PRIMARY KEY, rx_bytes INTEGER NOT NULL, "
                + "rx_packets INTEGER NOT NULL, tx_bytes INTEGER NOT NULL, tx_packets INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE historical_stats (date INTEGER NOT NULL PRIMARY KEY, rx_bytes INTEGER NOT NULL, "
                + "rx_packets INTEGER NOT NULL, tx_bytes INTEGER NOT NULL, tx_packets INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE client_stats (mac TXT NOT NULL PRIMARY KEY, hostname TXT NULL, display_name TXT NULL, "
                + "device_type INTEGER NOT NULL, iface INTEGER NOT NULL, uptime INTEGER NOT NULL, "
                + "last_seen INTEGER NOT NULL, connected INTEGER NOT NULL, hide INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER NOT NULL, "
                + "event INTEGER NOT NULL, msg TXT NULL)");
        db.execSQL("INSERT INTO stats VALUES (7, 100, 1, 50, 1)");
        db.execSQL("INSERT INTO historical_stats VALUES (?, 30, 3, 40, 4)", new Object[]{day(-3).getTime()});
        db.execSQL("INSERT INTO client_stats VALUES ('aa:bb', '192.168.43.5', 'Tab', 1, 2, 9000, 1000, 0, 0)");
        db.execSQL("INSERT INTO events (date, event, msg) VALUES (1000, 1, NULL)");
        db.setVersion(1);
        db.close();

        // The old stats row had no sub_id and is found under sub_id 1, with its bytes kept.
        assertEquals(100, InterfaceStats.queryByIface(context, 7, 1).rxBytes);
        List<RealtimeStats> rt = RealtimeStats.queryRangeForSub(context, day(-3), day(0), 1);
        assertEquals(1, rt.size());
        assertEquals(40, rt.get(0).txBytes);
        ClientStat client = ClientStat.getByMac(context, "aa:bb");
        // The old hostname column of this row held an IP address, and after the upgrade that value
        // is read back as ip.
        assertEquals("192.168.43.5", client.ip);
        assertEquals("Tab", client.displayName);
        assertEquals(9000, client.uptime);
        // The one old event becomes one session event dated 1001 instead of 1000, and its JSON
        // message names the SIM with the key subId.
        List<Event> sessions = Event.getRecent(context, 5);
        assertEquals(1, sessions.size());
        assertEquals(1001, sessions.get(0).date.getTime());
        assertTrue(sessions.get(0).message.contains("\"subId\":1"));
    }

    @Test
    public void dailySumsZeroFillMissingDays() {
        // Day -4 gets rx 10 for sub_id 1 and rx 5 for sub_id 2; day -2 gets rx 7 for sub_id 1;
        // days -3 and -1 get nothing.
        RealtimeStats.recordUsage(context, new DateTime(day(-4)).plusHours(9).toDate(), 1, stats(10, 1));
        RealtimeStats.recordUsage(context, new DateTime(day(-4)).plusHours(20).toDate(), 2, stats(5, 1));
        RealtimeStats.recordUsage(context, new DateTime(day(-2)).plusHours(1).toDate(), 1, stats(7, 1));

        // all SIMs: from the first record up to the end, one entry per day
        List<RealtimeStats> all = RealtimeStats.queryDaily(context, day(-6), day(0));
        // The all-SIM list starts at the first recorded day, not at day(-6), and runs to day -1.
        // That gives four days, with rx 10+5=15, 0, 7, 0.
        assertEquals(4, all.size());
        long[] rx = {15, 0, 7, 0};
        for (int i = 0; i < 4; i++) {
            assertEquals(day(-4 + i), all.get(i).date);
            assertEquals(rx[i], all.get(i).rxBytes);
        }
        // one SIM: from the range start, even before the first record
        List<RealtimeStats> sub = RealtimeStats.queryDailyForSub(context, day(-5), day(0), 2);
        // The per-SIM list starts at the range start, so days -5 to -1 give five entries. Index 1
        // is day -4 with rx 5. Index 3 is day -2 with 0, because the 7 there belongs to sub_id 1.
        // The zero-filled entries carry the requested sub_id.
        assertEquals(5, sub.size());
        assertEquals(5, sub.get(1).rxBytes);
        assertEquals(0, sub.get(3).rxBytes);
        assertEquals(2, sub.get(0).subId);
        // With no record inside the range there is no first day, so nothing is zero-filled.
        assertTrue(RealtimeStats.queryDaily(context, day(-1), day(0)).isEmpty());
    }

    @Test
    public void clientUpsertAndUptime() {
        TetherClient client = new TetherClient("10.0.0.2", "aa:bb", 2, "phone", null, 0, new Date(), 1) {};
        ClientStat.upsert(context, client);
        ContentValues v = new ContentValues();
        v.put("uptime", 60000);
        v.put("last_seen", System.currentTimeMillis() - 30000);
        // Sets uptime to 60000 and last_seen to 30 s ago, as for a client last counted half a
        // minute back.
        resolver.update(ClientStat.CONTENT_URI.buildUpon().appendEncodedPath("aa:bb").build(), v, null, null);
        // Upserting a client that is already stored keeps uptime at 60000 and marks it connected.
        ClientStat.upsert(context, client);
        ClientStat stat = ClientStat.getByMac(context, "aa:bb");
        assertEquals(60000, stat.uptime);
        assertTrue(stat.connected);

        resolver.update(ClientStat.CONTENT_URI.buildUpon().appendEncodedPath("aa:bb").build(), v, null, null);
        // Disconnecting adds the time since last_seen: 60000 + about 30000 gives an uptime between
        // 90000 and 100000.
        ClientStat.markDisconnected(context, client);
        assertTrue(ClientStat.getConnected(context).isEmpty());
        stat = ClientStat.getByMac(context, "aa:bb");
        assertTrue(stat.uptime >= 90000 && stat.uptime < 100000);
        assertFalse(stat.connected);

        // each refresh adds only the time since the one before
        resolver.update(ClientStat.CONTENT_URI.buildUpon().appendEncodedPath("aa:bb").build(), v, null, null);
        // The first refresh adds the 30 s and moves last_seen to now, so the second adds only
        // milliseconds.
        ClientStat.updateUptime(context, "aa:bb");
        ClientStat.updateUptime(context, "aa:bb");
        stat = ClientStat.getByMac(context, "aa:bb");
        assertTrue(stat.uptime >= 90000 && stat.uptime < 100000);
    }

    @Test
    public void eventsByRangeAndMessage() {
        // t is yesterday's midnight. The rows at t-1, at today's midnight and at 800 days back
        // fall outside the queried day, which leaves the five rows from t to t+40.
        long t = day(-1).getTime();
        addEvent(t - 1, 0, null);
        addEvent(t, 0, null);
        addEvent(t + 10, 1, "{\"sub_id\":2}");
        addEvent(t + 20, 2, "aa:bb connected");
        addEvent(t + 30, 3, "cc:dd gone");
        addEvent(t + 40, 4, "{\"rx\":1,\"sub_id\":12}");
        addEvent(day(0).getTime(), 1, null);
        addEvent(day(-800).getTime(), 0, null);

        assertEquals(5, Event.getRange(context, day(-1), day(0)).size());
        assertEquals(3, Event.getBetween(context, day(-1), day(0)).size());
        // messages without a sub_id count for SIM 1
        assertEquals(3, Event.getBetweenForSubId(context, day(-1), day(0), 1).size());
        // Only the t+10 row names sub_id 2 and only the t+40 row names sub_id 12, so 12 is counted
        // neither for 1 nor for 2.
        assertEquals(1, Event.getBetweenForSubId(context, day(-1), day(0), 2).size());
        assertEquals(1, Event.getBetweenForSubId(context, day(-1), day(0), 12).size());
        List<Event> found = Event.searchByMessage(context, "aa:bb");
        assertEquals(1, found.size());
        assertEquals(2, found.get(0).event);
        assertEquals(2, Event.getLatest(context).size());
        // The newest row, at today's midnight with code 1, comes first.
        assertEquals(1, Event.getLatest(context).get(0).event);

        // Only one of the eight rows is removed: 8 - 1 = 7.
        Event.deleteBeforeToday(context);
        assertEquals(7, Event.getRange(context, new Date(0), new Date(Long.MAX_VALUE)).size());
    }

    @Test
    public void memoryCursorWalksEachRowOnce() {
        MemoryCursor cursor = new MemoryCursor(new String[]{"date"});
        cursor.addRow(new Object[]{1L});
        cursor.addRow(new Object[]{2L});
        long sum = 0;
        // The cursor starts before the first row, so the loop reads both rows (1 + 2 = 3) and
        // leaves it after the last.
        while (cursor.moveToNext()) {
            sum += cursor.getLong(0);
        }
        assertEquals(3, sum);
        assertTrue(cursor.isAfterLast());
    }
}
