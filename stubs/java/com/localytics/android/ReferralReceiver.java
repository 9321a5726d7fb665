// Stand-in for the Localytics SDK's ReferralReceiver: keeps the install referrer in Localytics.PROFILE
// ("referrer") instead of sending it anywhere.
package com.localytics.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            Localytics.PROFILE.put("referrer", referrer);
        }
    }
}
