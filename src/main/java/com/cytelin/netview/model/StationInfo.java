/*
 * Describes a station by its ID, device ID, display name and logger name, plus a reference flag,
 * and can be passed through an Android Parcel. Identity is the station ID alone, because equals
 * and hashCode ignore every other field. refreshStationName can replace the display name from
 * SharedPreferences entries keyed by station ID. toString returns that name, so anything that
 * renders the object as text shows the current name.
 */
package com.cytelin.netview.model;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

public class StationInfo extends BasicModel {
    private String stationID;
    private String deviceID;
    private String stationName;
    private String loggerName;
    private boolean mReference;

    public StationInfo(String stationId, String deviceId, String stationName, String loggerName) {
        this.stationID = stationId;
        this.deviceID = deviceId;
        this.stationName = stationName;
        this.loggerName = loggerName;
    }

    private StationInfo(Parcel in) {
        this.readFromParcel(in);
    }

    public String getStationName() {
        return stationName;
    }

    public String getStationId() {
        return stationID;
    }

    public String getDeviceId() {
        return deviceID;
    }

    public void refreshStationName(SharedPreferences preferences) {
        // Overrides only when the key exists, so a missing entry keeps the current name, and null
        // preferences leave the object unchanged.
        if ((preferences != null) && (preferences.contains(stationID))) {
            this.stationName = preferences.getString(stationID, null);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof StationInfo)) {
            return false;
        }

        StationInfo stationInfo = (StationInfo) obj;
        return stationID.equals(stationInfo.getStationId());
    }

    @Override
    public int hashCode() {
        // Consistent with equals because both use only stationID.
        return 589 + stationID.hashCode();
    }

    @Override
    public String toString() {
        return stationName;
    }

    /*Parcelable implementation*/

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.stationID);
        dest.writeString(this.deviceID);
        dest.writeString(this.stationName);
        dest.writeString(this.loggerName);
        // The flag travels as one byte, 1 or 0, which readFromParcel reads back with readByte. The
        // string order must match that method as well.
        dest.writeByte((byte) (mReference ? 1 : 0));
    }

    private void readFromParcel(Parcel input) {
        this.stationID = input.readString();
        this.deviceID = input.readString();
        this.stationName = input.readString();
        this.loggerName = input.readString();
        // Any nonzero byte reads as true.
        this.mReference = input.readByte() != 0;
    }

    public static final Parcelable.Creator<StationInfo> CREATOR = new Parcelable.Creator<StationInfo>() {
        @Override
        public StationInfo createFromParcel(Parcel input) {
            return new StationInfo(input);
        }

        @Override
        public StationInfo[] newArray(int size) {
            return new StationInfo[size];
        }
    };

    public boolean isReference() {
        return mReference;
    }

    public void setReference(boolean reference) {
        mReference = reference;
    }
}
