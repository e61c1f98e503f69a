/*
 * Carries six strings through a Parcel: writeToParcel writes them in a fixed order, and the
 * private Parcel constructor, reached through CREATOR, reads them back in that same order. New
 * instances come only from Builder, whose setters fill one instance that build returns.
 */
package com.appsflyer.referrerSender.data;

import android.os.Parcel;
import android.os.Parcelable;

public class WhiteListData implements Parcelable {
    private String afarp;
    private String authTkt;
    private String androidId;
    private String advertisingId;
    private String deviceName;
    private String email;

    /**
     * Constructor for Builder; every field starts null.
     */
    private WhiteListData() {

    }

    private WhiteListData(Parcel parcel) {
        // Reads must follow writeToParcel's order field for field, so adding a field means adding
        // it at the same place in both methods.
        this.afarp         = parcel.readString();
        this.authTkt       = parcel.readString();
        this.androidId     = parcel.readString();
        this.advertisingId = parcel.readString();
        this.deviceName    = parcel.readString();
        this.email         = parcel.readString();
    }

    public String getAfarp() {
        return afarp;
    }

    public String getAuthTkt() {
        return authTkt;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public int describeContents() {
        // 0 means there are no file descriptors among the contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(afarp);
        parcel.writeString(authTkt);
        parcel.writeString(androidId);
        parcel.writeString(advertisingId);
        parcel.writeString(deviceName);
        parcel.writeString(email);
    }

    /**
     * Android's unparcelling looks up this public static field by the name CREATOR; newArray
     * serves typed arrays.
     */
    public static final Creator<WhiteListData> CREATOR = new Creator<WhiteListData>() {
        @Override
        public WhiteListData createFromParcel(final Parcel parcel) {
            return new WhiteListData(parcel);
        }

        @Override
        public WhiteListData[] newArray(final int size) {
            return new WhiteListData[size];
        }
    };

    public static class Builder {
        /**
         * build returns this same object, not a copy, so setters called after build still change
         * it.
         */
        private final WhiteListData data = new WhiteListData();

        public Builder setAfarp(String afarp) {
            data.afarp = afarp;
            return this;
        }

        public Builder setAuthTkt(String authTkt) {
            data.authTkt = authTkt;
            return this;
        }

        public Builder setAndroidId(String androidId) {
            data.androidId = androidId;
            return this;
        }

        public Builder setAdvertisingId(String advertisingId) {
            data.advertisingId = advertisingId;
            return this;
        }

        public Builder setDeviceName(String deviceName) {
            data.deviceName = deviceName;
            return this;
        }

        public Builder setEmail(String email) {
            data.email = email;
            return this;
        }

        public WhiteListData build() {
            return data;
        }
    }
}
