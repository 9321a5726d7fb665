// Stand-in for the legacy Places API's Places: reaches no host, so autocomplete queries answer
// with no predictions and place lookups find no place (both with a success status).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

public final class Places {
    public static final Api<Void> GEO_DATA_API = new Api<>("Places.GEO_DATA_API");

    private Places() {
    }

    public static final class GeoDataApi {
        private GeoDataApi() {
        }

        public static PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
                GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
            return new PendingResult<>(new AutocompletePredictionBuffer(
                    new ArrayList<AutocompletePrediction>(), new Status(0)));
        }

        public static PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
            return new PendingResult<>(new PlaceBuffer(new ArrayList<Place>()));
        }
    }
}
