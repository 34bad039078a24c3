/*
 * Bundles a station's StationInfo with a list of its SensorData readings so they can pass through
 * an Android Parcel together. It is only constructed from a Parcel, and it exposes the readings by
 * count and by index.
 */
package com.cytelin.netview.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class StationData implements Parcelable {
    private StationInfo mStationInfo;
    private List<SensorData> mSensorData = new ArrayList<>();

    protected StationData(Parcel in) {
        this.mStationInfo = in.readParcelable(StationInfo.class.getClassLoader());
        // readList appends into the empty list created by the field initializer, using
        // SensorData's class loader to rebuild each element.
        in.readList(mSensorData, SensorData.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.mStationInfo, flags);
        dest.writeList(this.mSensorData);
    }

    public int size() {
        return this.mSensorData.size();
    }

    public SensorData getItem(int position) {
        return this.mSensorData.get(position);
    }

    public static final Parcelable.Creator<StationData> CREATOR = new Creator<StationData>() {
        @Override
        public StationData createFromParcel(Parcel source) {
            return new StationData(source);
        }

        @Override
        public StationData[] newArray(int size) {
            return new StationData[size];
        }
    };
}
