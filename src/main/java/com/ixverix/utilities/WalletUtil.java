package com.ixverix.utilities;

import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWalletRequest;

import java.util.ArrayList;

/**
 * Builds the wallet requests for the cart. Amounts are dollar strings such as "48.49".
 */
public class WalletUtil {

    private static final String CURRENCY_CODE_USD = "USD";

    /**
     * Asks the wallet for the buyer's card and shipping address, quoting the estimated total.
     */
    public static MaskedWalletRequest createMaskedWalletRequest(String estimatedTotalPrice) {
        return MaskedWalletRequest.newBuilder()
                .setCurrencyCode(CURRENCY_CODE_USD)
                .setEstimatedTotalPrice(estimatedTotalPrice)
                .setShippingAddressRequired(true)
                .build();
    }

    /**
     * Asks for the payment card of the wallet transaction: the cart's items plus shipping and tax
     * lines, for the given total.
     */
    public static FullWalletRequest createFullWalletRequest(ArrayList<LineItem> lineItems, String totalPrice,
                                                            String shippingPrice, String tax,
                                                            String googleTransactionId) {
        ArrayList<LineItem> items = new ArrayList<LineItem>(lineItems);
        items.add(LineItem.newBuilder().setCurrencyCode(CURRENCY_CODE_USD).setRole(LineItem.Role.SHIPPING)
                .setDescription("Shipping").setTotalPrice(shippingPrice).build());
        items.add(LineItem.newBuilder().setCurrencyCode(CURRENCY_CODE_USD).setRole(LineItem.Role.TAX)
                .setDescription("Tax").setTotalPrice(tax).build());
        return FullWalletRequest.newBuilder()
                .setGoogleTransactionId(googleTransactionId)
                .setCart(Cart.newBuilder()
                        .setCurrencyCode(CURRENCY_CODE_USD)
                        .setTotalPrice(totalPrice)
                        .setLineItems(items)
                        .build())
                .build();
    }
}
