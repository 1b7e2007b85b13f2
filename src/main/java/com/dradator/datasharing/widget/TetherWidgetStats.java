/*
 * Keeps one hit count per entry of TetherManager.ifaceTypes and moves the counts through a Parcel
 * or a pipe-separated string. Every constructor sizes counts from ifaceTypes, and increment and
 * getCount find an interface type's slot by a linear search. The counts therefore only line up
 * while ifaceTypes keeps the same order and length between writing and reading.
 */
package com.dradator.datasharing.widget;

import android.os.Parcel;
import android.os.Parcelable;

import com.dradator.datasharing.tether.TetherManager;

public class TetherWidgetStats implements Parcelable {
    public static final Creator<TetherWidgetStats> CREATOR = new WidgetStatsCreator();
    /**
     * counts[i] belongs to TetherManager.ifaceTypes[i]. The array length always equals the number of
     * slots.
     */
    public final int[] counts;

    static class WidgetStatsCreator implements Creator<TetherWidgetStats> {
        WidgetStatsCreator() {
        }

        public TetherWidgetStats createFromParcel(Parcel source) {
            return new TetherWidgetStats(source);
        }

        public TetherWidgetStats[] newArray(int size) {
            return new TetherWidgetStats[size];
        }
    }

    public int describeContents() {
        return 0;
    }

    public TetherWidgetStats() {
        this.counts = new int[TetherManager.ifaceTypes.length];
    }

    /**
     * Reads exactly one int per slot with no length prefix, mirroring writeToParcel.
     */
    protected TetherWidgetStats(Parcel in) {
        this.counts = new int[TetherManager.ifaceTypes.length];
        for (int i = 0; i < this.counts.length; i++) {
            this.counts[i] = in.readInt();
        }
    }

    public TetherWidgetStats(String data) {
        this.counts = new int[TetherManager.ifaceTypes.length];
        // The pipe is escaped because split takes a regex. With three slots, "3|0|2" yields {3, 0,
        // 2}; extra fields are ignored, and too few fields or a non-number throws.
        String[] points = data.split("\\|");
        for (int i = 0; i < this.counts.length; i++) {
            this.counts[i] = Integer.parseInt(points[i]);
        }
    }

    /**
     * A type not in TetherManager.ifaceTypes is ignored. Only the first matching index is
     * incremented.
     */
    public final void increment(int ifaceType) {
        for (int i = 0; i < TetherManager.ifaceTypes.length; i++) {
            if (TetherManager.ifaceTypes[i] == ifaceType) {
                this.counts[i]++;
                return;
            }
        }
    }

    public final int getCount(int ifaceType) {
        for (int i = 0; i < TetherManager.ifaceTypes.length; i++) {
            if (TetherManager.ifaceTypes[i] == ifaceType) {
                return this.counts[i];
            }
        }
        // An unknown interface type reads as 0, the same as a known one with no hits.
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Values go out in slot order, the same order in which the Parcel constructor assigns them
        // back.
        for (int count : this.counts) {
            dest.writeInt(count);
        }
    }
}
