/*
 * Runs a full-screen camera scan screen that hosts the ScanWineView fragment and animates two
 * "door" panels over it. startAnimation closes the doors. When the left close ends, the camera is
 * restarted, and 2 s later mUITask may finish PreviewActivity and then opens the doors. When the
 * left open ends, the accelerometer is registered 500 ms later, or on the next resume if the
 * screen is paused by then. Each sensor reading that moves an axis by more than 0.5 asks the
 * fragment to autofocus, and mAutoFocus lets only one request run until the camera callback fires.
 */
package com.ixverix.activity;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.ixverix.fragment.ScanWineView;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.AppDelegate;
import com.ixverix.utilities.AppURLs;
import com.ixverix.utilities.Utils;

import io.fabric.sdk.android.Fabric;

public class ScanActivity extends BaseActivity
        implements Animation.AnimationListener, SensorEventListener {

    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy only if it
     * still points to this instance.
     */
    public static Activity SCAN_ACTIVITY;

    private ScanWineView mCamFrag;
    private RelativeLayout mLeftDoor;
    private RelativeLayout mRightDoor;
    private Animation mLeftIn;
    private Animation mRightIn;
    private Animation mLeftOut;
    private Animation mRightOut;
    private Handler mHandler;

    private SensorManager mSensorManager;
    private Sensor mAccel;
    /**
     * True when no autofocus request is outstanding; it is set false when focus is requested and
     * true again in the autofocus callback.
     */
    private boolean mAutoFocus = true;
    /**
     * False until the first sensor event seeds the last-seen axis values.
     */
    private boolean mInitialized = false;
    private float mLastX = 0;
    private float mLastY = 0;
    private float mLastZ = 0;
    private boolean mPaused = false;
    /**
     * Set when the delayed sensor registration fires while paused, so that onResume registers the
     * accelerometer instead.
     */
    private boolean mSensorPending = false;

    Runnable mUITask = new Runnable() {
        @SuppressWarnings({"static-access"})
        public void run() {
            String refferedFrom = getIntent().getStringExtra("from");
            // Only a launch whose "from" extra is "preview" closes the still-open PreviewActivity
            // before the doors open.
            if (refferedFrom != null && refferedFrom.equals("preview") && PreviewActivity
                                                                                  .PREVIEW_ACTIVITY != null) {
                PreviewActivity.PREVIEW_ACTIVITY.finish();
            }
            mLeftDoor.startAnimation(mLeftOut);
            mRightDoor.startAnimation(mRightOut);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppConstants.mCurrentActivity = this;

        if (AppURLs.CRASHLYTICS) {
            Fabric.with(this, new Crashlytics());
        }

        SCAN_ACTIVITY = this;

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager
                .LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.s_scan);

        mLeftDoor = (RelativeLayout) findViewById(R.id.s_scan_left_door);
        mRightDoor = (RelativeLayout) findViewById(R.id.s_scan_right_door);

        // initialize the animations
        mLeftIn = AnimationUtils.loadAnimation(this, R.anim.close_left_door);
        mRightIn = AnimationUtils.loadAnimation(this, R.anim.close_right_door);
        mLeftIn.setFillAfter(true);
        mRightIn.setFillAfter(true);

        mLeftOut = AnimationUtils.loadAnimation(this, R.anim.open_left_door);
        mRightOut = AnimationUtils.loadAnimation(this, R.anim.open_right_door);
        mLeftOut.setFillAfter(true);
        mRightOut.setFillAfter(true);

        // listener right, only call onAnimationEnd one time for both animation
        mLeftIn.setAnimationListener(this);
        mLeftOut.setAnimationListener(this);

        mHandler = new Handler();

        mCamFrag = (ScanWineView) getSupportFragmentManager().findFragmentById(R.id
                                                                                       .s_scan_fragment);

        // The camera-initialized flag is reset before the fragment starts the camera again, and
        // the doors start hidden so the preview is visible immediately.
        AppConstants.CAMERA_HAVE_INITIALIZE = false;
        mLeftDoor.setVisibility(View.INVISIBLE);
        mRightDoor.setVisibility(View.INVISIBLE);

        mCamFrag.initViews();
        mCamFrag.startCamera();
    }

    @SuppressWarnings({"deprecation", "ResourceType"})
    public void startAnimation() {
        // The close animations keep their end state (fillAfter), so the doors stay shut until
        // mUITask starts the open animations.
        mLeftDoor.startAnimation(mLeftIn);
        mRightDoor.startAnimation(mRightIn);
    }

    public void onAnimationEnd(Animation animation) {
        // Only left-door animations have this listener, and equals tells the close end from the
        // open end.
        if (mLeftIn.equals(animation)) {
            mCamFrag.initViews();
            mCamFrag.startCamera();
            // Runs the open sequence 2000 ms after the camera restart, through mHandler so
            // onDestroy can cancel it.
            mHandler.postDelayed(mUITask, 2000);
        }
        if (mLeftOut.equals(animation)) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    // The runnable can fire after onPause, so registration is deferred rather than
                    // done on a paused activity.
                    if (mPaused) {
                        mSensorPending = true;
                    } else {
                        registerAccel();
                    }
                }
            }, 500);
        }
    }

    private void registerAccel() {
        // Looks up the sensor manager on each call and registers at the UI rate; onPause and
        // removeCallBack later unregister through the stored manager.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager
                .registerListener(ScanActivity.this, mAccel, SensorManager
                        .SENSOR_DELAY_UI);
    }

    public void onAnimationRepeat(Animation animation) {
        // no implement
    }

    public void onAnimationStart(Animation animation) {
        // no implement
    }

    @Override
    protected void onDestroy() {
        // Dropping every pending post keeps mUITask and the delayed sensor registration from
        // running on a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        if (SCAN_ACTIVITY == this) {
            SCAN_ACTIVITY = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        // Completes a registration that was deferred while paused.
        if (mSensorPending) {
            mSensorPending = false;
            registerAccel();
        }
        AppDelegate.activityResumed();

        Utils.becons("Scan-Screen");

        ((AppDelegate) this.getApplication()).exportLog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;

        AppDelegate.activityPaused();

        // The manager stays null until registerAccel first runs, so nothing is unregistered before
        // the doors have opened.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }

        AppConstants.launchedFromNotification = false;
        AppConstants.launchedFromURLScheme = false;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // no implement
    }

    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Seeding with the first reading makes its deltas zero, so the first event never triggers
        // a focus.
        if (!mInitialized) {
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mInitialized = true;
        }
        float deltaX = Math.abs(mLastX - x);
        float deltaY = Math.abs(mLastY - y);
        float deltaZ = Math.abs(mLastZ - z);
        // Deltas compare consecutive readings, not a fixed baseline. For example, x moving from
        // 0.2 to 0.9 gives 0.7 > 0.5 and requests focus if none is pending. Once one axis has
        // requested, the later checks see mAutoFocus false and skip.
        if (deltaX > .5 && mAutoFocus) {
            // autofocus
            mAutoFocus = false;
            mCamFrag.setCameraFocus(myAutoFocusCallback);
        }
        if (deltaY > .5 && mAutoFocus) {
            // autofocus
            mAutoFocus = false;
            mCamFrag.setCameraFocus(myAutoFocusCallback);
        }
        if (deltaZ > .5 && mAutoFocus) {
            // autofocus
            mAutoFocus = false;
            mCamFrag.setCameraFocus(myAutoFocusCallback);
        }
        mLastX = x;
        mLastY = y;
        mLastZ = z;
    }

    private Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean autoFocusSuccess, Camera camera) {
            // Re-arms focusing whether or not the focus succeeded.
            mAutoFocus = true;
            return;
        }
    };

    /**
     * Stops sensor updates without pausing; posts already on mHandler are left in place.
     */
    public void removeCallBack() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    /**
     * Returns true while no focus request is outstanding, not while one is in progress.
     */
    public boolean isAutoFocusing() {
        return mAutoFocus;
    }
}
