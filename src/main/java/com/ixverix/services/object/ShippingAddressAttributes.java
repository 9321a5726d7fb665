/*
 * Wraps an AppAddress so that Gson writes it under the "shipping_address_attributes" key.
 */
package com.ixverix.services.object;

import com.ixverix.bean.AppAddress;
import com.google.gson.annotations.SerializedName;

public class ShippingAddressAttributes {

    @SerializedName("shipping_address_attributes")
    private AppAddress address;

    public ShippingAddressAttributes(AppAddress address){
        this.address = address;
    }
}
