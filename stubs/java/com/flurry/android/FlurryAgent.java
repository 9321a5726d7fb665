// Stand-in for the Flurry SDK's FlurryAgent: reaches no host; it only counts the sessions left open.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    public static int openSessions;

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        openSessions++;
    }

    public static void onEndSession(Context context) {
        openSessions--;
    }
}
