// Stand-in for Braintree's GooglePayment: reaches no host. Unpaid (the default) Google Pay is not ready and
// a payment request fails; with BraintreeFragment.sPaid set by a test it is ready and a request hands back
// a Google Pay card nonce starting with "paid-".
package com.braintreepayments.api;

import com.braintreepayments.api.exceptions.BraintreeException;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.GooglePaymentRequest;

import java.util.UUID;

public class GooglePayment {

    public static void isReadyToPay(BraintreeFragment fragment, final BraintreeResponseListener<Boolean> listener) {
        final boolean ready = BraintreeFragment.sPaid;
        fragment.post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(ready);
            }
        });
    }

    public static void requestPayment(BraintreeFragment fragment, GooglePaymentRequest request) {
        if (BraintreeFragment.sPaid) {
            fragment.postCallback(new GooglePaymentCardNonce("paid-" + UUID.randomUUID(), "Visa", "11", null, null, null));
        } else {
            fragment.postCallback(new BraintreeException("Google Pay is not available."));
        }
    }
}
