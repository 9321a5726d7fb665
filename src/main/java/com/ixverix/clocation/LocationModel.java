/*
 * Registers for network or GPS position updates, copies each usable fix into IxverixPref, and
 * turns a position into a shipping state through Geocoder and StatesPresenter. getInstance keeps
 * one shared instance and reruns init on every call, which registers the listener again and arms a
 * six-second timer that unregisters it. Fixes arriving in onLocationChanged refine currentLocation
 * and may start the state lookup, which ends in handleLocation launching LocationActivity with
 * dialog text. fetchVenue reads the saved coordinates and the latitude and longitude fields to
 * build a venue search request that VenuesPresenter runs. The static AppConstants flags decide
 * whether the lookup and its dialog go ahead.
 */
package com.ixverix.clocation;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.ixverix.activity.LocationActivity;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.State;
import com.ixverix.bean.Venues;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.LocationPresenter;
import com.ixverix.presenter.StatesPresenter;
import com.ixverix.presenter.VenuesPresenter;
import com.ixverix.services.utils.IxverixApi;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.AppURLs;
import com.ixverix.utilities.Utils;
import com.ixverix.views.StatesView;
import com.ixverix.views.VenuesView;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tracks the device position through LocationManager, saves the latest coordinates to IxverixPref
 * and reverse-geocodes them into a shipping state. It also receives StatesView callbacks.
 */
public class LocationModel implements LocationListener,StatesView
{
	/**
	 * Minimum interval between updates: 1000 * 60 * 1 = 60000 ms, one minute.
	 */
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1;
	/**
	 * Minimum movement in meters before LocationManager delivers another update.
	 */
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 100;
	private Context context;
	private boolean isGPSEnabled = false;
	private boolean isNetworkEnabled = false;
	private boolean inUS = false;
	/**
	 * lastLocation holds a provider's last known fix from init or setLastKnownLocation; fetchVenue
	 * checks it together with currentLocation.
	 */
	private Location lastLocation,new_Location;
	private double latitude;
	private double longitude;	
	private Address address;
	private State state;
	private StatesPresenter statesPresenter;
	public int locationErrorCode;
	/**
	 * Set false whenever the timer is armed and true when it fires or a fix under 20 meters
	 * arrives.
	 */
	public boolean timeoutReached;	
	public static String LAST_KNOWN_LOCATION="LastLocation";
	public static String CLIENT_ID="YOUR_FOURSQUARE_CLIENT_ID";
	public static String CLIENT_SECRET="YOUR_FOURSQUARE_CLIENT_SECRET";
    public static String FOOD_CATEGORY_ID = "4d4b7105d754a06374d81259";
    public static String WINE_SHOP_CATEGORY_ID = "4bf58dd8d48988d119951735";
    public static String LIQUOR_STORE_CATEGORY_ID = "4bf58dd8d48988d186941735";
	private LocationManager locationManager;
	private Location currentLocation;
	/**
	 * Static list, replaced by an empty list on every init.
	 */
	public static ArrayList<Venues> venus;
	private IxverixPref myLocationPref;
	private static LocationModel sInstance;
	/**
	 * Only stores the context and the preference wrapper; no provider is registered until init
	 * runs.
	 */
	public LocationModel(Context mContext){
		this.context=mContext;
		myLocationPref=new IxverixPref(mContext);
		
	}
	
	/**
	 * The first call's context is kept for the life of the shared instance, but every call runs
	 * init again. Example: from "addlocation" turns the state dialog off, while null or any other
	 * value turns it on.
	 */
	public static LocationModel getInstance(Context mContext,String from){
		if(sInstance == null){
			sInstance = new LocationModel(mContext);
		}
		sInstance.init(from);
		return sInstance;
	}
	
	private void init(String from){
		locationUpdater();
		// The timer is armed only when a provider is enabled, because otherwise locationUpdater
		// registered nothing.
		if (isGPSEnabled || isNetworkEnabled) {
			setUpTimeOutTimer();
		}
		venus=new ArrayList<Venues>();
		if (locationManager != null) {
			// GPS is preferred for this last known fix, while locationUpdater prefers the network
			// provider.
			if (isGPSEnabled) {
				lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} else if (isNetworkEnabled) {
				lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		}
		if (lastLocation != null) {
			latitude = lastLocation.getLatitude();
			longitude = lastLocation.getLongitude();
			myLocationPref.setClat(latitude);
			myLocationPref.setClong(longitude);
		}
		AppConstants.shouldShowStateSelectorAlert=from==null||!from.equals("addlocation");
		// Lets fetchUserStateFromLocation start a lookup again after this init.
		AppConstants.isCurrentlyReverseGeocoding = false;
	}

	public void startUpdateLocation() {		
		if (locationManager != null) {
			locationUpdater();
		}
		setUpTimeOutTimer();
	}
	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
	 * has one. After 6000 ms this listener is removed from every provider.
	 */
	private void setUpTimeOutTimer(){
		timeoutReached = false;
	    Handler h = new Handler();
	    h.postDelayed(new Runnable()
	    {
	        public void run()
	        {
	            timeOutReachedHandler();
	        }
	    }, 6000);
	}
	private void timeOutReachedHandler()
	{
	    timeoutReached = true;
	    locationManager.removeUpdates(this);
	}
	 
   
    /**
     * Replaces the fix read by the state lookup and by the accuracy comparison in
     * onLocationChanged; unlike setLastKnownLocation it saves nothing to preferences.
     */
    public void setCurrentLocation(Location location) {
        this.currentLocation = location;
    }
    
    /**
     * location must be non-null, since it is read at once; its coordinates are also saved to
     * preferences.
     */
    public void setLastKnownLocation(Location location) {
    	this.lastLocation = location;
    	latitude = lastLocation.getLatitude();
		longitude = lastLocation.getLongitude();
    	myLocationPref.setClat(latitude);
		myLocationPref.setClong(longitude);
    }
    
    /**
     * Runs only while the account has no shipping state and no lookup is in progress. The
     * in-progress flag is set here and cleared once the presenter's lookup has returned.
     */
    private void fetchUserStateFromLocation(Location mLocation){
        // Runs only for an account with no shipping state and a non-null fix while no lookup is in
        // progress; then it needs internet, a held currentLocation and the dialog flag.
        if (IxverixAccount.getInstance(context).noShippingState() && mLocation != null && !AppConstants.isCurrentlyReverseGeocoding) {

                if (Utils.checkInternet(context)) {
                    new IxverixApi();
                    if (currentLocation != null && AppConstants.shouldShowStateSelectorAlert) {
                    	AppConstants.isCurrentlyReverseGeocoding = true;
                    	LocationPresenter mLocationPresenter = new LocationPresenter(context, null);
                    	// The presenter receives currentLocation's coordinates, not mLocation's;
                    	// mLocation serves only as the null check.
                    	mLocationPresenter.requestLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
                    	AppConstants.isCurrentlyReverseGeocoding = false;
                    }
                } 
        }
    }
    
    
    /**
     * Reads the provider flags again on each call. Network is registered whenever it is enabled;
     * GPS is registered only when network is off and no currentLocation is held. Either way, that
     * provider's last known fix seeds currentLocation and the saved coordinates.
     */
    private void locationUpdater(){		
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// With both providers off nothing is registered, and init skips the timer.
		if (!isGPSEnabled && !isNetworkEnabled) {
		    //COULD NOT GET LOCATION, NO PROVIDERS ARE AVAILABLE
		} else {
		    if (isNetworkEnabled) {
		        locationManager.requestLocationUpdates(
		        		LocationManager.NETWORK_PROVIDER,
		                MIN_TIME_BW_UPDATES,
		                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
		        Log.d("Network", "Network");
		        if (locationManager != null) {
		        	currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		            if (currentLocation != null) {
		                latitude = currentLocation.getLatitude();
		                longitude = currentLocation.getLongitude();
			    		myLocationPref.setClat(latitude);
			    		myLocationPref.setClong(longitude);
		            }
		        }
		    } else if (isGPSEnabled) {
		        if (currentLocation == null) {
		            locationManager.requestLocationUpdates(
		            		LocationManager.GPS_PROVIDER,
		                    MIN_TIME_BW_UPDATES,
		                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
		            Log.d("GPS Enabled", "GPS Enabled");
		            if (locationManager != null) {
		                currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		                if (currentLocation != null) {
		                    latitude = currentLocation.getLatitude();
		                    longitude = currentLocation.getLongitude();
			        		myLocationPref.setClat(latitude);
			        		myLocationPref.setClong(longitude);
		                }
		            }
		        }
		    }
		}
    }
    
    /**
     * Called from onLocationChanged to stop updates as soon as a fix is precise enough.
     */
    private void timeoutReachedHandler()
	{
	    timeoutReached = true;
	    locationManager.removeUpdates(this);
	}
    
    /**
     * A fix with accuracy under 20 meters is taken and stops updates at once. A coarser fix
     * replaces currentLocation when none is held, or when it is at least as accurate as the
     * held one.
     */
    @Override
	public void onLocationChanged(Location location) {
		Location oldLocation = locationManager.getLastKnownLocation(location.getProvider());
		// The lookup runs before currentLocation is updated below, so it reads the fix held from
		// earlier callbacks.
		fetchUserStateFromLocation(location);
		// Example: a fix of 15 m accuracy is taken and stops updates; one of 20 m or more goes to
		// the comparison below.
		boolean desiredAccuracyReached = location.getAccuracy()<20?true:false;
		if (desiredAccuracyReached) {
			currentLocation = location;
			timeoutReachedHandler();
		} else{
			// Lower accuracy values are better. Example: with 50 m held, a 30 m fix replaces it
			// and a 60 m fix is dropped; on a tie the newer fix wins.
			if(currentLocation == null ? true : currentLocation.getAccuracy() >= location.getAccuracy()){
				currentLocation = location;
			}
		}
	}
	/**
	 * The provider callbacks do nothing; provider availability is read again only in
	 * locationUpdater.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	public void fetchVenue(VenuesView venuesView){
    	// When both fixes are held, updates restart. Otherwise the GPS last known fix, if any,
    	// refreshes latitude, longitude and the saved coordinates.
    	if(currentLocation != null && lastLocation != null){
    		startUpdateLocation();
    	} else{
			if (locationManager != null) {
				currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (currentLocation != null) {
					latitude = currentLocation.getLatitude();
					longitude = currentLocation.getLongitude();
		    		myLocationPref.setClat(latitude);
		    		myLocationPref.setClong(longitude);
		    	}
			}
    	}
    	
    	
    	ArrayList<String> category = new ArrayList<String>();
    	category.add(LocationModel.LIQUOR_STORE_CATEGORY_ID);
    	category.add(LocationModel.WINE_SHOP_CATEGORY_ID);
    	category.add(LocationModel.FOOD_CATEGORY_ID);
    	ArrayList<String> requestArray = new ArrayList<String>();
    	// Built from the saved preference values, e.g. "40.7,-74.0".
    	String ll = (myLocationPref.getClat()+ "" + "," + myLocationPref.getClong()+ "");
    	StringBuilder firstQuery = new StringBuilder("");
    	for (String cat : category) {
    		firstQuery.append("/venues/search?");
    		firstQuery.append("ll=");
    		firstQuery.append(ll);
    		firstQuery.append("&limit=30");
    		firstQuery.append("&categoryId=");
    		firstQuery.append(cat);
    		firstQuery.append("&radius=600");
    	    requestArray.add(firstQuery.toString());
    	}
    	StringBuilder requestJopined = new StringBuilder("");
    	for (int i = 0; i < requestArray.size(); i++) {
    		requestJopined.append(requestArray.get(i));
    		requestJopined.append(",");
    	}
    	requestJopined.toString().substring(0, requestJopined.toString().length() - 2);
    	// The request actually sent uses the latitude and longitude fields, which hold whatever
    	// was last assigned to them rather than the preference values in ll.
    	String url = AppURLs.FOURSQUARE_URL + "/v2/multi?client_secret="
    			+ LocationModel.CLIENT_SECRET
    			+ "&v=20120609&requests=%2Fvenues%2Fsearch%3Fradius%3D600%26ll%3D"
    			+ latitude
    			+ "%252C"
    			+ longitude
    			+ "%26limit%3D30%26categoryId%3D4bf58dd8d48988d186941735%2C%2Fvenues%2Fsearch%3Fradius%3D600%26ll%3D"
    			+ latitude
    			+ "%252C"
    			+ longitude
    			+ "%26limit%3D30%26categoryId%3D4bf58dd8d48988d119951735%2C%2Fvenues%2Fsearch%3Fradius%3D600%26ll%3D"
    			+ latitude
    			+ "%252C"
    			+ longitude
    			+ "%26limit%3D30%26categoryId%3D4d4b7105d754a06374d81259&client_id="
    			+ LocationModel.CLIENT_ID + "";
    	try {
			URI uri = new URI(url);
			uri.toASCIIString();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
    	// When offline nothing is fetched, and venuesView gets no callback from this method.
    	if(Utils.checkInternet(context)){
    	fetchVenue(venuesView, url);
    	}
    }
    
    /**
     * A new VenuesPresenter is made for each request and reports its results to venuesView.
     */
    private void fetchVenue(VenuesView venuesView,String url){
    	VenuesPresenter venuesPresenter = new VenuesPresenter(context,venuesView);
    	venuesPresenter.getVenues(url);
    }
    
	/**
	 * Must run before handleLocation, because it sets the statesPresenter that handleLocation
	 * uses. At most one address is requested. An IOException is logged and null is returned; an
	 * empty result returns an empty list and shows no dialog.
	 */
	public List<Address> requestLocation(Double latitude, Double longitude) {
        statesPresenter = new StatesPresenter(context ,this);
        List<Address> addresses = null;
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                handleLocation(addresses);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return addresses;
    }
	
    /**
     * Reads only the first address. Clearing shouldShowStateSelectorAlert means later calls do
     * nothing until init sets the flag again.
     */
    private void handleLocation(List<Address> addresses) {
            String admin1 = addresses.get(0).getAdminArea();
            String name = addresses.get(0).getCountryName();
            addresses.get(0).getLocality();
            addresses.get(0).getCountryCode();
            addresses.get(0).getPostalCode();
            if (AppConstants.shouldShowStateSelectorAlert) {
                AppConstants.shouldShowStateSelectorAlert = false;
                inUS = false;
                state = null;
                
                // inUS becomes true only when a country name is present and the country code
                // equals "US", ignoring case.
                if(name != null){
                if("US".equalsIgnoreCase(addresses.get(0).getCountryCode())){

                    inUS = true;
                }
                    }
                
                if(admin1 != null) {
                    state = statesPresenter.stateWithName(admin1, context);
                }
                // A US address whose admin area matches no known state falls back to the
                // presenter's default. Any state found by either route is stored on the account.
                if(state == null && inUS)
                    state = statesPresenter.defaultState();
                	if (state != null) {
                    	IxverixAccount.getInstance(context).setShippingState(state);
                	}
                    String title="Shipping Location";
                    String body = "It looks like you are outside the US. To see wine prices, you must choose a valid US state.";
                    String cancelButtonTitle = "Change";
                    String otherButtonTitle = "Yes" ;
                // Example: admin area "Ohio" in the US gives the body "Your shipping location is
                // set to Ohio. Is that correct?" with Change/Yes. Outside the US the body keeps
                // the default text and the buttons are No thanks/Choose state.
                if (inUS) {
                    if (admin1 != null)
                    	body = "Your shipping location is set to " + admin1 + ". Is that correct?";
                } else {
                    cancelButtonTitle = "No thanks";
                    otherButtonTitle = "Choose state";
                }
                Intent intent = new Intent(context, LocationActivity.class);
                // NEW_TASK is needed to start an activity from a context that may not be an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	            Bundle bdl = new Bundle();
	            bdl.putString("body", body);
	            bdl.putString("title", title);
	            bdl.putString("cancelButtonTitle", cancelButtonTitle);
	            bdl.putString("otherButtonTitle", otherButtonTitle);
	            // Carries the raw admin area name, which may be null.
	            bdl.putString("state",admin1 );
                intent.putExtras(bdl);
                context.startActivity(intent);
                AppConstants.isCurrentlyReverseGeocoding = false;
            }
    }
	/**
	 * StatesView callbacks are empty; this class uses only the return values of stateWithName and
	 * defaultState.
	 */
	@Override
	public void setStates(List<State> stateList) {
		
	}

	@Override
	public void onFailure(String errorMessage) {
		
		
	}
	
}
