/*
 * Builds the credit card part of an order request from a typed or scanned card. The number, CVV,
 * expiry month and expiry year are all encrypted with the given Braintree instance before Gson
 * writes them.
 */
package com.ixverix.services.object;

import com.braintreegateway.encryption.Braintree;
import com.ixverix.bean.CreditCard;
import com.google.gson.annotations.SerializedName;

public class OrderCreditCard {

    @SerializedName("card_source")
    private String cardSource = "typed";

    @SerializedName("number")
    private String cardNumber;

    @SerializedName("cvv")
    private String cvv;

    @SerializedName("expiration_month")
    private String expirationMonth;

    @SerializedName("expiration_year")
    private String expirationYear;

    public OrderCreditCard(Braintree bt, CreditCard creditCard) {
        // card_source stays "typed" unless the card was scanned, in which case it becomes
        // "card_io".
        if (creditCard.isScanIO()) {
            cardSource = "card_io";
        }
        cardNumber = bt.encrypt(creditCard.getCardNumber());
        cvv = bt.encrypt(creditCard.getCvv());
        expirationMonth = bt.encrypt(creditCard.getExpirationMonth());
        expirationYear = bt.encrypt(creditCard.getExpirationYear());
    }
}
