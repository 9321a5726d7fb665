/*
 * Shows a "Verify Quality" screen with a white action-bar title, and both the back key and the
 * home button finish it with RESULT_OK. Its lifecycle callbacks follow the same pattern as the
 * other screens. onStart and onStop open and close a Flurry session and report the start to Urban
 * Airship. onResume marks the app resumed and sends a "ScanResult-Screen" beacon. onPause marks it
 * paused and resets the launch-source flags. Two public result-code constants are declared
 * alongside.
 */
package com.ixverix.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.AppDelegate;
import com.ixverix.utilities.AppURLs;
import com.ixverix.utilities.Utils;
import com.flurry.android.FlurryAgent;
import com.urbanairship.UAirship;

import io.fabric.sdk.android.Fabric;

public class RetakeImageActivity extends BaseActivity {
    /**
     * Public result codes; this class itself only ever sets RESULT_OK.
     */
    public static final int RESULT_RETAKE_IMAGE = 16;
    public static final int RESULT_SEND_FOR_REVIEW = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppConstants.mCurrentActivity = this;

        if (AppURLs.CRASHLYTICS) {
            Fabric.with(this, new Crashlytics());
        }

        setContentView(R.layout.s_retake_image);

        // The title is set with the one-argument Html.fromHtml on every API level.
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>Verify Quality</font>"));
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        FlurryAgent.onStartSession(this, "");

        UAirship.shared().getAnalytics().activityStarted(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key ensures the caller receives RESULT_OK rather than the default
        // canceled result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, but only the home item closes the screen.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppDelegate.activityResumed();

        Utils.becons("ScanResult-Screen");

        ((AppDelegate) this.getApplication()).exportLog();
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppDelegate.activityPaused();
        // Launch-source flags are cleared on each pause so a later screen does not see a stale
        // launch reason.
        AppConstants.launchedFromNotification = false;
        AppConstants.launchedFromURLScheme = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }
}
