/*
 * Full-screen dialog that searches for pickup locations (fulfillers) through
 * FulfillerPickupPresenter and lists them in a RecyclerView. The first search uses the user's
 * shopping zip code. If location permissions are granted, one GPS fix re-searches by coordinates
 * unless the user has typed a zip code. Typing more than four digits searches by that zip code.
 * Results come back through the FulfillerView callbacks setFulfillers and onFailure, which refresh
 * the adapter, the info text, the empty-state flipper and the progress dialog. Tapping a row
 * records the selection, rebuilds the adapter and reports the fulfiller to the target fragment
 * through PickupInterface and to an optional PickupLocationListener.
 */
package com.ixverix.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixverix.adapter.WLPickupLocationAdapter;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Fulfiller;
import com.ixverix.interfaces.PickupLocationListener;
import com.ixverix.presenter.FulfillerPickupPresenter;
import com.ixverix.tnb.R;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WLMapUtils;
import com.ixverix.views.FulfillerView;

import java.util.ArrayList;
import java.util.List;

public class WLBagPickupLocationsDialogFragment extends DialogFragment implements FulfillerView, LocationListener {

    private RecyclerView listStore;
    private List<Fulfiller> fulfillers;
    private SearchView searchView;

    private IxverixAccount ixverixAccount;
    private FulfillerPickupPresenter pickupPresenter;

    /**
     * Coordinates are kept as strings; "" means no location, and the values are passed to the
     * presenter unchanged.
     */
    private String latitude;
    private String longitude;
    private Fulfiller selectedFulfiller;
    /**
     * Becomes true after the first row tap, so rebuilt adapters highlight selectedFulfiller.
     */
    private boolean withSelection;
    /**
     * The target fragment, cast in onAttach; it receives each tapped fulfiller.
     */
    private PickupInterface host;
    private Dialog progressDialog;
    private LocationManager locationManager;
    /**
     * Non-blank once the user has typed more than four characters; it stops GPS fixes from
     * overriding the zip code search.
     */
    private String enteredZipcode;
    private String shoppingZipcode;
    /**
     * Id of the already chosen pickup location, handed to each adapter; it is "" when the argument
     * is missing.
     */
    private String currentPickupId;
    private ViewFlipper viewFlipper;
    /**
     * Tracks which ViewFlipper child is showing, so showNext and showPrevious each run only on a
     * real change between results and the empty state.
     */
    private boolean isFlipped;
    private WLPickupLocationAdapter adapter;
    private PickupLocationListener listener;
    private TextView textPickupSearchInfo;

    public static WLBagPickupLocationsDialogFragment newInstance(String title, String currentPickupId) {
        WLBagPickupLocationsDialogFragment frag = new WLBagPickupLocationsDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("current_pickup_id", currentPickupId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Same fallback as the info dialog: use the activity's inflater, and use the supplied one
        // if that throws InflateException.
        if (getActivity() != null) {
            try {
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.f_wl_bag_pickup_locations, container, false);
                return v;
            } catch (InflateException e) {
                e.printStackTrace();
            }
        }
        View v = inflater.inflate(R.layout.f_wl_bag_pickup_locations, container, false);
        return v;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        searchView = (SearchView) view.findViewById(R.id.searchView);
        listStore = (RecyclerView) view.findViewById(R.id.listStore);
        viewFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);
        textPickupSearchInfo = (TextView) view.findViewById(R.id.pickupSearchInfo);

        String title = getArguments().getString("title", "");

        toolbar.setTitle(title);
        toolbar.setNavigationIcon(com.facebook.R.drawable.abc_ic_clear_material);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        currentPickupId = getArguments().getString("current_pickup_id", "");

        // Specifying search box input type
        searchView.setInputType(InputType.TYPE_CLASS_NUMBER);

        // The presenter and account are created only when attached; the lines after this
        // dereference both.
        if (getActivity() != null) {
            pickupPresenter = new FulfillerPickupPresenter(getActivity(), this);
            ixverixAccount = IxverixAccount.getInstance(getActivity());

        }

        // Initializing search params
        latitude = "";
        longitude = "";
        shoppingZipcode = "";
        enteredZipcode = "";

        // Request for location with gps
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Updates are requested only when both permissions are granted; minTime 0 and
            // minDistance 0 ask for every fix, delivered to onLocationChanged.
            locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }
        }
        // The progress dialog is closed by setFulfillers or onFailure.
        showProgress(getString(R.string.loading));
        // Get the shopping zip code of the user if both latitude and longitude is empty
        if (longitude.isEmpty() && latitude.isEmpty()) {
            // The coordinates were just set to "", so the first search goes by the shopping zip
            // code; a GPS fix later repeats the search with coordinates.
            shoppingZipcode = ixverixAccount.getCurrentUser().getShopping_zipcode();
        }
        // The presenter answers through setFulfillers or onFailure.
        pickupPresenter.searchFulfillers(latitude, longitude, shoppingZipcode);

        searchView.setQueryHint(getString(R.string.hint_search_by_zipcode));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; searches are
                // started only from text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String zipcode) {
                // More than four characters triggers a zip code search: "1234" does nothing,
                // "12345" searches, and each further keystroke searches again. Shortening the text
                // does not clear enteredZipcode.
                if (zipcode.length() > 4) {
                    latitude = "";
                    longitude = "";
                    enteredZipcode = zipcode;
                    pickupPresenter.searchFulfillers(latitude, longitude, zipcode);
                }
                return false;
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listStore.setLayoutManager(layoutManager);
        // With nested scrolling off, the list scrolls together with its parent layout.
        listStore.setNestedScrollingEnabled(false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), layoutManager.getOrientation());
        listStore.addItemDecoration(dividerItemDecoration);
        // The first adapter is built over an empty list, which setFulfillers fills later.
        loadFulfillerData();

    }


    @Override
    public void onResume() {
        // Get existing layout params for the window
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        // Assign window properties to fill the parent
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates are stopped when a manager exists and the fragment is either detached or holds
        // at least one location permission.
        if (locationManager != null && (getActivity() == null || (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The caller must set a target fragment that implements PickupInterface; otherwise this
        // cast throws ClassCastException, and a missing target leaves host null.
        host = (PickupInterface) getTargetFragment();
    }

    public void loadFulfillerData() {
        // Every call, including the rebuild after each tap, resets the account's current fulfiller
        // distance to "0".
        ixverixAccount.getCurrentFulfiller().setDistance("0");

        if (fulfillers == null) {
            fulfillers = new ArrayList<Fulfiller>();
        }
        // A new adapter is built on each call over the current list; row clicks call back into
        // this method so the new selection is applied.
        adapter = new WLPickupLocationAdapter(getFragmentManager(), fulfillers, currentPickupId, new WLPickupLocationAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Fulfiller item) {
                selectedFulfiller = item;
                withSelection = true;
                loadFulfillerData();
                if (selectedFulfiller != null) {
                    // host is notified before the optional listener.
                    host.setFulfiller(selectedFulfiller);
                    if (listener != null) {
                        listener.onFulfillmentSelected(selectedFulfiller);
                    }
                }
            }
        });
        // The highlight is applied only after a tap; before that, the adapter relies on
        // currentPickupId alone.
        if (withSelection && selectedFulfiller != null) {
            adapter.setSelectedFulfillerId(selectedFulfiller.getId());
        }
        listStore.setAdapter(adapter);
    }


    @Override
    public void setFulfillers(List<Fulfiller> fulfillers) {
        // The adapter is updated even when the fragment is no longer added; only the text, flipper
        // and progress updates need isAdded.
        adapter.setFulfillers(fulfillers);
        adapter.notifyDataSetChanged();
        this.fulfillers = fulfillers;
        CharSequence query = searchView.getQuery();

        if (isAdded()) {
            // For example, the query "12345" shows the zip code message with 12345; a blank query
            // shows the default message.
            if (!StringUtils.isBlank(query.toString())) {
                textPickupSearchInfo.setText(getString(R.string.pickup_info_message_zipcode, query));
            } else {
                textPickupSearchInfo.setText(R.string.pickup_info_message_default);
            }

            // An empty, non-null list flips once to the empty-state child; a null or non-empty
            // list flips back if needed.
            if (fulfillers != null && fulfillers.isEmpty()) {
                if (!isFlipped) {
                    Utils.log("===Flipping");
                    viewFlipper.showNext();
                    isFlipped = true;
                }
            } else {
                if (isFlipped) {
                    viewFlipper.showPrevious();
                    isFlipped = false;
                }
            }

            hideProgress();
        }
    }

    @Override
    public void onFailure(String message) {
        hideProgress();
        // The presenter's message is shown with an empty dialog title.
        Utils.displayErrorMessage(getContext(), message, "");
    }

    @Override
    public void onLocationChanged(Location location) {
        Utils.log("location changed: " + location.getLatitude() + " " + location.getLongitude());
        if (getActivity() != null && (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // Coordinates are kept only when the fix resolves to an address; otherwise the
            // previous values, possibly "", are reused.
            Address address = WLMapUtils.getAddress(getContext(), location);
            if (address != null) {
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());
            }
            // A zip code typed by the user takes precedence, so the fix triggers a search only
            // while none has been entered.
            if (StringUtils.isBlank(enteredZipcode)) {
                pickupPresenter.searchFulfillers(latitude, longitude, shoppingZipcode);
            }
            // Removing updates after the first handled fix makes location a one-shot lookup.
            if (getActivity() == null || (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                locationManager.removeUpdates(this);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Utils.log("On Status changed : " + status + " " + extras);
        // Any provider status change also ends location updates.
        if (getActivity() == null || (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        Utils.log("On Provider enabled: " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Utils.log("On Provider disabled: " + provider);
    }

    public void showProgress(String message) {
        hideProgress();
        // Any dialog already showing is hidden first so only one progress dialog is tracked at a
        // time.
        progressDialog = IxverixAppDialog.show(getActivity(), message, true, false, this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Must be implemented by the target fragment; it receives each fulfiller the user taps.
     */
    public interface PickupInterface {
        public void setFulfiller(Fulfiller fulfiller);
    }

    /**
     * Optional second receiver of tapped fulfillers, called after host.
     */
    public void setListener(PickupLocationListener pickupLocationListener) {
        this.listener = pickupLocationListener;
    }
}
