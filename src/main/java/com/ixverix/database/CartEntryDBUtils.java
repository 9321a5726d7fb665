/*
 * Keeps the shopping cart in a content provider table where the pair bottle_id and uuid identifies
 * a row. CartEntry objects become rows through convertEntryToValues and come back through
 * cursorToCartEntry. saveCartEntry reads first to choose between insert and update, so callers
 * need not track whether a row exists. updateOrInsertCartEntry, updateCartEntryWithQuatity and
 * removeItemFromCart pair each local change with a call on the CartEntryPresenter passed in. The
 * fulfiller helpers load every row and filter in memory, and bulk deletes and price refreshes go
 * out as one applyBatch of ContentProviderOperations.
 */
package com.ixverix.database;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ixverix.bean.CartEntry;
import com.ixverix.bean.Fulfiller;
import com.ixverix.database.IxverixContract.IxverixCartEntry;
import com.ixverix.presenter.CartEntryPresenter;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds only static helpers with no fields, so no state is kept between calls; each method reaches
 * the table through the ContentResolver of the Context it is given.
 */
public class CartEntryDBUtils {

    /**
     * Inserts a new row unless a row with this entry's bottle_id and uuid is already stored, in
     * which case that row is updated.
     */
    public static void saveCartEntry(Context context, CartEntry cartEntry) {
        
        // Get the stored row with the same bottle_id and uuid, if any
        CartEntry storedEntry = getCartEntryWithBottleIDAndUUID(context, cartEntry.getBottle_id(), cartEntry.getUuid());
        // The update uses the same selection as the lookup, so it rewrites every row that has this
        // bottle_id and uuid.
        String where = "bottle_id = ? AND uuid = ?";
        // String.valueOf turns a null field into the text "null" rather than a SQL NULL.
        String[] whereArgs = {String.valueOf(cartEntry.getBottle_id()), String.valueOf(cartEntry.getUuid())};

        // One set of values serves both branches. On update, any column that convertEntryToValues
        // skips for a null field keeps its stored value.
        ContentValues values = convertEntryToValues(cartEntry);

        if (storedEntry == null) {
            context.getContentResolver().insert(IxverixCartEntry.CONTENT_URI, values);
        } else {
            context.getContentResolver().update(IxverixContract.IxverixCartEntry.CONTENT_URI, values, where, whereArgs);
        }

    }

    /**
     * Reads every row with no selection or sort order, so the list follows the provider's default
     * order. It returns an empty list, never null, when the context is null, the cursor is null or
     * empty, or reading fails before the first row.
     */
    public static ArrayList<CartEntry> getAllWineCartEntry(Context context) {
        ArrayList<CartEntry> cartItems = new ArrayList<>();
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(IxverixCartEntry.CONTENT_URI, null, null,null,null);

            try {
                if(cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            CartEntry cartEntry = cursorToCartEntry(cursor);
                            cartItems.add(cartEntry);
                        } while (cursor.moveToNext());
                    }
                }
            } catch(Exception e) {
                // Return the entries read so far
            } finally {
                // The finally block closes the cursor on every path, including when mapping a row
                // throws.
                if(cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
        return cartItems;
    }

    /**
     * Returns the first row that matches both ids, or null when the context is null, nothing
     * matches or mapping the row throws. With no sort order given, the provider decides which of
     * several matching rows comes first.
     */
    public static CartEntry getCartEntryWithBottleIDAndUUID(Context context, String bottleId, String uuid) {
        CartEntry cartEntry = null;
        if(context != null) {
            String where = "bottle_id = ? AND uuid = ?";
            String[] whereArgs = {String.valueOf(bottleId), String.valueOf(uuid)};
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(IxverixCartEntry.CONTENT_URI, null, where,whereArgs,null);

            try {
                if(cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    cartEntry = cursorToCartEntry(cursor);
                }
            } catch(Exception e) {
                // Return what was read so far
            } finally {
                if(cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
        return cartEntry;
    }

    /**
     * Builds one delete per entry, keyed by bottle_id and uuid, and sends them all in a single
     * batch; a null or empty list does nothing. A RemoteException or OperationApplicationException
     * is logged and swallowed, so the caller gets no sign that the batch failed.
     */
    public static void removeItemsFromCart(Context context, List<CartEntry> cartEntryList, CartEntryPresenter cartEntryPresenter) {
        if (cartEntryList!=null && !cartEntryList.isEmpty()) {
            Utils.log("#cartentry count "+cartEntryList.size());
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            // MessageFormat yields the selection "bottle_id = ? AND uuid = ?".
            String where = MessageFormat.format("{0} = ? AND {1} = ?", "bottle_id", "uuid");

            for (CartEntry cartEntry : cartEntryList) {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(IxverixCartEntry.CONTENT_URI);
                // Unlike the single-row methods, the ids are passed as they are, without
                // String.valueOf.
                builder.withSelection(where, new String[]{cartEntry.getBottle_id(), cartEntry.getUuid() });
                ops.add(builder.build());
            }

            try {

                // This authority must be the one that serves IxverixCartEntry.CONTENT_URI, or the
                // batch is rejected.
                context.getContentResolver().applyBatch("com.ixverix.spirited_gourmet.content", ops);
            } catch (RemoteException | OperationApplicationException e) {
                Utils.log("#cartentry error "+e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the whole cart, then uses the iterator to remove entries during the loop. It drops
     * each entry that has no fulfiller or whose fulfiller id differs from fulfillerId. Example:
     * with one entry at fulfiller A, one at B and one with none, asking for A returns only the A
     * entry.
     */
    public static List<CartEntry> getAllCartEntriesAtCurrentFulfiller(Context context, String fulfillerId) {

        ArrayList<CartEntry> data = getAllWineCartEntry(context);

        for ( Iterator<CartEntry> i = data.iterator(); i.hasNext(); ) {
            CartEntry entry = i.next();
            if ( entry.getFulfiller()==null || !entry.getFulfiller().getId().equals(fulfillerId)) {
                i.remove();
            }
        }
        return data;
    }

    /**
     * Does nothing for a null or empty fulfillerId. Otherwise it deletes the matching entries in
     * one batch and makes no presenter call.
     */
    public static void removeAllCartEntriesAtCurrentFulfiller(Context context, String fulfillerId) {

        if(fulfillerId!=null && !fulfillerId.isEmpty()) {
            List<CartEntry> cartEntries = getAllCartEntriesAtCurrentFulfiller(context, fulfillerId);
            removeItemsFromCart(context, cartEntries, null);
        }
    }

    /**
     * Counts by loading and filtering every row, so the cost grows with the size of the whole
     * cart.
     */
    public static int getCartEntryCountFromCurrentFulfiller(Context context, String fulfillerId) {
        return getAllCartEntriesAtCurrentFulfiller(context, fulfillerId).size();
    }

    /**
     * First deletes the stored row with the item's bottle_id and uuid, if there is one, then calls
     * the presenter on every path. Last, it deletes again by bottle_id and wine_id, which also
     * removes rows for the same bottle and wine under other uuids. cartEntryPresenter must be
     * non-null.
     */
    public static void removeItemFromCart(Context context, CartEntry item, CartEntryPresenter cartEntryPresenter) {
        CartEntry existentCartEntry = getCartEntryWithBottleIDAndUUID(context, item.getBottle_id(), item.getUuid());
        if(existentCartEntry!=null) {
            String where = "bottle_id = ? AND uuid = ?";
            // The stored row's ids equal the item's, because the lookup matched on them.
            String[] whereArgs = {String.valueOf(existentCartEntry.getBottle_id()), String.valueOf(existentCartEntry.getUuid())};
            context.getContentResolver().delete(IxverixCartEntry.CONTENT_URI, where, whereArgs);
        }
        cartEntryPresenter.deleteCartEntry(item);
        removeLocalCartEntry(context, item);
    }

    /**
     * Matches on bottle_id and wine_id rather than uuid, so every row for that bottle and wine is
     * removed. A null entry is only logged.
     */
    public static void removeLocalCartEntry(Context context, CartEntry cartEntry) {
        if (cartEntry!=null) {
            String where = "bottle_id = ? AND wine_id = ?";
            String[] whereArgs = {String.valueOf(cartEntry.getBottle_id()), String.valueOf(cartEntry.getWine_id())};
            context.getContentResolver().delete(IxverixCartEntry.CONTENT_URI, where, whereArgs);
        } else {
            Utils.log("===> CartEntry null");
        }
    }

    /**
     * A null selection deletes every row in the cart table.
     */
    public static void removeAllCartEntries(Context context) {
        context.getContentResolver().delete(IxverixCartEntry.CONTENT_URI, null, null);
    }

    /**
     * Changes the quantity only when a stored row with the same bottle_id and uuid exists and
     * isBottleIdEquivalentTo accepts the passed entry; otherwise nothing is written and the
     * presenter is not called. The stored row is what gets saved, so its other fields are kept.
     */
    public static void updateCartEntryWithQuatity(Context context, CartEntry cartEntry, int quantity, CartEntryPresenter cartEntryPresenter) {
        CartEntry existentCartEntry = getCartEntryWithBottleIDAndUUID(context, cartEntry.getBottle_id(), cartEntry.getUuid());

        if(existentCartEntry!=null && existentCartEntry.isBottleIdEquivalentTo(cartEntry)) {
            existentCartEntry.setQuantity(quantity);
            saveCartEntry(context, existentCartEntry);
            // The presenter receives the entry that was passed in, not the stored row carrying the
            // new quantity.
            cartEntryPresenter.putCartEntry(cartEntry);
        }

    }

    /**
     * Merges with the newest stored row for the same bottle and wine when isEquivalentTo accepts
     * it, adding the two quantities. Example: a stored quantity of 2 plus a new entry of 3 saves 5
     * and calls put. With no match, the new entry is saved with 3 and posted.
     */
    public static void updateOrInsertCartEntry(Context context, CartEntry cartEntry, CartEntryPresenter cartEntryPresenter) {
        // Get potentially the same entry
        CartEntry potentialSimilarEntry = getSimilarWineOnCart(context, cartEntry.getBottle_id(), cartEntry.getWine_id());

        // getSimilarWineOnCart returns null for a row without a fulfiller, so such rows never
        // merge and the new entry goes through saveCartEntry on its own.
        if(potentialSimilarEntry == null || !cartEntry.isEquivalentTo(potentialSimilarEntry)) {
            saveCartEntry(context, cartEntry);
            cartEntryPresenter.postCartEntry(cartEntry);
        } else {
            int oldQuantity = cartEntry.getQuantity();
            int newQuantity = potentialSimilarEntry.getQuantity();

            int sumOfQuantity = oldQuantity + newQuantity;
            // Updating the quantity
            potentialSimilarEntry.setQuantity(sumOfQuantity);

            // Making sure to add the fulfiller object to the existing cart entry, if there is non and fulfiller is provided in the new entry
            if(potentialSimilarEntry.getFulfiller()==null && cartEntry.getFulfiller()!=null)
                potentialSimilarEntry.setFulfiller(cartEntry.getFulfiller());

            // saveCartEntry finds the row by the merged entry's own bottle_id and uuid, so it
            // updates the existing row instead of inserting a new one.
            saveCartEntry(context, potentialSimilarEntry);
            cartEntryPresenter.putCartEntry(potentialSimilarEntry);
        }
    }

    /**
     * Retrieve a potential similar wine on cart, matching both bottle_id and wine_id.
     * Entries without a fulfiller are not returned.
     */
    @Nullable
    public static CartEntry getSimilarWineOnCart(Context context, String bottleId, String wineId) {
        CartEntry cartEntry = null;
        // Joined with " AND ", the selection reads "bottle_id = ? AND wine_id = ?".
        String[] criterias = { "bottle_id = ?", "wine_id = ?" };
        String[] criteriaArgs = { String.valueOf(bottleId), String.valueOf(wineId) };
        // With several matches, only the row with the largest id is checked. An older match that
        // does have a fulfiller is never looked at.
        String sortOrder = String.format("%s DESC", "id");
        Cursor cursor = context.getContentResolver().query(IxverixCartEntry.CONTENT_URI, null, TextUtils.join(" AND ",criterias), criteriaArgs, sortOrder);

        try {
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                cartEntry = cursorToCartEntry(cursor);

                // Entries without a fulfiller are not treated as matches
                if(cartEntry.getFulfiller() == null) {
                    cartEntry = null;
                }

            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return cartEntry;
    }

    /**
     * Maps the current row to a CartEntry by column name. The cursor must already sit on a row,
     * and the projection must include every column named here.
     */
    private static CartEntry cursorToCartEntry(Cursor cursor) {
        CartEntry cartEntry = new CartEntry();
        cartEntry.setId(cursor.getString(cursor.getColumnIndex("id")));
        cartEntry.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
        cartEntry.setBottle_id(cursor.getString(cursor.getColumnIndex("bottle_id")));
        cartEntry.setCork_id(cursor.getString(cursor.getColumnIndex("cork_id")));
        cartEntry.setBottle_year(cursor.getString(cursor.getColumnIndex("bottle_year")));
        cartEntry.setBottle_url(cursor.getString(cursor.getColumnIndex("bottle_url")));
        cartEntry.setWine_id(cursor.getString(cursor.getColumnIndex("wine_id")));
        cartEntry.setWine_name(cursor.getString(cursor.getColumnIndex("wine_name")));
        cartEntry.setWine_label(cursor.getString(cursor.getColumnIndex("wine_label")));
        cartEntry.setPrice_per_bottle(cursor.getString(cursor.getColumnIndex("price_per_bottle")));
        cartEntry.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));
        cartEntry.setCurrent_vintage(cursor.getString(cursor.getColumnIndex("current_vintage")));
        cartEntry.setReferer(cursor.getString(cursor.getColumnIndex("referer")));

        // The fulfiller column holds JSON written by convertEntryToValues. A blank value leaves
        // the fulfiller null, and malformed JSON is logged and also leaves it null, so the rest of
        // the row still loads.
        String fulfillerString = cursor.getString(cursor.getColumnIndex("fulfiller"));
        try {
            if(!StringUtils.isBlank(fulfillerString)){
                cartEntry.setFulfiller(new Gson().fromJson(fulfillerString, Fulfiller.class));
            }
        }catch (Exception e){
            Utils.log(e.getLocalizedMessage());
        }

        cartEntry.setPrevious_price(cursor.getString(cursor.getColumnIndex("previous_price")));
        // for_sale is stored as the text of a Boolean; Boolean.parseBoolean gives false for null
        // or for any text other than "true", ignoring case.
        cartEntry.setFor_sale(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("for_sale"))));
        cartEntry.setAvailability(cursor.getString(cursor.getColumnIndex("availability")));
        cartEntry.setError_message(cursor.getString(cursor.getColumnIndex("error_message")));

        Gson gson = new Gson();
        String quantitiesJson = cursor.getString(cursor.getColumnIndex("allowed_quantities"));
        // A null column makes Gson return null, so allowed_quantities can be null rather than
        // empty. Unlike the fulfiller, malformed JSON here is not caught and reaches the caller's
        // catch block.
        List<String> list = gson.fromJson(quantitiesJson, new TypeToken<List<String>>() {}.getType());
        cartEntry.setAllowed_quantities(list);


        return cartEntry;
    }

    /**
     * For each new entry with a wine_id, copies its price, sale and availability fields onto the
     * matching current entry and queues an update keyed by uuid and bottle_id. The currentList
     * objects change in memory as well as in the table. All updates go out in one batch, and a
     * failure is only printed.
     */
    public static void updatePricePerBottleOnList(Context context, List<CartEntry> currentList, List<CartEntry> newDataList) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (CartEntry successentry : newDataList) {
            for (CartEntry entry : currentList) {
                if (successentry.getWine_id() != null && successentry.getWine_id().equals(entry.getWine_id())) {
                    entry.setPrice_per_bottle(successentry.getPrice_per_bottle());
                    entry.setPrevious_price(successentry.getPrevious_price());
                    entry.setFor_sale(successentry.getFor_sale());
                    entry.setAvailability(successentry.getAvailability());
                    entry.setError_message(successentry.getError_message());
                    entry.setAllowed_quantities(successentry.getAllowed_quantities());

                    String where = MessageFormat.format("{0} = ? AND {1} = ?", "uuid", "bottle_id");
                    ContentProviderOperation operation = ContentProviderOperation.newUpdate(IxverixCartEntry.CONTENT_URI)
                            .withSelection(where, new String[]{entry.getUuid(), entry.getBottle_id()})
                            .withValues(convertEntryToValues(entry))
                            .build();
                    ops.add(operation);
                    // Only the first current entry with this wine_id is updated; later entries
                    // with the same wine_id keep their old prices.
                    break;
                }
            }
        }

        try {
            // The authority is taken from the content URI itself rather than written out as in
            // removeItemsFromCart.
            context.getContentResolver().applyBatch(IxverixCartEntry.CONTENT_URI.getAuthority(), ops);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the row for both insert and update. cork_id, bottle_year, current_vintage, referer
     * and fulfiller are put only when non-null, so on update a null field leaves the stored column
     * unchanged. The other columns are written even when null.
     */
    public static ContentValues convertEntryToValues(CartEntry cartEntry) {
        ContentValues values = new ContentValues();
        values.put("id", cartEntry.getId());
        values.put("bottle_id", cartEntry.getBottle_id());
        values.put("wine_id", cartEntry.getWine_id());
        if(cartEntry.getCork_id() != null)
            values.put("cork_id", cartEntry.getCork_id());
        values.put("wine_name", cartEntry.getWine_name());
        if(cartEntry.getBottle_year() != null)
            values.put("bottle_year", cartEntry.getBottle_year());
        values.put("bottle_url", cartEntry.getBottle_url());
        values.put("price_per_bottle", cartEntry.getPrice_per_bottle());
        values.put("quantity", cartEntry.getQuantity());
        if(cartEntry.getCurrent_vintage() != null)
            values.put("current_vintage", cartEntry.getCurrent_vintage());
        if (cartEntry.getReferer()!=null)
            values.put("referer", cartEntry.getReferer());
        if (cartEntry.getFulfiller() != null)
            values.put("fulfiller", new Gson().toJson(cartEntry.getFulfiller()));
        values.put("uuid", cartEntry.getUuid());
        values.put("wine_label", cartEntry.getWine_label());

        values.put("previous_price", cartEntry.getPrevious_price());
        // getFor_sale() must be non-null, since toString is called on it; the stored text "true"
        // or "false" is what cursorToCartEntry parses back.
        values.put("for_sale", cartEntry.getFor_sale().toString());
        values.put("availability", cartEntry.getAvailability());
        values.put("error_message", cartEntry.getError_message());

        Gson gson = new Gson();
        // Gson writes a null list as the text "null", which reads back as null in
        // cursorToCartEntry.
        String quantitiesJson = gson.toJson(cartEntry.getAllowed_quantities());
        values.put("allowed_quantities", quantitiesJson);

        return  values;
    }

}
