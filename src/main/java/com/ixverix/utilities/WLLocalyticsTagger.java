/*
 * Base tagger that sends screen and action events to Localytics. Each instance keeps one mutable
 * attribute map: every setter writes into it, and every tagEvent sends all of it. Subclasses clear
 * and refill the map for each event. Construction integrates Localytics and sets the customer
 * identity. onStart records the start time and opens a session. onDestroy rebuilds the map with
 * location and duration, tags the event, uploads and closes the session. Because of this,
 * setEventName must be called before onDestroy.
 */
package com.ixverix.utilities;

import android.content.Context;
import android.location.Location;
import android.support.annotation.Nullable;

import com.ixverix.analytics.IxverixAnalytics;
import com.ixverix.analytics.EventCycleContract;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.UserBean;
import com.google.gson.GsonBuilder;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.Map;

public class WLLocalyticsTagger implements EventCycleContract {

    /**
     * Shared by getInstance; it is created with the first context passed, and later contexts are
     * ignored.
     */
    private static WLLocalyticsTagger mInstance;

    public static final String PREVIOUS_VIEW_KEY = "PreviousView";
    public static final String LOCATION_LAT_KEY = "Latitude";
    public static final String LOCATION_LONG_KEY = "Longitude";
    public static final String SHIPPING_LOCATION_KEY = "ShippingLocation";
    public static final String SHIPPING_STATE_KEY = "ShippingState";
    public static final String DURATION_KEY = "Duration";
    public static final String DURATION_SEGMENT_KEY = "DurationSegment";
    private static final String DURATION_SEGMENT_UNIT = "Seconds";
    public static final String STARTED_AT_KEY = "StartedAt";

    private Context mContext;
    private IxverixAccount mAccount;
    private HashMap<String, String> attributes;
    private String eventName;
    /**
     * A value of -1 means onStart has not run, in which case onDestroy reports a duration of zero.
     */
    public long startedAt = -1;
    /**
     * Ascending upper bounds in seconds that setDurationSegment walks to name a time bucket.
     */
    private static final int[] DURATION_SEGMENTS = {6, 11, 16, 21, 31, 41, 61, 121, 181, 301, 601, 901, 1201, 2401};
    protected IxverixAnalytics ixverixAnalytics;

    public WLLocalyticsTagger(Context context) {
        mContext = context;
        mAccount = IxverixAccount.getInstance(context);
        attributes = new HashMap<String, String>();

        integrate();

        // A null anywhere in the user or fulfiller chain raises the caught exception. Identity
        // setters that ran before that point keep their effect: for example, a missing fulfiller
        // still leaves the id, email and name set.
        try {
            UserBean user = mAccount.getCurrentUser();
            Localytics.setCustomerId(user.getId());
            Localytics.setCustomerEmail(user.getEmail());
            Localytics.setCustomerFullName(user.getUser_name());
            Localytics.setCustomDimension(0, mAccount.getCurrentFulfiller().getName());
        } catch (NullPointerException npe) {
            // something may be null
        }

    }

    public static WLLocalyticsTagger getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WLLocalyticsTagger(context);
        }

        return mInstance;
    }

    /**
     * Exceptions are printed and swallowed, so integration problems never stop construction.
     */
    public void integrate() {
        try {
            Localytics.setLoggingEnabled(false);
            Localytics.integrate(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Extra attributes are merged into the shared map, overwriting equal keys, and the whole map
     * is sent, so anything not cleared earlier rides along. Passing getAttributes() itself just
     * re-puts each entry into the same map.
     */
    public void tagEvent(String eventName, @Nullable HashMap<String, String> additionalAttributes)   {
        if (additionalAttributes != null) {
            setAttributes(additionalAttributes);
        }

        Localytics.tagEvent(eventName, getAttributes());
    }

    public void tagScreenEvent(String screenName,
                               String eventName, HashMap<String, String> additionalAttributes) {
        Localytics.tagScreen(screenName);
        tagEvent(eventName, additionalAttributes);
    }

    /**
     * This overload sends the event without attributes and leaves the map untouched.
     */
    public void tagScreenEvent(String screenName,
                               String eventName) {
        Localytics.tagScreen(screenName);
        Localytics.tagEvent(eventName);
    }

    public void setScreenName(String name) {
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void setAttribute(String key, long value) {
        setAttribute(key, String.valueOf(value));
    }

    public void setAttributes(HashMap<String, String> additionalAttributes) {
        for(Map.Entry<String, String> entry : additionalAttributes.entrySet()) {
            Utils.log("#localytics set attribute "
                    + entry.getKey()
                    + " = "
                    + entry.getValue());
            setAttribute(entry.getKey(), entry.getValue());
        }
    }

    /**
     * State comes from the account's state code when it is not blank, and shipping from the
     * shipping zip. If the shipping address is missing, the caught exception leaves shipping
     * empty, so it falls back to the state: state "CA" with no zip gives ShippingLocation "CA" and
     * ShippingState "CA".
     */
    protected void buildLocationAttributes() {
        HashMap<String, String> locationAttributes = new HashMap<String, String>();

        String state = "";
        String shipping = "";

        try {
            if (!StringUtils.isBlank(mAccount.currentStateCode())) {
                state = mAccount.currentStateCode();
            }

            shipping = mAccount.getShippingAddress().getZipCodeStr();
        } catch (NullPointerException npe) {
            // something may be null
        }

        shipping = !StringUtils.isBlank(shipping)? shipping : state;

        // Latitude and longitude are added only when a user location is known.
        if (mAccount.getUserLocation() != null) {
            Location location = mAccount.getUserLocation();
            locationAttributes.put(LOCATION_LAT_KEY, String.valueOf(location.getLatitude()));
            locationAttributes.put(LOCATION_LONG_KEY, String.valueOf(location.getLongitude()));
        }

        locationAttributes.put(SHIPPING_LOCATION_KEY, shipping);
        locationAttributes.put(SHIPPING_STATE_KEY, state);

        setAttributes(locationAttributes);
    }

    /**
     * The map is cleared in place, so any reference previously returned by getAttributes sees it
     * empty too.
     */
    protected void resetAttribute() {
        if (attributes == null) {
            attributes = new HashMap<String, String>();
        } else {
            attributes.clear();
        }
    }

    /**
     * Milliseconds are truncated to whole seconds: 12500 gives Duration "12", and the segment is
     * computed from 12.
     */
    public void setDuration(long duration) {
        long mDuration = duration / 1000;
        setAttribute(DURATION_KEY, String.valueOf(mDuration));

        setDurationSegment((int) mDuration);
    }

    public void setDuration(long start, long end) {
        setDuration(end - start);
    }

    public HashMap<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Gson serializes the map to JSON for the log; failures are printed, not thrown.
     */
    protected void logAttributes(String eventName) {
        Utils.log("#localytics event " + eventName);
        Utils.log("#--- * ---#");
        try {
            Utils.log(new GsonBuilder().create().toJson(getAttributes()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Utils.log("#--- * ---#");
    }

    /**
     * Each bound the duration reaches moves last forward, and the first bound above it closes the
     * range. For example, 12 passes 6 and 11 and stops at 16, giving "11to16Seconds". A value of 3
     * stops at 6, giving "0to6Seconds".
     */
    public void setDurationSegment(int duration) {
        String segment = "";
        int last = 0;
        for (int seconds : DURATION_SEGMENTS) {
            if (duration < seconds) {
                segment = String.format("%dto%d%s", last, seconds, DURATION_SEGMENT_UNIT);
                break;
            } else {
                segment = String.format("GreaterThan%d%s", last, DURATION_SEGMENT_UNIT);
                last = seconds;
            }
        }

        setAttribute(DURATION_SEGMENT_KEY, segment);
    }

    public void setPreviousView(String previousView) {
        setAttribute(PREVIOUS_VIEW_KEY, previousView);
    }




    /**
     * StartedAt is added without clearing the map, so it goes out with the next event unless a
     * subclass resets first.
     */
    @Override
    public void onStart(long startedAt) {
        this.startedAt = startedAt;
        Localytics.openSession();

        setAttribute(STARTED_AT_KEY, startedAt);
    }

    @Override
    public void onDestroy(long endedAt) {
        // rebuild the attributes from scratch, keeping the previous view set before this call
        String previousView = attributes.get(PREVIOUS_VIEW_KEY);
        resetAttribute();
        // After the reset, only location, PreviousView and duration reach the closing event; flags
        // from earlier events are dropped.
        buildLocationAttributes();
        if (previousView != null) setPreviousView(previousView);

        // without a start time the duration is zero
        if (startedAt < 0) setDuration(0);
        else setDuration(startedAt, endedAt);

        // log it
        logAttributes(eventName);

        // send the tag
        tagEvent(eventName, getAttributes());

        // finish events
        Localytics.upload();
        Localytics.closeSession();
    }

    public void setEventName(String name) {
        eventName = name;
    }

    /**
     * Fetches the account again if the field is null.
     */
    public IxverixAccount getAccount() {
        if (mAccount == null) {
            mAccount = IxverixAccount.getInstance(mContext);
        }
        return mAccount;
    }

    public Context getContext() {
        return mContext;
    }

}
