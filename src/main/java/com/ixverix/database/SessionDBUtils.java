package com.ixverix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixverix.bean.AppSessionBean;

/**
 * Stores the single app session in the AppSession table.
 */
public class SessionDBUtils {

	/**
	 * This method is used as a utility method to insert the current app session
	 * in the data base, replacing any stored session.
	 * 
	 * @param context
	 *            The context of the activity that calls the method. This is
	 *            required to get access to the "ContentProvider" in the
	 *            application.
	 * @param appsession
	 *            The app session to save.
	 */
	public static void saveAppSession(Context context, AppSessionBean appsession) {

		// A null session is ignored, and the stored session is left as it is.
		if (appsession != null) {
			ContentValues addAppsessionContentValues = new ContentValues();
			addAppsessionContentValues.put("id", appsession.getId());
			addAppsessionContentValues.put("user_name",
					appsession.getUser_name());
			addAppsessionContentValues.put("cork_count",
					appsession.getCork_count());
			addAppsessionContentValues.put("email",
					appsession.getEmail());
			addAppsessionContentValues.put("has_facebook_connect",
					appsession.getHas_facebook_connect());
			addAppsessionContentValues.put("has_google_plus",
					appsession.getHas_google_plus());
			addAppsessionContentValues.put("has_password",
					appsession.getHas_password());
			addAppsessionContentValues.put("open_view",
					appsession.getOpen_view());
			// The shipping full name goes into the column named "full_name", not into a shipping_
			// column.
			addAppsessionContentValues.put("full_name",
					appsession.getShipping_full_name());
			addAppsessionContentValues.put("shipping_street",
					appsession.getShipping_street());
			addAppsessionContentValues.put("shipping_city",
					appsession.getShipping_city());
			addAppsessionContentValues.put("shipping_state",
					appsession.getShipping_state());
			addAppsessionContentValues.put("shipping_zipcode",
					appsession.getShipping_zipcode());
			addAppsessionContentValues.put("shipping_phonenumber",
					appsession.getShipping_phone_number());
            addAppsessionContentValues.put("enabled_features",
                    appsession.getEnabledFeaturesString());
			// The old row is removed before the insert so that the table never holds more than one
			// session.
			deleteAppSession(context);
			context.getContentResolver().insert(
					IxverixContract.AppSession.CONTENT_URI,
					addAppsessionContentValues);
		}
	}

	/**
	 * This method is used to retrieve the current app session in the data base.
	 * 
	 * 
	 * @param context
	 *            The context of the activity that calls the method. This is
	 *            required to get access to the "ContentProvider" in the
	 *            application.
	 * @return the stored app session, or null if there is none or it could
	 *         not be read.
	 */

	public static AppSessionBean getAppSession(Context context) {
		// No selection is used, because the table is expected to hold one row, and only the first
		// row is read.
		Cursor cursor = context.getContentResolver().query(
				IxverixContract.AppSession.CONTENT_URI, null, null, null, null);

		try {
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					AppSessionBean session = new AppSessionBean();
					session.setId(cursor.getString(cursor
							.getColumnIndex("id")));
					session.setCork_count(cursor.getString(cursor
							.getColumnIndex("cork_count")));
					session.setEmail(cursor.getString(cursor
							.getColumnIndex("email")));
					session.setHas_facebook_connect(cursor.getString(cursor
							.getColumnIndex("has_facebook_connect")));
					session.setHas_google_plus(cursor.getString(cursor
							.getColumnIndex("has_google_plus")));
					session.setHas_password(cursor.getString(cursor
							.getColumnIndex("has_password")));
					session.setUser_name(cursor.getString(cursor
							.getColumnIndex("user_name")));
					session.setOpen_view(cursor.getString(cursor
							.getColumnIndex("open_view")));
					session.setShipping_full_name(cursor.getString(cursor
							.getColumnIndex("full_name")));
					session.setShipping_street(cursor.getString(cursor
							.getColumnIndex("shipping_street")));
					session.setShipping_city(cursor.getString(cursor
							.getColumnIndex("shipping_city")));
					session.setShipping_state(cursor.getString(cursor
							.getColumnIndex("shipping_state")));
					session.setShipping_zipcode(cursor.getString(cursor
							.getColumnIndex("shipping_zipcode")));
					session.setShipping_phone_number(cursor.getString(cursor
							.getColumnIndex("shipping_phonenumber")));
                    session.setEnabledFeatures(cursor.getString(cursor.getColumnIndex("enabled_features")));
					return session;
				}
			}
		} catch (Exception e) {

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * This is a utility method used to delete the current app session in the
	 * data base.
	 * 
	 * @param context
	 *            The context of the activity that calls the method. This is
	 *            required to get access to the "ContentProvider" in the
	 *            application.
	 */

	public static void deleteAppSession(Context context) {
		// A null selection deletes every row in the session table.
		context.getContentResolver().delete(
				IxverixContract.AppSession.CONTENT_URI, null, null);
	}

}
