package com.ixverix.tnb;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder as a test sets it: every lookup, by place or by name, answers with the
 * place the test gave (on a device the platform's geocoding service would). Tests use it with
 * {@code @Config(shadows = GivenGeocoder.class)}.
 */
@Implements(Geocoder.class)
public class GivenGeocoder {

    private static final List<Address> places = new ArrayList<>();

    /** From now on, reverse lookups find this place, which a test may change further. */
    static Address answer(String street, String city, String state, String zip, double latitude, double longitude) {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, street);
        a.setLocality(city);
        a.setAdminArea(state);
        a.setPostalCode(zip);
        a.setCountryCode("US");
        a.setCountryName("United States");
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        places.clear();
        places.add(a);
        return a;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(places.subList(0, Math.min(maxResults, places.size())));
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return getFromLocation(0, 0, maxResults);
    }

    @Resetter
    public static void reset() {
        places.clear();
    }
}
