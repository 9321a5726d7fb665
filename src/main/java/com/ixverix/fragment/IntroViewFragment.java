/*
 * Shows one page of a four-page intro, and on the last page offers Facebook, Google, email sign-up
 * and skip. newInstance maps a page position to a drawable and stores it as "resId".
 * onActivityCreated shows that image and, only when it is the enjoy drawable, runs
 * initForEnjoyScreen to wire the buttons, the broadcast filter and the progress dialog. Facebook
 * and Google sign-in go through authenticationPresenter from BaseAuthFragment, and their results
 * come back through onResponseLoginSocialMedia or as local broadcasts handled by receiver. The
 * successful paths end in showMainPage or a direct start of MyWinesActivity, followed by finishing
 * the host activity.
 */
package com.ixverix.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixverix.activity.IntroActivity;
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

public class IntroViewFragment extends BaseAuthFragment implements View.OnClickListener {
    /**
     * Positions 0 to 3 give scan, track, discover and enjoy. Enjoy, the last page, is the only one
     * with login controls.
     */
    private static int[] introArray = new int[]{
            R.drawable.scan,
            R.drawable.track,
            R.drawable.discover,
            R.drawable.enjoy,
    };
    final List<String> newPermissionsRequest = new ArrayList<String>(
            Arrays.asList("email", "user_location", "user_birthday"));
    private Button mBtnfbLogin;
    private Button mBtnemailLogin;
    private TextView mbtnSkip;
    private Context mContext;
    private Button mGplusButton;
    private Activity mActivity;
    private Animation mFadeInAnimation;
    private IxverixPref mIxverixPref;
    private IxverixAppDialog mProgressDialog;

    /**
     * Request code given to SignUpActivity and matched in onActivityResult.
     */
    private final int REQUEST_SIGNUP_ACTIVITY = 100;

    /**
     * Filled with the two social-login response actions by initForEnjoyScreen.
     */
    private IntentFilter intentFilter = new IntentFilter();
    private boolean isReceiverRegistered;
    private LoginButton bFacebookLogin;

    /**
     * position must be 0 to 3, since a larger value indexes past introArray and throws
     * ArrayIndexOutOfBoundsException. For example, position 3 stores R.drawable.enjoy as "resId".
     */
    public static Fragment newInstance(int position) {
        IntroViewFragment fragment = new IntroViewFragment();

        Bundle b = new Bundle();
        b.putInt("resId", introArray[position]);

        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both fields hold the host activity; the fragment is attached by the time onCreate runs,
        // so getActivity() is not null here.
        mContext = getActivity();
        mActivity = getActivity();
        mFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);

    }

    private void showProgressDialog() {

        // Skips showing when the host is finishing. mProgressDialog must already exist, and only
        // showProgess on the enjoy page creates it.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mProgressDialog
                    .setMessage(getResources().getString(R.string.dryncing));
            mProgressDialog.show();
        }
    }

    /**
     * With a connection, passes the Google account data, this device's id and the product code
     * "tnb" to loginIxverixWithGoogle; offline, only a toast is shown.
     */
    public void googleAccountBinding(String accountName, String id, String accessToken) {

        if (Utils.checkInternet(getContext())) {
            String deviceID = Utils.deviceId(getContext());
            loginIxverixWithGoogle(accountName, id,
                    accessToken, deviceID,
                    "tnb");
        } else {
            showToast(R.string.netcheck_msg);
        }
    }

    private void loginIxverixWithGoogle(String googleAccountEmail, String gplusId,
                                      String accessToken, String deviceId, String prod) {
        JSONObject json = new JSONObject();
        try {
            json.put("device_id", deviceId);
            json.put("prod", prod);
            json.put("version",
                    Utils.getDeviceVersion());

            json.put("google_plus_id", gplusId);
            json.put("access_token", accessToken);
            json.put("google_plus_email",
                    googleAccountEmail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        IxverixApi mApi = new IxverixApi();
    }

    private void showProgess() {
        // Creates the dialog through IxverixAppDialog with this fragment as listener, and stops
        // taps outside it from cancelling it.
        mProgressDialog = IxverixAppDialog.show(getActivity(), "", true, false, this);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_introview, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This LoginButton is what authenticationPresenter receives for Facebook sign-in, while
        // mBtnfbLogin only triggers that flow.
        bFacebookLogin = (LoginButton) getView().findViewById(R.id.b_facebook_login);

        LinearLayout mLoginLayout = (LinearLayout) getView().findViewById(
                R.id.login_layout);
        mBtnfbLogin = (Button) getView().findViewById(R.id.btnfblogin);
        mBtnemailLogin = (Button) getView().findViewById(R.id.btnemaillogin);
        mGplusButton = (Button) getView().findViewById(R.id.btngpluslogin);
        mbtnSkip = (TextView) getView().findViewById(R.id.btnskip);

        // getArguments must have been set, as newInstance does, and the stored drawable decides
        // whether this is the login page.
        int resId = getArguments().getInt("resId");

        // Only the enjoy page fades its login row in and sets up sign-in.
        if (resId == R.drawable.enjoy) {
            mLoginLayout.startAnimation(mFadeInAnimation);
            initForEnjoyScreen();

        } else {

            // Other pages hide the login row and the skip link, leaving only the image.
            mLoginLayout.setVisibility(View.GONE);
            mbtnSkip.setVisibility(View.GONE);
        }

        ImageView imageView = (ImageView) getView().findViewById(R.id.imageview);
        imageView.setImageResource(resId);
    }

    /**
     * Runs only for the enjoy page. It creates mIxverixPref, which onReceive checks in order to
     * ignore broadcasts on any other page.
     */
    private void initForEnjoyScreen() {
        mIxverixPref = new IxverixPref(mContext);
        intentFilter.addAction("com.ixverix.webservices.rsqfbLogIn");
        intentFilter.addAction("com.ixverix.webservices.rsqgpLogIn");
        registerReceiver();
        showProgess();

        // The skip link stays hidden once skip or a social login has set isHasSkipRecord to true.
        if (IxverixAccount.getInstance(mContext)
                .isHasSkipRecord()) {
            mbtnSkip.setVisibility(View.GONE);

        } else {

            mbtnSkip.setVisibility(View.VISIBLE);

        }

        mBtnfbLogin.setOnClickListener(this);
        mBtnemailLogin.setOnClickListener(this);
        mbtnSkip.setOnClickListener(this);
        mGplusButton.setOnClickListener(this);

        // Bold Roboto for the three login buttons and regular Roboto for skip, loaded from the app
        // assets each time the page is set up.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Roboto-Bold.ttf");
        Typeface skipfont = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Roboto-Regular.ttf");

        mBtnfbLogin.setTypeface(font);
        mBtnemailLogin.setTypeface(font);
        mGplusButton.setTypeface(font);
        mbtnSkip.setTypeface(skipfont);

    }

    private void registerReceiver() {
    }

    @Override
    public void onDestroy() {
        // Only the enjoy page registers, so only it unregisters; onResume uses the same argument
        // check.
        if (getArguments().getInt("resId") == R.drawable.enjoy) {
            unRegisterReceiver();
        }
        super.onDestroy();
    }

    private void unRegisterReceiver() {
        // Resetting the flag makes any later call do nothing.
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(
                    receiver);
            isReceiverRegistered = false;
        }
    }

    public void dismissProgressDialog() {
        // The dialog exists only on the enjoy page, so the null check lets other pages call this
        // too.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

    }

    private void showMainPage() {

        UserBean currentUser = IxverixAccount.getInstance(getActivity())
                .getCurrentUser();

        // The install event is tracked only for a user with a non-empty id; a user without one is
        // still sent on to My Wines.
        if ((currentUser != null) && (currentUser.get_id() != null)
                && (currentUser.get_id().length() > 0)) {
            // Tracking code for Nanigans
            NanTracking nanTracking = new NanTracking();
            nanTracking.trackNanigansEvent(
                    getActivity().getApplicationContext(),
                    currentUser.get_id(), "install", "main");
        }
        // go to my wines
        Intent myWinesIntent = new Intent(mContext, MyWinesActivity.class);
        // Opens My Wines and finishes the host, which requires mContext to be an Activity.
        startActivity(myWinesIntent);
        ((Activity) mContext).finish();
    }

    // call back against social login api response
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // mIxverixPref is set only on the enjoy page, and hidden pages fail isVisible, so only a
            // visible enjoy page handles the response.
            if (mIxverixPref != null && isVisible()) {
                // dismiss the progress dialog
                ((IntroActivity) mActivity).dismissProgressDialog();
                dismissProgressDialog();

                // The response arrives as a "data" bundle with an "error" flag and, on success, a
                // serialized UserBean under "response".
                Bundle b = intent.getBundleExtra("data");

                // Because || short-circuits, Utils.isError runs only when "error" is true, and the
                // branch then proceeds only if it returns false. For example, error=false proceeds
                // at once, while error=true with isError returning true stops here and leaves any
                // retry to the callback.
                if (!b.getBoolean("error", false)
                        || !Utils
                        .isError(mContext, b, new CallBackListener() {

                            @Override
                            public void callBack() {
                                // The retry repeats the same provider that produced the response,
                                // chosen by the broadcast action.
                                if (intent != null) {
                                    if (intent.getAction().equals(
                                            "com.ixverix.webservices.rsqfbLogIn")) {
                                        showProgress(getString(R.string.dryncing));
                                        authenticationPresenter.doFacebookAuthentication(bFacebookLogin);
                                    } else if (intent.getAction().equals(
                                            "com.ixverix.webservices.rsqgpLogIn")) {
                                        showProgress(getString(R.string.dryncing));
                                        authenticationPresenter.doGoogleAuthentication(IntroViewFragment.this);
                                    }
                                }
                            }
                        })) {

                    if (intent.getAction().equals(
                            "com.ixverix.webservices.rsqfbLogIn")) {
                        UserBean user = (UserBean) b
                                .getSerializable("response");

                        // A failure while saving the user is printed, and the flow still continues
                        // to the main page.
                        try {
                            UserDbUtils userDB = new UserDbUtils(mContext);
                            userDB.saveUser(user);
                            IxverixAccount.getInstance(mContext)
                                    .enableFacebookAutoShare();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Setting the skip record hides the skip link on later runs.
                        IxverixAccount.getInstance(mContext)
                                .setIsHasSkipRecord(true);
                        Utils.becons("SignInViaFacebookSuccess");
                        showMainPage();

                    } else if (intent.getAction().equals(
                            "com.ixverix.webservices.rsqgpLogIn")) {
                        // Google success follows the Facebook path except that it does not enable
                        // Facebook auto-share.
                        UserBean userBean = (UserBean) b
                                .getSerializable("response");

                        try {
                            UserDbUtils userDB = new UserDbUtils(mContext);
                            userDB.saveUser(userBean);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        IxverixAccount.getInstance(mContext)
                                .setIsHasSkipRecord(true);
                        Utils.becons("SignInViaGooglePlusSuccess");
                        showMainPage();
                    }
                }
            } else {
                // Broadcasts that reach other pages, or an enjoy page that is not visible, are
                // only logged.
                Utils.log("Returned response from intro view fragment");
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registration is attempted each time the enjoy page resumes, and onDestroy undoes it.
        if (getArguments().getInt("resId") == R.drawable.enjoy) {
            registerReceiver();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For the sign-up request, RESULT_SIGNUP_ACTIVITY just finishes the host, and result code
        // 121 opens MyWinesActivity first.
        if (requestCode == REQUEST_SIGNUP_ACTIVITY
                && resultCode == SignUpActivity.RESULT_SIGNUP_ACTIVITY) {
            ((Activity) mContext).finish();
        }
        if (requestCode == REQUEST_SIGNUP_ACTIVITY
                && resultCode == 121) {

            Intent myWinesIntent = new Intent(mContext, MyWinesActivity.class);
            startActivity(myWinesIntent);
            ((Activity) mContext).finish();

        }
        // Every result, sign-up or not, is then passed to authenticationPresenter so that the
        // Facebook and Google flows receive their own results.
        authenticationPresenter.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Google goes through signInWithGoogle for its connectivity check, while Facebook
            // shows progress and starts at once.
            case R.id.btngpluslogin:
                signInWithGoogle();
                break;
            case R.id.btnfblogin:
                showProgress(getString(R.string.dryncing));
                authenticationPresenter.doFacebookAuthentication(bFacebookLogin);
                break;
            // Email sign-up is started for a result so that onActivityResult can close the intro
            // or move on from it.
            case R.id.btnemaillogin:
                Intent mIntent = new Intent(mContext, SignUpActivity.class);
                startActivityForResult(mIntent, REQUEST_SIGNUP_ACTIVITY);
                break;
            // Skip records itself so the link is hidden next time, then opens My Wines and
            // finishes the host, which must be an IntroActivity.
            case R.id.btnskip:
                Utils.becons("SkipForNowTapped");
                IxverixAccount.getInstance(getActivity())
                        .setIsHasSkipRecord(true);

                Intent myWinesIntent = new Intent(mContext,
                        MyWinesActivity.class);
                startActivity(myWinesIntent);
                ((IntroActivity) mContext).finish();

                break;
        }
    }

    private void signInWithGoogle() {
        // check weather internet is available
        if (Utils.checkInternet(mContext)) {
            showProgress(getString(R.string.dryncing));
            authenticationPresenter.doGoogleAuthentication(this);
        } else {
            // Offline, the error is reported through Utils.isError with no bundle and no callback.
            Utils.isError(mContext, null, null);
        }
    }

    // login Ixverix with facebook
    private void loginIxverixWithFacebook(String fbmail, String facebook_id,
                                        String access_token, String deviceId, String prod) {
        // Unlike showProgressDialog, this checks mProgressDialog, so it does nothing with the
        // dialog on pages where it was never created.
        if (getActivity() != null && mProgressDialog != null) {
            mProgressDialog
                    .setMessage(mContext.getResources().getString(R.string.dryncing));
            mProgressDialog.show();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("device_id", deviceId);
            json.put("prod", prod);
            json.put("version",
                    Utils.getDeviceVersion());

            json.put("facebook_id", facebook_id);

            json.put("access_token", access_token);
            json.put("facebook_emails", fbmail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        IxverixApi mApi = new IxverixApi();

    }

    /**
     * Called after a social login completes through the presenter; it goes straight to
     * showMainPage.
     */
    @Override
    public void onResponseLoginSocialMedia() {
        showMainPage();
    }
}
