/*
 * Stores per-subscription traffic counters in time-stamped rows of a content provider table and
 * reads them back as raw rows, per-day totals or a single sum. recordUsage rebases a timestamp to
 * local midnight, adds that day's stored totals to the incoming delta and writes the result back,
 * keeping a running total per day. The daily queries pass a GROUP BY through the selection string
 * and aggregate with SQLite date functions. They then fill days that have no rows with zeroed
 * entries and sort the list by date. Cursor rows, parcels and every projection share one column
 * order: date, sub id, rx bytes, rx packets, tx bytes, tx packets.
 */
package com.dradator.datasharing.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import com.dradator.datasharing.tether.TetherStats;
import com.dradator.datasharing.util.AndroidHelper;

import org.joda.time.DateTime;

public class RealtimeStats implements Parcelable {

    public final Date date;
    public final int subId;
    public final long rxBytes;
    public final long rxPackets;
    public final long txBytes;
    public final long txPackets;

    public static final Uri REALTIME_URI = Uri.parse("content://com.dradator.datasharing/realtime_stats");

    private static final String COL_DATE = "date";

    private static final String COL_SUBID = "sub_id";

    private static final String COL_RX_BYTES = "rx_bytes";
    private static final String COL_RX_PACKETS = "rx_packets";

    private static final String COL_TX_BYTES = "tx_bytes";
    private static final String COL_TX_PACKETS = "tx_packets";

    /**
     * This order must match the Cursor constructor, which reads columns by index, and every
     * projection below.
     */
    public static final String[] COLUMNS = new String[] {
            COL_DATE,
            COL_SUBID,
            COL_RX_BYTES, COL_RX_PACKETS,
            COL_TX_BYTES, COL_TX_PACKETS
    };

    /**
     * Used for days with no stored row and as the zero base for a day's first record.
     */
    private RealtimeStats(Date date, int subId) {
        this.date = date;
        this.subId = subId;
        this.rxBytes = 0;
        this.rxPackets = 0;
        this.txBytes = 0;
        this.txPackets = 0;
    }

    /**
     * Column 0 holds milliseconds since the epoch and becomes the Date; the other columns are read
     * by position.
     */
    private RealtimeStats(Cursor c) {
        this.date = new Date(c.getLong(0));
        this.subId = c.getInt(1);
        this.rxBytes = c.getLong(2);
        this.rxPackets = c.getLong(3);
        this.txBytes = c.getLong(4);
        this.txPackets = c.getLong(5);
    }

    /**
     * Matches writeToParcel: the date comes first as its millisecond value, then the int sub id
     * and four longs.
     */
    private RealtimeStats(Parcel p) {
        this.date = new Date(p.readLong());
        this.subId = p.readInt();
        this.rxBytes = p.readLong();
        this.rxPackets = p.readLong();
        this.txBytes = p.readLong();
        this.txPackets = p.readLong();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel p, int flags) {
        p.writeLong(date.getTime());
        p.writeInt(subId);
        p.writeLong(rxBytes);
        p.writeLong(rxPackets);
        p.writeLong(txBytes);
        p.writeLong(txPackets);
    }

    public static final Parcelable.Creator<RealtimeStats> CREATOR = new Creator<RealtimeStats>() {
        @Override
        public RealtimeStats createFromParcel(Parcel p) {
            return new RealtimeStats(p);
        }

        @Override
        public RealtimeStats[] newArray(int size) {
            return new RealtimeStats[size];
        }
    };

    /**
     * Returns every raw row with from <= date < to across all subscriptions, in the order the
     * provider returns them. A missing cursor or no matches gives an empty list, never null.
     */
    public static List<RealtimeStats> queryRange(Context context, Date from, Date to) {
        final List<RealtimeStats> stats = new ArrayList<RealtimeStats>();
        final ContentResolver resolver = context.getContentResolver();
        final String selection = COL_DATE + " >= ? and "
                + COL_DATE + " < ?";
        final String[] selectionArgs = new String[] {
                String.valueOf(from.getTime()), String.valueOf(to.getTime())
        };
        Cursor cursor = resolver.query(REALTIME_URI, COLUMNS, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        RealtimeStats stat = new RealtimeStats(cursor);
                        stats.add(stat);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return stats;
    }


    /**
     * Uses the same half-open range as queryRange, limited to one sub id.
     */
    public static List<RealtimeStats> queryRangeForSub(Context context, Date from, Date to,
            int subId) {

        final List<RealtimeStats> stats = new ArrayList<>();
        final ContentResolver resolver = context.getContentResolver();
        final String selection = COL_DATE + " >= ? and "
                + COL_DATE + " < ?"
                + " and " + COL_SUBID + " = ? ";

        final String[] selectionArgs = new String[] {
                String.valueOf(from.getTime()),
                String.valueOf(to.getTime()),
                String.valueOf(subId)
        };

        Cursor cursor = resolver.query(REALTIME_URI, COLUMNS, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        RealtimeStats stat = new RealtimeStats(cursor);
                        stats.add(stat);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return stats;
    }

    /**
     * Sums with no grouping. The constant 0 fills date and sub_id so the result still fits the
     * Cursor constructor's six-column layout.
     */
    public static final String[] SUM_ALL_PROJECTION = new String[] {
            "0 " + COL_DATE,
            "0 " + COL_SUBID,
            "sum(" + COL_RX_BYTES + ") " + COL_RX_BYTES,
            "sum(" + COL_RX_PACKETS + ") " + COL_RX_PACKETS,
            "sum(" + COL_TX_BYTES + ") " + COL_TX_BYTES,
            "sum(" + COL_TX_PACKETS + ") " + COL_TX_PACKETS
    };

    /**
     * Keeps the real sub_id column, for use when the selection already fixes one sub id.
     */
    public static final String[] SUM_PROJECTION = new String[] {
            "0 " + COL_DATE,
            COL_SUBID,
            "sum(" + COL_RX_BYTES + ") " + COL_RX_BYTES,
            "sum(" + COL_RX_PACKETS + ") " + COL_RX_PACKETS,
            "sum(" + COL_TX_BYTES + ") " + COL_TX_BYTES,
            "sum(" + COL_TX_PACKETS + ") " + COL_TX_PACKETS
    };

    /**
     * The date expression divides the stored milliseconds by 1000 and takes the local calendar
     * day. It converts that local midnight back to UTC epoch seconds and multiplies by 1000. A row
     * stamped at 15:30 local time therefore reports the milliseconds of 00:00 local time on that
     * day, which is the key the gap-filling loop compares against.
     */
    public static final String[] DAILY_ALL_PROJECTION = new String[] {
            "cast(strftime('%s', date(" + COL_DATE + "/1000,'unixepoch','localtime'), 'utc') AS INT)*1000 " + COL_DATE,
            "0 " + COL_SUBID,
            "sum(" + COL_RX_BYTES + ") " + COL_RX_BYTES,
            "sum(" + COL_RX_PACKETS + ") " + COL_RX_PACKETS,
            "sum(" + COL_TX_BYTES + ") " + COL_TX_BYTES,
            "sum(" + COL_TX_PACKETS + ") " + COL_TX_PACKETS
    };
    /**
     * Uses the same day key as DAILY_ALL_PROJECTION but keeps sub_id, for single-subscription
     * queries.
     */
    public static final String[] DAILY_PROJECTION = new String[] {
            "cast(strftime('%s', date(" + COL_DATE + "/1000,'unixepoch','localtime'), 'utc') AS INT)*1000 " + COL_DATE,
            COL_SUBID,
            "sum(" + COL_RX_BYTES + ") " + COL_RX_BYTES,
            "sum(" + COL_RX_PACKETS + ") " + COL_RX_PACKETS,
            "sum(" + COL_TX_BYTES + ") " + COL_TX_BYTES,
            "sum(" + COL_TX_PACKETS + ") " + COL_TX_PACKETS
    };

    public static List<RealtimeStats> queryDaily(Context context, Date from, Date to) {

        final List<RealtimeStats> stats = new ArrayList<RealtimeStats>();
        final List<Long> statDates = new ArrayList<Long>();
        final ContentResolver resolver = context.getContentResolver();
        // The text after the range closes a parenthesis and opens a new one. This relies on the
        // provider wrapping the selection in parentheses, so the grouping expression becomes a
        // GROUP BY clause after the WHERE. It repeats the day key from the projection so that rows
        // are summed per local day.
        final String selection = COL_DATE + " >= ? and "
                + COL_DATE + " < ?" + " ) GROUP BY (" +
                "cast(strftime('%s', date(" + COL_DATE + "/1000,'unixepoch','localtime'), 'utc') AS INT)*1000";
        final String[] selectionArgs = new String[] {
                String.valueOf(from.getTime()), String.valueOf(to.getTime())
        };

        // Sorting by COL_DATE uses the aliased day key, so the first element is the earliest day
        // that has data.
        Cursor cursor = resolver.query(REALTIME_URI, DAILY_ALL_PROJECTION, selection, selectionArgs, COL_DATE);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        RealtimeStats stat = new RealtimeStats(cursor);
                        stats.add(stat);
                        // Day keys are collected separately so the gap-filling loop can test for a
                        // day by its millisecond value.
                        statDates.add(stat.date.getTime());
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        // record have any historical data?
        if (!stats.isEmpty()) {

            // range runs from the first record up to the end date
            final DateTime start = new DateTime().withMillis(stats.get(0).date.getTime());
            // Filling stops before to and starts at the first day with data, not at from, so no
            // leading empty days are added.
            final DateTime end = new DateTime().withMillis(to.getTime());

            // inject zero stats for any missing days
            for (DateTime time = start; time.compareTo(end) < 0; time = time.plusDays(1)) {
                // Example: with rows for day keys D and D+2 days and to at D+3 days, the loop
                // visits D, D+1 and D+2 and adds one zeroed entry, with sub id 0, for D+1.
                if (!statDates.contains(time.getMillis())) {
                    stats.add(new RealtimeStats(time.toDate(), 0));
                }
            }

            // sort by date, since injected records are tacked at end
            Collections.sort(stats, new Comparator<RealtimeStats>() {
                public int compare(RealtimeStats lhs, RealtimeStats rhs) {
                    return lhs.date.compareTo(rhs.date);
                }
            });
        }

        return stats;
    }




    /**
     * Gives per-day totals for one sub id; unlike queryDaily, it fills gaps even when no row
     * exists.
     */
    public static List<RealtimeStats> queryDailyForSub(Context context, Date from, Date to,
                                                       int subId) {
        final List<RealtimeStats> stats = new ArrayList<RealtimeStats>();
        final List<Long> statDates = new ArrayList<Long>();
        final ContentResolver resolver = context.getContentResolver();
        final String selection = COL_DATE + " >= ? and "
                + COL_DATE + " < ?" + " and " + COL_SUBID + " = ? ) GROUP BY (" +
                "cast(strftime('%s', date(" + COL_DATE + "/1000,'unixepoch','localtime'), 'utc') AS INT)*1000";
        final String[] selectionArgs = new String[] {
                String.valueOf(from.getTime()),
                String.valueOf(to.getTime()),
                String.valueOf(subId)
        };

        Cursor cursor = resolver.query(REALTIME_URI, DAILY_PROJECTION, selection, selectionArgs, COL_DATE);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        RealtimeStats stat = new RealtimeStats(cursor);
                        stats.add(stat);
                        statDates.add(stat.date.getTime());
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        // start at the earlier of the range start and the first record, even without data
        final long firstStatOrTo = stats.isEmpty() ? to.getTime(): stats.get(0).date.getTime();
        // With no rows, the start is the earlier of from and to, so the result is a zeroed entry
        // for each one-day step from that point up to before to. With rows, the earlier of from
        // and the first day key is used.
        final DateTime start = new DateTime().withMillis(Math.min(from.getTime(), firstStatOrTo));
        final DateTime end = new DateTime().withMillis(to.getTime());

        // inject zero stats for any missing days
        for (DateTime time = start; time.compareTo(end) < 0; time = time.plusDays(1)) {
            if (!statDates.contains(time.getMillis())) {
                // Filler entries carry the requested sub id, so every element of the list belongs
                // to that subscription.
                stats.add(new RealtimeStats(time.toDate(), subId));
            }
        }

        // sort by date, since injected records are tacked at end
        Collections.sort(stats, new Comparator<RealtimeStats>() {
            public int compare(RealtimeStats lhs, RealtimeStats rhs) {
                return lhs.date.compareTo(rhs.date);
            }
        });

        return stats;
    }

    /**
     * Returns the summed counters for one sub id over from <= date < to, with the date field set
     * to 0. Returns null only when there is no cursor or no first row.
     */
    public static RealtimeStats querySumForSub(Context context, Date from, Date to,
            int subId) {
        RealtimeStats stats = null;
        final ContentResolver resolver = context.getContentResolver();
        final String selection = COL_DATE + " >= ? and "
                + COL_DATE + " < ?" + " and " + COL_SUBID + " = ?";
        final String[] selectionArgs = new String[] {
                String.valueOf(from.getTime()),
                String.valueOf(to.getTime()),
                String.valueOf(subId)
        };

        Cursor cursor = resolver.query(REALTIME_URI, SUM_PROJECTION, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                     stats = new RealtimeStats(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return stats;
    }
    /**
     * Synchronized on the class, so two callers cannot both read the same day's total and each
     * write back their own sum.
     */
    public static synchronized void recordUsage(Context context, Date start, int subId, TetherStats delta) {

        // rebase onto start of day
        start = new DateTime().withMillis(start.getTime()).toLocalDate().toDateTimeAtStartOfDay().toDate();
        // A one-hour window from midnight is enough to find the day's row, because this method
        // writes its rows with the midnight timestamp.
        final Date end = new DateTime().withMillis(start.getTime()).plusHours(1).toDate();

        // Timestamps before the epoch are ignored and nothing is written.
        if (start.getTime()<0) return;

        // find any existing summary record for that day
        RealtimeStats existing = querySumForSub(context,start,end, subId);
        // When no summary row is found, zero counters are used in its place.
        if (existing == null) {
            existing = new RealtimeStats(start, subId);
        }

        // add the stored totals into the new stats
        delta.add(existing.rxBytes, existing.rxPackets, existing.txBytes, existing.txPackets);

        // push update back into provider
        final ContentResolver resolver = context.getContentResolver();
        // The midnight millisecond value is appended as the row id. The counters written are read
        // from delta after the add call.
        final Uri targetUri = ContentUris.withAppendedId(REALTIME_URI, start.getTime());
        final ContentValues values = new ContentValues();
        values.put(COL_SUBID, subId);
        values.put(COL_RX_BYTES, delta.rxBytes);
        values.put(COL_RX_PACKETS, delta.rxPackets);
        values.put(COL_TX_BYTES, delta.txBytes);
        values.put(COL_TX_PACKETS, delta.txPackets);

        // If no row was updated, this is the day's first record, so the date is added and a new
        // row is inserted.
        if (resolver.update(targetUri, values, null, null) == 0) {
            values.put(COL_DATE, start.getTime());
            resolver.insert(REALTIME_URI, values);
        }
    }

    /**
     * Removes every row dated before the time returned by AndroidHelper.getTimezoneAdjustedNow.
     */
    public static void deleteBeforeRetention(Context context) {
        final ContentResolver resolver = context.getContentResolver();
        final String selection = COL_DATE + " < ?";
        final String[] selectionArgs = new String[] {
                String.valueOf(AndroidHelper.getTimezoneAdjustedNow().getTime())
        };
        resolver.delete(REALTIME_URI, selection, selectionArgs);
    }

    /**
     * With no selection, every realtime row is removed.
     */
    public static void deleteAll(Context context) {
        final ContentResolver resolver = context.getContentResolver();
        resolver.delete(REALTIME_URI, null, null);
    }
}
