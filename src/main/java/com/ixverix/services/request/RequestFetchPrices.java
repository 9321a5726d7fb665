/*
 * Asks for prices of several bottles for one state; the ids array is sent under the "bottle_ids[]"
 * key.
 */
package com.ixverix.services.request;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class RequestFetchPrices extends Request {

    /**
     * The array is stored as given, not copied.
     */
    @SerializedName("bottle_ids[]")
    private String[] bottleIds;

    @SerializedName("state")
    private String state;

    public RequestFetchPrices(Context c) {
        super(c);
    }

    public void setBottleIds(String[] bottleIds) {
        this.bottleIds = bottleIds;
    }

    public void setState(String state) {
        this.state = state;
    }
}
