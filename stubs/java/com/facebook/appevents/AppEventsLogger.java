// Stand-in for the Facebook SDK's AppEventsLogger: reaches no host; logged events are kept in memory
// (EVENTS) for tests to read.
package com.facebook.appevents;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {

    public static final List<String> EVENTS = new ArrayList<>();

    public static void activateApp(Context context) {
        EVENTS.add("fb_mobile_activate_app");
    }
}
