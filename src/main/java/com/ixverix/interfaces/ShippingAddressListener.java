/*
 * Single callback that receives the AppAddress while a shipping address is being saved.
 */
package com.ixverix.interfaces;

import com.ixverix.bean.AppAddress;

public interface ShippingAddressListener {
   void onSavingAddress(AppAddress address);
}
