// Stand-in for Google Play services' WalletFragmentMode: what a wallet fragment shows.
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentMode {
    public static final int BUY_BUTTON = 1;
    public static final int SELECTION_DETAILS = 2;

    private WalletFragmentMode() {
    }
}
