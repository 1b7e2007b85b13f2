/*
 * Describes one device connected through tethering, built either from a ClientStat record or from
 * a Parcel. The ClientStat constructor turns its lastSeen timestamp into a Date and an elapsed
 * time, and copies subId. The Parcel constructor reads back the fields writeToParcel writes, in
 * the same order. Identity rests on the MAC address alone: equals and hashCode ignore every other
 * field, so two entries for the same MAC with different IPs or names count as the same client.
 */
package com.dradator.datasharing.tether;

import android.os.Parcel;
import android.os.Parcelable;

import com.dradator.datasharing.providers.ClientStat;

import java.util.Date;

public class TetherClient implements Parcelable {
    public static final Creator<TetherClient> CREATOR = new ClientCreator();
    public final String displayName;
    public final String hostName;
    public final int iface;
    public final String ipAddress;
    public final Date lastSeen;
    public final String macAddress;
    /**
     * No getter exposes this value; it only appears in toString and the parcel.
     */
    private final long uptime;
    public final int type;
    public int subId;

    static class ClientCreator implements Creator<TetherClient> {
        ClientCreator() {
        }

        public TetherClient createFromParcel(Parcel in) {
            return new TetherClient(in);
        }

        public TetherClient[] newArray(int size) {
            return new TetherClient[size];
        }
    }

    protected TetherClient(String ipAddress, String macAddress, int iface, String hostName, String displayName, long uptime, Date lastSeen, int type) {
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
        this.iface = iface;
        this.hostName = hostName;
        this.displayName = displayName;
        this.uptime = uptime;
        this.lastSeen = lastSeen;
        this.type = type;
    }

    public TetherClient(ClientStat s) {
        this.ipAddress = s.ip;
        this.macAddress = s.mac;
        this.iface = s.iface;
        this.hostName = s.hostname;
        this.displayName = s.displayName;
        // Milliseconds elapsed since lastSeen at construction time: a current time of 10000 and a
        // lastSeen of 4000 give 6000. The field is final, so it is not updated later.
        this.uptime = System.currentTimeMillis() - s.lastSeen;
        this.lastSeen = new Date(s.lastSeen);
        this.type = s.deviceType;
        this.subId = s.subId;
    }

    public String getMacAddress() {
        return this.macAddress;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public String getHostName() {
        return this.hostName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public int getType() {
        return this.type;
    }

    public int getIface() {
        return this.iface;
    }

    public int getSubId() {
        return this.subId;
    }

    public Date getLastSeen() {
        return this.lastSeen;
    }

    public String toString() {
        return "TetherClient{mIpAddress='" + this.ipAddress + '\'' + ", mMacAddress='" + this.macAddress + '\'' + ", mIFace=" + this.iface + ", mHostName='" + this.hostName + '\'' + ", mDisplayName='" + this.displayName + '\'' + ", mUptime=" + this.uptime + ", mLastSeen=" + this.lastSeen + ", mType=" + this.type + '}';
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Leading marker that the Parcel constructor reads and discards, keeping the field order
        // aligned on both sides.
        dest.writeInt(1);
        dest.writeString(this.ipAddress);
        dest.writeString(this.macAddress);
        dest.writeInt(this.iface);
        // The 1/0 flag tells the reader whether a string follows, so a null name writes nothing
        // after the flag.
        dest.writeInt(this.hostName != null ? 1 : 0);
        if (this.hostName != null) {
            dest.writeString(this.hostName);
        }
        dest.writeInt(this.displayName != null ? 1 : 0);
        if (this.displayName != null) {
            dest.writeString(this.displayName);
        }
        dest.writeLong(this.uptime);
        // lastSeen must be non-null here; it travels as epoch milliseconds and is rebuilt into a
        // Date on read.
        dest.writeLong(this.lastSeen.getTime());
        dest.writeInt(this.type);
    }

    protected TetherClient(Parcel in) {
        in.readInt();
        this.ipAddress = in.readString();
        this.macAddress = in.readString();
        this.iface = in.readInt();
        // Must mirror the presence flags written in writeToParcel; a 0 flag leaves the name null
        // without consuming a string.
        if (in.readInt() != 0) {
            this.hostName = in.readString();
        } else {
            this.hostName = null;
        }
        if (in.readInt() != 0) {
            this.displayName = in.readString();
        } else {
            this.displayName = null;
        }
        this.uptime = in.readLong();
        this.lastSeen = new Date(in.readLong());
        this.type = in.readInt();
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TetherClient client = (TetherClient) o;
        // Two clients with null MAC addresses are equal, which matches the 0 hash below.
        if (this.macAddress != null) {
            return this.macAddress.equals(client.macAddress);
        }
        return client.macAddress == null;
    }

    public int hashCode() {
        return this.macAddress != null ? this.macAddress.hashCode() : 0;
    }
}
