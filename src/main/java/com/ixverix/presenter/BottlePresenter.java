/*
 * Loads a single bottle for its view and keeps a stored queue of cork changes (post, put, delete)
 * that are sent to the XML service one request at a time. addBottleToQueue merges a new change
 * with queued entries for an equivalent bottle and stores it. startRequestQueue then takes the
 * first stored request when there is a connection and nothing is marked running.
 * processSaveRequest picks postCork, putCork or deleteCork from the bottle's waiting state and
 * removes the stored request by its timestamp. The running marker is the static
 * RequestQueueReceiver.isRequestQueueRunning flag, and a call that fails stores its bottle again
 * for a later run.
 */
package com.ixverix.presenter;

import android.content.Context;

import com.ixverix.bean.Bottle;
import com.ixverix.bean.BottleRequest;
import com.ixverix.bean.Cork;
import com.ixverix.database.RequestQueueDBUtils;
import com.ixverix.services.utils.RequestQueueReceiver;
import com.ixverix.tnb.R;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.views.BottleView;

import java.util.ArrayList;
import java.util.Map;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BottlePresenter extends BasePresenter<BottleView> {


    public BottlePresenter(Context context, BottleView view) {
        super(context, view);
    }


    /**
     * Sends the url, the state, the fulfiller id and the device id, app tag and device version;
     * the view gets setBottle with the parsed body on success, or an error text otherwise.
     */
    public void getBottle(String url, String state, int fullfillerId) {
        Call<Bottle> call = xmlService.getBottle(
                url,
                state,
                Utils.deviceId(context),
                "tnb",
                Utils.getDeviceVersion(),
                fullfillerId
        );
        call.enqueue(new Callback<Bottle>() {
            @Override
            public void onResponse(Call<Bottle> call, Response<Bottle> response) {
                // isSuccessful holds only for 2xx codes, so a 404 or a 500, for example, lands
                // here with the generic error text.
                if(!response.isSuccessful()) {
                    view.onFailureGetBottle(context.getString(R.string.common_error_msg));
                }else {
                    view.setBottle(response.body());
                }
            }

            @Override
            public void onFailure(Call<Bottle> call, Throwable t) {
                // Reached for transport failures such as no connection or a body that cannot be
                // parsed, not for HTTP error codes.
                view.onFailureGetBottle(getString(R.string.error_connection));
            }
        });
    }

    /**
     * Sends every field of the bottle as a new cork, together with the device data and the
     * curation form fields from curationRequest.
     */
    private void postCork(Bottle mBottle) {
        RequestQueueReceiver.isRequestQueueRunning = true;
        Call<Cork> response = xmlService.postCork(
                mBottle.getBottle_id(),
                mBottle.getCork_bottle_count(),
                mBottle.getCork_rating(),
                mBottle.getDescription(),
                mBottle.getCork_drank(),
                mBottle.getDrink_by(),
                mBottle.getGrape(),
                mBottle.getLatitude(),
                mBottle.getLongitude(),
                mBottle.getLocation(),
                mBottle.getName(),
                mBottle.getCork_own(),
                mBottle.getPublic_note(),
                mBottle.getRegion(),
                mBottle.getStyle(),
                mBottle.getUser_date_purchase(),
                mBottle.getUUID(),
                mBottle.getVenue_id(),
                mBottle.getVenue_url(),
                mBottle.getCork_want(),
                mBottle.getCork_year(),
                Utils.deviceId(context),
                "tnb",
                Utils.getDeviceVersion(),
                curationRequest(mBottle)
        );
        response.enqueue(new Callback<Cork>() {
            @Override
            public void onResponse(Call<Cork> call, Response<Cork> response) {
                RequestQueueReceiver.isRequestQueueRunning = false;
            }

            @Override
            public void onFailure(Call<Cork> call, Throwable t) {
                RequestQueueReceiver.isRequestQueueRunning = false;
                Utils.log("PostCork Failed : " + t.getMessage());
                // The retry goes through addBottle directly rather than addBottleToQueue, so it is
                // not merged with queued entries and the queue is not restarted from here.
                RequestQueueDBUtils.addBottle(context.getApplicationContext(), mBottle);
            }
        });
        RequestQueueReceiver.isRequestQueueRunning = false;
    }

    /**
     * The bottle's open curation request (concierge, price, wrong wine...) as the form fields the
     * cork carries it in; none when the bottle has no unresolved request.
     */
    private Map<String, String> curationRequest(Bottle bottle) {
        // An empty map, never null, is returned when the bottle has no request, so the service
        // call always receives a map.
        Map<String, String> fields = new HashMap<>();
        HashMap<String, String> request = bottle.get_curation_request_hashmap(context);
        if (request != null) {
            // Keys use the bracketed nested-attribute form; a request that has a status and a type
            // but no ship_to_state yields exactly two entries, and one with ship_to_state yields
            // three.
            fields.put("cork[curation_request_attributes][status]", request.get("status"));
            fields.put("cork[curation_request_attributes][curation_type]", request.get("type"));
            // Status and type are put even when their values are null, but ship_to_state is added
            // only when present.
            if (request.get("ship_to_state") != null) {
                fields.put("cork[curation_request_attributes][ship_to_state]", request.get("ship_to_state"));
            }
        }
        return fields;
    }

    /**
     * Sends the same fields as postCork, with the bottle's generateUniqueId() as the extra first
     * argument.
     */
    private void putCork(Bottle bottle) {
        RequestQueueReceiver.isRequestQueueRunning = true;
        Call<Cork> response = xmlService.putCork(
                bottle.generateUniqueId(),
                bottle.getBottle_id(),
                bottle.getCork_bottle_count(),
                bottle.getCork_rating(),
                bottle.getDescription(),
                bottle.getCork_drank(),
                bottle.getDrink_by(),
                bottle.getGrape(),
                bottle.getLatitude(),
                bottle.getLongitude(),
                bottle.getLocation(),
                bottle.getName(),
                bottle.getCork_own(),
                bottle.getPublic_note(),
                bottle.getRegion(),
                bottle.getStyle(),
                bottle.getUser_date_purchase(),
                bottle.getUUID(),
                bottle.getVenue_id(),
                bottle.getVenue_url(),
                bottle.getCork_want(),
                bottle.getCork_year(),
                Utils.deviceId(context),
                "tnb",
                Utils.getDeviceVersion(),
                curationRequest(bottle)
        );

        response.enqueue(new Callback<Cork>() {
            @Override
            public void onResponse(Call<Cork> call, Response<Cork> response) {
                RequestQueueReceiver.isRequestQueueRunning = false;
            }

            @Override
            public void onFailure(Call<Cork> call, Throwable t) {
                RequestQueueReceiver.isRequestQueueRunning = false;
                Utils.log("PutCork Failed : " + t.getMessage());
                RequestQueueDBUtils.addBottle(context.getApplicationContext(), bottle);
            }
        });
        // As after a post or delete, the queue goes on to the next request at once.
        RequestQueueReceiver.isRequestQueueRunning = false;
    }

    /**
     * Picks the endpoint by whether a cork id is set: with one, the cork is deleted by that id;
     * otherwise removeFromCellar is sent the generated unique id, bottle id, cork uuid and want
     * flag.
     */
    private void deleteCork(Bottle bottle) {
        RequestQueueReceiver.isRequestQueueRunning = true;
        Call<Cork> response;
        if(!StringUtils.isBlank(bottle.getCork_id())) {
            response = xmlService.deleteCork(
                bottle.getCork_id(),
                Utils.deviceId(context),
                "tnb",
                Utils.getDeviceVersion()
            );
        } else {
            response = xmlService.removeFromCellar(
                    bottle.generateUniqueId(),
                    bottle.getBottle_id(),
                    bottle.getCork_uuid(),
                    bottle.getCork_want(),
                    Utils.deviceId(context),
                    "tnb",
                    Utils.getDeviceVersion()
            );
        }

        response.enqueue(new Callback<Cork>() {
            @Override
            public void onResponse(Call<Cork> call, Response<Cork> response) {
                RequestQueueReceiver.isRequestQueueRunning = false;
            }

            @Override
            public void onFailure(Call<Cork> call, Throwable t) {
                RequestQueueReceiver.isRequestQueueRunning = false;
                Utils.log("DeleteCork Failed : " + t.getMessage());
                RequestQueueDBUtils.addBottle(context.getApplicationContext(), bottle);
            }
        });
        RequestQueueReceiver.isRequestQueueRunning = false;
    }


    /**
     * Merges the change into the stored queue before adding it: a post is dropped if any
     * equivalent bottle is queued, a put only if an equivalent entry waits for deletion, and a
     * delete removes equivalent queued posts and puts.
     */
    public void addBottleToQueue(Bottle bottle) {
        boolean add = true;
        ArrayList<Bottle> mRequestQueue = RequestQueueDBUtils.getRequestQueue(context.getApplicationContext());
        if(bottle.isWaitingPost()) {
            for(Bottle req : mRequestQueue) {
                // There is no break, so the whole list is scanned, but the outcome is the same as
                // stopping at the first match.
                if(bottle.isEquivalentTo(req)) {
                    add = false;
                }
            }
        }
        else if(bottle.isWaitingPut()) {
            for(Bottle req : mRequestQueue) {
                if(bottle.isEquivalentTo(req)) {
                    // A queued post or put for the same bottle does not block the put, so both
                    // stay stored and are sent in queue order.
                    if(req.isWaitingDelete()) add = false;
                }
            }
        }
        else if(bottle.isWaitingDelete()) {
            // pending posts/puts for the same bottle are dropped in favour of the delete
            ArrayList<Bottle> delete_array = new ArrayList<>();
            for(Bottle req : mRequestQueue) {
                if(bottle.isEquivalentTo(req)) {
                    // An equivalent entry that is neither a post nor a put blocks the delete when
                    // the new bottle has no cork id or that entry is itself a delete. Example:
                    // with a post queued for bottle B, a delete for B puts the post in
                    // delete_array, add stays true, and only the delete remains stored.
                    if(req.isWaitingPost() || req.isWaitingPut()) delete_array.add(req);
                    else if(bottle.getCork_id()==null || bottle.getCork_id().length()==0 || req.isWaitingDelete()) add = false;
                }
            }
            // Removal happens after the scan, so the list being iterated is never changed during
            // the loop.
            for(Bottle req : delete_array) {
                RequestQueueDBUtils.deleteBottle(context.getApplicationContext(), req);
            }
        }
        if(add) RequestQueueDBUtils.addBottle(context.getApplicationContext(), bottle);
        // The queue is kicked even when nothing was added, so requests already stored are
        // processed too.
        startRequestQueue(context);

    }
    /**
     * Starts at most one request per call, and only when the store holds a request, none is marked
     * running and Utils.checkInternet passes.
     */
    private void startRequestQueue(Context context) {
        if (RequestQueueDBUtils.getRequestCount(context.getApplicationContext()) != 0 && !RequestQueueReceiver.isRequestQueueRunning && Utils.checkInternet(context.getApplicationContext())) {
            BottleRequest bottleRequest = RequestQueueDBUtils.getFirstRequest(context.getApplicationContext());
            if(bottleRequest != null) {
                processSaveRequest(bottleRequest);
            }
        }
    }
    /**
     * Checks the states in the order post, put, delete; a bottle in none of these states sends
     * nothing, yet its stored request is still removed below.
     */
    public void processSaveRequest(final BottleRequest mBottleRequest) {
        if(mBottleRequest.getBottle().isWaitingPost()) {
            postCork(mBottleRequest.getBottle());
        }
        else if(mBottleRequest.getBottle().isWaitingPut()) {
            putCork(mBottleRequest.getBottle());
        }
        else if(mBottleRequest.getBottle().isWaitingDelete()) {
            deleteCork(mBottleRequest.getBottle());
        }

        new Thread() {
            @Override
            public void run() {
                // The stored request is removed by timestamp as soon as its call is enqueued,
                // before any response arrives; a call that fails puts its bottle back at the end
                // of the queue.
                RequestQueueDBUtils.deleteRequest(context, mBottleRequest.getTimestamp());
            }
        }.run();
    }


}
