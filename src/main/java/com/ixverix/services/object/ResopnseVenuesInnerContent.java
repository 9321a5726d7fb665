/*
 * Pairs one venue response's meta object with its venues list, both mapped by Gson. @Expose marks
 * the fields for Gson instances that are built to include only exposed fields.
 */
package com.ixverix.services.object;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResopnseVenuesInnerContent {

    @SerializedName("meta")
    @Expose
    private ResponseVenuesInnerMeta meta;
    /**
     * Holds the venue list and the confident flag; it is null when the JSON has no "response" key.
     */
    @SerializedName("response")
    @Expose
    private ResponseVenuesList response;

    /**
     * 
     * @return
     *     The meta
     */
    public ResponseVenuesInnerMeta getMeta() {
        return meta;
    }

    /**
     * 
     * @param meta
     *     The meta
     */
    public void setMeta(ResponseVenuesInnerMeta meta) {
        this.meta = meta;
    }

    /**
     * 
     * @return
     *     The response
     */
    public ResponseVenuesList getResponse() {
        return response;
    }

    /**
     * 
     * @param response
     *     The response
     */
    public void setResponse(ResponseVenuesList response) {
        this.response = response;
    }

}
