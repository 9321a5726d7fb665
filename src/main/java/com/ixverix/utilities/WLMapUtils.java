/*
 * Geocoding helpers built on Android's Geocoder and Google Maps. locateOrder uses the order's
 * stored coordinates, or geocodes its street and city through getLatLong, then adds a marker and
 * centres the camera there. getLatLong and getAddressByZipcode join the non-blank address parts
 * with ", " and take the first forward-geocoding result. getAddress reverse-geocodes a Location.
 * Each lookup catches its exceptions and returns null instead of throwing.
 */
package com.ixverix.utilities;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ixverix.model.WLOrder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class WLMapUtils {

    /**
     * Any exception is printed and logged, so the caller never sees a failure.
     */
    public static void locateOrder(Context context, GoogleMap mMap, WLOrder order) {
        try {
            LatLng pos;

            if (order.hasLatLng()) {
                pos = order.getLatLng();
            } else {
                // Only street and city are passed; state and zip are null.
                pos = getLatLong(
                        context,
                        order.getStreet1(),
                        order.getCity(),
                        null,
                        null
                );
            }

            mMap.addMarker(new MarkerOptions().position(pos));
            mMap.moveCamera(CameraUpdateFactory.newLatLng(pos));

        } catch (Exception e) {
            e.printStackTrace();
            Utils.log("#map error : " + e.getMessage());
        }
    }

    public static LatLng getLatLong(Context context, String street, String city, @Nullable String state, @Nullable String zipCode){
        LatLng pos = null;

        List<String> mapAddress = new ArrayList<>();

        // Blank parts are left out, so street "1 Main St" and city "Springfield" give "1 Main St,
        // Springfield".
        if (!StringUtils.isBlank(street)) mapAddress.add(street);
        if (!StringUtils.isBlank(city)) mapAddress.add(city);
        if (!StringUtils.isBlank(state)) mapAddress.add(state);
        if (!StringUtils.isBlank(zipCode)) mapAddress.add(zipCode);

        String address = TextUtils.join(", ", mapAddress.toArray());


        try {
            Utils.log("#map searching location on map " + address);

            Geocoder coder = new Geocoder(context);
            // At most one result is requested. An empty list makes get(0) throw, and a geocoder
            // IOException is caught as well; either way pos stays null.
            List<Address> addresses = coder.getFromLocationName(address, 1);
            Address assumedAddress = addresses.get(0);

            pos = new LatLng(assumedAddress.getLatitude(),
                    assumedAddress.getLongitude());
        } catch (Exception e) {
            e.printStackTrace();
            Utils.log("#map Unable to locate address : " + address);
        }

        return pos;
    }

    /**
     * Returns null on an empty result or any failure. Unlike the other lookups, errors here are
     * not logged.
     */
    public static Address getAddress(Context context,Location location) {
        Address assumedAddress = null;

        try {
            Geocoder coder = new Geocoder(context);

            Utils.log("Fetching addres: " + location.getLatitude() + " " + location.getLongitude());

            List<Address> addresses = coder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

            Utils.log("Location result: " + addresses.size());

            assumedAddress = addresses.get(0);

        } catch (Exception e){

        }

        return assumedAddress;
    }


    /**
     * Builds the same address string as getLatLong but returns the whole Address rather than just
     * its coordinates.
     */
    public static Address getAddressByZipcode(Context context, String street, String city, @Nullable String state, @Nullable String zipcode) {
        Address assumedAddress = null;

        List<String> mapAddress = new ArrayList<>();

        if (!StringUtils.isBlank(street)) mapAddress.add(street);
        if (!StringUtils.isBlank(city)) mapAddress.add(city);
        if (!StringUtils.isBlank(state)) mapAddress.add(state);
        if (!StringUtils.isBlank(zipcode)) mapAddress.add(zipcode);

        String address = TextUtils.join(", ", mapAddress.toArray());


        try {
            Utils.log("#map searching location on map " + address);

            Geocoder coder = new Geocoder(context);
            List<Address> addresses = coder.getFromLocationName(address, 1);
            assumedAddress = addresses.get(0);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.log("#map Unable to locate address : " + address);
        }
        return assumedAddress;
    }
}
