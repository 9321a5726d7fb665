/*
 * Builds the card part of an order from a Google Wallet ProxyCard, tags it "google_instant_buy",
 * and encrypts each field with the given Braintree instance.
 */
package com.ixverix.services.object;

import com.braintreegateway.encryption.Braintree;
import com.google.android.gms.wallet.ProxyCard;
import com.google.gson.annotations.SerializedName;

public class OrderProxyCard {

    @SerializedName("card_source")
    private String cardSource = "google_instant_buy";

    @SerializedName("number")
    private String cardNumber;

    @SerializedName("cvv")
    private String cvv;

    @SerializedName("expiration_month")
    private String expirationMonth;

    @SerializedName("expiration_year")
    private String expirationYear;

    public OrderProxyCard(Braintree bt, ProxyCard card) {
        cardNumber = bt.encrypt(card.getPan());
        cvv = bt.encrypt(card.getCvn());
        // The expiry month and year are converted to decimal text before encryption; a month of 7
        // becomes "7", with no leading zero.
        expirationMonth = bt.encrypt(card.getExpirationMonth() + "");
        expirationYear = bt.encrypt(card.getExpirationYear() + "");
    }
}
