/*
 * Records analytics for the product detail page. Instances come only from start, which constructs
 * the tagger and runs onStart at once. onStart opens the session, leaves StartedAt as the only
 * attribute, and tags the screen and a start event. Each action callback clears the shared map,
 * sets its own keys and tags its own event. onDestroy sets the previous view and event name for
 * the base class's closing event.
 */
package com.ixverix.utilities;

import android.content.Context;
import android.text.TextUtils;

import com.ixverix.activity.WLMainActivity;

public class WLPdpTagger extends WLLocalyticsTagger {

    private static final String PDP_TAG = "Pdp";

    private static final String SHARE_WITH_FRIEND_KEY = "ShareWithFriends";
    private static final String SHARE_WITH_FRIEND_KEY_TYPE = "ShareWithFriendsType";
    private static final String ITEM_REMOVED_FROM_FAVORITES_KEY = "Removed";
    private static final String ITEM_ADDED_TO_BAG_KEY = "AddToCartTapped";
    private static final String SPECIAL_ORDER_TRIGGERED_KEY = "SpecialOrderFormTriggered";


    /**
     * The names are joined with a bare hyphen, giving for example "Pdp-Start" and "Pdp-Add to
     * Bag".
     */
    private static final String PDP_START_TAG = TextUtils.join("-", new String[]{PDP_TAG, "Start"});
    private static final String PDP_ADD_TO_BAG_TAG = TextUtils.join("-", new String[]{PDP_TAG, "Add to Bag"});
    private static final String PDP_REMOVE_FAVORITE_TAG = TextUtils.join("-", new String[]{PDP_TAG, "Remove Favorite"});
    private static final String PDP_SHARE_TAG = TextUtils.join("-", new String[]{PDP_TAG, "Share"});
    private static final String PDP_SPECIAL_ORDER_TAG = TextUtils.join("-", new String[]{PDP_TAG, "Special Order"});




    /**
     * The constructor is private so that every instance is started through start.
     */
    private WLPdpTagger(Context context) {
        super(context);
    }



    public static WLPdpTagger start(Context context, long startedAt) {
        WLPdpTagger instance = new WLPdpTagger(context);
        instance.onStart(startedAt);

        return instance;
    }



    @Override
    public void onStart(long startedAt) {
        super.onStart(startedAt);

        // super.onStart already added StartedAt; the reset clears everything and StartedAt is put
        // back from the stored field, so it is the only attribute on the start event.
        resetAttribute();
        setAttribute(STARTED_AT_KEY, this.startedAt);

        logAttributes(PDP_START_TAG);

        tagScreenEvent(PDP_TAG,
                PDP_START_TAG, getAttributes());
    }



    @Override
    public void onDestroy(long endedAt) {
        // This is set before super.onDestroy because PreviousView is the only attribute kept
        // through its reset.
        setPreviousView(WLMainActivity.class.getSimpleName());

        setEventName(PDP_TAG);

        super.onDestroy(endedAt);
    }



    public void onItemAddedToBag() {
        resetAttribute();
        setAttribute(ITEM_ADDED_TO_BAG_KEY, "TRUE");

        logAttributes(PDP_ADD_TO_BAG_TAG);

        tagEvent(PDP_ADD_TO_BAG_TAG, getAttributes());
    }

    public void onItemRemovedFromFavorites() {
        resetAttribute();
        setAttribute(ITEM_REMOVED_FROM_FAVORITES_KEY, "TRUE");

        logAttributes(PDP_REMOVE_FAVORITE_TAG);

        tagEvent(PDP_REMOVE_FAVORITE_TAG, getAttributes());
    }

    public void onItemShared(String via) {
        resetAttribute();
        // The share flag is recorded as "Success" rather than "TRUE", and the channel goes under
        // its own type key.
        setAttribute(SHARE_WITH_FRIEND_KEY, "Success");
        setAttribute(SHARE_WITH_FRIEND_KEY_TYPE, via);

        logAttributes(PDP_SHARE_TAG);

        tagEvent(PDP_SHARE_TAG, getAttributes());
    }

    public void onSpecialOrderTriggered() {
        resetAttribute();
        setAttribute(SPECIAL_ORDER_TRIGGERED_KEY, "TRUE");

        logAttributes(PDP_SPECIAL_ORDER_TAG);

        tagEvent(PDP_SPECIAL_ORDER_TAG, getAttributes());
    }

}
