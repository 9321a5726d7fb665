package com.localytics.android;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;

/**
 * Class to help determine the existence of Google Play Services on the system.
 */
class PlayServicesUtils
{
    /**
     * Return if location services is present on the system.
     */
    static boolean isLocationAvailable()
    {
        // These flags reflect only the classpath and are fixed once in the static initializer.
        // They do not reflect device state.
        return LOCATION_IN_CLASSPATH;
    }

    /**
     * Return if GCM is present on the system.
     */
    static boolean isGCMAvailable()
    {
        // Stays true even when Play Services is missing or outdated on the device. Scheduling
        // checks that separately.
        return GCM_IN_CLASSPATH;
    }

    /**
     * Return if FCM is present on the system.
     */
    static boolean isFCMAvailable()
    {
        return FCM_IN_CLASSPATH;
    }

    /**
     * Return if advertising is present on the system.
     */
    static boolean isAdvertisingAvailable()
    {
        return ADVERTISING_IN_CLASSPATH;
    }

    /**
     * Schedule a background task.
     *
     * @param t   GcmTaskService subclass that will be called
     * @param tag String that will identify the task to be executed
     */
    static void scheduleBackgroundTask(@NonNull final Context context, @NonNull final Class<? extends GcmTaskService> t, final String tag, final int networkState,
            final Bundle bundle)
    {
        // Runs before any check, so the component stays enabled even when scheduling then fails.
        ManifestUtil.enableClassInManifest(context, t); // Ensure that the GcmTaskService is enabled in the manifest's components list

        final boolean canUseGcm = canUseGCMNetworkManager(context);

        if (canUseGcm && isServiceInManifest(context, t))
        {
            // The window runs from 0 to 30 seconds. setUpdateCurrent replaces a pending task that
            // has the same tag instead of adding a second one.
            final Task task = new OneoffTask.Builder().setService(t)
                                                      .setExecutionWindow(0, 30)
                                                      .setTag(tag)
                                                      .setUpdateCurrent(true)
                                                      .setRequiredNetwork(networkState)
                                                      .setRequiresCharging(false)
                                                      .setExtras(bundle)
                                                      .build();

            final GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(context);
            gcmNetworkManager.schedule(task);
        }
        else
        {
            // If canUseGcm is true here, only the manifest check failed. Nothing is thrown or
            // retried.
            Localytics.Log.e(String.format("Unable to schedule task %s. Task failed due to %s", tag, canUseGcm ? "Service not found in manifest" :
                    "GCM not imported or unavailable on this device."));
        }
    }

    /**
     * Cancel a task.
     *
     * @param tag String that will identify the task to be canceled
     */
    static void cancelBackgroundTask(@NonNull final Context context, final String tag, @NonNull final Class<? extends GcmTaskService> t)
    {
        // Uses the same checks as scheduling, and the cancel is silently skipped when either
        // fails.
        if (canUseGCMNetworkManager(context) && isServiceInManifest(context, t))
        {
            final GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(context);
            gcmNetworkManager.cancelTask(tag, t);
        }
    }

    private static boolean canUseGCMNetworkManager(final Context context)
    {
        // The cheap classpath flag goes first, so the device query runs only when GCM is loadable.
        return GCM_IN_CLASSPATH && isPlayServicesAvailableOnDevice(context);
    }

    private static boolean isPlayServicesAvailableOnDevice(final Context appContext)
    {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

        // Any result other than SUCCESS, including one that requires an update, counts as
        // unavailable.
        return apiAvailability.isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS;
    }

    /**
     * @param t - GcmTaskService subclass
     */
    private static boolean isServiceInManifest(@NonNull final Context context, @NonNull final Class t)
    {
        // This holds the package-qualified canonical name, which is null for anonymous or local
        // classes.
        final String classSimpleName = t.getCanonicalName();

        // Passing either ManifestUtil check counts as the service being present.
        return ManifestUtil.isServiceInManifest(context, classSimpleName) || ManifestUtil.isServiceSubclassedInManifest(context, classSimpleName);
    }

    // Each flag records whether Class.forName could load the library's class.
    private static final boolean GCM_IN_CLASSPATH;
    private static final boolean FCM_IN_CLASSPATH;
    private static final boolean LOCATION_IN_CLASSPATH;
    private static final boolean ADVERTISING_IN_CLASSPATH;

    static
    {
        boolean gcmInClasspath = false;
        try
        {
            // Catching Throwable also covers NoClassDefFoundError and other linkage errors, not
            // only ClassNotFoundException.
            Class.forName("com.google.android.gms.gcm.GcmNetworkManager");
            gcmInClasspath = true;
        }
        catch (final Throwable e)
        {
            // GCM library not available.
        }
        finally
        {
            // The finally block assigns each final flag exactly once, whether or not loading
            // failed.
            GCM_IN_CLASSPATH = gcmInClasspath;
        }

        boolean fcmInClasspath = false;
        try
        {
            Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            fcmInClasspath = true;
        }
        catch (final Throwable e)
        {
            // FCM library not available.
        }
        finally
        {
            FCM_IN_CLASSPATH = fcmInClasspath;
        }

        boolean locationInClasspath = false;
        try
        {
            Class.forName("com.google.android.gms.location.LocationServices");
            locationInClasspath = true;
        }
        catch (final Throwable e)
        {
            // Location Services library not available.
        }
        finally
        {
            LOCATION_IN_CLASSPATH = locationInClasspath;
        }

        boolean advertisingInClasspath = false;
        try
        {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            advertisingInClasspath = true;
        }
        catch (final Throwable e)
        {
            // Advertising library not available.
        }
        finally
        {
            ADVERTISING_IN_CLASSPATH = advertisingInClasspath;
        }
    }
}
