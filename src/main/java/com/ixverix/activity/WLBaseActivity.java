/*
 * Base activity that caches the JSON and XML ApiService instances from the AppDelegate
 * application. It also ties Localytics sessions to the lifecycle, registers for push when Play
 * services are usable, and wraps the context for Calligraphy fonts. getService and getXmlService
 * depend on appDelegate, which is set only in onCreate.
 */
package com.ixverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixverix.preference.IxverixPref;
import com.ixverix.services.ApiService;
import com.ixverix.utilities.AppDelegate;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.localytics.android.Localytics;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base activity class that sets up the API services, Localytics sessions and Calligraphy fonts.
 */
public class WLBaseActivity extends BaseActivity {
	private AppDelegate appDelegate;
	private ApiService jsonService;
	private ApiService xmlService;


	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede getService and getXmlService, which read appDelegate.
		appDelegate = (AppDelegate) getApplicationContext();
		getService(); // Sets the jsonService
		getXmlService(); // Sets the xmlService
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Called on every start; push registration follows only when isPlayServiceAvailable
		// passes.
		Localytics.autoIntegrate(this.getApplication());
		/*
		 * Register for push notification
		 */
		if (isPlayServiceAvailable()) {
			Localytics.registerPush();
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reopens the session that onStop closed; onStop closes it before super runs.
		Localytics.openSession();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Localytics.onNewIntent(this, intent);
	}

	@Override
	protected void onStop() {
		Localytics.closeSession();
		super.onStop();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

	}

	/**
	 * Returns true only on SUCCESS. A user-resolvable error shows a dialog with request code 9000,
	 * and any other error finishes the activity; both return false.
	 */
	protected boolean isPlayServiceAvailable() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result)) {
				googleAPI.getErrorDialog(this, result,PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				finish();
			}
			return false;
		}
		return true;
	}

	@Override
	public ApiService getService() throws NullPointerException {
		// Fetched once from appDelegate, then served from the field.
		if (jsonService == null) {
			jsonService = appDelegate.getService();
		}
		return jsonService;
	}

	@Override
	public ApiService getXmlService() throws NullPointerException {
		if (xmlService == null) {
			xmlService = appDelegate.getXmlService();
		}
		return xmlService;
	}

	public IxverixPref getPref() {
		return appDelegate.getPref();
	}

}
