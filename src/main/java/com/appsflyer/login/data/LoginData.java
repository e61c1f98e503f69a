/*
 * Holds four nullable login strings (afarp, authTkt, AWSELB, email) and carries them between
 * Android components as a Parcelable. Setters return this so calls can be chained. writeToParcel
 * and the private Parcel constructor must keep the same field order, and invalid() reports whether
 * the two required values are present.
 */
package com.appsflyer.login.data;

import android.os.Parcel;
import android.os.Parcelable;

public class LoginData implements Parcelable {
    private String afarp;
    private String authTkt;
    private String AWSELB;
    private String email;

    public LoginData() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding or reordering a
     * field on one side only shifts every later value.
     */
    private LoginData(Parcel parcel) {
        this.afarp     = parcel.readString();
        this.authTkt   = parcel.readString();
        this.AWSELB    = parcel.readString();
        this.email     = parcel.readString();
    }

    public String getAfarp() {
        return afarp;
    }

    public LoginData setAfarp(String afarp) {
        this.afarp = afarp;
        return this;
    }

    public String getAuthTkt() {
        return authTkt;
    }

    public LoginData setAuthTkt(String authTkt) {
        this.authTkt = authTkt;
        return this;
    }

    public String getAWSELB() {
        return AWSELB;
    }

    public LoginData setAWSELB(String AWSELB) {
        this.AWSELB = AWSELB;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public LoginData setEmail(String email) {
        this.email = email;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(afarp);
        parcel.writeString(authTkt);
        parcel.writeString(AWSELB);
        parcel.writeString(email);
    }

    /**
     * Rebuilds instances from a Parcel; newArray returns an array of nulls of the requested size.
     */
    public static final Creator<LoginData> CREATOR = new Creator<LoginData>() {
        @Override
        public LoginData createFromParcel(final Parcel parcel) {
            return new LoginData(parcel);
        }

        @Override
        public LoginData[] newArray(final int size) {
            return new LoginData[size];
        }
    };

    @Override
    public String toString() {
        return "LoginData{" +
                "afarp='" + afarp + '\'' +
                ", authTkt='" + authTkt + '\'' +
                ", AWSELB='" + AWSELB + '\'' +
                ", email='" + email + '\'' +
                '}';
    }

    /**
     * True when afarp or authTkt is null; AWSELB and email are not checked, and empty strings
     * count as present.
     */
    public boolean invalid() {
        return afarp == null || authTkt == null;
    }

    /**
     * Key names for these values; JWT_KEY has no matching field in this class.
     */
    public static final String AWSELB_KEY = "AWSELB";
    public static final String JWT_KEY = "af_jwt";
    public static final String AUTH_TKT_KEY = "auth_tkt";
}
