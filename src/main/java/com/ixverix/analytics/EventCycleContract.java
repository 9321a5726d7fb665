/*
 * Declares timestamp-based start and destroy callbacks that BaseAnalyticsEvent builds on.
 */
package com.ixverix.analytics;

public interface EventCycleContract {
    void onStart(long timeInMillis);

    void onDestroy(long timeInMillis);
}
