// Stand-in for Google Play services' WalletFragmentOptions: how a wallet fragment is set up; the
// stand-in fragment looks the same in every mode, so the values are not kept.
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentOptions {
    private WalletFragmentOptions() {
    }

    public static Builder newBuilder() {
        return new WalletFragmentOptions().new Builder();
    }

    public final class Builder {
        private Builder() {
        }

        public Builder setEnvironment(int environment) {
            return this;
        }

        public Builder setFragmentStyle(WalletFragmentStyle fragmentStyle) {
            return this;
        }

        public Builder setTheme(int theme) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public WalletFragmentOptions build() {
            return WalletFragmentOptions.this;
        }
    }
}
