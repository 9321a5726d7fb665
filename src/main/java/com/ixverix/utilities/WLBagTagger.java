/*
 * Tags bag-screen usage. onStart sends a start event with every flag at its default. Edit,
 * quantity, removal, checkout, order-posted and shipping-policy events each call resetAttribute,
 * set their own keys and tag an event. updateOrderAttributes only records an order snapshot in the
 * attributes and logs it, without tagging. Both onDestroy and onReviewDismissed close out through
 * the base onDestroy after the view and event names are set.
 */
package com.ixverix.utilities;

import android.content.Context;

import com.ixverix.bean.CartEntry;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.UserBean;
import com.ixverix.fragment.WLBagFragment;
import com.ixverix.fragment.WLBagReviewFragment;
import com.ixverix.model.WLOrder;

import java.util.HashMap;

/**
 * Class that holds logic related to logging the bag usage to localytics
 */

public class WLBagTagger extends WLLocalyticsTagger {

    private static final String BAG_TAG = "Bag";
    private static final String BAG_START_TAG = BAG_TAG + " - Start";
    private static final String BAG_EDIT_TAG = BAG_TAG + " - Edit";
    private static final String BAG_CHECKOUT_TAG = BAG_TAG +" - Checkout";
    private static final String ORDER_POSTED_TAG = "Order - Posted";
    private static final String USER_VIEW_SHIP_POLICY_TAG = BAG_TAG + " - Shipping Policy";

    private static final String NEW_QUANTITY_KEY = "NewQuantity";
    private static final String EDIT_SELECTED_KEY = "EditSelected";
    private static final String CHECKOUT_SELECTED_KEY = "CheckoutSelected";
    private static final String WINE_REMOVED_KEY = "WineRemoved";
    private static final String QUANTITY_CHANGED_KEY = "QuantityChanged";
    private static final String PICKUP_ELIGIBLE_KEY = "PickupEligible";
    private static final String DELIVERY_ELIGIBLE_KEY = "DeliveryEligible";
    private static final String ANDROID_PAY_AVAILABLE = "AndroidPayAvailable";
    private static final String SUBTOTAL_KEY = "Subtotal";
    private static final String WINE_SUBTOTAL = "Wine%dSubtotal";
    private static final String NUMBER_OF_BOTTLES_KEY = "NumberOfBottles";
    private static final String CREDIT_CARD_STORED_KEY = "CreditCardStored";
    private static final String FULL_SHIP_ADDR_STORED_KEY = "FullShippingAddressStored";
    private static final String ORDER_SUCCESS_KEY = "OrderSuccess";
    private static final String ORDER_VERIFIED_KEY = "OrderVerified";
    private static final String GIFT_KEY = "Gift";
    private static final String SHIPPING_POLICY_VIEWED_KEY = "ShippingPolicyViewed";

    /**
     * Instantiate new Tagger with current context
     *
     * @param context
     */
    public WLBagTagger(Context context) {
        super(context);
    }

    /**
     * @see WLLocalyticsTagger#onStart(long)
     */
    @Override
    public void onStart(long elapsedTime) {
        super.onStart(elapsedTime);
        // All default flags are set together at start, as "N/A", "FALSE" or "NO" strings.
        final HashMap<String, String> attributes = new HashMap<>();
        attributes.put(NEW_QUANTITY_KEY, "N/A");
        attributes.put(EDIT_SELECTED_KEY, "FALSE");
        attributes.put(CHECKOUT_SELECTED_KEY, "FALSE");
        attributes.put(WINE_REMOVED_KEY, "FALSE");
        attributes.put(QUANTITY_CHANGED_KEY, "FALSE");
        attributes.put(SHIPPING_POLICY_VIEWED_KEY, "NO");
        this.setAttributes(attributes);
        logAttributes(BAG_START_TAG);
        tagEvent(BAG_START_TAG, getAttributes());
    }

    /**
     * @see WLLocalyticsTagger#onDestroy(long)
     */
    @Override
    public void onDestroy(long elapsedTime) {
        // The previous view and event name are set before delegating, so they are in place when
        // the base onDestroy runs.
        this.setPreviousView(WLBagFragment.class.getSimpleName());
        this.setEventName(BAG_TAG);
        super.onDestroy(elapsedTime);
    }

    public void onEditInvoked() {
        // Each edit-type event calls resetAttribute and then sets only its own key.
        resetAttribute();
        setAttribute(EDIT_SELECTED_KEY, "TRUE");
        logAttributes(BAG_EDIT_TAG);
        tagEvent(BAG_EDIT_TAG, getAttributes());
    }

    public void onQuantityChanged(int newQty) {
        resetAttribute();
        final HashMap<String, String> attributes = new HashMap<>();
        // The new quantity is sent as its decimal string, and the changed flag is set with it.
        attributes.put(NEW_QUANTITY_KEY, String.valueOf(newQty));
        attributes.put(QUANTITY_CHANGED_KEY, "TRUE");
        this.setAttributes(attributes);
        logAttributes(BAG_EDIT_TAG);
        tagEvent(BAG_EDIT_TAG, getAttributes());
    }

    public void onItemRemoved() {
        resetAttribute();
        setAttribute(WINE_REMOVED_KEY, "TRUE");
        logAttributes(BAG_EDIT_TAG);
        tagEvent(BAG_EDIT_TAG, getAttributes());
    }

    public void updateOrderAttributes(WLOrder order) {
        // A null order is ignored, leaving the attributes untouched.
        if (order != null) {
            final HashMap<String, String> attributes = new HashMap<>();
            final IxverixAccount account = this.getAccount();
            final UserBean user = account.getCurrentUser();
            String pickup = "N/A";
            String delivery = "N/A";
            // With no current user, both eligibility values stay "N/A" rather than "FALSE".
            if (user != null) {
                pickup = (user.featureEnabled("pickup") ? "TRUE" : "FALSE");
                delivery = (user.featureEnabled("delivery") ? "TRUE" : "FALSE");
            }
            attributes.put(PICKUP_ELIGIBLE_KEY, pickup);
            attributes.put(DELIVERY_ELIGIBLE_KEY, delivery);
            // This value is only ever "TRUE" or "N/A", never "FALSE".
            attributes.put(ANDROID_PAY_AVAILABLE, (order.useAndroidPay() ? "TRUE" : "N/A"));
            attributes.put(SUBTOTAL_KEY, String.valueOf(order.getSubTotal()));
            attributes.put(NUMBER_OF_BOTTLES_KEY, String.valueOf(order.getBottlesCount()));
            attributes.put(CREDIT_CARD_STORED_KEY, (order.getCreditCard() != null ? "TRUE" : "FALSE"));
            attributes.put(FULL_SHIP_ADDR_STORED_KEY, (order.getShippingAddress() != null ? "TRUE" : "FALSE"));
            if (order.getItems() != null && !order.getItems().isEmpty()) {
                for (CartEntry entry : order.getItems()) {
                    // Keys are numbered from 1 by list position, so the first item gives
                    // "Wine1Subtotal".
                    int bottleNum = order.getItems().indexOf(entry) + 1;
                    String key = String.format(WINE_SUBTOTAL, bottleNum);
                    // The stored value is the entry subtotal.
                    int subtotal = entry.getSubtotal(this.getContext());
                    attributes.put(key, String.valueOf(subtotal));
                }
            }
            this.setAttributes(attributes);
            logAttributes("Update Order");
        }
    }

    public void onCheckoutTapped() {
        resetAttribute();
        setAttribute(CHECKOUT_SELECTED_KEY, "TRUE");
        logAttributes(BAG_CHECKOUT_TAG);
        tagEvent(BAG_CHECKOUT_TAG, getAttributes());
    }

    public void onOrderPosted(WLOrder order, boolean success) {
        resetAttribute();
        // The success flag is sent as "TRUE" or "FALSE".
        setAttribute(ORDER_SUCCESS_KEY, (success ? "TRUE" : "FALSE"));
        logAttributes(ORDER_POSTED_TAG);
        tagEvent(ORDER_POSTED_TAG, getAttributes());
    }

    public void onReviewDismissed(WLOrder order, boolean isVerified) {
        resetAttribute();
        final HashMap<String, String> attributes = new HashMap<>();
        attributes.put(ORDER_VERIFIED_KEY, (isVerified ? "TRUE" : "FALSE"));
        // The order is dereferenced here, so unlike updateOrderAttributes it has to be non-null.
        attributes.put(GIFT_KEY, (order.isAGift() ? "TRUE" : "FALSE"));
        attributes.put(SUBTOTAL_KEY, String.valueOf(order.getSubTotal()));
        this.setAttributes(attributes);
        this.setPreviousView(WLBagReviewFragment.class.getSimpleName());
        this.setEventName(BAG_TAG);
        // The session ends through this class's onDestroy, with the current wall-clock time passed
        // as the elapsed value.
        this.onDestroy(System.currentTimeMillis());
    }

    public void onViewingShippingPolicy() {
        resetAttribute();
        setAttribute(SHIPPING_POLICY_VIEWED_KEY, "YES");
        // The shipping-policy view is tagged under its own "Bag - Shipping Policy" event name.
        logAttributes(USER_VIEW_SHIP_POLICY_TAG);
        tagEvent(USER_VIEW_SHIP_POLICY_TAG, getAttributes());
    }

}
