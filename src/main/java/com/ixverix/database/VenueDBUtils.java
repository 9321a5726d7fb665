/*
 * Converts WineVenue objects to and from rows of the venue table behind
 * IxverixContract.IxverixVenue.CONTENT_URI, using the app's ContentResolver. Saving queues one
 * insert operation per venue and applies them together in one batch. Reading walks a query cursor
 * back into WineVenue objects, copying the same nine columns that saving writes. Deleting clears
 * the whole table, and saving never deletes first, so a caller that wants a fresh list calls
 * deleteAllVenues before saveVenues.
 */
package com.ixverix.database;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.ixverix.bean.WineVenue;

import java.util.ArrayList;

/**
 * Static helpers that read and write venues through the content provider at
 * IxverixContract.IxverixVenue.CONTENT_URI.
 */
public class VenueDBUtils {

	/**
	 * Saves the venue list to the local database.
	 *
	 */
	public static void saveVenues(Context ctx, ArrayList<WineVenue> venuelist) throws RemoteException, OperationApplicationException {
		// All operations are collected first so the provider receives them in a single applyBatch
		// call; an empty venue list produces an empty batch.
		ArrayList<ContentProviderOperation> venueListOperation = new ArrayList<>();
		for (WineVenue venue : venuelist) {
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newInsert(IxverixContract.IxverixVenue.CONTENT_URI);

			// These column literals must match the ones getAllVenues reads back; latitude is
			// stored under the spelling lattitude on both sides.
			builder.withValue("banner_image", venue.getBannerImage());
			builder.withValue("banner_url", venue.getBannerUrl());
			builder.withValue("label", venue.getLabel());
			builder.withValue("lattitude", venue.getLattitude());
			builder.withValue("longitude", venue.getLongitude());
			builder.withValue("venue_address", venue.getVenueAddress());
			builder.withValue("venue_image", venue.getVenueImage());
			builder.withValue("venue_type", venue.getVenueType());
			builder.withValue("wine_list_url", venue.getWineListUrl());

			venueListOperation.add(builder.build());
		}

		// Provider failures reach the caller as RemoteException or OperationApplicationException,
		// because nothing here catches them.
		ctx.getContentResolver().applyBatch("com.ixverix.spirited_gourmet.content", venueListOperation);
	}

	/**
	 * Fetches all venues from local database.
	 *
	 */
	public static ArrayList<WineVenue> getAllVenues(Context ctx) {
		// A null projection, selection and sort order fetch every column of every row, in the
		// provider's default order.
		Cursor cursor = ctx.getContentResolver().query(IxverixContract.IxverixVenue.CONTENT_URI, null, null, null, null);
		ArrayList<WineVenue> venueList = new ArrayList<>();
		try {
			// A null cursor or zero rows leaves the list empty, so callers get an empty list
			// rather than null.
			if (cursor != null && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					// Rows are reached by absolute position, from 0 to getCount() - 1.
					cursor.moveToPosition(i);
					WineVenue wineVenue = new WineVenue();
					wineVenue.setBannerImage(cursor.getString(cursor.getColumnIndex("banner_image")));
					wineVenue.setBannerUrl(cursor.getString(cursor.getColumnIndex("banner_url")));
					wineVenue.setLabel(cursor.getString(cursor.getColumnIndex("label")));
					wineVenue.setLattitude(cursor.getString(cursor.getColumnIndex("lattitude")));
					wineVenue.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
					wineVenue.setVenueAddress(cursor.getString(cursor.getColumnIndex("venue_address")));
					wineVenue.setVenueImage(cursor.getString(cursor.getColumnIndex("venue_image")));
					wineVenue.setVenueType(cursor.getString(cursor.getColumnIndex("venue_type")));
					wineVenue.setWineListUrl(cursor.getString(cursor.getColumnIndex("wine_list_url")));

					venueList.add(wineVenue);
				}
			}
		} catch (Exception e) {
			// Returns the venues read so far
		} finally {
			// Runs on both the normal and the exception path, so the cursor is released even when
			// a read fails part way.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return venueList;
	}

	/**
	 * Delete all venues.
	 *
	 */
	public static void deleteAllVenues(Context ctx) {
		ctx.getContentResolver().delete(IxverixContract.IxverixVenue.CONTENT_URI, null, null);
	}

}
