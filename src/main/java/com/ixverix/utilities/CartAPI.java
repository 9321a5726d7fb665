/*
 * Front for the wine cart: reads and writes go to the local database through CartDBUtils, and each
 * write hands this CartAPI along with the change. Remote changes go through one CartPresenter
 * built on first use, whose view ignores successful replies and only logs failures, so nothing
 * here refreshes the local cart from the server.
 */
package com.ixverix.utilities;

import android.content.Context;

import com.ixverix.bean.CartEntry;
import com.ixverix.bean.CartItem;
import com.ixverix.database.CartDBUtils;
import com.ixverix.presenter.CartPresenter;
import com.ixverix.views.CartView;

import java.util.ArrayList;
import java.util.List;

/**
 * The local wine cart (CartDBUtils) kept in step with the server's (CartPresenter).
 */
public class CartAPI {

    private final Context context;
    /**
     * Null until getPresenter first builds it; then reused for every remote call.
     */
    private CartPresenter presenter;

    public CartAPI(Context context) {
        this.context = context;
    }

    public ArrayList<CartItem> getWineCart() {
        return CartDBUtils.getAllWineCartItems(context);
    }

    public int getWineCartCount() {
        return CartDBUtils.getCartItemCount(context);
    }

    /**
     * Adds the item, or adds its quantity to the same bottle already in the cart.
     */
    public void addCartItem(CartItem cartItem) {
        // Passing this lets the database side reach this CartAPI while applying the change.
        CartDBUtils.updateOrInsertCartItem(context, cartItem, this);
    }

    public void updateCartItemWithQuatity(CartItem cartItem, int quantity) {
        CartDBUtils.updateCartItemWithQuatity(context, cartItem, quantity, this);
    }

    public void updateCartItemWithPricePerBottle(CartItem cartItem, int pricePerBottle) {
        CartDBUtils.updateCartItemWithPricePerBottle(context, cartItem, pricePerBottle, this);
    }

    public void removeItemFromWineCart(CartItem cartItem) {
        CartDBUtils.removeItemFromCart(context, cartItem, this);
    }

    /**
     * Empties the local cart only.
     */
    public void removeAllCartItems() {
        // Unlike the other writes, no CartAPI is passed, and the server's cart is not touched.
        CartDBUtils.removeAllCartItems(context);
    }

    /**
     * Items with no price for the current ship-to state.
     */
    public ArrayList<CartItem> getInvalidatedCartItems() {
        ArrayList<CartItem> invalidated = new ArrayList<CartItem>();
        for (CartItem cartItem : getWineCart()) {
            // Checked item by item against the context's current ship-to state; all priced items
            // give an empty list.
            if (!cartItem.hasLocalRetailPrice(context)) {
                invalidated.add(cartItem);
            }
        }
        return invalidated;
    }

    public void removeInvalidatedCartItems() {
        // The invalid list is built first from a fresh read, then removed in one call.
        CartDBUtils.removeItemsFromCart(context, getInvalidatedCartItems(), this);
    }

    /**
     * An item the server has not numbered yet is posted; one it has is updated.
     */
    public void postCartItemToRemoteServer(CartItem cartItem) {
        // A new item with a blank id goes through postCart; once the server has given it an id,
        // later changes go through putCart.
        if (StringUtils.isBlank(cartItem.getCartItemId())) {
            getPresenter().postCart(cartItem);
        } else {
            getPresenter().putCart(cartItem);
        }
    }

    public void deleteCartItemFromRemoteServer(CartItem cartItem) {
        getPresenter().deleteCart(cartItem);
    }

    private CartPresenter getPresenter() {
        if (presenter == null) {
            // Its callbacks do nothing on success, so callers get no notice that a sync finished.
            presenter = new CartPresenter(context, new CartView() {
                @Override
                public void onResponseGetCartItems(List<CartEntry> cartEntries) {
                }

                @Override
                public void onResponseDeleteSuccess(CartEntry cartEntry) {
                }

                @Override
                public void onResponseSuccess() {
                }

                @Override
                public void onFailure(String message) {
                    // The local change stays as it is when the server call fails.
                    Utils.log("cart sync failed: " + message);
                }
            });
        }
        return presenter;
    }
}
