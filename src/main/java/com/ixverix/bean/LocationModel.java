/*
 * Tracks the device position as a lazily created singleton and stores the latest coordinates in
 * IxverixPref. From those coordinates it starts two follow-ups: a reverse geocode that may set the
 * account's shipping state and show a one-time confirmation dialog, and a venue search whose
 * parsed results fill com.ixverix.clocation.LocationModel.venus. The constructor runs init, which
 * builds the LocationResult callback and calls getLocation to read provider state and arm the
 * dialog flags. Fixes reach that callback from the two listeners or the GetLastLocation timer
 * task. While timer1 is set, an accurate fix triggers fetchVenue and a fix may start
 * ReverseGeocodeLookupTask. All of these paths share latitude, longitude, currentLocation and the
 * stored preference coordinates.
 */
package com.ixverix.bean;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ixverix.activity.ListDialogActivity;
import com.ixverix.activity.MyWinesActivity;
import com.ixverix.parsing.ParsingData;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.BasePresenter;
import com.ixverix.presenter.StatesPresenter;
import com.ixverix.utilities.AppURLs;
import com.ixverix.utilities.Utils;
import com.ixverix.views.StatesView;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The service used in fetchVenue is not declared here and comes from BasePresenter.
 */
public class LocationModel extends BasePresenter implements StatesView {

    private static LocationModel sInstance;
    public static String LAST_KNOWN_LOCATION = "LastLocation";
    public static String CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";
    public static String CLIENT_SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET";
    public static  String FOOD_CATEGORY_ID = "4d4b7105d754a06374d81259";
    public static String WINE_SHOP_CATEGORY_ID = "4bf58dd8d48988d119951735";
    public static String LIQUOR_STORE_CATEGORY_ID = "4bf58dd8d48988d186941735";
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 100;

    /**
     * 60 * 1000 ms is one minute: the delay before GetLastLocation runs after each handled fix.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60;

    private final StatesPresenter statesPresenter;
    private Location currentLocation;
    private Location lastLocation;
    private double latitude;
    private double longitude;

    private IxverixPref myLocationPref;

    private Timer timer1;
    private boolean isGPSEnabled = false;
    private boolean isNetworkEnabled = false;
    private boolean canGetLocation = false;

    private Location new_Location;

    public int locationErrorCode;

    private Context context;

    private LocationResult locationResult;

    /**
     * Keeps reverse geocodes from overlapping. It is set before a lookup starts and cleared by
     * getLocation or after the dialog is shown.
     */
    public boolean isCurrentlyReverseGeocoding;

    /**
     * Arms the one-time state dialog. getLocation sets it and onPostExecute clears it just before
     * building the dialog.
     */
    public boolean shouldShowStateSelectorAlert;

    public boolean timeoutReached;

    private LocationManager locationManager;

    private Address address;

    /**
     * Once a US result sets this to true, nothing in this class sets it back, so later dialogs
     * keep the US wording.
     */
    private boolean inUS = false;

    private final WeakReference<Activity> mainActivityWeakRef;

    private LocationModel(Context mContext, Objects view) {
        super(mContext,view);
        // Keeps the application context rather than the caller's, so the long-lived singleton does
        // not hold on to the passed activity through this field.
        this.context = mContext.getApplicationContext();
        this.statesPresenter = new StatesPresenter(mContext, this);
        this.myLocationPref = new IxverixPref(context);
        // The context is cast to Activity, so the first caller of getInstance must pass an
        // Activity. The singleton holds it only through this weak reference, so the dialog skips
        // a finished activity without keeping it alive.
        mainActivityWeakRef = new WeakReference<Activity>((Activity) mContext);
        init();
        // init calls getLocation, which already fills locationManager, so here it is normally
        // already set.
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

    }

    /**
     * Creates the instance on the first call. Later calls return that instance and ignore their
     * context argument.
     */
    public static LocationModel getInstance(Context mContext) {
        if (sInstance == null) {
            sInstance = new LocationModel(mContext, null);
        }
        return sInstance;
    }

    private void init() {
        LocationResult locationResult = new LocationResult() {
            @Override
            public void gotLocation(Location newLocation) {
                // Every fix, whatever its accuracy, is saved to the preferences first, because
                // fetchVenue reads the coordinates from there.
                latitude = newLocation.getLatitude();
                longitude = newLocation.getLongitude();
                myLocationPref.setClat(latitude);
                myLocationPref.setClong(longitude);
                // The accuracy handling and rescheduling run only while timer1 is set. Otherwise
                // only the coordinates are stored.
                if (timer1 != null) {
                    Location oldLocation = locationManager.getLastKnownLocation(newLocation.getProvider());
                    // check if reverse geocoding should be used
                    fetchUserStateFromLocation(newLocation);
                    // getAccuracy is in metres. Example: a 15 m fix is taken at once and starts
                    // the venue search. A 50 m fix replaces a current 80 m fix but not a 30 m one,
                    // and starts nothing; a tie also replaces.
                    boolean desiredAccuracyReached = newLocation.getAccuracy() < 20;
                    if(desiredAccuracyReached){
                        // Get a fresh set of items
                        currentLocation = newLocation;
                        timeoutReachedHandler();
                    }
                    else if (currentLocation == null || currentLocation.getAccuracy() >= newLocation.getAccuracy()) {
                        currentLocation = newLocation;
                    }
                    // Restarts the one-minute countdown, so that GetLastLocation falls back to the
                    // cached provider fixes if the listeners deliver nothing sooner.
                    timer1.cancel();
                    timer1 = new Timer();
                    timer1.schedule(new GetLastLocation(), MIN_TIME_BW_UPDATES);
                }
            }
        };

        getLocation(context, locationResult);
    }

    public void setCurrentLocation(Location location) {
        // Sets both fields so that fetchVenue sees a current and a last location and skips
        // rebuilding one from the preferences.
        this.lastLocation = location;
        this.currentLocation = location;
    }

    /**
     * Unlike setCurrentLocation, this copies the coordinates into the fields and the preferences
     * but leaves currentLocation unchanged.
     */
    public void setLastKnownLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
        latitude = lastLocation.getLatitude();
        longitude = lastLocation.getLongitude();
        myLocationPref.setClat(latitude);
        myLocationPref.setClong(longitude);
    }

    private void fetchUserStateFromLocation(Location newLocation) {
        // Looks up the state only when the account has no shipping state, the fix is non-null and
        // no lookup is running. The flag is set before the internet check, so without a connection
        // it stays set and blocks later lookups until getLocation clears it.
        if (IxverixAccount.getInstance(context).noShippingState()
                && newLocation != null && !isCurrentlyReverseGeocoding) {
            isCurrentlyReverseGeocoding = true;
            if(Utils.checkInternet(context))
                new ReverseGeocodeLookupTask().execute();
        }
    }

    /**
     * The callback through which both listeners and GetLastLocation deliver a fix.
     */
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }

    /**
     * Remembers the callback, reads which providers are enabled and seeds lastLocation from their
     * cached fixes. It returns false when neither GPS nor network is enabled and then leaves the
     * dialog flags untouched. Otherwise it re-arms the state dialog and clears the lookup guard
     * before returning true.
     */
    public boolean getLocation(Context context, LocationResult result) {
        this.locationResult = result;
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        // A failure while querying a provider is ignored and leaves its flag at the previous
        // value, which is false at first.
        try {
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        try {
            isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }
        if (!isGPSEnabled && !isNetworkEnabled) {
            return false;
        } else {
            List<String> providers = new ArrayList<String>();
            if (isGPSEnabled) {
                lastLocation = locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            // When both providers are on, the network fix overwrites the GPS one, even when the
            // network fix is null.
            if (isNetworkEnabled) {
                lastLocation = locationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            isCurrentlyReverseGeocoding = false;
            shouldShowStateSelectorAlert = true;
            return true;
        }
    }
    /**
     * On a GPS fix it stops the fallback timer, hands the fix to the callback and unregisters both
     * listeners, so one fix ends updates from both providers. timer1 must already be set when a
     * fix arrives.
     */
    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            timer1.cancel();
            locationResult.gotLocation(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(locationListenerNetwork);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
        }
    };

    /**
     * Mirrors the GPS listener with the roles of the two listeners swapped.
     */
    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            timer1.cancel();
            locationResult.gotLocation(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(locationListenerGps);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
        }
    };

    public void startUpdateLocation() {
    }

    // get last known location
    class GetLastLocation extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer thread after the one-minute wait. It stops both listeners, then
            // reports the cached fix with the later timestamp, or whichever one exists, or null
            // when neither provider has one. Example: a GPS time of 1000 against a network time of
            // 2000 reports the network fix, and equal times also pick the network fix.
            locationManager.removeUpdates(locationListenerGps);
            locationManager.removeUpdates(locationListenerNetwork);

            Location net_loc = null, gps_loc = null;
            if (isGPSEnabled){
                gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            }
            if (isNetworkEnabled)
                net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);


            //if there are both values
            if (gps_loc != null && net_loc != null) {
                if (gps_loc.getTime() > net_loc.getTime())
                    locationResult.gotLocation(gps_loc);
                else
                    locationResult.gotLocation(net_loc);
                return;
            }

            if (gps_loc != null) {
                locationResult.gotLocation(gps_loc);
                return;
            }
            if (net_loc != null) {
                locationResult.gotLocation(net_loc);
                return;
            }
            locationResult.gotLocation(null);
        }

    }

    /**
     * Marks the wait as over and starts the venue search. It is reached only from a fix accurate
     * to under 20 m.
     */
    private void timeoutReachedHandler() {
        timeoutReached = true;
        fetchVenue();
    }

    /**
     * Both callbacks are empty. The class implements StatesView only so it can serve as the
     * StatesPresenter's view, and it uses just stateWithName.
     */
    @Override
    public void setStates(List<State> items) {
    }

    @Override
    public void onFailure(String message) {

    }

    /**
     * API call to get the list of venues which sell wine
     * near the user's location
     */
    public void fetchVenue(){

        // With both locations known it calls startUpdateLocation. Otherwise it rebuilds
        // currentLocation from the saved preference strings, such as "40.7" and "-74.0", and
        // writes the parsed values back. Non-numeric strings make parseDouble throw
        // NumberFormatException.
        if (currentLocation != null && lastLocation !=null) {
            startUpdateLocation();
        }
        else{
            final String lat = myLocationPref.getClat();
            final String longi = myLocationPref.getClong();
            if(lat!=null && !lat.equals("") && longi!=null && !longi.equals("")){
                double latt = Double.parseDouble(lat);
                double longitite = Double.parseDouble(longi);
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(latt);
                location.setLongitude(longitite);
                currentLocation = location;
                latitude = currentLocation.getLatitude();
                longitude = currentLocation.getLongitude();
                myLocationPref.setClat(latitude);
                myLocationPref.setClong(longitude);
            }
        }

        ArrayList<String> category = new ArrayList<>();
        category.add(LIQUOR_STORE_CATEGORY_ID);
        category.add(WINE_SHOP_CATEGORY_ID);
        category.add(FOOD_CATEGORY_ID);
        ArrayList<String> requestArray = new ArrayList<String>();
        String ll = myLocationPref.getClat() + "," + myLocationPref.getClong();
        StringBuilder firstQuery = new StringBuilder();
        for(String cat : category){
            firstQuery.append("/venues/search?ll=").append(ll).append("&limit=30&categoryId=").append(cat).append("&radius=600");
            requestArray.add(firstQuery.toString());
        }
        StringBuilder requestJopined = new StringBuilder("");

        for (int index = 0; index < requestArray.size(); index++) {
            requestJopined.append(requestArray.get(index)).append(",");
        }
        requestJopined.toString().substring(0, requestJopined.toString().length()-2);
        // The URL is built from the latitude and longitude fields. It is one batched call holding
        // three searches (600 m radius, 30 results each) for the same three category ids as the
        // constants, with each search pre-encoded. The comma between the coordinates is encoded
        // twice (%252C) so it stays encoded after the outer requests value is decoded.
        String url = AppURLs.FOURSQUARE_URL + "/v2/multi?client_secret="+CLIENT_SECRET+"&v=20120609&requests=%2Fvenues%2Fsearch%3Fradius%3D600%26ll%3D"+latitude+"%252C"+longitude+"%26limit%3D30%26categoryId%3D" +
                "4bf58dd8d48988d186941735" + "%2C%2Fvenues%2Fsearch%3Fradius%3D600%26ll%3D"+latitude+"%252C"+longitude+"%26limit%3D30%26categoryId%3D" +
                "4bf58dd8d48988d119951735" + "%2C%2Fvenues%2Fsearch%3Fradius%3D600%26ll%3D"+latitude+"%252C"+longitude+"%26limit%3D30%26categoryId%3D" +
                "4d4b7105d754a06374d81259" + "&client_id=" + CLIENT_ID;
        // A URISyntaxException is only printed, and the request below is still sent.
        try {
            new URI(url).toASCIIString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // Without a connection nothing is sent and the venue list keeps its old contents.
        if(Utils.checkInternet(context)) {
            Call<String> call = service.getVenue(url);
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // A successful response replaces com.ixverix.clocation.LocationModel.venus
                    // wholesale. Failures leave it unchanged.
                    if (response.isSuccessful()) {
                        ParsingData parser = new ParsingData();
                        ArrayList<Venues> venueList = parser.venueParser(response.body());
                        com.ixverix.clocation.LocationModel.venus.clear();
                        com.ixverix.clocation.LocationModel.venus.addAll(venueList);
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Geocodes currentLocation, as it stands when doInBackground runs, off the main thread. It
     * then applies the resulting state and shows the dialog on the main thread.
     */
    public class ReverseGeocodeLookupTask extends AsyncTask<Void, Void, Void> {

        protected Context applicationContext;

        GetReverseGeoCoding r_Reocoder = new GetReverseGeoCoding();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            r_Reocoder.getAddress(currentLocation.getLatitude()+"",currentLocation.getLongitude()+"");
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // The geocoder's state name is matched to a State. When a match is found it becomes
            // the account's shipping state, even if the dialog is not shown.
            State state = LocationModel.this.statesPresenter.stateWithName(r_Reocoder.getState(), context);
            if (state != null) {
                IxverixAccount.getInstance(context).setShippingState(state);
            }
            // The dialog is shown at most once per getLocation call, because the flag is cleared
            // here and set only there.
            if (shouldShowStateSelectorAlert) {
                shouldShowStateSelectorAlert = false;
                // A result counts as US only when the country is "United States", in any letter
                // case, and the state name matched a State.
                if (r_Reocoder.getCountry() != null && r_Reocoder.getCountry()
                        .equalsIgnoreCase("United States") && state != null) {
                    inUS = true;
                }
                String title = "Shipping Location";
                String body = "It looks like you are outside the US. To see wine prices, you must choose a valid US state.";
                String cancelButtonTitle = "Yes";
                String otherButtonTitle = "Change";
                // Example: a US result naming Ohio gives "Your shipping location is set to Ohio.
                // Is that correct?" with Yes and Change. Any other result gives the outside-the-US
                // text with No thanks and Choose state.
                if (inUS) {
                    body = "Your shipping location is set to " + r_Reocoder.getState()
                            + ". Is that correct?";
                } else {
                    cancelButtonTitle = "No thanks";
                    otherButtonTitle = "Choose state";
                }
                // The dialog needs a live activity. If the activity is gone or finishing, nothing
                // is shown and isCurrentlyReverseGeocoding stays true.
                if(mainActivityWeakRef.get()!=null && !mainActivityWeakRef.get().isFinishing()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(mainActivityWeakRef.get());
                    alert.setTitle(title);
                    alert.setMessage(body).setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // close the dialog, nothing more to do
                        }
                    }).setPositiveButton(otherButtonTitle, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens ListDialogActivity in "states" mode with request code 150. The
                            // activity must be a MyWinesActivity for the cast to succeed.
                            Intent stateDialogActivity = new Intent(context,ListDialogActivity.class);
                            stateDialogActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            stateDialogActivity.putExtra("for","states");
                            ((MyWinesActivity)mainActivityWeakRef.get()).startActivityForResult(stateDialogActivity, 150);
                        }
                    });
                    alert.create();
                    alert.show();
                    isCurrentlyReverseGeocoding = false;
                }
            }
        }
    }

}
