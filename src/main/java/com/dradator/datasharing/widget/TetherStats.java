/*
 * Counts connected devices per tethering interface, one slot per entry of TetherManager.ifaceTypes
 * in that array's order. Every loop here walks the same array, so both stored forms depend on its
 * length and order staying the same. The counts travel as a Parcel of ints or as a pipe-separated
 * string, and each is read back in the order it was written.
 */
package com.dradator.datasharing.widget;

import android.os.Parcel;
import android.os.Parcelable;

import com.dradator.datasharing.tether.TetherManager;

public class TetherStats implements Parcelable {

    /**
     * Slot i holds the count for TetherManager.ifaceTypes[i].
     */
    private final int[] counts = new int[TetherManager.ifaceTypes.length];

    public TetherStats() {
    }

    protected TetherStats(Parcel in) {
        for(int i = 0; i < TetherManager.ifaceTypes.length; i++) {
            counts[i]=in.readInt();
        }
    }

    /**
     * serialize() leaves a trailing "|" that split drops, so "3|0|1|" gives three fields; fewer
     * fields than ifaceTypes has, or a non-numeric field, throws.
     */
    public TetherStats(String serializedStats) {
        String[] stats = serializedStats.split("\\|");
        for(int i = 0; i < TetherManager.ifaceTypes.length; i++) {
            counts[i]=Integer.parseInt(stats[i]);
        }
    }

    /**
     * Unknown interface types are ignored here and read as 0 in getCount.
     */
    public void increment(int ifaceType) {
        for(int i = 0; i < TetherManager.ifaceTypes.length; i++) {
            if (TetherManager.ifaceTypes[i] == ifaceType) {
                counts[i]++;
                return;
            }
        }
    }

    public int getCount(int ifaceType) {
        for(int i = 0; i < TetherManager.ifaceTypes.length; i++) {
            if (TetherManager.ifaceTypes[i] == ifaceType) {
                return counts[i];
            }
        }
        return 0;
    }

    public String serialize() {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < TetherManager.ifaceTypes.length; i++) {
            sb.append(counts[i]).append("|");
        }
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        for(int i = 0; i < TetherManager.ifaceTypes.length; i++) {
            dest.writeInt(counts[i]);
        }
    }

    public static final Creator<TetherStats> CREATOR = new Creator<TetherStats>() {
        @Override
        public TetherStats createFromParcel(Parcel in) {
            return new TetherStats(in);
        }

        @Override
        public TetherStats[] newArray(int size) {
            return new TetherStats[size];
        }
    };
}
