/*
 * Turns a photo from the camera or the gallery into cropped, resized copies on disk, then starts
 * an image scan and passes its result to the main screen. In the camera flow, onCreate maps the
 * on-screen visible rectangle from the intent extras into image coordinates in prepareCameraImage.
 * getCleanImgImproved then decodes, rotates and crops the picture, writes a small JPEG and a large
 * PNG, and stores both paths in preferences before the scan is posted through uiHandler. In the
 * gallery flow, the picker's result is resolved to a file path in onActivityResult, which then
 * runs the same scan and save steps. The presenter calls back into onResponseImageScan or
 * onFailure, and both paths end in one handover to WLMainActivity, guarded by scanSuccess.
 */
package com.ixverix.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.crashlytics.android.Crashlytics;
import com.ixverix.bean.Bottle;
import com.ixverix.fragment.WLScanResultSuggestionFragment;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.ImageScanPresenter;
import com.ixverix.social.TwitterApp;
import com.ixverix.social.TwitterSession;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.AppDelegate;
import com.ixverix.utilities.AppURLs;
import com.ixverix.utilities.BitmapHelper;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.ImageManipulater;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WLCameraTagger;
import com.ixverix.views.ImageScanView;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.orhanobut.hawk.Hawk;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class PreviewActivity extends BaseActivity implements ImageScanView {

    /**
     * Set to the current instance in onCreate and not cleared anywhere in this class.
     */
    public static Activity PREVIEW_ACTIVITY;

    /**
     * Child indices for mainAnimator: the blank child is shown while the gallery chooser is open,
     * and the progress child while a scan runs.
     */
    public static final int LAYOUT_BLANK = 0;
    public static final int LAYOUT_PROGRESS = 1;
    public static final int LAYOUT_IXVERIX = 2;
    /**
     * Result code returned to the caller when the user backs out of the gallery chooser.
     */
    public static final int RESULT_GALLERY_CANCEL = 103;
    final int ACTIVITY_SELECT_IMAGE = 100;

    private Bottle bottle;

    /**
     * Width-to-height ratio of the on-screen visible rectangle, set in prepareCameraImage;
     * getCleanImgImproved narrows the crop to match it.
     */
    private float visibleRectRatio;
    private Rect croppedRect = new Rect();
    /**
     * Oriented size of the image file: width and height are swapped for 90 and 270 degree
     * rotations. Both start at 1 because getCleanImgImproved divides by them.
     */
    private int bitmapWidth = 1;
    private int bitmapHeight = 1;
    String imagePath;
    private String type;
    private ViewAnimator mainAnimator;
    private ImageView mainImage;
    private ImageView progressImageBackground;
    private int deviceWidth;
    private int deviceHeight;
    private IxverixPref ixverixPref;
    /**
     * Picture source, "camera" unless the intent says otherwise; prepareScanImage rewrites
     * "gallery" to "camera", so code that must know the real source reads type instead.
     */
    private String from;
    private static final int ACTIVITY_TASTING_NOTE = 1;
    private PendingAction pendingAction;
    private List<Bottle> bottles = new ArrayList<Bottle>();
    private Button filterButton;
    private Bottle currentBottle;
    /**
     * Set when a gallery pick cannot be resolved to a file path; openBottleDetailActivity then
     * reports a failed scan instead of going on.
     */
    boolean isBitmapUnavailable = false;
    /**
     * Created during construction on the main thread, so handleMessage and the scan request it
     * starts run on the UI thread even when the message comes from scanImage's worker thread.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            reqForCheckImg();
        }
    };
    private ImageScanPresenter imageScanPresenter;
    private WLScanResultSuggestionFragment resultFragment;
    /**
     * Becomes true at the first handover, so a later success or failure callback does not open
     * WLMainActivity a second time.
     */
    private boolean scanSuccess;
    private int frameWidth;
    private int frameHeight;
    /**
     * SDK level captured in onCreate; the image decoding and rotation code branch on it.
     */
    private int androidOs;
    private TwitterApp mTwitter;
    /**
     * Holds the tweet text while authorization runs, so mTwLoginDialogListener can send it once
     * login completes.
     */
    private String twit = "";
    private static final int REQUEST_CAMERA_PERMISSION = 31;
    private static final int REQUEST_GPS_PERMISSION = 30;
    private WLCameraTagger mEventTagger;

    private enum PendingAction {
        NONE, POST_PHOTO, POST_STATUS_UPDATE
    }

    private static final String PERMISSION = "publish_actions";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and views must be bound before showGalleryPicker or the camera steps touch
        // mainAnimator and mainImage.
        setContentView(R.layout.s_preview);

        androidOs = Build.VERSION.SDK_INT;
        mainAnimator = (ViewAnimator) findViewById(R.id.animatorMain);
        mainImage = (ImageView) findViewById(R.id.imageMain);
        progressImageBackground = (ImageView) findViewById(R.id.camera_bg);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The screen size is kept for prepareGalleryImage, which passes it to
        // calculateInSampleSize.
        deviceWidth = dm.widthPixels;
        deviceHeight = dm.heightPixels;
        AppConstants.mCurrentActivity = this;
        ixverixPref = new IxverixPref(this);

        if (AppURLs.CRASHLYTICS) {
            Fabric.with(this, new Crashlytics());
        }
        // The presenter must exist before prepareScanImage, because the posted scan request calls
        // imageScan on it.
        imageScanPresenter = new ImageScanPresenter(this, this);

        from = "camera";
        if (getIntent().getStringExtra("from") != null) {
            from = getIntent().getStringExtra("from");
        }

        PREVIEW_ACTIVITY = this;
        // type keeps the original source for the lifetime of the activity, because
        // prepareScanImage may overwrite from.
        type = from;
        boolean fromGallery = from.equals("gallery");
        mEventTagger = new WLCameraTagger(getApplicationContext());
        if (fromGallery) {
            showGalleryPicker();
        } else {
            // The camera image is cropped and saved first, so the scan request that
            // prepareScanImage posts runs only after the files and their preference paths exist.
            prepareCameraImage();
            prepareScanImage();
        }
    }

    // Do all the calculation here
    private void prepareCameraImage() {
        //get all rects
        Rect visibleRect = new Rect(getIntent().getIntExtra("visibleleft", 0), getIntent().getIntExtra("visibletop", 0), getIntent().getIntExtra("visibleright", 0), getIntent().getIntExtra("visiblebottom", 0));
        // If the visible rect has zero height, float division gives infinity or NaN rather than
        // throwing.
        visibleRectRatio = (float) visibleRect.width() / visibleRect.height();
        Rect cameraRect = new Rect(getIntent().getIntExtra("cameraleft", 0), getIntent().getIntExtra("cameratop", 0), getIntent().getIntExtra("cameraright", 0), getIntent().getIntExtra("camerabottom", 0));

        //adjust relative to camera rect top
        int accessHeight = cameraRect.top;
        // Shifts both rects so the camera rect starts at y = 0. Example: camera top 120 and
        // visible top 200 give a visible top of 80.
        cameraRect.top -= accessHeight;
        cameraRect.bottom -= accessHeight;
        visibleRect.top -= accessHeight;
        visibleRect.bottom -= accessHeight;

        //get size
        int previewWidth = getIntent().getIntExtra("previewWidth", 0);
        getIntent().getIntExtra("previewHeight", 0);

        imagePath = getIntent().getStringExtra("imagePath");
        // Returns 0, 90 or 270 from the EXIF orientation; it decides below whether width and
        // height swap.
        int rotation = getBitmapRotationFromPath(imagePath, from);


        //And calculate the relative values for the static image here.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Only the file's dimensions are read here; no pixels are decoded.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, opt);
        // Example: a 4000 x 3000 file with rotation 90 gives bitmapWidth 3000 and bitmapHeight
        // 4000.
        if (rotation == 90 || rotation == 270) {
            bitmapWidth = opt.outHeight;
            bitmapHeight = opt.outWidth;
        } else {
            bitmapWidth = opt.outWidth;
            bitmapHeight = opt.outHeight;
        }


        // croppedRect now refers to the same object as visibleRect, so each width, height or top
        // of visibleRect must be read before the matching edge is rewritten below.
        croppedRect = visibleRect;

        // Example: file width 4000 over preview width 1080 gives a scale of about 3.70; a visible
        // width of 1000 then gives croppedWidth 3703.
        float orgScaleX = (float) opt.outWidth / previewWidth;
        float orgScaleY = (float) bitmapHeight / cameraRect.height();
        int croppedWidth = (int) (visibleRect.width() * orgScaleX);

        // The crop is centred horizontally. In the example, 3703 is not below bitmapWidth 3000, so
        // the scale is redone against a camera width of 1080: 2.78, width 2777, left 111, right
        // 2888.
        if (croppedWidth < bitmapWidth) {
            croppedRect.left = (bitmapWidth - croppedWidth) / 2;
            croppedRect.right = croppedRect.left + croppedWidth;
        } else {
            orgScaleX = (float) bitmapWidth / cameraRect.width();
            croppedWidth = (int) (visibleRect.width() * orgScaleX);
            croppedRect.left = (bitmapWidth - croppedWidth) / 2;
            croppedRect.right = croppedRect.left + croppedWidth;
        }

        // Vertical mapping example: bitmapHeight 4000 over camera height 1920 is about 2.083;
        // visible top 80 and height 1500 give top 166, height 3125 and bottom 3291.
        int croppedHeight = (int) (visibleRect.height() * orgScaleY);
        croppedRect.top = (int) (visibleRect.top * orgScaleY);
        croppedRect.bottom = croppedRect.top + croppedHeight;

        // The returned path is not kept here; the saved paths reach other code through
        // ixverixPref.
        getCleanImgImproved(croppedRect, type);
    }

    private void prepareGalleryImage() {

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, opt);
        // This lookup uses the API 16 threshold and the current value of from, which
        // onActivityResult has already set to "camera" through prepareScanImage.
        int rotation = getBitmapRotationFromPathForGallery(imagePath, from);

        if (rotation == 90 || rotation == 270) {
            bitmapWidth = opt.outHeight;
            bitmapHeight = opt.outWidth;
        } else {
            bitmapWidth = opt.outWidth;
            bitmapHeight = opt.outHeight;
        }

        //cal image size here
        ixverixPref = new IxverixPref(this);

        opt.inJustDecodeBounds = false;
        // calculateInSampleSize reads bitmapWidth and bitmapHeight, so it has to come after they
        // are set above.
        opt.inSampleSize = calculateInSampleSize(deviceWidth, deviceHeight);
        // The gallery branch of getCleanImgImproved draws the whole decoded bitmap, so this rect
        // only records the full oriented size.
        croppedRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
        getCleanImgImproved(croppedRect, type);

    }

    private void showGalleryPicker() {
        // The blank child stays on screen until onActivityResult receives the pick under
        // ACTIVITY_SELECT_IMAGE.
        mainAnimator.setDisplayedChild(LAYOUT_BLANK);
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        startActivityForResult(Intent.createChooser(photoPickerIntent, "Pick Image"), ACTIVITY_SELECT_IMAGE);
    }

    @Override
    public void onResponseProcessingImage() {
    }

    @Override
    public void onResponseImageScan(List<Bottle> bottles) {

        // A null result becomes an empty list, so isEmpty and the handover never see null.
        if (bottles == null) {
            bottles = new ArrayList<Bottle>();
        }
        this.bottles = bottles;

        if (!bottles.isEmpty()) {
            // bottle takes the first match; with an empty list it keeps whatever value it had
            // before.
            bottle = bottles.get(0);
        }
        showSuccessScanResult(bottles);
    }

    @Override
    public void onFailure(String reason) {
        // A failure clears the bottle and hands over an empty list, just as a scan that found
        // nothing would.
        bottle = null;
        showFailedScanResult();
    }

    private void prepareScanImage() {
        if (from.equals("gallery")) {
            // For a gallery pick, the camera screen is closed and from is relabelled, so later
            // code in this activity follows the camera-path checks.
            if (ScanActivity.SCAN_ACTIVITY != null) {
                ScanActivity.SCAN_ACTIVITY.finish();
            }
            from = "camera";
        }
        scanImage();
    }

    public void initiateTineye() {
        // Marks the bottle as scanning, with the saved small picture as its label; a bottle is
        // created if there is none, and nothing changes when no picture path is stored.
        String dealPic = ixverixPref.getDealPic();
        if (dealPic != null) {
            if (bottle == null) {
                bottle = new Bottle();
            }
            bottle.setCuration_state(Bottle.CURATION_STATE_SCANNING);
            bottle.setBottle_label("file://" + dealPic);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Proceeds only for a confirmed pick that carries a URI; a cancel is handled in the last
        // branch, and other results are ignored.
        if (requestCode == ACTIVITY_SELECT_IMAGE && resultCode == Activity.RESULT_OK && null != data && data.getData() != null) {
            if (mEventTagger != null) {
                mEventTagger.onGalleryPick();
            }
            Uri selectedImage = data.getData();
            // URIs from that provider, or any URI containing "http", are refused and the chooser
            // is opened again.
            if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider") || selectedImage.toString().contains("http")) {
                Toast.makeText(this, "Sorry ,This pic is not available", Toast.LENGTH_SHORT).show();
                showGalleryPicker();
            } else {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                try {
                    // Looks up the file path in the DATA column; any exception, including a null
                    // cursor, falls back to the URI's own path.
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    imagePath = cursor.getString(columnIndex);
                    cursor.close();
                } catch (Exception e) {
                    imagePath = selectedImage.getPath();
                }

                ixverixPref = new IxverixPref(this);
                if (imagePath != null) {
                    // scanImage only posts a message, which runs after this callback returns on
                    // the main thread, so prepareGalleryImage finishes writing the pictures before
                    // the scan request starts.
                    prepareScanImage();
                    Utils.becons("TakePhotoFromGallery");
                    prepareGalleryImage();
                } else {
                    isBitmapUnavailable = true;
                    Toast.makeText(this, "Sorry ,This pic is not available", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == ACTIVITY_SELECT_IMAGE && resultCode == Activity.RESULT_CANCELED) {
            // A cancelled pick ends the activity with RESULT_GALLERY_CANCEL so the caller can tell
            // it apart from RESULT_OK and RESULT_CANCELED.
            setResult(RESULT_GALLERY_CANCEL);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // Received permission result for camera permission.
                if (grantResults.length > 0 && grantResults[0] + grantResults[1]
                        == PackageManager.PERMISSION_GRANTED) {
                    // start camera preview Activity.
                    Intent mIntent = new Intent(PreviewActivity.this, ScanActivity.class);
                    // The scan screen is told it was opened from this screen.
                    mIntent.putExtra("from", "preview");
                    startActivity(mIntent);
                } else {
                    // Permission request was denied.
                    Toast.makeText(PreviewActivity.this, R.string.camera_denied, Toast.LENGTH_LONG).show();
                }

                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // For the camera flow, permissions are requested when camera or storage is missing.
            if (type.equals("gallery")) {
                finish();
            } else {
                if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, R.string.camera_permission, Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_PERMISSION);
                }
            }
        }
        return false;
    }



    @Override
    protected void onStart() {
        super.onStart();
        if (mEventTagger != null) {
            // Start time for this screen's event tagging; onStop reports the end time.
            mEventTagger.onStart(System.currentTimeMillis());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppDelegate.activityPaused();
        // Leaving the screen clears the launch-source flags.
        AppConstants.launchedFromNotification = false;
        AppConstants.launchedFromURLScheme = false;
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (mEventTagger != null) {
            // Records this screen as the previous view before closing the tagging session.
            mEventTagger.setPreviousView(getClass().getSimpleName());
            mEventTagger.onDestroy(System.currentTimeMillis());
        }
    }

    // Crop and resize the image, saving a small and a large copy
    private String getCleanImgImproved(Rect croppedRect, String from) {

        Paint paint = new Paint();
        paint.setDither(false);

        int maxDim = 640;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decoded pixels use RGB_565 with no density scaling, which halves memory against
        // ARGB_8888.
        opts.inSampleSize = BitmapHelper.calculateInSampleSize(opts, maxDim, maxDim);
        opts.inScaled = false;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        // inPreferQualityOverSpeed is set only up to API 23, as the platform ignores it from API
        // 24 on.
        if (androidOs <= 23) {
            opts.inPreferQualityOverSpeed = false;
        }


        Bitmap mainBmp;
        int croppedBmpWidth;
        int croppedBmpHeight;
        Rect orgCroppedRect = null;
        if (from.equals("camera")) {
            //scale croppedRect to fit the original size
            mainBmp = getBitmapFromPath(imagePath, from, opts);
            float orgScaleX = (float) mainBmp.getWidth() / bitmapWidth;
            float orgScaleY = (float) mainBmp.getHeight() / bitmapHeight;


            float curCroppedRectRatio = (float) croppedRect.width() / croppedRect.height();
            // Narrows the crop, keeping it centred, to the visible ratio but never widens it.
            // Example: a 2777 x 3125 crop with ratio 1000/1500 gets width 2083, and each side
            // moves in by 347, giving 458 to 2541.
            if (curCroppedRectRatio != visibleRectRatio) {

                float newCroppedRectWidth = croppedRect.height() * visibleRectRatio;
                float remainWidth = croppedRect.width() - newCroppedRectWidth;
                if (remainWidth > 0f) {
                    croppedRect.left += (remainWidth / 2f);
                    croppedRect.right -= (remainWidth / 2f);
                }
            }

            orgCroppedRect = new Rect();
            orgCroppedRect.left = (int) (croppedRect.left * orgScaleX);
            orgCroppedRect.right = (int) (croppedRect.right * orgScaleX);
            orgCroppedRect.top = (int) (croppedRect.top * orgScaleY);
            orgCroppedRect.bottom = (int) (croppedRect.bottom * orgScaleY);

            croppedBmpWidth = orgCroppedRect.right - orgCroppedRect.left;
            croppedBmpHeight = orgCroppedRect.bottom - orgCroppedRect.top;
        } else {
            // In the gallery branch orgCroppedRect stays null, so drawBitmap below copies the
            // whole decoded image.
            mainBmp = ImageManipulater.getBitmapFromPathForGallery(imagePath, ImageManipulater.ScalingLogic.FIT, from, opts.inSampleSize);

            croppedBmpWidth = mainBmp.getWidth();
            croppedBmpHeight = mainBmp.getHeight();
        }


        int desWidthSmall = 600;
        int desHeightSmall = 600;
        int desWidthLarge = 640;
        int desHeightLarge = 640;

        // The shorter side is fixed at 600 or 640 and the longer one is scaled by the crop's
        // aspect ratio; the choice of side follows mainBmp, not the crop. Example: a 1000 x 750
        // crop gives 800 x 600 and 853 x 640.
        if (mainBmp.getWidth() > mainBmp.getHeight()) {
            desWidthSmall = desWidthSmall * croppedBmpWidth / croppedBmpHeight;
            desWidthLarge = desWidthLarge * croppedBmpWidth / croppedBmpHeight;
        } else {
            desHeightSmall = desHeightSmall * croppedBmpHeight / croppedBmpWidth;
            desHeightLarge = desHeightLarge * croppedBmpHeight / croppedBmpWidth;
        }

        Bitmap bmpSmall = Bitmap.createBitmap(desWidthSmall, desHeightSmall, Bitmap.Config.RGB_565);
        Bitmap bmpLarge = Bitmap.createBitmap(desWidthLarge, desHeightLarge, Bitmap.Config.RGB_565);

        Canvas canvasSmall = new Canvas(bmpSmall);
        Canvas canvasLarge = new Canvas(bmpLarge);


        canvasSmall.drawBitmap(mainBmp, orgCroppedRect, new Rect(0, 0, desWidthSmall, desHeightSmall), paint);
        canvasLarge.drawBitmap(mainBmp, orgCroppedRect, new Rect(0, 0, desWidthLarge, desHeightLarge), paint);

        // One random number from 0 to 24999 names both files, so a small and a large copy share a
        // suffix; an existing file with that name is deleted before writing.
        int r = 25000;
        Random generator = new Random();
        r = generator.nextInt(r);
        String resultUrl = AppConstants.imageDirectory + "/winepic" + r + ".jpg";


        // The small copy is a JPEG at quality 50.
        resultUrl = compressAndSavePic(bmpSmall, resultUrl, false);
        // The large copy is written as PNG to its own file beside the small one, so the source
        // photo is left as it was.
        String largeResultUrl = AppConstants.imageDirectory + "/winepicbig" + r + ".png";
        compressAndSavePic(bmpLarge, largeResultUrl, true);

        // initiateTineye later reads the small path back through getDealPic.
        if (ixverixPref != null) {
            ixverixPref.setDealPic(resultUrl);
            ixverixPref.setDealBigPic(largeResultUrl);
        }


        // The preview shows the whole decoded and rotated bitmap, not the cropped copies.
        showImageResult(mainBmp);
        return resultUrl;

    }

    private void showImageResult(Bitmap bitmap) {
        mainImage.setImageBitmap(bitmap);
    }

    private String compressAndSavePic(Bitmap bmp, String resultUrl, boolean noCompression) {
        ByteArrayOutputStream streamSmallBmp = new ByteArrayOutputStream();

        // PNG is lossless, so the quality of 100 has no effect on it; JPEG uses quality 50.
        bmp.compress(noCompression ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, noCompression ? 100 : 50, streamSmallBmp);

        byte[] byteArraySmall = streamSmallBmp.toByteArray();

        File f = new File(resultUrl);
        // An existing file with the same random name is replaced.
        if (f.isFile()) {
            f.delete();
        }

        // Write errors are only printed; the path is returned either way.
        try {
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(byteArraySmall);
            fo.flush();
            fo.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only the large PNG copy is registered with the media store.
        if (noCompression) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.TITLE, getString(R.string.app_name));
            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, getString(R.string.store_slogan));
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            // The bucket id is the hash of the lower-cased full path.
            values.put(MediaStore.Images.ImageColumns.BUCKET_ID, f.toString().toLowerCase(Locale.US).hashCode());
            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, f.getName().toLowerCase(Locale.US));
            values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
            ContentResolver cr = getContentResolver();
            try {
                cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (IllegalArgumentException e) {
                // From Android 11 the media store refuses a file path (DATA) from apps that
                // target it; the picture is then saved but not listed, and the scan goes on.
            }
        }
        return resultUrl;
    }

    //adjust the photo orientation
    private Bitmap getBitmapFromPath(String photopath, String from, BitmapFactory.Options opts) {
        // Decodes within 640 x 640 from the file.
        Bitmap bitmap = BitmapHelper.decodeFile(new File(photopath), 640, 640);
        // When the EXIF tag is missing or not a number, orientation stays 90, which matches none
        // of the cases below, so only the "rotate" extra can then turn the image.
        int orientation = 90;
        try {
            ExifInterface exif = new ExifInterface(photopath);
            String orientstring = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            orientation = Integer.valueOf(orientstring);
        } catch (Exception e) {
        }

        Matrix mat = new Matrix();
        if (androidOs >= 14) {
            if (orientation == 0) {
                if (from.equals("camera")) {
                    int rotate = 90;
                    // The sensor orientation is taken from Hawk and deleted, so it is used once;
                    // above 180 degrees the turn becomes -90 instead of 90.
                    Integer sensorOrientation = Hawk.get("EXTRA_ORIENTATION");
                    Hawk.delete("EXTRA_ORIENTATION");
                    if (sensorOrientation == null) {
                        sensorOrientation = 0;
                    }
                    if (sensorOrientation > 180) {
                        rotate *= -1;
                    }

                    mat.postRotate(rotate);
                }

            } else if (orientation == 3) {
                mat.postRotate(90);//invert x and y

            } else if (orientation == 1) {
                mat.postRotate(90);//invert x and y

            } else if (orientation == 8) {
                mat.postRotate(270);//invert x and y

            } else if (orientation == 6) {
                mat.postRotate(90);//invert x and y
            }
        }


        // An extra rotation from the intent is applied after the EXIF turn.
        int rotateBy = getIntent().getIntExtra("rotate", 0);
        if (rotateBy != 0) {
            mat.postRotate(rotateBy);
        }

        if (bitmap != null) {

            // Applies the rotation matrix with filtering; a failed decode returns null unchanged.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
        }

        return bitmap;
    }

    /*
     * Handles what angle to rotate image by to get the correct orientation
    */
    private int getBitmapRotationFromPath(String photopath, String from) {
        // Uses the same EXIF table as getBitmapFromPath, but returns degrees for sizing; a -90
        // turn there still swaps the axes, just as 90 does here. A missing tag leaves 90, which
        // gives 0.
        int rotation = 0;
        int orientation = 90;
        int androidOS = Build.VERSION.SDK_INT;
        try {
            ExifInterface exif = new ExifInterface(photopath);
            String orientstring = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            orientation = Integer.valueOf(orientstring);
        } catch (Exception e) {
        }

        if (androidOS >= 14) {
            if (orientation == 0) {
                if (from.equals("camera")) {
                    rotation = 90;
                }
            } else {
                if (orientation == 3) {
                    rotation = 90;
                } else if (orientation == 1) {
                    rotation = 90;
                } else if (orientation == 8) {
                    rotation = 270;
                } else if (orientation == 6) {
                    rotation = 90;
                }
            }
        }
        return rotation;
    }

    /*
     * Calculate scaling
     */
    public int calculateInSampleSize(int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = bitmapWidth; //inverted
        final int width = bitmapHeight; //inverted
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private int getBitmapRotationFromPathForGallery(String photopath, String from) {
        // Same table as getBitmapRotationFromPath, but it applies only from API 16.
        int rotation = 0;
        int orientation = 90;
        int androidOS = Build.VERSION.SDK_INT;
        try {
            ExifInterface exif = new ExifInterface(photopath);
            String orientstring = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            orientation = Integer.valueOf(orientstring);
        } catch (Exception e) {
        }

        if (androidOS >= 16) {
            if (orientation == 0) {
                if (from.equals("camera")) {
                    rotation = 90;
                }
            } else {
                if (orientation == 3) {
                    rotation = 90;
                } else if (orientation == 1) {
                    rotation = 90;
                } else if (orientation == 8) {
                    rotation = 270;
                } else if (orientation == 6) {
                    rotation = 90;
                }
            }
        }
        return rotation;
    }





    private void openBottleDetailActivity() {
        // With no usable picture it hands over an empty result; otherwise it marks the bottle as
        // scanning and closes this screen.
        if (isBitmapUnavailable) {
            showFailedScanResult();
        } else {
            Utils.becons("UsePhoto");
            initiateTineye();
            finish();
        }
    }

    public void showProgress() {
        // Starts the rotating background and shows the progress child while the scan runs.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.left_rotate_animation);
        progressImageBackground.startAnimation(animation);
        Utils.log("Showing progress");
        mainAnimator.setDisplayedChild(LAYOUT_PROGRESS);
    }

    private void showSuccessScanResult(List<Bottle> bottles) {
        // Only the first scan result is handed over
        if(!scanSuccess) {
            scanSuccess = true;
            // The list is handed to WLMainActivity through Hawk under "bottle_scan_result", and
            // the intent extra tells it a scan result is waiting.
            Hawk.put("bottle_scan_result", bottles);
            if (mEventTagger != null) {
                // Tagged as a success only when at least one bottle came back.
                mEventTagger.onCameraShot(!(bottles == null || bottles.isEmpty()));
            }
            Intent mIntent = new Intent(PreviewActivity.this, WLMainActivity.class);
            mIntent.putExtra("EXTRA_SCAN_RESULT", "EXTRA_SCAN_RESULT");
            // CLEAR_TOP reuses an existing WLMainActivity and closes the screens above it; the
            // transition has no animation.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mIntent);
            overridePendingTransition(0, 0);
        }
    }

    private void showFailedScanResult() {
        // A failure goes through the same handover with an empty list.
        showSuccessScanResult(new ArrayList<Bottle>());
    }

    public void scanImage() {
        ixverixPref = new IxverixPref(PreviewActivity.this);
        // The worker thread only posts a message, so reqForCheckImg runs on the main thread after
        // the code now running there has finished.
        Thread background = new Thread() {
            public void run() {
                uiHandler.sendEmptyMessage(0);
            }
        };
        background.start();
    }

    private void reqForCheckImg() {
        showProgress();
        // The timestamp pattern includes the zone offset and uses the default locale.
        SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        String createdDate = sdf4.format(Calendar.getInstance().getTime());
        // Without a connection the progress view stays on screen and no scan request is made.
        if (Utils.checkInternet(this)) {
            imageScanPresenter.imageScan(createdDate);
        }
    }

    private void pollServerWithReceipt(String imagePath) {
        if (Utils.checkInternet(this)) {
        }
    }

    private void shareViaTwitter() {
        Utils.becons("ShareBottleViaTwitter");
        String tweetUrl = "";
        // currentBottle must be set before sharing, as its URL is read right after.
        String tweetText = shareMessageForBottle(currentBottle);
        // The trimmed text is followed by " via @ixverix" and, when present, the bottle's URL.
        tweetText += " via @ixverix";
        if (currentBottle.getBottle_url() != null && currentBottle.getBottle_url().length() > 0) {
            tweetUrl = currentBottle.getBottle_url();
        }
        tweetText += " " + tweetUrl;
        // The URL part is empty when the bottle has none, so the text then ends with a space.
        posttoTwitter(tweetText);
    }

    private void posttoTwitter(String tweet) {
        mTwitter = new TwitterApp(this, AppConstants.CONSUMER_KEY, "");
        mTwitter.setListener(mTwLoginDialogListener);
        // Without a token, the text is kept in twit and login starts; mTwLoginDialogListener sends
        // it on completion. With a token, it is sent straight away.
        if (mTwitter != null && !mTwitter.hasAccessToken()) {
            twit = tweet;
            mTwitter.authorize();
        }
        if (mTwitter != null && mTwitter.hasAccessToken()) {
            if (mTwitter.getUsername().equals("")) {

            }

            new ImageSender().execute(tweet);
        }
    }

    public final TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {

        @Override
        public void onComplete(String value) {
            // Sends the text saved before login through the same background task.
            new ImageSender().execute(twit);
            if (mTwitter.getUsername().equals("")) {

            }
        }

        @Override
        public void onError(String value) {

        }
    };

    private class ImageSender extends AsyncTask<String, Integer, Long> implements DialogInterface.OnCancelListener {

        private IxverixAppDialog mProgressDialog;
        private String Status = "";
        private String url;

        @Override
        protected void onPreExecute() {
            // The progress dialog is cancelable and closes in onPostExecute.
            mProgressDialog = IxverixAppDialog.show(PreviewActivity.this, "Sending...", true, false, this);
            mProgressDialog.show();
        }

        @Override
        protected Long doInBackground(String... param) {
            long result = 0;
            Status = param[0];
            TwitterSession session = new TwitterSession(PreviewActivity.this);
            // The token comes from the stored session; the status is sent through mTwitter.
            AccessToken accesToken = session.getAccessToken();
            ConfigurationBuilder confbuilder = new ConfigurationBuilder();
            confbuilder.setOAuthConsumerKey(AppConstants.CONSUMER_KEY).setOAuthConsumerSecret("").setOAuthAccessToken(accesToken.getToken()).setOAuthAccessTokenSecret(accesToken.getTokenSecret()).build();
            try {
                // Send errors are only printed, and the task returns 0 either way.
                mTwitter.updateStatus(Status);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Long result) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.cancel();
        }
    }

    private void shareViaFacebook() {
        // Shares the URL of the first scan match held in bottle, not currentBottle.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(bottle.getBottle_url()))
                .build();

        ShareDialog.show(this, content);
    }

    private String shareMessageForBottle(Bottle bottle) {
        String tweetText = unTrimmedShareMessageForBottle(bottle);

        // Text over 106 characters is cut to 102, and "..." is added. Example: 120 characters
        // become 105.
        if (tweetText.length() > 106) {
            tweetText = tweetText.substring(0, 102);
            tweetText = tweetText + "...";
        }

        return tweetText;
    }

    private String unTrimmedShareMessageForBottle(Bottle bottle) {
        String tweetText;
        // Picks the wine name first; otherwise it uses the winery, with the grape in front when
        // present; otherwise a fixed phrase.
        if (bottle != null && bottle.getWine_name() != null && bottle.getWine_name().length() > 0) {
            tweetText = "Enjoying " + bottle.getWine_name();
        } else if (bottle != null && bottle.getWinery_name() != null && bottle.getWinery_name().length() > 0) {
            tweetText = "Enjoying " + (bottle.getGrape() != null && bottle.getGrape().length() > 0 ? bottle.getGrape() + " " : "") + bottle.getWinery_name();
        } else {
            tweetText = "Enjoying this wine.";

        }
        return tweetText;
    }


}
