/*
 * Shows one store in a full-screen dialog, with its name and tagline in the toolbar, its address
 * and phone, an HTML description and a map marker. newInstance stores the Fulfiller in the
 * arguments, and onActivityCreated copies it into fields before binding views and buttons. The map
 * fragment is fetched from the host activity's fragment manager, and getMapAsync leads to
 * onMapReady, which places the marker through selectStoreInit. onAttach must run first, because
 * the map, the maps and dial buttons and the info window all use the context and activity it
 * captures. onDestroy takes the map fragment back out of that same manager.
 */
package com.ixverix.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixverix.bean.Fulfiller;
import com.ixverix.tnb.R;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public class WLSignInStoreInfoDialogFragment extends DialogFragment implements OnMapReadyCallback {

    /**
     * Zoom level applied when the camera is centered on the store.
     */
    private static final int ZOOM_MAP = 15;
    /**
     * Captured in onAttach; if the host is not an Activity, then activity and fragmentActivity
     * stay null.
     */
    private Context context;
    private FragmentActivity fragmentActivity;
    private Activity activity;
    private String street;
    private String cityStateZip;
    private String phone;
    /**
     * Coordinates stay 0.0 when no Fulfiller is passed.
     */
    private double latitude;
    private double longitude;
    private String name;
    private String tagline;
    private String description;
    private Toolbar toolbar;
    private TextView textStreet;
    private TextView textCityStateZipCode;
    private TextView textPhone;
    private ImageButton buttonMaps;
    private ImageButton buttonPhone;

    private WebView webView;

    private GoogleMap mMap;
    private SupportMapFragment mapFragment;

    public WLSignInStoreInfoDialogFragment() {
    }

    public static WLSignInStoreInfoDialogFragment newInstance(Fulfiller fulfiller) {

        WLSignInStoreInfoDialogFragment frag = new WLSignInStoreInfoDialogFragment();

        Bundle args = new Bundle();

        args.putSerializable("FULFILLER", fulfiller);

        frag.setArguments(args);

        return frag;

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.f_wl_signin_store_info, container, false);

        // When a context is attached, the view is inflated again from that context and replaces
        // the first one; if this throws InflateException, the first inflation is kept.
        if (context != null) {
            try {

                rootView = LayoutInflater.from(context).inflate(R.layout.f_wl_signin_store_info, container, false);

            } catch (InflateException e) {
                e.printStackTrace();
            }
        }

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        textStreet = (TextView) rootView.findViewById(R.id.textStreet);
        textCityStateZipCode = (TextView) rootView.findViewById(R.id.textCityStateZipCode);
        textPhone = (TextView) rootView.findViewById(R.id.textPhone);
        buttonMaps = (ImageButton) rootView.findViewById(R.id.buttonMaps);
        buttonPhone = (ImageButton) rootView.findViewById(R.id.buttonPhone);

        webView = (WebView) rootView.findViewById(R.id.webView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {

            // The Fulfiller was stored with putSerializable, so it comes back through
            // getSerializable; if it is absent, every field keeps its default.
            Fulfiller fulfiller = (Fulfiller) getArguments().getSerializable("FULFILLER");

            if (fulfiller != null) {

                name = fulfiller.getName();
                tagline = fulfiller.getTagline();
                street = fulfiller.getStreet();
                cityStateZip = fulfiller.getCtyStateAndZipcode();
                phone = fulfiller.getPhone();
                latitude = Double.valueOf(fulfiller.getLatitude());
                longitude = Double.valueOf(fulfiller.getLongitude());
                description = fulfiller.getDescription();

            }
        }

        toolbar.setTitle(name);
        // The subtitle is set in a posted runnable, so it is applied on a later pass of the UI
        // thread's queue, after the title.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                toolbar.setSubtitle(tagline);
            }
        });

        Utils.log("tagline: " + tagline);

        // The clear icon in the navigation slot closes the dialog.
        toolbar.setNavigationIcon(R.drawable.abc_ic_clear_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The map fragment is looked up by R.id.map in the host activity's manager, not in this
        // dialog's child manager; with no FragmentActivity host, no map is loaded.
        if (fragmentActivity != null) {

            mapFragment = (SupportMapFragment) fragmentActivity.getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);

        }

        textStreet.setText(street);
        textCityStateZipCode.setText(cityStateZip);
        textPhone.setText(phone);

        buttonMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: latitude 40.5, longitude -3.25 and name Main give
                // "geo:?q=40.500000,-3.250000(Main)"; Locale.US keeps the dot as the decimal
                // separator.
                String uri = String.format(Locale.US,
                        "geo:?q=%f,%f(%s)",
                        latitude,
                        longitude,
                        name);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                // With no app for geo URIs, the exception is swallowed and the tap does nothing.
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ignore) {
                }
            }
        });

        buttonPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_DIAL only opens the dialer with the number filled in and places no call;
                // nothing happens if the phone is blank or no app can handle the intent.
                if (!StringUtils.isBlank(phone)) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                    if (callIntent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(callIntent);
                    }
                }
            }
        });

        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        // The description is rendered as UTF-8 HTML.
        webView.loadData(description, "text/html; charset=utf-8", "UTF-8");
    }


    @Override
    public void onResume() {
        // Get existing layout params for the window
        if (getDialog().getWindow() != null) {
            ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
            // Assign window properties to fill the parent
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            // The window is stretched to MATCH_PARENT in both directions, so the dialog covers the
            // screen.
            getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
            // Call super onResume after sizing
            super.onResume();
        }
    }

    /**
     * Info windows keep the default frame but use wl_store_info_window as contents, showing the
     * marker title; when no context is attached, null contents fall back to the default contents.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;

        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            // Use default InfoWindow frame
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {

                View view = null;

                if (context != null) {

                    view = LayoutInflater.from(context).inflate(R.layout.wl_store_info_window, null);

                    String title = marker.getTitle();

                    TextView textStoreInfo = (TextView) view.findViewById(R.id.textStoreInfo);

                    textStoreInfo.setText(title);
                }
                return view;
            }
        });

        // The marker is added only after the adapter is set, so the info window opened there
        // already uses the custom contents.
        selectStoreInit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean response;

        switch (item.getItemId()) {

            // The home item forwards to the host activity's back handling when an activity is
            // attached.
            case android.R.id.home:

                if (activity != null) {
                    activity.onBackPressed();
                }

                response = true;
                break;

            default:

                response = super.onOptionsItemSelected(item);
                break;

        }

        return response;
    }

    /**
     * context is always stored; activity and fragmentActivity are set only when the context is an
     * Activity or a FragmentActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }

        if (activity instanceof FragmentActivity) {
            this.fragmentActivity = (FragmentActivity) activity;
        }
    }

    @Override
    public void onDestroy() {

        // The map fragment belongs to the activity's manager, so it is removed there;
        // commitAllowingStateLoss lets the removal go ahead even after the activity has saved its
        // state.
        if (mapFragment != null) {
            fragmentActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .remove(mapFragment)
                    .commitAllowingStateLoss();
        }

        super.onDestroy();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.cancel();
    }

    /**
     * Adds a marker titled with the store name, opens its info window and centers the camera at
     * ZOOM_MAP; it does nothing until onMapReady has set mMap.
     */
    private void selectStoreInit() {

        LatLng storeLoc = new LatLng(latitude, longitude);

        if (mMap != null) {
            mMap.addMarker(new MarkerOptions().position(storeLoc).title(name)).showInfoWindow();
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(storeLoc, ZOOM_MAP));
        }
    }

}
