/*
 * Carries a loyalty card number, with a getter and setter, alongside the inherited device fields.
 */
package com.ixverix.services.request;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class RequestLoyaltyCard extends Request {

    @SerializedName("number")
    private String number;

    public RequestLoyaltyCard(Context c) {
        super(c);
    }

    public void setNumber(String number){
        this.number = number;
    }

    public String getNumber(){
        return this.number;
    }
}
