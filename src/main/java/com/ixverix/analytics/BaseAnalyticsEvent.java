/*
 * Declares the analytics contract: event and property name constants, duration bucket bounds, and
 * the tag, screen and view-lifecycle calls. VIEW_START and VIEW_END carry the #VIEW token, which
 * IxverixAnalytics replaces with a view's class simple name.
 */
package com.ixverix.analytics;

import android.net.Uri;

import java.util.Map;

public interface BaseAnalyticsEvent extends EventCycleContract {

    /**
     * Ascending exclusive upper bounds in seconds: IxverixAnalytics labels 45 seconds as
     * 41to61Seconds, and anything from 2401 up as GreaterThan2401Seconds.
     */
    int[] DURATION_SEGMENTS = new int[]{
            6, 11, 16, 21, 31, 41, 61, 121, 181, 301, 601, 901, 1201, 2401
    };
    String DURATION = "Duration";
    String DURATION_SEGMENT = "DurationSegment";
    String DURATION_UNIT = "Seconds";
    String APP_LAUNCH = "AppLaunch";
    String RESUME = "resume";
    String METHOD = "method";
    String[] METHODS = new String[]{
            "Direct", "RemoteNotification", "ProtocolHandler"
    };
    String PREVIOUS_VIEW = "PreviousView";
    String VIEW = "#VIEW";
    String VIEW_START = VIEW+"Start";
    String VIEW_END = VIEW;
    String SHIPPING_LOCATION = "ShippingLocation";
    String SHIPPING_STATE = "ShippingState";
    String LOCATION_LAT = "Latitude";
    String LOCATION_LONG = "Longitude";
    String ID_BUCKET = "IDBucket";


    void tag(String event);

    void tag(String event, Map<String, String> properties);

    void tagScreen(String screenName);

    void onResume();

    void onResume(Uri referer);

    void updateAnalyticUser();

    void onAppCreate();

    void onStop(long endedAt, Class fragment);

    void onStart(long endedAt, Class fragment, Uri referer);
}
