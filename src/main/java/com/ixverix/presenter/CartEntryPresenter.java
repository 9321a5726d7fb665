/*
 * Fetches, adds, updates and deletes cart entries on the server through the inherited service and
 * reports each result to a CartView. A cart fetch keeps only the entries that belong to the
 * account's current fulfiller. It then removes local database entries the server no longer has and
 * rewrites the local rows for that fulfiller before handing the list to the view. Only the fetch
 * call is kept in a field, so at most one fetch is tracked and cancellable at a time. emptyCart
 * clears local rows first, then sends one delete per order item and reports once after every reply
 * has arrived.
 */
package com.ixverix.presenter;

import android.content.Context;

import com.ixverix.bean.CartEntry;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Fulfiller;
import com.ixverix.database.CartEntryDBUtils;
import com.ixverix.model.WLOrder;
import com.ixverix.tnb.R;
import com.ixverix.utilities.CurrencyUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.views.CartView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CartEntryPresenter extends BasePresenter<CartView> {
    /**
     * Latest cart fetch; it is replaced on each fetch, so cancelRequest affects only the most
     * recent one.
     */
    private Call<List<CartEntry>> cartEntryCall;
    /**
     * Read once at construction and used by saveCartFulfiller, while the other methods look the
     * account up again with getInstance.
     */
    private IxverixAccount ixverixAccount;

    public CartEntryPresenter(Context context, CartView view) {
        super(context, view);
        new CartEntryDBUtils();
        ixverixAccount = IxverixAccount.getInstance(context);
    }

    /**
     * Passes an empty local list, so validation removes no local entries and only filters the
     * server list before it is saved.
     */
    public void getCartEntryFromServer() {
        getCartEntryFromServer(new ArrayList<CartEntry>());
    }

    public void getCartEntryFromServer(final List<CartEntry> localCartEntries) {
        // Any earlier fetch still held in the field is cancelled before this call replaces it.
        cancelRequest();
        cartEntryCall = service.getCart("json", Utils.deviceId(context), "tnb", Utils.getDeviceVersion());
        cartEntryCall.enqueue(new Callback<List<CartEntry>>() {

            @Override
            public void onResponse(Call<List<CartEntry>> call, Response<List<CartEntry>> response) {
                if (!response.isSuccessful()) {
                    view.onFailure(getString(R.string.common_error_msg));
                } else {
                    List<CartEntry> list = response.body();
                    // Filtering runs before saving so that only the current fulfiller's entries
                    // are stored and shown; the same list object is changed in place and then
                    // passed to the view.
                    validateCartFulfiller(list, localCartEntries);
                    saveCartFulfiller(list);
                    view.onResponseGetCartItems(list);
                }
            }

            @Override
            public void onFailure(Call<List<CartEntry>> call, Throwable t) {
                Utils.log("GET CartEntries Failed " + t.toString());
                view.onFailure(context.getString(R.string.error_connection));
            }
        });
    }

    /**
     * Deletes the stored rows for the current fulfiller, then saves each entry in the list. When
     * the context, account or fulfiller is missing, nothing is deleted and entries are saved on
     * top of existing rows. The list ends holding the same entries in the same order.
     */
    private void saveCartFulfiller(List<CartEntry> list) {
        if (context != null && ixverixAccount != null && ixverixAccount.getCurrentFulfiller() != null) {
            CartEntryDBUtils.removeAllCartEntriesAtCurrentFulfiller(context, ixverixAccount.getCurrentFulfiller().getId());
        }

        ArrayList<CartEntry> tempList = new ArrayList<>();
        for (CartEntry item : list) {
            CartEntryDBUtils.saveCartEntry(context, item);
            tempList.add(item);
        }

        list.clear();
        list.addAll(tempList);
    }

    /**
     * Both steps run only when a current fulfiller exists; without one the server list is left
     * whole and no local entry is removed.
     */
    private void validateCartFulfiller(List<CartEntry> latestList, List<CartEntry> localList) {
        Fulfiller fulfiller = IxverixAccount.getInstance(context).getCurrentFulfiller();
        if (fulfiller != null) {
            List<CartEntry> tempList = new ArrayList<>();
            // Keeps entries whose fulfiller id equals the current one and drops entries with no
            // fulfiller. For example, with current id 7, entries for 7, for 9 and with none leave
            // just the entry for 7.
            for (CartEntry data : latestList) {
                Fulfiller dataFulfiller = data.getFulfiller();
                if (dataFulfiller != null && dataFulfiller.getId().equals(fulfiller.getId())) {
                    tempList.add(data);
                }
            }

            latestList.clear();
            latestList.addAll(tempList);

            // Each local entry is compared against every filtered server entry, and it is deleted
            // from the database when none matches it under isSimilarWith.
            for (CartEntry localData : localList) {
                boolean hasSimilarData = false;
                for (CartEntry latestData : latestList) {
                    if (localData.isSimilarWith(latestData)) {
                        hasSimilarData = true;
                        break;
                    }
                }

                if (!hasSimilarData)
                    CartEntryDBUtils.removeLocalCartEntry(context, localData);
            }
        }
    }

    public void postCartEntry(final CartEntry cartEntry) {
        // Without a context nothing is sent and the view is not told.
        if (context == null) {
            return;
        }

        IxverixAccount ixverixAccount = IxverixAccount.getInstance(context);
        if (ixverixAccount == null) {
            view.onFailure("cannot found ixverix account");
            return;
        }

        // The vintage price string is parsed as a float, converted by CurrencyUtils and sent as
        // text; a non-numeric price makes parseFloat throw NumberFormatException before any
        // request is made.
        String price_per_bottle = String.valueOf(CurrencyUtils.convertDollarToCent(Float.parseFloat(cartEntry.getPriceFromVintage(context))));
        // Needs a current user and a current fulfiller on the account; if either is null, this
        // line throws.
        Call<String> call = service.postCartEntry(cartEntry.getUuid(), cartEntry.getQuantity(), cartEntry.getBottle_id(),
                 price_per_bottle, ixverixAccount.currentStateCode(),
                ixverixAccount.getCurrentUser().getShopping_zipcode(), ixverixAccount.getCurrentFulfiller().getId(), "json",
                Utils.deviceId(context), "tnb", Utils.getDeviceVersion());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful()) {
                    view.onFailure(getString(R.string.common_error_msg));
                } else {
                    view.onResponseSuccess();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utils.log("POST CartEntry Failed " + t.getMessage());
                view.onFailure(context.getString(R.string.error_connection));
            }
        });
    }

    public void putCartEntry(final CartEntry cartEntry) {
        // Same price conversion as postCartEntry, but with no context or account check beforehand.
        String price_per_bottle = String.valueOf(CurrencyUtils.convertDollarToCent(Float.parseFloat(cartEntry.getPriceFromVintage(context))));
        IxverixAccount ixverixAccount = IxverixAccount.getInstance(context);
        // The uuid is passed as both of the first two arguments.
        Call<String> call = service.putCartEntry(cartEntry.getUuid(), cartEntry.getUuid(), cartEntry.getQuantity(), cartEntry.getBottle_id(), price_per_bottle,
                ixverixAccount.currentStateCode(), ixverixAccount.getCurrentUser().getShopping_zipcode(), ixverixAccount.getCurrentFulfiller().getId(), "json",
                Utils.deviceId(context), "tnb", Utils.getDeviceVersion());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful()) {
                    view.onFailure(getString(R.string.common_error_msg));
                } else {
                    view.onResponseSuccess();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utils.log("PUT CartEntry Failed " + t.toString());
                view.onFailure(context.getString(R.string.error_connection));
            }
        });
    }

    /**
     * On success the view receives the same entry object it was asked to delete.
     */
    public void deleteCartEntry(final CartEntry cartEntry) {
        Call<CartEntry> call = service.deleteCartEntry(cartEntry.getUuid(), cartEntry.getUuid(), "json",
                Utils.deviceId(context), "tnb", Utils.getDeviceVersion());
        call.enqueue(new Callback<CartEntry>() {
            @Override
            public void onResponse(Call<CartEntry> call, Response<CartEntry> response) {
                if (!response.isSuccessful()) {
                    view.onFailure(getString(R.string.common_error_msg));
                } else {
                    view.onResponseDeleteSuccess(cartEntry);
                }
            }

            @Override
            public void onFailure(Call<CartEntry> call, Throwable t) {
                Utils.log("DEL CartEntry Failed  " + t.toString());
                view.onFailure(context.getString(R.string.error_connection));
            }
        });
    }

    /**
     * A null or empty item list returns at once, with no view callback and the local rows left as
     * they are.
     */
    public void emptyCart(WLOrder order) {
        ArrayList<CartEntry> entries = (ArrayList<CartEntry>) order.getItems();
        if (entries == null || (entries != null && entries.isEmpty()))
            return;

        final List<CartEntry> failedList = new ArrayList<>();
        // One-element array so the anonymous callbacks can decrement a shared counter; it starts
        // at the number of items.
        final int[] remaining = {entries.size()};

        Thread dbCartEntryRemover = new Thread() {
            @Override
            public void run() {
                Fulfiller fulfiller = IxverixAccount.getInstance(context).getCurrentFulfiller();
                if (fulfiller != null)
                    CartEntryDBUtils.removeAllCartEntriesAtCurrentFulfiller(context, fulfiller.getId());
            }
        };
        // run() executes on the calling thread, so the stored rows are removed before any delete
        // is queued.
        dbCartEntryRemover.run();

        // Every item gets its own delete, and both HTTP errors and network failures add the item
        // to failedList.
        for (final CartEntry cartEntry : entries) {
            Call<CartEntry> call = service.deleteCartEntry(cartEntry.getUuid(), cartEntry.getUuid(), "json",
                    Utils.deviceId(context), "tnb", Utils.getDeviceVersion());
            call.enqueue(new Callback<CartEntry>() {
                @Override
                public void onResponse(Call<CartEntry> call, Response<CartEntry> response) {
                    if (!response.isSuccessful()) {
                        failedList.add(cartEntry);
                    }
                    reportEmptyCart(failedList, remaining);
                }

                @Override
                public void onFailure(Call<CartEntry> call, Throwable t) {
                    failedList.add(cartEntry);
                    reportEmptyCart(failedList, remaining);
                }
            });
        }

        // Logged right after the deletes are queued, so it counts the local rows before any server
        // reply arrives.
        Utils.log("#emptycart db stored " + CartEntryDBUtils.getAllWineCartEntry(context).size());
    }

    /**
     * Each reply decrements the counter, and only the reply that brings it to zero reports. With
     * three items the counter goes 3, 2, 1, 0, so only the third reply calls the view, and it
     * reports success only if no delete failed.
     */
    private void reportEmptyCart(List<CartEntry> failedList, int[] remaining) {
        if (--remaining[0] > 0)
            return;
        Utils.log("#emptycart failed " + failedList.size());
        if (failedList.isEmpty()) {
            view.onResponseSuccess();
        } else {
            view.onFailure("Unable to empty cart for this order.");
        }
    }

    /**
     * Does nothing when no fetch has been made or it is already cancelled; post, put and delete
     * calls are not tracked, so they cannot be cancelled here.
     */
    public void cancelRequest() {
        if (cartEntryCall != null && !cartEntryCall.isCanceled()) {
            cartEntryCall.cancel();
        }
    }
}
