// Stand-in for Google Play services' Wallet (Instant Buy): reaches no host and answers unpaid:
// there is no wallet, so no full wallet is ever loaded and the wallet fragments stay unavailable.
// Only tests may set readyForTests to true, which makes the wallet fragments ready.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Wallet {
    /** Test hook: true makes the wallet fragments ready. Defaults to unpaid (no wallet). */
    public static boolean readyForTests = false;

    public static final Api<WalletOptions> API = new Api<>("Wallet.API");

    private Wallet() {
    }

    public static final class WalletOptions {
        private WalletOptions() {
        }

        public static final class Builder {
            public Builder setEnvironment(int environment) {
                return this;
            }

            public Builder setTheme(int theme) {
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions();
            }
        }
    }

    public static final class Payments {
        private Payments() {
        }

        /** No wallet: nothing is loaded and no result comes back. */
        public static void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode) {
        }
    }
}
