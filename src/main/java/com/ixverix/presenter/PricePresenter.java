/*
 * Fetches bottle and wine prices from the price service and stores them locally for a PriceView.
 * One of the static factories fills one price source (a bottle, a bottle list, cart items or cart
 * entries) plus the state and key. startFetching picks the first filled source, turns it into
 * bottle ids and hands them to FetchPricesForBottleIdsTask, whose onFetchBottlesPrices callback
 * runs a blocking request and saves the returned prices. getWinePrices first sets display prices
 * from stored vintages, then requests fresh vintages asynchronously, clears the stored ones for
 * those wines and lets SaveVintagesTask save them and call back onSetVintage per bottle. The
 * savePrice and noFetchPriceFromDatabase flags change whether prices are saved and where
 * onSetVintage takes its vintage from.
 */
package com.ixverix.presenter;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixverix.asynctask.FetchPricesForBottleIdsTask;
import com.ixverix.asynctask.GetWinesPricesTask;
import com.ixverix.asynctask.SaveVintages2Task;
import com.ixverix.asynctask.SaveVintagesTask;
import com.ixverix.bean.AppAddress;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.BottleList;
import com.ixverix.bean.CartEntry;
import com.ixverix.bean.CartItem;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.PriceBean;
import com.ixverix.bean.Vintage;
import com.ixverix.database.PriceDatabaseUtils;
import com.ixverix.database.VintageDbUtils;
import com.ixverix.model.WLVintage;
import com.ixverix.model.WLWine;
import com.ixverix.services.request.Request;
import com.ixverix.services.response.ResponsePrices;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.Utils;
import com.ixverix.views.PriceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PricePresenter extends BasePresenter<PriceView> implements FetchPricesForBottleIdsTask.Callback, GetWinesPricesTask.Callback, SaveVintagesTask.Callback {

    private Bottle bottle;
    private List<Bottle> bottles;
    private String key;
    private String state;
    private ArrayList<CartItem> cart;
    private ArrayList<CartEntry> cartEntries;
    private Context context;
    /**
     * When false, getBottlesPrice skips the database save but still returns the success codes 1 or
     * 2.
     */
    private boolean savePrice = true;
    /**
     * Decides in onSetVintage whether the vintage comes from the server response or from a fresh
     * read of the stored vintages.
     */
    private boolean noFetchPriceFromDatabase = false;

    /**
     * Instances come only from the static factories, and each factory also copies the context into
     * this class's own field.
     */
    private PricePresenter(Context context, PriceView view) {
        super(context ,view);
    }

    public boolean isSavePrice() {
        return savePrice;
    }

    public void setSavePrice(boolean savePrice) {
        this.savePrice = savePrice;
    }

    // ------------------------------------------------------> Static Methods
    public static PricePresenter getOperationWithBottle(Context context, String key, String state, Bottle bottle, PriceView view) {
        // Only the single bottle is set, so startFetching takes the one-bottle path, which also
        // asks for every vintage's bottle id.
        PricePresenter pricePresenter = new PricePresenter(context, view);
        pricePresenter.context = context;
        pricePresenter.bottle = bottle;
        pricePresenter.setKey(key);
        pricePresenter.setState(state);
        return pricePresenter;
    }

    /**
     * startFetching checks this list only for null, so an empty list still goes on to
     * fetchPricesForBottleIds and ends in priceFetchFailed.
     */
    public static PricePresenter getOperationWithBottles(Context context, String key, String state, ArrayList<Bottle> bottles, PriceView view) {
        PricePresenter pricePresenter = new PricePresenter(context, view);
        pricePresenter.bottles = bottles;
        pricePresenter.context = context;
        pricePresenter.setKey(key);
        pricePresenter.setState(state);
        return pricePresenter;
    }

    /**
     * No key is set, so every price saved through this presenter carries a null fetch key.
     */
    public static PricePresenter getOperationWithBottles(Context context, String state, List<Bottle> bottles, PriceView view) {
        PricePresenter pricePresenter = new PricePresenter(context, view);
        pricePresenter.bottles = bottles;
        pricePresenter.context = context;
        pricePresenter.setState(state);
        return pricePresenter;
    }

    /**
     * Cart items are used only if the bottle fields are unset, and only when the list is
     * non-empty.
     */
    public static PricePresenter getOperationWithCart(Context context, ArrayList<CartItem> cartItems, String state, String key, PriceView view) {
        PricePresenter pricePresenter = new PricePresenter(context, view);
        pricePresenter.cart = cartItems;
        pricePresenter.context = context;
        pricePresenter.setKey(key);
        pricePresenter.setState(state);
        return pricePresenter;
    }


    /**
     * Cart entries are the last source startFetching checks, so they are used only when no bottle,
     * bottle list or non-empty cart is set.
     */
    public static PricePresenter getOperationWithCartEntries(Context context, ArrayList<CartEntry> cartEntries, String state, String key, PriceView view) {
        PricePresenter pricePresenter = new PricePresenter(context, view);
        pricePresenter.cartEntries = cartEntries;
        pricePresenter.context = context;
        pricePresenter.setKey(key);
        pricePresenter.setState(state);
        return pricePresenter;
    }


    //-------------------------------------------------------> Fetch Price

    private int getBottlesPrice(List<String> bottleIds, String state, String priceFetchTaskKey, boolean isLast) {

        // Blocking call reached through onFetchBottlesPrices. It returns 0 on an HTTP error or
        // IOException or failed save, 1 when this was the last batch, and 2 for any earlier batch.
        Request request = new Request(context);

        // The request carries the device id, product and version from Request next to the ids and
        // state, and it runs on the calling task's thread.
        Call<ResponsePrices> priceCall = service.getBottlesPrices(bottleIds, state, request.getDeviceId(), request.getProd(), request.getVersion());

        try {
            Response<ResponsePrices> response = priceCall.execute();
            // result stays 0 unless every step below succeeds, so an unsuccessful HTTP status
            // returns 0 straight away.
            int result = 0;

            if (!response.isSuccessful()) {
                return result;
            }

            ResponsePrices responsePrice = response.body();
            List<PriceBean> prices = responsePrice.getPrices();

            // Join the quantities array into a comma separated string
            for (PriceBean price : prices) {
                // For example, a quantities array of "6" and "12" becomes "6,12"; a null or empty
                // array leaves quantities null.
                String[] quantitiesArray = price.getQuantitiesArray();
                String quantities = null;

                if (quantitiesArray != null && quantitiesArray.length > 0) {
                    quantities = TextUtils.join(",", quantitiesArray);
                }

                price.setQuantities(quantities);

                // Attach the current shipping state code to the api price object
                AppAddress shippingAddress = IxverixAccount.getInstance(context).getShippingAddress();
                // The price's state code is replaced only when the shipping address has a
                // non-empty code; otherwise the value from the server stays.
                if (shippingAddress != null) {
                    String currentStateCode = shippingAddress.getCodeStateStr();
                    if (currentStateCode != null && currentStateCode.length() > 0) {
                        price.setStateCode(currentStateCode);
                    }
                }

                // Every price is tagged with the presenter's key, which is null when the key-less
                // factory built it.
                price.setPriceFetchKey(priceFetchTaskKey);
            }

            // An empty price list, or savePrice off, skips the database. A failed save is printed
            // and reported as a failure.
            if (savePrice && prices.size() > 0) {
                PriceDatabaseUtils db = new PriceDatabaseUtils(context);
                try {
                    db.savePrices((ArrayList<PriceBean>) prices);
                } catch (RemoteException | OperationApplicationException e) {
                    e.printStackTrace();
                    return 0;
                }
            }

            // For example, a successful batch with isLast true returns 1, and an earlier batch
            // returns 2.
            if (isLast) {
                result = 1;
            } else {
                result = 2;
            }
            return result;

        } catch (IOException e) {
            return 0;
        }
    }


    /**
     * Passes includeVintage false, so only each bottle's own id is sent and its vintages are
     * ignored.
     */
    private void fetchPricesForBottles(List<Bottle> bottles) {
        List<String> bottleIds = new ArrayList<>();
        for (Bottle bottle : bottles) {
            bottleIds.addAll(getAllBottleId(bottle, false));
        }
        fetchPricesForBottleIds(bottleIds);
    }

    /**
     * The single-bottle path includes vintage ids, so one bottle with two vintages yields up to
     * three ids.
     */
    private void fetchPricesForBottle(Bottle bottle) {
        List<String> bottleIds = getAllBottleId(bottle, true);
        fetchPricesForBottleIds(bottleIds);
    }

    /**
     * The bottle's own id is added only when non-empty, but vintage ids are added with no null or
     * empty check. A null bottle yields an empty list, which later ends in priceFetchFailed.
     */
    private List<String> getAllBottleId(Bottle bottle, boolean includeVintage) {
        List<String> bottleIds = new ArrayList<>();
        if (bottle != null) {
            if (bottle.getBottle_id() != null && bottle.getBottle_id().length() > 0) {
                bottleIds.add(bottle.getBottle_id());
            }
            ArrayList<Vintage> vintages = (ArrayList) bottle.getVintageList();

            if (includeVintage && vintages != null) {
                for (Vintage vintage : vintages) {
                    bottleIds.add(vintage.getBottleId());
                }
            }
        }
        return bottleIds;
    }

    /**
     * Both null and empty id lists are reported as a failure, and then no task is started.
     */
    private void fetchPricesForBottleIds(List<String> bottleIds) {
        if (bottleIds == null || bottleIds.size() == 0) {
            if (view != null) {
                view.priceFetchFailed();
            }
            return;
        }

        // The ids go to the task as a varargs array, and its callback onFetchBottlesPrices does
        // the network work.
        new FetchPricesForBottleIdsTask(this, view)
                .execute(bottleIds.toArray(new String[bottleIds.size()]));
    }

    /**
     * Sources are tried in a fixed order: bottle, bottle list, cart, cart entries. If none is set,
     * or both carts are empty, the view gets no callback.
     */
    @Deprecated
    public void startFetching() {
        if (bottle != null) {
            fetchPricesForBottle(bottle);
            return;
        }
        if (bottles != null) {
            fetchPricesForBottles(bottles);
            return;
        }
        if (cart != null && cart.size() > 0) {
            fetchPricesForCart(cart);
            return;
        }
        if (cartEntries != null && cartEntries.size() > 0) {
            fetchPricesForCartEntries(cartEntries);
            return;
        }
    }

    /**
     * Items with a null or empty bottle id are skipped; if every item is skipped, the empty list
     * ends in priceFetchFailed.
     */
    private void fetchPricesForCart(ArrayList<CartItem> cartItems) {
        ArrayList<String> bottleIdStr = new ArrayList<>();

        for (CartItem cartItem : cartItems) {
            if (cartItem.getBottleId() != null && cartItem.getBottleId().length() > 0) {
                bottleIdStr.add(cartItem.getBottleId());
            }
        }

        List<String> bottleIds = new ArrayList<>();
        bottleIds.addAll(bottleIdStr);
        fetchPricesForBottleIds(bottleIds);
    }

    /**
     * Each entry's wine id is sent in the bottle-id price request; entries without one are
     * dropped.
     */
    private void fetchPricesForCartEntries(ArrayList<CartEntry> cartEntries) {
        ArrayList<String> bottleIdStr = new ArrayList<>();

        for (CartEntry cartEntry : cartEntries) {
            if (cartEntry.getWine_id() != null && cartEntry.getWine_id().length() > 0) {
                bottleIdStr.add(cartEntry.getWine_id());
            }
        }

        List<String> bottleIds = new ArrayList<>();
        bottleIds.addAll(bottleIdStr);
        fetchPricesForBottleIds(bottleIds);
    }


    private void setKey(String key) {
        this.key = key;
    }

    private void setState(String state) {
        this.state = state;
    }


    //----------------------------------------------------------> Get Wine Price

    private boolean getWinePrice(Bottle bottle) {
        // Returns true only when setVintage set a display price; with no stored vintages, or a
        // null bottle, nothing changes and false is returned.
        boolean updated = false;
        if (bottle != null) {
            List<WLVintage> bottlesList = VintageDbUtils.getVintagesForWine(context, bottle.getWine_id());
            if (bottlesList != null && !bottlesList.isEmpty()) {
                // In case more than 1 vintage is given for this wine, take the first one
                WLVintage vintage = bottlesList.get(0);
                updated = setVintage(bottle, vintage);
            }
        }
        return updated;
    }

    /**
     * The retail price and vintage are always copied onto the bottle, but the display price is
     * set, and true returned, only for a bottle in the resolved curation state.
     */
    private boolean setVintage(Bottle bottle, WLVintage vintage) {
        boolean updated = false;
        bottle.setIxverix_retail_price(vintage.getPrice());
        bottle.setVintage(vintage);
        if (bottle.isCurationState_Resolved()) {
            String price = vintage.getDisplayPrice("$", false);
            bottle.setDisplayPrice(price);
            updated = true;
        }
        return updated;
    }


    //------------------------------------------------------------> Get Wine Prices

    public void getWinePrices(List<Bottle> bottles) {
        // A single bottle is priced on the calling thread from stored vintages, and the view is
        // told only if a display price was set, before the network fetch starts. Any other count,
        // including an empty list, goes through GetWinesPricesTask, whose completion callback
        // leads to fetchWinePrices.
        if (bottles.size() == 1) {
            boolean priceUpdated = getWinePrice(bottles.get(0));
            if (priceUpdated && view != null) {
                view.priceFetchUpdated(bottles.get(0));
            }
            fetchWinePrices(bottles);
        } else {
            new GetWinesPricesTask(this, view).execute(bottles.toArray(new Bottle[bottles.size()]));
        }
    }

    private void fetchWinePrices(List<Bottle> bottles) {
        // Without a context no account or request can be built, so the fetch ends at once as
        // finished rather than failed.
        if (context == null) {
            if (view != null) {
                view.priceFetchFinished();
            }
            return;
        }
        IxverixAccount account = IxverixAccount.getInstance(context);

        Fulfiller fulfiller = account.getCurrentFulfiller();
        // Without a current fulfiller, -1 is sent; the fulfiller id must be numeric, or
        // Integer.valueOf throws NumberFormatException.
        int fulfillerId = -1;
        if (fulfiller != null) {
            fulfillerId = Integer.valueOf(fulfiller.getId());
        }

        AppAddress shipAddress = account.getShippingAddress();
        String zipcode = "";
        if (shipAddress != null) {
            zipcode = shipAddress.getZipCodeStr();
        }

        // The callback below works on this copy, so later changes to the caller's list don't
        // change which wines are cleared and refilled.
        final List<Bottle> winesToFetch = new ArrayList<>();
        winesToFetch.addAll(bottles);

        if (winesToFetch.size() == 0) {
            if (view != null) {
                view.priceFetchFinished();
            }
            return;
        }

        List<String> wineIds = BottleList.getIdFromWines(winesToFetch);
        // For example, a CACHE_MAX_AGES_SECONDS of 3600 gives "max-age=3600, private,
        // must-revalidate" as the Cache-Control header.
        String cache_control = String.format("max-age=%d, private, must-revalidate", AppConstants.CACHE_MAX_AGES_SECONDS);

        Utils.log("#price Requesting new prices");

        Request requestProp = new Request(context);
        Call<List<WLWine>> wineVintageCall = service.getWinePrices(cache_control,requestProp.getDeviceId(),requestProp.getProd(), requestProp.getVersion(), wineIds, fulfillerId, state, zipcode);
        // The call runs asynchronously; Retrofit on Android delivers onResponse and onFailure on
        // the main thread.
        wineVintageCall.enqueue(new Callback<List<WLWine>>() {
            @Override
            public void onResponse(Call<List<WLWine>> call, Response<List<WLWine>> response) {
                if (!response.isSuccessful()) {
                    view.priceFetchFailed();
                    return;
                }

                // OkHttp sets a cache response when the body came from its HTTP cache, so the
                // stored vintages are left as they are.
                if (response.raw().cacheResponse() != null) {
                    Utils.log("#price loaded from response cache");

                    // Just finish the operation since there is no new data on response
                    PricePresenter.this.view.priceFetchFinished();
                    return;
                }

                // Save the fetched response live from API
                List<WLWine> wines = response.body();

                if (wines == null || wines.isEmpty()) {
                    PricePresenter.this.view.priceFetchFinished();
                    return;
                }

                // Stored vintages for every requested wine are deleted before saving, so a wine
                // missing from the response is left with no stored vintage.
                for (Bottle wineToFetch : winesToFetch) {
                    VintageDbUtils.deleteAllVintageForWine(context, wineToFetch.getWine_id());
                }

                // Prices are cleared first so that only bottles given a new vintage through
                // onSetVintage show a price again.
                for (Bottle bottle : winesToFetch) {
                    bottle.setIxverix_retail_price(null);
                    bottle.setDisplayPrice(null);
                }

                Utils.log("#price response cache refreshed");
                // SaveVintagesTask gets both the response wines and the requested bottles, and it
                // calls back into this presenter.
                new SaveVintagesTask(PricePresenter.this.context, PricePresenter.this, PricePresenter.this.view, winesToFetch).execute(wines.toArray(new WLWine[wines.size()]));
            }

            @Override
            public void onFailure(Call<List<WLWine>> call, Throwable t) {
                view.priceFetchFailed();
            }
        });
    }

    public void getWinePrices(List<CartEntry> cartItems, int fulfillerId, String zipcode) {
        // An empty list returns early only when a view is attached; with no view, an empty id list
        // is still requested.
        if (view != null && cartItems.isEmpty()) {
            view.priceFetchFinished();
            return;
        }

        // Convert the list of cart items to the list of wine_id
        List<String> wineIds = new ArrayList<>();
        for (CartEntry item : cartItems) {
            wineIds.add(item.getWine_id());
        }

        getWinePricesById(wineIds, fulfillerId, zipcode);
    }

    /**
     * Unlike fetchWinePrices, this path deletes no stored vintages and changes no bottles. It uses
     * the presenter's state field, and SaveVintages2Task gets the view but not this presenter.
     */
    public void getWinePricesById(List<String> wineIds, int fulfillerId, String zipcode) {
        String cache_control = String.format("max-age=%d, private, must-revalidate", AppConstants.CACHE_MAX_AGES_SECONDS);
        Request requestProp = new Request(context);
        Call<List<WLWine>> wineVintageCall = service.getWinePrices(cache_control,requestProp.getDeviceId(),requestProp.getProd(), requestProp.getVersion(), wineIds, fulfillerId, state, zipcode);
        wineVintageCall.enqueue(new Callback<List<WLWine>>() {
            @Override
            public void onResponse(Call<List<WLWine>> call, Response<List<WLWine>> response) {
                if (!response.isSuccessful()) {
                    view.priceFetchFailed();
                    return;
                }

                if (response.raw().cacheResponse() != null) {
                    Utils.log("#price loaded from response cache");

                    // Just finish the operation since there is no new data on response
                    view.priceFetchFinished();
                    return;
                }

                // Save the fetched response live from API
                List<WLWine> wines = response.body();

                // Not loaded from the cache
                Utils.log("#price response cache refreshed");

                if (wines == null || wines.isEmpty()) {
                    view.priceFetchFinished();
                } else {
                    new SaveVintages2Task(context, view).execute(wines.toArray(new WLWine[wines.size()]));
                }
            }

            @Override
            public void onFailure(Call<List<WLWine>> call, Throwable t) {
                view.priceFetchFailed();
            }
        });
    }

    public void setNoFetchFromDatabase(boolean noFetchPriceFromDatabase) {
        this.noFetchPriceFromDatabase = noFetchPriceFromDatabase;
    }

    @Override
    public int onFetchBottlesPrices(List<String> bottleIds, boolean isLast) {
        // The state and key stored by the factory are used for every batch.
        return getBottlesPrice(bottleIds, state, key, isLast);
    }

    @Override
    public boolean onGetWinePrice(Bottle bottle) {
        return getWinePrice(bottle);
    }

    @Override
    public void onGetWinesPricesComplete(List<Bottle> bottles) {
        fetchWinePrices(bottles);
    }

    /**
     * With the flag set, the first vintage of the server wine is used, and a wine with no vintages
     * leaves the bottle with the price cleared earlier. Otherwise the stored vintages are read
     * again through getWinePrice, whose result is ignored here.
     */
    @Override
    public void onSetVintage(WLWine apiWine, Bottle bottle) {
        if (noFetchPriceFromDatabase) {
            // If we don't fetch from the database, just take the vintage from the server response
            if (!apiWine.getVintages().isEmpty()) {
                setVintage(bottle, apiWine.getVintages().get(0));
            }
        } else {
            getWinePrice(bottle);
        }
    }



}
