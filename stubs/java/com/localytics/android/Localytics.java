// Stand-in for the Localytics SDK's static API: reaches no host and shows no notification. Tagged events,
// screens, the customer profile and the pushes handed to it are kept in memory for tests to read.
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Localytics {

    public static final List<String> EVENTS = new ArrayList<>();
    public static final List<Map<String, String>> EVENT_ATTRIBUTES = new ArrayList<>();
    public static final List<String> SCREENS = new ArrayList<>();
    public static final Map<String, String> PROFILE = new HashMap<>();
    public static final List<Bundle> PUSHES = new ArrayList<>();

    static boolean loggingEnabled;

    private Localytics() {
    }

    /**
     * No lifecycle callbacks are registered in this stub, unlike the SDK, whose autoIntegrate
     * opens and closes sessions as activities resume and pause.
     */
    public static void autoIntegrate(Application application) {
    }

    public static void integrate(Context context) {
    }

    public static void openSession() {
    }

    public static void closeSession() {
    }

    public static void upload() {
    }

    public static void registerPush() {
    }

    public static void setPushRegistrationId(String registrationId) {
        PROFILE.put("push_registration_id", registrationId);
    }

    public static void displayPushNotification(Bundle data) {
        PUSHES.add(data);
    }

    public static void handlePushNotificationOpened(Intent intent) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void setCustomerId(String customerId) {
        PROFILE.put("customer_id", customerId);
    }

    public static void setCustomerEmail(String email) {
        PROFILE.put("email", email);
    }

    public static void setCustomerFullName(String fullName) {
        PROFILE.put("full_name", fullName);
    }

    public static void setCustomDimension(int dimension, String value) {
        PROFILE.put("custom_dimension_" + dimension, value);
    }

    public static void tagEvent(String eventName) {
        tagEvent(eventName, null);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        EVENTS.add(eventName);
        // The SDK queues the event for upload, but this stub only records it, storing a null map
        // as an empty one so EVENT_ATTRIBUTES stays index-aligned with EVENTS.
        EVENT_ATTRIBUTES.add(attributes != null ? new HashMap<>(attributes) : new HashMap<String, String>());
    }

    public static void tagScreen(String screen) {
        SCREENS.add(screen);
    }

    static final class Log {

        private static final String TAG = "Localytics";

        static void v(String message) {
            android.util.Log.v(TAG, message);
        }

        static void e(String message) {
            android.util.Log.e(TAG, message);
        }

        static void e(String message, Throwable error) {
            android.util.Log.e(TAG, message, error);
        }
    }
}
