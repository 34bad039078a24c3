/*
 * Holds one sensor reading as three strings: an alias, a value and a unit. Setters fill it in, and
 * Parcel support lets it pass between Android components. The value stays as text and is converted
 * to a float only when getDigitValue is called.
 */
package com.cytelin.netview.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SensorData extends BasicModel {
    private String mAlias;
    private String mValue;
    private String mUnit;

    public SensorData() {
    }

    /**
     * Reads the three strings in the same order writeToParcel writes them; changing one order
     * without the other swaps the fields.
     */
    protected SensorData(Parcel in) {
        this.mAlias = in.readString();
        this.mValue = in.readString();
        this.mUnit = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mAlias);
        dest.writeString(this.mValue);
        dest.writeString(this.mUnit);
    }

    @Override
    public int hashCode() {
        // Combines the fields with multiplier 31. Any null field throws a NullPointerException,
        // and the default constructor leaves all three fields null.
        int hash = 899 + mAlias.hashCode();
        hash = hash * 31 + mValue.hashCode();
        hash = hash * 31 + mUnit.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Alias=");
        stringBuilder.append(mAlias);
        stringBuilder.append(" value=");
        stringBuilder.append(mValue);
        stringBuilder.append(" unit=");
        stringBuilder.append(mUnit);
        return stringBuilder.toString();
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String alias) {
        this.mAlias = alias;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    public String getUnit() {
        return mUnit;
    }

    public void setUnit(String unit) {
        this.mUnit = unit;
    }

    public float getDigitValue() {
        // Throws NumberFormatException for non-numeric text such as an empty value, and
        // NullPointerException if the value was never set.
        return Float.parseFloat(mValue);
    }

    public static final Creator<SensorData> CREATOR = new Creator<SensorData>() {
        @Override
        public SensorData createFromParcel(Parcel in) {
            return new SensorData(in);
        }

        @Override
        public SensorData[] newArray(int size) {
            return new SensorData[size];
        }
    };
}
