/*
 * Holds the order payload sent for order validation, serialized under the "order" key alongside
 * the device fields inherited from Request. The order can be set as given, filled from a WLOrder
 * into a caller-supplied ValidationOrder, or built fresh from a WLOrder.
 */
package com.ixverix.services.request;

import android.content.Context;

import com.ixverix.model.ValidationOrder;
import com.ixverix.model.WLOrder;
import com.google.gson.annotations.SerializedName;

public class OrderValidationRequest extends Request {

    @SerializedName("order")
    private ValidationOrder order;

    public OrderValidationRequest(Context c) {
        super(c);
    }

    public void setValidationOrder(ValidationOrder vo) {
        order = vo;
    }

    /**
     * Mutates the passed ValidationOrder by copying the WLOrder's attributes into it before
     * storing it.
     */
    public void setValidationOrder(ValidationOrder vo, WLOrder o) {
        vo.assignAttributesFromOrder(o);
        order = vo;
    }

    /**
     * Builds a new ValidationOrder from the WLOrder rather than reusing an existing one.
     */
    public void setValidationOrder(WLOrder o) {
        order = ValidationOrder.newInstance(o);
    }

    public ValidationOrder getValidationOrder() {
        return order;
    }
}
