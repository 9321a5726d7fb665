// Stand-in for Google Play services' WalletFragmentInitParams: the request code under which a
// wallet fragment reports the buyer's masked wallet; the rest is not kept.
package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;

public final class WalletFragmentInitParams {
    private int maskedWalletRequestCode = -1;

    private WalletFragmentInitParams() {
    }

    public static Builder newBuilder() {
        return new WalletFragmentInitParams().new Builder();
    }

    public int getMaskedWalletRequestCode() {
        return maskedWalletRequestCode;
    }

    public final class Builder {
        private Builder() {
        }

        /**
         * This stub drops the masked wallet passed here, and the request and account name below,
         * while Play services keeps them on the params for the fragment.
         */
        public Builder setMaskedWallet(MaskedWallet maskedWallet) {
            return this;
        }

        public Builder setMaskedWalletRequest(MaskedWalletRequest request) {
            return this;
        }

        public Builder setMaskedWalletRequestCode(int requestCode) {
            WalletFragmentInitParams.this.maskedWalletRequestCode = requestCode;
            return this;
        }

        public Builder setAccountName(String accountName) {
            return this;
        }

        public WalletFragmentInitParams build() {
            return WalletFragmentInitParams.this;
        }
    }
}
