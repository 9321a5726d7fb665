/*
 * Fetches the list of fulfillers (stores) that serve the user's area, caches it under the Hawk key
 * "FULFILLERS" and hands it to the FulfillerView. It also checks whether a given store is still
 * offered and switches the account's current store. Every fetch goes through one of the two
 * service.getFulfillers overloads: the coordinate overload when a latitude and a longitude are
 * both known, and the zip-only overload otherwise. The cached list is the fallback shown when a
 * request fails. The fulfillers field is shared state: isFulfillerActive overwrites it with each
 * response, and checkFulfillerBeforeChangeStore then reads it to find the deep link's store.
 */
package com.ixverix.presenter;

import android.content.Context;

import com.ixverix.bean.AppAddress;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.UserBean;
import com.ixverix.event.ChangeStoreEvent;
import com.ixverix.interfaces.ChangeStoreFromDeepLinkListener;
import com.ixverix.interfaces.FulfillerStatusListener;
import com.ixverix.model.WLDeeplink;
import com.ixverix.services.request.Request;
import com.ixverix.tnb.R;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.views.FulfillerView;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FulfillerPresenter extends BasePresenter<FulfillerView> {
    /**
     * Holds the last list received by isFulfillerActive, not the cache, and is read back by
     * checkFulfillerBeforeChangeStore's callback.
     */
    private List<Fulfiller> fulfillers = new ArrayList<>();
    private IxverixAccount ixverixAccount;
    private WLDeeplink deeplink;

    public FulfillerPresenter(Context context, FulfillerView view) {
        super(context, view);
        ixverixAccount = IxverixAccount.getInstance(context);
    }

    public void getFulfillers() {
        getFulfillers(true);
    }

    /**
     * Never returns null, so callers can test size() directly. An empty cache gives a new empty
     * list.
     */
    public List<Fulfiller> getLocalFulfillers() {
        List<Fulfiller> fulfillers = Hawk.get("FULFILLERS");
        if (fulfillers == null) fulfillers = new ArrayList<>();
        return fulfillers;
    }

    public void getFulfillers(boolean withUpdate) {
        List<Fulfiller> fulfillers = getLocalFulfillers();

        // The server is asked when the cache is empty or an update is forced; for example, a cache
        // of 3 with withUpdate false goes to the view at once with no request. The cache is still
        // passed along as the fallback if the request fails.
        if (fulfillers.size() == 0 || withUpdate) {
            getServerFulfillers(fulfillers, "");
        } else if (fulfillers.size() > 0 && !withUpdate && view != null) {
            view.setFulfillers(fulfillers);
        }
    }

    /**
     * An explicit zip always triggers a request, even when the cache is full.
     */
    public void getFulfillers(String zipCode) {
        List<Fulfiller> fulfillers = getLocalFulfillers();
        getServerFulfillers(fulfillers, zipCode);
    }

    public void getServerFulfillers(final List<Fulfiller> fulfillers, String zipCode) {
        Request request = new Request(context);

        String zipcode = "00000";
        String latitude = null;
        String longitude = null;

        AppAddress appAddress = ixverixAccount.getShippingAddress();
        UserBean userBean = ixverixAccount.getCurrentUser();

        // An explicit zipCode wins. A blank one falls back to the user's zip, and with no user the
        // "00000" default is kept.
        if (StringUtils.isBlank(zipCode)) {
            if (userBean != null) {
                zipcode = userBean.getZipcode();
            }
        } else {
            zipcode = zipCode;
        }

        // The shipping address is preferred; the selected shipping address is used only when there
        // is none.
        if(appAddress == null){
            appAddress = ixverixAccount.getSelectedShippingAddress();
        }

        if (appAddress != null) {
            if (appAddress.getLongitude() != null) {
                longitude = String.valueOf(appAddress.getLongitude());
            }
            if (appAddress.getLatitude() != null) {
                latitude = String.valueOf(appAddress.getLatitude());
            }
        }

        Call<List<Fulfiller>> call;
        // The coordinate overload needs both values. If either is missing, only the zip is sent.
        if(StringUtils.isBlank(longitude) || StringUtils.isBlank(latitude)){
            call = service.getFulfillers("spirited_belmont", zipcode, request.getDeviceId(), "tnb", request.getVersion());
        }else{
            call = service.getFulfillers("spirited_belmont", zipcode, longitude,latitude, request.getDeviceId(), "tnb", request.getVersion());
        }

        call.enqueue(new Callback<List<Fulfiller>>() {
            @Override
            public void onResponse(Call<List<Fulfiller>> call, Response<List<Fulfiller>> response) {
                // On an HTTP error the cached list passed in is shown if it has entries; an empty
                // cache gives the connection error instead.
                if (!response.isSuccessful()) {
                    if (view != null) {
                        if (fulfillers.size() > 0) {
                            view.setFulfillers(fulfillers);
                        } else {
                            view.onFailure(getString(R.string.error_connection));
                        }
                    }

                } else {
                    List<Fulfiller> fulfillersServ = response.body();

                    // Pickup locations are removed from this same list before it is cached and
                    // shown, so neither the cache nor the view holds them.
                    filterForStoreFulfiller(fulfillersServ);

                    Hawk.put("FULFILLERS", fulfillersServ);
                    // Swaps the account's current fulfiller for the fresh server copy with the
                    // same id. The loop stops at once when there is no current fulfiller, and
                    // leaves the account unchanged when no id matches.
                    for (Fulfiller fulfillerItem : fulfillersServ) {
                          if(ixverixAccount.getCurrentFulfiller() == null) break;
                          if (fulfillerItem.getId().equals(ixverixAccount.getCurrentFulfiller().getId())) {
                               ixverixAccount.setCurrentFulfiller(fulfillerItem);
                               break;
                          }
                    }
                    if (view != null)
                        view.setFulfillers(fulfillersServ);
                }
            }

            @Override
            public void onFailure(Call<List<Fulfiller>> call, Throwable t) {
                if (view != null) {
                    if (fulfillers.size() > 0) {
                        view.setFulfillers(fulfillers);
                    } else {
                        view.onFailure(getString(R.string.error_connection));
                    }
                }
            }
        });
    }

    public void getFulfillersFromSelectedAddress() {
        List<Fulfiller> fulfillers = getLocalFulfillers();
        getServerFulfillersFromSelectedAddress(fulfillers);
    }

    /**
     * Works like getServerFulfillers, but location and zip come only from the selected shipping
     * address. Its zip string replaces "00000" when it is not blank, and the user's zip is not
     * used. The response handling is the same.
     */
    public void getServerFulfillersFromSelectedAddress(final List<Fulfiller> fulfillers) {
        Request request = new Request(context);
        String zipcode = "00000";
        String latitude = null;
        String longitude = null;

        ixverixAccount.getCurrentUser();
        AppAddress appAddress = ixverixAccount.getSelectedShippingAddress();

        if (appAddress != null) {
            if (appAddress.getLongitude() != null) {
                longitude = String.valueOf(appAddress.getLongitude());
            }
            if (appAddress.getLatitude() != null) {
                latitude = String.valueOf(appAddress.getLatitude());
            }
            if (!StringUtils.isBlank(appAddress.getZipCodeStr())) {
                zipcode = appAddress.getZipCodeStr();
            }
        }


        Call<List<Fulfiller>> call;
        if(StringUtils.isBlank(longitude) || StringUtils.isBlank(latitude)){
            call = service.getFulfillers("spirited_belmont", zipcode, request.getDeviceId(), "tnb", request.getVersion());
        }else{
            call = service.getFulfillers("spirited_belmont", zipcode, longitude,latitude, request.getDeviceId(), "tnb", request.getVersion());
        }

        call.enqueue(new Callback<List<Fulfiller>>() {
            @Override
            public void onResponse(Call<List<Fulfiller>> call, Response<List<Fulfiller>> response) {
                if (!response.isSuccessful()) {
                    if (view != null) {
                        if (fulfillers.size() > 0) {
                            view.setFulfillers(fulfillers);
                        } else {
                            view.onFailure(getString(R.string.error_connection));
                        }
                    }

                } else {
                    List<Fulfiller> fulfillersServ = response.body();

                    filterForStoreFulfiller(fulfillersServ);

                    Hawk.put("FULFILLERS", fulfillersServ);
                    for (Fulfiller fulfillerItem : fulfillersServ) {
                        if(ixverixAccount.getCurrentFulfiller() == null) break;
                        if (fulfillerItem.getId().equals(ixverixAccount.getCurrentFulfiller().getId())) {
                            ixverixAccount.setCurrentFulfiller(fulfillerItem);
                            break;
                        }
                    }
                    if (view != null)
                        view.setFulfillers(fulfillersServ);
                }
            }

            @Override
            public void onFailure(Call<List<Fulfiller>> call, Throwable t) {
                if (view != null) {
                    if (fulfillers.size() > 0) {
                        view.setFulfillers(fulfillers);
                    } else {
                        view.onFailure(getString(R.string.error_connection));
                    }
                }
            }
        });
    }

    /**
     * Removes, in place, every entry whose type is "pickup_location"; entries with a blank type
     * stay. Matches are collected first and removed with removeAll afterwards, because removing
     * during the for-each would throw ConcurrentModificationException.
     */
    private void filterForStoreFulfiller(List<Fulfiller> fulFiller){
        List<Fulfiller> storeFulFiller = new ArrayList<>();

        for (Fulfiller value : fulFiller){
             String fulFillerType = value.getFulfillerType();
             if(!StringUtils.isBlank(fulFillerType) && fulFillerType.equals("pickup_location")) {
                storeFulFiller.add(value);
            }
        }

        fulFiller.removeAll(storeFulFiller);
    }

    /**
     * With no current fulfiller a null id is passed, and the response is then always reported as
     * active.
     */
    public void isFulfillerActive(FulfillerStatusListener listener) {
        Fulfiller currentSelectedFulfiller = ixverixAccount.getCurrentFulfiller();
        isFulfillerActive(currentSelectedFulfiller != null ? currentSelectedFulfiller.getId() : null, listener);
    }


    /**
     * Reports whether fulfillerId appears in the server's list for the user's area. A match that
     * is the current fulfiller refreshes the account's copy. Unlike getServerFulfillers, this
     * neither filters pickup locations nor writes the cache.
     */
    public void isFulfillerActive(final String fulfillerId, final FulfillerStatusListener listener) {
        Request request = new Request(context);
        String zipCode = "00000";
        String latitude = null;
        String longitude = null;

        AppAddress appAddress = ixverixAccount.getShippingAddress();
        UserBean userBean = ixverixAccount.getCurrentUser();
        if (userBean != null) zipCode = userBean.getZipcode();

        if(appAddress != null){
            if (appAddress.getLongitude() != null) longitude = String.valueOf(appAddress.getLongitude());
            if (appAddress.getLatitude() != null) latitude = String.valueOf(appAddress.getLatitude());
        }

        Call<List<Fulfiller>> call;
        if(StringUtils.isBlank(longitude) || StringUtils.isBlank(latitude)){
            call = service.getFulfillers("spirited_belmont", zipCode, request.getDeviceId(), "tnb", request.getVersion());
        }else{
            call = service.getFulfillers("spirited_belmont", zipCode, longitude,latitude, request.getDeviceId(), "tnb", request.getVersion());
        }

        call.enqueue(new Callback<List<Fulfiller>>() {
            @Override
            public void onResponse(Call<List<Fulfiller>> call, Response<List<Fulfiller>> response) {
                if (listener != null) {
                    boolean isFulfillerActive = false;
                    // Stores the body in the shared field before any check, so a failed HTTP
                    // response leaves it null. checkFulfillerBeforeChangeStore reads this field in
                    // its callback.
                    fulfillers = response.body();
                    // An HTTP error or a null id counts as active, so a bad response never marks a
                    // store inactive.
                    if (!response.isSuccessful() || fulfillerId == null) {
                        listener.onFulfillerActive();
                        return;
                    }
                    if (fulfillers != null) {
                        for (Fulfiller fulfiller : fulfillers) {
                            if (fulfiller.getId().equals(fulfillerId)) {
                                isFulfillerActive = true;
                                // Only the current store is refreshed: a deep link's store becomes
                                // current when the user chooses to open it.
                                Fulfiller current = ixverixAccount.getCurrentFulfiller();
                                if (current != null && fulfillerId.equals(current.getId()))
                                    ixverixAccount.setCurrentFulfiller(fulfiller);
                                break;
                            }
                        }
                    }

                    if (isFulfillerActive) {
                        listener.onFulfillerActive();
                    } else {
                        listener.onFulfillerInactive();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Fulfiller>> call, Throwable t) {
                if (listener != null) {
                    // A network failure also reports active. The fulfillers field is not
                    // reassigned here and keeps its previous list.
                    listener.onFulfillerActive();
                }
            }
        });
    }

    /**
     * Checks a deep link's fulfiller_id against the server before the store is switched. The
     * listener receives the matching Fulfiller and the deep link. No switch happens here;
     * changeStore does that.
     */
    public void checkFulfillerBeforeChangeStore(final Fulfiller currentFulfiller, final WLDeeplink deepLink, final ChangeStoreFromDeepLinkListener listener) {
        this.deeplink = deepLink;
        String fulfillerId = null;
        if(deepLink.isParamsContain("fulfiller_id")){
            fulfillerId = deepLink.getParam("fulfiller_id");
        }
        // Without a fulfiller_id the current store is passed straight back. If there is no current
        // store either, the listener is never called.
        if (fulfillerId == null) {
            if (listener != null && currentFulfiller != null) listener.onDeepLinkFulfillerActive(currentFulfiller, deepLink);
            return;
        }
        final String finalFulfillerId = fulfillerId;
        isFulfillerActive(fulfillerId, new FulfillerStatusListener() {
            @Override
            public void onFulfillerActive() {
                Fulfiller deepLinkFulfiller = null;
                // Looks up the id in the list that isFulfillerActive just stored. After an HTTP
                // error that list is null, and after a network failure it is the earlier one, so
                // the listener may get a null fulfiller.
                if (fulfillers != null) {
                    for (Fulfiller fulfiller : fulfillers) {
                        if (fulfiller.getId().equals(finalFulfillerId)) {
                            deepLinkFulfiller = fulfiller;
                            break;
                        }
                    }
                }
                if (listener != null) listener.onDeepLinkFulfillerActive(deepLinkFulfiller, deepLink);
            }

            @Override
            public void onFulfillerInactive() {
                if (listener != null) listener.onFulfillerInactive();
            }
        });
    }

    /**
     * Clears the old store's data before setting the new one, then posts a ChangeStoreEvent
     * carrying the new store's name on the default EventBus. A null fulfiller changes nothing and
     * is only logged.
     */
    public void changeStore(Fulfiller fulfiller) {
        if (fulfiller != null) {
            ixverixAccount.clearFulfillerData(context);
            ixverixAccount.setCurrentFulfiller(fulfiller);
            ChangeStoreEvent event = new ChangeStoreEvent(fulfiller.getName());
            EventBus.getDefault().post(event);
            Utils.log("/// Change store fulfiller OK");
        } else {
            Utils.log("/// Change store fulfiller: NULL");
        }
    }

}
