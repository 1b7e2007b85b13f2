/*
 * Holds three TetherStats values for session, day and cycle and carries them across a Parcel. The
 * public constructors build new TetherStats objects from the given ones or create empty ones,
 * while the Parcel constructor keeps the objects it reads as they are. writeToParcel and the
 * Parcel constructor must agree on a leading int followed by session, day and cycle in that order.
 * equals and hashCode compare those same three fields, treating null as equal to null.
 */
package com.dradator.datasharing.tether;

import android.os.Parcel;
import android.os.Parcelable;

public class TetherAggregatedStats implements Parcelable {
    public static final Creator<TetherAggregatedStats> CREATOR = new AggregatedStatsCreator();
    public final TetherStats cycle;
    public final TetherStats day;
    public final TetherStats session;

    static class AggregatedStatsCreator implements Creator<TetherAggregatedStats> {
        AggregatedStatsCreator() {
        }

        public TetherAggregatedStats createFromParcel(Parcel in) {
            return new TetherAggregatedStats(in);
        }

        public TetherAggregatedStats[] newArray(int size) {
            return new TetherAggregatedStats[size];
        }
    }

    public TetherAggregatedStats(TetherAggregatedStats s) {
        // Delegates to the three-argument constructor, so the new object gets its own TetherStats
        // instances rather than sharing those of s.
        this(s.session, s.day, s.cycle);
    }

    public TetherAggregatedStats(TetherStats session, TetherStats day, TetherStats cycle) {
        this.session = new TetherStats(session);
        this.day = new TetherStats(day);
        this.cycle = new TetherStats(cycle);
    }

    public TetherAggregatedStats() {
        this.session = new TetherStats();
        this.day = new TetherStats();
        this.cycle = new TetherStats();
    }

    public String toString() {
        return "TetherAggregatedStats{mSession=" + this.session + ", mDay=" + this.day + ", mCycle=" + this.cycle + '}';
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads this leading 1 and discards it; removing it on only one
        // side shifts every later read.
        dest.writeInt(1);
        dest.writeParcelable(this.session, flags);
        dest.writeParcelable(this.day, flags);
        dest.writeParcelable(this.cycle, flags);
    }

    public TetherAggregatedStats(Parcel in) {
        in.readInt();
        // Uses this class's loader so readParcelable can resolve the nested TetherStats objects.
        ClassLoader loader = TetherAggregatedStats.class.getClassLoader();
        this.session = in.readParcelable(loader);
        this.day = in.readParcelable(loader);
        this.cycle = in.readParcelable(loader);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TetherAggregatedStats that = (TetherAggregatedStats) o;
        if (this.session != null ? this.session.equals(that.session) : that.session == null) {
            if (this.day != null ? this.day.equals(that.day) : that.day == null) {
                if (this.cycle != null) {
                    if (this.cycle.equals(that.cycle)) {
                        return true;
                    }
                } else if (that.cycle == null) {
                    return true;
                }
            }
        }
        return false;
    }

    public int hashCode() {
        int result;
        int dayHash = 0;
        if (this.session != null) {
            result = this.session.hashCode();
        } else {
            result = 0;
        }
        result *= 31;
        if (this.day != null) {
            dayHash = this.day.hashCode();
        }
        // Standard 31-multiplier combination with 0 for a null field; for hashes 2, 3 and 5 it
        // gives (2*31+3)*31+5 = 2020.
        return (result + dayHash) * 31 + (this.cycle != null ? this.cycle.hashCode() : 0);
    }
}
