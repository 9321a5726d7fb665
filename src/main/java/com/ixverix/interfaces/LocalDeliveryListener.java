/*
 * Local delivery callback, receiving the chosen AppAddress together with the chosen
 * OrderDeliveryWindow.
 */
package com.ixverix.interfaces;

import com.ixverix.bean.AppAddress;
import com.ixverix.services.object.OrderDeliveryWindow;

public interface LocalDeliveryListener {

    void onAddressAndWindowSelected(AppAddress address, OrderDeliveryWindow deliveryWindow);
}
