// Stand-in for Braintree's AndroidPayCardNonce: a wallet nonce with the wallet's addresses.
package com.braintreepayments.api.models;

import com.google.android.gms.identity.intents.model.UserAddress;

public class AndroidPayCardNonce extends PaymentMethodNonce {

    private final UserAddress billingAddress;
    private final UserAddress shippingAddress;

    /**
     * Fields come straight from the caller, while the library builds this nonce by parsing the
     * gateway's JSON.
     */
    public AndroidPayCardNonce(String nonce, UserAddress billingAddress, UserAddress shippingAddress) {
        super(nonce);
        this.billingAddress = billingAddress;
        this.shippingAddress = shippingAddress;
    }

    public UserAddress getBillingAddress() {
        return billingAddress;
    }

    public UserAddress getShippingAddress() {
        return shippingAddress;
    }
}
