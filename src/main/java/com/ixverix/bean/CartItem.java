/*
 * Models a client-side cart line built from a Vintage and/or a Bottle, with a quantity, an
 * optional float price_per_bottle and a synchronization status. setBottle and setVintage each
 * overwrite the cached bottleId, and getBottleId falls back through vintage and bottle when that
 * cache is empty. Pricing uses price_per_bottle when it is positive and otherwise the local retail
 * price string of the vintage or bottle. setAsPending* stores one of the Bottle synchronization
 * constants, and toOrderJson sends bottle_id, quantity and referer.
 */
package com.ixverix.bean;

import android.content.Context;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CartItem implements Serializable {

    private String cartItemId; // maps to the server id for cart item
    private String uuid; // identifies uniquely for client
    private Vintage vintage;
    private Bottle bottle;
    /**
     * A value above 0 is treated as cents and divided by 100 for the dollar totals; 0 or less
     * means no price is set, and the local retail price is used instead.
     */
    private float price_per_bottle;
    private int quantity;
    /**
     * Cache written by setBottle, setVintage and setBottleId; whichever of these runs last decides
     * its value.
     */
    private String bottleId;
    /**
     * Any non-empty value makes isPersistedToServer return true.
     */
    private String persisted_to_server;

    public String getCartItemId() {
        return cartItemId;
    }

    public void setCartItemId(String cartItemId) {
        this.cartItemId = cartItemId;
    }

    public String getUuid() {
        if ((uuid == null) || (uuid.length() == 0)) {
            uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public Vintage getVintage() {
        return vintage;
    }

    public void setVintage(Vintage vintage) {
        this.vintage = vintage;
        // Replaces bottleId even when setBottle already set it, and clears it when the vintage has
        // no bottle id.
        if ((this.vintage != null) && (this.vintage.getBottleId() != null) && (this.vintage.getBottleId().length() > 0)) {
            this.bottleId = vintage.getBottleId();
        } else {
            this.bottleId = null;
        }
    }

    public Bottle getBottle() {
        return bottle;
    }

    public void setBottle(Bottle bottle) {
        this.bottle = bottle;
        // Mirrors setVintage: it clears bottleId when the bottle has no id.
        if ((this.bottle != null) && (this.bottle.getBottle_id() != null) && (this.bottle.getBottle_id().length() > 0)) {
            this.bottleId = bottle.getBottle_id();
        } else {
            this.bottleId = null;
        }
    }

    public String getPersisted_to_server() {
        return persisted_to_server;
    }

    public void setPersisted_to_server(String persisted_to_server) {
        this.persisted_to_server = persisted_to_server;
    }

    public float getPrice_per_bottle() {
        return price_per_bottle;
    }

    public void setPrice_per_bottle(float price_per_bottle) {
        this.price_per_bottle = price_per_bottle;
    }

    public static CartItem initWithBottle(Bottle bottle, Vintage vintage, int quantity) {
        CartItem cartItem = new CartItem();
        // The order matters: setVintage runs second, so a vintage bottle id wins. A vintage
        // without one clears the cache, but getBottleId still falls back to the bottle. getUuid is
        // then called only to assign the client uuid.
        cartItem.setBottle(bottle);
        cartItem.setVintage(vintage);
        cartItem.setQuantity(quantity);
        cartItem.getUuid();
        return cartItem;
    }

    // to be used to identify uniquely items
    public String getUniqueIdentifire() {
        // Prefers the server id and falls back to the client uuid, which is generated here if it
        // is missing.
        return ((this.getCartItemId() != null) && (this.getCartItemId().length() > 0)) ? this.cartItemId : this.getUuid();
    }

    // returns the bottle Id
    public String getBottleId() {
        // Never returns null: it tries the cached id, then the vintage's, then the bottle's, and
        // returns "" when none is set.
        return ((this.bottleId != null) && (this.bottleId.length() > 0)) ? this.bottleId :
                (     ((vintage != null) && (vintage.getBottleId() != null) && (vintage.getBottleId().length() > 0)) ? vintage.getBottleId() :
                        (     ((this.bottle != null) && (this.bottle.getBottle_id() != null) && (this.bottle.getBottle_id().length() > 0)) ? this.bottle.getBottle_id() : ""
                        )
                );
    }

    // displays the wine name (for UI)
    public String getWineName() {
        return ((this.bottle != null) && (this.bottle.getWine_name() != null)) ? this.bottle.getWine_name() : "";
    }

    // if vintage -> displays the vintage year (for UI)
    private String getYear() {
        return (vintage != null) ? vintage.getFormattedYear() : "Current";
    }

    private boolean vintageNotAvailable() {
        // getYear is "Current" whenever vintage is null, so this is true only when a vintage's
        // formatted year is null or empty.
        return ((getYear() == null) || (getYear().length() == 0));
    }

    // for most bottle and vintage object -> bottle name and year of vintage
    public String getDisplayName() {
        // For example, year "2015" with name "Merlot" gives "2015 Merlot", while a missing year or
        // "Current" (any case) gives just the name.
        return (!vintageNotAvailable() && !getYear().equalsIgnoreCase("Current")) ? (getYear() + " " + getWineName()) : getWineName();
    }

    // returns the local retail price as a string, from the vintage or else the bottle
    public String getLocalPrice(Context ctx) {
        // A present vintage always supplies the price, even an empty one, and the bottle is
        // consulted only when vintage is null.
        return ((vintage != null) ? vintage.ixverix_retail_price(ctx) : (bottle != null) ? bottle.getIxverix_retail_price(ctx) : "");
    }

    /**
     * Returns the parsed price string unscaled after removing spaces, so "12 .50" gives 12.5, and
     * callers treat that value as dollars. An unparsable string gives 0 after the stack trace is
     * printed.
     */
    public float getLocalPriceInCents(Context ctx) {
        float localPrice = 0;
        String price = getLocalPrice(ctx);
        if ((price != null) && (price.length() > 0)) {
            try {
                localPrice = Float.parseFloat(price.trim().replace(" ", ""));
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return localPrice;
    }

    /**
     * Result is in cents: price_per_bottle as stored, or else the local value × 100, so "12.50"
     * gives 1250.
     */
    public float clientPricePerBottle(Context ctx) {
        float clientPrice = 0;
        if (this.price_per_bottle > 0) {
            clientPrice = this.price_per_bottle;
        } else if (this.getLocalPriceInCents(ctx) > 0) {
            clientPrice = this.getLocalPriceInCents(ctx) * 100;
        }
        return clientPrice;
    }

    public boolean hasLocalRetailPrice(Context ctx) {
        // Also true when only price_per_bottle is set, since clientPricePerBottle prefers it.
        return (this.clientPricePerBottle(ctx) > 0);
    }

    // returns the price, overrided by price_per_bottle if present
    public float getTotalPrice(Context ctx) {
        // Result is in dollars. For example, price_per_bottle 1250 with quantity 2 gives 2500 /
        // 100 = 25.0; with no price_per_bottle, a local "12.50" with quantity 2 gives 25.0.
        float totalPrice = 0;

        if (this.price_per_bottle > 0) {
            totalPrice = (this.price_per_bottle * this.quantity) / 100;
        } else {
            String price = getLocalPrice(ctx);
            if ((price != null)&&(price.length() > 0)) {
                totalPrice = this.quantity * this.getLocalPriceInCents(ctx);
            }
        }
        return totalPrice;
    }

    public float getUnitPrice(Context ctx) {
        float unitPrice = 0;

        if (this.price_per_bottle > 0) {
            // Dollars per bottle: 1250 gives 12.5, and otherwise the local price string is parsed
            // unscaled.
            unitPrice = this.price_per_bottle / 100;
        } else {
            String price = getLocalPrice(ctx);
            if ((price != null)&&(price.length() > 0)) {
               unitPrice = this.getLocalPriceInCents(ctx);
            }
        }
        return unitPrice;
    }

    public float getTotalPriceInCents(Context ctx) {
        // Converts the dollar total back to cents, so 25.0 gives 2500.
        return this.getTotalPrice(ctx) * 100;
    }

    // identifier equality
    public boolean isUniqueIdentifireWquivalentTo(CartItem anotherCartItem) {
        // Server ids are checked first, then client uuids. Since getUuid fills in missing uuids
        // with random values, two items that never had a uuid set match only through cartItemId.
        boolean retVal = false;
        if (((this.getCartItemId() != null) && (this.getCartItemId().length() > 0)) &&
                ((anotherCartItem.getCartItemId() != null) && (this.getCartItemId().length() > 0)) &&
                (this.getCartItemId().equals(anotherCartItem.getCartItemId()))) {
            retVal = true;
        }
        if ( (retVal == false) &&
                ( (this.getUuid().length() > 0) && (anotherCartItem.getUuid().length() > 0) &&
                        (this.getUuid().equals(anotherCartItem.getUuid()))) ) {
            retVal = true;
        }


        return retVal;
    }

    // bottle Id equality
    public boolean isBottleIdEquivalentTo(CartItem anotherCartItem) {
        // Uses the getBottleId fallback chain; two items that both resolve to "" are not
        // equivalent.
        return ( (this.getBottleId() != null) && (this.getBottleId().length() > 0) &&
                (anotherCartItem.getBottleId() != null) && (anotherCartItem.getBottleId().length() > 0) &&
                (this.getBottleId().equals(anotherCartItem.getBottleId()) ) );
    }

    public boolean isBottleIdEquivalentTo(String bottleId) {
        return ( (this.getBottleId() != null) && (this.getBottleId().length() > 0) && (bottleId != null) && (bottleId.length() > 0) &&
                this.getBottleId().equals(bottleId) );
    }

    public String getDescription(Context ctx) {
        // Debug text; a missing cartItemId or status prints as "null".
        return cartItemId + " - " + getUuid() + " " + quantity + " x [" + getBottleId() + "] " + getWineName() + " - total: " + getTotalPrice(ctx) + " (" + this.synchronizationStatus + ")";
    }

    /**
     * A null status reads as "", so none of the isPending* checks are true until a status is set.
     */
    private String synchronizationStatus;
    public String getSynchronizationStatus() {
        return synchronizationStatus != null ? synchronizationStatus : "";
    }
    public void setAsPendingPost() {
        this.synchronizationStatus = Bottle.SYNCHRONIZATION_STATUS_PENDING_POST;
    }
    public void setAsPendingPut() {
        this.synchronizationStatus = Bottle.SYNCHRONIZATION_STATUS_PENDING_PUT;
    }
    public void setAsPendingDelete() {
        this.synchronizationStatus = Bottle.SYNCHRONIZATION_STATUS_PENDING_DELETE;
    }
    public boolean isPendingPost() {
        return getSynchronizationStatus().equals(Bottle.SYNCHRONIZATION_STATUS_PENDING_POST);
    }
    public boolean isPendingPut() {
        return getSynchronizationStatus().equals(Bottle.SYNCHRONIZATION_STATUS_PENDING_PUT);
    }
    public boolean isPendingDelete() {
        return getSynchronizationStatus().equals(Bottle.SYNCHRONIZATION_STATUS_PENDING_DELETE);
    }
    public boolean isPersistedToServer() {
        // True when either the persisted flag is non-empty or a server id has been assigned.
        return ((this.persisted_to_server != null) && (this.persisted_to_server.length() > 0))||((this.cartItemId != null) && (this.cartItemId.length() > 0));
    }

    public String getBottleReferer() {
        return ((this.bottle != null) && (this.bottle.getReferer() != null) && (this.bottle.getReferer().length() > 0)) ? this.bottle.getReferer() : "";
    }

    public JSONObject toOrderJson() {
        JSONObject obj = new JSONObject();
        // A JSONException is logged and the object is returned with whatever keys were already
        // put. bottle_id and referer are sent as "" when absent.
        try {
            obj.put("bottle_id", this.getBottleId());
            obj.put("quantity", this.getQuantity());
            obj.put("referer", this.getBottleReferer());
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public void setBottleId(String bottleId) {
        // A later setBottle or setVintage call overwrites this value.
        this.bottleId = bottleId;
    }

    public void setSynchronizationStatus(String status) {
        this.synchronizationStatus = status;
    }
}
