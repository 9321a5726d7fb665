package com.ixverix.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.ixverix.bean.Bottle;
import com.ixverix.bean.BottleRequest;
import com.ixverix.services.utils.UpdateNetworkService;
import com.ixverix.utilities.JsonUtils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Queue of bottle requests waiting to be sent, kept in the Dryncrequestqueue table. Each row is
 * keyed by cork_id, by uuid, or by its timestamp in milliseconds, depending on the method.
 */
public class RequestQueueDBUtils {

    /**
     * This method is used as a utility method to get the queued up new corks from the data base
     * and return them in the form of an array list.
     *
     * @param  context The context of the activity that calls the method. This is required to get access to the "ContentProvider" in the application.
     * @return corkList ArrayList<Bottle>
     * */

    public static ArrayList<Bottle> getRequestQueue(Context context) {
        ArrayList<Bottle> corkList = new ArrayList<Bottle>();
        Cursor cursor = context.getContentResolver().query(IxverixContract.Dryncrequestqueue.CONTENT_URI, null, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Rows are returned in the order the provider gives them, since the query
                    // passes no sort order.
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        String data = cursor.getString(cursor.getColumnIndex("bottle_data"));
                        // If one row fails to parse, the loop stops there and the list holds only
                        // the bottles read before it.
                        Bottle bottle = (Bottle) JsonUtils.defaultMapper().readValue(data,
                                Bottle.class);
                        // The stored JSON is not trusted for the cork id; the cork_id column
                        // overrides it.
                        bottle.setCork_id(cursor.getString(cursor.getColumnIndex("cork_id")));
                        corkList.add(bottle);
                    }
                }
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return corkList;
    }

    /**
     * This is a utility method used to delete the queued up cork from the data base based
     * on the cork id, or on the uuid when the cork has no cork id.
     *
     * @param context  The context of the activity that calls the method. This is required to get access
     * to the "ContentProvider" in the application.
     * @param corkToDelete The Bottle to delete from the database
     */

    public static void deleteBottle(Context context, Bottle corkToDelete) {
        String corkID = corkToDelete.getCork_id();
        String uuid = corkToDelete.getUUID();
        // A non-empty cork id takes priority; an empty or null one falls back to deleting by uuid.
        if (corkID != null && corkID.length() > 0) {
            context.getContentResolver().delete(IxverixContract.Dryncrequestqueue.CONTENT_URI,
                    "cork_id = ?", new String[]{corkID});
        }
        else {
            // String.valueOf turns a null uuid into the text "null", so the selection argument
            // itself is never null.
            context.getContentResolver().delete(IxverixContract.Dryncrequestqueue.CONTENT_URI,
                    "uuid = ?", new String[]{String.valueOf(uuid)});
        }
    }

    /**
     * This method is used as a utility method to add a new cork to the request queue in the
     * database and stop the network update service.
     *
     * @param context        The context of the activity that calls the method. This is required to get access
     * to the "ContentProvider" in the application.
     * @param corktoContribute This is a cork bean that is required to be inserted into the data base.
     */

    public static void addBottle(Context context, Bottle corktoContribute) {
        ContentValues addCorkContentValues = new ContentValues();
        addCorkContentValues.put("bottle_data", corktoContribute.toString());
        addCorkContentValues.put("bottle_id", corktoContribute.getBottle_id());
        addCorkContentValues.put("cork_id", corktoContribute.getCork_id());
        if(corktoContribute.getLabel() != null) {
            if(corktoContribute.getLabel().contains("file://")){
                addCorkContentValues.put("image", corktoContribute.getLabel());
            }
        }
        if(corktoContribute.getRequestParameters() != null) {
            addCorkContentValues.put("params", corktoContribute.getRequestParameters());
        }
        // Every new request starts with zero synchronization attempts.
        addCorkContentValues.put("synchronization_attempt", 0);
        // This millisecond value is the key that getFirstRequest, deleteRequest and updateRequest
        // later match on.
        addCorkContentValues.put("timestamp", Calendar.getInstance().getTimeInMillis());
        addCorkContentValues.put("uuid", corktoContribute.getUUID());
        context.getContentResolver().insert(IxverixContract.Dryncrequestqueue.CONTENT_URI,
                addCorkContentValues);
        // The network update service is stopped only after the row has been written.
        context.stopService(new Intent(context,
                        UpdateNetworkService.class));
    }

    /**
     * Returns the queued request with the smallest timestamp, meaning the one added or updated
     * longest ago. Returns null when the queue is empty or the bottle JSON cannot be parsed.
     */
    public static BottleRequest getFirstRequest(Context context) {

        Cursor cursor = context.getContentResolver().query(
                IxverixContract.Dryncrequestqueue.CONTENT_URI, null, null, null,
                "timestamp ASC limit 1");
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        BottleRequest request = new BottleRequest();
                        String data = cursor.getString(cursor.getColumnIndex("bottle_data"));
                        Bottle bottle = (Bottle) JsonUtils.defaultMapper().readValue(data, Bottle.class);
                        bottle.setCork_id(cursor.getString(cursor.getColumnIndex("cork_id")));
                        request.setBottle(bottle);
                        request.setParameters(cursor.getString(cursor
                                .getColumnIndex("params")));
                        // The timestamp is read back as a string so that it can be passed
                        // unchanged to deleteRequest or updateRequest.
                        request.setTimestamp((cursor.getString(cursor
                                .getColumnIndex("timestamp"))));
                        request.setAttempt((cursor.getInt(cursor
                                .getColumnIndex("synchronization_attempt"))));
                        request.setImagePath(cursor.getString(cursor
                                .getColumnIndex("image")));

                        return request;
                }
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * This method is used as a utility method to delete the queued request with the given
     * time stamp from the database.
     *
     * @param context   The context of the activity that calls the method. This is required to get access
     * to the "ContentProvider" in the application.
     * @param timestamp The request time stamp.
     */

    public static void deleteRequest(Context context, String timestamp) {
        // A null or empty timestamp deletes nothing.
        if (timestamp != null && timestamp.length() > 0) {
            context.getContentResolver().delete(IxverixContract.Dryncrequestqueue.CONTENT_URI,
                    "timestamp = ?", new String[]{timestamp});
        }
    }

    /**
     * This method is used as a utility method to get the number of corks queued up in the
     * data base.
     *
     * @param context The context of the activity that calls the method. This is required to get access
     * to the "ContentProvider" in the application.
     * @return num number of corks in the database.
     */

    public static int getRequestCount(Context context) {
        // Returns 0 when the query yields no cursor or throws.
        try {
            int num = 0;
            Cursor cursor = context.getContentResolver().query(
                    IxverixContract.Dryncrequestqueue.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                num = cursor.getCount();
                cursor.close();
            }
            return num;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * This is a utility method used to store the number of synchronization attempts of the
     * request with the given time stamp. The request's time stamp is reset to the current time.
     *
     * @param context   The context of the activity that calls the method. This is required to get access
     * to the "ContentProvider" in the application.
     * @param timeStamp time stamp of the request.
     * @param attempt   number of retries for the corresponding request.
     */

    public static void updateRequest(Context context, String timeStamp, int attempt) {

        ContentValues cv = new ContentValues();
        cv.put("synchronization_attempt", attempt);
        cv.put("timestamp", Calendar.getInstance().getTimeInMillis());
        if (timeStamp != null && timeStamp.length() > 0) {
            context.getContentResolver().update(IxverixContract.Dryncrequestqueue.CONTENT_URI, cv,
                    "timestamp = ?", new String[]{timeStamp});
        }

    }

}
