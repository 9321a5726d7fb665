/*
 * Runs the wine-label scanning camera screen inside a ScanActivity: onCreateView inflates the
 * layout and, on Lollipop and later, builds a Camera2Preview and asks for camera and storage
 * permission, while onActivityCreated registers an accelerometer listener, takes a partial wake
 * lock and creates the storage folder. A capture goes through takeImage2 on Camera2 or through
 * takeImage and mPictureCallback on older devices, where the JPEG is written on a worker thread
 * that then posts a Message to mHandler. mHandler derives rotateBy from the latest accelerometer
 * reading and slides the capture controls away. When that slide ends, goToPreview opens
 * PreviewActivity with screen geometry and rotation extras and finishes the host. lastX, lastY,
 * picData and rotateBy are the state shared between the sensor listener, the handler and
 * goToPreview.
 */
package com.ixverix.fragment;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ixverix.activity.PreviewActivity;
import com.ixverix.activity.ScanActivity;
import com.ixverix.bean.Bottle;
import com.ixverix.components.Camera2Preview;
import com.ixverix.components.CameraPreview;
import com.ixverix.interfaces.OutputListener;
import com.ixverix.preference.IxverixPref;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WLCameraTagger;

import io.intercom.android.sdk.Intercom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class ScanWineView extends BaseFragment implements View.OnClickListener,
        Camera.ShutterCallback, Animation.AnimationListener {
    private static final int REQUEST_GPS_PERMISSION = 30;
    /**
     * Request code sent with the camera and storage permission request in onCreateView.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 31;
    private CameraPreview mCamview;
    private Camera2Preview mCam2view;
    private View view;
    /**
     * Current flash state as last set by switchToFlash or switchToFlash2; onClick passes it in so
     * each press flips it.
     */
    private boolean isFlashlight = false;
    private RelativeLayout mCamera_capture_controllers;
    private RelativeLayout mCameraframe_container;
    private FrameLayout mCamera_layout;
    private RelativeLayout mCameraInstruction_layout;
    private ImageButton mBtnFlash;
    private Activity mActivity;
    private Button mBtnCapture;
    private ImageView imageView;
    /**
     * Created on the first successful capture in mHandler; onAnimationEnd compares against this
     * exact instance, so only this slide leads to the preview.
     */
    private TranslateAnimation mCameraControlAnim;
    /**
     * Data of the last message from the save thread: either "path" of the written JPEG or "error"
     * set to true.
     */
    private Bundle picData;
    private View mCameraBg;
    /**
     * Display size in pixels, read in initScreen and used by adaptCameraFrame to fit the preview
     * to the screen.
     */
    private int deviceWidth;
    private int deviceHeight;

    private Context mContext;
    private WLCameraTagger mEventTagger;
    private IxverixPref ixverixPref;
    /**
     * Request code for the gallery pick through PreviewActivity, matched in onActivityResult.
     */
    private static final int REQUEST_IMAGE_GALLERY = 120;

    private boolean isPaused;
    /**
     * Latest accelerometer x and y values, written on each sensor event and read by mHandler to
     * choose the photo rotation; both stay 0 when no accelerometer exists.
     */
    private float lastX;
    private float lastY;
    /**
     * Rotation in degrees (0, 90, -90 or 180) sent to the preview as "rotate".
     */
    private int rotateBy;
    private PowerManager.WakeLock mWakeLock;
    private SensorManager sensorManager;
    private SensorEventListener mAccelListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initScreen reads views from this inflated layout, so inflation has to come first.
        view = inflater.inflate(R.layout.wl_f_scan, container, false);
        initScreen();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCam2view = new Camera2Preview(getActivity(), mHandler);
            mCam2view.startBackgroundThread();
            // hasAllPermissions returns true below API 23, so the request below is only made where
            // runtime permissions apply.
            mCam2view.setmPermissionsGranted(hasAllPermissions(mContext, CAMERA, WRITE_EXTERNAL_STORAGE));
            if (!mCam2view.ismPermissionsGranted()) {
                // The cast requires the host activity to be a ScanActivity.
                ActivityCompat.requestPermissions((ScanActivity) mContext,
                        new String[]{CAMERA, WRITE_EXTERNAL_STORAGE},
                        REQUEST_CAMERA_PERMISSION);
            }
        }

        // progress dialog
        Dialog dialog = new Dialog(mActivity, R.style.LocationThemeDialog);
        dialog.setContentView(R.layout.e_progress_dialog);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Make sure intercom chat button is hidden off screen
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
        setupAccelerometer();
        PowerManager pm = (PowerManager) mContext
                .getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        // A partial wake lock keeps the CPU running, not the screen; it is held until onDestroy
        // releases it.
        mWakeLock.acquire();

        ixverixPref = new IxverixPref(mContext);
        ixverixPref.setScannerViewCount();
        // Builds the folder path under external storage and creates it if missing; the result of
        // mkdirs is not checked.
        AppConstants.directory = Environment.getExternalStorageDirectory()
                .toString() + File.separator + "SpiritedGourmet";
        if (!new File(AppConstants.directory).isDirectory()) {
            new File(AppConstants.directory).mkdirs();
        }

        // The background view is made visible before its rotate-in animation starts, or the
        // animation would run on a hidden view.
        mCameraBg.setVisibility(View.VISIBLE);
        Animation startAnim = AnimationUtils.loadAnimation(mContext,
                R.anim.left_rotate_animation);
        if (startAnim != null) {
            mCameraBg.startAnimation(startAnim);
        }
        mEventTagger = new WLCameraTagger(getActivity());
    }

    /**
     * Setup accelerometer listener
     */
    private void setupAccelerometer() {
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

        // Without an accelerometer no listener is registered, so mAccelListener stays null and
        // onDestroy skips unregistering it.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mAccelListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent sensorEvent) {
                    // Index 0 is the device x axis and index 1 the y axis; only the last pair is
                    // kept, with no smoothing.
                    lastX = sensorEvent.values[0];
                    lastY = sensorEvent.values[1];
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int i) {

                }
            };
            // Unregistered in onDestroy; events arrive at the normal rate for as long as the
            // fragment exists.
            sensorManager.registerListener(mAccelListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Returns false at the first permission not granted; returns true below API 23, when context
     * or permissions is null, or when the list is empty.
     */
    public static boolean hasAllPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context != null && permissions != null) {
                for (String permission : permissions) {
                    if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void initiateTineye() {
        String transparentUrl = "";
        String dealPic = ixverixPref.getDealPic();
        // With no stored deal picture, nothing is built.
        if (dealPic != null) {
            Bottle bottle = new Bottle();
            bottle.setCuration_state(Bottle.CURATION_STATE_SCANNING);
            transparentUrl = "file://" + dealPic;
            bottle.setBottle_label(transparentUrl);
        }


    }

    @Override
    public void onResume() {
        // On Camera2 the background thread is restarted on every resume; if the preview surface is
        // not ready yet only the texture listener is set, otherwise the camera is opened at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mCam2view != null) {
                mCam2view.startBackgroundThread();
                if (!mCam2view.isAvailable())
                    mCam2view.setSurfaceTextureListener();
                else {
                    mCam2view.openCamera2();
                }
            }
        } else {
            // On older devices the camera is restarted only when the preview reports itself
            // paused.
            if (mCamview != null && mCamview.isPaused()) {
                startCamera();
            }
        }
        if (mEventTagger != null) {
            mEventTagger.onStart(System.currentTimeMillis());
        }
        super.onResume();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onPause: the Camera2 camera is closed here, and onResume opens it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mCam2view.closeCamera();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void setCameraView() {
        mCamera_layout.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Checking for an existing child keeps the single Camera2Preview from being added
            // twice when setCameraView runs again, for example after a cancelled gallery pick.
            if (mCamera_layout.getChildAt(0) == null) {
                mCamera_layout.addView(mCam2view);

                mCam2view.setOutputListener(new OutputListener() {
                    @Override
                    public void onOutputSizeDefined(int width, int height, boolean swappedDimension) {
                        // Once the camera output size is known, the frame is refitted to its
                        // aspect ratio.
                        adaptCameraFrame(width, height, swappedDimension);
                    }

                    @Override
                    public void onCameraPermissionDenied() {
                        // A denied camera permission closes the whole screen; getActivity is null
                        // once the fragment is detached, hence the check.
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
            }
        } else {
            // On older devices a new CameraPreview is built on each call and its size is known at
            // once, so the frame is fitted right away with swappedDimension false.
            mCamview = new CameraPreview(mContext);
            mCamview.setLayoutSize(mCamera_layout);
            mCamera_layout.addView(mCamview);
            adaptCameraFrame(mCamview.getCameraWidth(), mCamview.getCameraHeight(), false);
        }
        mCamera_capture_controllers.setVisibility(View.VISIBLE);
    }

    /**
     * Widens the camera layout with equal negative side margins so the preview keeps its aspect
     * ratio at full screen height. Example: preview 1080x1440 on a 1080x1920 screen gives ratios
     * 1.333 and 1.777, hg = 1080*1920/1440 = 1440, margins = 360, and each side gets -180, so the
     * layout is 1440 wide, which matches 3:4 at 1920 high.
     */
    private void adaptCameraFrame(double width, double height, boolean swappedDimension) {
        double dividePreview = height / width;
        double divideResult = (double) deviceHeight / deviceWidth;
        // Exact double comparison, so only identical ratios take the else branch.
        if (dividePreview != divideResult) {
            double hg = deviceHeight;
            hg = width * hg / height;
            mCamera_layout.getLayoutParams();
            final int margins = (int) hg - deviceWidth;
            // The margins are applied on the UI thread 200 ms later, not during the current pass.
            mCamera_layout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) mCamera_layout
                            .getLayoutParams();
                    flp.setMargins(margins / -2, 0, margins / -2, 0);
                    mCamera_layout.setLayoutParams(flp);
                }
            }, 200);
        } else {
            // Equal ratios: the params object is set to the full display size in place, without a
            // setLayoutParams call.
            ViewGroup.LayoutParams param = mCamera_layout.getLayoutParams();
            param.height = deviceHeight;
            param.width = deviceWidth;
        }
    }

    public void startCamera() {
        mCamera_layout
                .setBackgroundColor(Color.BLACK);
        setCameraView();
    }

    /**
     * Shows the stored deal picture, not the path argument, in place of the live camera: Glide
     * loads it through a file URL with a placeholder, the image view is added to the frame
     * container, and the camera and its controls are hidden.
     */
    public void setImageView(String path) {

        mCamera_layout
                .setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams l_params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(l_params);


        String imgPath = ixverixPref.getDealPic();
        String newPath = "file:///" + imgPath;
        Glide.with(getContext())
                .load(newPath)
                .placeholder(R.drawable.default_wine_image)
                .into(imageView);
        mCameraframe_container.addView(imageView);
        mCamera_layout.setVisibility(View.GONE);
        mCamera_capture_controllers.setVisibility(View.GONE);
    }

    @SuppressWarnings("deprecation")
    private void initScreen() {
        // Both fields refer to the host activity; this runs from onCreateView after inflation, so
        // getActivity is already set.
        mContext = getActivity();
        mActivity = getActivity();
        imageView = new ImageView(mContext);
        mCamera_capture_controllers = (RelativeLayout) view
                .findViewById(R.id.camera_capture_controllers);
        mCameraframe_container = (RelativeLayout) view
                .findViewById(R.id.cameraframe_container);
        mCameraInstruction_layout = (RelativeLayout) view.findViewById(R.id.camera_instructions_layout);
        mCameraBg = view.findViewById(R.id.camera_bg);
        RelativeLayout mTopLayout = (RelativeLayout) view.findViewById(R.id.camera_controllers);
        // Display metrics give the full screen size in pixels that adaptCameraFrame compares
        // against.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        deviceWidth = dm.widthPixels;
        deviceHeight = dm.heightPixels;

        Rect rectgle = new Rect();
        Window window = mActivity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        int mTopLayoutHeight = Utils.convertDpToPx(138, mContext);
        int deviceEdittextHeight = (rectgle.height() - mTopLayoutHeight);


        mCamera_layout = (FrameLayout) view.findViewById(R.id.camera_layout);
        ImageView mBtnCameraClose = (ImageView) view
                .findViewById(R.id.btncross);
        mBtnCapture = (Button) view.findViewById(R.id.btncapture);
        ImageButton mBtnGallery = (ImageButton) view
                .findViewById(R.id.btngallery);
        mBtnFlash = (ImageButton) view.findViewById(R.id.btnflash);
        // INVISIBLE rather than GONE keeps the button's space in the layout on devices without a
        // flash.
        if (isFlashPresent()) {
            mBtnFlash.setVisibility(View.VISIBLE);
        } else {
            mBtnFlash.setVisibility(View.INVISIBLE);
        }
        ImageButton mBtnCameraInstruction = (ImageButton) view
                .findViewById(R.id.btninstruction);
        mBtnCameraInstruction.setOnClickListener(this);
        mCameraInstruction_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motion) {
                // The first touch-down anywhere on the overlay hides it and consumes the event;
                // other actions pass through.
                if (motion.getAction() == MotionEvent.ACTION_DOWN) {
                    hideInstruction();
                    return true;
                }
                return false;
            }
        });
        mBtnCameraClose.setOnClickListener(this);
        mBtnCapture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Capture is disabled at once so a second tap cannot start another picture; only
                // the error path in mHandler enables it again.
                mBtnCapture.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    takeImage2();
                } else {
                    takeImage();
                }
            }
        });
        mBtnGallery.setOnClickListener(this);
        mBtnFlash.setOnClickListener(this);
        // ixverixPref is set only in onActivityCreated, which runs after onCreateView, so this
        // delayed hint applies only when initScreen runs again, e.g. through initViews.
        if (ixverixPref != null
                && !ixverixPref.getIsCameraInstructionViewed()) {
            Handler mHandler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    showInstruction();
                }
            };
            // The first-time hint appears 3 seconds after the screen is set up.
            int DELAY_TIME = 3000;
            mHandler.postDelayed(runnable, DELAY_TIME);

        }
    }

    private boolean isFlashPresent() {
        return mActivity.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btncross:
                mActivity.finish();
                break;
            case R.id.btninstruction:
                showInstruction();
                break;
            case R.id.btnflash:
                // The current flash state is passed in, so each press toggles it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    switchToFlash2(isFlashlight);
                else
                    switchToFlash(isFlashlight);
                break;
            // The gallery pick runs through PreviewActivity with "from" set to "gallery"; a cancel
            // comes back through onActivityResult and restarts the camera.
            case R.id.btngallery:
                if (mEventTagger != null) {
                    mEventTagger.onGalleryPick();
                }
                Intent intent = new Intent(mActivity, PreviewActivity.class);
                intent.putExtra("from", "gallery");
                startActivityForResult(intent, REQUEST_IMAGE_GALLERY);
                mActivity.overridePendingTransition(
                        R.anim.activity_slide_left_in,
                        R.anim.activity_slide_left_out);
                break;
        }
    }

    private void hideInstruction() {
        Animation mAnimation_fadeout = AnimationUtils.loadAnimation(mActivity,
                android.R.anim.fade_out);
        mAnimation_fadeout.setDuration(500);
        mCameraInstruction_layout.startAnimation(mAnimation_fadeout);
        // Visibility changes at once, while the fade-out still draws over 500 ms.
        mCameraInstruction_layout.setVisibility(View.INVISIBLE);
    }

    private void showInstruction() {
        Animation mAnimation_enter = AnimationUtils.loadAnimation(mActivity,
                android.R.anim.fade_in);
        mAnimation_enter.setDuration(500);
        mCameraInstruction_layout.startAnimation(mAnimation_enter);
        mCameraInstruction_layout.setVisibility(View.VISIBLE);
        // Marks the hint as seen, so the delayed hint in initScreen is skipped from then on.
        ixverixPref.setCameraInstructionViewed();
    }

    public void takeImage2() {
        if (mCam2view != null) {
            mCam2view.takePicture();
        }
    }

    public void takeImage() {
        if (mCamview != null) {
            ((ScanActivity) mActivity).removeCallBack();
            System.gc();
            mCamview.takePicture(this, null, mPictureCallback);
        }
    }

    /**
     * Created when the fragment is constructed, so it handles messages on that thread's looper;
     * the save thread and Camera2Preview send capture results here.
     */
    Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            picData = msg.getData();
            rotateBy = 0;
            // Rotation is picked from the tilt at the moment the result arrives. Example: x 9.8, y
            // 0.5 means landscape with the left side down, giving -90; x -9.8 gives 90; y -9.8
            // gives 180; upright (y 9.8) stays 0.
            float absX = lastX >= 0 ? lastX : -1 * lastX;
            float absY = lastY >= 0 ? lastY : -1 * lastY;
            // The 2.5 margin stops a nearly diagonal hold from counting as horizontal.
            if (absX > absY && (absX - absY) >= 2.5) {
                // the device is horizontal
                rotateBy = 90;
                if (lastX > 0)
                    rotateBy = -90;
            } else if (lastY <= -5) {
                // the device is upside down
                rotateBy = 180;
            }
            // On a failed save the user is told and capture is enabled again; the controls stay in
            // place.
            if (picData.getBoolean("error", false)) {
                Toast.makeText(mActivity, "Unable to take picture",
                        Toast.LENGTH_SHORT).show();
                mBtnCapture.setEnabled(true);

            } else {
                // The slide moves the controls down by their own height over 500 ms, and fillAfter
                // keeps them off screen afterwards.
                if (mCameraControlAnim == null) {
                    mCameraControlAnim = new TranslateAnimation(0, 0, 0,
                            mCamera_capture_controllers.getHeight());
                    mCameraControlAnim.setDuration(500);
                    mCameraControlAnim.setFillAfter(true);
                    mCamera_capture_controllers
                            .startAnimation(mCameraControlAnim);
                }
                // The listener is attached in the same message that started the animation, before
                // its first frame is drawn, so onAnimationEnd still fires.
                mCameraControlAnim.setAnimationListener(ScanWineView.this);

            }
        }
    };
    private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {

            // The preview is stopped so the frame freezes while the file is written off the camera
            // callback thread.
            ixverixPref.setImageSearchCount();
            mCamview.stopPreview();

            Thread saveThread = new Thread() {
                public void run() {
                    try {
                        // The file name is winepic plus a random number from 0 to 9999 in
                        // AppConstants.imageDirectory; a file with the same name is deleted and
                        // replaced.
                        Random generator = new Random();
                        int n = 10000;
                        n = generator.nextInt(n);
                        String Imageurl = AppConstants.imageDirectory
                                + "/winepic" + n + ".jpg";
                        File file = new File(Imageurl);
                        if (file.isFile()) {
                            file.delete();
                        }
                        file.createNewFile();
                        FileOutputStream outstr1;
                        outstr1 = new FileOutputStream(file);
                        try {
                            outstr1.write(data);
                            outstr1.flush();
                        } finally {
                            outstr1.close();
                        }
                        // Asks the media scanner to index the new JPEG; the completion callback
                        // does nothing.
                        MediaScannerConnection.scanFile(mContext,
                                new String[]{Imageurl}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path,
                                                                Uri uri) {
                                    }
                                });
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("path", file.getPath());
                        msg.setData(bundle);
                        // Success and failure both end in a message to mHandler, which runs on its
                        // own looper rather than on this worker thread.
                        mHandler.sendMessage(msg);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("error", true);
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                    }
                }
            };
            saveThread.start();

        }
    };
    /**
     * Takes the picture after autofocus completes, whether focusing succeeded or not, using the
     * same callbacks as takeImage; it is meant to be passed to setCameraFocus.
     */
    Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            System.gc();
            mCamview.takePicture(ScanWineView.this, null, mPictureCallback);

        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // The Camera2 camera is released on every pause and reopened by onResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mCam2view.closeCamera();
    }


    /**
     * isFlash is the current state: false turns the flash on, true turns it off. The button image,
     * the event name and the tagger all follow the new state, and nothing happens before the
     * preview exists.
     */
    public void switchToFlash(boolean isFlash) {
        if (mCamview != null) {
            if (!isFlash) {
                Utils.becons("FlashOn");
                isFlashlight = true;
                mBtnFlash.setBackgroundResource(R.drawable.flashbutton_on);
                mCamview.flashEnable(true);
            } else {
                Utils.becons("FlashOff");
                isFlashlight = false;
                mBtnFlash.setBackgroundResource(R.drawable.flashbutton_off);
                mCamview.flashEnable(false);
            }

            if (mEventTagger != null) {
                mEventTagger.onFlashToggle(isFlashlight);
            }
        }
    }

    /**
     * Same toggle as switchToFlash, applied to the Camera2 preview.
     */
    public void switchToFlash2(boolean isFlash) {
        if (mCam2view != null) {
            if (!isFlash) {
                Utils.becons("FlashOn");
                isFlashlight = true;
                mBtnFlash.setBackgroundResource(R.drawable.flashbutton_on);
                mCam2view.flashEnable(true);
            } else {
                Utils.becons("FlashOff");
                isFlashlight = false;
                mBtnFlash.setBackgroundResource(R.drawable.flashbutton_off);
                mCam2view.flashEnable(false);
            }

            if (mEventTagger != null) {
                mEventTagger.onFlashToggle(isFlashlight);
            }
        }
    }



    @Override
    public void onShutter() {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only the capture slide leads to the preview; picData then holds the saved file's "path".
        if (animation == mCameraControlAnim) {
            goToPreview(picData.getString("path"));
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onDestroy() {

        // Releases what onActivityCreated and setupAccelerometer set up; each check lets this run
        // even if that setup never happened.
        if (mEventTagger != null) {
            mEventTagger.onDestroy(System.currentTimeMillis());
        }
        if (sensorManager != null && mAccelListener != null) {
            sensorManager.unregisterListener(mAccelListener);
        }
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        super.onDestroy();
    }

    public void fillParent() {
        // getView is null before onCreateView and after the view is destroyed.
        getView().findViewById(R.id.f_scan_parent).setBackgroundColor(
                Color.BLACK);
    }

    public void initViews() {
        initScreen();
    }

    public void stopCamera() {

    }

    public void setCameraFocus(Camera.AutoFocusCallback autoFocus) {
        // Autofocus is requested only on the older camera path and only once its surface exists.
        if (mCamview != null && mCamview.isSurfaceCreated()) {
            this.mCamview.autoFocus(autoFocus);
        }
    }

    private void goToPreview(String path) {
        // Passes the image path and on-screen geometry so the preview screen can line its layout
        // up with what the camera showed.
        Intent intent = new Intent(mContext, PreviewActivity.class);
        intent.putExtra("imagePath", path);

        int[] location = new int[2];
        mCameraframe_container.getLocationOnScreen(location);
        Rect r = new Rect();
        mCameraframe_container.getLocalVisibleRect(r);
        // Screen rectangle of the visible part of the frame container: top-left from
        // getLocationOnScreen plus the width and height of its local visible rect.
        Rect visibleRect = new Rect(location[0], location[1], location[0] + r.width(), location[1] + r.height());        //send visible rect of frame container
        intent.putExtra("visibleleft", visibleRect.left);
        intent.putExtra("visibletop", visibleRect.top);
        intent.putExtra("visibleright", visibleRect.right);
        intent.putExtra("visiblebottom", visibleRect.bottom);


        int[] cameralocation = new int[2];
        mCamera_layout.getLocationOnScreen(cameralocation);
        // Full camera layout bounds, which can extend past the screen edges; with -180 margins on
        // a 1080-wide screen, left is -180 and right is 1260.
        Rect cameraRect = new Rect(cameralocation[0], cameralocation[1], cameralocation[0] + mCamera_layout.getWidth(), cameralocation[1] + mCamera_layout.getHeight());        //send visible rect of camera layout
        intent.putExtra("cameraleft", cameraRect.left);
        intent.putExtra("cameratop", cameraRect.top);
        intent.putExtra("cameraright", cameraRect.right);
        intent.putExtra("camerabottom", cameraRect.bottom);

        // On Camera2 the size of the preview view is sent; otherwise the camera's preview size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.putExtra("previewWidth", mCam2view.getWidth());
            intent.putExtra("previewHeight", mCam2view.getHeight());
        } else {
            intent.putExtra("previewWidth", mCamview.getPreviewSize().width);
            intent.putExtra("previewHeight", mCamview.getPreviewSize().height);
        }
        intent.putExtra("rotate", rotateBy);

        mContext.startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
        // The static ScanActivity reference is cleared before the host finishes, and the
        // transition above is turned off so the preview appears without animation.
        ScanActivity.SCAN_ACTIVITY = null;
        mActivity.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled gallery pick is handled: the live camera is brought back; other results
        // are ignored here.
        if (requestCode == REQUEST_IMAGE_GALLERY
                && resultCode == PreviewActivity.RESULT_GALLERY_CANCEL) {
            startCamera();
        }
    }
}
