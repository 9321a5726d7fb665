/*
 * Two order callbacks, posted and confirmed, each of which receives a Context and the WLOrder.
 */
package com.ixverix.interfaces;

import android.content.Context;

import com.ixverix.model.WLOrder;

public interface OrderReviewListener {

    void onOrderPosted(Context context, WLOrder order);

    void onOrderConfirmed(Context context, WLOrder order);

}
