/*
 * Maps PriceBean to and from the nine columns of the IxverixPrices table. savePrices only inserts,
 * one row per bean in a single batch, and clearing old rows is left to the static deleteAllPrices.
 * The readers copy the same nine columns back into new beans. getAllPrices returns every row,
 * getAllPriceForBottleAndState and getAllPricesForState filter with an escaped selection, and
 * getAllPricesForState keys its result by bottle id. getAllSavedBottleIds reads only the bottleID
 * column.
 */
package com.ixverix.database;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.RemoteException;

import com.ixverix.bean.PriceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads and writes IxverixPrices through the context given at construction. With a null context,
 * saves write nothing, the list and map readers return empty results, and getAllSavedBottleIds
 * returns null.
 */
public class PriceDatabaseUtils {

	/**
	 * May be null. Every instance method checks it before use, while deleteAllPrices takes its own
	 * context instead.
	 */
	private Context mContext;

	public PriceDatabaseUtils(Context activity) {
		this.mContext = activity;
	}

	/**
	 * Saves the given prices in the DB
	 */
	public void savePrices(ArrayList<PriceBean> list) throws RemoteException,
			OperationApplicationException {

		// Operations are built before the context check, so a null list throws even when mContext
		// is null. Each column name here must match the names the readers pass to getColumnIndex.
		ArrayList<ContentProviderOperation> priceListOperation = new ArrayList<ContentProviderOperation>();
		Iterator<PriceBean> iterator = list.iterator();
		PriceBean priceBean;

		while (iterator.hasNext()) {

			priceBean = iterator.next();
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newInsert(IxverixContract.IxverixPrices.CONTENT_URI);
			builder.withValue("bottleID",
					priceBean.getBottleId());
			builder.withValue("avgRetailPrice", priceBean.getAvgRetailPrice());
			builder.withValue("ixverixRetailPrice", priceBean.getIxverixRetailPrice());
			builder.withValue("stateCode", priceBean.getStateCode());
			builder.withValue("priceFetchKey", priceBean.getPriceFetchKey());
			builder.withValue("shippingSpeed", priceBean.getShippingSpeed());
			builder.withValue("promotionalImage", priceBean.getPromotionalImage());
			builder.withValue("promotionalText", priceBean.getPromotionalText());
			builder.withValue("quantities", priceBean.getQuantities());

			priceListOperation.add(builder.build());
		}

		if (null != mContext) {
			// All inserts go in one applyBatch call under the same authority that OrderDBUtils
			// uses. RemoteException and OperationApplicationException reach the caller.
			mContext.getContentResolver().applyBatch("com.ixverix.spirited_gourmet.content",priceListOperation);
		}

	}

	/**
	 * This method is used to get all prices stored in the DB.
	 * 
	 * @return ArrayList of price bean, null on a read error;
	 */
	public ArrayList<PriceBean> getAllPrices() {

		// The list is created before the query, so zero rows give an empty list. Only an exception
		// replaces it with null, which loses the rows already read.
		ArrayList<PriceBean> list = null;

		if (null == mContext) {
			list = new ArrayList<PriceBean>();
		} else {

			ContentResolver contentResolver = mContext.getContentResolver();

			list = new ArrayList<PriceBean>();
			PriceBean priceBean = null;

			Cursor cursor = contentResolver.query(IxverixContract.IxverixPrices.CONTENT_URI,
					null, null, null, null);

			try {

				// Checking getCount and moveToFirst first keeps the do-while from reading an empty
				// cursor, because the loop body runs before its first moveToNext.
				if (cursor != null && cursor.getCount() > 0
						&& cursor.moveToFirst()) {

					do {

						priceBean = new PriceBean();
						// Column positions are looked up again for every row, using the same names
						// that savePrices writes.
						priceBean.setBottleId(cursor.getString(cursor.getColumnIndex("bottleID")));
						priceBean.setAvgRetailPrice(cursor.getString(cursor.getColumnIndex("avgRetailPrice")));
						priceBean.setIxverixRetailPrice(cursor.getString(cursor.getColumnIndex("ixverixRetailPrice")));
						priceBean.setPriceFetchKey(cursor.getString(cursor.getColumnIndex("priceFetchKey")));
						priceBean.setStateCode(cursor.getString(cursor.getColumnIndex("stateCode")));
						priceBean.setShippingSpeed(cursor.getString(cursor.getColumnIndex("shippingSpeed")));
						priceBean.setPromotionalImage(cursor.getString(cursor.getColumnIndex("promotionalImage")));
						priceBean.setPromotionalText(cursor.getString(cursor.getColumnIndex("promotionalText")));
						priceBean.setQuantities(cursor.getString(cursor.getColumnIndex("quantities")));

						list.add(priceBean);

					} while (cursor.moveToNext());

				}

			} catch (Exception e) {

				list = null;

			} finally {

				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}

			}
		}
		return list;
	}
	
	/**
	 * This method is used to get all prices stored in the DB for a bottle id in a specific state.
	 * 
	 * @return ArrayList of price bean, null on a read error;
	 */
	public ArrayList<PriceBean> getAllPriceForBottleAndState(String bottleId, String stateCode) {

		// Unlike getAllPrices, the list exists before the context check, so null can only come
		// from an exception.
		ArrayList<PriceBean> list = new ArrayList<PriceBean>();
		if (null != mContext) {
			ContentResolver contentResolver = mContext.getContentResolver();

			// For bottleId 12 and stateCode CA the selection becomes bottleID='12' and
			// stateCode='CA'. sqlEscapeString quotes each value and doubles any inner quote, and
			// String.valueOf turns a null argument into the text null, so a null argument matches
			// only rows storing that text.
			PriceBean priceBean = null;

			// values are escaped since they are placed in the selection text
			Cursor cursor = contentResolver.query(IxverixContract.IxverixPrices.CONTENT_URI, null,
					"bottleID=" + DatabaseUtils.sqlEscapeString(String.valueOf(bottleId)) + " and stateCode="
							+ DatabaseUtils.sqlEscapeString(String.valueOf(stateCode)), null, null);

			try {

				if (cursor != null && cursor.getCount() > 0
						&& cursor.moveToFirst()) {

					do {
						priceBean = new PriceBean();
						priceBean.setBottleId(cursor.getString(cursor.getColumnIndex("bottleID")));
						priceBean.setAvgRetailPrice(cursor.getString(cursor.getColumnIndex("avgRetailPrice")));
						priceBean.setIxverixRetailPrice(cursor.getString(cursor.getColumnIndex("ixverixRetailPrice")));
						priceBean.setPriceFetchKey(cursor.getString(cursor.getColumnIndex("priceFetchKey")));
						priceBean.setStateCode(cursor.getString(cursor.getColumnIndex("stateCode")));
						priceBean.setShippingSpeed(cursor.getString(cursor.getColumnIndex("shippingSpeed")));
						priceBean.setPromotionalImage(cursor.getString(cursor.getColumnIndex("promotionalImage")));
						priceBean.setPromotionalText(cursor.getString(cursor.getColumnIndex("promotionalText")));
						priceBean.setQuantities(cursor.getString(cursor.getColumnIndex("quantities")));

						list.add(priceBean);

					} while (cursor.moveToNext());
				}

			} catch (Exception e) {

				list = null;

			} finally {

				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		return list;
	}
	
	/**
	 * Null for no rows or an error, not an empty array, so callers must check for null. Otherwise
	 * it holds one entry per row in cursor order, with no removal of duplicates.
	 */
	public String[] getAllSavedBottleIds() {
		String ret[] = null;
		if (null != mContext) {

			Cursor cursor = mContext.getContentResolver().query(
					IxverixContract.IxverixPrices.CONTENT_URI,
					new String[] { "bottleID" },
					null, null, null);

			try {

				if (cursor != null && cursor.getCount() > 0) {

					// The array is sized from getCount so each index maps to one row position, and
					// moveToPosition keeps the two in step.
					ret = new String[cursor.getCount()];

					for (int index = 0; index < cursor.getCount(); index++) {
						cursor.moveToPosition(index);
						ret[index] = cursor.getString(cursor.getColumnIndex("bottleID"));
					}
				}

			} catch (Exception e) {

				// Returning from the catch discards the partly filled array, and the finally block
				// still closes the cursor.
				return null;

			} finally {

				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		return ret;
	}
	
	/**
	 * Keys each bean by its bottle id. When two rows for the state share a bottle id, the later
	 * row in cursor order replaces the earlier one: rows for bottle 7 with speeds A then B leave
	 * only the speed B bean under key 7. An exception returns null rather than the partly filled
	 * map.
	 */
	public HashMap<String, PriceBean> getAllPricesForState(Context ctx, String stateCode){
		
		HashMap<String, PriceBean> map = new HashMap<String, PriceBean>();
		
		if (null != mContext) {
			ContentResolver contentResolver = mContext.getContentResolver();

			PriceBean priceBean = null;

			// the value is escaped since it is placed in the selection text
			Cursor cursor = contentResolver.query(IxverixContract.IxverixPrices.CONTENT_URI, null,
					"stateCode=" + DatabaseUtils.sqlEscapeString(String.valueOf(stateCode)), null, null);

			try {

				if (cursor != null && cursor.getCount() > 0
						&& cursor.moveToFirst()) {

					do {
						priceBean = new PriceBean();
						priceBean.setBottleId(cursor.getString(cursor.getColumnIndex("bottleID")));
						priceBean.setAvgRetailPrice(cursor.getString(cursor.getColumnIndex("avgRetailPrice")));
						priceBean.setIxverixRetailPrice(cursor.getString(cursor.getColumnIndex("ixverixRetailPrice")));
						priceBean.setPriceFetchKey(cursor.getString(cursor.getColumnIndex("priceFetchKey")));
						priceBean.setStateCode(cursor.getString(cursor.getColumnIndex("stateCode")));
						priceBean.setShippingSpeed(cursor.getString(cursor.getColumnIndex("shippingSpeed")));
						priceBean.setPromotionalImage(cursor.getString(cursor.getColumnIndex("promotionalImage")));
						priceBean.setPromotionalText(cursor.getString(cursor.getColumnIndex("promotionalText")));
						priceBean.setQuantities(cursor.getString(cursor.getColumnIndex("quantities")));

						map.put(priceBean.getBottleId(), priceBean);

					} while (cursor.moveToNext());
				}

			} catch (Exception e) {

				return null;

			} finally {

				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		
		return map;
		
	}

	/**
	 * Static, so it needs no instance, but the context must be non-null. It deletes every row
	 * because no selection is given.
	 */
	public static void deleteAllPrices(Context context) {
		context.getContentResolver().delete(IxverixContract.IxverixPrices.CONTENT_URI,
				null, null);
	}
}
