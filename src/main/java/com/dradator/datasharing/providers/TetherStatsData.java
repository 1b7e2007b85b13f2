/*
 * Keeps one row of cumulative traffic counters per interface in the stats content provider, and
 * carries a row across processes as a Parcelable. getForIface reads an interface's counters and
 * falls back to zeros. saveStats overwrites those counters and inserts the row when the update
 * finds none.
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

public class TetherStatsData
implements Parcelable {
    public static final Parcelable.Creator<TetherStatsData> CREATOR = new Parcelable.Creator<TetherStatsData>(){

        @Override
        public TetherStatsData createFromParcel(Parcel parcel) {
            return new TetherStatsData(parcel);
        }

        @Override
        public TetherStatsData[] newArray(int size) {
            return new TetherStatsData[size];
        }
    };
    /**
     * Projection whose order the cursor constructor depends on.
     */
    public static final String[] columns;
    public static final Uri statsUri;
    public final int iface;
    public final long rxBytes;
    public final long rxPackets;
    public final long txBytes;
    public final long txPackets;

    static {
        statsUri = Uri.parse("content://com.dradator.datasharing/stats");
        columns = new String[]{"iface", "rx_bytes", "rx_packets", "tx_bytes", "tx_packets"};
    }

    /**
     * Zero counters for iface, returned by getForIface when nothing is stored.
     */
    private TetherStatsData(int iface) {
        this.iface = iface;
        this.rxBytes = 0;
        this.rxPackets = 0;
        this.txBytes = 0;
        this.txPackets = 0;
    }

    /**
     * Reads by position in columns order.
     */
    private TetherStatsData(Cursor cursor) {
        this.iface = cursor.getInt(0);
        this.rxBytes = cursor.getLong(1);
        this.rxPackets = cursor.getLong(2);
        this.txBytes = cursor.getLong(3);
        this.txPackets = cursor.getLong(4);
    }

    /**
     * Reads in the same order that writeToParcel writes.
     */
    private TetherStatsData(Parcel parcel) {
        this.iface = parcel.readInt();
        this.rxBytes = parcel.readLong();
        this.rxPackets = parcel.readLong();
        this.txBytes = parcel.readLong();
        this.txPackets = parcel.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Never returns null. Without a cursor or a matching row, it gives zero counters for iface. The
     * finally closes the cursor on the early return too.
     */
    public static TetherStatsData getForIface(Context context, int iface) {
        ContentResolver contentResolver = context.getContentResolver();
        String[] selectionArgs = new String[]{String.valueOf(iface)};
        // If several rows share iface, only the first one is used.
        Cursor cursor = contentResolver.query(statsUri, columns, "iface = ?", selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return new TetherStatsData(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return new TetherStatsData(iface);
    }

    public static void saveStats(Context context, int iface, TetherStats tetherStats) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(statsUri, iface);
        ContentValues contentValues = new ContentValues();
        contentValues.put("rx_bytes", tetherStats.rxBytes);
        contentValues.put("rx_packets", tetherStats.rxPackets);
        contentValues.put("tx_bytes", tetherStats.txBytes);
        contentValues.put("tx_packets", tetherStats.txPackets);
        // Update-then-insert: iface is added to the values only for the insert, since the update
        // already targets it through the URI.
        if (contentResolver.update(uri, contentValues, null, null) == 0) {
            contentValues.put("iface", iface);
            contentResolver.insert(statsUri, contentValues);
        }
    }

    /**
     * This field order is the contract that the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.iface);
        parcel.writeLong(this.rxBytes);
        parcel.writeLong(this.rxPackets);
        parcel.writeLong(this.txBytes);
        parcel.writeLong(this.txPackets);
    }

}
