/*
 * Stores and reads a single fulfiller record through the IxverixFulfiller content URI, copying
 * each bean field to or from a column of the same name. saveFulfillers empties the table through
 * deleteFulfiller, which also asks the shared IxverixAccount to run loadCurrentFulfiller, and then
 * inserts a fresh row. getFulfillerWIthId and getFulfiller query that URI and build a new
 * Fulfiller from the first cursor row only. They return null when there is no cursor, no row, or
 * an exception while reading. The column names are the same ones the fulfiller table in
 * IxverixDatabase declares.
 */
package com.ixverix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Fulfiller;

/**
 * Helpers for the fulfiller rows behind the IxverixFulfiller content URI. saveFulfillers clears the
 * table before inserting, so one row remains after it runs.
 */
public class FulfillerDBUtils {

    /**
     * Writes all 21 columns on every call, so a getter that returns null stores NULL rather than
     * keeping an earlier value. A null fulfiller throws NullPointerException at the first getter,
     * after the table has already been emptied.
     */
    public static void saveFulfillers(Context context, Fulfiller fulfiller) {
        // The delete comes first, so the account's loadCurrentFulfiller runs after the old rows
        // are removed and before the insert below adds the new one.
        deleteFulfiller(context);

        ContentValues values = new ContentValues();
        values.put("id", fulfiller.getId());
        values.put("city", fulfiller.getCity());
        values.put("display_photo",
                fulfiller.getDisplayPhoto());
        values.put("distance", fulfiller.getDistance());
        values.put("latitude", fulfiller.getLatitude());
        values.put("longitude", fulfiller.getLongitude());
        values.put("logo_url", fulfiller.getLogoUrl());
        values.put("name", fulfiller.getName());
        values.put("phone", fulfiller.getPhone());
        values.put("state", fulfiller.getState());
        values.put("street", fulfiller.getStreet());
        values.put("tagline", fulfiller.getTagline());
        values.put("url", fulfiller.getUrl());
        values.put("zip", fulfiller.getZip());
        values.put("fulfiller_type", fulfiller.getFulfillerType());
        values.put("allows_special_order", fulfiller.getAllowsSpecialOrder());
        values.put("contact_email", fulfiller.getContactEmail());
        values.put("short_name", fulfiller.getShortName());
        values.put("allows_delivery", fulfiller.getAllowsDelivery());
        values.put("deliver_to_user_address", fulfiller.getDeliverToUserAddress());
        values.put("description", fulfiller.getDescription());

        context.getContentResolver().insert(IxverixContract.IxverixFulfiller.CONTENT_URI, values);
    }

    /**
     * Static lookup by id that shares its column mapping with getFulfiller. A missing id and an
     * empty table both give null, not an empty bean.
     */
    public static Fulfiller getFulfillerWIthId(Context context, String id) {
        // The id is bound as an argument; a null id still matches no row
        String[] selectionArgs = id != null ? new String[]{id} : null;
        // A null projection asks for every column, which the getColumnIndex calls below rely on.
        // The null sort order leaves row order to the provider, so if several rows match,
        // whichever comes first is used.
        Cursor cursor = context.getContentResolver().query(
                IxverixContract.IxverixFulfiller.CONTENT_URI, null,
                id != null ? "id = ?" : "id = NULL", selectionArgs, null);
        Fulfiller fulfiller = null;

        try {
            // getCount guards the empty case. moveToFirst is needed because a freshly returned
            // cursor sits before its first row.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                fulfiller = new Fulfiller();
                // Every column is read with getString regardless of its declared type.
                // getColumnIndex returns -1 for a column the cursor lacks, and any exception
                // raised while reading is caught below.
                fulfiller.setId(cursor
                        .getString(cursor
                                .getColumnIndex("id")));
                fulfiller.setCity(cursor.getString(cursor
                        .getColumnIndex("city")));
                fulfiller.setDisplayPhoto(cursor.getString(cursor
                        .getColumnIndex("display_photo")));
                fulfiller.setDistance(cursor.getString(cursor
                        .getColumnIndex("distance")));
                fulfiller.setLatitude(cursor.getString(cursor
                        .getColumnIndex("latitude")));
                fulfiller.setLongitude(cursor.getString(cursor
                        .getColumnIndex("longitude")));
                fulfiller.setLogoUrl(cursor.getString(cursor
                        .getColumnIndex("logo_url")));
                fulfiller.setName(cursor.getString(cursor
                        .getColumnIndex("name")));
                fulfiller.setPhone(cursor.getString(cursor
                        .getColumnIndex("phone")));
                fulfiller.setState(cursor.getString(cursor
                        .getColumnIndex("state")));
                fulfiller.setStreet(cursor.getString(cursor
                        .getColumnIndex("street")));
                fulfiller.setTagline(cursor.getString(cursor
                        .getColumnIndex("tagline")));
                fulfiller.setUrl(cursor.getString(cursor
                        .getColumnIndex("url")));
                fulfiller.setZip(cursor.getString(cursor
                        .getColumnIndex("zip")));
                fulfiller.setFulfillerType(cursor.getString(cursor
                        .getColumnIndex("fulfiller_type")));
                fulfiller.setAllowsSpecialOrder(cursor
                        .getString(cursor
                                .getColumnIndex("allows_special_order")));
                fulfiller.setContactEmail(cursor
                        .getString(cursor
                                .getColumnIndex("contact_email")));
                fulfiller.setShortName(cursor
                        .getString(cursor
                                .getColumnIndex("short_name")));
                fulfiller.setAllowsDelivery(cursor.getString(cursor.getColumnIndex("allows_delivery")));
                fulfiller.setDeliverToUserAddress(cursor.getString(cursor.getColumnIndex("deliver_to_user_address")));
                fulfiller.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            }
        } catch (Exception ignored) {
            // Discards a partly filled bean, so callers get either a fully read Fulfiller or null.
            fulfiller = null;
        } finally {
            // Runs on success, on an empty result and after an exception alike, so the cursor is
            // closed on every path; the isClosed check avoids a second close.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return fulfiller;
    }

    /**
     * Unlike the other methods this is an instance method, so callers need a FulfillerDBUtils
     * object. It passes no selection and reads the first row of the whole table, with the same
     * mapping and null rules as getFulfillerWIthId.
     */
    public Fulfiller getFulfiller(Context context) {
        Cursor cursor = context.getContentResolver().query(
                IxverixContract.IxverixFulfiller.CONTENT_URI, null, null, null, null);
        Fulfiller fulfiller = null;

        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                fulfiller = new Fulfiller();
                fulfiller.setId(cursor
                        .getString(cursor
                                .getColumnIndex("id")));
                fulfiller.setCity(cursor.getString(cursor
                        .getColumnIndex("city")));
                fulfiller.setDisplayPhoto(cursor.getString(cursor
                        .getColumnIndex("display_photo")));
                fulfiller.setDistance(cursor.getString(cursor
                        .getColumnIndex("distance")));
                fulfiller.setLatitude(cursor.getString(cursor
                        .getColumnIndex("latitude")));
                fulfiller.setLongitude(cursor.getString(cursor
                        .getColumnIndex("longitude")));
                fulfiller.setLogoUrl(cursor.getString(cursor
                        .getColumnIndex("logo_url")));
                fulfiller.setName(cursor.getString(cursor
                        .getColumnIndex("name")));
                fulfiller.setPhone(cursor.getString(cursor
                        .getColumnIndex("phone")));
                fulfiller.setState(cursor.getString(cursor
                        .getColumnIndex("state")));
                fulfiller.setStreet(cursor.getString(cursor
                        .getColumnIndex("street")));
                fulfiller.setTagline(cursor.getString(cursor
                        .getColumnIndex("tagline")));
                fulfiller.setUrl(cursor.getString(cursor
                        .getColumnIndex("url")));
                fulfiller.setZip(cursor.getString(cursor
                        .getColumnIndex("zip")));
                fulfiller.setFulfillerType(cursor.getString(cursor
                        .getColumnIndex("fulfiller_type")));
                fulfiller.setAllowsSpecialOrder(cursor
                        .getString(cursor
                                .getColumnIndex("allows_special_order")));
                fulfiller.setContactEmail(cursor
                        .getString(cursor
                                .getColumnIndex("contact_email")));
                fulfiller.setShortName(cursor
                        .getString(cursor
                                .getColumnIndex("short_name")));
                fulfiller.setAllowsDelivery(cursor.getString(cursor.getColumnIndex("allows_delivery")));
                fulfiller.setDeliverToUserAddress(cursor.getString(cursor.getColumnIndex("deliver_to_user_address")));
                fulfiller.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            }
        } catch (Exception e) {
            // The only difference from getFulfillerWIthId: the failure is printed before null is
            // returned.
            e.printStackTrace();
            fulfiller = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return fulfiller;
    }

    /**
     * Null selection and arguments delete every row behind the URI. The account reload is called
     * only after delete has returned. saveFulfillers relies on this method to clear the table
     * before inserting.
     */
    public static void deleteFulfiller(Context ctx) {
        ctx.getContentResolver().delete(IxverixContract.IxverixFulfiller.CONTENT_URI,
                null, null);
        IxverixAccount.getInstance(ctx).loadCurrentFulfiller();
    }
}
