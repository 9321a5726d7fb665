// Stand-in for Braintree's client-side encryption: not encryption. encrypt() writes each value as
// "$bt4|stub$" + Base64(UTF-8 value), a data format the replacement server reads back.
package com.braintreegateway.encryption;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Braintree {

    public static final String PREFIX = "$bt4|stub$";

    private final String publicKey;

    public Braintree(String publicKey) {
        this.publicKey = publicKey;
    }

    public String encrypt(String payload) {
        return PREFIX + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
