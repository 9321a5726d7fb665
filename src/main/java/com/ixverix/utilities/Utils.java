package com.ixverix.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixverix.activity.IntroActivity;
import com.ixverix.activity.WLIntroActivity;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.database.BottleDBUtils;
import com.ixverix.database.CartDBUtils;
import com.ixverix.database.CartEntryDBUtils;
import com.ixverix.database.OrderDBUtils;
import com.ixverix.database.PurchasedWineDBUtils;
import com.ixverix.preference.IxverixPref;
import com.ixverix.tnb.BuildConfig;
import com.ixverix.tnb.R;
import com.localytics.android.Localytics;
import com.orhanobut.hawk.Hawk;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens: logging, device facts, connectivity, dialogs, keyboard,
 * sizes, the search word file and logout.
 */
public class Utils {

    private static final String TAG = "Ixverix";

    /**
     * Name of the search suggestion word file, both in assets and in the app's files folder.
     */
    public static final String SUGGESTION_WORDS_FILE = "words.txt";

    /**
     * Hawk keys that hold the signed-in user's data; logout removes them.
     */
    private static final String[] USER_HAWK_KEYS = {"EXTRA_USER", "EXTRA_ORDER", "EXTRA_CONTACT_INFO",
            "EXTRA_PROMO_CODE", "local_cards", "EXTRA_FIRST_ORDER_WITH_ADDRESS", "EXTRA_FULFILLER"};

    /**
     * Whether the native "hello-jni" suggestion library loaded; set by the classes that load it.
     */
    public static boolean isLoadLibrary = false;

    /* ---------------------------------------------------------------------------------------------
     * Logging
     * -------------------------------------------------------------------------------------------*/

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void loge(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    /**
     * Closes the stream, if any; a failure to close is only printed.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void logBottle(Bottle bottle) {
        log(String.valueOf(bottle));
    }

    /**
     * Records a named usage event.
     */
    public static void becons(String event) {
        log("#event " + event);
        Localytics.tagEvent(event);
    }

    /* ---------------------------------------------------------------------------------------------
     * Device
     * -------------------------------------------------------------------------------------------*/

    /**
     * The id the backend knows this device (and its user) by: ANDROID_ID, or where the system has
     * none, the id DeviceIdFactory keeps.
     */
    public static String deviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (StringUtils.isBlank(id)) {
            id = new DeviceIdFactory(context).getDeviceId();
        }
        return id;
    }

    public static int getDeviceVersion() {
        return BuildConfig.VERSION_CODE;
    }

    public static String getUserAgent(Context context) {
        return BuildConfig.FLAVOR + "/" + BuildConfig.VERSION_NAME
                + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * The device's current offset from UTC, e.g. "-05:00".
     */
    public static String getTimeZone() {
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format(Locale.US, "%s%02d:%02d", minutes < 0 ? "-" : "+",
                Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    /**
     * The device's time zone id, e.g. "America/New_York".
     */
    public static String getTimeZoneName() {
        return TimeZone.getDefault().getID();
    }

    public static boolean checkInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isGPSEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the back camera; null when it is missing or in use. A positive width and height ask
     * for that preview size.
     */
    public static Camera getCameraInstance(Activity activity, int width, int height) {
        Camera camera = null;
        try {
            camera = Camera.open();
            if (camera != null && width > 0 && height > 0) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setPreviewSize(width, height);
                camera.setParameters(parameters);
            }
        } catch (Exception e) {
            log("camera not available: " + e.getMessage());
        }
        return camera;
    }

    /* ---------------------------------------------------------------------------------------------
     * Sizes and keyboard
     * -------------------------------------------------------------------------------------------*/

    public static int convertDpToPx(int dp, Context context) {
        return dpToPx(context, dp);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * True when the keyboard was showing and is now hidden.
     */
    public static boolean hideKeyBoard(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return false;
        }
        // Where the window tells whether the keyboard shows, that decides; hideSoftInputFromWindow
        // itself may answer true for a keyboard that was not showing.
        WindowInsets insets = Build.VERSION.SDK_INT >= 30 ? view.getRootWindowInsets() : null;
        boolean hidden = imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        return insets != null ? insets.isVisible(WindowInsets.Type.ime()) : hidden;
    }

    /* ---------------------------------------------------------------------------------------------
     * Text
     * -------------------------------------------------------------------------------------------*/

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * "1 item", "2 items".
     */
    public static String stringPluralHelper(String word, int count) {
        return count + " " + (count == 1 ? word : word + "s");
    }

    /**
     * Fills a bottle row. A venue list row shows the region and vintage year; a cellar row shows
     * where the bottle was had (or its region) and the day it was saved. An empty price is hidden.
     */
    public static void setBottleTextData(Context context, Bottle bottle, TextView title, TextView location,
                                         TextView price, TextView time, boolean fromVenue) {
        title.setText(!StringUtils.isBlank(bottle.getWine_name()) ? bottle.getWine_name() : bottle.getName());
        String place = bottle.getRegion();
        String when = bottle.getYear();
        if (!fromVenue) {
            if (!StringUtils.isBlank(bottle.getLocation())) {
                place = bottle.getLocation();
            }
            when = formatCorkDate(bottle.getCork_created_at());
        }
        location.setText(place != null ? place : "");
        time.setText(when != null ? when : "");
        price.setVisibility(StringUtils.isBlank(price.getText().toString()) ? View.GONE : View.VISIBLE);
    }

    private static String formatCorkDate(String createdAt) {
        if (StringUtils.isBlank(createdAt)) {
            return "";
        }
        try {
            Date date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZ", Locale.US).parse(createdAt);
            return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(date);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Shows a rating such as "4.0" on the bar and its label. An unrated user's own (cork) rating
     * leaves the label empty.
     */
    public static void setBottleRating(String rating, boolean isCorkRating, TextView ratingText, RatingBar ratingBar) {
        float value = 0;
        try {
            value = Float.parseFloat(rating);
        } catch (Exception e) {
            // not rated
        }
        ratingBar.setRating(value);
        ratingText.setText(value > 0 || !isCorkRating ? String.format(Locale.US, "%.1f", value) : "");
    }

    /* ---------------------------------------------------------------------------------------------
     * Dialogs and errors
     * -------------------------------------------------------------------------------------------*/

    /**
     * An alert with an OK button; with a listener, OK runs it and a Cancel button is added. Outside
     * an activity the message is shown as a toast.
     */
    public static void displayErrorMessage(Context context, String message, String title, final CallBackListener listener) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.callBack();
                        }
                    }
                });
        if (listener != null) {
            builder.setNegativeButton(R.string.button_cancel, null);
        }
        builder.show();
    }

    public static void displayErrorMessage(Context context, String message, String title) {
        displayErrorMessage(context, message, title, null);
    }

    public static void displayErrorMessage(Context context, String message, int titleId) {
        displayErrorMessage(context, message, context.getString(titleId), null);
    }

    public static void displayErrorMessage(Context context, int messageId, int titleId) {
        displayErrorMessage(context, context.getString(messageId), context.getString(titleId), null);
    }

    /**
     * Asks before removing a card; Remove runs the listener.
     */
    public static void displayRemoveCard(Context context, String message, String title, final CallBackListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_remove, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.callBack();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    public static void openAlertDialog(Activity activity, String message) {
        openAlertDialogwithTitle(activity, activity.getString(R.string.app_name), message);
    }

    public static void openAlertDialogwithTitle(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * True when a network reply failed: no reply bundle at all (no connection) or one flagged
     * "error". The failure is shown with its "message", and the listener, if any, retries.
     */
    public static boolean isError(Context context, Bundle bundle, CallBackListener listener) {
        if (bundle == null) {
            displayErrorMessage(context, context.getString(R.string.netcheck_msg),
                    context.getString(R.string.netcheck_title), listener);
            return true;
        }
        if (bundle.getBoolean("error", false)) {
            String message = bundle.getString("message");
            displayErrorMessage(context, !StringUtils.isBlank(message) ? message : context.getString(R.string.common_error_msg),
                    context.getString(R.string.common_error_title), listener);
            return true;
        }
        return false;
    }

    /**
     * Like isError without a retry; outside an activity the failure is only logged.
     */
    public static boolean isErrorActivity(Context context, Bundle bundle) {
        if (context instanceof Activity) {
            return isError(context, bundle, null);
        }
        boolean error = isErrorWithoutDialog(context, bundle);
        if (error) {
            log("request failed: " + (bundle != null ? bundle.getString("message") : "no connection"));
        }
        return error;
    }

    public static boolean isErrorWithoutDialog(Context context, Bundle bundle) {
        return bundle == null || bundle.getBoolean("error", false);
    }

    /* ---------------------------------------------------------------------------------------------
     * Sharing and feedback
     * -------------------------------------------------------------------------------------------*/

    public static void inviteFriend(Activity activity, String sharingUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, BuildConfig.FRIEND_INVITATION_SUBJECT);
        intent.putExtra(Intent.EXTRA_TEXT, (BuildConfig.FRIEND_INVITATION_MESSAGE + " " + sharingUrl).trim());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.message_share_to)));
    }

    /**
     * Opens a mail to the current store's contact address.
     */
    public static void sendFeedback(Activity activity) {
        Fulfiller fulfiller = IxverixAccount.getInstance(activity).getCurrentFulfiller();
        String email = fulfiller != null && fulfiller.getContactEmail() != null ? fulfiller.getContactEmail() : "";
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            loge("no mail app: " + e.getMessage());
        }
    }

    /* ---------------------------------------------------------------------------------------------
     * Search word file
     * -------------------------------------------------------------------------------------------*/

    /**
     * The word file the native suggestion lookup reads, in the app's files folder.
     */
    public static File getSuggestionWordsFile(Context context) {
        return new File(context.getFilesDir(), SUGGESTION_WORDS_FILE);
    }

    /**
     * Copies the word file from the assets to getSuggestionWordsFile.
     */
    public static void writeFilesFromAssetsToIxverixStorage(Context context) throws IOException {
        InputStream in = context.getAssets().open(SUGGESTION_WORDS_FILE);
        OutputStream out = null;
        try {
            out = new FileOutputStream(getSuggestionWordsFile(context));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    /* ---------------------------------------------------------------------------------------------
     * Logout
     * -------------------------------------------------------------------------------------------*/

    /**
     * Older screens: clears the account, records the logout and returns to the intro.
     */
    public static void logout(Context context) {
        clearAccount(context);
        new IxverixPref(context).setHasLogoutRecord(true);
        restartAt(context, IntroActivity.class);
    }

    /**
     * Clears the account and returns to the onboarding screen.
     */
    public static void logoutWL(Context context) {
        clearAccount(context);
        restartAt(context, WLIntroActivity.class);
    }

    /**
     * A user who has not finished onboarding holds nothing to clear; they are sent to it.
     */
    public static void logoutWLFirstRun(Activity activity) {
        restartAt(activity, WLIntroActivity.class);
    }

    /**
     * Removes the user's local data: what the account holds (user, session, addresses, cards, open
     * order, store), the cart, orders and saved wines, the user's preferences and Hawk keys. The
     * device id is kept, so the backend sees the same device, now signed out.
     */
    private static void clearAccount(Context context) {
        IxverixAccount account = IxverixAccount.getInstance(context);
        account.clearUserData(context);
        account.clearFulfillerData(context);
        account.setIsHasSkipRecord(false);

        CartEntryDBUtils.removeAllCartEntries(context);
        CartDBUtils.removeAllCartItems(context);
        OrderDBUtils.deleteAllOrders(context);
        PurchasedWineDBUtils.deleteAllPurchasedWines(context);
        BottleDBUtils.deleteAllMyWines(context);

        IxverixPref pref = new IxverixPref(context);
        pref.setUserId("");
        pref.setIsGuest(false);
        pref.setPaymentToken("");
        pref.removePromoCode();
        pref.clearEtag();
        pref.saveEtagForPurchaseHistory("");

        for (String key : USER_HAWK_KEYS) {
            Hawk.delete(key);
        }
    }

    private static void restartAt(Context context, Class<? extends Activity> screen) {
        Intent intent = new Intent(context, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
