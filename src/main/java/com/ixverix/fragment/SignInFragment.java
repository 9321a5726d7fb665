/*
 * Runs the email and password sign-in screen inside SignUpActivity, which the code casts its host
 * to, and also offers Facebook, Google and password-reset actions. Typed input is checked by
 * validation and sent through authenticationPresenter with a progress indicator shown. Results
 * come back two ways: presenter callbacks (onResponseSignIn, onResponseForgotPassword,
 * onResponseLoginSocialMedia) and a BroadcastReceiver that tells four response actions apart. A
 * successful login stores the user in UserDbUtils, IxverixAccount and IxverixPref, then finishes
 * the host activity. It either opens MyWinesActivity or, when the launching intent's "from" extra
 * is "wine_details", returns a result to the caller.
 */
package com.ixverix.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixverix.activity.MyWinesActivity;
import com.ixverix.activity.SignUpActivity;
import com.ixverix.bean.AppAddress;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.UserBean;
import com.ixverix.database.AppAddressDBUtils;
import com.ixverix.database.StateDBUtils;
import com.ixverix.database.UserDbUtils;
import com.ixverix.preference.IxverixPref;
import com.ixverix.services.response.Resp;
import com.ixverix.services.utils.IxverixApi;
import com.ixverix.tnb.R;
import com.ixverix.utilities.CallBackListener;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.NanTracking;
import com.ixverix.utilities.Utils;
import com.facebook.login.widget.LoginButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the clicks itself; onClick sends each of the four buttons wired in initScreen to its
 * action.
 */
public class SignInFragment extends BaseAuthFragment implements View.OnClickListener {
	private EditText mEmailId;
	private EditText mPassword;
	/**
	 * Preference store for the user id, guest flag and skip-record flag, created in
	 * onActivityCreated.
	 */
	private IxverixPref mIxverixPref;
	/**
	 * Facebook widget found in the layout and handed to the presenter, which runs the Facebook
	 * login through it.
	 */
	private LoginButton bFacebookLogin;
	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	public static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * Host activity as a Context, set in onActivityCreated; every method that reads resources or
	 * shows dialogs needs it set first.
	 */
	private Context mContext;
	/**
	 * Shared progress dialog, created in onActivityCreated so that later show() and isShowing()
	 * calls have an object to use.
	 */
	private IxverixAppDialog progressDialog;
	private Button mBtnSignIn;
	private View mView;
	/**
	 * Same host typed as SignUpActivity, for the Google sign-in call; it is null until
	 * onActivityCreated runs.
	 */
	private SignUpActivity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.f_signin, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView() is non-null here because onCreateView has already returned the inflated
		// layout.
		bFacebookLogin =   (LoginButton) getView().findViewById(R.id.b_facebook_login);

		mContext = getActivity();
		// The cast throws ClassCastException if the fragment is hosted by any activity other than
		// SignUpActivity.
		mActivity = (SignUpActivity) getActivity();
		// These four actions are the only ones the receiver's onReceive checks; an intent with any
		// other action matches no branch.
		intentFilter.addAction("com.ixverix.webservices.rspLogIn");
		intentFilter.addAction("com.ixverix.webservices.rsqfbLogIn");
		intentFilter.addAction("com.ixverix.webservices.rsqforgotpass");
		intentFilter.addAction("com.ixverix.webservices.rsqgpLogIn");

		registerReceiver();
		mIxverixPref = new IxverixPref(mContext);
		mView = getView();
		// Creating the dialog and dismissing it at once leaves progressDialog non-null but hidden,
		// ready for the request helpers and the receiver.
		showProgess();
		progressDialog.dismiss();
		// Must come after mView is set, because initScreen looks up every widget through mView.
		initScreen();
	}

	private void initScreen() {
		mBtnSignIn = (Button) mView.findViewById(R.id.btnsignin);
		Button mBtnFbLogin = (Button) mView.findViewById(R.id.btnfbsignin);
		Button mBtnGoogleLogin = (Button) mView.findViewById(R.id.btngooglesignin);
		// The sign-in button starts disabled; mTextEditorWatcher enables it once both fields hold
		// non-blank text.
		mBtnSignIn.setEnabled(false);
		mEmailId = (EditText) mView.findViewById(R.id.edtmail);
		mPassword = (EditText) mView.findViewById(R.id.edtpwd);
		Button mForgotPwd = (Button) mView.findViewById(R.id.textforgotpwd);

		mBtnSignIn.setOnClickListener(this);
		mBtnFbLogin.setOnClickListener(this);
		mForgotPwd.setOnClickListener(this);
		mBtnGoogleLogin.setOnClickListener(this);
		// One watcher serves both fields because it rereads both on every change, whichever field
		// was edited.
		mPassword.addTextChangedListener(mTextEditorWatcher);
		mEmailId.addTextChangedListener(mTextEditorWatcher);
		mPassword.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A hardware Enter key arrives with a KeyEvent, while the soft keyboard's Done
				// action may arrive with a null event, so either one triggers sign-in.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
					String mail = mEmailId.getText().toString().trim();
					String pwd = mPassword.getText().toString().trim();
					if (Utils.checkInternet(mContext)) {
						// Empty fields here only close the keyboard, without the dialogs that
						// validation would show, so this path can only show validation's
						// invalid-email dialog.
						if (mail.length() == 0 && pwd.length() == 0) {
							Utils.hideKeyBoard(mPassword, mContext);
						} else if (mail.length() == 0) {
							Utils.hideKeyBoard(mPassword, mContext);
						} else if (pwd.length() == 0) {
							Utils.hideKeyBoard(mPassword, mContext);
						} else if (validation(mail, pwd)) {
							showProgress(getString(R.string.dryncing));
							authenticationPresenter.signIn(mail, pwd);
							Utils.hideKeyBoard(mPassword, mContext);
						}
					} else {
						Toast.makeText(mContext, mContext.getResources().getString(R.string.netcheck_msg), Toast.LENGTH_SHORT).show();
					}
				}
				// Returning false leaves the keyboard's default action handling in place.
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textforgotpwd:
			forGotPassword();
			break;
		case R.id.btnsignin:
			LogIn();
			break;
		case R.id.btnfbsignin:
			facebookLoginWithEmailPermission();
			break;
		case R.id.btngooglesignin:
			// mActivity is null until onActivityCreated runs, so a click before then does nothing.
			if (mActivity != null) {
				mActivity.signInWithGplus();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sign-in from the button; it reads and trims both fields each time it runs, so a retry uses
	 * whatever is typed at that moment.
	 */
	private void LogIn() {
		String mail = mEmailId.getText().toString().trim();
		String pwd = mPassword.getText().toString().trim();
		if (Utils.checkInternet(mContext)) {
			if (validation(mail, pwd)) {
				showProgress(getString(R.string.dryncing));
				authenticationPresenter.signIn(mail, pwd);
				Utils.hideKeyBoard(mPassword, mContext);
			}
		} else {
			// When offline, an error dialog is shown whose callback calls LogIn again, which
			// repeats the network check.
			Utils.displayErrorMessage(getActivity(), mContext.getResources().getString(R.string.netcheck_msg), "Network Error", new CallBackListener() {
				@Override
				public void callBack() {
					LogIn();
				}
			});
		}
	}

	/**
	 * Sends a reset request for the typed email only; the password field is ignored.
	 */
	private void forGotPassword() {
		String mail = mEmailId.getText().toString().trim();
		// getText().toString() never returns null, so only the emptiness and format checks decide
		// the branch.
		if ((mail != null) && (mail.length() == 0)) {
			if (getActivity() != null && !getActivity().isFinishing()) {
				DialogFragment newFragment = IxverixDialogFragment.newInstance(mContext.getResources().getString(R.string.entermail), "Invalid Email", 3, mContext);
				newFragment.show(getFragmentManager(), "dialog");
			}
		} else if (mail != null && mail.length() > 0 && !Utils.isValidEmail(mail)) {
			if (getActivity() != null && !getActivity().isFinishing()) {
				DialogFragment newFragment = IxverixDialogFragment.newInstance(mContext.getResources().getString(R.string.invalidmail), "Invalid Email", 3, mContext);
				newFragment.show(getFragmentManager(), "dialog");
			}
		} else {
			// Only reached with a non-empty email that Utils.isValidEmail accepts.
			Utils.becons("ForgotPassword");
			showProgress(getString(R.string.dryncing));
			authenticationPresenter.forgotPassword(mail);
		}
	}

	/**
	 * Shows the progress dialog and builds a JSON body whose only key is "email".
	 */
	private void doRequestForgotPassword(String mail) {
		progressDialog.show();
		JSONObject object = new JSONObject();
		try {
			object.put("email", mail);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new IxverixApi();
	}

	/**
	 * Checks run in a fixed order and the first failure shows its dialog and returns false. For
	 * example, mail "" and pwd "x" give the enter-email dialog. If the activity is finishing, a
	 * failure returns false without any dialog.
	 */
	private boolean validation(String mail, String pwd) {
		boolean valid = false;
		if ((mail.length() == 0) && (pwd.length() == 0)) {
			if (getActivity() != null && !getActivity().isFinishing()) {
				DialogFragment newFragment = IxverixDialogFragment.newInstance(mContext.getResources().getString(R.string.entermailandpass), "", 2, mContext);
				newFragment.show(getFragmentManager(), "dialog");
			}
		} else if (mail.length() == 0) {
			if (getActivity() != null && !getActivity().isFinishing()) {
				DialogFragment newFragment = IxverixDialogFragment.newInstance(mContext.getResources().getString(R.string.entermail), "", 3, mContext);
				newFragment.show(getFragmentManager(), "dialog");
			}
		} else if (pwd.length() == 0) {
			if (getActivity() != null && !getActivity().isFinishing()) {
				DialogFragment newFragment = IxverixDialogFragment.newInstance(mContext.getResources().getString(R.string.enterpass), "", 4, mContext);
				newFragment.show(getFragmentManager(), "dialog");
			}
		} else if (!Utils.isValidEmail(mail)) {
			if (getActivity() != null && !getActivity().isFinishing()) {
				DialogFragment newFragment = IxverixDialogFragment.newInstance(mContext.getResources().getString(R.string.invalidmail), "Login Failed", 5, mContext);
				newFragment.show(getFragmentManager(), "dialog");
			}
		} else {
			valid = true;
		}
		return valid;
	}

	/**
	 * Nests the credentials under "session", giving
	 * {"session":{"email":...,"password":...},"device_id":...,"prod":"tnb","version":...}.
	 */
	private void doReqLogin(String email, String pwd, String deviceId) {
		progressDialog.show();
		JSONObject json = new JSONObject();
		JSONObject sessionjson = new JSONObject();
		try {
			sessionjson.put("email", email);
			sessionjson.put("password", pwd);
			json.put("session", sessionjson);
			json.put("device_id", deviceId);
			json.put("prod", "tnb");
			json.put("version", Utils.getDeviceVersion());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new IxverixApi();
	}

	/**
	 * Collects prod, device id and version as form pairs, then asks sessionPresenter for the
	 * profile.
	 */
	private void doReqProfile() {
		List<NameValuePair> params = new LinkedList<>();
		params.add(new BasicNameValuePair("prod", "tnb"));
		params.add(new BasicNameValuePair("device_id", Utils.deviceId(mContext)));
		params.add(new BasicNameValuePair("version", "" + Utils.getDeviceVersion()));
		new IxverixApi();
		sessionPresenter.getProfile();
	}

	private void registerReceiver() {
	}

	private void unRegisterReceiver() {
	}

	/**
	 * Used after Google and social-media logins. It records an install event when the current
	 * account has a non-empty id, then opens MyWinesActivity with FLAG_ACTIVITY_CLEAR_TOP, which
	 * removes any activities stacked above an existing instance of it.
	 */
	private void showMainPage() {
		UserBean currentUser = IxverixAccount.getInstance(getActivity()).getCurrentUser();
		if(currentUser!=null&&currentUser.get_id()!=null&&currentUser.get_id().length()>0){
			NanTracking nanTracking= new NanTracking();
			nanTracking.trackNanigansEvent(getActivity().getApplicationContext(), currentUser.get_id(), "install", "main");
		}
		Intent myWinesIntent = new Intent(mContext, MyWinesActivity.class);
		myWinesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myWinesIntent);
		// The result is set before finish() so that SignUpActivity's caller receives
		// RESULT_SIGNUP_ACTIVITY.
		getActivity().setResult(SignUpActivity.RESULT_SIGNUP_ACTIVITY);
		((SignUpActivity) mContext).finish();
	}

	/**
	 * A user counts as logged in only when it has a non-empty id; otherwise the error message
	 * decides which dialog appears.
	 */
	private void saveUserData(UserBean userData) {
		if (userData != null && (userData.get_id() != null) && (userData.get_id().length() != 0)) {
			try {
				UserDbUtils userDB = new UserDbUtils(mContext);
				userDB.saveUser(userData);
			} catch (Exception e) {
				e.printStackTrace();
			}
			IxverixAccount.getInstance(mContext).saveUserInfo(userData);
			mIxverixPref.setUserId(userData.get_id());
			// An email/password login clears the guest flag. The Facebook branch of the receiver
			// and actiVationAlertForEmail set it to true instead.
			mIxverixPref.setIsGuest(false);
			
			
			UserBean currentUser = IxverixAccount.getInstance(getActivity()).getCurrentUser();
			if(currentUser!=null&&currentUser.get_id()!=null&&currentUser.get_id().length()>0){
				NanTracking nanTracking= new NanTracking();
				nanTracking.trackNanigansEvent(getActivity().getApplicationContext(), currentUser.get_id(), "install", "main");
			}
			
			
			String from = getActivity().getIntent().getStringExtra("from");
			// When the login was launched from wine details, the activity returns
			// RESULT_LOGIN_FROM_WINE_DETAILS to its caller instead of opening MyWinesActivity.
			if (from != null && from.equals("wine_details")) {
				getActivity().setResult(SignUpActivity.RESULT_LOGIN_FROM_WINE_DETAILS);
				getActivity().finish();
			} else {
				Intent myWinesIntent = new Intent(mContext, MyWinesActivity.class);
				startActivity(myWinesIntent);
				getActivity().setResult(SignUpActivity.RESULT_SIGNUP_ACTIVITY);
				((SignUpActivity) mContext).finish();
			}
		} else {
			// The activation message is matched ignoring case and shown as the server sent it,
			// with a period added. Any other non-null error shows the generic invalid email or
			// password text, and a null error shows nothing.
			if ("Please activate your account first".equalsIgnoreCase(userData.getErrormsg())) {
				if (getActivity() != null && !getActivity().isFinishing()) {
					DialogFragment newFragment = IxverixDialogFragment.newInstance(userData.getErrormsg() + ".", "Login Failed", 2, mContext);
					newFragment.show(getFragmentManager(), "dialog");
				}
			} else if (userData.getErrormsg() != null) {
				if (getActivity() != null && !getActivity().isFinishing()) {
					DialogFragment newFragment = IxverixDialogFragment.newInstance(mContext.getResources().getString(R.string.invalidmailorpass), "Login Failed", 2, mContext);
					newFragment.show(getFragmentManager(), "dialog");
				}
			}
		}
	}

	/**
	 * 
	 * Text Watcher for edittext
	 */
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			String mail = mEmailId.getText().toString().trim();
			String pwd = mPassword.getText().toString().trim();
			if (mail != null && mail.length() != 0 && (pwd != null) && (pwd.length() != 0)) {
				mBtnSignIn.setEnabled(true);
				mBtnSignIn.setBackgroundResource(R.drawable.signinbgactive);
			} else {
				mBtnSignIn.setEnabled(false);
				mBtnSignIn.setBackgroundResource(R.drawable.signinbginactive);
			}
		}
	};

	private boolean isReceiverRegistered = false;
	/**
	 * Created empty when the fragment is constructed; onActivityCreated adds the response actions
	 * to it.
	 */
	private IntentFilter intentFilter = new IntentFilter();
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Whichever action arrives, the fragment's dialog and the host's progress dialog are
			// both dismissed first, so a finished request never leaves a spinner on screen.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if(mContext != null){
				if(mContext instanceof SignUpActivity){
					((SignUpActivity) mContext).dismissProgressDialog();
				}
			}
			if (intent.getAction().equals("com.ixverix.webservices.rspLogIn")) {
				Utils.becons("SignInSuccess");
				Bundle bundle = intent.getBundleExtra("data");
				UserBean responseUser = (UserBean) bundle.getSerializable("response");
				// Utils.isError is given a callback that repeats LogIn, which reads the fields
				// again, and the success branch runs only when it returns false.
				if (!Utils.isError(mContext, bundle, new CallBackListener() {
					public void callBack() {
						LogIn();
					}
				})) {
					UserBean user = (UserBean) bundle.getSerializable("response");
					String needActivation = user.getActivation();
					String ok = user.getOk();
					// An account that still needs activation gets the check-your-email dialog, yet
					// the profile request and saveUserData below still run.
					if (ok.equals("1") && (needActivation != null) && (needActivation.equals("1"))) {
						actiVationAlertForEmail(user.getEmail(), user);
					}
					doReqProfile();
					IxverixAccount.getInstance(getActivity()).setIsHasSkipRecord(true);
					saveUserData(user);
				}
			} else if (intent.getAction().equals("com.ixverix.webservices.rsqfbLogIn")) {
				Bundle bundle = intent.getBundleExtra("data");
				UserBean fbuser = (UserBean) bundle.getSerializable("response");
				if (!Utils.isError(mContext, bundle, new CallBackListener() {
					public void callBack() {
						facebookLoginWithEmailPermission();
					}
				})) {
					// A Facebook login marks the user as a guest with the skip-record flag set,
					// unlike the email path, which clears the guest flag.
					mIxverixPref.setUserId(fbuser.get_id());
					mIxverixPref.setIsGuest(true);
					mIxverixPref.setHasSkipRecord(true);
					if (fbuser != null && (fbuser.get_id().length() != 0)) {
						try {
							UserDbUtils userDB = new UserDbUtils(mContext);
							userDB.saveUser(fbuser);
							// The profile's shipping fields are copied into the local address
							// store together with the user record.
							updateUserToShippingAddress(fbuser);
							IxverixAccount.getInstance(getActivity()).setIsHasSkipRecord(true);
							IxverixAccount.getInstance(mContext).enableFacebookAutoShare();
						} catch (Exception e) {
							e.printStackTrace();
						}
						UserBean currentUser = IxverixAccount.getInstance(getActivity()).getCurrentUser();
						if(currentUser!=null&&currentUser.get_id()!=null&&currentUser.get_id().length()>0){
							NanTracking nanTracking= new NanTracking();
							nanTracking.trackNanigansEvent(getActivity().getApplicationContext(), currentUser.get_id(), "install", "main");
						}
						String from = getActivity().getIntent().getStringExtra("from");
						if (from != null && from.equals("wine_details")) {
							getActivity().setResult(SignUpActivity.RESULT_LOGIN_FROM_WINE_DETAILS);
							getActivity().finish();
						} else {
							Intent myWinesIntent = new Intent(mContext, MyWinesActivity.class);
							startActivity(myWinesIntent);
							getActivity().setResult(SignUpActivity.RESULT_SIGNUP_ACTIVITY);
							((SignUpActivity) mContext).finish();
						}
					}
				}
			} else if (intent.getAction().equals("com.ixverix.webservices.rsqforgotpass")) {
				Bundle bundle = intent.getBundleExtra("data");
				String forgotpass = (String) bundle.getSerializable("response");
				if (!Utils.isError(mContext, bundle, new CallBackListener() {
					public void callBack() {
						forGotPassword();
					}
				})) {
					// The response is compared as the text "true"; any other value shows the
					// incorrect-email dialog.
					if (forgotpass.equals("true")) {
						if (getActivity() != null && !getActivity().isFinishing()) {
							DialogFragment newFragment = IxverixDialogFragment.newInstance("Email Sent", "", 1001, mContext);
							newFragment.show(getFragmentManager(), "dialog");
						}
					} else {
						if (getActivity() != null && !getActivity().isFinishing()) {
							DialogFragment newFragment = IxverixDialogFragment.newInstance("Incorrect Email", "", 1002, mContext);
							newFragment.show(getFragmentManager(), "dialog");
						}
					}
				}
			} else if (intent.getAction().equals("com.ixverix.webservices.rsqgpLogIn")) {
				// The Google branch saves the user and goes straight to showMainPage, with no
				// Utils.isError check.
				Bundle bundle = intent.getBundleExtra("data");
				UserBean user = (UserBean) bundle.getSerializable("response");
				try {
					UserDbUtils userDB = new UserDbUtils(mContext);
					userDB.saveUser(user);
				} catch (Exception e) {
					e.printStackTrace();
				}
				IxverixAccount.getInstance(mContext).setIsHasSkipRecord(true);
				Utils.becons("SignInViaGooglePlusSuccess");
				showMainPage();
			}
		}
	};

	
	

	
	/**
	 * Facebook permission names: email, location and birthday.
	 */
	final List<String> newPermissionsRequest = new ArrayList<>
            (Arrays.asList("email", "user_location", "user_birthday"));
	
	/**
	 * The presenter drives the Facebook flow through the layout's LoginButton; the result arrives
	 * through onResponseLoginSocialMedia or the Facebook response action.
	 */
	private void facebookLoginWithEmailPermission() {
		authenticationPresenter.doFacebookAuthentication(bFacebookLogin);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with unRegisterReceiver in onPause, so registration follows the fragment's
		// resumed lifetime.
		registerReceiver();
	}

	@Override
	public void onPause() {
		unRegisterReceiver();
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Builds the Facebook login body from the device id, product, app version, Facebook id, access
	 * token and email.
	 */
	private void loginIxverixWithFacebook(String fbmail, String facebook_id, String access_token, String deviceId, String prod) {
		progressDialog.show();
		JSONObject json = new JSONObject();
		try {
			json.put("device_id", deviceId);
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Stores the user id and marks the user as a guest, then shows a dialog whose message places
	 * the email between two string resources.
	 */
	private void actiVationAlertForEmail(String email, UserBean mUserData) {
		mIxverixPref.setUserId(mUserData.get_id());
		mIxverixPref.setIsGuest(true);
		if (getActivity() != null && !getActivity().isFinishing()) {
			DialogFragment newFragment = IxverixDialogFragment.newInstance(mContext.getResources().getString(R.string.emailsendbefore) + " " + email + " " + mContext.getResources().getString(R.string.emailsendafter), "Check your email", 1000, mContext);
			newFragment.show(getFragmentManager(), "dialog");
		}
	}

	
	private void showProgess() {
		// this is passed as the final argument to IxverixAppDialog.show; touches outside the
		// dialog are kept from closing it.
		progressDialog = IxverixAppDialog.show(getActivity(), mContext.getResources().getString(R.string.dryncing), true, false, this);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	public void onCancel(DialogInterface dialog) {
		dialog.cancel();
	}

	/**
	 * Copies the user's shipping fields into an AppAddress of type "shipping". The state name is
	 * looked up from the state code, and the phone number comes from the general phone field.
	 */
	private void updateUserToShippingAddress(UserBean userBean) {
		if (userBean != null) {
			AppAddress appAddress = new AppAddress();
			appAddress.setAddressType("shipping");
			appAddress.setCityStr(userBean.getShipping_city());
			appAddress.setEmailId(userBean.getShipping_email());
			appAddress.setFirstNameStr(userBean.getShipping_full_name());
			appAddress.setPhoneNo(userBean.getPhone_number());
			appAddress.setCodeStateStr(userBean.getShipping_state());
			appAddress.setStateStr(StateDBUtils.getStateName(mContext, appAddress.getCodeStateStr()));
			appAddress.setStreetAddress1Str(userBean.getShipping_street());
			appAddress.setZipCodeStr(userBean.getShipping_zipcode());
			AppAddressDBUtils.saveAddress(mContext, appAddress);
		}
	}

	/**
	 * Entry point for the Google account details; without a connection it shows a toast and sends
	 * nothing.
	 */
	public void googleAccountBinding(String accountName, String id, String accessToken) {
		if (Utils.checkInternet(getContext())) {
			loginIxverixWithGoogle(accountName, id, accessToken, Utils.deviceId(getContext()), "tnb");
		} else {
			showToast(R.string.netcheck_msg);
		}
	}

	/**
	 * Builds the Google login body from the device id, product, app version, Google id, access
	 * token and email.
	 */
	private void loginIxverixWithGoogle(String googleAccountEmail, String gplusId, String accessToken, String deviceId, String tnb) {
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
	 * Presenter counterpart of the receiver's login branch. With no data, the first server error
	 * is shown in a dialog, or a generic error if the activity is gone. If there is no data and no
	 * errors, only the progress is hidden.
	 */
	@Override
	public void onResponseSignIn(Resp<UserBean> response) {
		hideProgress();
		if (response.getData() == null) {
			if (response.getErrors() != null && response.getErrors().size() > 0) {
				if (getActivity() != null && !getActivity().isFinishing()) {
					DialogFragment newFragment = IxverixDialogFragment.newInstance(response.getErrors().get(0), "Login Failed", 2, mContext);
					newFragment.show(getFragmentManager(), "dialog");
				} else {
					showError(getString(R.string.common_error_msg));
				}
			}
		} else {
			String needActivation = response.getData().getActivation();
			if (response.getOk().equals("1") && (needActivation != null) && (needActivation.equals("1"))) {
				actiVationAlertForEmail(response.getData().getEmail(), response.getData());
			}
			doReqProfile();
			IxverixAccount.getInstance(getActivity()).setIsHasSkipRecord(true);
			saveUserData(response.getData());
		}
	}

	/**
	 * Shows the presenter's message unchanged, with none of the receiver's true/false handling.
	 */
	@Override
	public void onResponseForgotPassword(String message) {
		showMessage(message);
	}

	/**
	 * Goes straight to showMainPage, which tracks and navigates but does not call saveUserData.
	 */
	@Override
	public void onResponseLoginSocialMedia() {
		showMainPage();
	}
}
