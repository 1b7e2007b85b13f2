/*
 * Reads and writes per-client records for tethered devices through the client_stats content
 * provider, and carries one record across processes as a Parcelable. The query methods
 * (getConnected, getByMac, loadAll) build instances from cursor rows laid out in columns order.
 * The static writers update rows addressed by clientStatsUri plus the MAC. saveClient inserts a
 * row when its update matches nothing, while the other writers only touch rows that already exist.
 * Uptime is built up from last_seen: saveClient stamps last_seen, and markDisconnected and
 * updateUptime add the time elapsed since that stamp.
 */
package com.dradator.datasharing.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.dradator.datasharing.tether.TetherClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TetherClientStatsData
implements Parcelable {
    public static final Parcelable.Creator<TetherClientStatsData> CREATOR = new Parcelable.Creator<TetherClientStatsData>(){

        @Override
        public TetherClientStatsData createFromParcel(Parcel parcel) {
            return new TetherClientStatsData(parcel);
        }

        @Override
        public TetherClientStatsData[] newArray(int size) {
            return new TetherClientStatsData[size];
        }
    };
    /**
     * Projection used by every query here; the cursor constructor reads by index, so the order of
     * this array must match the order of reads there.
     */
    public static final String[] columns;
    public static final Uri clientStatsUri;
    public final String displayName;
    public final int iface;
    public final long lastSeen;
    public final String mac;
    public final long uptime;
    public final boolean connected;
    public final int deviceType;
    public final String hostname;
    public final String ip;
    public final boolean hidden;

    static {
        clientStatsUri = Uri.parse("content://com.dradator.datasharing/client_stats");
        columns = new String[]{"mac", "ip", "hostname", "display_name", "device_type", "iface", "uptime", "last_seen", "connected", "hide"};
    }

    /**
     * Expects a row the caller has already positioned, with columns in the columns order; the
     * connected and hide flags count as true only when exactly 1.
     */
    private TetherClientStatsData(Cursor cursor) {
        this.mac = cursor.getString(0);
        this.ip = cursor.getString(1);
        this.hostname = cursor.getString(2);
        this.displayName = cursor.getString(3);
        this.deviceType = cursor.getInt(4);
        this.iface = cursor.getInt(5);
        this.uptime = cursor.getLong(6);
        this.lastSeen = cursor.getLong(7);
        this.connected = cursor.getInt(8) == 1;
        this.hidden = cursor.getInt(9) == 1;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; hostname and displayName follow a
     * 1/0 presence flag, so a null value survives the round trip.
     */
    private TetherClientStatsData(Parcel parcel) {
        this.mac = parcel.readString();
        this.ip = parcel.readString();
        this.hostname = parcel.readInt() == 1 ? parcel.readString() : null;
        this.displayName = parcel.readInt() == 1 ? parcel.readString() : null;
        this.deviceType = parcel.readInt();
        this.iface = parcel.readInt();
        this.uptime = parcel.readLong();
        this.lastSeen = parcel.readLong();
        this.connected = parcel.readInt() == 1;
        this.hidden = parcel.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static List<TetherClientStatsData> getConnected(Context context) {
        ArrayList<TetherClientStatsData> clients = new ArrayList<TetherClientStatsData>();
        ContentResolver contentResolver = context.getContentResolver();
        String[] selectionArgs = new String[]{"1"};
        // The selection argument "1" matches rows stored as connected.
        Cursor cursor = contentResolver.query(clientStatsUri, columns, "connected = ?", selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        clients.add(new TetherClientStatsData(cursor));
                    } while (cursor.moveToNext());
                }
            } catch (Throwable throwable) {
                cursor.close();
                throw throwable;
            }
            cursor.close();
        }
        // Orders results by MAC with String.compareTo, which is lexicographic and case-sensitive.
        Collections.sort(clients, new Comparator<TetherClientStatsData>(){

            @Override
            public int compare(TetherClientStatsData lhs, TetherClientStatsData rhs) {
                return lhs.mac.compareTo(rhs.mac);
            }
        });
        return clients;
    }

    private static Uri buildUri(String mac) {
        return clientStatsUri.buildUpon().appendEncodedPath(mac).build();
    }

    /**
     * Returns the first matching row, or null when nothing matches or the query yields no cursor.
     */
    public static TetherClientStatsData getByMac(Context context, String mac) {
        TetherClientStatsData result = null;
        ContentResolver resolver = context.getContentResolver();
        String[] selectionArgs = new String[]{mac};
        Cursor cursor = resolver.query(clientStatsUri, columns, "mac = ?", selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = new TetherClientStatsData(cursor);
                }
            } catch (Throwable throwable) {
                cursor.close();
                throw throwable;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Same as getConnected without the connected filter, so hidden and disconnected clients are
     * included too.
     */
    public static List<TetherClientStatsData> loadAll(Context context) {
        ArrayList<TetherClientStatsData> clients = new ArrayList<TetherClientStatsData>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(clientStatsUri, columns, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        clients.add(new TetherClientStatsData(cursor));
                    } while (cursor.moveToNext());
                }
            } catch (Throwable throwable) {
                cursor.close();
                throw throwable;
            }
            cursor.close();
        }
        Collections.sort(clients, new Comparator<TetherClientStatsData>(){

            @Override
            public int compare(TetherClientStatsData lhs, TetherClientStatsData rhs) {
                return lhs.mac.compareTo(rhs.mac);
            }
        });
        return clients;
    }

    /**
     * Does nothing for an unknown MAC, because it needs the stored uptime and last_seen.
     */
    public static void markDisconnected(Context context, TetherClient tetherClient) {
        TetherClientStatsData stored = TetherClientStatsData.getByMac(context, tetherClient.macAddress);
        if (stored != null) {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = TetherClientStatsData.buildUri(tetherClient.macAddress);
            ContentValues contentValues = new ContentValues();
            contentValues.put("hostname", tetherClient.hostName);
            // Adds the time since last_seen to the stored uptime: uptime 60000, last_seen 1000000
            // and now 1030000 store 90000. last_seen itself is not changed here.
            contentValues.put("uptime", stored.uptime + (System.currentTimeMillis() - stored.lastSeen));
            contentValues.put("connected", 0);
            contentResolver.update(uri, contentValues, null, null);
        }
    }

    /**
     * Only updates; no row is created for a MAC that is not stored.
     */
    public static void hideClient(Context context, String mac) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = TetherClientStatsData.buildUri(mac);
        ContentValues contentValues = new ContentValues();
        contentValues.put("hide", 1);
        contentResolver.update(uri, contentValues, null, null);
    }

    /**
     * Upsert keyed by MAC: it updates first, and only when zero rows change does it insert with
     * mac and uptime 0. An existing row keeps its uptime and display_name, while hide is reset to
     * 0 and last_seen moves to now.
     */
    public static void saveClient(Context context, TetherClient tetherClient) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = TetherClientStatsData.buildUri(tetherClient.macAddress);
        ContentValues contentValues = new ContentValues();
        contentValues.put("ip", tetherClient.ipAddress);
        contentValues.put("hostname", tetherClient.hostName);
        contentValues.put("device_type", tetherClient.type);
        contentValues.put("iface", tetherClient.iface);
        contentValues.put("hide", 0);
        contentValues.put("last_seen", System.currentTimeMillis());
        contentValues.put("connected", 1);
        if (contentResolver.update(uri, contentValues, null, null) == 0) {
            contentValues.put("mac", tetherClient.macAddress);
            contentValues.put("uptime", 0);
            contentResolver.insert(clientStatsUri, contentValues);
        }
    }

    /**
     * Like hideClient, this affects only an existing row; a null displayName is stored as null.
     */
    public static void updateDisplayName(Context context, String mac, String displayName) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = TetherClientStatsData.buildUri(mac);
        ContentValues contentValues = new ContentValues();
        contentValues.put("display_name", displayName);
        contentResolver.update(uri, contentValues, null, null);
    }

    /**
     * Accumulates uptime the same way as markDisconnected, but connected stays as it is. last_seen
     * moves to now, so a later call measures only the time after this one.
     */
    public static void updateUptime(Context context, String mac) {
        TetherClientStatsData stored = TetherClientStatsData.getByMac(context, mac);
        if (stored != null) {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = TetherClientStatsData.buildUri(mac);
            long now = System.currentTimeMillis();
            ContentValues contentValues = new ContentValues();
            contentValues.put("uptime", stored.uptime + (now - stored.lastSeen));
            contentValues.put("last_seen", now);
            contentResolver.update(uri, contentValues, null, null);
        }
    }

    /**
     * The field order here is the contract that the Parcel constructor reads; mac and ip are
     * written without a presence flag, unlike hostname and displayName.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.mac);
        parcel.writeString(this.ip);
        parcel.writeInt(this.hostname != null ? 1 : 0);
        if (this.hostname != null) {
            parcel.writeString(this.hostname);
        }
        parcel.writeInt(this.displayName != null ? 1 : 0);
        if (this.displayName != null) {
            parcel.writeString(this.displayName);
        }
        parcel.writeInt(this.deviceType);
        parcel.writeInt(this.iface);
        parcel.writeLong(this.uptime);
        parcel.writeLong(this.lastSeen);
        parcel.writeInt(this.connected ? 1 : 0);
        parcel.writeInt(this.hidden ? 1 : 0);
    }

}
