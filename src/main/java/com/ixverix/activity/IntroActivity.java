/*
 * First-run screen: shows the intro pages in a ViewPager with a line indicator and notes in
 * IxverixPref that the intro was seen. It starts Localytics, Flurry, Urban Airship and, when
 * enabled, Crashlytics, and it sets itself as the current activity in AppConstants. Results of
 * activities it starts are passed on to its page fragments.
 */
package com.ixverix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.ixverix.adapter.IntroPagerAdapter;
import com.ixverix.preference.IxverixPref;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.AppDelegate;
import com.ixverix.utilities.AppURLs;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.localytics.android.Localytics;
import com.urbanairship.UAirship;
import com.viewpagerindicator.LinePageIndicator;

import io.fabric.sdk.android.Fabric;

public class IntroActivity extends BaseAuthActivity implements DialogInterface.OnCancelListener {

    public static final int RC_SIGN_IN = 10;
    public ViewPager mIntroViewPager;

    public LinePageIndicator mIndicator;

    private ConnectionResult mConnectionResult;
    private AsyncTask<Object, Void, String> mAuthTask;
    private IxverixAppDialog mProgressDialog;
    private boolean mIntentInProgress;
    private boolean mSignInClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConstants.mCurrentActivity = this;

        Localytics.autoIntegrate(getApplication());

        // Crashlytics is started only when the AppURLs flag enables it.
        if (AppURLs.CRASHLYTICS) {
            Fabric.with(this, new Crashlytics());
        }
        setContentView(R.layout.s_intro);
        mIntroViewPager = (ViewPager) findViewById(R.id.introViewPager);
        mIndicator = (LinePageIndicator) findViewById(R.id.indicator);
        setupViewPager();
        // Records that the intro has shown; later starts of the login page ask for the location.
        new IxverixPref(this).setIntroViewShowUp(true);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Flurry session opened here is closed in onStop.
        FlurryAgent.onStartSession(this, "");
        UAirship.shared().getAnalytics().activityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppDelegate.activityResumed();
        Utils.becons("Intro View-Screen");
        ((AppDelegate) getApplication()).exportLog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppDelegate.activityPaused();
        // Once this screen pauses, the launch-source flags are reset, so they no longer read true
        // for later screens.
        AppConstants.launchedFromNotification = false;
        AppConstants.launchedFromURLScheme = false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.cancel();
    }

    public void showIntroScreenViewPager() {
        if (mIntroViewPager != null) {
            // Moves to the second page (index 1); does nothing before the pager is found.
            mIntroViewPager.setCurrentItem(1);
        }
    }

    public void dismissProgressDialog() {

    }

    private void setupViewPager() {
        IntroPagerAdapter mIntroPagerAdpater = new IntroPagerAdapter(getSupportFragmentManager());
        mIntroViewPager.setAdapter(mIntroPagerAdpater);
        // Keeps one page on each side of the current one alive.
        mIntroViewPager.setOffscreenPageLimit(1);
        mIndicator.setViewPager(mIntroViewPager);
    }

    /**
     * The pages' Facebook buttons start the log-in from this activity, so its result is handed on
     * to the pages, whose presenters wait for it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // What a page started itself has already reached it.
        if ((requestCode >> 16) == 0) {
            // Every fragment the manager holds gets the result and decides from the request code
            // whether it is meant for it.
            for (Fragment page : getSupportFragmentManager().getFragments()) {
                page.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Passes each new launch intent to Localytics.
        Localytics.onNewIntent(this, intent);
    }

}
