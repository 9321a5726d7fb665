/*
 * Builds a pay request from a WLOrder by converting it into a WLPayOrder; the setters for device
 * data, payment type and nonce all write into that order. setOrder must come first:
 * setBraintreeDeviceData only logs an error when the order is null, while the payment type and
 * nonce accessors read the order directly.
 */
package com.ixverix.services.request;

import android.content.Context;

import com.ixverix.model.WLOrder;
import com.ixverix.model.WLPayOrder;
import com.ixverix.utilities.Utils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RequestWLPayOrder extends Request implements Serializable {

    @SerializedName("order")
    private WLPayOrder order;

    public RequestWLPayOrder(Context c) {
        super(c);
    }

    public WLPayOrder getOrder() {
        return order;
    }

    private void setOrder(WLPayOrder o) {
        order = o;
    }

    /**
     * Converts the WLOrder into a new WLPayOrder and stores that.
     */
    public void setOrder(WLOrder wlorder) {
        setOrder(WLPayOrder.newInstance(wlorder));
    }

    /**
     * Checks for a null order; when none is set, the device data is dropped and only a log entry
     * records it.
     */
    public void setBraintreeDeviceData(String deviceData) {
        if (order != null) {
            order.setBraintreeDeviceData(deviceData);
        } else {
            Utils.log("ERROR: BraintreeDeviceData is not set <=============");
            Utils.log("ERROR: You must set order first");
        }
    }

    /**
     * Requires setOrder to have run first, since it uses the order without a null check.
     */
    public void setPaymentType(String paymentType) {
        order.setPaymentType(paymentType);
    }

    public String getPaymentType() {
        return order.getPaymentType();
    }

    public void setBraintreeNonce(String braintreeNonce) {
        order.setBraintreeNonce(braintreeNonce);
    }

    public String getBraintreeNonce() {
        return order.getBraintreeNonce();
    }
}
