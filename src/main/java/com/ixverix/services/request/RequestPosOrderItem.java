/*
 * Builds card fields for a point-of-sale order, passing each one through the Braintree encrypter
 * before storing it.
 */
package com.ixverix.services.request;

import com.braintreegateway.encryption.Braintree;
import com.ixverix.bean.CreditCard;
import com.google.gson.annotations.SerializedName;

public class RequestPosOrderItem {

    /**
     * Defaults to "typed"; switched to "card_io" only when the card was scanned.
     */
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

    public void setCreditCard(Braintree encrypter, CreditCard card) {
        if (card.isScanIO()) {
            cardSource = "card_io";
        }
        // Only encrypted values are kept in these fields, so the plain card data is not held by
        // this object.
        cardNumber = encrypter.encrypt(card.getCardNumber());
        cvv = encrypter.encrypt(card.getCvv());
        expirationMonth = encrypter.encrypt(card.getExpirationMonth());
        expirationYear = encrypter.encrypt(card.getExpirationYear());
    }

}
