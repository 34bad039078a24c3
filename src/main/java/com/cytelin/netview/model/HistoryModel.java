/*
 * Pairs a Calendar time with a SensorData reading, and can be written to and rebuilt from an
 * Android Parcel. Equality and hash code depend only on the time, so two entries with the same
 * time but different readings count as equal, which decides what a ComparativeArrayList or a hash
 * set keeps. A static size value is shared by all instances and is set and read only through the
 * static methods.
 */
package com.cytelin.netview.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class HistoryModel extends BasicModel {
    private Calendar mTime;
    private SensorData mData;
    private static int mSize = 0;

    public HistoryModel(Calendar time, SensorData data) {
        this.mTime = time;
        this.mData = data;
    }

    private HistoryModel(Parcel in) {
        this.readFromParcel(in);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof HistoryModel)) {
            return false;
        }

        HistoryModel history = (HistoryModel) obj;
        // Compares times only; the readings are never consulted.
        return getTime().equals(history.getTime());
    }

    @Override
    public int hashCode() {
        return 589 + mTime.hashCode();
    }

    public SensorData getValue() {
        return mData;
    }

    public Calendar getTime() {
        return mTime;
    }

    public static void setSize(int size) {
        mSize = size;
    }

    public static int getSize() {
        return mSize;
    }

    @Override
    public String toString() {
        return "calendar=" + mTime.toString() + " " + mData.toString();
    }

    /*Parcelable implementation*/

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel: the time as a Serializable first, then the
        // reading.
        dest.writeSerializable(this.mTime);
        dest.writeParcelable(this.mData, flags);
    }

    private void readFromParcel(Parcel input) {
        this.mTime = (Calendar) input.readSerializable();
        // SensorData's class loader is needed so the nested Parcelable type can be resolved.
        this.mData = input.readParcelable(SensorData.class.getClassLoader());
    }

    public static final Parcelable.Creator<HistoryModel> CREATOR = new Parcelable.Creator<HistoryModel>() {
        @Override
        public HistoryModel createFromParcel(Parcel input) {
            return new HistoryModel(input);
        }

        @Override
        public HistoryModel[] newArray(int size) {
            return new HistoryModel[size];
        }
    };
}
