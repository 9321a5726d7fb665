/*
 * Fetches bottle lists for its view, mostly from the XML service, with search going through the
 * plain service as raw text, and caches some results locally. Each public method builds one call,
 * enqueues it and, on a 2xx reply, hands the bottle list to view.setBottles. Error texts go to
 * view.onFailure, except for a transport failure in getWinery, which is only logged. getMyWines
 * keeps only favorited bottles and replaces the stored my-wines set in a background task.
 * getWines, searchWines and reqWrongWine save the reply as XML text under a url key through
 * BottleDBUtils.saveVenueBottles.
 */
package com.ixverix.presenter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.ixverix.bean.Bottle;
import com.ixverix.bean.BottleList;
import com.ixverix.database.BottleDBUtils;
import com.ixverix.parsing.ParsingData;
import com.ixverix.services.request.RequestSearchBottles;
import com.ixverix.services.response.ResponseBottles;
import com.ixverix.tnb.R;
import com.ixverix.utilities.Utils;
import com.ixverix.views.BottlesView;
import com.facebook.FacebookSdk;
import com.urbanairship.push.embedded.Config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BottlesPresenter extends BasePresenter<BottlesView> {

    public BottlesPresenter(Context context, BottlesView view) {
        super(context, view);
    }

    /**
     * Asks for the device's own wines; only the favorited ones reach the view and the cache.
     */
    public void getMyWines() {
        Call<ResponseBottles> call = xmlService.getMyWines(
                Utils.deviceId(context),
                "tnb",
                Utils.getDeviceVersion()
        );
        call.enqueue(new Callback<ResponseBottles>() {
            @Override
            public void onResponse(Call<ResponseBottles> call, Response<ResponseBottles> response) {
                if(!response.isSuccessful()) {
                    view.onFailure(context.getString(R.string.common_error_msg));
                }else {
                    List<Bottle> bottles = response.body().getBottles();
                    if(bottles != null) {
                        // The iterator's remove prunes the list while walking it; removing through
                        // the list inside a for-each would throw ConcurrentModificationException.
                        // For example, three bottles with one favorited leave a one-element list.
                        for (Iterator<Bottle> iterator = bottles.iterator(); iterator.hasNext();) {
                            Bottle res = iterator.next();
                            if(!res.isFavorited()) iterator.remove();
                        }
                    }
                    // A null list is passed on unchanged to both the view and saveMyWines.
                    view.setBottles(bottles);
                    saveMyWines(bottles);
                }
            }

            @Override
            public void onFailure(Call<ResponseBottles> call, Throwable t) {
                view.onFailure(context.getString(R.string.error_connection));

            }
        });

    }

    /**
     * Replaces the cached my-wines in a background AsyncTask by deleting every stored entry and
     * then writing the new list, so the cache ends up holding just this reply; the lint
     * suppression covers the anonymous task's reference to the presenter.
     */
    @SuppressLint("StaticFieldLeak")
    private void saveMyWines(final List<Bottle> bottles) {
        AsyncTask<Void, Integer, Boolean> task = new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try{
                    BottleDBUtils.deleteAllMyWines(context);
                    BottleDBUtils.saveMyWines(context, (ArrayList<Bottle>) bottles);
                }catch (OperationApplicationException | RemoteException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        task.execute();
    }

    /**
     * Fetches bottles from a full url and caches the reply, serialized back to XML text, under
     * that same url before updating the view.
     */
    public void getWines(final String url) {
        Call<ResponseBottles> call = xmlService.getWines(
                url
        );
        call.enqueue(new Callback<ResponseBottles>() {
            @Override
            public void onResponse(Call<ResponseBottles> call, Response<ResponseBottles> response) {
                if(!response.isSuccessful()) {
                    view.onFailure(context.getString(R.string.common_error_msg));
                }else {
                    BottleDBUtils.saveVenueBottles(FacebookSdk.getApplicationContext(), url, xmlToString(response.body()));
                    List<Bottle> data = response.body().getBottles();
                    // An absent list becomes an empty one, so the view never receives null from
                    // this call.
                    if (data == null) data = new ArrayList<>();
                    view.setBottles(data);
                }
            }

            @Override
            public void onFailure(Call<ResponseBottles> call, Throwable t) {
                view.onFailure(context.getString(R.string.error_connection));
            }
        });
    }

    /**
     * Sends the query inside a RequestSearchBottles body and gets XML back as a string, which
     * ParsingData turns into a BottleList.
     */
    public void searchWines(final String query) {
        RequestSearchBottles requestSearchBottle = new RequestSearchBottles(context);
        requestSearchBottle.setQuery(query);
        Call<String> call = service.searchWinesInXml(requestSearchBottle);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if(!response.isSuccessful()) {
                    view.onFailure(context.getString(R.string.common_error_msg));
                } else {
                    ParsingData parsingData = new ParsingData();
                    BottleList mData = parsingData.getBottleList(FacebookSdk.getApplicationContext(), response.body());
                    // The raw text is cached under the fixed key Config.BoxOffice.url, the same
                    // key reqWrongWine uses.
                    BottleDBUtils.saveVenueBottles(FacebookSdk.getApplicationContext(), Config.BoxOffice.url, response.body());
                    view.setBottles(mData.getBottels());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                view.onFailure(context.getString(R.string.error_connection));
            }
        });
    }

    /**
     * Passes the bottle id, cork id, limit, page and ship-to state as given, caches the serialized
     * reply under Config.BoxOffice.url and shows its bottles, which may be null here, unlike in
     * getWines.
     */
    public void reqWrongWine(String bottleId, String corkId, Integer limit, Integer page, String  mShipToState) {
        Call<ResponseBottles> call = xmlService.reqWrongWine(bottleId, corkId, limit, page, mShipToState);
        call.enqueue(new Callback<ResponseBottles>() {
            @Override
            public void onResponse(Call<ResponseBottles> call, Response<ResponseBottles> response) {
                if(!response.isSuccessful()) {
                    view.onFailure(context.getString(R.string.common_error_msg));
                } else {
                    BottleDBUtils.saveVenueBottles(FacebookSdk.getApplicationContext(), Config.BoxOffice.url, xmlToString(response.body()));
                    view.setBottles(response.body().getBottles());
                    Utils.log("Success response = " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBottles> call, Throwable t) {
                Utils.log("FAIELED = " + t.getMessage());
                view.onFailure(context.getString(R.string.error_connection));
            }
        });
    }

    public void getWineRecommendation(String url, String state, int fullfiller_id, @Nullable String postal_code) {
        // The suffix is appended to the given url, so, for example, a url ending in /wines/12
        // requests /wines/12/recommendation.xml; postal_code may be null.
        String realUrl = url+"/recommendation.xml";
        Call<ResponseBottles> call = xmlService.getWineRecommendation(
                realUrl,
                Utils.deviceId(context),
                "tnb",
                Utils.getDeviceVersion(),
                state,
                fullfiller_id,
                postal_code
        );
        call.enqueue(new Callback<ResponseBottles>() {
            @Override
            public void onResponse(Call<ResponseBottles> call, Response<ResponseBottles> response) {
                if(!response.isSuccessful()) {
                    view.onFailure(getString(R.string.common_error_msg));
                }else {
                    // A null bottle list becomes an empty list for the view.
                    if(response.body().getBottles() == null) view.setBottles(new ArrayList<Bottle>());
                    else view.setBottles(response.body().getBottles());
                }
            }

            @Override
            public void onFailure(Call<ResponseBottles> call, Throwable t) {
                view.onFailure(context.getString(R.string.error_connection));
            }
        });
    }

    /**
     * Sends the url with an optional state, a page size, a page number and device data.
     */
    public void getWinery(String url, @Nullable String state, int maxBottles, int page) {
        Call<ResponseBottles> call = xmlService.getWinery(
                url,
                state,
                maxBottles,
                page,
                Utils.deviceId(context),
                "tnb",
                Utils.getDeviceVersion()
        );
        // call.request() builds the HTTP request without sending it, so the full url with its
        // query parameters is logged before enqueueing.
        Utils.log("[BottlesPresenter#getWinery] URL " + call.request().url());
        call.enqueue(new Callback<ResponseBottles>() {
            @Override
            public void onResponse(Call<ResponseBottles> call, Response<ResponseBottles> response) {
                Utils.log("[BottlesPresenter#getWinery] Request sent");
                // A non-2xx reply is reported as code and message, such as "404 - Not Found",
                // instead of a localized string.
                if(response.isSuccessful())
                    view.setBottles(response.body().getBottles());
                else
                    view.onFailure(response.code() + " - " + response.message());

            }

            @Override
            public void onFailure(Call<ResponseBottles> call, Throwable t) {
                Utils.log("[BottlesPresenter#getWinery] Request error " + t.getMessage());
            }
        });
    }
}
