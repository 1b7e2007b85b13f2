/*
 * Holds running totals of tethered traffic (bytes and packets received and sent) plus the total
 * active time, and carries them between processes as a Parcelable. Totals grow through add or
 * addStats. Neither of these touches totalTime. The parcel layout is a version int, then
 * totalTime, then the four counters in a fixed order, and the Parcel constructor must read them in
 * that same order. equals and hashCode cover all five values, while isEmpty looks only at the four
 * counters.
 */
package com.dradator.datasharing.tether;

import android.os.Parcel;
import android.os.Parcelable;

public class TetherStats implements Parcelable {
    /**
     * Total time tethering has been active; -1 until set.
     */
    public long totalTime = -1;

    /**
     * Tethered data.
     */
    public long rxBytes, rxPackets, txBytes, txPackets;

    /**
     * All counters start at zero and totalTime keeps its -1 default, so the result reports isEmpty
     * as true.
     */
    protected TetherStats() {
        this(0, 0, 0, 0);
    }

    /**
     * The four-counter constructor leaves totalTime at -1, so it has to be copied separately here.
     */
    protected TetherStats(TetherStats copy) {
        this(copy.rxBytes, copy.rxPackets, copy.txBytes, copy.txPackets);
        this.totalTime = copy.totalTime;
    }

    protected TetherStats(long rxBytes, long rxPackets, long txBytes, long txPackets) {
        this.rxBytes = rxBytes;
        this.rxPackets = rxPackets;
        this.txBytes = txBytes;
        this.txPackets = txPackets;
    }

    /**
     * Reads in the exact order writeToParcel writes. The version int is read and discarded, so any
     * layout change must update both sides together.
     */
    protected TetherStats(Parcel in) {
        in.readInt(); // Version
        this.totalTime = in.readLong();
        this.rxBytes = in.readLong();
        this.rxPackets = in.readLong();
        this.txBytes = in.readLong();
        this.txPackets = in.readLong();
    }

    /**
     * Adds deltas to the existing counters and leaves totalTime unchanged.
     */
    public void add(long rxBytes, long rxPackets, long txBytes, long txPackets) {
        this.rxBytes += rxBytes;
        this.rxPackets += rxPackets;
        this.txBytes += txBytes;
        this.txPackets += txPackets;
    }

    /**
     * Sums only the four counters. The other instance's totalTime is not added.
     */
    public void addStats(TetherStats other) {
        this.rxBytes += other.rxBytes;
        this.rxPackets += other.rxPackets;
        this.txBytes += other.txBytes;
        this.txPackets += other.txPackets;
    }

    /**
     * Ignores totalTime, so a zero-traffic instance with a set time still counts as empty.
     */
    public boolean isEmpty() {
        return rxBytes == 0 && txBytes == 0 && rxPackets == 0 && txPackets == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The version marker is written first and skipped by the reading constructor.
        out.writeInt(1); // Version
        out.writeLong(this.totalTime);
        out.writeLong(this.rxBytes);
        out.writeLong(this.rxPackets);
        out.writeLong(this.txBytes);
        out.writeLong(this.txPackets);
    }

    public static final Parcelable.Creator<TetherStats> CREATOR
            = new Parcelable.Creator<TetherStats>() {

        @Override
        public TetherStats createFromParcel(Parcel in) {
            return new TetherStats(in);
        }

        @Override
        public TetherStats[] newArray(int size) {
            return new TetherStats[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TetherStats that = (TetherStats) o;

        if (totalTime != that.totalTime) return false;
        if (rxBytes != that.rxBytes) return false;
        if (rxPackets != that.rxPackets) return false;
        if (txBytes != that.txBytes) return false;
        return txPackets == that.txPackets;

    }

    @Override
    public int hashCode() {
        // Folds each long by XOR-ing its high and low 32 bits, then combines the fields with the
        // usual multiplier of 31.
        int result = (int) (totalTime ^ (totalTime >>> 32));
        result = 31 * result + (int) (rxBytes ^ (rxBytes >>> 32));
        result = 31 * result + (int) (rxPackets ^ (rxPackets >>> 32));
        result = 31 * result + (int) (txBytes ^ (txBytes >>> 32));
        result = 31 * result + (int) (txPackets ^ (txPackets >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "TetherStats{" +
                "mTotalTime=" + totalTime +
                ", mRxBytes=" + rxBytes +
                ", mRxPackets=" + rxPackets +
                ", mTxBytes=" + txBytes +
                ", mTxPackets=" + txPackets +
                '}';
    }


}
