package com.ixverix.services.request;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the app session call: where the user is, their time zone and the current store. A null
 * value is left out of the body.
 */
public class RequestSession extends Request {

    @SerializedName("latitude")
    private String latitude;

    @SerializedName("longitude")
    private String longitude;

    @SerializedName("timezone")
    private String timezone;

    @SerializedName("timezone_name")
    private String timezoneName;

    @SerializedName("fulfiller_id")
    private Integer fulfillerId;

    public RequestSession(Context c) {
        super(c);
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setTimezoneName(String timezoneName) {
        this.timezoneName = timezoneName;
    }

    public void setFulfillerId(Integer fulfillerId) {
        this.fulfillerId = fulfillerId;
    }
}
