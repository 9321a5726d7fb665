// Stand-in for Braintree's GooglePaymentRequest: what a Google Pay request asks for.
package com.braintreepayments.api.models;

import com.google.android.gms.wallet.ShippingAddressRequirements;
import com.google.android.gms.wallet.TransactionInfo;

/**
 * Only stores the settings and has no getters, unlike the library's request;
 * GooglePayment.requestPayment in these stubs ignores it.
 */
public class GooglePaymentRequest {

    private TransactionInfo transactionInfo;
    private boolean shippingAddressRequired;
    private boolean phoneNumberRequired;
    private ShippingAddressRequirements shippingAddressRequirements;

    public GooglePaymentRequest transactionInfo(TransactionInfo transactionInfo) {
        this.transactionInfo = transactionInfo;
        return this;
    }

    public GooglePaymentRequest shippingAddressRequired(boolean shippingAddressRequired) {
        this.shippingAddressRequired = shippingAddressRequired;
        return this;
    }

    public GooglePaymentRequest phoneNumberRequired(boolean phoneNumberRequired) {
        this.phoneNumberRequired = phoneNumberRequired;
        return this;
    }

    public GooglePaymentRequest shippingAddressRequirements(ShippingAddressRequirements requirements) {
        this.shippingAddressRequirements = requirements;
        return this;
    }
}
