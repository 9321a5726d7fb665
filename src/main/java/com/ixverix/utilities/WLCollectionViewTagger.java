package com.ixverix.utilities;

import android.content.Context;

/**
 * Class that holds logic related to logging the collection view usage to localytics
 */

public class WLCollectionViewTagger extends WLLocalyticsTagger {

    private static final String COLLECTION_TAG = "Collection";
    private static final String VIEW_START_TAG = COLLECTION_TAG + " - Start";

    private static final String LIST_ID = "ListID";

    /**
     * Instantiate new Tagger with current context
     *
     * @param context
     */
    public WLCollectionViewTagger(Context context) {
        super(context);
    }

    /**
     * @see WLLocalyticsTagger#onStart(long)
     */
    @Override
    public void onStart(long elapsedTime) {
        super.onStart(elapsedTime);
        logAttributes(VIEW_START_TAG);
        // ListID is included only if setCollectionName ran before onStart.
        tagScreenEvent(COLLECTION_TAG, VIEW_START_TAG, this.getAttributes());
    }

    /**
     * Stores the list id and logs it but tags nothing; it goes out with a later tag.
     */
    public void setCollectionName(String name) {
        setAttribute(LIST_ID, name);
        logAttributes("Collection Name");
    }

}
