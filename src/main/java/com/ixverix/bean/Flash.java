package com.ixverix.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A message the server attaches to an order answer. The level is "error", "warning" or another
 * word for a plain notice.
 */
public class Flash {

    @SerializedName("level")
    private String level;

    @SerializedName("message")
    private String message;

    @SerializedName("subtitle")
    private String subtitle;

    public String getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
