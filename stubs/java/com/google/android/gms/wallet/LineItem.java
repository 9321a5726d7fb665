// Stand-in for Google Play services' LineItem: one line of a wallet cart; the stand-in wallet
// never pays, so nothing reads it.
package com.google.android.gms.wallet;

public final class LineItem {
    public interface Role {
        int REGULAR = 0;
        int TAX = 1;
        int SHIPPING = 2;
    }

    private LineItem() {
    }

    public static Builder newBuilder() {
        return new LineItem().new Builder();
    }

    public final class Builder {
        private Builder() {
        }

        public Builder setDescription(String description) {
            return this;
        }

        public Builder setQuantity(String quantity) {
            return this;
        }

        public Builder setUnitPrice(String unitPrice) {
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            return this;
        }

        public Builder setRole(int role) {
            return this;
        }

        public LineItem build() {
            return LineItem.this;
        }
    }
}
