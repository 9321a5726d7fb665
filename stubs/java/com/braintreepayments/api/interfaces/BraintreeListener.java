// Stand-in for Braintree's BraintreeListener: the kind of listener BraintreeFragment.addListener takes.
package com.braintreepayments.api.interfaces;

public interface BraintreeListener {
}
