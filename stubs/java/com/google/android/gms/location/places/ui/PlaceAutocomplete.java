// Stand-in for the legacy Places API's PlaceAutocomplete: reaches no host. IntentBuilder gives an
// intent for the place search screen; getPlace reads the place that screen (or a run or test
// standing in for it) put in the result intent's extras: "address", "latitude", "longitude".
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

/**
 * Uses plain named extras, not Play services' own result data, so a result intent works here only
 * when it carries these keys.
 */
public final class PlaceAutocomplete {
    public static final int MODE_FULLSCREEN = 1;
    public static final int RESULT_ERROR = 2;

    public static final String ACTION_AUTOCOMPLETE = "com.google.android.gms.location.places.ui.AUTOCOMPLETE";
    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
    public static final String EXTRA_STATUS_CODE = "statusCode";
    public static final String EXTRA_STATUS_MESSAGE = "statusMessage";

    private PlaceAutocomplete() {
    }

    public static Place getPlace(Context context, Intent data) {
        // A latitude without a longitude still gives a place, but its getLatLng() returns null.
        if (data == null || !(data.hasExtra(EXTRA_ADDRESS) || data.hasExtra(EXTRA_LATITUDE))) {
            return null;
        }
        final String address = data.getStringExtra(EXTRA_ADDRESS);
        final LatLng latLng = data.hasExtra(EXTRA_LATITUDE) && data.hasExtra(EXTRA_LONGITUDE)
                ? new LatLng(data.getDoubleExtra(EXTRA_LATITUDE, 0), data.getDoubleExtra(EXTRA_LONGITUDE, 0))
                : null;
        return new Place() {
            @Override
            public CharSequence getAddress() {
                return address;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static Status getStatus(Context context, Intent data) {
        if (data == null) {
            return new Status(8);
        }
        return new Status(data.getIntExtra(EXTRA_STATUS_CODE, 8), data.getStringExtra(EXTRA_STATUS_MESSAGE));
    }

    public static class IntentBuilder {
        private final int mode;
        private AutocompleteFilter filter;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public IntentBuilder setFilter(AutocompleteFilter filter) {
            this.filter = filter;
            return this;
        }

        /**
         * This stub ignores the activity and never throws either declared exception.
         */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent(ACTION_AUTOCOMPLETE);
            intent.putExtra("mode", mode);
            if (filter != null) {
                intent.putExtra("typeFilter", filter.getTypeFilter());
                intent.putExtra("country", filter.getCountry());
            }
            return intent;
        }
    }
}
