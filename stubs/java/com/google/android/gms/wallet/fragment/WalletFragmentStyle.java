// Stand-in for Google Play services' WalletFragmentStyle: the look of a wallet fragment; the
// stand-in fragment draws a plain button, so the values are not kept.
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentStyle {
    public WalletFragmentStyle setBuyButtonText(int buyButtonText) {
        return this;
    }

    public WalletFragmentStyle setBuyButtonWidth(int width) {
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsLogoTextColor(int color) {
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsBackgroundColor(int color) {
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsHeaderTextAppearance(int resourceId) {
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsTextAppearance(int resourceId) {
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsButtonTextAppearance(int resourceId) {
        return this;
    }

    public WalletFragmentStyle setMaskedWalletDetailsButtonBackgroundResource(int resourceId) {
        return this;
    }
}
