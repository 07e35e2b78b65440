/*
 * App id and integer status, read from JSON by Jackson and passed between components as a
 * Parcelable.
 */
package com.tallavik.android.nabu.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A null appId is left out when the object is serialised to JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SnsApplication implements Parcelable {
    @JsonProperty("app_id")
    public String appId;
    @JsonProperty("status")
    public int status;

    /**
     * Leaves appId null and status 0 until they are set.
     */
    public SnsApplication() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes appId, then status; the Parcel constructor must read them in that same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeInt(status);
    }

    public SnsApplication(String appID, int status) {
        this.appId = appID;
        this.status = status;
    }

    public static final Parcelable.Creator<SnsApplication> CREATOR = new Parcelable.Creator<SnsApplication>() {
        @Override
        public SnsApplication createFromParcel(Parcel in) {
            return new SnsApplication(in);
        }

        @Override
        public SnsApplication[] newArray(int size) {
            return new SnsApplication[size];
        }
    };

    private SnsApplication(Parcel in) {
        appId = in.readString();
        status = in.readInt();
    }

    @Override
    public String toString() {
        return "SnsApplication [appId=" + appId + ", status=" + status + "]";
    }
}
