/*
 * Single callback that receives the Fulfiller chosen for fulfillment.
 */
package com.ixverix.interfaces;

import com.ixverix.bean.Fulfiller;

public interface PickupLocationListener {

    void onFulfillmentSelected(Fulfiller fulfiller);
}
