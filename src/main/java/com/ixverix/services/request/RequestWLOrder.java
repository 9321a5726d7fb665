/*
 * Wraps a WLOrder under the "order" key with the device fields.
 */
package com.ixverix.services.request;

import android.content.Context;

import com.ixverix.model.WLOrder;
import com.google.gson.annotations.SerializedName;

public class RequestWLOrder extends Request {

    @SerializedName("order")
    private WLOrder order;

    public RequestWLOrder(Context c) {
        super(c);
    }

    public void setOrder(WLOrder o) {
        order = o;
    }
}
