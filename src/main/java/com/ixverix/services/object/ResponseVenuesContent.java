/*
 * The top-level venue search result: a list of inner responses, each pairing meta with venues.
 */
package com.ixverix.services.object;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResponseVenuesContent {

    /**
     * Starts null and stays null if the JSON has no "responses" key, so callers must check it
     * before iterating.
     */
    @SerializedName("responses")
    @Expose
    private List<ResopnseVenuesInnerContent> responses = null;

    /**
     * 
     * @return
     *     The responses
     */
    public List<ResopnseVenuesInnerContent> getResponses() {
        return responses;
    }

    /**
     * 
     * @param responses
     *     The responses
     */
    public void setResponses(List<ResopnseVenuesInnerContent> responses) {
        this.responses = responses;
    }

}
