/*
 * Holds an ad position and its URL as two final strings, built directly, from a JSON object or
 * from a parcel, and parcelled as those same two strings.
 */
package com.dalbebex.lib.msa.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class OasUrl implements Parcelable {

    private final String mPosition;
    private final String mUrl;

    public OasUrl(String position, String url) {
        this.mPosition = position;
        this.mUrl = url;
    }

    /**
     * Reads position and oas_url; a missing key throws, so no object is made.
     */
    public OasUrl(JSONObject oas) throws Exception {
        mPosition = oas.getString("position");
        mUrl = oas.getString("oas_url");
    }

    public OasUrl(Parcel in) {
        this.mPosition = in.readString();
        this.mUrl = in.readString();
    }

    public String getPosition() {
        return mPosition;
    }

    public String getOasUrl() {
        return mUrl;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Position goes first, then the URL, matching the order the Parcel constructor reads.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPosition);
        dest.writeString(mUrl);

    }

    public static final Parcelable.Creator<OasUrl> CREATOR = new Parcelable.Creator<OasUrl>() {
        public OasUrl createFromParcel(Parcel in) {
            return new OasUrl(in);
        }

        public OasUrl[] newArray(int size) {
            return new OasUrl[size];
        }
    };
}
