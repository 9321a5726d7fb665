/*
 * Asks for one order's details by id and fulfiller id.
 */
package com.ixverix.services.request;

import android.content.Context;

import com.ixverix.model.WLOrder;
import com.google.gson.annotations.SerializedName;

public class RequestWLOrderDetail extends Request {

    @SerializedName("id")
    private String orderId;

    @SerializedName("fulfiller_id")
    private String fulfillerId;

    /**
     * Transient, so only the id derived from it is sent.
     */
    private transient WLOrder order;

    public RequestWLOrderDetail(Context c) {
        super(c);
    }

    /**
     * The only way to attach an order; the one-argument constructor leaves both order and id null.
     */
    public RequestWLOrderDetail(Context c, WLOrder o) {
        super(c);
        setOrder(o);
    }

    private void setOrderId(String id) {
        orderId = id;
    }

    /**
     * Copies the order's id into the serialized field, so the id always matches the stored order.
     */
    private void setOrder(WLOrder o) {
        order = o;
        setOrderId(o.getOrder_id());
    }

    public WLOrder getOrder() {
        return order;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setFulfillerId(String id) {
        fulfillerId = id;
    }

    public String getFulfillerId() {
        return fulfillerId;
    }
}
