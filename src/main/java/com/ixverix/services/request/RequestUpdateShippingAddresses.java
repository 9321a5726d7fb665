/*
 * Sends a single address under the "address" key, along with the device fields.
 */
package com.ixverix.services.request;

import android.content.Context;

import com.ixverix.bean.AppAddress;
import com.google.gson.annotations.SerializedName;

public class RequestUpdateShippingAddresses extends Request {

    @SerializedName("address")
    private AppAddress address;

    public RequestUpdateShippingAddresses(Context c) {
        super(c);
    }

    public void setAddress(AppAddress address) {
        this.address = address;
    }
}
