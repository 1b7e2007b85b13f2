/*
 * Holds traffic counters (received and sent bytes and packets) keyed by an integer interface hash
 * and a subscription id, and moves them between a content provider table and Android parcels.
 * Reads go through queryByIface, which builds an instance from a cursor whose column order is
 * fixed by COLUMNS. Writes go through recordUsage, which updates the row addressed by the hash and
 * falls back to an insert. The Parcel and Cursor constructors and writeToParcel share one field
 * order, so a change to the fields has to be made in all of them together.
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

public class InterfaceStats implements Parcelable {
    public final int iface;
    public final int subId;
    public final long rxBytes;
    public final long rxPackets;
    public final long txBytes;
    public final long txPackets;

    public static final Uri STATS_URI = Uri.parse("content://com.dradator.datasharing/stats");

    private static final String COL_IFACE_HASH = "iface";

    private static final String COL_SUBID = "sub_id";

    private static final String COL_RX_BYTES = "rx_bytes";
    private static final String COL_RX_PACKETS = "rx_packets";

    private static final String COL_TX_BYTES = "tx_bytes";
    private static final String COL_TX_PACKETS = "tx_packets";

    /**
     * The Cursor constructor reads by position and depends on this order: index 0 is the hash, 1
     * the sub id, then rx bytes, rx packets, tx bytes and tx packets.
     */
    public static final String[] COLUMNS = new String[] {
            COL_IFACE_HASH,
            COL_SUBID,
            COL_RX_BYTES, COL_RX_PACKETS,
            COL_TX_BYTES, COL_TX_PACKETS
    };

    /**
     * Sets every counter to zero; queryByIface returns this when no row matches.
     */
    public InterfaceStats(int iface, int subId) {
        this(iface, subId, 0, 0, 0, 0);
    }

    public InterfaceStats(int iface, int subId, long rxBytes, long rxPackets, long txBytes,
            long txPackets) {
        this.iface = iface;
        this.subId = subId;
        this.rxBytes = rxBytes;
        this.rxPackets = rxPackets;
        this.txBytes = txBytes;
        this.txPackets = txPackets;
    }

    /**
     * Reads by index, so the cursor must come from a query using COLUMNS or a projection in the
     * same order.
     */
    private InterfaceStats(Cursor c) {
        iface = c.getInt(0);
        subId = c.getInt(1);
        rxBytes = c.getLong(2);
        rxPackets = c.getLong(3);
        txBytes = c.getLong(4);
        txPackets = c.getLong(5);
    }

    /**
     * Reads in the same order writeToParcel writes: two ints, then four longs.
     */
    private InterfaceStats(Parcel p) {
        this.iface = p.readInt();
        this.subId = p.readInt();
        this.rxBytes = p.readLong();
        this.rxPackets = p.readLong();
        this.txBytes = p.readLong();
        this.txPackets = p.readLong();
    }
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(iface);
        dest.writeInt(subId);
        dest.writeLong(rxBytes);
        dest.writeLong(rxPackets);
        dest.writeLong(txBytes);
        dest.writeLong(txPackets);
    }

    public static final Creator<InterfaceStats> CREATOR = new Creator<InterfaceStats>() {
        @Override
        public InterfaceStats createFromParcel(Parcel in) {
            return new InterfaceStats(in);
        }

        @Override
        public InterfaceStats[] newArray(int size) {
            return new InterfaceStats[size];
        }
    };

    /**
     * Matches on both the hash and the sub id and builds only from the first row. A missing cursor
     * or an empty result yields a zeroed instance instead of null, so callers always get an object
     * back.
     */
    public static InterfaceStats queryByIface(Context context, int hashValue,int subId) {
        final ContentResolver resolver = context.getContentResolver();
        final String selection = COL_IFACE_HASH + " = ? and " + COL_SUBID + " = ?";
        final String[] selectionArgs = new String[] {
                String.valueOf(hashValue), String.valueOf(subId)
        };
        
        Cursor cursor = resolver.query(STATS_URI, COLUMNS, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return new InterfaceStats(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return new InterfaceStats(hashValue, subId);
    }

    public static void recordUsage(Context context, int hashValue, int subId, TetherStats delta) {
        final ContentResolver resolver = context.getContentResolver();
        // The row is addressed by appending the hash as its id, while sub_id is only written as a
        // value. The delta's counters are written as given, without reading the current row first.
        final Uri targetUri = ContentUris.withAppendedId(STATS_URI, hashValue);
        final ContentValues values = new ContentValues();
        values.put(COL_SUBID, subId);
        values.put(COL_RX_BYTES, delta.rxBytes);
        values.put(COL_RX_PACKETS, delta.rxPackets);
        values.put(COL_TX_BYTES, delta.txBytes);
        values.put(COL_TX_PACKETS, delta.txPackets);

        // When no row was updated, the hash column is added so that queryByIface can find the
        // inserted row later.
        if (resolver.update(targetUri, values, null, null) == 0) {
            values.put(COL_IFACE_HASH, hashValue);
            resolver.insert(STATS_URI, values);
        }
    }

    /**
     * With no selection, every row under STATS_URI is removed.
     */
    public static void deleteAll(Context context) {
        final ContentResolver resolver = context.getContentResolver();
        resolver.delete(STATS_URI, null, null);
    }
}
