// Stand-in for Braintree's client-side encryption: not encryption. encrypt() writes each value as
// "$bt4|stub$" + Base64(UTF-8 value), a data format the replacement server reads back. It answers
// unpaid: the server declines such a card, unless a test sets BraintreeFragment.sPaid, which marks the
// values "$bt4|paid$" instead.
package com.braintreegateway.encryption;

import android.util.Base64;

import com.braintreepayments.api.BraintreeFragment;

import java.nio.charset.StandardCharsets;

public class Braintree {

    public static final String PREFIX = "$bt4|stub$";
    public static final String PAID_PREFIX = "$bt4|paid$";

    private final String publicKey;

    public Braintree(String publicKey) {
        this.publicKey = publicKey;
    }

    public String encrypt(String payload) {
        return (BraintreeFragment.sPaid ? PAID_PREFIX : PREFIX) + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
