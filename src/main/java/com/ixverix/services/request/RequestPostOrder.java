/*
 * Body for posting an order: the order detail plus optional latitude, longitude and promo code.
 * The coordinates are boxed Doubles, so they stay null until set.
 */
package com.ixverix.services.request;

import android.content.Context;

import com.ixverix.services.object.OrderDetail;
import com.google.gson.annotations.SerializedName;

public class RequestPostOrder extends Request {

    @SerializedName("order")
    private OrderDetail order;

    @SerializedName("latitude")
    private Double latitude;

    @SerializedName("longitude")
    private Double longitude;

    @SerializedName("promo_code")
    private String promoCode;

    public RequestPostOrder(Context c) {
        super(c);
    }

    public void setOrder(OrderDetail o) {
        order = o;
    }

    /**
     * The primitive argument is boxed into the Double field.
     */
    public void setLatitude(double l) {
        latitude = l;
    }

    public void setLongitude(double l) {
        longitude = l;
    }

    public void setPromoCode(String str) {
        promoCode = str;
    }

    public OrderDetail getOrder() {
        return order;
    }
}
