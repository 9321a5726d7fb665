/*
 * Body for updating the user's shipping address, sent under "user" with a validation level.
 */
package com.ixverix.services.request;

import android.content.Context;

import com.ixverix.services.object.ShippingAddressAttributes;
import com.google.gson.annotations.SerializedName;

public class RequestUpdateShippingAddress extends Request {

    @SerializedName("validation_level")
    private String validationLevel = "tnb";

    @SerializedName("user")
    private ShippingAddressAttributes attributes;

    public RequestUpdateShippingAddress(Context context) {
        super(context);
        // Overwrites the "tnb" default with the inherited prod value; a later setProd will not
        // update it.
        validationLevel = getProd();
    }

    public void setAttributes(ShippingAddressAttributes attributes) {
        this.attributes = attributes;
    }

    public void setValidationLevel(String str) {
        validationLevel = str;
    }
}
