package com.ixverix.services.utils;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the state and country of the "lat"/"longi" position handed over by
 * IxverixApi.doreqLocation and broadcasts them on "com.ixverix.spirited_gourmet.location" (the
 * action LocationReciever declares) in a "data" bundle with "state" and "countryname". Nothing is
 * sent when the lookup finds no address.
 */
public class LocationService extends IntentService {

    public LocationService() {
        super("LocationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        double latitude = intent.getDoubleExtra("lat", 0);
        double longitude = intent.getDoubleExtra("longi", 0);
        try {
            Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                Bundle data = new Bundle();
                data.putString("state", addresses.get(0).getAdminArea());
                data.putString("countryname", addresses.get(0).getCountryName());
                data.putString("countrycode", addresses.get(0).getCountryCode());

                // LocationReciever is a manifest receiver, so the broadcast names this package.
                Intent broadcastIntent = new Intent("com.ixverix.spirited_gourmet.location");
                broadcastIntent.setPackage(getPackageName());
                broadcastIntent.putExtra("data", data);
                sendBroadcast(broadcastIntent);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
