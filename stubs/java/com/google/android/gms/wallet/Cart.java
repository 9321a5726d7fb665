// Stand-in for Google Play services' Cart: the line items and total of a wallet request; the
// stand-in wallet never pays, so nothing reads it.
package com.google.android.gms.wallet;

import java.util.List;

public final class Cart {
    private Cart() {
    }

    public static Builder newBuilder() {
        return new Cart().new Builder();
    }

    public final class Builder {
        private Builder() {
        }

        public Builder setTotalPrice(String totalPrice) {
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            return this;
        }

        public Builder setLineItems(List<LineItem> lineItems) {
            return this;
        }

        public Builder addLineItem(LineItem lineItem) {
            return this;
        }

        public Cart build() {
            return Cart.this;
        }
    }
}
