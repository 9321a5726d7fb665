/*
 * Holds the venues found by a venue lookup, together with the server's confident flag; Gson parses
 * both.
 */
package com.ixverix.services.object;

import com.ixverix.bean.Venues;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResponseVenuesList {

    @SerializedName("venues")
    @Expose
    private List<Venues> venues = null;

    /**
     * Boxed, so it is null when absent.
     */
    @SerializedName("confident")
    @Expose
    private Boolean confident;

    public Boolean getConfident() {
        return confident;
    }

    public List<Venues> getVenues() {
        return venues;
    }

}
