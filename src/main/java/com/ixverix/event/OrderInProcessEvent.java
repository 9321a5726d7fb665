/*
 * Pairs an Android Context with a WLOrder. The context field is final, but the order field can be
 * reassigned.
 */
package com.ixverix.event;

import android.content.Context;

import com.ixverix.model.WLOrder;

public class OrderInProcessEvent {

    public WLOrder order;
    public final Context context;

    public OrderInProcessEvent(Context context, WLOrder order) {
        this.context = context;
        this.order = order;
    }
}
