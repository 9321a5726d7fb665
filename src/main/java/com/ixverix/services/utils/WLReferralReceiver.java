/*
 * Forwards each broadcast it receives, such as an install referral, to a new Localytics
 * ReferralReceiver, so that library handles the referral data.
 */
package com.ixverix.services.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.localytics.android.ReferralReceiver;

public class WLReferralReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ReferralReceiver localyticsRefReceiver = new ReferralReceiver();

        //Forward to the install referrer receiver
        localyticsRefReceiver.onReceive(context, intent);
    }
}
