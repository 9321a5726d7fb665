/*
 * Stores shopping-cart items through a content provider at IxverixCart.CONTENT_URI and mirrors
 * changes to a remote server through a CartAPI. Each row keeps the scalar fields in named columns,
 * plus the bottle and vintage as the text of their toString(), which the readers parse back as
 * JSON with JsonUtils' default mapper. The single-item update and remove methods first look up the
 * stored row by bottle id with getCartItemWithBottleID and act only when isBottleIdEquivalentTo
 * agrees. They then write or delete locally before calling the server. Every method is static and
 * the class holds no state.
 */
package com.ixverix.database;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.ixverix.bean.Bottle;
import com.ixverix.bean.CartItem;
import com.ixverix.bean.Vintage;
import com.ixverix.database.IxverixContract.IxverixCart;
import com.ixverix.utilities.CartAPI;
import com.ixverix.utilities.JsonUtils;

import java.util.ArrayList;

public class CartDBUtils {

	/**
	 * Builds one insert operation per item and sends them all in one applyBatch call after the
	 * loop ends, so nothing is written while the list is still being walked. An empty list gives
	 * an empty batch, and a failed batch surfaces as the declared RemoteException or
	 * OperationApplicationException.
	 */
	public static void saveWineCart(Context ctx, ArrayList<CartItem> wineCart)
			throws RemoteException, OperationApplicationException {

		ArrayList<ContentProviderOperation> cartOperation = new ArrayList<ContentProviderOperation>();

		for (CartItem cartItem : wineCart) {
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newInsert(IxverixCart.CONTENT_URI);

			builder.withValue("bottle_id", cartItem.getBottleId());
			builder.withValue("cart_item_is", cartItem.getCartItemId());
			builder.withValue("persisted_to_server",
					cartItem.getPersisted_to_server());
			builder.withValue("price_per_bottle",
					cartItem.getPrice_per_bottle());
			builder.withValue("quantity", cartItem.getQuantity());
			builder.withValue("synchronization_status",
					cartItem.getSynchronizationStatus());
			builder.withValue("uuid", cartItem.getUuid());

			// Bottle and vintage columns are set only when the object is present; otherwise the
			// column is left out of the insert, and the readers skip parsing it.
			if (cartItem.getBottle() != null) {
				builder.withValue("bottle_data", cartItem.getBottle()
						.toString());
			}

			if (cartItem.getVintage() != null) {
				builder.withValue("vintage_data", cartItem.getVintage()
						.toString());
			}

			cartOperation.add(builder.build());
		}

		// ContentResolver.applyBatch requires every operation to belong to the named authority, so
		// this string must be the one that serves IxverixCart.CONTENT_URI.
		ctx.getContentResolver().applyBatch("com.ixverix.spirited_gourmet.content",
				cartOperation);
	}

	/**
	 * Turns every cart row into a CartItem in cursor order. A null context, a null cursor or an
	 * empty table all give an empty list, never null.
	 */
	public static ArrayList<CartItem> getAllWineCartItems(Context ctx) {

		ArrayList<CartItem> wineCart = new ArrayList<CartItem>();

		if (ctx != null) {

			Cursor cartCursor = ctx.getContentResolver().query(
					IxverixCart.CONTENT_URI, null, null, null, null);

			try {
				// moveToFirst is checked before the do-while, so the body runs only when the
				// cursor sits on a real row.
				if (cartCursor != null && cartCursor.getCount() > 0
						&& cartCursor.moveToFirst()) {

					do {
						CartItem cartItem = new CartItem();
						cartItem.setBottleId(cartCursor.getString(cartCursor
								.getColumnIndex("bottle_id")));
						cartItem.setCartItemId(cartCursor.getString(cartCursor
								.getColumnIndex("cart_item_is")));
						cartItem.setPersisted_to_server(cartCursor
								.getString(cartCursor
										.getColumnIndex("persisted_to_server")));
						cartItem.setPrice_per_bottle(cartCursor
								.getInt(cartCursor
										.getColumnIndex("price_per_bottle")));
						cartItem.setQuantity(cartCursor.getInt(cartCursor
								.getColumnIndex("quantity")));
						cartItem.setUuid(cartCursor.getString(cartCursor
								.getColumnIndex("uuid")));
						cartItem.setSynchronizationStatus(cartCursor
								.getString(cartCursor
										.getColumnIndex("synchronization_status")));

						String bottleData = cartCursor.getString(cartCursor
								.getColumnIndex("bottle_data"));
						String vintageData = cartCursor.getString(cartCursor
								.getColumnIndex("vintage_data"));

						// Null or empty text means no bottle was stored, so setBottle is not
						// called; a text that fails to parse jumps to the catch and drops this
						// item and all later rows.
						if (bottleData != null && bottleData.length() > 0) {
							cartItem.setBottle(JsonUtils.defaultMapper()
									.readValue(bottleData, Bottle.class));
						}

						if (vintageData != null && vintageData.length() > 0) {
							cartItem.setVintage(JsonUtils.defaultMapper()
									.readValue(vintageData, Vintage.class));
						}

						wineCart.add(cartItem);
					} while (cartCursor.moveToNext());
				}
			} catch (Exception e) {
				// keep the items read so far
			} finally {
				// Closing happens in finally, so the cursor is released whether the loop ends
				// normally or through an exception.
				if (cartCursor != null && !cartCursor.isClosed())
					cartCursor.close();
			}
		}

		return wineCart;
	}

	/**
	 * Merges an addition into the cart. When a matching row exists, the quantities are added and
	 * capped at 24; for example, a stored 20 plus an added 10 gives 30, which is saved as 24.
	 * Otherwise the incoming item is marked and saved as it is. Either way, the saved item is then
	 * posted to the server.
	 */
	public static void updateOrInsertCartItem(final Context ctx,
			final CartItem cartItem, CartAPI cartAPI) {

		CartItem selectedCartItem = getCartItemWithBottleID(ctx,
				cartItem.getBottleId());

		if (selectedCartItem != null
				&& selectedCartItem.isBottleIdEquivalentTo(cartItem)) {

			int quantity = cartItem.getQuantity()
					+ selectedCartItem.getQuantity();

			if (quantity > 24) {
				quantity = 24;
			}

			selectedCartItem.setQuantity(quantity);
			saveCartItem(ctx, selectedCartItem);

			cartAPI.postCartItemToRemoteServer(selectedCartItem);

		} else {
			// The flag is set before saveCartItem, so the stored row carries it as well as the
			// posted item.
			cartItem.setPersisted_to_server("true");
			saveCartItem(ctx, cartItem);
			cartAPI.postCartItemToRemoteServer(cartItem);
		}
	}

	/**
	 * Replaces the quantity outright, with no cap of 24 here. When no matching row is found,
	 * nothing changes locally or remotely.
	 */
	public static void updateCartItemWithQuatity(final Context ctx,
			final CartItem cartItem, final int quantity, CartAPI cartAPI) {

		CartItem selectedCartItem = getCartItemWithBottleID(ctx,
				cartItem.getBottleId());

		if (selectedCartItem != null
				&& selectedCartItem.isBottleIdEquivalentTo(cartItem)) {
			selectedCartItem.setQuantity(quantity);
			saveCartItem(ctx, selectedCartItem);

			cartAPI.postCartItemToRemoteServer(selectedCartItem);
		}
	}

	/**
	 * Same lookup-then-save pattern as the quantity update, but it sets the per-bottle price; with
	 * no matching row, it does nothing.
	 */
	public static void updateCartItemWithPricePerBottle(final Context ctx,
			final CartItem cartItem, final int price_per_bottle,
			CartAPI cartAPI) {

		CartItem selectedCartItem = getCartItemWithBottleID(ctx,
				cartItem.getBottleId());

		if (selectedCartItem != null
				&& selectedCartItem.isBottleIdEquivalentTo(cartItem)) {
			selectedCartItem.setPrice_per_bottle(price_per_bottle);
			saveCartItem(ctx, selectedCartItem);

			cartAPI.postCartItemToRemoteServer(selectedCartItem);
		}
	}

	/**
	 * Returns the item stored for this bottle id, or null when there is no row, the cursor is
	 * null, or any read or JSON parse throws.
	 */
	public static CartItem getCartItemWithBottleID(final Context ctx,
			final String bottle_id) {

		CartItem cartItem = null;

		Cursor cartCursor = ctx.getContentResolver().query(
				IxverixCart.CONTENT_URI, null,
				"bottle_id = ?", new String[] { String.valueOf(bottle_id) }, null);

		try {
			if (cartCursor != null && cartCursor.getCount() > 0) {

				// Only the first row is read; further rows with the same bottle id are ignored
				// here.
				cartCursor.moveToFirst();

				cartItem = new CartItem();

				cartItem.setBottleId(cartCursor.getString(cartCursor
						.getColumnIndex("bottle_id")));
				cartItem.setCartItemId(cartCursor.getString(cartCursor
						.getColumnIndex("cart_item_is")));
				cartItem.setPersisted_to_server(cartCursor.getString(cartCursor
						.getColumnIndex("persisted_to_server")));
				cartItem.setPrice_per_bottle(cartCursor.getInt(cartCursor
						.getColumnIndex("price_per_bottle")));
				cartItem.setQuantity(cartCursor.getInt(cartCursor
						.getColumnIndex("quantity")));
				cartItem.setUuid(cartCursor.getString(cartCursor
						.getColumnIndex("uuid")));
				cartItem.setSynchronizationStatus(cartCursor.getString(cartCursor
						.getColumnIndex("synchronization_status")));

				String bottleData = cartCursor.getString(cartCursor
						.getColumnIndex("bottle_data"));
				String vintageData = cartCursor.getString(cartCursor
						.getColumnIndex("vintage_data"));

				if (bottleData != null && bottleData.length() > 0) {
					cartItem.setBottle(JsonUtils.defaultMapper().readValue(
							bottleData, Bottle.class));
				}

				if (vintageData != null && vintageData.length() > 0) {
					cartItem.setVintage(JsonUtils.defaultMapper().readValue(
							vintageData, Vintage.class));
				}
			}
		} catch (Exception e) {
			// a partly read item is discarded
			cartItem = null;
		} finally {
			if (cartCursor != null && !cartCursor.isClosed())
				cartCursor.close();
		}

		return cartItem;

	}

	/**
	 * Always issues a plain insert and never an update by selection. The update methods above
	 * therefore rely on this insert to store their changed item.
	 */
	public static void saveCartItem(Context ctx, CartItem cartItem) {

		ContentValues values = new ContentValues();

		values.put("bottle_id", cartItem.getBottleId());
		values.put("cart_item_is", cartItem.getCartItemId());
		values.put("persisted_to_server",
				cartItem.getPersisted_to_server());
		// The price goes in as a Float made from the getter's value, while both readers fetch it
		// with getInt.
		values.put("price_per_bottle",
				Float.valueOf(cartItem.getPrice_per_bottle()));
		values.put("quantity", cartItem.getQuantity());
		values.put("synchronization_status",
				cartItem.getSynchronizationStatus());
		values.put("uuid", cartItem.getUuid());

		if (cartItem.getBottle() != null) {
			values.put("bottle_data", cartItem.getBottle().toString());
		}

		if (cartItem.getVintage() != null) {
			values.put("vintage_data", cartItem.getVintage()
					.toString());
		}

		ctx.getContentResolver().insert(IxverixCart.CONTENT_URI, values);
	}

	/**
	 * Each item goes through removeItemFromCart on its own, so each gets its own lookup, local
	 * delete and server delete; items with no stored row are skipped.
	 */
	public static void removeItemsFromCart(Context ctx,
			ArrayList<CartItem> cartItems, CartAPI cartAPI) {

		for (CartItem cartItem : cartItems) {
			removeItemFromCart(ctx, cartItem, cartAPI);
		}
	}

	public static void removeItemFromCart(final Context ctx,
			final CartItem cartItem, CartAPI cartAPI) {

		CartItem selectedCartItem = getCartItemWithBottleID(ctx,
				cartItem.getBottleId());

		if (selectedCartItem != null
				&& selectedCartItem.isBottleIdEquivalentTo(cartItem)) {

			// The selection removes every row with this bottle id, not only the one row the lookup
			// read.
			ctx.getContentResolver().delete(
					IxverixCart.CONTENT_URI,
					"bottle_id = ?",
					new String[] { String.valueOf(selectedCartItem.getBottleId()) });

			cartAPI.deleteCartItemFromRemoteServer(selectedCartItem);
		}
	}

	/**
	 * A null selection deletes all local rows; no server call is made.
	 */
	public static void removeAllCartItems(Context context) {
		context.getContentResolver().delete(
				IxverixContract.IxverixCart.CONTENT_URI, null, null);
	}

	/**
	 * Returns the number of rows in the cart table, or 0 when the cursor is null or empty.
	 */
	public static int getCartItemCount(final Context ctx) {
		int count = 0;

		Cursor cartCursor = ctx.getContentResolver().query(
				IxverixCart.CONTENT_URI, null, null, null, null);

		if (cartCursor != null && cartCursor.getCount() > 0) {

			count = cartCursor.getCount();
		}

		if (cartCursor != null && !cartCursor.isClosed())
			cartCursor.close();

		return count;
	}
}
