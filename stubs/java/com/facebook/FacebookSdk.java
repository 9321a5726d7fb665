// Stand-in for the Facebook SDK's FacebookSdk: reaches no host. The real SDK initializes itself at start-up
// through a provider in its manifest; this stand-in answers with the running Application instead.
package com.facebook;

import android.app.ActivityThread;
import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
