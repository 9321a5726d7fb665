/*
 * Reports search usage as tagged events. onStart runs the base class's start, then tags the
 * screen's start event. Each term change and each autocomplete choice resets the shared
 * attributes, sets its single key and tags one event. onDestroy sets Search as the event name
 * before the base class finishes.
 */
package com.ixverix.utilities;

import android.content.Context;

/**
 * Class that holds logic related to logging the search usage to localytics
 */
public class WLSearchTagger extends WLLocalyticsTagger {

    private static final String SEARCH_TAG = "Search";
    private static final String SEARCH_START_TAG = SEARCH_TAG + " - Start";
    private static final String SEARCH_TERM_TAG = SEARCH_TAG + " - Term";
    private static final String AUTOCOMPLETE_TAG = SEARCH_TAG + " - Autocomplete";

    private static final String TERM_KEY = "Term";
    private static final String AUTOCOMPLETE_KEY = "Autocomplete";

    public WLSearchTagger(Context context) {
        super(context);
    }

    @Override
    public void onStart(long startedAt) {
        // The base class's start runs first, so the attributes read for the start event reflect
        // it.
        super.onStart(startedAt);
        logAttributes(SEARCH_START_TAG);
        tagScreenEvent(SEARCH_TAG, SEARCH_START_TAG, getAttributes());
    }

    /**
     * Resetting first means the event carries only the current term, not the values set by earlier
     * calls.
     */
    public void onSearchTerChanged(String term) {
        resetAttribute();
        setAttribute(TERM_KEY, term);
        logAttributes(SEARCH_TERM_TAG);
        tagEvent(SEARCH_TERM_TAG, getAttributes());
    }

    public void onAutocompleteSelected() {
        resetAttribute();
        setAttribute(AUTOCOMPLETE_KEY, "TRUE");
        logAttributes(AUTOCOMPLETE_TAG);
        tagEvent(AUTOCOMPLETE_TAG, getAttributes());
    }

    @Override
    public void onDestroy(long endedAt) {
        // Must come before super.onDestroy so the base class's finish sees Search as the event
        // name.
        setEventName(SEARCH_TAG);
        super.onDestroy(endedAt);
    }
}
