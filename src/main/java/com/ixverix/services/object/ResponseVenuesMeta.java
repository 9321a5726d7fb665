package com.ixverix.services.object;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "meta" block of a venue search answer. Code 200 means the search worked.
 */
public class ResponseVenuesMeta {

    @SerializedName("code")
    @Expose
    private Integer code;
}
