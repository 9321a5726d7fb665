package com.ixverix.services.response;

import com.google.gson.annotations.SerializedName;

/**
 * Paging links of a search answer. next is the URL of the next page, or null on the last page.
 */
public class Link {

    @SerializedName("next")
    private String next;

    public String getNext() {
        return next;
    }
}
