/*
 * Single callback that receives the CreditCard once the payment info has been saved.
 */
package com.ixverix.interfaces;

import com.ixverix.bean.CreditCard;

public interface PaymentInfoListener {

    void onPaymentInfoSaved(CreditCard creditCard);


}
