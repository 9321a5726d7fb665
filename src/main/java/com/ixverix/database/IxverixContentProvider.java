/*
 * Exposes one SQLite database to other components through ContentResolver calls, with one flat URI
 * path per table. Every query, insert, update and delete runs the URI through the static matcher,
 * picks a table in a switch and passes the caller's values, selection and arguments to
 * SQLiteDatabase unchanged. Each write notifies observers of the same URI that query registers on
 * its cursors, so open cursors learn of changes. applyBatch wraps a list of operations in one
 * transaction, and each operation calls back into these same methods. The database helper is built
 * in onCreate, which can first delete the database file when a preference flag is set.
 */
package com.ixverix.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.ixverix.preference.IxverixPref;

import java.io.File;
import java.util.ArrayList;

public class IxverixContentProvider extends ContentProvider {

	/**
	 * Created in onCreate and then used by every method: query reads through getReadableDatabase
	 * and the write methods go through getWritableDatabase. None of them can do any work before
	 * onCreate has assigned it.
	 */
	private IxverixDatabase mDbHelper;
	/**
	 * Each path is the only segment after the authority in a URI this provider accepts. All of
	 * them except the order path are also the table names used in the switches; order maps to the
	 * order_item table.
	 */
	private static final String PATH_PRICES = "prices";
	private static final String PATH_USER = "user";

	private static final String PATH_APPSESSION = "app_session";
	private static final String PATH_APPADDRESS = "app_address";
	private static final String PATH_STATE = "state";
	private static final String PATH_CREDIT_CARD = "credit_card";
	private static final String PATH_VENUE = "venue";
	private static final String PATH_MY_WINES = "my_wine";
	private static final String PATH_PURCHASED_WINES = "purchased_wine";
	private static final String PATH_CART = "cart";
	private static final String PATH_ORDER = "order";
	private static final String PATH_VENUE_BOTTLES = "venue_bottle";
	private static final String PATH_REQUEST_QUEUE = "request_queue";
	private static final String PATH_FULFILLER = "fulfiller";
	private static final String PATH_VINTAGES = "vintages";
	private static final String PATH_CART_ENTRY = "cart_entry";


	/**
	 * Match codes returned by sURIMatcher. The switches only need them to be distinct, so the
	 * numbers need not follow the path order; cart is 1000 while order is 900. A new code must not
	 * repeat an existing one or equal UriMatcher.NO_MATCH, which is -1.
	 */
	private static final int IXVERIX_PRICES = 100;
	private static final int IXVERIX_USER = 200;
	private static final int IXVERIX_APPSESSION = 300;
	private static final int IXVERIX_APPADDRESS = 400;
	private static final int IXVERIX_STATE = 500;
	private static final int CREDIT_CARD = 600;
	private static final int IXVERIX_VENUE = 700;
	private static final int IXVERIX_MY_WINES = 800;
	private static final int IXVERIX_CART = 1000;
	private static final int IXVERIX_ORDER = 900;
	private static final int IXVERIX_VENUE_BOTTLES = 1100;
	private static final int IXVERIX_REQUEST_QUEUE = 1200;
	private static final int IXVERIX_FULFILLER = 1300;
	private static final int IXVERIX_PURCHASED_WINES = 1600;
	private static final int IXVERIX_CART_ENTRY = 1400;
	private static final int WL_VINTAGES = 1500;

	/**
	 * Starting from NO_MATCH means any URI whose authority or path is not registered below matches
	 * as -1. That value falls to the default branch of each switch, which throws
	 * IllegalArgumentException.
	 */
	private static final UriMatcher sURIMatcher 
	= new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sURIMatcher.addURI("com.ixverix.spirited_gourmet.content", PATH_PRICES, IXVERIX_PRICES);
		sURIMatcher.addURI("com.ixverix.spirited_gourmet.content", PATH_USER, IXVERIX_USER);
		sURIMatcher.addURI("com.ixverix.spirited_gourmet.content", PATH_APPSESSION, IXVERIX_APPSESSION);
		sURIMatcher.addURI("com.ixverix.spirited_gourmet.content", PATH_APPADDRESS, IXVERIX_APPADDRESS);
		sURIMatcher.addURI("com.ixverix.spirited_gourmet.content", PATH_STATE, IXVERIX_STATE);
		sURIMatcher.addURI("com.ixverix.spirited_gourmet.content", PATH_CREDIT_CARD, CREDIT_CARD);
		sURIMatcher.addURI("com.ixverix.spirited_gourmet.content", PATH_VENUE, IXVERIX_VENUE);
		sURIMatcher.addURI("com.ixverix.spirited_gourmet.content", PATH_MY_WINES, IXVERIX_MY_WINES);
		sURIMatcher.addURI("com.ixverix.spirited_gourmet.content", PATH_PURCHASED_WINES, IXVERIX_PURCHASED_WINES);
		sURIMatcher.addURI("com.ixverix.spirited_gourmet.content", PATH_CART, IXVERIX_CART);
		sURIMatcher.addURI("com.ixverix.spirited_gourmet.content", PATH_ORDER, IXVERIX_ORDER);
		sURIMatcher.addURI("com.ixverix.spirited_gourmet.content", PATH_VENUE_BOTTLES, IXVERIX_VENUE_BOTTLES);
		sURIMatcher.addURI("com.ixverix.spirited_gourmet.content", PATH_REQUEST_QUEUE, IXVERIX_REQUEST_QUEUE);
		sURIMatcher.addURI("com.ixverix.spirited_gourmet.content", PATH_FULFILLER, IXVERIX_FULFILLER);
		sURIMatcher.addURI("com.ixverix.spirited_gourmet.content", PATH_CART_ENTRY, IXVERIX_CART_ENTRY);
		sURIMatcher.addURI("com.ixverix.spirited_gourmet.content", PATH_VINTAGES, WL_VINTAGES);
	}

	@Override
	public boolean onCreate() {
		IxverixPref pref = new IxverixPref(getContext());
		// When the preference asks for it, the database file is deleted before the helper is
		// built, so the helper then starts from a fresh file. The file name has to match the
		// database file name, or nothing is removed. The flag is
		// cleared afterwards so the wipe happens only once.
		if ( pref.removeDB() ){
			Log.i("database", "content resolver oncreate");
			File dbFile = getContext().getDatabasePath("ixverix_spirited_gourmetdb.sqlite");
			Log.i("database", dbFile.getAbsolutePath());
			// Logs true only when a file existed and was removed. A false result, for example when
			// no database file exists yet, is only logged, and the flag is still cleared on the
			// next line.
			Log.i("database", "" + dbFile.delete());
			pref.setDBRemoved();
		}
		// Every later call gets its database from this helper, so it has to be assigned before
		// onCreate returns.
		mDbHelper = new IxverixDatabase(getContext());
		return false;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Runs the operations in list order inside one transaction. Each
	 * ContentProviderOperation.apply calls back into insert, update or delete on this provider and
	 * receives the results gathered so far. A later operation can therefore back-reference an
	 * earlier result, for example the row id from an insert at index 0 used as a value at index 1.
	 */
	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
					throws OperationApplicationException {
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			final int numOperations = operations.size();
			final ContentProviderResult[] results = 
					new ContentProviderResult[numOperations];

			// The index i is passed in so an operation knows its own position. Back-references can
			// only point to a lower index, because results at i and above are still null.
			for (int i = 0; i < numOperations; i++) {
				results[i] = 
						operations.get(i).apply(this, results, i);
			}

			// Reached only when every apply returned normally. Any exception skips this line,
			// including OperationApplicationException from a failed expected-count check.
			// endTransaction in the finally block then rolls back all earlier writes of the batch.
			db.setTransactionSuccessful();
			return results;

		} finally {
			db.endTransaction();
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {

		int uriType = sURIMatcher.match(uri);

		// A readable database is enough here. Only the write methods ask the helper for a writable
		// one.
		SQLiteDatabase sqlDB = mDbHelper.getReadableDatabase();

		Cursor cursor = null;

		switch (uriType) {
		case IXVERIX_PRICES:
			cursor = sqlDB.query("prices", projection, selection,
			selectionArgs, null, null, sortOrder);
			break;
		case IXVERIX_USER:
			cursor = sqlDB.query("user", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case IXVERIX_APPSESSION:
			cursor = sqlDB.query("app_session", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case IXVERIX_APPADDRESS:
			cursor = sqlDB.query("app_address", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case IXVERIX_STATE:
			cursor = sqlDB.query("state", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case CREDIT_CARD:
			cursor = sqlDB.query("credit_card", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case IXVERIX_VENUE:
			cursor = sqlDB.query("venue", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case IXVERIX_MY_WINES:
			cursor = sqlDB.query("my_wine", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		// The order path uses the order_item table in all four switches, so a caller never sees a
		// table named order.
		case IXVERIX_ORDER:
			cursor = sqlDB.query("order_item", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case IXVERIX_CART:
			cursor = sqlDB.query("cart", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case IXVERIX_VENUE_BOTTLES:
			cursor = sqlDB.query("venue_bottle", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case IXVERIX_REQUEST_QUEUE:
			cursor = sqlDB.query("request_queue", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case IXVERIX_FULFILLER:
			cursor = sqlDB.query("fulfiller", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case IXVERIX_CART_ENTRY:
			cursor = sqlDB.query("cart_entry", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case WL_VINTAGES:
			cursor = sqlDB.query("vintages", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case IXVERIX_PURCHASED_WINES:
			cursor = sqlDB.query("purchased_wine", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		// Unmatched URIs throw here. Every other case assigns the result of sqlDB.query, so cursor
		// is never null when setNotificationUri runs below.
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * Inserts with CONFLICT_REPLACE. When the values collide with a unique or primary key, SQLite
	 * deletes the existing row and inserts the new one. Inserting twice with the same key
	 * therefore leaves one row holding the second set of values instead of failing.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		int uriType = sURIMatcher.match(uri);

		SQLiteDatabase sqlDB = mDbHelper.getWritableDatabase();
		// No path reaches the return with this initial 0, because the default branch throws.
		// insertWithOnConflict itself returns -1 when the insert fails, and that -1 ends up in the
		// returned path.
		long id = 0;

		switch (uriType) {
		case IXVERIX_PRICES:
			id = sqlDB.insertWithOnConflict("prices", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case IXVERIX_USER:
			id = sqlDB.insertWithOnConflict("user", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case IXVERIX_APPSESSION:
			id = sqlDB.insertWithOnConflict("app_session", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case IXVERIX_APPADDRESS:
			id = sqlDB.insertWithOnConflict("app_address", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case IXVERIX_STATE:
			id = sqlDB.insertWithOnConflict("state", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case CREDIT_CARD:
			id = sqlDB.insertWithOnConflict("credit_card", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case IXVERIX_VENUE:
			id = sqlDB.insertWithOnConflict("venue", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case IXVERIX_MY_WINES:
			id = sqlDB.insertWithOnConflict("my_wine", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case IXVERIX_ORDER:
			id = sqlDB.insertWithOnConflict("order_item", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case IXVERIX_CART:
			id = sqlDB.insertWithOnConflict("cart", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case IXVERIX_VENUE_BOTTLES:
			id = sqlDB.insertWithOnConflict("venue_bottle", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case IXVERIX_REQUEST_QUEUE:
			id = sqlDB.insertWithOnConflict("request_queue", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case IXVERIX_FULFILLER:
			id = sqlDB.insertWithOnConflict("fulfiller", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case IXVERIX_CART_ENTRY:
			id = sqlDB.insertWithOnConflict("cart_entry", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			break;	
		case WL_VINTAGES:
			id = sqlDB.insertWithOnConflict("vintages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			break;
		case IXVERIX_PURCHASED_WINES:
			id = sqlDB.insertWithOnConflict("purchased_wine", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Observers of this exact table URI, including cursors from query, are notified. This also
		// happens when the insert returned -1.
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.parse(uri.getLastPathSegment() + "/" + id);
	}

	/**
	 * Applies the values to every row of the matched table that the selection picks and returns
	 * the count from SQLiteDatabase; a null selection updates every row. No conflict clause is
	 * given here, unlike insert, so an update that breaks a unique constraint throws instead of
	 * replacing a row.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		int uriType = sURIMatcher.match(uri);

		SQLiteDatabase sqlDB = mDbHelper.getWritableDatabase();
		int rowsUpdated = 0;

		switch (uriType) {
		case IXVERIX_PRICES:
			rowsUpdated = sqlDB.update("prices", 
					values, 
					selection,
					selectionArgs);

			break;
		case IXVERIX_USER:
			rowsUpdated = sqlDB.update("user", 
					values, 
					selection,
					selectionArgs);

			break;
		case IXVERIX_APPSESSION:
			rowsUpdated = sqlDB.update("app_session", 
					values, 
					selection,
					selectionArgs);

			break;
		case IXVERIX_APPADDRESS:
			rowsUpdated = sqlDB.update("app_address", 
					values, 
					selection,
					selectionArgs);

			break;
		case IXVERIX_STATE:
			rowsUpdated = sqlDB.update("state", 
					values, 
					selection,
					selectionArgs);

			break;
		case CREDIT_CARD:
			rowsUpdated = sqlDB.update("credit_card", 
					values, 
					selection,
					selectionArgs);

			break;
		case IXVERIX_VENUE:
			rowsUpdated = sqlDB.update("venue", 
					values, 
					selection,
					selectionArgs);

			break;
		case IXVERIX_MY_WINES:
			rowsUpdated = sqlDB.update("my_wine", 
					values, 
					selection,
					selectionArgs);

			break;
		case IXVERIX_ORDER:
			rowsUpdated = sqlDB.update("order_item", 
					values, 
					selection,
					selectionArgs);

			break;
		case IXVERIX_CART:
			rowsUpdated = sqlDB.update("cart", 
					values, 
					selection,
					selectionArgs);

			break;
		case IXVERIX_VENUE_BOTTLES:
			rowsUpdated = sqlDB.update("venue_bottle", 
					values, 
					selection,
					selectionArgs);

			break;	
		case IXVERIX_REQUEST_QUEUE:
			rowsUpdated = sqlDB.update("request_queue", 
					values, 
					selection,
					selectionArgs);

			break;
		case IXVERIX_FULFILLER:
			rowsUpdated = sqlDB.update("fulfiller", 
					values, 
					selection,
					selectionArgs);

			break;
		case IXVERIX_CART_ENTRY:
			rowsUpdated = sqlDB.update("cart_entry", 
					values, 
					selection,
					selectionArgs);

			break;
		case WL_VINTAGES:
			rowsUpdated = sqlDB.update("vintages", 
					values, 
					selection,
					selectionArgs);

			break;
		case IXVERIX_PURCHASED_WINES:
			rowsUpdated = sqlDB.update("purchased_wine", 
					values, 
					selection,
					selectionArgs);

			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// The notification is sent even when rowsUpdated is 0, so observers may re-query after an
		// update that changed nothing.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}

	/**
	 * Removes the rows the selection picks from the matched table and returns the count; a null
	 * selection empties the table. Unlike the other methods, this one opens the writable database
	 * before matching the URI, so an unknown URI still opens it before the default branch throws.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rowsDeleted = 0;
		//here we access the DB
		SQLiteDatabase sqlDB = mDbHelper.getWritableDatabase();
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case IXVERIX_PRICES:
			rowsDeleted = sqlDB.delete("prices", selection, selectionArgs);
			break;
		case IXVERIX_USER:
			rowsDeleted = sqlDB.delete("user", selection, selectionArgs);
			break;
		case IXVERIX_APPSESSION:
			rowsDeleted = sqlDB.delete("app_session", selection, selectionArgs);
			break;
		case IXVERIX_APPADDRESS:
			rowsDeleted = sqlDB.delete("app_address", selection, selectionArgs);
			break;
		case IXVERIX_STATE:
			rowsDeleted = sqlDB.delete("state", selection, selectionArgs);
			break;
		case CREDIT_CARD:
			rowsDeleted = sqlDB.delete("credit_card", selection, selectionArgs);
			break;
		case IXVERIX_VENUE:
			rowsDeleted = sqlDB.delete("venue", selection, selectionArgs);
			break;
		case IXVERIX_MY_WINES:
			rowsDeleted = sqlDB.delete("my_wine", selection, selectionArgs);
			break;
		case IXVERIX_ORDER:
			rowsDeleted = sqlDB.delete("order_item", selection, selectionArgs);
			break;
		case IXVERIX_CART:
			rowsDeleted = sqlDB.delete("cart", selection, selectionArgs);
			break;
		case IXVERIX_VENUE_BOTTLES:
			rowsDeleted = sqlDB.delete("venue_bottle", selection, selectionArgs);
			break;
		case IXVERIX_REQUEST_QUEUE:
			rowsDeleted = sqlDB.delete("request_queue", selection, selectionArgs);
			break;
		case IXVERIX_FULFILLER:
			rowsDeleted = sqlDB.delete("fulfiller", selection, selectionArgs);
			break;	
		case IXVERIX_CART_ENTRY:
			rowsDeleted = sqlDB.delete("cart_entry", selection, selectionArgs);
			break;
		case WL_VINTAGES:
			rowsDeleted = sqlDB.delete("vintages", selection, selectionArgs);
			break;
		case IXVERIX_PURCHASED_WINES:
			rowsDeleted = sqlDB.delete("purchased_wine", selection, selectionArgs);
			break;	
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// As in insert and update, observers are notified whatever the number of deleted rows.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}
}
