/*
 * Reverse-geocodes a latitude and longitude, picks a shipping state from the result and opens
 * LocationActivity to ask the user to confirm or change it. The prompt runs only while
 * AppConstants.shouldShowStateSelectorAlert is set, and the flag is cleared as the prompt is
 * prepared. States come from a StatesPresenter built with this presenter as its view. The static
 * getCurrentLocation reads the device's last known fix and stores it on the account. The
 * StatesView and LocationListener callbacks this class implements do nothing.
 */
package com.ixverix.presenter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.ixverix.activity.LocationActivity;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.State;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.Utils;
import com.ixverix.views.StatesView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationPresenter extends BasePresenter implements StatesView, LocationListener {
    /**
     * Static, so the value is shared by all instances. Each lookup sets it from its own country.
     */
    private static boolean inUS = false;
    /**
     * Kept between calls on one instance, so a state found earlier suppresses the default-state
     * fallback later.
     */
    private State state;
    private StatesPresenter statesPresenter;

    public LocationPresenter(Context context, Object view) {
        super(context, view);
    }

    public void requestLocation(Double latitude, Double longitude) {
        // A new StatesPresenter is built for every request; handleLocation relies on it having
        // been created here first.
        statesPresenter = new StatesPresenter(context, this);
        Geocoder gcd = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = null;
        try {
            // At most one result is asked for. An IOException or an empty result leaves the prompt
            // flags untouched and shows nothing.
            addresses = gcd.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) handleLocation(addresses);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void handleLocation(List<Address> list) {
        String shortStateName = list.get(0).getAdminArea();
        String localName = list.get(0).getCountryName();
        list.get(0).getLocality();
        list.get(0).getCountryCode();
        list.get(0).getPostalCode();

        // The flag is cleared before anything else, so later lookups show no prompt until
        // something sets it again.
        if (AppConstants.shouldShowStateSelectorAlert) {
            AppConstants.shouldShowStateSelectorAlert = false;

            // The country-code test decides both the default-state fallback and the wording of the
            // prompt.
            inUS = "US".equalsIgnoreCase(list.get(0).getCountryCode());

            if (shortStateName != null) {
                state = statesPresenter.stateWithName(shortStateName, context);
            }

            // Falls back to the default state only inside the US. Outside the US with no match,
            // the account's shipping state is left as it was.
            if (state == null && inUS) {
                state = statesPresenter.defaultState();
            }

            if (state != null) IxverixAccount.getInstance(context).setShippingState(state);

            // The outside-US message stays unless the device is in the US and a state name is
            // known. In that case it becomes a question naming the state, with the buttons
            // "Change" and "Yes". Outside the US the buttons are "No thanks" and "Choose state".
            String title = "Shipping Location";
            String message = "It looks like you are outside the US. To see wine prices, you must choose a valid US state.";
            String cancel = "Change";
            String other = "Yes";
            if (inUS) {
                if (shortStateName != null) message = "Your shipping location is set to " + shortStateName + ". Is that correct?";
            } else {
                cancel = "No thanks";
                other = "Choose state";
            }

            Intent i = new Intent(context, LocationActivity.class);
            // Needed because the context may not be an Activity, and starting an activity from a
            // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bdl = new Bundle();
            bdl.putString("body", message);
            bdl.putString("title", title);
            bdl.putString("cancelButtonTitle", cancel);
            bdl.putString("otherButtonTitle", other);
            bdl.putString("state", shortStateName);
            i.putExtras(bdl);

            context.startActivity(i);
            // The reverse-geocoding flag is reset only on this path, where the prompt is launched.
            AppConstants.isCurrentlyReverseGeocoding = false;
        }
    }

    /**
     * Needs fine or coarse permission. It returns the last known GPS fix, falling back to the
     * network fix, and that value may be null. The result is stored on the account either way.
     * The listener it registers is removed again once the last known fixes have been read.
     */
    public static Location getCurrentLocation(Context c) {
        Location location = null;
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            LocationManager locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            // Removes itself on the first update it receives; the other callbacks are left empty.
            LocationListener ll = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (locationManager != null) {
                        locationManager.removeUpdates(this);
                    }
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };
            try {
                if (locationManager != null) {
                    // Registering a provider before reading its last known fix gives it a chance
                    // to produce one. The network provider is tried only when GPS has no fix.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, ll);
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location == null) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, ll);
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                    // The last known fix is all that is returned, so no provider is left running
                    // for a new fix that may never come.
                    locationManager.removeUpdates(ll);
                }
                IxverixAccount.getInstance(c).setUserLocation(location);
                Utils.log("/// Current location: "+location);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else {
            Utils.log("/// Current location null; location permission denied");
            // Without permission the stored location is cleared to null.
            IxverixAccount.getInstance(c).setUserLocation(null);
        }
        return location;
    }

    /**
     * These callbacks are empty because states are read synchronously through stateWithName and
     * defaultState, and the listener on this class is never registered.
     */
    @Override
    public void onFailure(String msgError) {

    }

    @Override
    public void setStates(List<State> items) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
