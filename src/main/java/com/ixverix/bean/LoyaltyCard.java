package com.ixverix.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The user's loyalty card at the store: its program name and card number.
 */
public class LoyaltyCard {

    @SerializedName("name")
    private String name;

    @SerializedName("number")
    private String number;

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
