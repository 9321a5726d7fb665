// Stand-in for Urban Airship's UAirship: reaches no host. Its context is the running Application (the
// real one is handed it at take-off).
package com.urbanairship;

import android.app.ActivityThread;
import android.content.Context;

import com.urbanairship.analytics.Analytics;

public class UAirship {

    private static UAirship shared;

    private final Analytics analytics = new Analytics();

    public static UAirship shared() {
        if (shared == null) {
            shared = new UAirship();
        }
        return shared;
    }

    public Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }

    public Analytics getAnalytics() {
        return analytics;
    }
}
