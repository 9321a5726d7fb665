/*
 * Keeps the app's shipping addresses in the local address table and tracks which of them still
 * need to be sent to the server. New addresses have no server id, so getNewAppAddresses finds them
 * by a null or empty id. Edits and removals of synced rows are queued through storeAddressId, and
 * getIdsByStatus turns each Hawk list back into an SQL IN clause for getAppAddressesByStatus.
 * deleteDestroyedAddresses later removes the queued rows and trims the destroy list.
 * getAllAppAddress hides rows queued for destruction and puts the default address first.
 */
package com.ixverix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.ixverix.bean.AppAddress;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.State;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes shipping addresses through the IxverixContract.AppAddress content provider. A row
 * with a null or empty id has not reached the server yet. Synced rows waiting to be edited or
 * removed are tracked by server id in Hawk lists under EXTRA_ADDRESS_EDIT and
 * EXTRA_ADDRESS_DESTROY. Every write ends by reloading the shipping data on IxverixAccount.
 */
public class AppAddressDBUtils {

    //TODO obsolete - only 1 address per user is allowed
    @Deprecated
    public static void saveAddress(final Context ctx, final AppAddress appAddress) {
        // Copies all fifteen address fields into the column names used by the provider;
        // addAddress, updateAddressToSync and updateAddressToLocal build the same column set.
        ContentValues values = new ContentValues();
        values.put("id", appAddress.getId());
        values.put("uuid", appAddress.getUuid());
        values.put("address_type", appAddress.getAddressType());
        values.put("city", appAddress.getCityStr());
        values.put("country", appAddress.getCountryStr());
        values.put("full_name", appAddress.getFirstNameStr());
        values.put("state", appAddress.getStateStr());
        values.put("state_code", appAddress.getCodeStateStr());
        values.put("street", appAddress.getStreetAddress1Str());
        values.put("street_2", appAddress.getStreetAddress2Str());
        values.put("zip_code", appAddress.getZipCodeStr());
        values.put("phone_no", appAddress.getPhoneNo());
        values.put("email_id", appAddress.getEmailId());
        values.put("latitude", appAddress.getLatitude());
        values.put("longitude", appAddress.getLongitude());

        //Remove all previous addresses
        ctx.getContentResolver().delete(IxverixContract.AppAddress.CONTENT_URI,
                null, null);
        // The delete just above runs with no selection and wipes every row, so after this insert
        // the table holds exactly this one address.
        ctx.getContentResolver().insert(IxverixContract.AppAddress.CONTENT_URI, values);

        IxverixAccount.getInstance(ctx).loadShippingAddress();
    }

    public static void addAddress(final Context ctx, final AppAddress appAddress) {
        ContentValues values = new ContentValues();
        // The id stays null or empty for an address the server has not yet accepted, and
        // getNewAppAddresses relies on that to find the row later.
        Utils.log("=/=/=/= id, uuid: " + appAddress.getId() + " " + appAddress.getUuid());
        values.put("id", appAddress.getId());
        values.put("uuid", appAddress.getUuid());
        values.put("address_type", appAddress.getAddressType());
        values.put("city", appAddress.getCityStr());
        values.put("country", appAddress.getCountryStr());
        values.put("full_name", appAddress.getFirstNameStr());
        values.put("state", appAddress.getStateStr());
        values.put("state_code", appAddress.getCodeStateStr());
        values.put("street", appAddress.getStreetAddress1Str());
        values.put("street_2", appAddress.getStreetAddress2Str());
        values.put("zip_code", appAddress.getZipCodeStr());
        values.put("phone_no", appAddress.getPhoneNo());
        values.put("email_id", appAddress.getEmailId());
        values.put("latitude", appAddress.getLatitude());
        values.put("longitude", appAddress.getLongitude());

        // Plain insert with no delete first, so earlier addresses stay in the table next to the
        // new one.
        ctx.getContentResolver().insert(IxverixContract.AppAddress.CONTENT_URI, values);
        Utils.log("=/=/=/= insert SUCCESSFUL");

        // Calls loadShippingAdresses, which is a different method from the loadShippingAddress
        // reload used by every other writer in this class.
        IxverixAccount.getInstance(ctx).loadShippingAdresses();
    }

    /**
     * Deletes every row at once, including rows that are still queued for edit or destroy in Hawk;
     * the Hawk lists themselves are left as they are.
     */
    public static void deleteAllAddresses(final Context ctx) {
        //Remove all previous addresses
        ctx.getContentResolver().delete(IxverixContract.AppAddress.CONTENT_URI,
                null, null);

        IxverixAccount.getInstance(ctx).loadShippingAddress();
    }

    /**
     * Synced addresses (those with a server id) are only queued for destruction and stay in the
     * table until deleteDestroyedAddresses runs. Unsynced addresses are deleted at once.
     */
    public static void deleteOneAddress(final Context ctx, final AppAddress appAddress) {
        String searchQuery;
        // Prefers the uuid as the match key. sqlEscapeString wraps the value in single quotes and
        // doubles any quote inside it.
        if(!StringUtils.isBlank(appAddress.getUuid())) {
            searchQuery = "uuid = " + DatabaseUtils.sqlEscapeString(appAddress.getUuid());
        } else {
            // Without a uuid, the row is matched on name and first street line. String.valueOf
            // turns a null field into the text "null", so the match is then made against that
            // text.
            searchQuery = "full_name = " + DatabaseUtils.sqlEscapeString(String.valueOf(appAddress.getFirstNameStr())) + " "
                    + "AND street = " + DatabaseUtils.sqlEscapeString(String.valueOf(appAddress.getStreetAddress1Str())) + " ";
        }

        // Synced addresses are only marked for destruction; unsynced ones are deleted right away
        if(!StringUtils.isBlank(appAddress.getId())){
            // Queuing goes through storeAddressId, which records the id only when
            // EXTRA_ADDRESS_MULTIPLE_SUPPORT is true; otherwise the row is neither queued nor
            // deleted here.
            storeAddressId("EXTRA_ADDRESS_DESTROY", appAddress.getId());
        }else {
            ctx.getContentResolver().delete(IxverixContract.AppAddress.CONTENT_URI,
                    searchQuery, null);
        }

        IxverixAccount.getInstance(ctx).loadShippingAddress();
    }

    /**
     * Removes the row whose id matches the address's server id. No Hawk list is touched, and the
     * number of deleted rows is logged, not returned.
     */
    public static void deleteLocalAddress(final Context ctx, final AppAddress appAddress){
        String searchQuery = "id = '" + appAddress.getId() + "'";
        int result = ctx.getContentResolver().delete(IxverixContract.AppAddress.CONTENT_URI,
               searchQuery, null);
        Utils.log("/// searchQuery = " + searchQuery);
        Utils.log("/// result = " + result);
        IxverixAccount.getInstance(ctx).loadShippingAddress();
    }

    /**
     * Removes the rows whose ids are queued under EXTRA_ADDRESS_DESTROY, then writes back only the
     * ids that could not be deleted.
     */
    public static void deleteDestroyedAddresses(final Context ctx){
        String searchQuery = "";

        // For the destroy key these entries carry only the id and a destroy flag, which is all
        // this loop needs.
        List<AppAddress> destroys = getAppAddressesByStatus(ctx, "EXTRA_ADDRESS_DESTROY");
        Utils.log("-/-/-/ destroys: " + destroys.size());
        // This is the live Hawk list; ids removed from it below are persisted by the put or delete
        // at the end.
        List<String> ids = (List<String>)Hawk.get("EXTRA_ADDRESS_DESTROY");

        if(!destroys.isEmpty()) {
            for(AppAddress address: destroys){
                if (!StringUtils.isBlank(address.getId())) {
                    // Deletes by exact server id, so each pass should remove at most one row.
                    searchQuery = "id = '" + address.getId() + "'";
                }
                Utils.log("=/=/=/= " + searchQuery);
                int result = ctx.getContentResolver().delete(IxverixContract.AppAddress.CONTENT_URI,searchQuery, null);
                Utils.log("=/=/=/ result: " + result);

                // Only a delete of exactly one row counts as done. Example: queue [7, 9], where 7
                // is deleted and 9 matches no row, leaves [9] in the queue.
                if(result == 1){
                    ids.remove(address.getId());
                }
            }
        }
        // An emptied queue removes the key entirely, so Hawk.get then yields null rather than an
        // empty list.
        if(ids != null && ids.isEmpty()){
            Hawk.delete("EXTRA_ADDRESS_DESTROY");
        }else{
            Hawk.put("EXTRA_ADDRESS_DESTROY", ids);
        }

        IxverixAccount.getInstance(ctx).loadShippingAddress();
    }

    /**
     * Overwrites the stored copy of oldAddress with every field of newAddress, then queues the new
     * server id as edited when there is one. An address that has never been synced is only changed
     * locally and is still picked up later as new.
     */
    public static void updateAddressToSync(final Context ctx, final AppAddress oldAddress, final AppAddress newAddress) {
        String searchQuery;
        // Matches the old row the same way deleteOneAddress does: by uuid when present, otherwise
        // by name plus first street line.
        if(!StringUtils.isBlank(oldAddress.getUuid())) {
            searchQuery = "uuid = " + DatabaseUtils.sqlEscapeString(oldAddress.getUuid());
        } else {
            searchQuery = "full_name = " + DatabaseUtils.sqlEscapeString(String.valueOf(oldAddress.getFirstNameStr())) + " "
                    + "AND street = " + DatabaseUtils.sqlEscapeString(String.valueOf(oldAddress.getStreetAddress1Str())) + " ";
        }
        Utils.log("" + searchQuery);

        ContentValues values = new ContentValues();
        values.put("id", newAddress.getId());
        values.put("uuid", newAddress.getUuid());
        values.put("address_type", newAddress.getAddressType());
        values.put("city", newAddress.getCityStr());
        values.put("country", newAddress.getCountryStr());
        values.put("full_name", newAddress.getFirstNameStr());
        values.put("state", newAddress.getStateStr());
        values.put("state_code", newAddress.getCodeStateStr());
        values.put("street", newAddress.getStreetAddress1Str());
        values.put("street_2", newAddress.getStreetAddress2Str());
        values.put("zip_code", newAddress.getZipCodeStr());
        values.put("phone_no", newAddress.getPhoneNo());
        values.put("email_id", newAddress.getEmailId());
        values.put("latitude", newAddress.getLatitude());
        values.put("longitude", newAddress.getLongitude());


        // The result of update is not checked, so a match of zero rows still goes on to queue the
        // id and reload.
        ctx.getContentResolver().update(IxverixContract.AppAddress.CONTENT_URI, values,
                searchQuery, null);

        // Queuing goes through storeAddressId, which also needs EXTRA_ADDRESS_MULTIPLE_SUPPORT to
        // be true.
        if(!StringUtils.isBlank(newAddress.getId())){
            storeAddressId("EXTRA_ADDRESS_EDIT", newAddress.getId());
        }

        IxverixAccount.getInstance(ctx).loadShippingAddress();
    }

    /**
     * Writes an address into the table by uuid without queuing anything for sync. It returns the
     * number of rows changed, so 0 means there was no uuid or no matching row.
     */
    public static int updateAddressToLocal(final Context ctx, final AppAddress appAddress){
        String searchQuery = "";

        if (!StringUtils.isBlank(appAddress.getUuid())) {
            searchQuery = "uuid = '" + appAddress.getUuid() + "'";
        } else {
            // Without a uuid there is no key to match, so the table is left untouched.
            return 0;
        }
        Utils.log("" + searchQuery);

        ContentValues values = new ContentValues();
        values.put("id", appAddress.getId());
        values.put("uuid", appAddress.getUuid());
        values.put("address_type", appAddress.getAddressType());
        values.put("city", appAddress.getCityStr());
        values.put("country", appAddress.getCountryStr());
        values.put("full_name", appAddress.getFirstNameStr());
        values.put("state", appAddress.getStateStr());
        values.put("state_code", appAddress.getCodeStateStr());
        values.put("street", appAddress.getStreetAddress1Str());
        values.put("street_2", appAddress.getStreetAddress2Str());
        values.put("zip_code", appAddress.getZipCodeStr());
        values.put("phone_no", appAddress.getPhoneNo());
        values.put("email_id", appAddress.getEmailId());
        values.put("latitude", appAddress.getLatitude());
        values.put("longitude", appAddress.getLongitude());


        int result = ctx.getContentResolver().update(IxverixContract.AppAddress.CONTENT_URI, values,
                searchQuery, null);

        // The shipping data is reloaded only when a row actually changed.
        if(result > 0){
            IxverixAccount.getInstance(ctx).loadShippingAddress();
        }

        return result;
    }

    /**
     * Reads just the first row the provider returns. A null cursor, no rows, or any exception
     * while mapping gives an empty AppAddress instead of null.
     */
    public static AppAddress getAppAddress(Context context) {
        AppAddress appAddress;

        Cursor cursor = context.getContentResolver().query(
                IxverixContract.AppAddress.CONTENT_URI, null, null, null, null
        );

        try {
            if (cursor == null || cursor.getCount() == 0)
                return new AppAddress();

            cursor.moveToFirst();

            appAddress = new AppAddress();
            appAddress.setId(cursor.getString(cursor.getColumnIndex("id")));
            appAddress.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
            appAddress.setAddressType(cursor.getString(cursor.getColumnIndex("address_type")));
            appAddress.setCityStr(cursor.getString(cursor.getColumnIndex("city")));
            appAddress.setCountryStr(cursor.getString(cursor.getColumnIndex("country")));
            appAddress.setFirstNameStr(cursor.getString(cursor.getColumnIndex("full_name")));
            appAddress.setStateStr(cursor.getString(cursor.getColumnIndex("state")));
            appAddress.setCodeStateStr(cursor.getString(cursor.getColumnIndex("state_code")));
            appAddress.setStreetAddress1Str(cursor.getString(cursor.getColumnIndex("street")));
            appAddress.setStreetAddress2Str(cursor.getString(cursor.getColumnIndex("street_2")));
            appAddress.setZipCodeStr(cursor.getString(cursor.getColumnIndex("zip_code")));
            appAddress.setPhoneNo(cursor.getString(cursor.getColumnIndex("phone_no")));
            appAddress.setEmailId(cursor.getString(cursor.getColumnIndex("email_id")));
            String latitude = cursor.getString(cursor.getColumnIndex("latitude"));
            String longitude = cursor.getString(cursor.getColumnIndex("longitude"));
            // Coordinates are read as strings and parsed only when non-blank, so a missing value
            // leaves the AppAddress default in place.
            if(!StringUtils.isBlank(latitude)){
                appAddress.setLatitude(Double.valueOf(latitude));
            }
            if(!StringUtils.isBlank(longitude)){
                appAddress.setLongitude(Double.valueOf(longitude));
            }

            // The State object is rebuilt from the stored name and code so that code working with
            // State gets the same values as the string fields.
            State mState = new State(appAddress.getStateStr(), appAddress.getCodeStateStr());
            appAddress.setState(mState);

        } catch (Exception e) {
            // The finally block below still closes the cursor on this early return.
            return new AppAddress();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return appAddress;
    }


    /**
     * Concatenates the three pending groups in a fixed order: new rows first, then edited rows,
     * then rows to destroy. A row queued both as edited and destroyed can appear twice, although
     * storeAddressId drops an id from the edit list when it is queued for destruction.
     */
    public static List<AppAddress> getAppAddressesToSync(final Context ctx){
        List<AppAddress> allUnsynced = new ArrayList<AppAddress>();

        allUnsynced.addAll(getNewAppAddresses(ctx));
        allUnsynced.addAll(getAppAddressesByStatus(ctx, "EXTRA_ADDRESS_EDIT"));
        allUnsynced.addAll(getAppAddressesByStatus(ctx, "EXTRA_ADDRESS_DESTROY"));

        return allUnsynced;
    }

    /**
     * Builds the same combined list as getAppAddressesToSync and returns its size, so it costs the
     * same three queries.
     */
    public static int getAppAddressesToSyncCount(final Context ctx){
        List<AppAddress> allUnsynced = new ArrayList<AppAddress>();

        allUnsynced.addAll(getNewAppAddresses(ctx));
        allUnsynced.addAll(getAppAddressesByStatus(ctx, "EXTRA_ADDRESS_EDIT"));
        allUnsynced.addAll(getAppAddressesByStatus(ctx, "EXTRA_ADDRESS_DESTROY"));

        return allUnsynced.size();
    }

    //we should only have 1 ID for edit and for destroy in local storage
    public static AppAddress getAppAddressByStatus(final Context ctx, String status){
        // Returns the address only when exactly one row matches. Both zero and two or more matches
        // give null.
        List<AppAddress> addressList = getAppAddressesByStatus(ctx, status);

        if(addressList != null && addressList.size() == 1){
            return addressList.get(0);
        }else{
            return null;
        }
    }

    /**
     * Counts the rows whose id is in the Hawk list for this key. A null or empty cursor, or an
     * exception, counts as 0.
     */
    public static int getAppAddressCountByStatus(final Context ctx, String status){

        // The ids are joined as written, for example ["4", "8"] becomes "4, 8" and so "id IN (4,
        // 8)".
        String ids = getIdsByStatus(status);

        Cursor cursor = ctx.getContentResolver().query(
                IxverixContract.AppAddress.CONTENT_URI, null,
                "id IN (" + ids + ")",
                null, null
        );

        try {

            if (cursor == null || cursor.getCount() == 0)
                return 0;

            return cursor.getCount();

        } catch (Exception e) {
            return 0;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the list of addresses queued as edited, not a number; callers take its size if they
     * need a count.
     */
    public static List<AppAddress> getAppAddressesToUpdateCount(final Context ctx){
        List<AppAddress> allUnsynced = new ArrayList<AppAddress>();

        allUnsynced.addAll(getAppAddressesByStatus(ctx, "EXTRA_ADDRESS_EDIT"));

        return allUnsynced;
    }

    /**
     * Holds the same three groups, in the same order, as getAppAddressesToSync.
     */
    public static List<AppAddress> getAppAddressesToDelete(final Context ctx){

        List<AppAddress> addressToDelete = new ArrayList<AppAddress>();
        addressToDelete.addAll(getNewAppAddresses(ctx));
        addressToDelete.addAll(getAppAddressesByStatus(ctx, "EXTRA_ADDRESS_EDIT"));
        addressToDelete.addAll(getAppAddressesByStatus(ctx, "EXTRA_ADDRESS_DESTROY"));

        return addressToDelete;
    }

    /**
     * Returns every row that has no server id yet, with every column mapped and a State object
     * attached.
     */
    public static List<AppAddress> getNewAppAddresses(final Context ctx) {
        AppAddress mAppAddress;
        List<AppAddress> appAddresses = new ArrayList<AppAddress>();


        // Both null and empty string count as no id, because either can be stored depending on
        // what the AppAddress carried at insert time.
        Cursor cursor = ctx.getContentResolver().query(
                IxverixContract.AppAddress.CONTENT_URI, null,
                "id IS NULL OR id = ''",
                null, null
        );

        try {
            if (cursor == null || cursor.getCount() == 0)
                return appAddresses;

            Utils.log("=======NEW unsynced address count: " + cursor.getCount());
            // moveToFirst guards the do-while, so the body never runs on a cursor positioned
            // before any row.
            if(cursor.moveToFirst()) {
                do {
                    mAppAddress = new AppAddress();
                    mAppAddress.setId(cursor.getString(cursor.getColumnIndex("id")));
                    mAppAddress.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                    mAppAddress.setAddressType(cursor.getString(cursor.getColumnIndex("address_type")));
                    mAppAddress.setCityStr(cursor.getString(cursor.getColumnIndex("city")));
                    mAppAddress.setCountryStr(cursor.getString(cursor.getColumnIndex("country")));
                    mAppAddress.setFirstNameStr(cursor.getString(cursor.getColumnIndex("full_name")));
                    mAppAddress.setStateStr(cursor.getString(cursor.getColumnIndex("state")));
                    mAppAddress.setCodeStateStr(cursor.getString(cursor.getColumnIndex("state_code")));
                    mAppAddress.setStreetAddress1Str(cursor.getString(cursor.getColumnIndex("street")));
                    mAppAddress.setStreetAddress2Str(cursor.getString(cursor.getColumnIndex("street_2")));
                    mAppAddress.setZipCodeStr(cursor.getString(cursor.getColumnIndex("zip_code")));
                    mAppAddress.setPhoneNo(cursor.getString(cursor.getColumnIndex("phone_no")));
                    mAppAddress.setEmailId(cursor.getString(cursor.getColumnIndex("email_id")));
                    String latitude = cursor.getString(cursor.getColumnIndex("latitude"));
                    String longitude = cursor.getString(cursor.getColumnIndex("longitude"));
                    if(!StringUtils.isBlank(latitude)){
                        mAppAddress.setLatitude(Double.valueOf(latitude));
                    }
                    if(!StringUtils.isBlank(longitude)){
                        mAppAddress.setLongitude(Double.valueOf(longitude));
                    }

                    State mState = new State(mAppAddress.getStateStr(), mAppAddress.getCodeStateStr());
                    mAppAddress.setState(mState);

                    appAddresses.add(mAppAddress);

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
           // Any failure part way through returns the rows mapped so far, not an empty list.
           return appAddresses;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return appAddresses;
    }

    /**
     * Loads the rows whose server ids are queued under the given Hawk key. The shape of each entry
     * depends on the key.
     */
    public static List<AppAddress> getAppAddressesByStatus(final Context ctx, String status) {
        AppAddress mAppAddress;
        List<AppAddress> appAddresses = new ArrayList<AppAddress>();

        // A missing or empty list gives an empty string here, so the selection becomes "id IN ()".
        String ids = getIdsByStatus(status);

        Cursor cursor = ctx.getContentResolver().query(
                IxverixContract.AppAddress.CONTENT_URI, null,
                "id IN (" + ids + ")",
                null, null
        );

        try {

            if (cursor == null || cursor.getCount() == 0)
                return appAddresses;

            Utils.log("=======get "+status+" address count: " + cursor.getCount());
            if(cursor.moveToFirst()) {
                do {
                    mAppAddress = new AppAddress();
                    mAppAddress.setId(cursor.getString(cursor.getColumnIndex("id")));
                    // A destroy entry carries only its id and a destroy flag of true, which is
                    // enough to ask the server for a removal.
                    if(status.equals("EXTRA_ADDRESS_DESTROY")){
                         mAppAddress.setDestroy(true);
                    }else {
                        mAppAddress.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                        // Edit entries deliberately leave address type, country and state code
                        // null. Example: a row with country "US" comes back with country null but
                        // with city, street and zip filled in.
                        mAppAddress.setAddressType(null);
                        mAppAddress.setCityStr(cursor.getString(cursor.getColumnIndex("city")));
                        mAppAddress.setCountryStr(null);
                        mAppAddress.setFirstNameStr(cursor.getString(cursor.getColumnIndex("full_name")));
                        mAppAddress.setStateStr(cursor.getString(cursor.getColumnIndex("state")));
                        mAppAddress.setCodeStateStr(null);
                        mAppAddress.setStreetAddress1Str(cursor.getString(cursor.getColumnIndex("street")));
                        mAppAddress.setStreetAddress2Str(cursor.getString(cursor.getColumnIndex("street_2")));
                        mAppAddress.setZipCodeStr(cursor.getString(cursor.getColumnIndex("zip_code")));
                        mAppAddress.setPhoneNo(cursor.getString(cursor.getColumnIndex("phone_no")));
                        mAppAddress.setEmailId(cursor.getString(cursor.getColumnIndex("email_id")));
                        String latitude = cursor.getString(cursor.getColumnIndex("latitude"));
                        String longitude = cursor.getString(cursor.getColumnIndex("longitude"));
                        if (!StringUtils.isBlank(latitude)) {
                            mAppAddress.setLatitude(Double.valueOf(latitude));
                        }
                        if (!StringUtils.isBlank(longitude)) {
                            mAppAddress.setLongitude(Double.valueOf(longitude));
                        }

                        // The destroy flag is set to null rather than false for edits, and no
                        // State object is attached to these entries.
                        mAppAddress.setDestroy(null);
                    }

                    appAddresses.add(mAppAddress);

                } while (cursor.moveToNext());
            }

            Utils.log("/// addresses to be returned size = "+appAddresses.size());

        } catch (Exception e) {
            return appAddresses;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return appAddresses;
    }

    /**
     * Lists every address except those queued for destruction, with the default address moved to
     * the front.
     */
    public static ArrayList<AppAddress> getAllAppAddress(final Context ctx) {
        AppAddress appAddress;
        ArrayList<AppAddress> arrayAppAddress = new ArrayList<AppAddress>();


        // Same joining as getIdsByStatus; it is repeated here so that an empty queue can switch to
        // a null selection and return all rows.
        List<String> destroyIds = (List<String>)Hawk.get("EXTRA_ADDRESS_DESTROY");
        String ids = "";
        if(destroyIds != null && !destroyIds.isEmpty()) {
            for (int x = 0; x < destroyIds.size(); x++) {
                if (x == 0) {
                    ids = destroyIds.get(x);
                } else {
                    ids += ", " + destroyIds.get(x);
                }
            }
        }

        // Example: a queue of ["3", "5"] gives "id NOT IN (3, 5)". An empty queue passes null,
        // which selects every row.
        Cursor cursor = ctx.getContentResolver().query(
                IxverixContract.AppAddress.CONTENT_URI, null,
                ids.isEmpty()? null: "id NOT IN (" + ids + ")",
                null, null
        );

        Utils.log("*****>>>>> selection = "+( ids.isEmpty()? null: "id NOT IN (" + ids + ")"));

        try {
            if (cursor == null || cursor.getCount() == 0){
                Utils.log("*****>>>>> count addresses = "+(cursor == null ? 0 : cursor.getCount()));
                return arrayAppAddress;
            }

            if(cursor.moveToFirst()) {
                // Hawk returns the given empty AppAddress when no default is stored, so the
                // default uuid is then whatever a fresh AppAddress holds.
                String DEFAULT_ADDRESS_UUID = Hawk.get("EXTRA_ADDRESS_DEFAULT", new AppAddress()).getUuid();
                do {
                    appAddress = new AppAddress();
                    appAddress.setId(cursor.getString(cursor.getColumnIndex("id")));
                    appAddress.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                    appAddress.setAddressType(cursor.getString(cursor.getColumnIndex("address_type")));
                    appAddress.setCityStr(cursor.getString(cursor.getColumnIndex("city")));
                    appAddress.setCountryStr(cursor.getString(cursor.getColumnIndex("country")));
                    appAddress.setFirstNameStr(cursor.getString(cursor.getColumnIndex("full_name")));
                    appAddress.setStateStr(cursor.getString(cursor.getColumnIndex("state")));
                    appAddress.setCodeStateStr(cursor.getString(cursor.getColumnIndex("state_code")));
                    appAddress.setStreetAddress1Str(cursor.getString(cursor.getColumnIndex("street")));
                    appAddress.setStreetAddress2Str(cursor.getString(cursor.getColumnIndex("street_2")));
                    appAddress.setZipCodeStr(cursor.getString(cursor.getColumnIndex("zip_code")));
                    appAddress.setPhoneNo(cursor.getString(cursor.getColumnIndex("phone_no")));
                    appAddress.setEmailId(cursor.getString(cursor.getColumnIndex("email_id")));
                    String latitude = cursor.getString(cursor.getColumnIndex("latitude"));
                    String longitude = cursor.getString(cursor.getColumnIndex("longitude"));
                    if(!StringUtils.isBlank(latitude)){
                        appAddress.setLatitude(Double.valueOf(latitude));
                    }
                    if(!StringUtils.isBlank(longitude)){
                        appAddress.setLongitude(Double.valueOf(longitude));
                    }

                    State mState = new State(appAddress.getStateStr(), appAddress.getCodeStateStr());
                    appAddress.setState(mState);

                    // A match is inserted at index 0 and every other row is appended, so input
                    // order is otherwise kept. If several rows match, the last one read ends up
                    // first.
                    if(appAddress.getUuid() != null && appAddress.getUuid().equals(DEFAULT_ADDRESS_UUID)) {
                        arrayAppAddress.add(0, appAddress);
                    }else{
                        arrayAppAddress.add(appAddress);
                    }
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            return arrayAppAddress;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return arrayAppAddress;
    }

    //Check if user has at least 1 saved address
    public static int getAllAppAddressCount(final Context ctx){
        // Counts every row, including those queued for destruction that getAllAppAddress hides, so
        // the two results can differ.
        Cursor cursor = ctx.getContentResolver().query(
                IxverixContract.AppAddress.CONTENT_URI, null,
                null, null, null
        );

        // A null cursor is counted as 0 rows; any cursor that is returned is closed before the
        // count is returned.
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
        return 0;
    }

    /**
     * Records an address id under the given pending-sync key, but only when
     * EXTRA_ADDRESS_MULTIPLE_SUPPORT is enabled.
     * @param savingOption key of the pending list: an edited or a destroyed address
     */
    private static void storeAddressId(String savingOption, String id){

        // Defaults to false when the flag has never been stored.
        Boolean multipleSupport = Hawk.get("EXTRA_ADDRESS_MULTIPLE_SUPPORT", false);

        // When the flag is off, no id is recorded for either key; the else branch only writes
        // false back to the flag.
        if(multipleSupport != null && multipleSupport) {
            if(id != null){
                // The list read from Hawk is changed in place and then stored again under the same
                // key with the put below.
                List<String> ids = (List<String>)Hawk.get(savingOption);
                if(ids == null){
                    ids = new ArrayList<>();
                }
                ids.add(id);
                // An id can be added more than once, because add does not check for an existing
                // entry.
                if(savingOption.equals("EXTRA_ADDRESS_DESTROY")){
                    // A destroyed address no longer needs to be synced as edited
                    List<String> copyEdits = (List<String>)Hawk.get("EXTRA_ADDRESS_EDIT");
                    if(copyEdits != null){
                        copyEdits.remove(id);
                        Hawk.put("EXTRA_ADDRESS_EDIT", copyEdits);
                    }
                }
                // The edit list is written before this put, so both lists are already stored by
                // the time this method returns.
                Hawk.put(savingOption, ids);
            }
        }else{
           // Stores the flag explicitly as false, so a later read finds the key present.
           Hawk.put("EXTRA_ADDRESS_MULTIPLE_SUPPORT", false);
        }
    }

    /**
     * Joins the ids stored under the given key with ", " and no quotes, for example ["12", "15"]
     * becomes "12, 15". A missing or empty list gives an empty string.
     */
    private static String getIdsByStatus(String status){
        List<String> destroyIds = (List<String>)Hawk.get(status);
        String ids = "";
        // The first id starts the string and each later one is prefixed with the separator, so
        // there is no leading or trailing comma.
        if(destroyIds != null && !destroyIds.isEmpty()) {
            for (int x = 0; x < destroyIds.size(); x++) {
                if (x == 0) {
                    ids = destroyIds.get(x);
                } else {
                    ids += ", " + destroyIds.get(x);
                }
            }
        }
        return ids;
    }
}
