/*
 * Handles e-mail sign-up, plus Facebook and Google sign-in, inside the host SignUpActivity. Three
 * text fields drive a shared watcher that enables the sign-up button only when all of them are
 * filled. signUp() checks connectivity and validation before handing the credentials to the
 * inherited authenticationPresenter. Results come back either through the
 * onResponseSignUp/onResponseLoginSocialMedia callbacks or through the broadcast receiver keyed by
 * three action strings. Both paths store the user locally and then either show an activation
 * dialog or set a result and finish the host activity. mContext, mView and the field references
 * are set in onActivityCreated and initScreen, and every later method depends on them.
 */
package com.ixverix.fragment;

import android.app.AlertDialog;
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
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.UserBean;
import com.ixverix.database.UserDbUtils;
import com.ixverix.preference.IxverixPref;
import com.ixverix.services.utils.IxverixApi;
import com.ixverix.tnb.R;
import com.ixverix.utilities.CallBackListener;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.NanTracking;
import com.ixverix.utilities.Utils;
import com.facebook.login.widget.LoginButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * authenticationPresenter, showProgress, hideProgress, showError and showToast are not declared
 * here, so they come from BaseAuthFragment; onResponseSignUp and onResponseLoginSocialMedia
 * override callbacks from that hierarchy.
 */
@SuppressWarnings("deprecation")
public class SignUpFragment extends BaseAuthFragment implements View.OnClickListener {

    /**
     * Holds the host activity; several places cast it to SignUpActivity, so the fragment must be
     * hosted there.
     */
    private Context mContext;
    private View mView;
    private EditText mEmailId;
    private EditText mPassword;
    private EditText mUserName;
    private Button mBtnSignUp;
    private IxverixPref mIxverixPref;
    private boolean isReceiverRegistered;
    private LoginButton bFacebookButton;
    /**
     * dismissProgressDialog checks this for null before touching it.
     */
    private IxverixAppDialog progressDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return (inflater.inflate(R.layout.f_signup, container, false));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        this.bFacebookButton = (LoginButton) getView().findViewById(R.id.b_facebook_login);
        this.mContext = getActivity();
        // This cast throws ClassCastException if the fragment is placed in any activity other than
        // SignUpActivity.
        SignUpActivity activity = (SignUpActivity) getActivity();
        // These three actions are exactly the ones the receiver's onReceive branches on: e-mail
        // sign-up, Facebook sign-up and Google login responses.
        intentFilter.addAction("com.ixverix.webservices.rspsignup");
        intentFilter.addAction("com.ixverix.webservices.rsqfbsignup");
        intentFilter.addAction("com.ixverix.webservices.rsqgpLogIn");
        registerReceiver();
        mIxverixPref = new IxverixPref(mContext);
        // mView must be assigned before initScreen, which looks up every widget through it.
        mView = getView();
        initScreen();
    }


    /**
     * Finds the widgets, starts the sign-up button disabled and attaches one watcher to all three
     * fields, so an edit to any field re-evaluates the button state.
     */
    private void initScreen() {
        mBtnSignUp = (Button) mView.findViewById(R.id.btnsignup);
        Button mBtnFbLogin = (Button) mView.findViewById(R.id.btnfbsignin);
        Button mBtnGoogleLogin = (Button) mView.findViewById(R.id.btngooglesignin);
        mBtnSignUp.setEnabled(false);
        mEmailId = (EditText) mView.findViewById(R.id.edtmail);
        mPassword = (EditText) mView.findViewById(R.id.edtpwd);
        mUserName = (EditText) mView.findViewById(R.id.edtuname);
        mPassword.addTextChangedListener(mTextEditorWatcher);
        mEmailId.addTextChangedListener(mTextEditorWatcher);
        mUserName.addTextChangedListener(mTextEditorWatcher);
        mBtnSignUp.setOnClickListener(this);
        mBtnFbLogin.setOnClickListener(this);
        mBtnGoogleLogin.setOnClickListener(this);

        // Lets the keyboard submit the form from the password field, which the layout presents as
        // the last input.
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // A non-null event means a hardware Enter key; IME_ACTION_DONE covers the soft
                // keyboard's Done key.
                if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    String mail = mEmailId.getText().toString().trim();
                    String pwd = mPassword.getText().toString().trim();
                    String uName = mUserName.getText().toString().trim();

                    if (Utils.checkInternet(mContext)) {
                        // Empty fields only hide the keyboard here, with no dialog. validation()
                        // is reached only when e-mail, password and user name are all non-empty,
                        // matching the button state.
                        if ((mail.length() == 0) && (pwd.length() == 0)) {
                            Utils.hideKeyBoard(mPassword, mContext);

                        } else if (mail.length() == 0) {
                            Utils.hideKeyBoard(mPassword, mContext);

                        } else if (pwd.length() == 0) {
                            Utils.hideKeyBoard(mPassword, mContext);

                        } else if (uName.length() == 0) {
                            Utils.hideKeyBoard(mPassword, mContext);

                        } else {
                            // Once validation passes, signUp() re-reads the fields and runs
                            // validation again before calling the presenter.
                            if (validation(mail, pwd)) {
                                signUp();
                                Utils.hideKeyBoard(mPassword, mContext);
                            }
                        }
                    } else {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.netcheck_msg), Toast.LENGTH_SHORT).show();
                    }

                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // for Done still runs.
                return false;
            }
        });

    }

    @Override
    public void onClick(View mView) {
        // Dispatches on the clicked view's id; each of the three buttons registered in initScreen
        // has its own case.
        switch (mView.getId()) {
            case R.id.btnsignup:
                signUp();
                break;

            case R.id.btnfbsignin:
                facebookLoginWithEmailPermission();
                break;

            case R.id.btngooglesignin:
                // Passes the fragment itself so the presenter can drive the Google flow from this
                // fragment.
                authenticationPresenter.doGoogleAuthentication(this);
                break;
        }
    }

    /**
     * Reads and trims all three fields fresh on each call, so a retry picks up whatever the user
     * has typed since.
     */
    private void signUp() {
        String mail = mEmailId.getText().toString().trim();
        String pwd = mPassword.getText().toString().trim();
        String uName = mUserName.getText().toString().trim();

        // When offline, the error dialog's callback calls signUp again, which repeats the
        // connectivity check until it passes or the user stops.
        if( Utils.checkInternet(mContext) ) {
            if (validation(mail, pwd)) {
                // The progress indicator shown here is hidden by hideProgress at the start of
                // onResponseSignUp.
                showProgress(getString(R.string.dryncing));
                authenticationPresenter.signUp(mail,pwd,uName);
                Utils.hideKeyBoard(mPassword, mContext);
            }
        }else{
            Utils.displayErrorMessage(getActivity(), mContext.getResources().getString(R.string.netcheck_msg), "Network Error", new CallBackListener() {
                @Override
                public void callBack() {
                    signUp();
                }
            });
        }
    }


    /*
     * Validation before doing Network Transaction to checking whether, Edit_Text's are entered Empty or not
     */
    private boolean validation(String mail, String pwd) {
        boolean retvalue = false;
        if ((mail.length() == 0) && (pwd.length() == 0)) {
            if (getActivity() != null) {
                if (getActivity().isFinishing()) {
                } else {
                    DialogFragment newFragment = IxverixDialogFragment.newInstance(mContext.getResources().getString(R.string.entermailandpass), "Try Again", 4, mContext);
                    newFragment.show(getFragmentManager(), "dialog");
                }
            }
        } else if (mail.length() == 0) {
            if (getActivity() != null) {
                if (getActivity().isFinishing()) {
                } else {
                    DialogFragment newFragment = IxverixDialogFragment.newInstance(mContext.getResources().getString(R.string.entermail), "Try Again", 4, mContext);
                    newFragment.show(getFragmentManager(), "dialog");
                }
            }
        } else if (pwd.length() == 0) {
            if (getActivity() != null) {
                if (getActivity().isFinishing()) {
                } else {
                    DialogFragment newFragment = IxverixDialogFragment.newInstance(mContext.getResources().getString(R.string.enterpass), "Try Again", 4, mContext);
                    newFragment.show(getFragmentManager(), "dialog");
                }
            }
        } else if (Utils.isValidEmail(mail) == false) {
            if (getActivity() != null) {
                if (getActivity().isFinishing()) {
                } else {
                    DialogFragment newFragment = IxverixDialogFragment.newInstance(mContext.getResources().getString(R.string.invalidmailinsignup), "Try Again", 5, mContext);
                    newFragment.show(getFragmentManager(), "dialog");
                }
            }
        } else if (pwd.length() < 6) {
            // The length test is on the trimmed password, so "  abc123  " counts as 6 characters
            // and passes.
            if (getActivity() != null) {
                if (getActivity().isFinishing()) {
                } else {
                    DialogFragment newFragment = IxverixDialogFragment.newInstance(mContext.getResources().getString(R.string.passvalid), "Try Again", 4, mContext);
                    newFragment.show(getFragmentManager(), "dialog");
                }
            }
        } else {
            retvalue = true;
        }

        return retvalue;
    }

    private final TextWatcher mTextEditorWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Ignores which field changed and re-reads all three, enabling the button only when
        // e-mail, password and user name are each non-empty after trimming; for example mail "x",
        // password "", name "y" keeps it disabled with the inactive background.
        public void afterTextChanged(Editable s) {
            String mail = mEmailId.getText().toString().trim();
            String pwd = mPassword.getText().toString().trim();
            String uName = mUserName.getText().toString().trim();

            if ((mail == null) || (mail.length() == 0) || (pwd == null) || (!(pwd.length() != 0 & uName.length() != 0))) {
                mBtnSignUp.setEnabled(false);
                mBtnSignUp.setBackgroundResource(R.drawable.signinbginactive);

            } else {

                mBtnSignUp.setEnabled(true);
                mBtnSignUp.setBackgroundResource(R.drawable.signinbgactive);
            }

        }
    };

    /**
     * Field initializers run at construction, so this filter exists before onActivityCreated adds
     * its actions.
     */
    private IntentFilter intentFilter = new IntentFilter();

    /**
     * Whichever action arrives, both the fragment's and the host activity's progress dialogs are
     * dismissed first so neither stays on screen.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            dismissProgressDialog();
            if(mContext!=null){
                if(mContext instanceof SignUpActivity){
                    ((SignUpActivity)mContext).dismissProgressDialog();
                }
            }

            if (intent.getAction().equals("com.ixverix.webservices.rspsignup")) {
                // Each response carries a Bundle under "data" whose "response" entry is the
                // deserialized UserBean.
                Bundle b = intent.getBundleExtra("data");

                // Utils.isError returns false when the bundle holds a usable response; its
                // callback retries signUp().
                if( Utils.isError(mContext, b, new CallBackListener() {
                    @Override
                    public void callBack() {
                        signUp();
                    }
                }) == false ) {

                    UserBean user = (UserBean) b.getSerializable("response");

                    String needActivation = user.getActivation();
                    String ok = user.getOk();

                    // An ok value of "1" marks a successful sign-up; anything else falls through
                    // to the error-message handling.
                    if (ok.equals("1")) {

                        // A failure writing to the local database is only logged, so the account
                        // info is still saved and the flow continues.
                        try {
                            UserDbUtils userDB = new UserDbUtils(mContext);
                            userDB.saveUser(user);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        IxverixAccount.getInstance(mContext).saveUserInfo(user);

                        Utils.becons("SignUpSuccess");

                        // An activation value of "1" means the e-mail must be confirmed, so the
                        // activation dialog finishes the activity later; otherwise the activity
                        // finishes at once with result 121.
                        if (needActivation != null && needActivation.equals("1")) {
                            actiVationAlertForEmail(user.getEmail(), user);
                        } else {
                            getActivity().setResult(121);
                            getActivity().finish();
                        }
                        IxverixAccount.getInstance(getActivity()).setIsHasSkipRecord(true);
                    } else {
                        // This one server message is matched case-insensitively and replaced by a
                        // localized string; any other non-null message is shown verbatim, and a
                        // null message shows nothing.
                        if ((user.getErrormsg() != null) && user.getErrormsg().equalsIgnoreCase("Email has already been taken")) {
                            if (getActivity() != null) {
                                if (getActivity().isFinishing()) {
                                } else {
                                    DialogFragment newFragment = IxverixDialogFragment.newInstance(mContext.getResources().getString(R.string.alreadysignup), "Try Again", 2, mContext);
                                    newFragment.show(getFragmentManager(), "dialog");
                                }
                            }
                        } else if (user.getErrormsg() != null) {
                            if (getActivity() != null) {
                                if (getActivity().isFinishing()) {
                                } else {
                                    DialogFragment newFragment = IxverixDialogFragment.newInstance(user.getErrormsg(), "", 2, mContext);
                                    newFragment.show(getFragmentManager(), "dialog");
                                }
                            }
                        }
                    }
                }

            }

            else if (intent.getAction().equals("com.ixverix.webservices.rsqfbsignup")) {
                Bundle b = intent.getBundleExtra("data");
                // The response is read before the error check, so it is available to the rest of
                // this branch.
                final UserBean fbuser = (UserBean) b.getSerializable("response");

                if( Utils.isError(mContext, b, new CallBackListener() {
                    @Override
                    public void callBack() {
                        facebookLoginWithEmailPermission();
                    }
                }) == false ) {

                    mIxverixPref.setUserId(fbuser.get_id());
                    mIxverixPref.setIsGuest(true);
                    mIxverixPref.setHasSkipRecord(true);
                    // The database save and both account flags share one try block, so a database
                    // failure also skips the skip-record and auto-share calls.
                    try {
                        UserDbUtils userDB = new UserDbUtils(mContext);
                        userDB.saveUser(fbuser);
                        IxverixAccount.getInstance(getActivity()).setIsHasSkipRecord(true);
                        IxverixAccount.getInstance(mContext).enableFacebookAutoShare();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (fbuser != null) {
                        if (fbuser.get_id().length() != 0) {

                            UserBean currentUser = IxverixAccount.getInstance(getActivity()).getCurrentUser();
                            if (currentUser != null && currentUser.get_id() != null && currentUser.get_id().length() > 0) {
                                NanTracking nanTracking = new NanTracking();
                                nanTracking.trackNanigansEvent(getActivity().getApplicationContext(), currentUser.get_id(),"install", "main");
                            }
                            // The "from" extra picks the exit: coming from wine details returns
                            // RESULT_LOGIN_FROM_WINE_DETAILS to the caller, and any other value
                            // opens MyWinesActivity and finishes with RESULT_SIGNUP_ACTIVITY.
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
                }
            }
            else if(intent.getAction().equals("com.ixverix.webservices.rsqgpLogIn")){
                Bundle b = intent.getBundleExtra("data");
                // Unlike the other two branches, this one does not pass the bundle through
                // Utils.isError before saving and navigating.
                UserBean user = (UserBean) b.getSerializable("response");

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

    private void registerReceiver() {
    }

    private void unRegisterReceiver() {
    }

    /**
     * Guards against a dialog that was never created or is already hidden, so it can be called on
     * every broadcast.
     */
    private void dismissProgressDialog(){
        if(progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Records the tracking event only when the current account has a non-empty id, then opens
     * MyWinesActivity and finishes the host.
     */
    private void showMainPage(){

        UserBean currentUser = IxverixAccount.getInstance(getActivity()).getCurrentUser();
        if (currentUser != null && currentUser.get_id() != null && currentUser.get_id().length() > 0) {
            NanTracking nanTracking = new NanTracking();
            nanTracking.trackNanigansEvent(getActivity().getApplicationContext(), currentUser.get_id(), "install", "main");
        }

        Intent myWinesIntent = new Intent(mContext, MyWinesActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP means that if MyWinesActivity is already in the task, the
        // activities above it are removed instead of a second copy being stacked.
        myWinesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myWinesIntent);
        getActivity().setResult(SignUpActivity.RESULT_SIGNUP_ACTIVITY);
        ((SignUpActivity) mContext).finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
    }

    /**
     * Requires initScreen to have run first, since mEmailId is null until then.
     */
    public void setFocus() {
        mEmailId.requestFocus();
    }

    @Override
    public void onPause() {
        unRegisterReceiver();
        super.onPause();
    }

    final List<String> newPermissionsRequest = new ArrayList<>(Arrays.asList("email", "user_location", "user_birthday"));

    /**
     * Builds the request as a nested object, with device, product, validation level and version at
     * the top and the credentials under "user"; the password fills both password and
     * password_confirmation.
     */
    private void doSignUp(String email,String pwd,String uName,String deviceId,String visible){
        progressDialog.show();
        JSONObject json = new JSONObject();
        JSONObject userjson = new JSONObject();
        try {
            json.put("device_id", deviceId);
            json.put("prod", "tnb");
            userjson.put("email", email);
            userjson.put("password", pwd);
            userjson.put("password_confirmation", pwd);
            userjson.put("user_name", uName);
            // "visible" is written as the boolean true rather than from the visible parameter.
            userjson.put("visible", true);
            json.put("user", userjson);
            json.put("validation_level", "tnb");
            json.put("version", Utils.getDeviceVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        IxverixApi ixverixApi = new IxverixApi();
    }

    /**
     * Stores the new user id and guest flag in preferences before showing the dialog, so they
     * persist even if no dialog can be shown.
     */
    private void actiVationAlertForEmail(String email, UserBean mUserData) {

        mIxverixPref.setUserId(mUserData.get_id());
        mIxverixPref.setIsGuest(true);

        UserBean currentUser = IxverixAccount.getInstance(getActivity()).getCurrentUser();
        if (currentUser != null && currentUser.get_id() != null && currentUser.get_id().length() > 0) {
            NanTracking nanTracking = new NanTracking();
            nanTracking.trackNanigansEvent(getActivity().getApplicationContext(), currentUser.get_id(), "install", "main");
        }

        if (getActivity() != null) {
            // When the activity is finishing, no dialog appears and the OK handler that sets
            // result 121 and finishes never runs.
            if (getActivity().isFinishing()) { } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle("Check your email");
            // The message joins two localized strings around the address with single spaces.
            builder.setMessage(mContext.getResources().getString(R.string.emailsendbefore) + " " + email + " " + mContext.getResources().getString(R.string.emailsendafter));

            builder.setPositiveButton(mContext.getResources().getString(R.string.dialogok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    getActivity().setResult(121);
                    getActivity().finish();
                }
            });

            builder.create();
            builder.show();
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the shared dialog with the same message signUp uses, only while the activity is
     * attached and not finishing.
     */
    private void showProgressDialog() {
        if (getActivity() != null) {
            if (getActivity().isFinishing()) {
            } else {
                progressDialog.setMessage(getResources().getString(R.string.dryncing));
                progressDialog.show();
            }
        }
    }



    /**
     * Public entry point that receives the Google account details; it uses getContext() for the
     * connectivity check and device id, and fixes the product value to "tnb".
     */
    public void googleAccountBinding(String accountName, String id, String accessToken) {
        if(Utils.checkInternet(getContext())){
            loginIxverixWithGoogle(accountName, id, accessToken, Utils.deviceId(getContext()), "tnb");
        }else{
            showToast(R.string.netcheck_msg);
        }
    }


    /**
     * Maps the Google account email, id and token onto the request keys google_plus_email,
     * google_plus_id and access_token, alongside device, product and version.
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
        IxverixApi ixverixApi = new IxverixApi();
    }

    /**
     * Hands the layout's Facebook LoginButton to the presenter, which runs the Facebook flow; the
     * receiver's Facebook branch also retries through here.
     */
    private void facebookLoginWithEmailPermission() {
       authenticationPresenter.doFacebookAuthentication(bFacebookButton);
    }

    private void loginIxverixWithFacebook(String fbmail, String facebook_id, String access_token, String deviceId, String prod) {
        // The progress dialog is shown only while the activity is alive, but the request body is
        // built either way.
        if (getActivity() != null) {
            if (getActivity().isFinishing()) { } else {
                progressDialog.show();
            }
        }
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
        IxverixApi ixverixApi = new IxverixApi();
    }

    /**
     * Mirrors the receiver's sign-up branch for responses delivered through the presenter, except
     * that a null user shows the generic error instead of proceeding.
     */
    @Override
    public void onResponseSignUp(UserBean user) {
        hideProgress();

        if( user == null ){
            showError(getString(R.string.common_error_msg));
        }else {

            String needActivation = user.getActivation();
            // getOk() is dereferenced directly, so a non-null user is expected to carry an ok
            // value.
            if (user.getOk().equals("1")) {

                try {
                    UserDbUtils userDB = new UserDbUtils(mContext);
                    userDB.saveUser(user);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                IxverixAccount.getInstance(mContext).saveUserInfo(user);

                Utils.becons("SignUpSuccess");

                if (needActivation != null && needActivation.equals("1")) {
                    actiVationAlertForEmail(user.getEmail(), user);
                } else {
                    getActivity().setResult(121);
                    getActivity().finish();
                }
                // Runs after either exit path has requested finish, so the skip-record flag is set
                // even when the activation dialog is still pending.
                IxverixAccount.getInstance(getActivity()).setIsHasSkipRecord(true);
            } else {
                if ((user.getErrormsg() != null) && user.getErrormsg().equalsIgnoreCase("Email has already been taken")) {
                    if (getActivity() != null) {
                        if (getActivity().isFinishing()) {
                        } else {
                            DialogFragment newFragment = IxverixDialogFragment.newInstance(mContext.getResources().getString(R.string.alreadysignup), "Try Again", 2, mContext);
                            newFragment.show(getFragmentManager(), "dialog");
                        }
                    }
                } else if (user.getErrormsg() != null) {
                    if (getActivity() != null) {
                        if (getActivity().isFinishing()) {
                        } else {
                            DialogFragment newFragment = IxverixDialogFragment.newInstance(user.getErrormsg(), "", 2, mContext);
                            newFragment.show(getFragmentManager(), "dialog");
                        }
                    }
                }
            }
        }
    }

    /**
     * Social logins completed through the presenter go straight to the main screen; no user is
     * saved in this fragment on this path.
     */
    @Override
    public void onResponseLoginSocialMedia() {
        showMainPage();
    }
}
