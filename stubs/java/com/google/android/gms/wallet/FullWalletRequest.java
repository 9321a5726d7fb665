// Stand-in for Google Play services' FullWalletRequest: the cart to pay for a masked wallet's
// transaction; the stand-in wallet never pays, so nothing reads it.
package com.google.android.gms.wallet;

public final class FullWalletRequest {
    private FullWalletRequest() {
    }

    public static Builder newBuilder() {
        return new FullWalletRequest().new Builder();
    }

    public final class Builder {
        private Builder() {
        }

        public Builder setGoogleTransactionId(String googleTransactionId) {
            return this;
        }

        public Builder setCart(Cart cart) {
            return this;
        }

        public FullWalletRequest build() {
            return FullWalletRequest.this;
        }
    }
}
