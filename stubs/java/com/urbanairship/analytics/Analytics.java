// Stand-in for Urban Airship's Analytics: reaches no host; started activities are kept in memory.
package com.urbanairship.analytics;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Analytics {

    public final List<String> startedActivities = new ArrayList<>();

    public void activityStarted(Activity activity) {
        startedActivities.add(activity.getClass().getName());
    }
}
