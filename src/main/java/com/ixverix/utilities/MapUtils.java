/*
 * Clears every marker and overlay from a GoogleMap, doing nothing unless Google Play services
 * report SUCCESS for this context.
 */
package com.ixverix.utilities;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;

public class MapUtils {
    public static void clearMap(Context context, GoogleMap googleMap){

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if(result == ConnectionResult.SUCCESS) {
            // Requests garbage collection just before clearing; the runtime treats this only as a
            // hint.
            System.gc();
            googleMap.clear();
        }
    }
}
