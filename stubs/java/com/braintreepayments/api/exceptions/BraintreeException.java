// Stand-in for Braintree's BraintreeException: a failed payment call.
package com.braintreepayments.api.exceptions;

import java.io.IOException;

public class BraintreeException extends IOException {

    public BraintreeException(String message) {
        super(message);
    }
}
