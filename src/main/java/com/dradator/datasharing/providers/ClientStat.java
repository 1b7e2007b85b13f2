/*
 * Reads and writes per-device rows of a content provider table at CONTENT_URI, each row keyed by a
 * MAC address, and carries one row as an immutable Parcelable value. Queries build instances
 * through the cursor constructor, which reads columns by position, so PROJECTION's order must
 * match it. Writes address one row by appending the MAC to the URI. upsert tries an update first
 * and inserts only when nothing matched. Uptime is a running total: markDisconnected and
 * updateUptime each add the time since last_seen to it, and upsert resets last_seen to now.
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

public class ClientStat implements Parcelable {

    public static final Uri CONTENT_URI = Uri.parse("content://com.dradator.datasharing/client_stats");
    /**
     * The cursor constructor reads these by index, 0 being mac and 10 being hide, so reordering or
     * inserting a column shifts every field it reads.
     */
    public static final String[] PROJECTION = new String[]{
            "mac", "ip", "hostname", "display_name", "device_type", "iface", "sub_id", "uptime", "last_seen", "connected", "hide"
    };
    /**
     * Rebuilds instances through the private parcel constructor, which must read fields in the
     * order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<ClientStat> CREATOR = new Parcelable.Creator<ClientStat>() {
        @Override
        public ClientStat createFromParcel(Parcel source) {
            return new ClientStat(source);
        }

        @Override
        public ClientStat[] newArray(int size) {
            return new ClientStat[size];
        }
    };
    public final String mac;
    public final String ip;
    public final String hostname;
    public final String displayName;
    public final int deviceType;
    public final int iface;
    public final int subId;
    public final long uptime;
    public final long lastSeen;
    public final boolean connected;
    public final boolean hidden;

    /**
     * hostname and displayName are each preceded by an int flag: 1 means a string follows, and any
     * other value gives null with nothing further read.
     */
    private ClientStat(Parcel source) {
        mac = source.readString();
        ip = source.readString();
        hostname = source.readInt() == 1 ? source.readString() : null;
        displayName = source.readInt() == 1 ? source.readString() : null;
        deviceType = source.readInt();
        iface = source.readInt();
        subId = source.readInt();
        uptime = source.readLong();
        lastSeen = source.readLong();
        connected = source.readInt() == 1;
        hidden = source.readInt() == 1;
    }

    /**
     * The cursor must come from a query using PROJECTION and already sit on a row. An integer 1 in
     * connected or hide maps to true, and any other value to false.
     */
    private ClientStat(Cursor cursor) {
        this.mac = cursor.getString(0);
        this.ip = cursor.getString(1);
        this.hostname = cursor.getString(2);
        this.displayName = cursor.getString(3);
        this.deviceType = cursor.getInt(4);
        this.iface = cursor.getInt(5);
        this.subId = cursor.getInt(6);
        this.uptime = cursor.getLong(7);
        this.lastSeen = cursor.getLong(8);
        this.connected = cursor.getInt(9) == 1;
        this.hidden = cursor.getInt(10) == 1;
    }

    /**
     * The cursor is closed in a finally block even if building a row throws. A null cursor yields
     * an empty list, which is still sorted and returned.
     */
    public static List<ClientStat> getAll(Context context) {
        List<ClientStat> stats = new ArrayList<ClientStat>();

        Cursor cursor = context.getContentResolver().query(CONTENT_URI, PROJECTION, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        stats.add(new ClientStat(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        // String.compareTo on mac is case-sensitive, so uppercase letters sort before lowercase
        // ones.
        Collections.sort(stats, new Comparator<ClientStat>() {
            @Override
            public int compare(ClientStat lhs, ClientStat rhs) {
                return lhs.mac.compareTo(rhs.mac);
            }
        });

        return stats;
    }

    /**
     * Returns the first row whose mac equals the argument, or null when nothing matches or no
     * cursor comes back. The MAC is bound as a selection argument.
     */
    public static ClientStat getByMac(Context context, String mac) {
        ClientStat stat = null;

        ContentResolver resolver = context.getContentResolver();
        String[] whereArgs = new String[]{mac};

        Cursor cursor = resolver.query(CONTENT_URI, PROJECTION, "mac = ?", whereArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst())
                    stat = new ClientStat(cursor);
            } finally {
                cursor.close();
            }
        }

        return stat;
    }

    /**
     * Follows the same load, close and sort path as getAll, restricted to rows with connected = 1.
     */
    public static List<ClientStat> getConnected(Context context) {
        List<ClientStat> stats = new ArrayList<ClientStat>();

        ContentResolver resolver = context.getContentResolver();
        String[] whereArgs = new String[]{"1"};

        Cursor cursor = resolver.query(CONTENT_URI, PROJECTION, "connected = ?", whereArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        stats.add(new ClientStat(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        Collections.sort(stats, new Comparator<ClientStat>() {
            @Override
            public int compare(ClientStat lhs, ClientStat rhs) {
                return lhs.mac.compareTo(rhs.mac);
            }
        });

        return stats;
    }

    /**
     * Marks the device connected, unhidden and seen now. Only when the update reports zero rows
     * changed are mac and an uptime of 0 added and a new row inserted, so an existing row keeps
     * its accumulated uptime.
     */
    public static void upsert(Context context, TetherClient client) {
        ContentResolver resolver = context.getContentResolver();

        Uri uri = CONTENT_URI.buildUpon().appendEncodedPath(client.getMacAddress()).build();

        ContentValues values = new ContentValues();
        values.put("ip", client.getIpAddress());
        values.put("hostname", client.getHostName());
        values.put("device_type", client.getType());
        values.put("iface", client.getIface());
        values.put("sub_id", client.getSubId());
        values.put("hide", 0);
        values.put("last_seen", System.currentTimeMillis());
        values.put("connected", 1);

        int count = resolver.update(uri, values, null, null);

        if (count == 0) {
            values.put("mac", client.getMacAddress());
            values.put("uptime", 0);

            resolver.insert(CONTENT_URI, values);
        }
    }

    /**
     * Adds now minus last_seen to uptime and clears connected. Example: uptime 60000, last_seen
     * 1000 ms ago, new uptime 61000. Does nothing when no row exists for the MAC.
     */
    public static void markDisconnected(Context context, TetherClient client) {
        ClientStat stat = getByMac(context, client.getMacAddress());

        if (stat != null) {
            ContentResolver resolver = context.getContentResolver();

            Uri uri = buildUri(client.getMacAddress());

            ContentValues values = new ContentValues();
            values.put("hostname", client.getHostName());
            values.put("uptime", stat.uptime + (System.currentTimeMillis() - stat.lastSeen));
            values.put("connected", 0);

            resolver.update(uri, values, null, null);
        }
    }

    /**
     * Changes only display_name of the row addressed by the MAC. This method never inserts.
     */
    public static void setDisplayName(Context context, String mac, String displayName) {
        ContentResolver resolver = context.getContentResolver();

        Uri uri = buildUri(mac);

        ContentValues values = new ContentValues();
        values.put("display_name", displayName);

        resolver.update(uri, values, null, null);
    }

    public static void setHidden(Context context, String mac, boolean hidden) {
        ContentResolver resolver = context.getContentResolver();

        Uri uri = buildUri(mac);

        ContentValues values = new ContentValues();
        // Stored as 1 or 0 to match the hide == 1 test in the cursor constructor.
        values.put("hide", hidden ? 1 : 0);

        resolver.update(uri, values, null, null);
    }

    /**
     * Applies the same accumulation as markDisconnected but leaves hostname and the connected flag
     * unchanged. last_seen moves to now, so the next call counts only the time after this one.
     */
    public static void updateUptime(Context context, String mac) {
        ClientStat stat = getByMac(context, mac);

        if (stat != null) {
            ContentResolver resolver = context.getContentResolver();

            Uri uri = buildUri(mac);

            long now = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("uptime", stat.uptime + (now - stat.lastSeen));
            values.put("last_seen", now);

            resolver.update(uri, values, null, null);
        }
    }

    private static Uri buildUri(String mac) {
        // The MAC goes in as an already-encoded path segment, so it is not percent-encoded.
        return CONTENT_URI.buildUpon().appendEncodedPath(mac).build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the parcel constructor. Nullable strings get a 0/1 presence flag
        // first.
        dest.writeString(mac);
        dest.writeString(ip);
        dest.writeInt(hostname == null ? 0 : 1);
        if (hostname != null)
            dest.writeString(hostname);
        dest.writeInt(displayName == null ? 0 : 1);
        if (displayName != null)
            dest.writeString(displayName);
        dest.writeInt(deviceType);
        dest.writeInt(iface);
        dest.writeInt(subId);
        dest.writeLong(uptime);
        dest.writeLong(lastSeen);
        dest.writeInt(connected ? 1 : 0);
        dest.writeInt(hidden ? 1 : 0);
    }
}
