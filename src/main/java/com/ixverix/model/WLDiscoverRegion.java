package com.ixverix.model;

import com.google.gson.annotations.SerializedName;

/**
 * A region tile on the Discover screen.
 */
public class WLDiscoverRegion {

    @SerializedName("region")
    private String region;

    public String getRegion() {
        return region;
    }
}
