/*
 * Reads and writes bottle rows in the my-wine and venue-bottle tables through the content
 * resolver. Writers build ContentValues from a Bottle: its serialized text goes into "data", and
 * its bottle id, cork id, uuid, favorite flag, purchase flag and cork creation time (as epoch
 * millis) go into their own columns. The purchase flag is looked up in OrderDBUtils' list of
 * purchased bottle ids at write time. Readers rebuild each bottle with Bottle.fromString and
 * mostly overwrite its cork id with the row's "_id". Venue bottles are cached as raw response text
 * keyed by request url and parsed by ParsingData when read.
 */
package com.ixverix.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.ixverix.bean.Bottle;
import com.ixverix.bean.BottleList;
import com.ixverix.bean.Venues;
import com.ixverix.parsing.ParsingData;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Static helpers over the my-wine and venue-bottle tables of the Ixverix content provider. A row's
 * full bottle is kept as text in "data", and a few fields are copied into their own columns so
 * queries can filter and sort on them.
 */
public class BottleDBUtils {
	/**
	 * A null or empty list deletes every my-wine row; otherwise each bottle becomes one row and
	 * all rows go through a single bulkInsert. Rows already in the table are not deleted first, so
	 * rows for bottles missing from the list stay in place.
	 */
	public static void saveMyWines(Context ctx,ArrayList<Bottle> bottles) throws RemoteException, OperationApplicationException{

		if(bottles == null || bottles.size() == 0){
			deleteAllMyWines(ctx);
		}else{
            // The pattern expects English day and month abbreviations and a numeric zone offset,
            // which is why Locale.US is fixed rather than the device locale.
            SimpleDateFormat formater = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
            List<ContentValues> values = new ArrayList<>();
            // Fetched once before the loop so one order lookup serves every bottle; a null list
            // leaves every bottle marked as not purchased.
            List<String> purchasedBottleIds = OrderDBUtils.getAllPurchasedBottleIds(ctx);

			for(int i = 0; i < bottles.size(); i++){
				Bottle newBottle = bottles.get(i);

                boolean isInPurchases = false;
                if(purchasedBottleIds != null) {
                    isInPurchases = purchasedBottleIds.contains(newBottle.getBottle_id());
                }

                // Defaults to the current time, so a blank or unparsable cork_created_at makes the
                // bottle sort as newest in the descending cork_created_at orderings used by the
                // favorite and purchased readers.
                Date dt = new Date();
                if (!StringUtils.isBlank(newBottle.getCork_created_at())) {
                    try {
                        dt = formater.parse(newBottle.getCork_created_at());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

				ContentValues value = new ContentValues();
				
				value.put("bottleID", newBottle.getBottle_id());
				value.put("_id", newBottle.getCork_id());
				value.put("uuid", newBottle.getUUID());
                value.put("is_favorited", newBottle.isFavorited() ? 1 : 0);
                value.put("is_purchased", isInPurchases ? 1 : 0);
                value.put("cork_created_at", dt != null ? dt.getTime() : 0);
                value.put("data", newBottle.toString());

					
				values.add(value);
			}
			
			// bulkInsert takes an array, so the list is copied across in the same order.
			ContentValues[] arrValues = new ContentValues [values.size()];
			for(int i = 0; i < arrValues.length; i++){
				arrValues[i] = values.get(i);
			}
		
			ctx.getContentResolver().bulkInsert(IxverixContract.IxverixMyWine.CONTENT_URI, arrValues);		
		}
	}	
	
	/**
	 * Counts my-wine rows; a null context, a null cursor or an exception all give 0, and the
	 * cursor is closed in every case.
	 */
	public static int getMyWinesSize(Context ctx){
		int size = 0; 
		
		if(ctx == null ){
			return size;
		}
		
		Cursor cursor = ctx.getContentResolver().query(IxverixContract.IxverixMyWine.CONTENT_URI, new String[]{"data","_id"}, null, null, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {

				size = cursor.getCount();
				
			}			
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}				
		}	
				
		return size;
	}
	
	/**
	 * Returns null, not an empty list, for a null context, an empty table or any failure while
	 * reading, so callers must null-check.
	 */
	public static ArrayList<Bottle> getMyWines(Context ctx){
		
		ArrayList<Bottle> bottles = null;
		
		if(ctx == null ){
			return bottles;
		}
		
		Cursor cursor = ctx.getContentResolver().query(IxverixContract.IxverixMyWine.CONTENT_URI, new String[]{"data","_id"}, null, null, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {

				bottles = new ArrayList<Bottle>();
				Gson gson = new Gson();

				for(int i = 0; i < cursor.getCount(); i++){
					cursor.moveToPosition(i);

                    String data = cursor.getString(cursor.getColumnIndex("data"));
                    Bottle bottle = Bottle.fromString(data);
					String corkID = cursor.getString(cursor.getColumnIndex("_id"));
					// The stored "_id" replaces the cork id parsed from "data" only when it is not
					// blank; the cursor overload below always overwrites it.
					if(!StringUtils.isBlank(corkID)){
						bottle.setCork_id(corkID);
					}

					bottles.add(bottle);
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
			bottles = null;
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}				
		}	
		
		return bottles;
	}
	/**
	 * Returns an empty list for a null or empty cursor and for any failure, and leaves the cursor
	 * positioned on its last row.
	 */
	public static ArrayList<Bottle> getMyWines(Cursor cursor){
		
		ArrayList<Bottle> bottles = new ArrayList<Bottle>();

		// the cursor belongs to the caller and is left open
		try {
			if (cursor != null && cursor.getCount() > 0) {

				bottles = new ArrayList<Bottle>();
				Gson gson = new Gson();

				for(int i = 0; i < cursor.getCount(); i++){
					cursor.moveToPosition(i);

                    String data = cursor.getString(cursor.getColumnIndex("data"));
                    Bottle bottle = Bottle.fromString(data);
					bottle.setCork_id(cursor.getString(cursor.getColumnIndex("_id")));

					bottles.add(bottle);
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
			bottles = new ArrayList<Bottle>();
		}
		
		return bottles;
	}
	
	/**
	 * Picks one key in the order bottle id, cork id, uuid, using the first non-empty one; if all
	 * are empty no query runs and null is returned. Only the first matching row is read, and no
	 * sort order is given.
	 */
	public static Bottle getMyWine(Context ctx,String bottle_id,String cork_id,String uuid){
		
		Cursor cursor = null;	
		Bottle bottle = null;
		
		if(bottle_id != null && bottle_id.length() > 0){
			cursor = ctx.getContentResolver().query(IxverixContract.IxverixMyWine.CONTENT_URI, new String[]{"data","_id"}, "bottleID = ?", new String[]{bottle_id}, null);
		}else if(cork_id != null && cork_id.length() > 0){
			cursor = ctx.getContentResolver().query(IxverixContract.IxverixMyWine.CONTENT_URI, new String[]{"data","_id"}, "_id = ?", new String[]{cork_id}, null);
		}else if(uuid != null && uuid.length() > 0){
			cursor = ctx.getContentResolver().query(IxverixContract.IxverixMyWine.CONTENT_URI, new String[]{"data","_id"}, "uuid = ?", new String[]{uuid}, null);
		}	
		
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

                String data = cursor.getString(cursor.getColumnIndex("data"));
                bottle = Bottle.fromString(data);
				bottle.setCork_id(cursor.getString(cursor.getColumnIndex("_id")));
			}			
		} catch (Exception e) {
            // Returning here still runs the finally block, so the cursor is closed even on
            // failure.
            return null;
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}				
		}	
		
		return bottle;
	}

	/**
	 * Update matching uses the order cork id, uuid, bottle id, the reverse of getMyWine and
	 * deleteBottle. All four columns are written as passed, so a null argument stores null in that
	 * column, and the flag and time columns are left unchanged. If all keys are empty nothing is
	 * updated.
	 */
	public static void updateBottle(Context ctx,String bottle_id,String cork_id,String uuid,String bottle_data){

        ContentValues value = new ContentValues();
        value.put("bottleID", bottle_id);
        value.put("_id", cork_id);
        value.put("uuid", uuid);
        value.put("data", bottle_data);

		if(cork_id != null && cork_id.length() > 0){
			ctx.getContentResolver().update(IxverixContract.IxverixMyWine.CONTENT_URI, value, "_id = ?", new String[]{cork_id});
		}else if(uuid != null && uuid.length() > 0){
			ctx.getContentResolver().update(IxverixContract.IxverixMyWine.CONTENT_URI, value, "uuid = ?", new String[]{uuid});
		} else if(bottle_id != null && bottle_id.length() > 0){
            ctx.getContentResolver().update(IxverixContract.IxverixMyWine.CONTENT_URI, value, "bottleID = ?", new String[]{bottle_id});
        }

	}

	/**
	 * Blank key arguments are filled from the bottle's own ids before writing, while the row is
	 * still matched by the arguments in the same cork id, uuid, bottle id order. The purchase
	 * lookup uses the bottle_id argument as passed, not the fallback taken from the bottle.
	 */
	public static void updateBottle(Context ctx,String bottle_id,String cork_id,String uuid,Bottle newBottle) {
        ContentValues values = new ContentValues();
        SimpleDateFormat formater = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        boolean isInPurchases = false;
        List<String> purchasedBottleIds = OrderDBUtils.getAllPurchasedBottleIds(ctx);
        if (purchasedBottleIds != null) {
            isInPurchases = purchasedBottleIds.contains(bottle_id);
        }

        // A parse failure is swallowed here, leaving the current time as the stored
        // cork_created_at.
        Date dt = new Date();
        if (!StringUtils.isBlank(newBottle.getCork_created_at())) {
            try {
                dt = formater.parse(newBottle.getCork_created_at());
            } catch (ParseException e) {
            }
        }

        values.put("bottleID", StringUtils.isBlank(bottle_id) ? newBottle.getBottle_id() : bottle_id);
        values.put("_id", StringUtils.isBlank(cork_id) ? newBottle.getCork_id() : cork_id);
        values.put("uuid", StringUtils.isBlank(uuid) ? newBottle.getUUID() : uuid);
        values.put("data", newBottle.toString());
        values.put("is_purchased", isInPurchases ? 1 : 0);
        values.put("is_favorited", newBottle.isFavorited() ? 1 : 0);
        values.put("cork_created_at", dt != null ? dt.getTime() : 0);


		if(cork_id != null && cork_id.length() > 0){
			ctx.getContentResolver().update(IxverixContract.IxverixMyWine.CONTENT_URI, values, "_id = ?", new String[]{cork_id});
		}else if(uuid != null && uuid.length() > 0){
			ctx.getContentResolver().update(IxverixContract.IxverixMyWine.CONTENT_URI, values, "uuid = ?", new String[]{uuid});
		} else if(bottle_id != null && bottle_id.length() > 0){
            ctx.getContentResolver().update(IxverixContract.IxverixMyWine.CONTENT_URI, values, "bottleID = ?", new String[]{bottle_id});
        }

	}

	/**
	 * Writes only the four key and data columns; the favorite, purchase and time columns are not
	 * set by this overload.
	 */
	public static void insertBottle(Context ctx,String bottle_id,String cork_id,String uuid,String bottle_data){
        ContentValues values = new ContentValues();
        values.put("bottleID", bottle_id);
        values.put("_id", cork_id);
        values.put("uuid", uuid);
        values.put("data", bottle_data);

        ctx.getContentResolver().insert(IxverixContract.IxverixMyWine.CONTENT_URI, values);
	}

	/**
	 * Builds the same columns as the Bottle overload of updateBottle, including the bottle_id
	 * argument as the purchase lookup key, but adds a new row instead of matching one.
	 */
	public static void insertBottle(Context ctx,String bottle_id,String cork_id,String uuid,Bottle newBottle){

        ContentValues values = new ContentValues();
        boolean isInPurchases = false;
        List<String> purchasedBottleIds = OrderDBUtils.getAllPurchasedBottleIds(ctx);
        if (purchasedBottleIds != null) {
          isInPurchases = purchasedBottleIds.contains(bottle_id);
        }

        SimpleDateFormat formater = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        Date dt = new Date();
        if (!StringUtils.isBlank(newBottle.getCork_created_at())) {
            try {
                dt = formater.parse(newBottle.getCork_created_at());
            } catch (ParseException e) {
            }
        }

        values.put("bottleID", StringUtils.isBlank(bottle_id) ? newBottle.getBottle_id() : bottle_id);
        values.put("_id", StringUtils.isBlank(cork_id) ? newBottle.getCork_id() : cork_id);
        values.put("uuid", StringUtils.isBlank(uuid) ? newBottle.getUUID() : uuid);
        values.put("data", newBottle.toString());
        values.put("is_purchased", isInPurchases ? 1 : 0);
        values.put("is_favorited", newBottle.isFavorited() ? 1 : 0);
        values.put("cork_created_at", dt != null ? dt.getTime() : 0);

        ctx.getContentResolver().insert(IxverixContract.IxverixMyWine.CONTENT_URI, values);
	}		
	
	/**
	 * Key precedence is bottle id, then cork id, then uuid; a bottle id removes every row carrying
	 * it. With all keys empty nothing is deleted.
	 */
	public static void deleteBottle(Context ctx,String bottle_id,String cork_id,String uuid){
		if(bottle_id != null && bottle_id.length() > 0){
			ctx.getContentResolver().delete(IxverixContract.IxverixMyWine.CONTENT_URI, "bottleID = ?", new String[]{bottle_id});
		}else if(cork_id != null && cork_id.length() > 0){
			ctx.getContentResolver().delete(IxverixContract.IxverixMyWine.CONTENT_URI, "_id = ?", new String[]{cork_id});
		}else if(uuid != null && uuid.length() > 0){
			ctx.getContentResolver().delete(IxverixContract.IxverixMyWine.CONTENT_URI, "uuid = ?", new String[]{uuid});
		}		
	}
	
	/**
	 * Only null is rejected, so an empty string still runs a delete that matches rows whose
	 * bottleID is empty.
	 */
	public static void deleteBottle(Context ctx,String bottle_id){
		if(bottle_id != null){
			ctx.getContentResolver().delete(IxverixContract.IxverixMyWine.CONTENT_URI, "bottleID = ?", new String[]{bottle_id});
		}
	}
	
	public static Bottle getRecentBottle(Context ctx,Bottle newBottle){
		return null;
	}
	

	
	/**
	 * Parses each row's "data" as JSON and turns a non-empty "location" field into a Venues with a
	 * fixed address label and empty distance. Duplicate locations are kept, and an exception on
	 * any row stops the loop and returns the venues gathered so far.
	 */
	public static ArrayList<Venues> getAllBottleLocations(Context ctx){
		
		Cursor mWineCursor = null;
		ArrayList<Venues> venueLocation = new ArrayList<Venues>();
        mWineCursor = ctx.getContentResolver().query(IxverixContract.IxverixMyWine.CONTENT_URI, new String[]{"data"},  null, null, null);
		
		try {
			if (mWineCursor != null && mWineCursor.getCount() > 0) {
				for (int i = 0; i < mWineCursor.getCount(); i++) {
					mWineCursor.moveToPosition(i);
					
					String bottleData = mWineCursor.getString(mWineCursor.getColumnIndex("data"));
					
					JSONObject jsonObject = new JSONObject(bottleData);
	
					String location = jsonObject.optString("location");
					
					if(location != null && location.length() > 0){
						Venues venue = new Venues();
						venue.setName(location);
						venue.setAddress("Previous Location");
						venue.setDistance("");
						
						venueLocation.add(venue);
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(mWineCursor != null && !mWineCursor.isClosed()){
				mWineCursor.close();
			}				
		}

		
		return venueLocation;		
	}
	
	/**
	 * Sets only the "_id" column on every row with the given bottle id; an empty or null bottle id
	 * changes nothing.
	 */
	public static void updateCorckId(Context ctx,String bottle_id,String cork_id){
		ContentValues value = new ContentValues();
		value.put("_id", cork_id);
		if(bottle_id != null && bottle_id.length() > 0){
			ctx.getContentResolver().update(IxverixContract.IxverixMyWine.CONTENT_URI, value, "bottleID = ?", new String[]{bottle_id});
		}
	}

	public static void saveVenueBottles(Context ctx,String url,String venue_bottles){
		ContentValues value = new ContentValues();
		value.put("url", url);
		value.put("response", venue_bottles);
		
		// Each call inserts one row; getVenueBottles reads only the first row for a url, so which
		// cached response wins for a repeated url depends on the provider.
		ctx.getContentResolver().insert(IxverixContract.IxverixVenueBottle.CONTENT_URI, value);
	}		
	
	public static BottleList getVenueBottles(Context context,String url){
		
		Cursor mCursor;

		BottleList bottles = null;
		
		// String.valueOf turns a null url into the text "null", so a null url is looked up under
		// that literal text.
		mCursor = context.getContentResolver().query(IxverixContract.IxverixVenueBottle.CONTENT_URI, new String[]{"response"}, "url = ?", new String[]{String.valueOf(url)}, null);

		try {
			if (mCursor != null && mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				
				String venueResponse = mCursor.getString(mCursor.getColumnIndex("response"));
				
				ParsingData parser = new ParsingData();
				// Returns null when no row matches or when reading or parsing throws.
				bottles = parser.getBottleList(context, venueResponse);	
			}			
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(mCursor != null && !mCursor.isClosed()){
				mCursor.close();
			}				
		}	
		
		return bottles;
	}
	
	public static void deleteAllMyWines(Context ctx){
		// A null selection matches every row, so the whole my-wine table is cleared.
		ctx.getContentResolver().delete(IxverixContract.IxverixMyWine.CONTENT_URI, null, null);
	}

	public static void deleteAllVenueBottles(Context ctx){
		ctx.getContentResolver().delete(IxverixContract.IxverixVenueBottle.CONTENT_URI, null, null);
	}

	/**
	 * Returns favorited bottles ordered by cork_created_at descending, newest first; a null
	 * context gives an empty list, and an exception partway through returns the bottles read so
	 * far.
	 */
	public static List<Bottle> getMyFavoriteWines(Context context) {
        List<Bottle> wines = new ArrayList<>();

        if(context!= null) {
            String[] projection = {"data", "is_favorited", "_id", "cork_created_at"};
            // The flag value is written into the selection text, giving "is_favorited = 1", rather
            // than passed as a selection argument.
            String selection = String.format("%s = %d", "is_favorited", 1);
            String orderBy = String.format("%s DESC", "cork_created_at");

            Cursor cursor = context.getContentResolver().query(IxverixContract.IxverixMyWine.CONTENT_URI, projection, selection, null, orderBy);

            if (cursor != null && cursor.getCount() > 0) {
                try {
                    Gson gson = new Gson();

                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);

                        String data = cursor.getString(cursor.getColumnIndex("data"));

                        Bottle bottle = Bottle.fromString(data);
                        bottle.setCork_id(cursor.getString(cursor.getColumnIndex("_id")));

                        wines.add(bottle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        }

        return wines;
    }

    /**
     * Returns purchased bottles newest first, like getMyFavoriteWines, but also replaces each
     * bottle's cork_created_at text with the stored millis formatted in the same pattern.
     */
    public static List<Bottle> getPurchasedWines(Context context) {
        List<Bottle> wines = new ArrayList<>();

        if(context!= null) {
            SimpleDateFormat formater = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
            String[] projection = {"data", "is_favorited", "is_purchased", "_id", "cork_created_at"};
            String selection = String.format("%s = %d", "is_purchased", 1);
            String orderBy = String.format("%s DESC", "cork_created_at");

            Cursor cursor = context.getContentResolver().query(IxverixContract.IxverixMyWine.CONTENT_URI, projection, selection, null, orderBy);

            if (cursor != null && cursor.getCount() > 0) {
                try {
                    Gson gson = new Gson();

                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);

                        String data  = cursor.getString(cursor.getColumnIndex("data"));

                        long millis = cursor.getLong(cursor.getColumnIndex("cork_created_at"));
                        Bottle bottle = Bottle.fromString(data);
                        bottle.setCork_id(cursor.getString(cursor.getColumnIndex("_id")));
                        // The formatter uses the device's default time zone, so the offset in the
                        // rewritten text can differ from the one in the original string even
                        // though the instant is the same.
                        bottle.setCork_created_at(formater.format(millis));

                        wines.add(bottle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        }

        return wines;
    }

    /**
     * Reads the matching row with the latest cork_created_at. When nothing matches, moveToFirst
     * fails, getString throws, and the catch logs and falls through to return null. "_id" is not
     * projected, so the cork id comes only from "data".
     */
    @Nullable
    public static Bottle findBottle(Context context, String bottleId) {
        if(context != null && bottleId != null) {
            String[] projection = {"bottleID", "cork_created_at", "data"};
            String selection = String.format("%s = ?", "bottleID");
            String[] selectionArgs = {bottleId};
            String orderBy = String.format("%s DESC", "cork_created_at");

            Cursor cursor = context.getContentResolver().query(IxverixContract.IxverixMyWine.CONTENT_URI, projection, selection, selectionArgs, orderBy);
            Gson gson = new Gson();
            try {
                cursor.moveToFirst();
                String data = cursor.getString(cursor.getColumnIndex("data"));
                return Bottle.fromString(data);
            } catch (Exception e) {
                Utils.log("Index out of bounds exception: BottleDBUtils.findBottle(Context context, String bottleId) " + bottleId);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        return null;
    }

    /**
     * The order matters: rows for this bottle with is_purchased 0 are deleted first, so findBottle
     * can only return a row that is still marked purchased. The selection argument "0" is bound as
     * text to compare with the integer flag.
     */
    public static void deleteFavoritedBottle(Context context, String bottleId) {
        String selection = String.format("%s = ? AND %s = ?", "bottleID", "is_purchased");
        String[] selectionArgs = {bottleId, "0"};
        context.getContentResolver().delete(IxverixContract.IxverixMyWine.CONTENT_URI, selection, selectionArgs);

        Bottle bottle = BottleDBUtils.findBottle(context, bottleId);
        if(bottle != null && bottle.isPurchased(context)) { // a purchased bottle keeps its row; only the favorite data is cleared
            bottle.setCork_want(null);
            bottle.setSavedToCellar(false);
            bottle.setCork_created_at(null);
            // With cork id and uuid passed as null, the row is matched by bottle id. The cleared
            // cork_created_at is blank, so updateBottle stores the current time in that column.
            BottleDBUtils.updateBottle(context, bottleId, null, null, bottle);
        }
    }
}
