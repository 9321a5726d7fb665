/*
 * Stores wine vintages in the table behind IxverixContract.IxverixWLVintage.CONTENT_URI, with
 * wine, bottle and year as searchable columns and each full WLVintage also kept as Gson JSON in
 * vintage_data. Reads go through one lazily created shared instance: a static getter builds a
 * query into the instance's cursor field, then getResult decodes each row's JSON and closes the
 * cursor. Writes turn each vintage into ContentValues and send them as a bulk insert or as a batch
 * of updates selected by wine and bottle id. saveVintages reads the stored rows first to decide
 * which of the two write paths each vintage takes.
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

import com.ixverix.model.VintageList;
import com.ixverix.model.WLVintage;
import com.ixverix.utilities.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class VintageDbUtils {

    /**
     * Created on the first getInstance call and reused afterwards; the static readers rely on it
     * existing once getInstance has run.
     */
    private static VintageDbUtils mInstance;
    /**
     * Holds the application context, so the long-lived shared instance does not keep an Activity
     * alive.
     */
    private Context mContext;
    /**
     * Set by createCursor, then read and closed by getResult; both must run in that order on the
     * same instance.
     */
    private Cursor cursor;

    public VintageDbUtils(Context context) {
        mContext = context.getApplicationContext();

    }

    public static VintageDbUtils getInstance(Context c) {
        // Later calls ignore their context argument and return the first instance.
        if (mInstance == null) {
            mInstance = new VintageDbUtils(c);
        }
        return mInstance;
    }

    @Nullable
    public static synchronized List<WLVintage> getVintagesForWine(Context context, String wineID) {
        try {
            getInstance(context);
            // All static readers share the instance's single cursor field, so they take turns
            // (the price tasks save from a background thread while lists read on the main one).
            mInstance.createCursor(wineID);
            // getResult closes the cursor, so each reader pairs exactly one query with one read.
            ArrayList<WLVintage> result = mInstance.getResult();
            return result;
        } catch (NullPointerException ex) {
            // Treated as no result
        }
        // Null means a NullPointerException was thrown; an ordinary miss returns an empty list
        // instead.
        return null;
    }

    /**
     * Passing null as the year makes the query match rows whose current column is not null,
     * instead of filtering by year.
     */
    @Nullable
    public static synchronized List<WLVintage> getVintagesForWineAndBottle(Context context, String wineID, String bottleId) {
        try {
            getInstance(context);
            mInstance.createCursor(wineID, bottleId, null);
            ArrayList<WLVintage> result = mInstance.getResult();
            return result;
        } catch (NullPointerException ex) {
            // Treated as no result
        }
        return null;
    }

    /**
     * Splits the incoming vintages into ones already stored and new ones, as judged by
     * VintageList.contains against the rows currently saved for this wine; a null or empty list
     * does nothing.
     */
    public static void saveVintages(Context context, String wineID, List<WLVintage> vintages) {
        if(vintages != null && !vintages.isEmpty()) {
            List<WLVintage> listToInsert = new ArrayList<>();
            List<WLVintage> listToUpdate = new ArrayList<>();
            VintageList existingItems = new VintageList(wineID);
            VintageList newItems = new VintageList(wineID, vintages);
            // getVintagesForWine can return null after a NullPointerException, and that value is
            // passed to setItems as it is.
            existingItems.setItems(getVintagesForWine(context, wineID));

            for (int i = 0; i < newItems.getItemsCount(); i++) {
                WLVintage item = newItems.getItemAt(i);
                if (existingItems.contains(item)) {
                    listToUpdate.add(item);
                } else {
                    listToInsert.add(item);
                }
            }

            // Empty sublists are skipped, so no empty insert or batch reaches the provider.
            if (!listToInsert.isEmpty()) {
                bulkInsertVintages(context, wineID, listToInsert);
            }

            if (!listToUpdate.isEmpty()) {
                batchUpdateVintages(context, wineID, listToUpdate);
            }
        }
    }

    /**
     * Delete then insert, so any stored vintage of this wine that is missing from the new list is
     * dropped; with a null list the delete still runs and the insert does nothing.
     */
    public static void replaceVintages(Context context, String wineID, List<WLVintage> vintages) {
        deleteAllVintageForWine(context, wineID);
        bulkInsertVintages(context, wineID, vintages);
    }

    /**
     * Looks up one vintage by wine, bottle and year; a blank year falls back to the
     * current-not-null filter. Because no sort order is given, when several rows match, the first
     * row the provider returns is used.
     */
    @Nullable
    public static synchronized WLVintage getVintage(Context context, String wineId, String bottleID, String year) {
        try {
            getInstance(context);
            mInstance.createCursor(wineId, bottleID, year);
            List<WLVintage> result = mInstance.getResult();
            return (result == null || result.isEmpty()) ? null : result.get(0);
        } catch (NullPointerException ex) {
            // Treated as no result
        }
        return null;
    }

    public static void deleteAllSavedVintages(Context context) {
        try {
            VintageDbUtils vintageDbUtils = VintageDbUtils.getInstance(context);
            // A null selection deletes every vintage of every wine.
            vintageDbUtils.getResolver().delete(IxverixContract.IxverixWLVintage.CONTENT_URI, null, null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static void deleteAllVintageForWine(Context context, String wineId) {
        try {
            getInstance(context);
            // The selection is wine_id = 'id', built by getFinderSql, so only this wine's rows are
            // removed.
            mInstance.getResolver().delete(IxverixContract.IxverixWLVintage.CONTENT_URI, mInstance.getFinderSql(wineId), null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns this wine's vintages sorted ascending by bottle_year, with the wine id embedded as a
     * quoted literal rather than a bound argument.
     */
    private void createCursor(String wineId) {
        String[] projection = {"wine_id", "bottle_id", "bottle_year", "current", "vintage_data"};
        String where = "wine_id = " + sqlQuote(wineId);
        String sortOrder = "bottle_year ASC";
        cursor = getResolver().query(IxverixContract.IxverixWLVintage.CONTENT_URI, projection, where, null, sortOrder);
    }

    private void createCursor(String wineId, String bottleId, @Nullable String bottleYear) {
        // With a null context no query runs and the cursor field keeps its previous value.
        if (mContext != null) {
            String[] projection = {"wine_id", "bottle_id", "bottle_year", "current", "vintage_data"};
            String where = getFinderSql(wineId, bottleId, bottleYear);
            cursor = getResolver().query(IxverixContract.IxverixWLVintage.CONTENT_URI, projection, where, null, null);
        }
    }

    /**
     * A null cursor counts as empty, which covers a provider that returns null from query.
     */
    public boolean isEmpty() {
        return (cursor == null || cursor.getCount() == 0);
    }

    /**
     * Rows whose JSON fails to parse are skipped, so the list can be shorter than the row count.
     */
    public ArrayList<WLVintage> getResult() {ArrayList<WLVintage> resultSet = new ArrayList<>();

        try {
            if (!isEmpty()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    // Each WLVintage is rebuilt from its JSON column alone.
                    final int columnIndex = cursor.getColumnIndex("vintage_data");
                    final String json = cursor.getString(columnIndex);
                    WLVintage vintage = toWLVintage(json);
                    if (vintage != null) {
                        resultSet.add(vintage);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // On failure the vintages read so far are still returned.
        } finally {
            // Closes whether or not parsing threw, leaving the shared cursor ready for the next
            // createCursor.
            closeCursor();
        }
        return resultSet;
    }

    private void closeCursor() {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    private ContentResolver getResolver() {
        return mContext.getContentResolver();
    }

    public void insert(ContentValues values) {
        getResolver().insert(IxverixContract.IxverixWLVintage.CONTENT_URI, values);
    }

    public void update(ContentValues values, String s, @Nullable String[] args) {
        getResolver().update(IxverixContract.IxverixWLVintage.CONTENT_URI, values, s, args);
    }

    /**
     * Copies WLVintage fields into separate columns for selection and sorting, and also stores the
     * whole object as JSON so getResult can rebuild it from one column.
     */
    private ContentValues toContentValues(String wineId, WLVintage value) {
        ContentValues values = new ContentValues();
        values.put("wine_id", wineId);
        values.put("bottle_id", value.getBottleId());
        values.put("name", value.getBottleName());
        values.put("bottle_year", value.getBottleYear());
        values.put("price", value.getPrice());
        values.put("previous_price", value.getPreviousPrice());
        values.put("availability", value.getAvailablity());
        values.put("current", value.getCurrent());
        values.put("in_stock", value.getInStock());
        values.put("discount_message", value.getDiscountMessage());
        values.put("quantities", value.getQuantities());
        values.put("fulfillment_methods", value.getFulfillmentMethods());
        values.put("vintage_data", toJsonString(value));
        return values;
    }

    /**
     * Returns null on any parse failure, so callers can drop the row instead of stopping.
     */
    @Nullable
    private WLVintage toWLVintage(String json) {
        try {
            Gson gson = new GsonBuilder().create();
            return gson.fromJson(json, WLVintage.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Quotes a value as an SQLite string literal, doubling embedded quotes
    private static String sqlQuote(String value) {
        // For O'Neil the result is 'O''Neil'; a null value becomes the literal 'null'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    private String getFinderSql(String wineId) {
        // Gives the selection used when deleting all of one wine's vintages.
        String sql = String.format("%s = %s", "wine_id", sqlQuote(wineId));
        return sql.trim();
    }

    private String getFinderSql(String wineId, String bottleId, @Nullable String bottleYear) {
        // Fills up to three conditions, skips the blank ones and joins the rest with AND. For
        // example, wine w1, bottle b2 and no year give wine_id = 'w1' AND bottle_id = 'b2' AND
        // current IS NOT NULL. The year slot is always filled, so the result is never empty, and
        // the fourth slot stays blank.
        String[] array = new String[]{"", "", "", ""};
        String query = "";

        if (!StringUtils.isBlank(wineId)) {
            array[0] = "wine_id = " + sqlQuote(wineId);
        }
        if (!StringUtils.isBlank(bottleId)) {
            array[1] = "bottle_id = " + sqlQuote(bottleId);
        }
        if (!StringUtils.isBlank(bottleYear)) {
            array[2] = "bottle_year = " + sqlQuote(bottleYear);
        } else {
            array[2] = "current IS NOT NULL";
        }
        for(String string: array) {
            if (!StringUtils.isBlank(string)) {
                if (StringUtils.isBlank(query)) {
                    query = string;
                } else {
                    query += " AND " + string;
                }
            }
        }
        return query.trim();
    }

    private String toJsonString(WLVintage data) {
        try {
            Gson gson = new GsonBuilder().create();
            return gson.toJson(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If Gson fails, the object's toString is stored; toWLVintage will later fail on it, and
        // getResult will skip that row.
        return data.toString();
    }

    public static void bulkInsertVintages(Context context, String wineID, List<WLVintage> vintages) {
        // A null context or list makes this a no-op; an empty list sends an empty array.
        if (context != null && vintages != null) {
            getInstance(context);
            // Uses a fresh instance bound to the given context for the conversion and the insert,
            // separate from the shared cursor.
            VintageDbUtils instance = new VintageDbUtils(context);
            ContentValues[] valuesArray = new ContentValues[vintages.size()];
            for (int i = 0; i < vintages.size(); i++) {
                WLVintage vintage = vintages.get(i);
                valuesArray[i] = instance.toContentValues(wineID, vintage);
            }
            try {
                instance.getResolver().bulkInsert(IxverixContract.IxverixWLVintage.CONTENT_URI, valuesArray);
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void batchUpdateVintages(Context context, String wineID, List<WLVintage> vintages) {
        if (context != null && vintages != null) {
            getInstance(context);
            ArrayList<ContentProviderOperation> opList = new ArrayList<>();
            ContentValues[] valuesArray = new ContentValues[vintages.size()];
            for (int i = 0; i < vintages.size(); i++) {
                WLVintage vintage = vintages.get(i);
                valuesArray[i] = mInstance.toContentValues(wineID, vintage);
                // Each update matches on wine id and bottle id through bound arguments, so the
                // year is not part of the match, and the values overwrite every mapped column of
                // those rows.
                ContentProviderOperation op = ContentProviderOperation.newUpdate(IxverixContract.IxverixWLVintage.CONTENT_URI)
                        .withSelection(String.format("%s = ? AND %s = ?", "wine_id", "bottle_id"),
                                new String[] { wineID, vintage.getBottleId()})
                        .withValues(valuesArray[i]).build();
                opList.add(op);
            }
            try {
                // The batch authority is taken from the content URI itself; batch failures are
                // printed and not rethrown.
                mInstance.getResolver().applyBatch(IxverixContract.IxverixWLVintage.CONTENT_URI.getAuthority(), opList);
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            if (mInstance.mContext == null) {
                mInstance.mContext = context;
            }

            mInstance.getResolver().bulkInsert(IxverixContract.IxverixWLVintage.CONTENT_URI, valuesArray);
        }
    }
}
