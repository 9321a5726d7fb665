// Stand-in for Braintree's GooglePaymentCardNonce: a Google Pay nonce with the card and contact the wallet
// gave.
package com.braintreepayments.api.models;

import com.google.android.gms.identity.intents.model.UserAddress;

public class GooglePaymentCardNonce extends PaymentMethodNonce {

    private final String cardType;
    private final String lastTwo;
    private final String email;
    private final UserAddress billingAddress;
    private final UserAddress shippingAddress;

    /**
     * Takes every field straight from the caller, while the library builds this nonce by parsing
     * the gateway's JSON response.
     */
    public GooglePaymentCardNonce(String nonce, String cardType, String lastTwo, String email,
                                  UserAddress billingAddress, UserAddress shippingAddress) {
        super(nonce);
        this.cardType = cardType;
        this.lastTwo = lastTwo;
        this.email = email;
        this.billingAddress = billingAddress;
        this.shippingAddress = shippingAddress;
    }

    public String getCardType() {
        return cardType;
    }

    public String getLastTwo() {
        return lastTwo;
    }

    public String getEmail() {
        return email;
    }

    public UserAddress getBillingAddress() {
        return billingAddress;
    }

    public UserAddress getShippingAddress() {
        return shippingAddress;
    }
}
