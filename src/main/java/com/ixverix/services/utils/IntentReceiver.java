/*
 * A broadcast receiver that takes an intent's "url" extra and hands it to PushUtils.handleOpenURL,
 * only when it is non-empty and contains "dryncdirect"; any other intent is ignored.
 */
package com.ixverix.services.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixverix.utilities.AppDelegate;

public class IntentReceiver extends BroadcastReceiver {
	
	public static String APID_UPDATED_ACTION_SUFFIX = ".apid.updated";
	
	public IntentReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // An opened notification's url is routed to its screen.
        logPushExtras(intent, context);
    }

    private void logPushExtras(Intent intent, Context context) {
        // Null intents and urls failing the checks below are dropped silently.
        if (intent != null) {
            String url = intent.getStringExtra("url");
            if (url != null && url.length() > 0 && url.contains("dryncdirect")) {
                // handleOpenURL gets the same arguments whether or not the activity is visible.
                if(!AppDelegate.isActivityVisible()){
                	PushUtils.handleOpenURL(url, false, true, context);
                } else {
                	PushUtils.handleOpenURL(url, false, true, context);
                }
            }
        }
    }

}
