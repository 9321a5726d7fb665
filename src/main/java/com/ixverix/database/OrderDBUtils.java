/*
 * Keeps the IxverixOrder table through a content resolver. saveOrders replaces the rows with one
 * row per order, and the three readers query the "data" column and turn each value back into an
 * Order with Gson. getAllOrders returns every order, getAllValidOrders keeps only orders with a
 * usable status, and getAllPurchasedBottleIds flattens the orders' items into distinct bottle ids.
 * deleteAllOrders clears the table and also resets OrderPresenter's purchaseIds, so that in-memory
 * list does not outlive the rows.
 */
package com.ixverix.database;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.ixverix.bean.Order;
import com.ixverix.bean.OrderItem;
import com.ixverix.presenter.OrderPresenter;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers for the IxverixOrder table. Each row holds an order's order_id and its toString()
 * text in "data". The readers parse "data" back with Gson, so toString must produce JSON that Gson
 * can map to Order.
 */
public class OrderDBUtils {

	/**
	 * Every insert operation is built before the table is touched, so a null list throws before
	 * anything is deleted. The delete is a separate call, not part of the batch, so it has already
	 * run if applyBatch throws. An empty list leaves the table empty.
	 */
	public static void saveOrders(Context ctx, ArrayList<Order> orderList) throws RemoteException, OperationApplicationException {

		ArrayList<ContentProviderOperation> orderListOperation = new ArrayList<ContentProviderOperation>();
		Iterator<Order> iterator = orderList.iterator();
		Order order;

		while (iterator.hasNext()) {
			order = iterator.next();

			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(IxverixContract.IxverixOrder.CONTENT_URI);
			builder.withValue("order_id", order.getOrder_id());
			builder.withValue("data", order.toString());
			orderListOperation.add(builder.build());
		}

		// remove previous data and save new ones
		ctx.getContentResolver().delete(IxverixContract.IxverixOrder.CONTENT_URI, null, null);
		// The authority must be the one that serves IxverixOrder.CONTENT_URI, because every
		// operation in the batch targets that URI.
		ctx.getContentResolver().applyBatch("com.ixverix.spirited_gourmet.content", orderListOperation);
	}

	/**
	 * retrieve previous purchased orders
	 */
	public static ArrayList<Order> getAllOrders(Context ctx){
		
		// Stays null for a null context, a null cursor or zero rows. Otherwise it holds one entry
		// per row, so a non-null result is never empty.
		ArrayList<Order> list = null;
		if (null != ctx) {
			ContentResolver contentResolver = ctx.getContentResolver();
			Cursor cursor = contentResolver.query(IxverixContract.IxverixOrder.CONTENT_URI,
					new String[] { "data" }, null, null, null);

			try {

				if (cursor != null && cursor.getCount() > 0) {
					list = new ArrayList<Order>();
					Order order = null;
					String data = null;
					Gson gson = new Gson();
					
					for(int index = 0; index< cursor.getCount(); index++){
						
						cursor.moveToPosition(index);
						int dataColIdx = cursor.getColumnIndex("data");
						data = cursor.getString(dataColIdx);
						order = gson.fromJson(data, Order.class);
						list.add(order);
					}
					
					Utils.log("***>> get Orders from DB : "  + list.size());
				}

			} catch (Exception e) {

				e.printStackTrace();
				// One row that fails to parse discards the rows already read, so the caller gets
				// null instead of a partial list.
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
	 * retrieve previous purchased orders where status is not blank and != declined
	 */
	public static ArrayList<Order> getAllValidOrders(Context ctx){
		
		// Null for a null context, no rows or any error. Unlike getAllOrders, rows can exist and
		// the result can still be an empty list when no order passes the filter.
		ArrayList<Order> list = null;
		if (null != ctx) {
			ContentResolver contentResolver = ctx.getContentResolver();
			Cursor cursor = contentResolver.query(IxverixContract.IxverixOrder.CONTENT_URI,
					new String[] { "data" }, null, null, null);
			
			Utils.log("***>>> GetAllValidOrders from DB : " + (cursor != null ? cursor.getCount() : 0));

			try {

				if (cursor != null && cursor.getCount() > 0) {
					list = new ArrayList<Order>();
					Order order = null;
					String data = null;
					Gson gson = new Gson();
					
					for(int index = 0; index< cursor.getCount(); index++){
						
						cursor.moveToPosition(index);
						int dataColIdx = cursor.getColumnIndex("data");
						data = cursor.getString(dataColIdx);
						order = gson.fromJson(data, Order.class);
						// Example: statuses "shipped", "  " and "DECLINED" keep only the first,
						// since blank text is rejected and the match on "declined" ignores case.
						if(!StringUtils.isBlank(order.getStatus()) && !order.getStatus().equalsIgnoreCase("declined")){
							list.add(order);
						}
					}
					
					
					Utils.log("***>> get ValidOrders from DB : "  + list.size());
				}

			} catch (Exception e) {

				e.printStackTrace();
				list = null;

			} finally {

				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		return list;
	}
	
	public static void deleteAllOrders(Context ctx) {
		ctx.getContentResolver().delete(IxverixContract.IxverixOrder.CONTENT_URI,null, null);
		// Replaces the presenter's list with a new empty one so ids from the deleted orders are
		// not kept in memory. ctx must be non-null, since both calls use it.
		OrderPresenter.getInstance(ctx).purchaseIds = new ArrayList<String>();
	}

	/**
	 * retrieve the distinct bottle ids of previous purchased orders
	 */
	public static List<String> getAllPurchasedBottleIds(Context ctx){

		// Unlike the other readers this never returns null: a null context, no rows or an error
		// all give an empty list.
		List<String> purchaseBottleIds = new ArrayList<String>();
        String data = null;

		if (null != ctx) {
			ContentResolver contentResolver = ctx.getContentResolver();
			Cursor cursor = contentResolver.query(IxverixContract.IxverixOrder.CONTENT_URI,
					new String[] { "data" }, null, null, null);

			try {

				if (cursor != null && cursor.getCount() > 0) {
					int orderCount = cursor.getCount();
					Order order = null;

					Gson gson = new Gson();

					for(int index = 0; index< orderCount; index++){

						cursor.moveToPosition(index);
						int dataColIdx = cursor.getColumnIndex("data");
				        data = cursor.getString(dataColIdx);
						order = gson.fromJson(data, Order.class);

						if(null != order) {
							for (OrderItem item : order.getOrderItems()) {
								// Keeps first-seen order while skipping repeats: orders with items
								// A,B and B,C give A,B,C. contains scans the whole list, so the
								// cost grows with the square of the number of distinct ids.
								if (purchaseBottleIds.isEmpty() || 
										!purchaseBottleIds.contains(item.getBottle_id())) {
									purchaseBottleIds.add(item.getBottle_id());
								}
							}
						}
					}
				}

			} catch (Exception e) {
				Utils.log("#orderdb query error " + (e.getMessage()));
				e.printStackTrace();
				// A new list drops the ids collected before the failure, so a partial result is
				// never returned.
				purchaseBottleIds = new ArrayList<String>();
			} finally {

				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		return purchaseBottleIds;
	}
}
