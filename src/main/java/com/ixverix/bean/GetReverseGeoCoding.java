package com.ixverix.bean;

import android.location.Address;
import android.location.Geocoder;

import com.ixverix.utilities.AppConstants;

import java.util.List;
import java.util.Locale;

/**
 * Turns a coordinate into the state and country it lies in, with the platform geocoder. Call
 * getAddress off the main thread, then read getState and getCountry; both stay null when the
 * lookup finds nothing, fails, or no activity is showing.
 */
public class GetReverseGeoCoding {

    private String state;
    private String country;

    /**
     * Coordinates are decimal strings, e.g. "40.7". Text that is not a number finds nothing.
     */
    public void getAddress(String latitude, String longitude) {
        state = null;
        country = null;
        if (AppConstants.mCurrentActivity == null) {
            return;
        }
        try {
            Geocoder geocoder = new Geocoder(AppConstants.mCurrentActivity.getApplicationContext(), Locale.US);
            List<Address> addresses = geocoder.getFromLocation(Double.parseDouble(latitude),
                    Double.parseDouble(longitude), 1);
            if (addresses != null && !addresses.isEmpty()) {
                // The state comes back as its full name, e.g. "Massachusetts".
                state = addresses.get(0).getAdminArea();
                country = addresses.get(0).getCountryName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }
}
