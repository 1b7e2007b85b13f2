/*
 * Immutable snapshot of which tethering interfaces are active, stored as the single int mask
 * described on the class. It is parcelled as a version int followed by the mask. isAnyActive
 * checks only the three known bits, while equals, hashCode and getActiveInterfaces see the whole
 * mask. For example, mask 8 reports nothing active, yet it is not equal to mask 0.
 */
package com.dradator.datasharing.tether;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Interface bit mask: 1 is USB, 2 is Wi-Fi, 4 is Bluetooth. Other bits are kept and compared in
 * equals, but no accessor reports them.
 */
public class TetherStatus implements Parcelable {
    private final int activeInterfaces;

    protected TetherStatus(int ifaces) {
        activeInterfaces = ifaces;
    }

    public int getActiveInterfaces() {
        return activeInterfaces;
    }

    /**
     * For mask 3 (USB and Wi-Fi) this returns true. For mask 0 or 8 it returns false.
     */
    public boolean isAnyActive() {
        return isWifiActive() || isUsbActive() || isBluetoothActive();
    }

    public boolean isUsbActive() {
        return (activeInterfaces & 1) == 1;
    }

    public boolean isWifiActive() {
        return (activeInterfaces & 2) == 2;
    }

    public boolean isBluetoothActive() {
        return (activeInterfaces & 4) == 4;
    }

    /**
     * Reads in the same order writeToParcel writes. The version int is discarded.
     */
    protected TetherStatus(Parcel in) {
        in.readInt(); // Version
        activeInterfaces = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(1); // Version
        out.writeInt(activeInterfaces);
    }

    public static final Parcelable.Creator<TetherStatus> CREATOR =
            new Parcelable.Creator<TetherStatus>() {
                @Override
                public TetherStatus createFromParcel(Parcel in) {
                    return new TetherStatus(in);
                }

                @Override
                public TetherStatus[] newArray(int size) {
                    return new TetherStatus[size];
                }
            };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TetherStatus status = (TetherStatus) o;

        return activeInterfaces == status.activeInterfaces;

    }

    @Override
    public int hashCode() {
        // The mask itself serves as the hash, which is consistent with equals comparing only the
        // mask.
        return activeInterfaces;
    }

    @Override
    public String toString() {
        return "TetherStatus{" +
                "mActiveIFaces=" + activeInterfaces +
                '}';
    }
}
