/*
 * Drives sign-in, sign-up and profile updates for an AuthenticationView. It starts Facebook or
 * Google login, turns the provider credentials into backend login requests, and posts email
 * sign-up, sign-in, attribute, zip-code and password-reset calls through the inherited service.
 * Each call is enqueued with Retrofit, and most callbacks report back through the view field,
 * skipping the report when that field has been cleared. A Facebook flow runs
 * doFacebookAuthentication, then the host's forwarded onActivityResult, then a Graph email lookup,
 * then loginWithFacebook. A Google flow runs doGoogleAuthentication, then onActivityResult, then
 * an optional GET_ACCOUNTS round trip through onRequestPermissionsResult, then a background token
 * check, then loginWithGoogle. The static Google client and the authenticationType, account and
 * mLoginWith fields carry state between these steps, so the host must forward both result
 * callbacks to this presenter.
 */
package com.ixverix.presenter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.UserBean;
import com.ixverix.database.UserDbUtils;
import com.ixverix.event.ContactInfoUpdatedEvent;
import com.ixverix.interfaces.ContactInfoListener;
import com.ixverix.interfaces.ValidateEmailListener;
import com.ixverix.model.WLContactInfo;
import com.ixverix.preference.IxverixPref;
import com.ixverix.services.request.RequestFacebookLogin;
import com.ixverix.services.request.RequestForgotPassword;
import com.ixverix.services.request.RequestGoogleLogin;
import com.ixverix.services.request.RequestSignIn;
import com.ixverix.services.request.RequestUserAttribute;
import com.ixverix.services.request.RequestUserAttributeObject;
import com.ixverix.services.request.RequestZipCode;
import com.ixverix.services.response.Resp;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppDelegate;
import com.ixverix.utilities.AuthUtil;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WLLoginTagger;
import com.ixverix.views.AuthenticationView;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.login.widget.ProfilePictureView;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuthenticationPresenter extends BasePresenter<AuthenticationView> implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Values for authenticationType. The field starts at 0, which matches neither value; a Google
     * result is still handled then, because that branch tests only the request code.
     */
    private static final int GOOGLE_AUTHENTICATION = 1;
    private static final int FACEBOOK_AUTHENTICATION = 2;
    /**
     * One request code is shared by the Google sign-in intent, the GET_ACCOUNTS permission request
     * and the recoverable-auth intent, so the results of all three arrive in the same branch of
     * onActivityResult or onRequestPermissionsResult.
     */
    private static final int REQUEST_GOOGLE_SIGN_IN = 10;

    private AuthenticationView authenticationView;
    /**
     * Static, so every presenter instance shares one client. setupGoogleSignIn builds it only
     * while it is null, and destroyFirebaseAndGoogleApiClientInstance and logoutSocialMediaSession
     * replace it for all instances at once.
     */
    private static GoogleApiClient googleApiClient;
    /**
     * Set by doFacebookAuthentication or doGoogleAuthentication and read by onActivityResult to
     * pick the result handler.
     */
    private int authenticationType;
    /**
     * Recreated on each Facebook attempt. The Facebook branch of onActivityResult dereferences it,
     * so that branch relies on doFacebookAuthentication having run first.
     */
    private CallbackManager callbackManager;
    private final WLLoginTagger mEventTagger;
    /**
     * Provider name passed to the event tagger when a social login succeeds. It starts as Email,
     * becomes Facebook when the Facebook flow starts, and becomes Google once a Google sign-in
     * result arrives.
     */
    private String mLoginWith;
    private IxverixPref mIxverixPref;
    /**
     * Created lazily by saveContactInfo and reused by saveContactInfoToDatabase, which therefore
     * has to run after it.
     */
    private UserDbUtils userDbUtil;

    public AuthenticationPresenter(Context context, AuthenticationView view) {
        super(context, view);
        authenticationView = view;
        mIxverixPref = new IxverixPref(context);
        mEventTagger = new WLLoginTagger(context);
        mLoginWith = "Email";
        // Connects the shared Google client early so it is ready when doGoogleAuthentication asks
        // for a sign-in intent; a client already built by an earlier instance is kept.
        setupGoogleSignIn();
        // Reports to the view given here, even after the presenter's view has been cleared
        socialMediaLoginCallback = new Callback<UserBean>() {
            @Override
            public void onResponse(Call<UserBean> call, Response<UserBean> response) {
                if (!response.isSuccessful()) {
                    if (view != null)
                        view.onFailure(getString(R.string.common_error_msg));
                } else {

                    final UserBean userBean = response.body();

                    // Persists the returned user, clears the guest flag and tags the success with
                    // the provider held in mLoginWith, all before the view is told.
                    saveUserToDatabase(userBean);
                    mIxverixPref.setIsGuest(false);
                    mEventTagger.onSuccess(mLoginWith);
                    if (view != null)
                        view.onResponseLoginSocialMedia();
                }
            }

            @Override
            public void onFailure(Call<UserBean> call, Throwable t) {
                if (view != null)
                    view.onFailure(getString(R.string.error_connection));
            }
        };
    }

    private void setupGoogleSignIn() {
        // The connection callbacks and this presenter as failure listener attach only to the first
        // client built; later instances reuse that client as long as the static field stays set.
        if (googleApiClient == null) {
            googleApiClient = AppDelegate.getGoogleLoginApiClient(context.getApplicationContext(), new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(@Nullable Bundle bundle) {
                    Utils.log("Google service connected");
                }

                @Override
                public void onConnectionSuspended(int i) {

                }
            }, this);
            googleApiClient.connect();
        }
    }

    private GoogleApiClient.Builder getGooglePlusBuilder() {
        // Requests an ID token for the web client id plus the email. Callers add their own
        // connection callbacks to the returned builder before calling build.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context.getApplicationContext())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso);

        return builder;

    }

    /**
     * Clears the view, so later callbacks skip their view reports until setView is called. Also
     * clears the static Google client, so the next setupGoogleSignIn or logoutSocialMediaSession
     * builds a fresh one.
     */
    public void destroyFirebaseAndGoogleApiClientInstance() {
        view = null;
        googleApiClient = null;
    }

    /*----------------------------------------------------------------------------------------------
    // FACEBOOK AUTHENTICATION
    //---------------------------------------------------------------------------------------------*/
    public void doFacebookAuthentication(LoginButton mFacebookLoginButton) {
        authenticationType = FACEBOOK_AUTHENTICATION;
        mLoginWith = "Facebook";
        // A fresh callback manager per attempt. The host's onActivityResult must reach this
        // presenter so the Facebook result can be passed into it.
        callbackManager = CallbackManager.Factory.create();

        if (mFacebookLoginButton != null) {
            // Read permissions requested from Facebook; the Graph call below asks only for the
            // email field.
            mFacebookLoginButton.setReadPermissions("public_profile", "email", "user_location", "user_birthday");

            mFacebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(final LoginResult loginResult) {
                    final AccessToken accessToken = loginResult.getAccessToken();

                    // Fetches the account's email with the new token before the backend login.
                    // optString yields an empty string when Facebook returns no email, and that
                    // empty value is still sent on.
                    GraphRequest request = GraphRequest.newGraphPathRequest(
                            loginResult.getAccessToken(),
                            "me?fields=email",
                            new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse response) {
                                    final String facebookEmail = response.getJSONObject().optString("email");
                                    signInToFirebase(facebookEmail, accessToken);
                                }
                            });

                    request.executeAsync();
                }

                @Override
                public void onCancel() {
                    // Cancel and error use the authenticationView field, which
                    // logoutSocialMediaSession leaves untouched, so they still reach the screen
                    // after view has been cleared.
                    if (authenticationView != null) {
                        authenticationView.onFacebookAuthCanceled();
                    }
                }

                @Override
                public void onError(FacebookException error) {
                    if (authenticationView != null) {
                        authenticationView.onFacebookAuthFailed();
                    }
                    Log.d(ProfilePictureView.TAG, error.getMessage());

                }
            });
            // Clears any earlier Google and Facebook session before the click starts a new login.
            // This also sets view to null, so view reports from later callbacks need setView to
            // have been called again.
            logoutSocialMediaSession();
            mFacebookLoginButton.performClick(); // Force click on any Facebook button to handle auth
        }
    }

    /*----------------------------------------------------------------------------------------------
    // GOOGLE AUTHENTICATION
    //---------------------------------------------------------------------------------------------*/
    public void doGoogleAuthentication(Fragment fragment) {
        // Marks the flow as Google so onActivityResult stops forwarding results to the Facebook
        // callback manager. Also rebuilds the shared client if it was cleared.
        authenticationType = GOOGLE_AUTHENTICATION;
        setupGoogleSignIn();
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        fragment.startActivityForResult(signInIntent, REQUEST_GOOGLE_SIGN_IN);
    }

    public void doGoogleAuthentication(Activity activity) {
        // Same as the Fragment overload, except the result arrives in the Activity's own
        // onActivityResult.
        authenticationType = GOOGLE_AUTHENTICATION;
        setupGoogleSignIn();
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        activity.startActivityForResult(signInIntent, REQUEST_GOOGLE_SIGN_IN);
    }

    /*
    * DELIVERY NOTE:
    * WILL BE CALLED INSIDE onActivityResult()
    * */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook check comes first and ignores requestCode. While a Facebook flow is active,
        // every result, including a Google one, goes to the callback manager.
        if (authenticationType == FACEBOOK_AUTHENTICATION) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
            mLoginWith = "Google";
            // Results from the recoverable-auth intent use the same request code and are also
            // parsed here as a sign-in result.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                // Google Sign In was successful, fetch a token for the account
                account = result.getSignInAccount();
                // The account stored in the field above is what onRequestPermissionsResult reuses
                // if getGoogleToken must first ask for GET_ACCOUNTS.
                getGoogleToken(account);
            } else {
                // Google Sign In failed, update UI appropriately
                if (view != null) {
                    view.onGoogleAuthFailed();
                }
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Only the shared Google code is handled; any other request code falls through and is
        // ignored.
        switch (requestCode) {
            case REQUEST_GOOGLE_SIGN_IN: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    getGoogleToken(account);

                } else {

                    if (view != null) {
                        view.onFailure(getString(R.string.permission_not_granted));
                    }
                }
                return;
            }
        }
    }

    /**
     * Google account waiting for the token step. onActivityResult and getGoogleToken write it, and
     * the permission result reads it back.
     */
    private GoogleSignInAccount account;

    private void getGoogleToken(final GoogleSignInAccount account) {
        // GET_ACCOUNTS is checked before any token request. Without it, the account is parked in
        // the field and the flow resumes in onRequestPermissionsResult. The cast requires the
        // presenter's context to be an Activity.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            this.account = account;
            ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_GOOGLE_SIGN_IN);
            return;

        }


        // Fetches an OAuth token off the main thread, because GoogleAuthUtil.getToken blocks. The
        // token only gates the next step: onPostExecute continues to loginWithGoogle when it is
        // non-null, and the backend request carries the account's ID token instead.
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                String email = params[0];
                String token = null;

                // On IOException or GoogleAuthException the token stays null, so onPostExecute
                // goes no further. On a recoverable error the user is sent to Google's resolution
                // screen, whose result comes back under REQUEST_GOOGLE_SIGN_IN.
                try {
                    // Reads the captured account's email rather than params[0]; both hold the same
                    // value, since execute passes account.getEmail().
                    token = GoogleAuthUtil.getToken(context, account.getEmail(), AuthUtil.SCOPE_STRING);
                } catch (IOException e) {
                    Utils.log(e.getMessage());
                } catch (UserRecoverableAuthException e) {
                    // Let the user resolve the problem through the provided intent
                    ((Activity) context).startActivityForResult(e.getIntent(), REQUEST_GOOGLE_SIGN_IN);

                } catch (GoogleAuthException e) {
                    Utils.log(e.getMessage());
                }
                return token;
            }

            @Override
            protected void onPostExecute(String token) {
                super.onPostExecute(token);
                if (token != null) {
                    signInToFirebase(account);

                }
            }
        };
        task.execute(account.getEmail());
    }

    public void logoutSocialMediaSession() {
        // first, destroy all existing Firebase and GoogleApi instance
        destroyFirebaseAndGoogleApiClientInstance();
        // recreate new Google Api instance
        GoogleApiClient.Builder builder = getGooglePlusBuilder();
        // Sign-out is issued from onConnected, so it completes asynchronously after this method
        // returns. The Facebook logout below takes effect at once.
        builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                signOutGoogle();
            }

            @Override
            public void onConnectionSuspended(int i) {

            }
        });

        // This client replaces the shared static one. setupGoogleSignIn skips building while the
        // field is set, so later Google sign-ins also use this client.
        googleApiClient = builder.build();

        googleApiClient.connect();

        // LOGOUT FACEBOOK
        LoginManager.getInstance().logOut();
    }

    /**
     * Static because it acts on the static client; the resulting status message is only logged.
     */
    private static void signOutGoogle() {

        try {
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    Utils.log(status.getStatusMessage());
                }
            });
        } catch (Exception ex) {

        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    // SIGN-IN AND SIGN-UP
    private final Callback<UserBean> socialMediaLoginCallback;

    private void loginWithFacebook(String facebookEmail, AccessToken accessToken) {
        // Checks the SDK's current token rather than the one passed in. When none is held, both
        // social sessions are cleared and no backend request is made.
        if (AccessToken.getCurrentAccessToken() == null) {
            logoutSocialMediaSession();
            if (view != null) {
                view.onFailure(getString(R.string.error_login_facebook));
            }
        } else {
            RequestFacebookLogin request = new RequestFacebookLogin(context);
            // The backend receives the token string, the Facebook user id and the Graph email,
            // which may be empty.
            request.setAccessToken(accessToken.getToken());
            request.setFacebookId(accessToken.getUserId());
            request.setFacebookEmails(facebookEmail);

            Call<UserBean> call = service.loginWithFacebook(request);
            call.enqueue(socialMediaLoginCallback);
        }
    }

    public void loginWithGoogle(final GoogleSignInAccount account) {
        String email = account.getEmail();
        IxverixPref pref = new IxverixPref(context);
        // The Google email is stored as the wallet account name before the backend call, so it is
        // kept even if the login request fails.
        pref.setGoogleWalletAccountName(email);

        RequestGoogleLogin request = new RequestGoogleLogin(context);
        request.setIdToken(account.getIdToken());
        request.setGoogleId(account.getId());
        request.setGoogleEmail(email);

        // The reply goes through the shared social login callback, which saves the user and tags
        // the login with the provider name Google.
        Call<UserBean> call = service.loginWithGoogle(request);
        call.enqueue(socialMediaLoginCallback);

    }

    /**
     * Registers an email account with visible set to true. The server's ok field must be the
     * string 1 for success; otherwise the first error is shown, or the generic message when the
     * list is null or empty.
     */
    public void signUp(String email, String password, String fullName) {
        RequestUserAttribute request = new RequestUserAttribute(context);
        RequestUserAttributeObject userRequest = new RequestUserAttributeObject();
        userRequest.setEmail(email);
        userRequest.setPassword(password);
        userRequest.setPasswordConfirmation(password);
        userRequest.setUsername(fullName);
        userRequest.setVisible(true);
        request.setUser(userRequest);
        request.setValidationLevel("tnb");
        Call<Resp<UserBean>> call = service.signUp(request);

        call.enqueue(new Callback<Resp<UserBean>>() {
            @Override
            public void onResponse(Call<Resp<UserBean>> call, Response<Resp<UserBean>> response) {

                if (!response.isSuccessful()) {
                    if (view != null)
                        view.onFailure(getString(R.string.common_error_msg));
                } else {

                    final Resp<UserBean> resp = response.body();
                    // The "1".equals order tolerates a null ok value, which then counts as a
                    // failure.
                    if ("1".equals(resp.getOk())) {
                        if (view != null)
                            view.onResponseSignUp(resp.getData());
                    } else {
                        if (view != null)
                            view.onFailure(resp.getErrors() != null && resp.getErrors().size() > 0 ? resp
                                    .getErrors().get(0) : getString(R.string.common_error_msg));
                    }

                }

            }

            @Override
            public void onFailure(Call<Resp<UserBean>> call, Throwable t) {
                if (view != null)
                    view.onFailure(getString(R.string.error_connection));
            }
        });

    }

    /**
     * Sends the same request as signUp but without the visible flag, and hands the whole Resp body
     * to the view. An ok of 0 with user_exists set is passed on as a body rather than an error,
     * and any ok other than 0 counts as accepted.
     */
    public void signUpWL(String email, String password, String fullName) {
        RequestUserAttribute request = new RequestUserAttribute(context);
        RequestUserAttributeObject userRequest = new RequestUserAttributeObject();
        userRequest.setEmail(email);
        userRequest.setPassword(password);
        userRequest.setPasswordConfirmation(password);
        userRequest.setUsername(fullName);
        request.setUser(userRequest);
        request.setValidationLevel("tnb");
        Call<Resp<UserBean>> call = service.signUp(request);

        call.enqueue(new Callback<Resp<UserBean>>() {
            @Override
            public void onResponse(Call<Resp<UserBean>> call, Response<Resp<UserBean>> response) {

                if (!response.isSuccessful()) {
                    if (view != null)
                        view.onFailure(getString(R.string.common_error_msg));
                } else {

                    final Resp<UserBean> resp = response.body();
                    if (resp.getOk().equals("0")) { // sign up rejected
                        if (resp.getUser_exists()) {
                            if (view != null)
                                view.onResponseSignUpBody(resp);
                        } else {
                            if (view != null)
                                view.onFailure(resp.getErrors().get(0));
                        }

                    } else {
                        if (view != null)
                            view.onResponseSignUpBody(resp);
                    }

                }

            }

            @Override
            public void onFailure(Call<Resp<UserBean>> call, Throwable t) {
                if (view != null)
                    view.onFailure(getString(R.string.error_connection));
            }
        });

    }

    /**
     * Success is decided by the errors list being null, not by the ok field. A non-null but empty
     * list still counts as a failure and shows the generic message.
     */
    public void signIn(String email, String password) {
        RequestSignIn request = new RequestSignIn(context);
        RequestUserAttributeObject userRequest = new RequestUserAttributeObject();
        userRequest.setEmail(email);
        userRequest.setPassword(password);
        userRequest.setVisible(true);
        request.setUser(userRequest);
        request.setValidationLevel("tnb");

        Call<Resp<UserBean>> call = service.signIn(request);

        call.enqueue(new Callback<Resp<UserBean>>() {
            @Override
            public void onResponse(Call<Resp<UserBean>> call, Response<Resp<UserBean>> response) {

                if (!response.isSuccessful()) {
                    if (view != null)
                        view.onFailure(getString(R.string.common_error_msg));
                    return;
                }
                if (response.body().getErrors() != null) {
                    final Resp<UserBean> resp = response.body();
                    if (view != null)
                        view.onFailure(resp.getErrors() != null && resp.getErrors().size() > 0 ? resp
                                .getErrors().get(0) : getString(R.string.common_error_msg));
                } else {
                    final Resp<UserBean> userBean = response.body();
                    if (view != null)
                        view.onResponseSignIn(userBean);
                }


            }

            @Override
            public void onFailure(Call<Resp<UserBean>> call, Throwable t) {
                if (view != null)
                    view.onFailure(getString(R.string.error_connection));
            }
        });
    }

    /**
     * Checks an email by sending it as an attribute update for the given user. The email is
     * written into the caller's own userInfo object, which is then sent under its own id.
     */
    public void checkRegisteredEmail(final UserBean userInfo, String email,
                                     final ValidateEmailListener listener) {
        RequestUserAttribute request = new RequestUserAttribute(context);
        RequestUserAttributeObject userRequest = new RequestUserAttributeObject();
        userInfo.setEmail(email);
        userRequest.setUser(userInfo);
        request.setUser(userRequest);
        request.setValidationLevel("tnb");

        Call<Resp<UserBean>> call = service.updateUserAtrributes(userInfo.get_id(), request);
        call.enqueue(new Callback<Resp<UserBean>>() {
            @Override
            public void onResponse(Call<Resp<UserBean>> call, Response<Resp<UserBean>> response) {
                if (!response.isSuccessful()) {
                    listener.onFailedValidate(getString(R.string.common_error_msg));
                } else {
                    if (response.body().getErrors() != null) {
                        final Resp<UserBean> resp = response.body();
                        // Reports true when the server returned at least one error for the update,
                        // and false when the errors list is null or empty. The listener's failure
                        // path serves only HTTP or transport failures.
                        listener.onSuccessValidate(resp.getErrors() != null && !resp.getErrors().isEmpty());

                    } else {
                        listener.onSuccessValidate(false);
                    }

                }

            }

            @Override
            public void onFailure(Call<Resp<UserBean>> call, Throwable t) {
                listener.onFailedValidate(getString(R.string.common_error_msg));

            }
        });
    }

    /**
     * Convenience form with no contact listener and failure messages shown.
     */
    public void updateUserAttribute(UserBean userBean) {
        updateUserAttribute(userBean, null, true);
    }

    /**
     * Sends the whole bean under its id. showFailureMessage controls only whether the view hears
     * of failures; the optional listener hears of unsuccessful HTTP replies, of server errors and
     * of success.
     */
    public void updateUserAttribute(final UserBean userBean, final ContactInfoListener contactInfoListener,
                                    final boolean showFailureMessage) {
        RequestUserAttribute request = new RequestUserAttribute(context);
        RequestUserAttributeObject userRequest = new RequestUserAttributeObject();
        userRequest.setUser(userBean);
        request.setUser(userRequest);
        request.setValidationLevel("tnb");

        Call<Resp<UserBean>> call = service.updateUserAtrributes(userBean.get_id(), request);
        call.enqueue(new Callback<Resp<UserBean>>() {
            @Override
            public void onResponse(Call<Resp<UserBean>> call, Response<Resp<UserBean>> response) {

                if (!response.isSuccessful()) {
                    if (showFailureMessage && view != null) {
                        view.onFailure(getString(R.string.common_error_msg));
                    }
                    if (contactInfoListener != null) {
                        contactInfoListener.onFailureSaveContactInfo();
                    }
                } else {

                    if (response.body().getErrors() != null) {
                        final Resp<UserBean> resp = response.body();
                        if (showFailureMessage && view != null) {
                            view.onFailure(resp.getErrors() != null && resp.getErrors().size() > 0 ? resp
                                    .getErrors().get(0) : getString(R.string.common_error_msg));
                        }

                        if (contactInfoListener != null) {
                            contactInfoListener.onFailureSaveContactInfo();
                        }
                    } else {
                        final Resp<UserBean> resp = response.body();

                        // Writes the names from the bean that was sent over the returned data, so
                        // the view sees the locally entered first and last name. The listener is
                        // notified before the view.
                        resp.getData().setFirst_name(userBean.getFirst_name());
                        resp.getData().setLast_name(userBean.getLast_name());

                        if (contactInfoListener != null) {
                            contactInfoListener.onSuccessSaveContactInfo();
                        }

                        if (view != null) {
                            view.onResponseSignUpBody(resp);
                        }
                    }

                }

            }

            @Override
            public void onFailure(Call<Resp<UserBean>> call, Throwable t) {
                if (showFailureMessage && view != null) {
                    view.onFailure(getString(R.string.error_connection));
                }

            }
        });
    }

    /**
     * Sends only the shopping zip code of the given bean, under that bean's id.
     */
    public void updateUserZipcode(final UserBean userBean) {
        RequestZipCode request = new RequestZipCode(context);
        IxverixAccount mAccount = IxverixAccount.getInstance(context);
        UserBean user = mAccount.getCurrentUser();

        RequestZipCode.RequestZipCodeObject userRequest = new RequestZipCode.RequestZipCodeObject();

        userRequest.setZipcode(userBean.getShopping_zipcode());

        request.setUser(userRequest);
        request.setValidationLevel("tnb");

        Call<Resp<UserBean>> call = service.updateUserZipCode(userBean.get_id(), request);
        call.enqueue(new Callback<Resp<UserBean>>() {
            @Override
            public void onResponse(Call<Resp<UserBean>> call, Response<Resp<UserBean>> response) {
                // A successful reply with no body matches neither branch below and reports
                // nothing.
                Resp<UserBean> resp = response.body();

                if (!response.isSuccessful()) {
                    // Errors go through notifyError, so they appear as a Toast when no view is
                    // attached.
                    notifyError(getString(R.string.common_error_msg));
                } else if (resp != null) {
                    if (resp.getErrors() != null) {
                        notifyError(!resp.getErrors().isEmpty()
                                ? resp.getErrors().get(0) : getString(R.string.common_error_msg));
                    } else {
                        if (view != null) {
                            // The view receives the bean that was sent, not the server's data;
                            // without a view, the success is only logged.
                            resp.setData(userBean);
                            view.onResponseSignUpBody(resp);
                        } else {
                            Utils.log(getString(R.string.success));
                        }
                    }

                }

            }

            @Override
            public void onFailure(Call<Resp<UserBean>> call, Throwable t) {
                notifyError(getString(R.string.error_connection));

            }
        });
    }

    public void forgotPassword(String email) {
        RequestForgotPassword request = new RequestForgotPassword();
        request.setEmail(email);
        Call<Resp> call = service.forgotPassword(request);

        call.enqueue(new Callback<Resp>() {
            @Override
            public void onResponse(Call<Resp> call, Response<Resp> response) {
                if (!response.isSuccessful()) {
                    if (view != null)
                        view.onFailure(getString(R.string.common_error_msg));
                } else {
                    Resp resp = response.body();

                    // The reset succeeds only when ok equals the string true; any other value is
                    // shown as an incorrect email.
                    if (resp.getOk().equals(String.valueOf(true)) && view != null) {

                        view.onResponseForgotPassword(getString(R.string.message_email_forgot_password_sent));

                    } else if (view != null) {
                        view.onFailure(getString(R.string.message_email_incorrect));
                    }

                }
            }

            @Override
            public void onFailure(Call<Resp> call, Throwable t) {
                if (view != null)
                    view.onFailure(getString(R.string.error_connection));

            }
        });


    }

    /**
     * Runs after every successful Facebook or Google backend login, since both use
     * socialMediaLoginCallback. A failure in saving the user or enabling auto share is printed,
     * and the skip-record flag and the beacon still follow.
     */
    private void saveUserToDatabase(UserBean user) {
        try{
            com.ixverix.database.UserDbUtils userDB = new com.ixverix.database.UserDbUtils(context);
            userDB.saveUser(user);

            IxverixAccount.getInstance(context).enableFacebookAutoShare(); // enable facebook auto share
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        IxverixAccount.getInstance(context).setIsHasSkipRecord(true);
        Utils.becons("SignInViaFacebookSuccess");
    }

    /**
     * Forwards straight to the Google backend login. onPostExecute reaches this step once a token
     * was obtained.
     */
    private void signInToFirebase(GoogleSignInAccount acct) {
        loginWithGoogle(acct);
    }

    /**
     * Forwards to the Facebook backend login with the email from the Graph request.
     */
    private void signInToFirebase(String email, AccessToken accessToken) {
        loginWithFacebook(email, accessToken);
    }

    public void saveUserData(UserBean userData) {
        // Saves only when the bean has a non-empty id. A failed database save does not stop the
        // account and preference updates that follow, which store the user and its id.
        if (userData != null && userData.get_id() != null && userData.get_id().length() != 0) {
            try{
                com.ixverix.database.UserDbUtils userDB = new com.ixverix.database.UserDbUtils(context);
                userDB.saveUser(userData);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            IxverixAccount.getInstance(context).saveUserInfo(userData);
            IxverixPref mIxverixPref = new IxverixPref(context);
            mIxverixPref.setUserId(userData.get_id());
        }
    }

    /**
     * Re-attaches a view after destroyFirebaseAndGoogleApiClientInstance or
     * logoutSocialMediaSession cleared it; authenticationView is not changed.
     */
    public void setView(AuthenticationView view) {
        this.view = view;
    }

    /**
     * Clears the guest flag both in preferences and on the bean, then stores the bean as the
     * current account user.
     */
    public void setGuestAsRegisteredUser(UserBean user) {
        mIxverixPref.setIsGuest(false);
        IxverixAccount mAccount = IxverixAccount.getInstance(context);
        user.setGuest(false);
        mAccount.saveUserInfo(user);
    }

    /**
     * Loads the stored user, attaches the new contact info and pushes it to the server through
     * updateUserAttribute. Local storage is updated on success, and on failure only in the silent
     * mode where showFailureMessage is false.
     */
    public void saveContactInfo(final WLContactInfo contactInfo, final boolean showFailureMessage) {
        if (userDbUtil == null) {
            userDbUtil = new UserDbUtils(context);
        }

        final UserBean user = userDbUtil.getUser();
        user.setContactInfo(contactInfo);

        updateUserAttribute(user, new ContactInfoListener() {
            @Override
            public void onSuccessSaveContactInfo() {
                saveContactInfoToDatabase(user, contactInfo);
            }

            @Override
            public void onFailureSaveContactInfo() {
                // The email is blanked on the shared contactInfo object before any local save, so
                // a failed upload never stores the entered email. With messages enabled nothing is
                // saved, and updateUserAttribute has already shown the error when a view is
                // attached.
                contactInfo.email = "";
                if (!showFailureMessage) {
                    // Silent mode tells the view with a null body and still saves the contact info
                    // locally.
                    if (view != null)
                        view.onResponseSignUpBody(null);
                    saveContactInfoToDatabase(user, contactInfo);
                }
            }
        }, showFailureMessage);

    }

    /**
     * Relies on userDbUtil being set by saveContactInfo, its only caller. A guest is promoted to
     * registered only when the contact info is complete, and the event is posted after that
     * promotion.
     */
    private void saveContactInfoToDatabase(UserBean user, WLContactInfo contactInfo) {
        IxverixAccount mAccount = IxverixAccount.getInstance(context);
        userDbUtil.updateContactInfo(contactInfo);
        mAccount.saveUserInfo(user);
        if (mIxverixPref.getIsGuest()) {
            if (!contactInfo.isIncomplete()) {
                //set guest user as a registered user
                setGuestAsRegisteredUser(user);
                EventBus.getDefault().post(new ContactInfoUpdatedEvent(contactInfo));
            }

        }
    }

    private void notifyError(String errorMessage) {
        // Falls back to a long Toast on the presenter's context when no view is attached, so
        // zip-code errors still surface without a view.
        if (view != null) {
            view.onFailure(errorMessage);
        } else {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

}
