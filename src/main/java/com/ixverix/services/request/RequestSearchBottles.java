/*
 * Sends a bottle search query with a response format that defaults to "xml" and can be overridden.
 */
package com.ixverix.services.request;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class RequestSearchBottles extends Request {

    @SerializedName("format")
    private String format = "xml";

    @SerializedName("query")
    private String query;

    public RequestSearchBottles(Context c) {
        super(c);
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
