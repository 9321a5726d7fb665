// Stand-in for Braintree's Card tokenizer: reaches no host. Unpaid (the default) it declines the card
// through the error listeners; with BraintreeFragment.sPaid set by a test it hands back a "paid-" nonce
// that names the card as the gateway would to the server: "paid-<last 4>-<month>-<year>-<random>".
package com.braintreepayments.api;

import com.braintreepayments.api.exceptions.BraintreeException;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.UUID;

public class Card {

    public static void tokenize(BraintreeFragment fragment, CardBuilder cardBuilder) {
        if (BraintreeFragment.sPaid) {
            fragment.postCallback(new PaymentMethodNonce("paid-" + cardBuilder.vaultedDetails() + "-" + UUID.randomUUID()));
        } else {
            fragment.postCallback(new BraintreeException("The card was declined."));
        }
    }
}
