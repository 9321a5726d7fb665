/*
 * Records analytics for the credit-card payment screen through the Localytics base tagger. onStart
 * opens the session, sets three flags to "FALSE" alongside the StartedAt attribute, and tags the
 * screen and a start event. Each later callback clears the shared attribute map, sets one flag to
 * "TRUE" and tags its own event. onDestroy names the previous view and the event before the base
 * class sends the closing event and closes the session.
 */
package com.ixverix.utilities;

import android.content.Context;

import com.ixverix.fragment.WLSettingsPaymentInfoFragment;

import java.util.HashMap;

public class WLCreditCardTagger extends WLLocalyticsTagger {

    private static final String CARD_TAG = "Credit Card";

    private static final String CARD_START_TAG = "Credit Card - Start";
    private static final String CARD_SCAN_TAG = "Credit Card - Scan";
    private static final String CARD_SAVE_TAG = "Credit Card - Save";

    private static final String CARD_SCAN_START_KEY = "CardScanStarted";
    private static final String CARD_SCANNED_KEY = "CardScanned";
    private static final String CARD_SAVED_KEY = "PaymentDataSaved";


    public WLCreditCardTagger(Context context) {
        super(context);
    }


    @Override
    public void onStart(long startedAt) {
        super.onStart(startedAt);

        HashMap<String, String> attrs = new HashMap<String, String>();
        // There is no reset here, so the StartedAt attribute that super.onStart put in the map
        // goes out with the start event too.
        attrs.put(CARD_SAVED_KEY, "FALSE");
        attrs.put(CARD_SCAN_START_KEY, "FALSE");
        attrs.put(CARD_SCANNED_KEY,"FALSE");

        setAttributes(attrs);

        logAttributes(CARD_START_TAG);

        tagScreenEvent(CARD_TAG, CARD_START_TAG, getAttributes());
    }


    @Override
    public void onDestroy(long endedAt) {
        // This is set before super.onDestroy because PreviousView is the only attribute that
        // survives the reset done there.
        setPreviousView(WLSettingsPaymentInfoFragment.class.getSimpleName());
        setEventName(CARD_TAG);

        super.onDestroy(endedAt);
    }




    public void onScanStart(){
        // Clearing first means the event carries only CardScanStarted, which sets it apart from
        // onScanFinished under the same event name.
        resetAttribute();

        // set the attribute
        setAttribute(CARD_SCAN_START_KEY, "TRUE");

        logAttributes(CARD_SCAN_TAG);

        tagEvent(CARD_SCAN_TAG, getAttributes());
    }

    public void onScanFinished(){
        resetAttribute();

        setAttribute(CARD_SCANNED_KEY, "TRUE");

        logAttributes(CARD_SCAN_TAG);

        tagEvent(CARD_SCAN_TAG, getAttributes());
    }


    public void onPaymentCreditCardSaved(){
        resetAttribute();

        // add the attributes
        setAttribute(CARD_SAVED_KEY, "TRUE");

        logAttributes(CARD_SAVE_TAG);

        tagEvent(CARD_SAVE_TAG, getAttributes());
    }


}
