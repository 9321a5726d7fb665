/*
 * Shows a full-screen dialog for choosing a store (a Fulfiller) by five-digit zip code.
 * onViewCreated binds the views, fills the search box with the account's saved shopping zip code
 * and, if it is not blank, asks FulfillerPresenter for matching stores. Results come back through
 * setFulfillers and errors through onFailure. Typing a full zip code starts a new lookup, and
 * tapping a row forwards the store to the ChangeStoreListener set through setListener. When both
 * location permissions are granted, GPS updates run until the first fix or status change, which
 * turns the position into a postal code and stops the updates.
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
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixverix.adapter.WLPreferredStoreAdapter;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Fulfiller;
import com.ixverix.interfaces.ChangeStoreListener;
import com.ixverix.presenter.FulfillerPresenter;
import com.ixverix.tnb.R;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WLMapUtils;
import com.ixverix.views.FulfillerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A DialogFragment that acts both as the presenter's FulfillerView and as its own GPS
 * LocationListener, so it has to remove itself from LocationManager in onPause and after a fix.
 */
public class WLBagChangeStoreDialogFragment extends DialogFragment implements FulfillerView, LocationListener {


    private Context context;
    private SearchView searchView;
    private RecyclerView listStore;
    private ViewFlipper viewFlipper;
    private WLPreferredStoreAdapter adapter;
    /**
     * Shares its list with the adapter; it starts empty in loadFulfillerData and is replaced on
     * each setFulfillers.
     */
    private List<Fulfiller> fulfillers;
    private FulfillerPresenter presenter;

    private Dialog progressDialog;
    private Fulfiller selectedFulfiller;
    private ChangeStoreListener listener;
    private IxverixAccount ixverixAccount;
    private String shoppingZipcode;
    private TextView textAvailableStores;
    private LocationManager locationManager;

    /**
     * Puts the toolbar title into the arguments; onViewCreated reads it back with the same default
     * text.
     */
    public static WLBagChangeStoreDialogFragment newInstance() {
        WLBagChangeStoreDialogFragment frag = new WLBagChangeStoreDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", "Shopping in");
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Uses the host activity's inflater when attached and the supplied one otherwise;
        // attachToRoot is false because the dialog adds the view itself.
        View view = getActivity() != null ?
                LayoutInflater.from(getActivity()).inflate(R.layout.f_wl_bag_change_store, container, false)
                : inflater.inflate(R.layout.f_wl_bag_change_store, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        searchView = (SearchView) view.findViewById(R.id.searchView);
        listStore = (RecyclerView) view.findViewById(R.id.listStore);
        viewFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);
        textAvailableStores = (TextView) view.findViewById(R.id.textAvailableStores);

        String title = getArguments().getString("title", "Shopping in");
        toolbar.setTitle(title);

        toolbar.setNavigationIcon(com.facebook.R.drawable.abc_ic_clear_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Brings up a numeric keyboard for zip entry; alignText then caps the text at five
        // characters.
        searchView.setInputType(InputType.TYPE_CLASS_NUMBER);
        alignText(searchView, context);


        if (getActivity() != null) {
            presenter = new FulfillerPresenter(getActivity(), this);
            ixverixAccount = IxverixAccount.getInstance(getActivity());
        }

        shoppingZipcode = "";
        // GPS updates are requested only when both fine and coarse permission are granted, and
        // with 0 ms and 0 m thresholds so any fix is reported.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this);
            }
        }

        // Shows the spinner before the lookup; if the saved zip code is blank, no request is sent
        // and the spinner is hidden at once.
        showProgress(getString(R.string.loading));
        shoppingZipcode = ixverixAccount.getCurrentUser().getShopping_zipcode();
        searchView.setQuery(shoppingZipcode, false);
        if (StringUtils.isBlank(searchView.getQuery().toString())) {
            hideProgress();
        } else {
            presenter.getFulfillers(shoppingZipcode);
            // Steps the ViewFlipper back one child while the request runs; setFulfillers steps it
            // forward again.
            viewFlipper.showPrevious();
        }

        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String zipcode) {

                // With the five-character filter this fires only on a full zip code, e.g. "9021"
                // does nothing and "90210" starts a lookup; shorter edits leave the current list
                // shown.
                if (zipcode.length() > 4) {
                    presenter.getFulfillers(zipcode);
                    viewFlipper.showPrevious();
                }

                return false;
            }
        });

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listStore.setLayoutManager(layoutManager);
        listStore.setNestedScrollingEnabled(false);

        // Creates the adapter that setFulfillers later updates, so this runs last, after the
        // RecyclerView has its layout manager.
        loadFulfillerData();
    }

    @Override
    public void onResume() {
        // Stretches the dialog window to match the screen in both directions before the base class
        // resumes.
        if (getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops GPS updates when the screen pauses; the permission check runs first because
        // removeUpdates is a location call, and with no activity the call is made anyway.
        if (locationManager != null && (getActivity() == null ||
                (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }


    public void loadFulfillerData() {
        // Reuses an earlier list if one exists, so rebuilding the adapter keeps stores that were
        // already loaded.
        if (fulfillers == null) {
            fulfillers = new ArrayList<>();
        }
        adapter = new WLPreferredStoreAdapter(getFragmentManager(), fulfillers, context, new WLPreferredStoreAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Fulfiller fulfiller) {
                selectedFulfiller = fulfiller;
                // A tap is remembered in selectedFulfiller even when no listener is set; it is
                // forwarded only when both the listener and the store are non-null.
                if (listener != null && selectedFulfiller != null) {
                    listener.onStoreSelected(selectedFulfiller);

                }
            }
        });

        listStore.setAdapter(adapter);

    }

    @Override
    public void setFulfillers(List<Fulfiller> fulfillers) {
        // The adapter is updated before the field so the list redraws with the new data; null or
        // empty results clear the "available stores" heading.
        adapter.setFulfillers(fulfillers);
        adapter.notifyDataSetChanged();
        this.fulfillers = fulfillers;
        if (this.fulfillers != null && !this.fulfillers.isEmpty()) {
            textAvailableStores.setText(R.string.change_store_message_available_stores);
        } else {
            textAvailableStores.setText("");
        }

        // Flips back to the list view that was left in onViewCreated or onQueryTextChange, then
        // closes the spinner.
        viewFlipper.showNext();
        hideProgress();
    }

    @Override
    public void onFailure(String message) {
        hideProgress();
        Utils.displayErrorMessage(getContext(), message, "");
    }

    @Override
    public void onLocationChanged(Location location) {
        Utils.log("location changed: " + location.getLatitude() + " " + location.getLongitude());
        if (getActivity() != null && (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // Reverse-geocodes the fix into an Address and keeps its postal code in
            // shoppingZipcode; a null address leaves the previous value.
            Address address = WLMapUtils.getAddress(getContext(), location);
            if (address != null) {
                shoppingZipcode = String.valueOf(address.getPostalCode());
            }

            // A single fix is enough, so updates stop right after it while a location permission
            // is still held.
            if (getActivity() == null ||
                    (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                locationManager.removeUpdates(this);
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        Utils.log("On Status changed : " + i + " " + bundle);
        // Any provider status change also stops updates, ending GPS tracking for this dialog.
        if (getActivity() == null ||
                (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onProviderEnabled(String s) {
        Utils.log("On Provider enabled: " + s);
    }

    @Override
    public void onProviderDisabled(String s) {
        Utils.log("On Provider disabled: " + s);
    }

    public void showProgress(String message) {
        // Closes any open spinner first so repeated calls leave only the newest dialog visible; a
        // tap outside it does not dismiss it.
        hideProgress();
        progressDialog = IxverixAppDialog.show(getActivity(), message, true, false, this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void setListener(ChangeStoreListener pickupLocationListener) {
        this.listener = pickupLocationListener;
    }

    /**
     * Finds the SearchView's inner text field by id and pads it 16 dp on the left and right,
     * keeping the top and bottom padding; without a context only the length filter is set.
     */
    public static void alignText(SearchView searchView, Context context) {
        EditText searchEditText = (EditText) searchView.findViewById(com.facebook.R.id.search_src_text);
        if (searchEditText != null) {
            if (context != null) {
                searchEditText.setPadding(
                        Utils.convertDpToPx(16, context),
                        searchEditText.getPaddingTop(),
                        Utils.convertDpToPx(16, context),
                        searchEditText.getPaddingBottom());
            }
            // Limits input to five characters, which onQueryTextChange relies on to spot a
            // complete zip code.
            searchEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        }
    }
}
