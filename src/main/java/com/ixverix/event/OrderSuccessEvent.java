/*
 * Pairs a WLOrder with a Context; only the context field is final.
 */
package com.ixverix.event;

import android.content.Context;

import com.ixverix.model.WLOrder;

public class OrderSuccessEvent {
    public WLOrder order;
    public final Context context;

    public OrderSuccessEvent(Context context, WLOrder order) {
        this.order = order;
        this.context = context;
    }
}
