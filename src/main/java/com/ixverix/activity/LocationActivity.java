/*
 * Dialog-only activity that shows a location alert built from extras: a title, a body, two button
 * titles and a state name. It records the resulting shipping state on IxverixAccount. Button
 * titles decide what each button does: a cancel button titled "No thanks" just cancels, and a
 * positive button titled "Choose state" opens ListDialogActivity in "states" mode. A cancel button
 * with any other title also opens that list, while a positive button with any other title looks up
 * and saves the named state. Every path through the alert and the list ends with finish.
 */
package com.ixverix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.crashlytics.android.Crashlytics;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.State;
import com.ixverix.presenter.StatesPresenter;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.AppDelegate;
import com.ixverix.utilities.AppURLs;
import com.ixverix.views.StatesView;
import com.flurry.android.FlurryAgent;
import com.urbanairship.UAirship;

import io.fabric.sdk.android.Fabric;

import java.util.List;

public class LocationActivity extends BaseActivity implements StatesView {
    private StatesPresenter statesPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statesPresenter = new StatesPresenter(this, this);
        AppConstants.mCurrentActivity = this;
        if (AppURLs.CRASHLYTICS)
            Fabric.with(this, new Crashlytics());
        // Touches outside do not close the activity, and onTouchEvent also consumes every touch.
        setFinishOnTouchOutside(false);
        Bundle bundle = getIntent().getExtras();
        // Without extras no alert is built.
        if (bundle != null) {
            String title = bundle.getString("title");
            String body = bundle.getString("body");
            String cnlButton = bundle.getString("cancelButtonTitle");
            String othrButton = bundle.getString("otherButtonTitle");
            String state = bundle.getString("state");
            showAlert(title, body, cnlButton, othrButton, state);
        }

    }

    private void showAlert(final String title,
                           final String message, final String cancelButtonTitle,
                           final String otherButtonTitle, final String state) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LocationActivity.this, R.style.LocationThemeDialog);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Titles are compared case-insensitively; a null or different cancel title opens
                // the state list instead.
                if (cancelButtonTitle != null && cancelButtonTitle.equalsIgnoreCase("No thanks")) {
                    dialog.cancel();
                } else {
                    Intent intent = new Intent(LocationActivity.this, ListDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("for", "states");
                    // 150 is the request code that onActivityResult checks for.
                    startActivityForResult(intent, 150);
                }
            }
        });
        builder.setPositiveButton(otherButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (otherButtonTitle != null && otherButtonTitle.equalsIgnoreCase("Choose state")) {
                    Intent intent = new Intent(LocationActivity.this, ListDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("for", "states");
                    startActivityForResult(intent, 150);
                } else {
                    // The state is looked up by name through StatesPresenter; an unknown name
                    // saves nothing, but the activity still finishes.
                    State _state = statesPresenter.stateWithName(state, LocationActivity.this);
                    if (_state != null) {
                        IxverixAccount.getInstance(LocationActivity.this).setShippingState(_state);
                    }
                    finish();
                }
            }
        });
        // Any cancel, including the "No thanks" button and the back key, ends the activity here.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        // Outside taps do not cancel the dialog; the back key still does, which finishes the
        // activity through the cancel listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK pick from the list is saved, as a State built from just its name and code
        // extras. Any other outcome finishes without saving.
        if (requestCode == 150 && resultCode == RESULT_OK) {
            State state = new State(data.getStringExtra("state_name"), data.getStringExtra("state_code"));
            IxverixAccount.getInstance(this).setShippingState(state);
            finish();
        } else
            finish();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches the activity so none falls through.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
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
        ((AppDelegate) getApplication()).exportLog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppDelegate.activityPaused();
        AppConstants.launchedFromNotification = false;
        AppConstants.launchedFromURLScheme = false;
    }

    @Override
    public void setStates(List<State> items) {

    }

    @Override
    public void onFailure(String message) {

    }
}
