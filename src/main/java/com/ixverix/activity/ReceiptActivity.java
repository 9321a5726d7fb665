/*
 * Shows the receipt screen under a white "Receipt" action-bar title, and both the back key and the
 * home button close it with RESULT_OK. The lifecycle callbacks keep the shared state and analytics
 * in step. onStart opens a Flurry session and reports the start to Urban Airship, and onStop ends
 * the Flurry session. onResume marks the app resumed, activates Facebook app events and sends a
 * "Receipt-Screen" beacon. onPause marks it paused and clears the launch-source flags. The share
 * helpers build a Facebook link share from a Bottle's URL and a length-capped "Enjoying ..."
 * message.
 */
package com.ixverix.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.ixverix.bean.Bottle;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.AppDelegate;
import com.ixverix.utilities.AppURLs;
import com.ixverix.utilities.Utils;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;
import com.urbanairship.UAirship;

import io.fabric.sdk.android.Fabric;

public class ReceiptActivity extends BaseActivity{

    private boolean canPresentShareDialog;
    private boolean isImage = false;
    private Bitmap shareBitmap;
    private static final String PERMISSION = "publish_actions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppConstants.mCurrentActivity = this;

        if (AppURLs.CRASHLYTICS) {
            Fabric.with(this, new Crashlytics());
        }

        if (savedInstanceState != null) {
            String PENDING_ACTION_BUNDLE_KEY = "com.facebook.samples.hellofacebook:PendingAction";
            String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
        }

        setContentView(R.layout.s_receipt);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Html.fromHtml with a mode flag exists only from API 24 (N), so older devices use the
        // one-argument form, which renders the same white font tag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>Receipt</font>", Html
                    .FROM_HTML_MODE_LEGACY));
        } else {
            getActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>Receipt</font>"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item finishes the activity, but the method returns true for every item, so
        // all menu selections are reported as handled.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        FlurryAgent.onStartSession(this, "");

        UAirship.shared().getAnalytics().activityStarted(this);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here so the caller always gets RESULT_OK, the same result the
        // action-bar home button gives.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppDelegate.activityResumed();
        AppEventsLogger.activateApp(this);

        Utils.becons("Receipt-Screen");

        ((AppDelegate) this.getApplication()).exportLog();
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppDelegate.activityPaused();
        // Both launch-source flags are reset on every pause, so they describe only the launch that
        // brought this screen forward.
        AppConstants.launchedFromNotification = false;
        AppConstants.launchedFromURLScheme = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    /**
     * Opens the Facebook share dialog with the bottle's URL as the link; no share text is attached
     * to the content.
     */
    public void shareToFacebook(Bottle pItem) {

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(pItem.getBottle_url()))
                .build();

        ShareDialog.show(this, content);
    }

    private String shareMessageForBottle(Bottle pItem) {
        String message = unTrimmedShareMessageForBottle(pItem);
        // A message over 106 characters is cut to its first 102 characters plus "...", so the
        // result is 105 characters long. For example, a 120-character message becomes 102
        // characters plus "...". A message of exactly 106 characters is kept whole.
        if (message.length() > 106) {
            String tmpStr = message;
            tmpStr = tmpStr.substring(0, 102);
            tmpStr += "...";
            message = tmpStr;
        }
        return message;
    }

    private String unTrimmedShareMessageForBottle(Bottle pItem) {
        String message;
        // A non-empty wine name wins. Otherwise the message is built from the grape and then the
        // winery, so grape "Merlot" with winery "Acme" gives "Enjoying Merlot Acme", and an empty
        // grape gives "Enjoying Acme".
        if (pItem != null && pItem.getWine_name() != null && pItem.getWine_name().length() > 0) {
            message = "Enjoying " + pItem.getWine_name();
        } else {
            message = "Enjoying " + (pItem.getGrape() != null && pItem.getGrape().length() > 0 ? pItem.getGrape() + " " : "") + pItem.getWinery_name();
        }
        return message;
    }

}
