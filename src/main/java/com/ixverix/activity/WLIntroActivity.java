/*
 * Shows the entry screen that offers sign-up, Google sign-in, Facebook sign-in and, unless the
 * account disables it, continuing as a guest. Google sign-in goes through a GoogleApiClient built
 * in onCreate. Its result comes back through onActivityResult and goes to the authentication
 * presenter. Facebook sign-in is handed to the same presenter together with a hidden LoginButton.
 * A successful social login and the guest path both request a profile through SessionPresenter,
 * and onResponseGetProfile then opens the sign-up activity and finishes this one. All flows share
 * one progress dialog field: showProgress replaces it, and hideProgress or onFailure dismisses it.
 */
package com.ixverix.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ixverix.bean.AppSessionBean;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.State;
import com.ixverix.bean.UserBean;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.AuthenticationPresenter;
import com.ixverix.presenter.SessionPresenter;
import com.ixverix.presenter.StatesPresenter;
import com.ixverix.services.response.Resp;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppURLs;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WLAppTagger;
import com.ixverix.utilities.WLLoginTagger;
import com.ixverix.views.AuthenticationView;
import com.ixverix.views.SessionView;
import com.ixverix.views.StatesView;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.localytics.android.Localytics;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.fabric.sdk.android.Fabric;
import io.intercom.android.sdk.Intercom;

import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the view for the authentication, session and states presenters, and as the
 * connection-failure listener that enableAutoManage requires.
 */
public class WLIntroActivity extends WLBaseActivity implements AuthenticationView, SessionView, StatesView, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "GoogleSignIn";
    /**
     * Request codes that let onActivityResult tell the Google sign-in result from the sign-up
     * activity's result, so the two values must differ.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int REQUEST_SIGN_IN = 2017;
    /**
     * Holds at most one dialog at a time, and is null whenever no progress dialog has been shown
     * or hideProgress has cleared it.
     */
    private Dialog progressDialog;
    private StatesPresenter statesPresenter;

    private GoogleApiClient mGoogleApiClient;
    private IxverixPref mIxverixPref;
    private AuthenticationPresenter authenticationPresenter;
    private WLAppTagger mAppTagger;

    /**
     * The visible Facebook button does not sign in by itself; its click passes this LoginButton to
     * the presenter.
     */
    private LoginButton buttonFacebook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both are assigned before super.onCreate, so they are already non-null while the base
        // activity runs its own setup.
        authenticationPresenter = new AuthenticationPresenter(this, this);
        mAppTagger = new WLAppTagger(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.s_wl_intro);

        LinearLayout container = (LinearLayout) findViewById(R.id.layoutContainer);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.wl_fade_in);
        container.startAnimation(animation);

        mIxverixPref = new IxverixPref(this);

        Button buttonSignUp = (Button) findViewById(R.id.buttonSignUp);
        TextView textSignIn = (TextView) findViewById(R.id.textSignIn);
        Button buttonSignInGoogle = (Button) findViewById(R.id.buttonSignInGoogle);
        Button buttonSignInFacebook = (Button) findViewById(R.id.buttonSignInFacebook);
        buttonFacebook = (LoginButton) findViewById(R.id.buttonFacebook);

        ScrollView scrollView = (ScrollView) findViewById(R.id.containerScrollIntro);

        // SRC_ATOP draws the translucent black over the scroll view's background only where that
        // background has pixels, darkening it without changing its shape.
        int color = ContextCompat.getColor(this, R.color.black_alpha_20);
        scrollView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        buttonSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToSignUpEnterEmail();
            }
        });

        buttonSignInGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.log("sign in w/ Google");
                // Connectivity is checked before the progress dialog appears, so an offline tap
                // shows only the no-internet alert.
                if (Utils.checkInternet(getApplicationContext())) {
                    showProgress(getString(R.string.please_wait));
                    // mGoogleApiClient is set by prepareGoogleSIgnIn later in onCreate, and clicks
                    // can only arrive after onCreate returns.
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                    startActivityForResult(signInIntent, RC_SIGN_IN);
                } else {
                    displayNoInternet();
                }
            }
        });

        buttonSignInFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.checkInternet(getApplicationContext())) {
                    showProgress(getString(R.string.please_wait));
                    // The progress dialog stays up until the presenter calls
                    // onResponseLoginSocialMedia or one of the failure callbacks, each of which
                    // hides it.
                    authenticationPresenter.doFacebookAuthentication(buttonFacebook);
                } else {
                    displayNoInternet();
                }
            }
        });

        String signIn = getResources().getString(R.string.sign_in);
        String continueAsGuest = getResources().getString(R.string.continue_as_guest);

        // Runs on every onCreate, so re-creating the activity, for example on rotation, counts as
        // another launch.
        mIxverixPref.incrementAppLaunchCount();

        /*
            Disable option to skip sign in/sign up
            when the account says guest access is disabled.
         */
        IxverixAccount account = IxverixAccount.getInstance(this);
        boolean disableGuest = account.shouldDisableGuest();
        // With guests disabled, the text is only the sign-in label. Otherwise the format resource
        // is filled with both labels, so both phrases appear in the final text.
        String signInString = disableGuest ? getString(R.string.sign_in) : String.format(getResources().getString(R.string.sign_in_or_guest), signIn, continueAsGuest);

        SpannableString ss = new SpannableString(signInString);

        // The span ranges are found with indexOf on the final text. For example, a 7-character
        // sign-in label found at index 0 gives a span from 0 to 7. When guests are disabled the
        // guest label is absent and startContinueGuest is -1, but that range is only used when
        // guests are enabled.
        int startSignIn = ss.toString().indexOf(signIn);
        int endSignIn = startSignIn + signIn.length();

        int startContinueGuest = ss.toString().indexOf(continueAsGuest);
        int endContinueGuest = startContinueGuest + continueAsGuest.length();


        // Tapping the sign-in phrase opens the same sign-up flow as the sign-up button.
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                goToSignUpEnterEmail();
            }
        };

        ss.setSpan(cs, startSignIn, endSignIn, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!disableGuest) {

            ClickableSpan cs1 = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    signInAsGuest();
                }
            };

            ss.setSpan(cs1, startContinueGuest, endContinueGuest, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textSignIn.setText(ss);
        // Without LinkMovementMethod the TextView would not pass taps to its ClickableSpans.
        textSignIn.setMovementMethod(LinkMovementMethod.getInstance());

        prepareGoogleSIgnIn();

        setupBranchIO();

        // Hide the Intercom launcher
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);

        if (AppURLs.CRASHLYTICS) {
            Fabric.with(this, new Crashlytics());
        }

        mAppTagger.onStart(System.currentTimeMillis());

        statesPresenter = new StatesPresenter(getApplicationContext(), this);
        // The states returned are ignored, because setStates in this activity is empty.
        statesPresenter.getAvailableStates(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the client and presenter references after asking the presenter to release its
        // Firebase and Google client instances.
        mGoogleApiClient = null;
        authenticationPresenter.destroyFirebaseAndGoogleApiClientInstance();
        authenticationPresenter = null;
        statesPresenter =null;
    }

    /**
     * Calls hideProgress first so that a second call replaces the earlier dialog instead of
     * leaving it on screen with no reference.
     */
    public void showProgress(String message) {
        hideProgress();

        progressDialog = IxverixAppDialog.show(this, message, true, false, null);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Dismisses the dialog only if it exists and is showing, but always clears the field, so the
     * next showProgress starts fresh.
     */
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        progressDialog = null;
    }


    /**
     * Starts the login tagger's timer, then configures sign-in to ask for the two scopes, email,
     * profile, id, and an ID token for the client id in default_web_client_id. enableAutoManage
     * ties the client's connection to this activity's lifecycle and sends connection failures to
     * onConnectionFailed.
     */
    private void prepareGoogleSIgnIn(){
        WLLoginTagger loginTagger = new WLLoginTagger(getApplicationContext());
        loginTagger.onStart(System.currentTimeMillis());

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"))
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.me"))
                .requestEmail()
                .requestProfile()
                .requestId()
                .requestIdToken(getString(R.string.default_web_client_id))
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(Plus.API)
                .build();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result goes to the presenter before the local switch runs.
        authenticationPresenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 5: {
                if (grantResults.length > 0 && grantResults[0] != 0) {

                }
                return;
            }
        }
    }

    private void goToAcceptLocation() {
        Intent intent = new Intent(this, WLSignUpActivity.class);
        intent.putExtra("from", "Intro");
        startActivity(intent);
        finish();
    }

    /**
     * The sign-up activity is started for a result, so that RESULT_OK coming back closes this
     * screen in onActivityResult.
     */
    private void goToSignUpEnterEmail() {
        Intent intent = new Intent(this, WLSignUpActivity.class);
        startActivityForResult(intent, REQUEST_SIGN_IN);
    }

    /**
     * Starts the profile request, marks the account as having skipped sign-in, clears its stored
     * user data, then sets the guest flag and increments the guest counter. onResponseGetProfile
     * later moves on to the sign-up activity.
     */
    private void signInAsGuest() {
        SessionPresenter session = new SessionPresenter(getApplicationContext(), this);
        session.getProfile();
        IxverixAccount.getInstance(getApplicationContext()).setIsHasSkipRecord(true);
        IxverixAccount account = IxverixAccount.getInstance(this);
        account.clearUserData(this);
        mIxverixPref.setIsGuest(true);
        mIxverixPref.incrementContinueAsGuestCount();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case REQUEST_SIGN_IN:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;

            case RC_SIGN_IN:
                // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
                break;
        }

        authenticationPresenter.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null result and an unsuccessful result are both reported as a Google failure. Only a
     * success passes the account to loginWithGoogle.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result != null) {
            if (result.isSuccess()) {
                // Signed in successfully, log in with the Google account.
                GoogleSignInAccount acct = result.getSignInAccount();
                authenticationPresenter.loginWithGoogle(acct);
            } else {
                onGoogleAuthFailed();
            }
        } else {
            onGoogleAuthFailed();
        }
    }

    @Override
    public void onGoogleAuthFailed() {
        onFailure(getString(R.string.error_google_plus));
    }

    @Override
    public void onFacebookAuthFailed() {
        onFailure(getString(R.string.error_login_facebook));
    }

    @Override
    public void onFacebookAuthCanceled() {
        onFailure(getString(R.string.cancel_login_facebook));
    }

    @Override
    public void onFailure(String errorMessage) {
        // Skips hiding the progress dialog and building the alert once the activity is destroyed,
        // because an alert cannot be attached to a destroyed activity.
        if (!isDestroyed()) {
            hideProgress();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(errorMessage);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

    @Override
    public void onResponseLoginSocialMedia() {
        // Hides the progress dialog and then requests the profile, whose response in
        // onResponseGetProfile opens the next screen.
        hideProgress();
        SessionPresenter sessionPresenter = new SessionPresenter(getApplicationContext(), this);
        sessionPresenter.getProfile();
    }

    @Override
    public void onResponseSignIn(Resp<UserBean> body) {

    }

    @Override
    public void onResponseSignUp(UserBean body) {

    }

    @Override
    public void onResponseSignUpBody(Resp body) {

    }

    @Override
    public void onResponseForgotPassword(String message) {

    }

    @Override
    public void onResponseAppSession(AppSessionBean body) {

    }

    @Override
    public void onResponseGetProfile(UserBean body) {

        // Ignores the returned profile, opens the sign-up activity with an empty "to" extra, and
        // finishes this activity so back does not return to it.
        Intent intent = new Intent(WLIntroActivity.this, WLSignUpActivity.class);
        intent.putExtra("to", "");
        startActivity(intent);
        finish();
    }

    @Override
    public void setStates(List<State> states) {

    }

    @Override
    public void onFailedCheckSession(String message) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Starts a Branch session with the launch intent's data URI. The referral result or error is
     * only logged.
     */
    private void setupBranchIO(){
        Utils.log("***** setupBanchIO *****");
        Branch branch = Branch.getInstance();
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    Utils.log("deep Link data : " + referringParams.toString());
                } else {
                    Log.e("BranchConfigTest", "error: " + error.getMessage());
                }
            }
        }, this.getIntent().getData(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Forwards intents delivered to this running activity to Localytics.
        Localytics.onNewIntent(this, intent);
    }

    private void displayNoInternet(){
        // The OK listener is empty, so pressing it only closes the alert.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.netcheck_title))
                .setMessage(getString(R.string.netcheck_msg))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {


                    }
                })
                .show();
    }
}
