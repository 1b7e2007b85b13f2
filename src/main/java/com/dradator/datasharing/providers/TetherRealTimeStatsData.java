/*
 * Stores traffic counters bucketed by hour in the realtime_stats content provider, and reads them
 * back as raw rows, per-day sums or a single total, each wrapped in a Parcelable. recordStats
 * folds a sample into its hour bucket: it reads the bucket's current sum with loadTotal, passes
 * that to the supplied TetherStats, and writes the result back with update-then-insert.
 * loadDailyAggregates asks the provider for rows grouped by local day and then fills missing days
 * with zero entries. recordStats is synchronized on the class, so calls from this process do not
 * interleave their read and write of a bucket.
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

import com.dradator.datasharing.tether.TetherStats;
import com.dradator.datasharing.util.AndroidHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class TetherRealTimeStatsData
implements Parcelable {
    public static final Parcelable.Creator<TetherRealTimeStatsData> CREATOR = new Parcelable.Creator<TetherRealTimeStatsData>(){

        @Override
        public TetherRealTimeStatsData createFromParcel(Parcel parcel) {
            return new TetherRealTimeStatsData(parcel);
        }

        @Override
        public TetherRealTimeStatsData[] newArray(int size) {
            return new TetherRealTimeStatsData[size];
        }
    };
    public static final String[] columns;
    public static final String[] dailyColumns;
    public static final Uri realtimeStatsUri;
    public static final String[] summaryColumns;
    public final Date date;
    public final long rxBytes;
    public final long rxPackets;
    public final long txBytes;
    public final long txPackets;

    static {
        realtimeStatsUri = Uri.parse("content://com.dradator.datasharing/realtime_stats");
        columns = new String[]{"date", "rx_bytes", "rx_packets", "tx_bytes", "tx_packets"};
        // Aggregates the whole selection into one row; date is the constant 0, so a total's date
        // is the epoch rather than the range start.
        summaryColumns = new String[]{"0 date", "sum(rx_bytes) rx_bytes", "sum(rx_packets) rx_packets", "sum(tx_bytes) tx_bytes", "sum(tx_packets) tx_packets"};
        // Sums per local calendar day, keyed by the day's start in milliseconds
        dailyColumns = new String[]{"cast(strftime('%s', date(date/1000,'unixepoch','localtime'), 'utc') AS INT)*1000 date", "sum(rx_bytes) rx_bytes", "sum(rx_packets) rx_packets", "sum(tx_bytes) tx_bytes", "sum(tx_packets) tx_packets"};
    }

    /**
     * Reads by position, which works for columns, summaryColumns and dailyColumns alike, since
     * each lists date and then the four counters in the same order.
     */
    private TetherRealTimeStatsData(Cursor cursor) {
        this.date = new Date(cursor.getLong(0));
        this.rxBytes = cursor.getLong(1);
        this.rxPackets = cursor.getLong(2);
        this.txBytes = cursor.getLong(3);
        this.txPackets = cursor.getLong(4);
    }

    private TetherRealTimeStatsData(Parcel parcel) {
        this.date = new Date(parcel.readLong());
        this.rxBytes = parcel.readLong();
        this.rxPackets = parcel.readLong();
        this.txBytes = parcel.readLong();
        this.txPackets = parcel.readLong();
    }

    /**
     * Zero-counter entry, used as a gap filler in daily results and as the empty bucket in
     * recordStats.
     */
    private TetherRealTimeStatsData(Date date) {
        this.date = date;
        this.rxBytes = 0;
        this.rxPackets = 0;
        this.txBytes = 0;
        this.txPackets = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Removes raw rows older than the instant from AndroidHelper.getTimezoneAdjustedNow().
     */
    public static void deleteOlderThanRetention(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String[] selectionArgs = new String[]{String.valueOf(AndroidHelper.getTimezoneAdjustedNow().getTime())};
        contentResolver.delete(realtimeStatsUri, "date < ?", selectionArgs);
    }

    /**
     * Returns day sums in [from, to), ascending. The result is empty when there is no data,
     * even if the range spans several days.
     */
    public static List<TetherRealTimeStatsData> loadDailyAggregates(Context context, Date from, Date to) {
        final ArrayList<TetherRealTimeStatsData> stats = new ArrayList<TetherRealTimeStatsData>();
        ArrayList<Long> statDates = new ArrayList<Long>();
        ContentResolver contentResolver = context.getContentResolver();
        String[] selectionArgs = new String[]{String.valueOf(from.getTime()), String.valueOf(to.getTime())};
        // The selection text carries a GROUP BY on the same day expression as dailyColumns, so
        // each returned date equals the key of the group it sums; rows are ordered by that date.
        Cursor cursor = contentResolver.query(realtimeStatsUri, dailyColumns, "date >= ? and date < ? ) GROUP BY (cast(strftime('%s', date(date/1000,'unixepoch','localtime'), 'utc') AS INT)*1000", selectionArgs, "date");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        TetherRealTimeStatsData stat = new TetherRealTimeStatsData(cursor);
                        stats.add(stat);
                        statDates.add(stat.date.getTime());
                    } while (cursor.moveToNext());
                }
            } catch (Throwable throwable) {
                cursor.close();
                throw throwable;
            }
            cursor.close();
        }
        if (!stats.isEmpty()) {
            // Add empty entries for the steps between the first result and the end that have no data
            DateTime current = new DateTime().withMillis(stats.get(0).date.getTime());
            // Walks day by day from the first key up to, but excluding, to. With data on Mon and
            // Wed and to at Thu 00:00, a zero entry is added for Tue only; days before the first
            // result are never filled.
            for (DateTime end = new DateTime().withMillis(to.getTime()); current.compareTo(end) < 0; current = current.plusDays(1)) {
                // statDates holds boxed Long values and contains compares them with equals, so the
                // millisecond keys must match exactly.
                if (statDates.contains(current.getMillis())) continue;
                stats.add(new TetherRealTimeStatsData(current.toDate()));
            }
            // Fillers are appended after the query rows, so sorting by date restores ascending
            // order.
            Collections.sort(stats, new Comparator<TetherRealTimeStatsData>(){

                @Override
                public int compare(TetherRealTimeStatsData lhs, TetherRealTimeStatsData rhs) {
                    return lhs.date.compareTo(rhs.date);
                }
            });
        }
        return stats;
    }

    /**
     * Raw rows in [from, to), in whatever order the provider returns them.
     */
    public static List<TetherRealTimeStatsData> loadRange(Context context, Date from, Date to) {
        ArrayList<TetherRealTimeStatsData> stats = new ArrayList<TetherRealTimeStatsData>();
        ContentResolver contentResolver = context.getContentResolver();
        String[] selectionArgs = new String[]{String.valueOf(from.getTime()), String.valueOf(to.getTime())};
        Cursor cursor = contentResolver.query(realtimeStatsUri, columns, "date >= ? and date < ?", selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        stats.add(new TetherRealTimeStatsData(cursor));
                    } while (cursor.moveToNext());
                }
            } catch (Throwable throwable) {
                cursor.close();
                throw throwable;
            }
            cursor.close();
        }
        return stats;
    }

    /**
     * Returns null only when there is no cursor or the cursor has no row.
     */
    public static TetherRealTimeStatsData loadTotal(Context context, Date from, Date to) {
        TetherRealTimeStatsData result = null;
        ContentResolver contentResolver = context.getContentResolver();
        String[] selectionArgs = new String[]{String.valueOf(from.getTime()), String.valueOf(to.getTime())};
        Cursor cursor = contentResolver.query(realtimeStatsUri, summaryColumns, "date >= ? and date < ? ", selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = new TetherRealTimeStatsData(cursor);
                }
            } catch (Throwable throwable) {
                cursor.close();
                throw throwable;
            }
            cursor.close();
        }
        return result;
    }

    public static synchronized void recordStats(Context context, Date date, TetherStats tetherStats) {
        TetherRealTimeStatsData total;
        // Takes the hour floor in Joda's default time zone: a date at 14:37:12 falls in the bucket
        // [14:00, 15:00).
        DateTime dateTime = new DateTime().withMillis(date.getTime());
        DateTime.Property hourOfDay = dateTime.hourOfDay();
        // Start of the period containing the given date
        Date startDate = hourOfDay.roundFloorCopy().toDate();
        DateTime periodStart = new DateTime().withMillis(startDate.getTime());
        Date endDate = periodStart.plusHours(1).toDate();
        // Dates before the epoch are not recorded.
        if (startDate.getTime() >= 0L) {
            total = TetherRealTimeStatsData.loadTotal(context, startDate, endDate);
            if (total == null) {
                total = new TetherRealTimeStatsData(startDate);
            }
            // Passes the hour's stored sums to tetherStats.add, then writes tetherStats' counters
            // as the bucket's new values; the caller's object is the one passed, so any change add
            // makes is visible to the caller.
            tetherStats.add(total.rxBytes, total.rxPackets, total.txBytes, total.txPackets);
            ContentResolver contentResolver = context.getContentResolver();
            // The bucket row is addressed by its start millis as the id; when the update changes
            // nothing, a row is inserted with date set to that start.
            Uri uri = ContentUris.withAppendedId(realtimeStatsUri, startDate.getTime());
            ContentValues contentValues = new ContentValues();
            contentValues.put("rx_bytes", tetherStats.rxBytes);
            contentValues.put("rx_packets", tetherStats.rxPackets);
            contentValues.put("tx_bytes", tetherStats.txBytes);
            contentValues.put("tx_packets", tetherStats.txPackets);
            if (contentResolver.update(uri, contentValues, null, null) == 0) {
                contentValues.put("date", startDate.getTime());
                contentResolver.insert(realtimeStatsUri, contentValues);
            }
        }
    }

    /**
     * Writes date millis and then the rx and tx counters, in the order the Parcel constructor
     * reads them.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.date.getTime());
        parcel.writeLong(this.rxBytes);
        parcel.writeLong(this.rxPackets);
        parcel.writeLong(this.txBytes);
        parcel.writeLong(this.txPackets);
    }

}
