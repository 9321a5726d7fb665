/*
 * Receives order outcomes: a created order's ID, order lists, validation results, and
 * purchased-wine and payment-token signals, with failures arriving through BaseView.
 */
package com.ixverix.views;

import com.ixverix.bean.Order;
import com.ixverix.services.response.ResponseWLOrder;

import java.util.List;

public interface OrderView extends BaseView {
    void onResponseOrderSuccess(String orderID);

    void setOrders(List<Order> orders);

    void onResponseOrderValidationSuccess(ResponseWLOrder wlOrder);

    void onResponseOrderValidation(ResponseWLOrder wlOrder);

    void onResponsePurchasedWines();

    void onResponsePaymentToken();
}
