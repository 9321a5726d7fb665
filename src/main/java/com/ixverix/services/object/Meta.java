/*
 * Result metadata that holds the "total_results" count; because it is a primitive int, it stays 0
 * when the key is absent.
 */
package com.ixverix.services.object;

import com.google.gson.annotations.SerializedName;

public class Meta {

    @SerializedName("total_results")
    private int totalResult;

    public int getTotalResult() {
        return totalResult;
    }

    public void setTotalResult(int totalResult) {
        this.totalResult = totalResult;
    }
}
