// Stand-in for the Localytics SDK's ManifestUtil: looks up and enables the app's own manifest services.
package com.localytics.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

final class ManifestUtil {

    private ManifestUtil() {
    }

    static void enableClassInManifest(Context context, Class<?> cls) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, cls),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    static boolean isServiceInManifest(Context context, String className) {
        for (ServiceInfo service : services(context)) {
            if (service.name.equals(className)) {
                return true;
            }
        }
        return false;
    }

    /** True when a service in the manifest is a subclass of the named class. */
    static boolean isServiceSubclassedInManifest(Context context, String className) {
        try {
            Class<?> parent = Class.forName(className);
            for (ServiceInfo service : services(context)) {
                if (parent.isAssignableFrom(Class.forName(service.name))) {
                    return true;
                }
            }
        } catch (ClassNotFoundException e) {
            Localytics.Log.e("Service class not found", e);
        }
        return false;
    }

    private static ServiceInfo[] services(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            return services != null ? services : new ServiceInfo[0];
        } catch (PackageManager.NameNotFoundException e) {
            return new ServiceInfo[0];
        }
    }
}
