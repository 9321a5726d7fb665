package com.ixverix.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

public class HardwareUtils {

    /**
     * Determines whether the device has a camera
     * @param context Context in which the check has to execute
     * @return true if the device has camera
     */
    public static boolean hasCamera(Context context) {

        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

    }

}
