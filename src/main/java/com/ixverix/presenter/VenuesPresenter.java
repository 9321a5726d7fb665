/*
 * Requests venue data from a URL the caller supplies, parses the raw string body with ParsingData,
 * and publishes the venues both to the shared static LocationModel.venus list and to the view.
 * Failures go to view.onFailure, with one message for HTTP errors and another for connection
 * failures.
 */
package com.ixverix.presenter;

import android.content.Context;

import com.ixverix.bean.Venues;
import com.ixverix.clocation.LocationModel;
import com.ixverix.parsing.ParsingData;
import com.ixverix.tnb.R;
import com.ixverix.views.VenuesView;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VenuesPresenter extends BasePresenter<VenuesView> {

    public VenuesPresenter(Context context, VenuesView view) {
        super(context, view);
    }

    public void getVenues(String urlString) {
        Call<String> call = service.getVenue(urlString);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful()) {
                    view.onFailure(context.getString(R.string.common_error_msg));
                } else {
                    ParsingData parser = new ParsingData();
                    ArrayList<Venues> response_foursquare = parser.venueParser(response.body());
                    // Clearing and refilling keeps the same shared list instance, unlike
                    // reassigning it, so any code holding it sees the new venues; the view gets
                    // the parsed list itself.
                    LocationModel.venus.clear();
                    LocationModel.venus.addAll(response_foursquare);
                    view.setVenues(response_foursquare);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                view.onFailure(context.getString(R.string.error_connection));
            }

        });
    }
}
