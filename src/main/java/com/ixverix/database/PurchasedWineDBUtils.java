/*
 * Stores purchased bottles in the IxverixPurchasedWine table, one row per Bottle holding its
 * bottle id, UUID and toString text, and reads them back with Bottle.fromString.
 * savePurchasedWines inserts through bulkInsert when the list has entries and clears the table
 * when the list is null or empty. No delete runs before the inserts. getPurchasedWines rebuilds
 * the list and lets the stored bottleID column override the id parsed from the text.
 */
package com.ixverix.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.ixverix.bean.Bottle;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class PurchasedWineDBUtils {

    public static void deleteAllPurchasedWines(Context context) {
        context.getContentResolver().delete(IxverixContract.IxverixPurchasedWine.CONTENT_URI,
                null, null);
    }

    /**
     * On the insert path no delete is issued; only a null or empty list reaches
     * deleteAllPurchasedWines. ctx must be non-null on both paths.
     */
    public static void savePurchasedWines(Context ctx, List<Bottle> purchasedWines) throws RemoteException,
            OperationApplicationException {

        if (null != purchasedWines && 0 != purchasedWines.size()) {

        	Utils.log("***>>> savePurchasedWines : "  + purchasedWines.size());

            List<ContentValues> vals = new ArrayList<ContentValues>();
            for (int i = 0; i < purchasedWines.size(); i++) {

                Bottle bottle = purchasedWines.get(i);

                ContentValues values = new ContentValues();
                values.put("bottleID", bottle.getBottle_id());
                values.put("uuid", bottle.getUUID());
                values.put("data", bottle.toString());

                vals.add(values);

            }

            // bulkInsert takes an array, so the list is copied in order: with three bottles the
            // array holds three ContentValues at indexes 0 to 2.
            ContentValues[] arrValues = new ContentValues[vals.size()];

            for (int i = 0; i < arrValues.length; i++) {
                arrValues[i] = vals.get(i);
            }

            ctx.getContentResolver().bulkInsert(IxverixContract.IxverixPurchasedWine.CONTENT_URI, arrValues);

        } else {

            // if the new list returned is empty then remove the old records
            deleteAllPurchasedWines(ctx);
        }
    }

    public static List<Bottle> getPurchasedWines(Context ctx) {

        // Null for a null context, no rows or any error. A non-null result holds one Bottle per
        // row.
        List<Bottle> purchasedWines = null;
        if (null != ctx) {

            ContentResolver resolver = ctx.getContentResolver();
            Cursor cursor = resolver.query(IxverixContract.IxverixPurchasedWine.CONTENT_URI,
                    new String[] { "data", "bottleID"}, null, null, null);
            
            Utils.log("***>>> getPurchasedWines cursor : "  + cursor.getCount());

            try {

                if (null != cursor && cursor.getCount() > 0) {

                    purchasedWines = new ArrayList<Bottle>();

                    int dataColIdx = 0;
                    Bottle b = null;
                    String data = null;
                    String bottleId = null;
                    Gson gson = new Gson();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        dataColIdx = cursor.getColumnIndex("data");
                        data = cursor.getString(dataColIdx);
                        b = Bottle.fromString(data);
                        bottleId = cursor.getString(cursor.getColumnIndex("bottleID"));
                        // A non-blank bottleID column wins over the id inside the stored text,
                        // while a blank or null column keeps the parsed id.
                        if(!StringUtils.isBlank(bottleId)){
                        	b.setBottle_id(bottleId);
                        }
                        
                        purchasedWines.add(b);
                    }
                    
                    Utils.log("***>>> getPurchasedWines size : "  + purchasedWines.size());
                }

            } catch (Exception e) {
                e.printStackTrace();
                // A failed row drops the whole list rather than returning the bottles read before
                // it.
                purchasedWines = null;

            } finally {
                if (null != cursor && !cursor.isClosed()) {

                    cursor.close();
                }
            }
        }

        return purchasedWines;
    }

}
