/*
 * Fetches the wine venue list from the service, replaces the locally stored venues with it, and
 * passes the list to the view. HTTP errors and connection failures are reported through
 * view.onFailure with different messages.
 */
package com.ixverix.presenter;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.ixverix.bean.WineVenue;
import com.ixverix.database.VenueDBUtils;
import com.ixverix.services.response.Resp;
import com.ixverix.tnb.R;
import com.ixverix.views.WineVenuesView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WineVenuePresenter extends BasePresenter<WineVenuesView> {

    public WineVenuePresenter(Context context, WineVenuesView view) {
        super(context, view);
    }

    public void getWineVenues() {
        Call<Resp<List<WineVenue>>> call = service.getWineVenues();
        call.enqueue(new Callback<Resp<List<WineVenue>>>() {
            @Override
            public void onResponse(Call<Resp<List<WineVenue>>> call, Response<Resp<List<WineVenue>>> response) {
                if (!response.isSuccessful()) {
                    view.onFailure(context.getString(R.string.common_error_msg));
                } else {
                    List<WineVenue> list = response.body().getData();
                    try {
                        // Old venues are deleted before the new ones are saved, so the database
                        // holds only the latest list. A database exception is only logged, and the
                        // view still receives the list.
                        VenueDBUtils.deleteAllVenues(context);
                        VenueDBUtils.saveVenues(context, (ArrayList<WineVenue>) list);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                    }
                    view.setWineVenues(list);
                }
            }

            @Override
            public void onFailure(Call<Resp<List<WineVenue>>> call, Throwable t) {
                view.onFailure(context.getString(R.string.error_connection));
            }
        });
    }
}
