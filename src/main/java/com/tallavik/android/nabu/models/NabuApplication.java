/*
 * Application catalogue entry that Jackson fills from JSON and that moves between components as a
 * Parcelable; sorting orders entries by name. Two private setters keep snsLoginUrl derived from
 * store and clientId, whichever of the two keys arrives first. The parcel constructor reads its
 * twelve strings in the same order writeToParcel writes them.
 */
package com.tallavik.android.nabu.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NabuApplication implements Parcelable, Comparable<NabuApplication> {
    @JsonProperty("id")
    public String id = "";
    @JsonProperty("client_id")
    public String clientId = "";
    @JsonProperty("store")
    public String store = "";
    @JsonProperty("scope")
    public String currentScope = "";
    @JsonProperty("download_url")
    public String downloadUrl = "";
    @JsonProperty("configurable")
    public String availableScope = "";
    @JsonProperty("name")
    public String name = "";
    @JsonProperty("description")
    public String description = "";
    @JsonProperty("cover_art")
    public String iconUrl = "";
    @JsonProperty("url_scheme")
    public String urlScheme = "";
    @JsonProperty("app_id")
    public String packageName = "";
	/**
	 * Not mapped from JSON directly; it is set by setStore or read back from a parcel.
	 */
	public String snsLoginUrl = "";

    public NabuApplication() {
    }

    /**
     * Reapplies setStore with the current store so snsLoginUrl picks up the new clientId; for
     * example, if store 'virtual' is read first, the URL ends in the empty default id, and this
     * call then appends the real clientId.
     */
    @JsonProperty("client_id")
    private void setClientId(String clientId) {
        this.clientId = clientId;
        setStore(store);
    }

    @JsonProperty("store")
    private void setStore(String store) {
        this.store = store;
        snsLoginUrl = store.equalsIgnoreCase("virtual")?"https://nabu.razersynapse.com/auth/"+clientId:"";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly; adding a field means changing
     * both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(clientId);
        dest.writeString(store);
        dest.writeString(currentScope);
        dest.writeString(downloadUrl);
        dest.writeString(availableScope);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(iconUrl);
        dest.writeString(urlScheme);
        dest.writeString(packageName);
		dest.writeString(snsLoginUrl);
    }

    public static final Parcelable.Creator<NabuApplication> CREATOR = new Parcelable.Creator<NabuApplication>() {
        @Override
        public NabuApplication createFromParcel(Parcel source) {
            return new NabuApplication(source);
        }

        @Override
        public NabuApplication[] newArray(int size) {
            return new NabuApplication[size];
        }
    };

    private NabuApplication(Parcel in) {
        id = in.readString();
        clientId = in.readString();
        store = in.readString();
        currentScope = in.readString();
        downloadUrl = in.readString();
        availableScope = in.readString();
        name = in.readString();
        description = in.readString();
        iconUrl = in.readString();
        urlScheme = in.readString();
        packageName = in.readString();
		snsLoginUrl = in.readString();
    }

    /**
     * Uses natural String order on name, so it is case-sensitive, and name must be non-null.
     */
    @Override
    public int compareTo(NabuApplication another) {
        return name.compareTo(another.name);
    }
}
