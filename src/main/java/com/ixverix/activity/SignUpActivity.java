/*
 * Hosts a two-tab pager, with sign-up at index 0 and sign-in at index 1, and runs a Google+
 * sign-in flow. The Google client is built in onCreate, connected in onStart and disconnected in
 * onStop. signInWithGplus sets mSignInClicked and resolves the stored ConnectionResult. When there
 * is nothing to resolve, the client is cycled and the same call is retried on a 1800 ms timer.
 * Once connected with mSignInClicked set, onConnected fetches the profile, authenticates the email
 * in the background and then builds the login request. mIntentInProgress blocks a second
 * resolution until onActivityResult clears it.
 */
package com.ixverix.activity;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ixverix.fragment.SignInFragment;
import com.ixverix.fragment.SignUpFragment;
import com.ixverix.preference.IxverixPref;
import com.ixverix.services.utils.IxverixApi;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.AppDelegate;
import com.ixverix.utilities.AppURLs;
import com.ixverix.utilities.AuthUtil;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.urbanairship.UAirship;
import com.viewpagerindicator.TabPageIndicator;

import io.fabric.sdk.android.Fabric;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends BaseAuthActivity implements ViewPager.OnPageChangeListener, GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener, DialogInterface.OnCancelListener {
	public static final int RESULT_SIGNUP_ACTIVITY=101;
	public static final int RESULT_LOGIN_FROM_WINE_DETAILS=103;

	// Google Login
	private GoogleApiClient mGoogleApiClient;
	/**
	 * True while a resolution screen launched by resolveSignInError is open; onConnectionFailed
	 * ignores failures meanwhile, and onActivityResult or a failed launch clears it.
	 */
	private boolean mIntentInProgress;
	/**
	 * Set by signInWithGplus; makes onConnected fetch the profile and onConnectionFailed retry
	 * resolution; cleared on connect, on a cancelled resolution, or when nothing can be resolved.
	 */
	private boolean mSignInClicked;
	/**
	 * Last failure stored by onConnectionFailed, later resolved by resolveSignInError.
	 */
	private ConnectionResult mConnectionResult;
	private IxverixAppDialog mProgressDialog;
	/**
	 * The pending retry scheduled by reconnectWithGPlus; onDestroy cancels it.
	 */
	private TimerTask tt;
	private Timer t;
	/**
	 * Request code that onActivityResult matches to recognise the resolution screen's result.
	 */
	public static final int RC_SIGN_IN =10;
	private boolean showMyWineScrn;

	/**
	 * Caches both pages so getItem returns the same instances and onPageSelected can reach the
	 * sign-up fragment; slot 0 is sign-up, slot 1 is sign-in.
	 */
	private Fragment[] fragList=new Fragment[2];
	private Fragment fragment;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		AppConstants.mCurrentActivity=this;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		if(AppURLs.CRASHLYTICS) Fabric.with(this, new Crashlytics());
		setContentView(R.layout.s_signup);
		// Must run before any sign-in, because getProfileInformation uses mProgressDialog without
		// a null check.
		showProgess();

		// This activity serves as both connection callback and failure listener; connecting waits
		// until onStart.
		mGoogleApiClient=AppDelegate.getGoogleLoginApiClient(this, this, this);

		// Create an adapter that when requested, will return a fragment representing an
		// object in the collection.
		//
		// ViewPager and its adapters use support library fragments, so we must use
		// getSupportFragmentManager.
		AppSectionsPagerAdapter mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());

		ActionBar ab = getActionBar();
		ab.setTitle(Html.fromHtml("<font color='#ffffff'>Ixverix</font>"));
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		// Set up the ViewPager, attaching the adapter and setting up a listener for when the
		// user swipes between sections.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mAppSectionsPagerAdapter);
		TabPageIndicator indicator1 = (TabPageIndicator)findViewById(R.id.s_signup_tab_indicator);
		indicator1.setViewPager(mViewPager);
		// Page changes reach onPageSelected through the indicator, which is attached to the pager.
		indicator1.setOnPageChangeListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled, but only Home closes the screen.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	public void setCurrentPage(){
		mViewPager.setCurrentItem(0);
	}
	public class AppSectionsPagerAdapter extends FragmentPagerAdapter {

		public AppSectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			// Each fragment is created lazily once and then reused; any index other than 0 yields
			// the sign-in page, whose section_number is i + 1, so 2.
			Fragment fragment;
			switch (i) {
			case 0:
				// Sign up page
				if(fragList[0]==null) fragList[0]=new SignUpFragment();
				fragment=fragList[0];
				break;

			default:
				// Sign in page
				if(fragList[1]==null){
					Fragment fragment1 = new SignInFragment();
					Bundle args = new Bundle();
					args.putInt("section_number", i + 1);
					fragment1.setArguments(args);
					fragList[1]=fragment1;
				}
				fragment=fragList[1];
				break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if(position==0){
				return "SIGN UP";
			}
			else if(position==1){
				return "SIGN IN";
			}
			return "";
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mGoogleApiClient != null) {
			// Runs on every start; the outcome arrives in onConnected or onConnectionFailed.
			mGoogleApiClient.connect();
		}
		FlurryAgent.onStartSession(this, "");
		UAirship.shared().getAnalytics().activityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppDelegate.activityResumed();
		Utils.becons("SignUp-Screen");

		// Export logs
		((AppDelegate)getApplication()).exportLog();
	}
	@Override
	protected void onPause() {
		super.onPause();
		AppDelegate.activityPaused();
		AppConstants.launchedFromNotification = false;
		AppConstants.launchedFromURLScheme = false;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A Google sign-in retry still pending is dropped with the screen.
		if(t!=null)
			t.cancel();
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// Gives focus to the sign-up form when its tab is selected, but only once that fragment
		// exists.
		if(arg0==0 && fragList[0]!=null){
			((SignUpFragment)fragList[0]).setFocus();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public void onConnected(Bundle arg0) {
		// The profile is fetched only after an explicit sign-in; the flag is then cleared, so a
		// later reconnect does not fetch it again.
		if (mSignInClicked) {
			getProfileInformation();
		}
		mSignInClicked = false;

	}

	@Override
	public void onConnectionSuspended(int arg0) {
		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
	}
	private ViewPager mViewPager;

	@Override
	public void onConnectionFailed(ConnectionResult result) {

		// Failures without a resolution end the attempt: the progress dialog closes and the Play
		// services error dialog appears, with request code 0.
		if (!result.hasResolution())
		{
			dismissProgressDialog();
			GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
			return;
		}
		// While a resolution screen is open, further failures are dropped, so two screens are
		// never launched at once.
		if (!mIntentInProgress) {

			// Store the ConnectionResult so that we can use it later when the user clicks
			// 'sign-in'.
			mConnectionResult = result;
			if (mSignInClicked) {
				// The user has already clicked 'sign-in' so we attempt to resolve all
				// errors until the user is signed in, or they cancel.
				signInWithGplus();
			}
		}
	}


	/**
	 * Public entry point for sign-in, also re-run by the retry timer; it does nothing while the
	 * client is still connecting.
	 */
	public void signInWithGplus() {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
			if (!mGoogleApiClient.isConnecting()) {
				mSignInClicked = true;
				resolveSignInError();
			}
		} else {
			Toast.makeText(this, "Google Play services is not installed.",
					Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Method to resolve any signin errors
	 * */
	private void resolveSignInError() {
		// Without a resolvable failure, the flag is cleared, the client is cycled, and
		// signInWithGplus runs again after 1800 ms. This repeats until a resolvable failure
		// arrives or the client connects.
		if (mConnectionResult!=null && mConnectionResult.hasResolution()) {

			try {
				mIntentInProgress = true;
				// The result comes back to onActivityResult under RC_SIGN_IN.
				mConnectionResult.startResolutionForResult(this, RC_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				// The launch failed, so the guard is cleared and a reconnect lets
				// onConnectionFailed supply a fresh result.
				mIntentInProgress = false;
				if (mGoogleApiClient != null) {
					mGoogleApiClient.connect();
				}
			}
		} else {
			mSignInClicked=false;
			if(mGoogleApiClient.isConnected()){
				// Clears the chosen account before reconnecting, so the next connection does not
				// reuse it.
				Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
				mGoogleApiClient.disconnect();
				mGoogleApiClient.connect();
			}
			else if (mGoogleApiClient != null) {

				mGoogleApiClient.connect();
			}
			reconnectWithGPlus();

		}
	}
	/**
	 * Cancels any pending retry so at most one is queued. signInWithGplus then runs after 1800 ms
	 * on the UI thread, posted there from the Timer's own thread.
	 */
	private void reconnectWithGPlus() {
		if(t!=null)
			t.cancel();
		if(tt!=null)
			tt.cancel();
		tt=new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						signInWithGplus();
					}
				});
			}
		};
		t=new Timer();
		t.schedule(tt,1800);
	}

	/**
	 * Fetches the user's account email and Google+ id and authenticates with them
	 * */
	private void getProfileInformation() {
		try {
			// getCurrentPerson may return null; in that case only a toast is shown. Any exception
			// here is printed and swallowed.
			if (mGoogleApiClient != null&&Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
				Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
				final String email = Plus.AccountApi.getAccountName(mGoogleApiClient);
				final String id = currentPerson.getId();
				IxverixPref pref = new IxverixPref(this);
				// The account email is stored in preferences before authentication starts.
				pref.setGoogleWalletAccountName(email);


				if (!isFinishing()){
					mProgressDialog.setMessage(getResources().getString(R.string.dryncing));
					mProgressDialog.show();

				}

				// Authentication runs off the UI thread. A non-null result, together with a
				// non-empty AuthUtil.sAccessToken, proceeds to googleAccountBinding with that
				// result as the token; a null result only closes the dialog.
				AsyncTask<Object, Void, String> mAuthTask = new AsyncTask<Object, Void, String>() {


					@Override
					protected String doInBackground(Object... params) {
						return AuthUtil.authenticate(SignUpActivity.this, email);
					}

					@Override
					protected void onPostExecute(String result) {
						if (result != null) {
							if (result!=null && AuthUtil.sAccessToken!=null && !AuthUtil.sAccessToken.equals("")) {
								googleAccountBinding(email, id, result);
							}
						} else {
							dismissProgressDialog();
						}
					}
				};
				mAuthTask.execute();
			} else {
				Toast.makeText(this, "Person information is null",
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void googleAccountBinding(final String loginId, String id,final String accToken) {
		// The login request is built only when a network is available; otherwise a toast reports
		// it.
		if(Utils.checkInternet(this)) doGooglePLusReqLogin(loginId, id, accToken, Utils.deviceId(this), "tnb");
		else{
			Toast.makeText(this, getResources().getString(R.string.netcheck_msg), Toast.LENGTH_SHORT).show();
		}

	}
	private void doGooglePLusReqLogin(String loginId, String id,String token, String deviceId, String prodString) {
		// Request body: device, product string, OS version, Google+ id, access token and account
		// email.
		JSONObject json=new JSONObject();
		try {
			json.put("device_id", deviceId);
			json.put("prod", prodString);
			json.put("version",Utils.getDeviceVersion());
			json.put("google_plus_id", id);
			json.put("access_token", token);
			json.put("google_plus_email",loginId);
		} catch (JSONException e) {
			// On a JSONException the trace is printed, and the fields already put stay in the
			// object.
			e.printStackTrace();
		}
		new IxverixApi();
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if (requestCode == RC_SIGN_IN) {
			// A cancelled resolution clears mSignInClicked, so the next onConnectionFailed does
			// not relaunch it.
			if (responseCode != RESULT_OK) {
				mSignInClicked = false;
			}
			mIntentInProgress = false;
			// Reconnects unless already connecting; super is called for every request code.
			if (mGoogleApiClient != null && !mGoogleApiClient.isConnecting()) {
				mGoogleApiClient.connect();
			}
		}
		super.onActivityResult(requestCode, responseCode, intent);
	}
	/**
	 * Does nothing when the dialog is missing or hidden.
	 */
	public void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	private void showProgess() {
		mProgressDialog=IxverixAppDialog.show(this, "", true, false, this);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}
	@Override
	public void onCancel(DialogInterface arg0) {
		arg0.cancel();
	}
}
