/*
 * Receives cart entries, a deleted entry, a plain success signal, and failures through BaseView.
 */
package com.ixverix.views;

import com.ixverix.bean.CartEntry;

import java.util.List;

public interface CartView extends BaseView {
    void onResponseGetCartItems(List<CartEntry> cartEntries);

    void onResponseDeleteSuccess(CartEntry cartEntry);

    void onResponseSuccess();
}
