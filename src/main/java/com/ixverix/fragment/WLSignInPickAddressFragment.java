/*
 * A screen that lets the user pick a US address, either from Places autocomplete results as they
 * type or from the device's current location. Either way the choice is turned into an AppAddress,
 * saved to the account as a previous and selected shipping address, and its zip code is sent to
 * the user profile. It then either goes back to a target fragment with the address in an Intent or
 * calls goToPreferredStore. A GoogleApiClient connects on resume and disconnects on pause, and the
 * adapter only filters while it is connected. The location path uses LocationManager callbacks and
 * a background reverse-geocode task, with flags so only one result is acted on.
 */
package com.ixverix.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.ixverix.adapter.WLSignInAddressAdapter;
import com.ixverix.bean.AppAddress;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.State;
import com.ixverix.bean.UserBean;
import com.ixverix.clocation.LocationModel;
import com.ixverix.tnb.R;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WLMapUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the Play services connection callbacks and LocationListener itself, so this instance
 * is registered with both the client and the LocationManager and must be unregistered from each.
 */
public class WLSignInPickAddressFragment extends BaseAuthLocationFragment implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks, LocationListener {
    /**
     * Passed through the arguments as the title, which ends up as the search view's hint.
     */
    public static final String TITLE = "Search address...";
    /**
     * Intent extra key under which the chosen AppAddress is handed to the host fragment.
     */
    public static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";

    private LocationManager locationManager;
    private GoogleApiClient googleApiClient;
    /**
     * The target fragment captured in onAttach. When it is null the screen finishes its activity
     * on close and uses goToPreferredStore instead of returning a result.
     */
    private Fragment host;
    private RecyclerView listStore;

    private String title;
    /**
     * Records which ViewFlipper child is showing, so showNext and showPrevious are called only
     * when the state actually changes and the flipper cannot step past the intended child.
     */
    private boolean isFlipped;
    private ViewFlipper viewFlipper;

    private SearchView searchView;
    private View searchContainer;
    /**
     * Seeded from the "query" argument, overwritten on every text change, and replayed into the
     * search view in onConnected.
     */
    private String searchQuery;
    private Dialog progressDialog;
    private ImageButton buttonLocation;

    private WLSignInAddressAdapter adapter;
    /**
     * Set by the first item tap so later taps are ignored while a selection is being processed.
     */
    private boolean selected;
    /**
     * Lets checkLocation start only one geocode task per location request, even when a last-known
     * fix and an update callback both arrive; the location button clears it.
     */
    private boolean locationChecked;
    /**
     * Created once and handed to the adapter, which fills it with results.
     */
    private List<AppAddress> appAddressResults;
    private AppAddress selectedAppAddress;
    private IxverixAccount ixverixAccount;
    private Toolbar toolbar;


    /**
     * The request code 31 set here is the same code passed to host.onActivityResult when an
     * address is delivered, so the host can match the result.
     */
    public static WLSignInPickAddressFragment newInstance(Fragment targetFragment, String query) {
        WLSignInPickAddressFragment frag = new WLSignInPickAddressFragment();
        Bundle args = new Bundle();
        args.putString("title", TITLE);
        args.putString("query", query);
        frag.setArguments(args);
        if (targetFragment != null) {
            frag.setTargetFragment(targetFragment, 31);
        }

        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Auto-managed by the hosting activity with client id 0, with this fragment as the failure
        // listener; only the Places geo data API is added.
        googleApiClient = new GoogleApiClient.Builder(context)
                .enableAutoManage(fragmentActivity, 0, this)
                .addApi(Places.GEO_DATA_API)
                .addConnectionCallbacks(this)
                .build();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_wl_signin_pick_address, container, false);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The search layout is inflated into the toolbar. Its location and cancel buttons
            // start hidden, although the location button still gets a click listener later.
            searchContainer = inflater.inflate(R.layout.wl_menu_search, toolbar, false);
            searchView = (SearchView) searchContainer.findViewById(R.id.sv_main);
            buttonLocation = (ImageButton) searchContainer.findViewById(R.id.buttonLocation);
            Button b_cancel = (Button) searchContainer.findViewById(R.id.b_cancel);

            // Both -1 values are MATCH_PARENT, so the toolbar fills its app bar and the search
            // container is centred vertically.
            AppBarLayout.LayoutParams lp = new AppBarLayout.LayoutParams(-1, -1);
            lp.gravity = Gravity.CENTER_VERTICAL;
            toolbar.addView(searchContainer);
            toolbar.setLayoutParams(lp);

            buttonLocation.setVisibility(View.GONE);
            b_cancel.setVisibility(View.GONE);
        }

        listStore = (RecyclerView) rootView.findViewById(R.id.listStore);
        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
        ixverixAccount = IxverixAccount.getInstance(getActivity());

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments are read here rather than in onCreate. Missing keys become empty strings,
        // which keeps the later isEmpty checks on searchQuery from failing on null.
        if (getArguments() != null) {
            title = getArguments().getString("title", "");
            searchQuery = getArguments().getString("query", "");
        }

        // Closing the screen depends on how it was opened: without a target fragment the whole
        // activity finishes, otherwise only this fragment is popped.
        toolbar.setNavigationIcon(com.facebook.R.drawable.abc_ic_clear_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (host == null) {
                    activity.finish();
                } else {
                    popBackStack();
                }
            }
        });

        buttonLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag first lets a fresh fix be geocoded even if an earlier request
                // already ran.
                locationChecked = false;
                getCurrentLocation();
            }
        });

        // Removes the default left margins inside the SearchView, and the unlimited max width lets
        // it stretch across the toolbar.
        changeSearchViewElements(searchView);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setQueryHint(title);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                searchQuery = query;
                // Filtering needs both a non-empty query and a connected client. An empty query
                // clears the list only while connected; while disconnected the text is just
                // stored, and onConnected replays it later.
                if (!query.isEmpty() && googleApiClient.isConnected()) {
                    adapter.getFilter().filter(query);
                } else {
                    if (!googleApiClient.isConnected()) {
                        Utils.loge("NOT CONNECTED");
                    } else {
                        adapter.clear();
                    }
                }
                return false;
            }
        });

        // Layout manager that catches IndexOutOfBoundsException during child layout, logs it and
        // skips that layout pass instead of crashing when the adapter data changes underneath it.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    Utils.loge("IOOBE in Pick address' RecyclerView");
                }
            }
        };

        listStore.setLayoutManager(layoutManager);
        listStore.setNestedScrollingEnabled(false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, layoutManager.getOrientation());
        listStore.addItemDecoration(dividerItemDecoration);

        // Runs last because the adapter needs the RecyclerView found in onCreateView and the
        // client built in onCreate.
        initPredictions();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read in onAttach, so host is already known before any click listener set up in
        // onViewCreated can use it.
        host = getTargetFragment();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Auto-management is stopped before disconnecting, so the activity does not reconnect the
        // client on its own. onResume connects it again, which leads to onConnected replaying the
        // query.
        if (googleApiClient != null) {
            googleApiClient.stopAutoManage(fragmentActivity);
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onResume() {
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Drops the GPS and network listeners registered in getCurrentLocation in case no fix ever
        // reached checkLocation.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    private void popBackStack() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Builds a new adapter over the shared result list with a typed, "us"-restricted autocomplete
     * filter. Its listener handles both item taps and the prediction count reported after each
     * filter run.
     */
    public void initPredictions() {
        if (appAddressResults == null) {
            appAddressResults = new ArrayList<>();
        }

        AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                .setTypeFilter(2)
                .setCountry("us")
                .build();

        adapter = new WLSignInAddressAdapter(appAddressResults, googleApiClient, null, typeFilter, context,
                new WLSignInAddressAdapter.PickAddressListener() {
                    @Override
                    public void onItemClick(AppAddress appAddress) {
                        // Only the first tap is handled; this flag is cleared only when a place
                        // lookup returns no result. A quick second tap cannot save or deliver a
                        // second address.
                        if (!selected) {
                            selected = true;

                            hideSoftKeyboard();
                            selectedAppAddress = appAddress;
                            String placeId = String.valueOf(selectedAppAddress.getPlaceId());
                            // Types 1 and 2 already carry a full address; others need a place lookup
                            if (selectedAppAddress.getType() == 1 || selectedAppAddress.getType() == 2) {
                                if (host != null && selectedAppAddress != null) {
                                    setupSelectedAddressToIxverixAccount();

                                    Intent intent = new Intent();
                                    intent.putExtra(EXTRA_ADDRESS, selectedAppAddress);
                                    // The result is delivered by calling the host's
                                    // onActivityResult directly with request code 31, and this
                                    // fragment then removes itself.
                                    host.onActivityResult(31, Activity.RESULT_OK, intent);
                                    popBackStack();
                                } else {
                                    if (selectedAppAddress != null) {
                                        setupSelectedAddressToIxverixAccount();
                                    }
                                    // Without a host the address is still saved to the account,
                                    // and the flow moves on through goToPreferredStore.
                                    goToPreferredStore(true);
                                }
                            } else {
                                // The lookup is asynchronous, so selectedAppAddress is filled in
                                // from the returned Place only inside the callback, using its
                                // first entry.
                                PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(googleApiClient, placeId);
                                placeResult.setResultCallback(new ResultCallback<PlaceBuffer>() {
                                    @Override
                                    public void onResult(@NonNull PlaceBuffer places) {
                                        if (places.getCount() > 0) {
                                            if (host != null && selectedAppAddress != null) {
                                                setupSelectedAddressFromPlace(places.get(0));

                                                Intent intent = new Intent();
                                                intent.putExtra(EXTRA_ADDRESS, selectedAppAddress);
                                                host.onActivityResult(31, Activity.RESULT_OK, intent);
                                                popBackStack();
                                            } else {
                                                if (selectedAppAddress != null) {
                                                    setupSelectedAddressFromPlace(places.get(0));
                                                }
                                                goToPreferredStore(true);
                                            }
                                        } else {
                                            selected = false;
                                            Utils.displayErrorMessage(context, R.string.common_error_msg, R.string.common_error_title);
                                        }
                                        // The buffer is released on both branches, after the place
                                        // it holds has been read.
                                        places.release();
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onReceivePredictions(int size) {
                        Utils.log("onReceivePredictions size: " + size);

                        // The callback can arrive after the fragment has left its activity;
                        // without this check the view and dialog calls would run on a detached
                        // fragment.
                        if (isAdded()) {
                            if (searchQuery.isEmpty()) {
                                adapter.clear();
                                size = 1;
                            }
                            if (size < 1) {
                                if (!isFlipped) {
                                    viewFlipper.showNext();
                                    isFlipped = true;
                                }
                            } else if (isFlipped) {
                                viewFlipper.showPrevious();
                                isFlipped = false;
                            }

                            hideProgress();
                        }
                    }
                });

        listStore.setAdapter(adapter);
    }

    /**
     * If neither fine nor coarse location is granted, both are requested with code 30, and
     * onRequestPermissionsResult calls this method again. Otherwise it registers for GPS updates
     * and reads the GPS last-known fix, then falls back to the network provider. Updates use a
     * zero minimum time and distance, so onLocationChanged can also feed checkLocation.
     */
    public void getCurrentLocation() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 30);
        } else {
            showProgress(getString(R.string.loading));
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {
                Location location = null;
                // Only the GPS calls are wrapped; a SecurityException there is printed and leaves
                // location null, so the code falls through to the network provider.
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }

                if (location != null) {
                    checkLocation(location);
                } else {
                    Utils.log("Location is null from after gps provider");
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                    final Location otherLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    if (otherLocation != null) {
                        Utils.log("Location is not null after network provider: " + otherLocation.getLatitude() + " " + otherLocation.getLongitude());
                        checkLocation(otherLocation);
                    } else {
                        // With no last-known fix from either provider the user sees an error. The
                        // update listeners stay registered, though, so a later fix can still reach
                        // checkLocation through onLocationChanged.
                        hideProgress();
                        Utils.displayErrorMessage(context, "Unable to get your current location", R.string.error);
                    }
                }
            } else {
                Utils.log("Location is null");
            }
        }
    }

    /**
     * Removing updates first stops further callbacks. The flag then ensures that a last-known fix
     * and an update arriving close together start only one geocode task.
     */
    private void checkLocation(final Location location) {
        locationManager.removeUpdates(this);

        if (!locationChecked) {
            locationChecked = true;
            AsyncTask<Void, Void, Address> task = new AsyncTask<Void, Void, Address>() {
                @Override
                protected Address doInBackground(Void... voids) {
                    // Runs off the main thread: it stores the raw location on the account, then
                    // reverse-geocodes it through WLMapUtils.
                    IxverixAccount.getInstance(context).setUserLocation(location);
                    Address addr = WLMapUtils.getAddress(context, location);

                    if (addr != null) {
                        Utils.log("Address: " + addr.getCountryCode() + ", " +
                                addr.getCountryName() + ", " +
                                addr.getPostalCode() + ", " +
                                addr.getLocale());
                    } else {
                        Utils.log("Address is null");
                    }

                    return addr;
                }

                @Override
                protected void onPostExecute(Address address) {
                    super.onPostExecute(address);
                    // Guards against the fragment having lost its context while the task ran.
                    if (context != null) {
                        hideSoftKeyboard();
                        // A geocoded address without a country code is treated as failure, so the
                        // dialog is hidden and an error is shown instead of saving an incomplete
                        // address.
                        if (address != null && address.getCountryCode() != null) {
                            setupSelectedAddressFromAddress(address);
                            goToPreferredStore(true);
                        } else {
                            hideProgress();
                            Utils.displayErrorMessage(context, "Unable to get your current location", R.string.error);
                        }
                    }
                }
            };

            task.execute();
        }
    }

    @Override
    public void showProgress(String message) {
        // Dismisses any dialog already showing first, so repeated calls leave only the newest
        // dialog in progressDialog.
        hideProgress();
        progressDialog = IxverixAppDialog.show(context, message, true, false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
            }
        });
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Walks the view tree depth-first and sets the left margin to zero on the search edit frame
     * and magnifier icon. Their layout params are cast to LinearLayout.LayoutParams, so both must
     * sit in a LinearLayout.
     */
    private void changeSearchViewElements(View rootView) {
        View child;

        if (rootView != null) {
            if (rootView.getId() == com.facebook.R.id.search_edit_frame || rootView.getId() == com.facebook.R.id.search_mag_icon) {
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) rootView.getLayoutParams();
                p.leftMargin = 0;
                rootView.setLayoutParams(p);
            }

            if (rootView instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) rootView;

                for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                    child = viewGroup.getChildAt(i);

                    changeSearchViewElements(child);
                }
            }
        }
    }

    /**
     * Takes the coordinates from the Place, reverse-geocodes them with LocationModel, and splits
     * the Place's formatted address on commas. For example, "street, city, ST 00000, country"
     * gives street "street", city "city", and third part "ST 00000", whose first two characters
     * become codeState "ST".
     */
    private void setupSelectedAddressFromPlace(Place place) {
        selectedAppAddress.setLatitude(place.getLatLng().latitude);
        selectedAppAddress.setLongitude(place.getLatLng().longitude);

        List<Address> address = (new LocationModel(getContext())).
                requestLocation(selectedAppAddress.getLatitude(), selectedAppAddress.getLongitude());

        if (place.getAddress() != null) {
            List<String> checkedAddressList = Arrays.asList(place.getAddress().toString().split(","));
            String streetAddress1Str = "";
            String cityStr = "";
            String temp = "";
            String codeState = "";
            String stateStr = "";
            String zipCode = "";

            // Each part is optional: missing parts leave their field as an empty string. The
            // street part keeps any surrounding whitespace, while city and the third part are
            // trimmed.
            if (checkedAddressList.size() > 0 && checkedAddressList.get(0) != null) {
                streetAddress1Str = checkedAddressList.get(0);
            }

            if (checkedAddressList.size() > 1 && checkedAddressList.get(1) != null) {
                cityStr = checkedAddressList.get(1).trim();
            }

            if (checkedAddressList.size() > 2 && checkedAddressList.get(2) != null) {
                temp = checkedAddressList.get(2).trim();
            }

            if (!StringUtils.isBlank(temp)) {
                codeState = temp.substring(0, 2);
            }

            // The full state name and zip code come from the geocoder's first result, not from the
            // text. If the geocoder returns nothing, both stay empty, and an empty zip is what
            // gets pushed to the user profile.
            if (address != null && address.size() > 0) {
                if (address.get(0) != null) {
                    stateStr = address.get(0).getAdminArea();
                }

                if (address.get(0) != null) {
                    zipCode = address.get(0).getPostalCode();
                }
            }

            State state = new State(stateStr, codeState);

            selectedAppAddress.setStreetAddress1Str(streetAddress1Str);
            selectedAppAddress.setCityStr(cityStr);
            selectedAppAddress.setState(state);
            selectedAppAddress.setStateStr(stateStr);
            selectedAppAddress.setCodeStateStr(codeState);
            selectedAppAddress.setZipCodeStr(zipCode);
        }

        Utils.log("selectedAddress : " + selectedAppAddress.toString());
        // Saving happens only after all fields are set, so the account and the zip update see the
        // complete address.
        setupSelectedAddressToIxverixAccount();
    }

    /**
     * Records the address in the account's history and as the selected shipping address, copies
     * its zip code onto the current user, and sends that user through the presenter inherited from
     * the base class.
     */
    private void setupSelectedAddressToIxverixAccount() {
        ixverixAccount.addPreviousAddress(selectedAppAddress);
        ixverixAccount.setSelectedShippingAddress(selectedAppAddress);
        UserBean userBean = IxverixAccount.getInstance(context).getCurrentUser();
        userBean.setShopping_zipcode(selectedAppAddress.getZipCodeStr());
        authenticationPresenter.updateUserZipcode(userBean);
    }

    /**
     * Builds a new AppAddress from a geocoder Address, replacing any earlier selection. It uses
     * the first address line split on commas in the same way as the Place path, and runs a second
     * geocoder query on the same coordinates to get the state name and zip.
     */
    private void setupSelectedAddressFromAddress(Address address) {
        selectedAppAddress = new AppAddress();
        selectedAppAddress.setLatitude(address.getLatitude());
        selectedAppAddress.setLongitude(address.getLongitude());

        List<Address> addressList = (new LocationModel(getContext())).
                requestLocation(selectedAppAddress.getLatitude(), selectedAppAddress.getLongitude());

        List<String> checkedAddressList = Arrays.asList(address.getAddressLine(0).split(","));
        String streetAddress1Str = "";
        String cityStr = "";
        String temp = "";
        String codeState = "";
        String stateStr = "";
        String zipCode = "";

        if (checkedAddressList.size() > 0 && checkedAddressList.get(0) != null) {
            streetAddress1Str = checkedAddressList.get(0);
        }

        if (checkedAddressList.size() > 1 && checkedAddressList.get(1) != null) {
            cityStr = checkedAddressList.get(1).trim();
        }

        if (checkedAddressList.size() > 2 && checkedAddressList.get(2) != null) {
            temp = checkedAddressList.get(2).trim();
        }

        if (!StringUtils.isBlank(temp)) {
            codeState = temp.substring(0, 2);
        }

        if (addressList != null && addressList.size() > 0) {
            if (addressList.get(0) != null) {
                stateStr = addressList.get(0).getAdminArea();
            }

            if (addressList.get(0) != null) {
                zipCode = addressList.get(0).getPostalCode();
            }
        }

        State state = new State(stateStr, codeState);

        selectedAppAddress.setStreetAddress1Str(streetAddress1Str);
        selectedAppAddress.setCityStr(cityStr);
        selectedAppAddress.setState(state);
        selectedAppAddress.setStateStr(stateStr);
        selectedAppAddress.setCodeStateStr(codeState);
        selectedAppAddress.setZipCodeStr(zipCode);

        Utils.log("selectedAddress : " + selectedAppAddress.toString());
        // These steps do the same as setupSelectedAddressToIxverixAccount, repeated inline here.
        ixverixAccount.addPreviousAddress(selectedAppAddress);
        ixverixAccount.setSelectedShippingAddress(selectedAppAddress);

        UserBean userBean = IxverixAccount.getInstance(context).getCurrentUser();
        userBean.setShopping_zipcode(selectedAppAddress.getZipCodeStr());
        authenticationPresenter.updateUserZipcode(userBean);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Code 30 matches the request in getCurrentLocation. The location attempt is retried
            // only when at least two results come back and either the fine or the coarse
            // permission was granted.
            case 30:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    getCurrentLocation();
                }
                break;
        }
    }

    /**
     * Connection failures are ignored, so the search simply never filters and only logs "NOT
     * CONNECTED".
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Utils.log("CONNECTED");
        // Puts the stored query back into the search view. Changing its text runs it through the
        // text-change listener, so a query passed in or typed before connecting is filtered now
        // that the client is connected.
        searchView.setQuery(searchQuery, true);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        Utils.log("location changed: " + location.getLatitude() + " " + location.getLongitude());
        checkLocation(location);
    }

    /**
     * The provider status callbacks are not used; only location changes matter here.
     */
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
