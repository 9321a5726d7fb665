/*
 * Searches for fulfillers near a location or a zip code and passes the list to the view. Blank
 * inputs are sent as null, and a 404 reply ends with no view callback at all.
 */
package com.ixverix.presenter;

import android.content.Context;

import com.ixverix.bean.Fulfiller;
import com.ixverix.tnb.R;
import com.ixverix.utilities.StringUtils;
import com.ixverix.views.FulfillerView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FulfillerPickupPresenter extends BasePresenter<FulfillerView> {
    public FulfillerPickupPresenter(Context context, FulfillerView view) {
        super(context, view);
    }

    public void searchFulfillers(String latitude, String longitude, String zipcode) {
        // Latitude and longitude are kept only as a pair: if either is blank, both become null.
        // For example, latitude "40.1" with a blank longitude sends no coordinates.
        boolean validLatLong = !StringUtils.isBlank(latitude) && !StringUtils.isBlank(longitude);
        boolean validZipcode = !StringUtils.isBlank(zipcode);

        if (!validLatLong) {
            latitude = null;
            longitude = null;
        }

        if (!validZipcode) {
            zipcode = null;
        }
        Call<List<Fulfiller>> call = service.searchFulfillers("spirited_belmont", latitude, longitude, zipcode);
        handleSearchFulfillerCall(call);
    }

    private void handleSearchFulfillerCall(Call<List<Fulfiller>> call){
        call.enqueue(new Callback<List<Fulfiller>>() {
            @Override
            public void onResponse(Call<List<Fulfiller>> call, retrofit2.Response<List<Fulfiller>> response) {
                if (!response.isSuccessful()) {
                    // A 404 reply leaves the view without any callback; any other HTTP error is
                    // reported as a connection error.
                    if (response.code() != 404)
                        view.onFailure(getString(R.string.error_connection));
                } else {
                    List<Fulfiller> body = response.body();
                    view.setFulfillers(body);
                }
            }

            @Override
            public void onFailure(Call<List<Fulfiller>> call, Throwable t) {
                view.onFailure(getString(R.string.error_connection));
            }
        });
    }
}
