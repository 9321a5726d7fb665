/*
 * Builds the body for one cart entry, using bracketed "cart_entry[...]" keys and a format fixed to
 * "json". setCart always copies the uuid, but copies quantity, bottle id, price and shipping state
 * only when the item is pending a post or put. Price and state additionally depend on the item's
 * client price and the account's shipping state, read through the inherited context.
 */
package com.ixverix.services.request;

import android.content.Context;

import com.ixverix.bean.CartItem;
import com.ixverix.bean.IxverixAccount;
import com.google.gson.annotations.SerializedName;

public class RequestCart extends Request {

    @SerializedName("format")
    private String format = "json";

    @SerializedName("cart_entry[uuid]")
    private String uuid;

    @SerializedName("cart_entry[quantity]")
    private Integer quantity;

    @SerializedName("cart_entry[bottle_id]")
    private String bottleId;

    /**
     * A primitive float, so it stays 0 when setCart skips it rather than being left out.
     */
    @SerializedName("cart_entry[price_per_bottle]")
    private float pricePerBottle;

    @SerializedName("cart_entry[ship_to_state]")
    private String stateCode;

    public RequestCart(Context c) {
        super(c);
    }

    public String getFormat() {
        return format;
    }

    public String getUuid() {
        return uuid;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public String getBottleId() {
        return bottleId;
    }

    public float getPricePerBottle() {
        return pricePerBottle;
    }

    public String getStateCode() {
        return stateCode;
    }

    public void setCart(CartItem cart) {
        uuid = cart.getUuid();
        // Items not pending a post or put send only the uuid, leaving the other entry fields
        // unset.
        if (cart.isPendingPost() || cart.isPendingPut()) {
            quantity = cart.getQuantity();
            // Empty or null bottle ids are skipped so the field stays unset.
            if (cart.getBottleId() != null && cart.getBottleId().length() > 0) {
                bottleId = cart.getBottleId();
            }
            // The price is copied only when clientPricePerBottle is positive; otherwise it remains
            // 0.
            if (cart.clientPricePerBottle(context) > 0) {
                pricePerBottle = cart.getPrice_per_bottle();
            }
            // The state code is sent only when the account has a shipping state.
            if (!IxverixAccount.getInstance(context).noShippingState()) {
                stateCode = IxverixAccount.getInstance(context).currentStateCode();
            }
        }
    }
}
