/*
 * Shows one pickup store in a full-screen dialog: its name, street, city/state/zip and phone, plus
 * a map marker. newInstance copies these values and the coordinates from a Fulfiller into the
 * arguments as strings. onViewCreated fills the text views and asks the activity's map fragment
 * for its map asynchronously. onMapReady installs a custom info window and calls selectStoreInit,
 * which parses the coordinates, places a titled marker and centers the camera. onDestroy removes
 * the map fragment from the activity.
 */
package com.ixverix.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixverix.bean.Fulfiller;
import com.ixverix.tnb.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class WLBagPickupLocationInfoDialogFragment extends DialogFragment implements OnMapReadyCallback {
    /**
     * Zoom level passed to newLatLngZoom when the camera centers on the store.
     */
    private static final int ZOOM_MAP = 15;
    private Context context;
    private GoogleMap mMap;
    /**
     * Found by R.id.map in the activity's support fragment manager, not a child manager, which is
     * why onDestroy removes it explicitly.
     */
    private SupportMapFragment mapFragment;

    /**
     * Every field is stored as a string, including latitude and longitude, which selectStoreInit
     * parses back into doubles.
     */
    public static WLBagPickupLocationInfoDialogFragment newInstance(Fulfiller fulfiller) {
        WLBagPickupLocationInfoDialogFragment frag = new WLBagPickupLocationInfoDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", fulfiller.getName());
        args.putString("address", fulfiller.getStreet());
        args.putString("city", fulfiller.getCtyStateAndZipcode());
        args.putString("phone", fulfiller.getPhone());
        args.putString("latitude", fulfiller.getLatitude());
        args.putString("longitude", fulfiller.getLongitude());
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates with the activity's own inflater first; if that throws InflateException, the
        // trace is printed and the supplied inflater is used instead.
        if (getActivity() != null) {
            try {
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.f_wl_bag_pickup_location_info, container, false);
                return v;
            } catch (InflateException e) {
                e.printStackTrace();
            }
        }
        View v = inflater.inflate(R.layout.f_wl_bag_pickup_location_info, container, false);
        return v;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        TextView textTitle = (TextView) view.findViewById(R.id.textStoreTitle);
        TextView textAddress = (TextView) view.findViewById(R.id.textStoreAddress);
        TextView textStateAndZipcode = (TextView) view.findViewById(R.id.textStoreStateAndZipcode);
        TextView textPhone = (TextView) view.findViewById(R.id.textStorePhone);


        // The arguments bundle must exist, so instances are expected to come from newInstance; a
        // missing title becomes "".
        String title = getArguments().getString("title", "");

        toolbar.setTitle(title);
        toolbar.setNavigationIcon(com.facebook.R.drawable.abc_ic_clear_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        if (getActivity() != null) {
            mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
            // The map is delivered later to onMapReady; until then mMap is null.
            mapFragment.getMapAsync(this);
        }

        textTitle.setText(getArguments().getString("title", ""));
        textAddress.setText(getArguments().getString("address", ""));
        textStateAndZipcode.setText(getArguments().getString("city", ""));
        textPhone.setText(getArguments().getString("phone", ""));
    }


    /**
     * Each resume widens the dialog window to fill the screen in both directions before the
     * superclass runs.
     */
    @Override
    public void onResume() {
        // Get existing layout params for the window
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        // Assign window properties to fill the parent
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // The cast holds because a window's attributes object is a WindowManager.LayoutParams.
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
        super.onResume();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The adapter puts only the marker title into wl_store_info_window.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            // Return null here, so that getInfoContents() is called next.
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // When the fragment is detached this returns null, and the Maps library then falls
                // back to its default info contents.
                View v = null;
                if (getActivity() != null) {
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.wl_store_info_window, null);
                    String title = marker.getTitle();
                    TextView textStoreInfo = (TextView) v.findViewById(R.id.textStoreInfo);
                    textStoreInfo.setText(title);
                }
                return v;
            }
        });
        // Called here because the marker needs mMap, which is set only once the map is ready.
        selectStoreInit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item triggers the activity's back handling; any other item goes to the
        // superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onDestroy() {
        if (mapFragment != null) {
            // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws once
            // the activity's state has been saved.
            getActivity().getSupportFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
        }
        super.onDestroy();
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.cancel();
    }

    private void selectStoreInit() {
        // The coordinate strings must parse as decimals, for example "40.5" gives 40.5; a missing
        // key yields "", which Double.valueOf rejects with NumberFormatException.
        double latitude = Double.valueOf(getArguments().getString("latitude", ""));
        double longitude = Double.valueOf(getArguments().getString("longitude", ""));
        LatLng storeLoc = new LatLng(latitude, longitude);

        if (mMap != null) {
            // showInfoWindow opens the marker's bubble immediately, rendered by the adapter set in
            // onMapReady.
            mMap.addMarker(new MarkerOptions().position(storeLoc).title(getArguments().getString("title", ""))).showInfoWindow();
            // moveCamera jumps to the store with no animation.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(storeLoc, ZOOM_MAP));
        }
    }
}
