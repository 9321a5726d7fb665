/*
 * Reports the user screen's start and each account action as tagged events. The actions are the
 * settings visit, app rating, purchase history, shipping address and terms of use. Every action
 * passes through tagAction, which resets the shared attributes, logs them and tags one event named
 * after the action. onStart runs the base class's start before tagging the screen event, and
 * onDestroy names the closing event User before the base class finishes.
 */
package com.ixverix.utilities;

import android.content.Context;

/**
 * Class that holds logic related to logging the user's account and app actions to localytics
 */
public class WLUserTagger extends WLLocalyticsTagger {

    private static final String USER_TAG = "User";
    private static final String USER_START_TAG = USER_TAG + " - Start";
    private static final String SETTINGS_VISIT_TAG = USER_TAG + " - Settings";
    private static final String RATE_APP_TAG = USER_TAG + " - Rate App";
    private static final String PURCHASE_HISTORY_TAG = USER_TAG + " - Purchase History";
    private static final String SHIPPING_ADDRESS_TAG = USER_TAG + " - Shipping Address";
    private static final String TOS_TAG = USER_TAG + " - Terms of Use";

    public WLUserTagger(Context context) {
        super(context);
    }

    @Override
    public void onStart(long startedAt) {
        super.onStart(startedAt);
        logAttributes(USER_START_TAG);
        tagScreenEvent(USER_TAG, USER_START_TAG, getAttributes());
    }

    public void onVisit() {
        tagAction(SETTINGS_VISIT_TAG);
    }

    public void onRatingApp() {
        tagAction(RATE_APP_TAG);
    }

    public void onViewingPurchaseHistory() {
        tagAction(PURCHASE_HISTORY_TAG);
    }

    public void onViewingShippingAddress() {
        tagAction(SHIPPING_ADDRESS_TAG);
    }

    public void onViewingTOS() {
        tagAction(TOS_TAG);
    }

    /**
     * Because of the reset, each action event carries only the attributes left after
     * resetAttribute, not those of the start event or of an earlier action.
     */
    private void tagAction(String tag) {
        resetAttribute();
        logAttributes(tag);
        tagEvent(tag, getAttributes());
    }

    @Override
    public void onDestroy(long endedAt) {
        // Must come before super.onDestroy so the base class's finish sees User as the event name.
        setEventName(USER_TAG);
        super.onDestroy(endedAt);
    }
}
