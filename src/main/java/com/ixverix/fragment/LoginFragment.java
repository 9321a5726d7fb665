/*
 * Runs the intro login screen: it binds the login buttons, cycles a cross-fading background
 * slideshow, and sends the user either to MyWinesActivity or to the login choices.
 * onActivityCreated either starts a session check on the first launch with a network connection,
 * or calls fetchFirstDataIfNecessary. That method fetches states and order data, may ask for
 * location permission, then registers the local broadcast receiver and starts the session flow.
 * Results come back through presenter callbacks (onResponseAppSession, onFailedCheckSession,
 * onResponseLoginSocialMedia) and through the receiver, which saves session and user records and
 * runs the fetch again. The host activity is cast to IntroActivity in several places, so it must
 * be one.
 */
package com.ixverix.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ixverix.activity.IntroActivity;
import com.ixverix.activity.MyWinesActivity;
import com.ixverix.activity.SignUpActivity;
import com.ixverix.bean.AppSessionBean;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Order;
import com.ixverix.bean.State;
import com.ixverix.bean.UserBean;
import com.ixverix.clocation.LocationModel;
import com.ixverix.components.MovingImageView;
import com.ixverix.database.SessionDBUtils;
import com.ixverix.database.UserDbUtils;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.OrderPresenter;
import com.ixverix.presenter.SessionPresenter;
import com.ixverix.presenter.StatesPresenter;
import com.ixverix.services.response.ResponseWLOrder;
import com.ixverix.services.utils.IxverixApi;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.CallBackListener;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.NanTracking;
import com.ixverix.utilities.Utils;
import com.ixverix.views.BaseView;
import com.ixverix.views.OrderView;
import com.ixverix.views.StatesView;
import com.facebook.login.widget.LoginButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the view for the states, order and session presenters; the states and order callbacks at
 * the end have empty bodies, so nothing on this screen reacts to those responses.
 */
public class LoginFragment extends BaseAuthFragment implements View.OnClickListener, Animation.AnimationListener, StatesView, OrderView, BaseView {
	/**
	 * Matched in onRequestPermissionsResult for the fine and coarse location request made in
	 * fetchFirstDataIfNecessary.
	 */
	private static final int REQUEST_GPS_PERMISSION = 30;
	private static final int REQUEST_CAMERA_PERMISSION = 31;

	private static final int REQUEST_CODE_RESOLVE_ERR = 40;

	/**
	 * Request code for SignUpActivity; onActivityResult compares it before reading the result
	 * code.
	 */
	private final int REQUEST_SIGNUP_ACTIVITY = 100;
	private static final List<String> PERMISSIONS = Arrays.asList("publish_stream, publish_actions");
	private static final int REAUTH_ACTIVITY_CODE = 1000;
	private IxverixAppDialog mProgressDialog;
	/**
	 * Both mActivity and context are set to getActivity() in onActivityCreated and are later cast
	 * to IntroActivity or Activity.
	 */
	private Activity mActivity;
	private Context context;
	private View mView;
	private Button bFacebook;
	private Button bEmail;
	private Button bGoogle;
	private TextView tvSkip;

	private IxverixPref mIxverixPref;
	private MovingImageView mMovingImage1, mMovingImage2;
	private ViewFlipper viewFlipper;
	private Animation mFadeIn;
	/**
	 * Background slides, handed out in a cycle by getNextImageId.
	 */
	private int[] mDrawableIds = { R.drawable.image1, R.drawable.image2, R.drawable.image3 };
	/**
	 * Starts at -1 so that the first getNextImageId call returns index 0.
	 */
	private int counter = -1;

	/**
	 * Set by initializeSession when a stored account has no logout record; it chooses between
	 * showing the buttons and calling checkSession.
	 */
	private boolean isLogin;
	private boolean pendingAnnounce = false;
	final List<String> newPermissionsRequest = new ArrayList<String>(Arrays.asList("email", "user_location", "user_birthday"));
	/**
	 * Filled with five actions by the instance initializer below; receiver is registered with this
	 * filter, so only these actions reach it.
	 */
	private IntentFilter intentFilter = new IntentFilter();
	{
		intentFilter.addAction("com.ixverix.webservices.checkUserAlreadyRegistered");
		intentFilter.addAction("com.ixverix.webservices.rsqforfirstappSession");
		intentFilter.addAction("com.ixverix.webservices.rsqappSession");
		intentFilter.addAction("com.ixverix.webservices.rsqfbLogIn");
		intentFilter.addAction("com.ixverix.webservices.rsqgpLogIn");
	}
	/**
	 * Guards LocalBroadcastManager registration so the paths in onResume and
	 * startReceiverAndSession never register twice, and onPause never unregisters a receiver that
	 * is not registered.
	 */
	private boolean isReceiverRegistered;
	private StatesPresenter statesPresenter;
	private OrderPresenter orderPresenter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.f_loginactivity, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Presenters are created here, not in onCreateView, because they take getContext(), which
		// needs the attached activity.
		statesPresenter = new StatesPresenter(getContext(), this);
		orderPresenter = OrderPresenter.getInstance(getContext());
		orderPresenter.setView(this);

		// mView and context must be set before initScreen, which reads mView and passes context to
		// IxverixAccount. sessionPresenter must be set before checkSession is called below.
		LoginButton button = (LoginButton) getView().findViewById(R.id.b_facebook_login);
		// mView and context must be set before initScreen, which looks up views in mView and
		// passes context to IxverixAccount.
		mView = getView();
		context = getActivity();
		mActivity = getActivity();
		initScreen();
		showPagerIndicator(false);
		IxverixPref pref = new IxverixPref(context);
		sessionPresenter = new SessionPresenter(getContext(), this);
		// On the first launch with a connection, the first-launch flag is cleared at once, so
		// later launches take the else branch; the session check's reply arrives in
		// onResponseAppSession or onFailedCheckSession.
		if(Utils.checkInternet(context) && pref.getAppLaunchFirstTime()) {
			pref.setAppLaunchFirstTime(false);
			showProgress(getString(R.string.message_syncing));
			sessionPresenter.checkSession(pref.getClat(), pref.getClong());
		}
		else {
			// Runs on any later launch, or when offline, including an offline first launch, whose
			// flag stays set.
			fetchFirstDataIfNecessary();
		}
	}

	/**
	 * Entry point for a finished Google sign-in; it passes the device id and the fixed product
	 * value "tnb", or shows a toast when offline.
	 */
	public void googleAccountBinding(String accountName, String id, String accessToken) {
		if(Utils.checkInternet(getContext())){
			loginIxverixWithGoogle(accountName, id, accessToken, Utils.deviceId(getContext()), "tnb");
		}else{
			showToast(R.string.netcheck_msg);
		}
	}

	/**
	 * Login to TNb using Gmail account.
	 */
	private void loginIxverixWithGoogle(String googleAccountEmail, String gplusId, String accessToken, String deviceId, String tnb) {
		// Builds the Google login payload; a JSONException from put is only printed, so the object
		// can be left part-filled.
		JSONObject json = new JSONObject();
		try {
			json.put("device_id", deviceId);
			json.put("prod", tnb);
			json.put("version", Utils.getDeviceVersion());
			json.put("google_plus_id", gplusId);
			json.put("access_token", accessToken);
			json.put("google_plus_email", googleAccountEmail);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new IxverixApi();
	}

	/**
	 * Chooses the startup path. Returning offline user: checkSession decides from local account
	 * state. Online and not opened from a notification or URL scheme: fetch data, then start the
	 * receiver and session. Any other case just shows the login buttons.
	 */
	private void fetchFirstDataIfNecessary() {
		mIxverixPref = new IxverixPref(getContext());
		boolean isEnter = mIxverixPref.isAlreadyEnter();
		// The receiver is not registered on this path, so no broadcast results are handled until
		// onResume registers it.
		if(isEnter && !Utils.checkInternet(getActivity())) {
			// no connectivity, so the receiver is not started here
			checkSession();
		}
		else if(shouldRunBackgroundFetcher()) {

			// Fires the states, key and purchase-history requests; their replies land in the empty
			// view callbacks below.
			statesPresenter.getShippingStates();
			orderPresenter.getBraintreeKey();
			orderPresenter.getPurchaseHistory();

			// Location permission is asked for only when the intro-view flag is set, there is no
			// logout record, and neither fine nor coarse location is granted.
			if(mIxverixPref.getIntroViewShowUp() && !IxverixAccount.getInstance(context).isHasLogoutRecord()) {
				if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(getActivity(), R.string.location_permission, Toast.LENGTH_LONG).show();
					requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_GPS_PERMISSION);
				}
			}

			// start the receiver and session only when a network connection is available
			if(Utils.checkInternet(context)) {
				// Connectivity is checked again because it can change after
				// shouldRunBackgroundFetcher returned true.
				startReceiverAndSession();
			}
			else {
				setButtonVisibility(true);
				Utils.displayErrorMessage(context, "The Internet connection appears to be offline.", "Network Error", null);
			}

		}else{
			// Reached when offline without a prior entry, or when launched from a notification or
			// URL scheme.
			setButtonVisibility(true);
		}

	}


	/**
	 * Registers the receiver before the session starts, so broadcasts from initializeSession's
	 * work can be received.
	 */
	private void startReceiverAndSession() {
		registerReceiver();
		initializeSession();
	}

	/**
	 * show viewpager indicator
	 * 
	 * @param status
	 */
	private void showPagerIndicator(boolean status) {
		((IntroActivity) mActivity).mIndicator.setVisibility(status ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Example: account stored, no logout record, intro flag off: buttons are hidden, a session
	 * check runs if coordinates are stored, isLogin becomes true, and the final branch shows the
	 * buttons again. With the intro flag on, isLogin is reset and checkSession decides instead.
	 */
	public void initializeSession() {
		if(IxverixAccount.getInstance(context).isHasAccount() && !IxverixAccount.getInstance(context).isHasLogoutRecord()) {
			setButtonVisibility(false);
			String lat = mIxverixPref.getClat();
			String longi = mIxverixPref.getClong();
			// The session check needs both stored coordinates; if either is null or empty, no
			// request is sent and no progress is shown.
			if(lat != null && longi != null && !lat.equals("") && !longi.equals("")) {
				showProgress(getString(R.string.message_syncing));
				sessionPresenter.checkSession(lat, longi);
			}
			isLogin = true;
		}
		if(mIxverixPref.getIntroViewShowUp() && !IxverixAccount.getInstance(context).isHasLogoutRecord()) {
			if(!isLogin) {
				checkSession();
			}
			else {
				isLogin = false;
				checkSession();
			}
		}
		else {
			if(!isLogin) {
				checkSession();
			}
			else {
				setButtonVisibility(true);
			}
		}
	}

	/**
	 * Background fetching needs a connection and is skipped when the app was opened from a
	 * notification or a URL scheme, as recorded in AppConstants.
	 */
	private boolean shouldRunBackgroundFetcher() {
		return Utils.checkInternet(context) && !AppConstants.launchedFromNotification && !AppConstants.launchedFromURLScheme;
	}

	/**
	 * Uses only local account state: either the login buttons are shown, or MyWinesActivity starts
	 * and the IntroActivity host is finished.
	 */
	private void checkSession() {
		if(IxverixAccount.getInstance(context).needToShowLoginView()) {
			setButtonVisibility(true);
		}
		else {
			Intent mIntent = new Intent(context, MyWinesActivity.class);
			startActivity(mIntent);
			((IntroActivity) context).finish();
		}
	}

	/**
	 * Registers the broadcast receiver if it is not registered yet.
	 */
	private void registerReceiver() {
		// Registers with the application-local broadcast manager, so only broadcasts sent inside
		// this app through LocalBroadcastManager arrive.
		if(!isReceiverRegistered) {
			LocalBroadcastManager.getInstance(context).registerReceiver((receiver), intentFilter);
			isReceiverRegistered = true;
		}
	}

	/**
	 * Un Register the receivers
	 */
	private void unRegisterReceiver() {
		if(isReceiverRegistered) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
			isReceiverRegistered = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers on every resume, so the receiver stays active even on paths that never called
		// startReceiverAndSession.
		registerReceiver();
	}

	/**
	 * Start my wines activity
	 */
	private void showMainPage() {
		// The tracking event is sent only when the current user has a non-empty id; navigation
		// happens either way.
		UserBean currentUser = IxverixAccount.getInstance(mActivity).getCurrentUser();
		if(currentUser != null && currentUser.get_id() != null && currentUser.get_id().length() > 0) {
			NanTracking nanTracking = new NanTracking();
			nanTracking.trackNanigansEvent(mActivity.getApplicationContext(), currentUser.get_id(), "install", "main");
		}
		Intent myWinesIntent = new Intent(context, MyWinesActivity.class);
		startActivity(myWinesIntent);
		((Activity) context).finish();
	}

	/**
	 * Handles the web-service result broadcasts; each intent must carry a "data" bundle, because
	 * mBundle is read without a null check.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context mcontext, final Intent intent) {
			((IntroActivity) mActivity).dismissProgressDialog();
			// Progress is cleared first so that no dialog stays up, whichever branch follows.
			hideProgress();
			Bundle mBundle = intent.getBundleExtra("data");
			Utils.log(intent.getAction());
			// An error flag in the bundle brings back the indicator and login buttons before
			// Utils.isError handles the error.
			if(mBundle.getBoolean("error", false)) {
				showPagerIndicator(true);
				setButtonVisibility(true);
			}
			// The callback reruns fetchFirstDataIfNecessary only for the first-app-session action;
			// the Facebook and Google login actions are excluded. The success branch runs only
			// when isError returns false.
			if(!Utils.isError(context, mBundle, new CallBackListener() {

				@Override
				public void callBack() {
					if(intent != null && !intent.getAction().equals("com.ixverix.webservices.rsqfbLogIn") && !intent.getAction().equals("com.ixverix.webservices.rsqgpLogIn")) {
						if(intent.getAction().equals("com.ixverix.webservices.rsqforfirstappSession")) {
							fetchFirstDataIfNecessary();
						}else if(intent.getAction().equals("com.ixverix.webservices.rsqappSession")) {
						}
					}
				}

			})) {
				// Of the five registered actions, only the already-registered check is handled in
				// the success branch.
				if(intent.getAction().equals("com.ixverix.webservices.checkUserAlreadyRegistered")) {
					IxverixPref pref = new IxverixPref(mActivity);

					// Checked again with no callback; on error the startup flow simply restarts
					// through fetchFirstDataIfNecessary.
					if(Utils.isError(mcontext, mBundle, null)) {
						fetchFirstDataIfNecessary();
					}
					else {

						AppSessionBean appSession = (AppSessionBean) mBundle.getSerializable("response");
						// A non-empty user name marks an existing user: the session is saved, read
						// back from the database, and copied into the stored user row.
						if(appSession != null && appSession.getUser_name() != null && appSession.getUser_name().length() > 0) {
							pref.setExistingUser(true);
							SessionDBUtils.saveAppSession(mcontext, appSession);
							UserDbUtils userDB = new UserDbUtils(mcontext);
							UserBean updateUser = userDB.getUser();
							AppSessionBean currentSession = SessionDBUtils.getAppSession(mcontext);
							if(currentSession != null) {
								// Updates the existing user row in place; a failing save is only
								// printed, and the flow still continues to
								// fetchFirstDataIfNecessary.
								if(updateUser != null) {
									updateUser.set_id(currentSession.getId());
									updateUser.setCork_count(currentSession.getCork_count());
									updateUser.setEmail(currentSession.getEmail());
									updateUser.setHas_facebook_connect(currentSession.getHas_facebook_connect());
									updateUser.setHas_google_plus(currentSession.getHas_google_plus());
									updateUser.setHas_password(currentSession.getHas_password());
									updateUser.setUser_name(currentSession.getUser_name());
									updateUser.setOpen_view(currentSession.getOpen_view());
									updateUser.setShipping_full_name(currentSession.getShipping_full_name());
									updateUser.setShipping_street(currentSession.getShipping_street());
									updateUser.setShipping_city(currentSession.getShipping_city());
									updateUser.setShipping_state(currentSession.getShipping_state());
									updateUser.setShipping_zipcode(currentSession.getShipping_zipcode());
									// The user's phone number comes from the session's shipping
									// phone number.
									updateUser.setPhone_number(currentSession.getShipping_phone_number());
									try {
										userDB.saveUser(updateUser);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								else {
									// No stored user yet, so a new row is built with the same
									// field mapping as the update branch.
									UserBean newUser = new UserBean();
									newUser.set_id(currentSession.getId());
									newUser.setCork_count(currentSession.getCork_count());
									newUser.setEmail(currentSession.getEmail());
									newUser.setHas_facebook_connect(currentSession.getHas_facebook_connect());
									newUser.setHas_google_plus(currentSession.getHas_google_plus());
									newUser.setHas_password(currentSession.getHas_password());
									newUser.setUser_name(currentSession.getUser_name());
									newUser.setOpen_view(currentSession.getOpen_view());
									newUser.setShipping_full_name(currentSession.getShipping_full_name());
									newUser.setShipping_street(currentSession.getShipping_street());
									newUser.setShipping_city(currentSession.getShipping_city());
									newUser.setShipping_state(currentSession.getShipping_state());
									newUser.setShipping_zipcode(currentSession.getShipping_zipcode());
									newUser.setPhone_number(currentSession.getShipping_phone_number());
									try {
										userDB.saveUser(newUser);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
						else {
							// An empty or missing user name, or a null response, marks the user as
							// not existing, and nothing is saved.
							pref.setExistingUser(false);
						}
						// Both outcomes rerun the startup decision with the updated preferences
						// and records.
						fetchFirstDataIfNecessary();
					}

				}
			}
		}
	};

	/**
	 * show or hide the login buttons
	 * 
	 * @param visibility
	 */
	private void setButtonVisibility(boolean visibility) {
		// Also toggles the pager indicator, unlike hideAllButton, which leaves it unchanged.
		if(visibility) {
			showPagerIndicator(true);
			tvSkip.setVisibility(View.VISIBLE);
			bFacebook.setVisibility(View.VISIBLE);
			bEmail.setVisibility(View.VISIBLE);
			bGoogle.setVisibility(View.VISIBLE);
			tvSkip.setVisibility(View.VISIBLE);
		}
		else {
			showPagerIndicator(false);
			tvSkip.setVisibility(View.GONE);
			bFacebook.setVisibility(View.GONE);
			bEmail.setVisibility(View.GONE);
			bGoogle.setVisibility(View.GONE);
			tvSkip.setVisibility(View.GONE);
		}
		// Underlining the skip text needs resources, so it is done only while the fragment is
		// attached.
		if(getActivity() != null) {
			SpannableString content = new SpannableString(getResources().getString(R.string.tour));
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			tvSkip.setText(content);

		}

	}

	/**
	 * Hide all login buttons
	 */
	private void hideAllButton() {
		bFacebook.setVisibility(View.GONE);
		bEmail.setVisibility(View.GONE);
		bGoogle.setVisibility(View.GONE);
		tvSkip.setVisibility(View.GONE);
	}

	/**
	 * init screen
	 */
	private void initScreen() {
		// These views come from mView, so initScreen must run after mView is set.
		bFacebook = (Button) mView.findViewById(R.id.btnfblogin);
		bEmail = (Button) mView.findViewById(R.id.btnemaillogin);
		bGoogle = (Button) mView.findViewById(R.id.btngpluslogin);
		tvSkip = (TextView) mView.findViewById(R.id.btnskip);

		bFacebook.setOnClickListener(this);
		bEmail.setOnClickListener(this);
		tvSkip.setOnClickListener(this);
		bGoogle.setOnClickListener(this);

		// Fonts are loaded from app assets on each call; the missing files would make
		// createFromAsset fail.
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Bold.ttf");
		Typeface skipfont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");

		bFacebook.setTypeface(font);
		bEmail.setTypeface(font);
		bGoogle.setTypeface(font);
		tvSkip.setTypeface(skipfont);
		initMovingImage();
		// Returning users (account, logout, skip or email record) see the buttons at once; new
		// users see none until the session flow calls setButtonVisibility.
		if(IxverixAccount.getInstance(context).isHasAccount() || IxverixAccount.getInstance(context).isHasLogoutRecord() || IxverixAccount.getInstance(context).isHasSkipRecord() || IxverixAccount.getInstance(context).isHasEmail()) {
			setButtonVisibility(true);
		}
		else {
			hideAllButton();
		}

	}


	/**
	 * init moving image background effect
	 */
	private void initMovingImage() {

		// create fade in and fade out animations
		mFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		// Both fades report to this fragment's onAnimationEnd, but only the end of the fade-in
		// starts the next slide.
		Animation mFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		mFadeIn.setAnimationListener(this);
		mFadeOut.setAnimationListener(this);

		// get movingImageVews from layout
		mMovingImage1 = (MovingImageView) mView.findViewById(R.id.movingImageView1);
		mMovingImage2 = (MovingImageView) mView.findViewById(R.id.movingImageView2);

		// set moving images
		mMovingImage1.setMode(2);

		// set images
		mMovingImage1.setDrawable(getNextImageId());

		// When image 1 finishes panning, the flipper switches to child 1, which plays the fade
		// animations and then calls onAnimationEnd.
		mMovingImage1.setAnimationEndListener(new MovingImageView.AnimationEndListener() {
			public void onAnimationEnd(final MovingImageView view) {
				viewFlipper.setDisplayedChild(1);
			}
		});

		mMovingImage2.setAnimationEndListener(new MovingImageView.AnimationEndListener() {
			public void onAnimationEnd(final MovingImageView view) {
				viewFlipper.setDisplayedChild(0);
			}
		});
		// The listeners above read viewFlipper only when an animation ends, which happens after
		// this assignment.
		viewFlipper = (ViewFlipper) mView.findViewById(R.id.view_flipper);
		viewFlipper.setInAnimation(mFadeIn);
		viewFlipper.setOutAnimation(mFadeOut);

		// Image 1 starts with the first slide, while image 2 is preloaded with the second so the
		// first flip has a picture ready.
		mMovingImage1.startAnimation();
		mMovingImage2.setDrawable(getNextImageId());
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Example: after the fade-in to child 1, image 2 starts moving and image 1, now hidden, is
		// loaded with the next slide.
		if(animation.equals(mFadeIn)) {
			if(viewFlipper.getDisplayedChild() == 0) {
				mMovingImage1.startAnimation();
				mMovingImage2.setDrawable(getNextImageId());
			}
			else {
				mMovingImage2.startAnimation();
				mMovingImage1.setDrawable(getNextImageId());
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	/**
	 * get next images' id, wrapping around to the first one
	 */
	private int getNextImageId() {
		// Example with three slides: counter goes -1 to 0, 1, 2 (image1, image2, image3); the next
		// call reaches 3, resets to 0 and returns image1.
		int imageId;
		counter++;
		if(counter < mDrawableIds.length) {
			imageId = mDrawableIds[counter];
		}
		else {
			counter = 0;
			imageId = mDrawableIds[0];
		}
		return imageId;
	}

	@Override
	public void onClick(View v) {
		// The email button waits for a result from SignUpActivity, while the skip button opens the
		// host's intro pager.
		switch(v.getId()) {

		case R.id.btngpluslogin:
			signInWithGoogle();
			break;
		case R.id.btnfblogin:
			facebookLoginWithEmailPermission();
			break;
		case R.id.btnemaillogin:
			Intent mIntent = new Intent(context, SignUpActivity.class);
			startActivityForResult(mIntent, REQUEST_SIGNUP_ACTIVITY);
			break;
		case R.id.btnskip:
			((IntroActivity) context).showIntroScreenViewPager();
			break;

		}

	}

	/**
	 * The progress dialog is shown before Google authentication starts; when offline, an error
	 * dialog appears instead.
	 */
	private void signInWithGoogle() {
		if(Utils.checkInternet(context)) {
			showProgress(getString(R.string.dryncing));
			authenticationPresenter.doGoogleAuthentication(this);
		}else{
			Utils.displayErrorMessage(context, "The Internet connection appears to be offline.", "Network Error", null);
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// Dismisses the dialog if it is showing, so it is not left open after the fragment stops.
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Sign-up result codes: RESULT_SIGNUP_ACTIVITY only finishes the host, while 121 also
		// opens MyWinesActivity first.
		if(requestCode == REQUEST_SIGNUP_ACTIVITY && resultCode == SignUpActivity.RESULT_SIGNUP_ACTIVITY) {
			((Activity) context).finish();
		}

		if(requestCode == REQUEST_SIGNUP_ACTIVITY && resultCode == 121) {
			Intent myWinesIntent = new Intent(context, MyWinesActivity.class);
			startActivity(myWinesIntent);
			((Activity) context).finish();
		}
		// Every result is also passed to the authentication presenter, including results from the
		// Facebook and Google sign-in flows.
		authenticationPresenter.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			// Location counts as granted if either the fine or the coarse entry is granted; a
			// cancelled request gives empty arrays and shows the denied toast.
			case REQUEST_GPS_PERMISSION: {
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED))) {
					// Permission Granted
					LocationModel.getInstance(context, null).startUpdateLocation();
				}
				else {
					// Permission Denied
					Toast.makeText(getActivity(), R.string.location_denied, Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	}

	/**
	 * Login to TNb using facebook account.
	 * 
	 * @param fbmail
	 * @param facebook_id
	 */
	private void loginIxverixWithFacebook(String fbmail, String facebook_id, String access_token, String deviceId, String prod) {
		// The dialog is shown only while attached, because its message comes from resources.
		if(getActivity() != null) {
			mProgressDialog.setMessage(context.getResources().getString(R.string.dryncing));
			mProgressDialog.show();
		}
		// Facebook login payload, with the same device, product and version fields as the Google
		// one.
		JSONObject json = new JSONObject();
		try {
			json.put("device_id", deviceId);
			json.put("prod", prod);
			json.put("version", Utils.getDeviceVersion());
			json.put("facebook_id", facebook_id);
			json.put("access_token", access_token);
			json.put("facebook_emails", fbmail);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new IxverixApi();
	}

	/**
	 * Authentication runs on the hidden Facebook LoginButton from the layout, looked up on each
	 * click.
	 */
	private void facebookLoginWithEmailPermission() {
		Utils.log("Facebook button clicked");
		showProgress(getString(R.string.dryncing));
		authenticationPresenter.doFacebookAuthentication((LoginButton) getView().findViewById(R.id.b_facebook_login));
	}

	@Override
	public void onPause() {
		// Unregistered before super.onPause so no broadcast is handled while paused; onResume
		// registers it again.
		unRegisterReceiver();
		super.onPause();
	}

	@Override
	public void onResponseLoginSocialMedia() {
		showMainPage();
	}

	@Override
	public void onResponseAppSession(AppSessionBean currentSession) {
		hideProgress();
		if(currentSession == null || !IxverixAccount.getInstance(context).isHasAccount()) {
			setButtonVisibility(true);
			return;
		}
		UserBean currentUser = IxverixAccount.getInstance(context).getCurrentUser();
		if(currentUser != null && currentUser.get_id() != null && currentUser.get_id().length() > 0) {
			NanTracking nanTracking = new NanTracking();
			nanTracking.trackNanigansEvent(context.getApplicationContext(), currentUser.get_id(), "install", "main");
		}
		if(getActivity() != null && currentUser.getOpen_view() != null && currentUser.getOpen_view().length() == 0) {
			String lat = mIxverixPref.getClat();
			String longi = mIxverixPref.getClong();
			sessionPresenter.getSession();
		}
		else {
			hideAllButton();
			Intent mIntent = new Intent(getActivity(), MyWinesActivity.class);
			startActivity(mIntent);
			((Activity) context).finish();
		}
	}

	@Override
	public void onFailedCheckSession(String message) {
		super.onFailedCheckSession(message);
		hideProgress();
		setButtonVisibility(true);
	}

	@Override
	public void onResponseOrderSuccess(String orderId) {

	}

	@Override
	public void setOrders(List<Order> orders) {

	}

	@Override
	public void onResponsePurchasedWines() {

	}

	@Override
	public void onResponseOrderValidation(ResponseWLOrder order) {

	}

	@Override
	public void onResponseOrderValidationSuccess(ResponseWLOrder order) {

	}

	@Override
	public void onResponsePaymentToken() {

	}

	@Override
	public void setStates(List<State> states) {

	}
}
