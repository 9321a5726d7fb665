package com.ixverix.utilities;

import android.app.Activity;
import android.os.Environment;

import com.ixverix.fragment.WLBagFragment;
import com.ixverix.tnb.BuildConfig;
import com.ixverix.tnb.R;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * App-wide constants and the few process-wide flags the screens share.
 */
public class AppConstants {

    public static final String CONSUMER_KEY = BuildConfig.TWITTER_CONSUMER_KEY;

    /**
     * WalletConstants.ENVIRONMENT_TEST: the wallet never runs against production.
     */
    public static final int WALLET_ENVIRONMENT = 3;
    public static final String WALLET_SCOPE = "https://www.googleapis.com/auth/payments.make_payments";

    /**
     * Sent as "max-age" in the price requests' Cache-Control header.
     */
    public static final int CACHE_MAX_AGES_SECONDS = 300;

    /**
     * Category names that get a bundled image when the server sends none; the image at an index
     * belongs to the name at that index.
     */
    public static final String[] SEARCH_SEGMENT_NAMES = {"Red", "White", "Rose", "Sparkling"};
    public static final int[] SEARCH_SEGMENT_IMAGES = {
            R.drawable.icon_wine_bottle,
            R.drawable.icon_wine_bottle,
            R.drawable.icon_wine_bottle,
            R.drawable.icon_wine_bottle
    };

    public static final String[] SHIPPABLE_COUNTRY_CODES = {"US"};

    /**
     * Full state name to its two-letter code, in alphabetical order of the names.
     */
    public static final Map<String, String> STATE_MAP = new LinkedHashMap<String, String>();

    static {
        String[] states = {
                "Alabama", "AL", "Alaska", "AK", "Arizona", "AZ", "Arkansas", "AR", "California", "CA",
                "Colorado", "CO", "Connecticut", "CT", "Delaware", "DE", "District of Columbia", "DC",
                "Florida", "FL", "Georgia", "GA", "Hawaii", "HI", "Idaho", "ID", "Illinois", "IL",
                "Indiana", "IN", "Iowa", "IA", "Kansas", "KS", "Kentucky", "KY", "Louisiana", "LA",
                "Maine", "ME", "Maryland", "MD", "Massachusetts", "MA", "Michigan", "MI",
                "Minnesota", "MN", "Mississippi", "MS", "Missouri", "MO", "Montana", "MT",
                "Nebraska", "NE", "Nevada", "NV", "New Hampshire", "NH", "New Jersey", "NJ",
                "New Mexico", "NM", "New York", "NY", "North Carolina", "NC", "North Dakota", "ND",
                "Ohio", "OH", "Oklahoma", "OK", "Oregon", "OR", "Pennsylvania", "PA",
                "Rhode Island", "RI", "South Carolina", "SC", "South Dakota", "SD", "Tennessee", "TN",
                "Texas", "TX", "Utah", "UT", "Vermont", "VT", "Virginia", "VA", "Washington", "WA",
                "West Virginia", "WV", "Wisconsin", "WI", "Wyoming", "WY"
        };
        for (int i = 0; i < states.length; i += 2) {
            STATE_MAP.put(states[i], states[i + 1]);
        }
    }

    /**
     * Folder for captured and cropped label photos.
     */
    public static String imageDirectory = Environment.getExternalStorageDirectory().toString()
            + File.separator + BuildConfig.APP_DATA_DIR_NAME;
    /**
     * Set by the screens that save pictures, each to its own folder.
     */
    public static String directory;

    public static Activity mCurrentActivity;
    public static WLBagFragment mBagFragment;

    public static boolean launchedFromNotification = false;
    public static boolean launchedFromURLScheme = false;
    public static String NOTIFICATIONURL_SCHEME = "";

    public static boolean shouldShowStateSelectorAlert = false;
    public static boolean isCurrentlyReverseGeocoding = false;
    public static boolean CAMERA_HAVE_INITIALIZE = false;
    public static boolean surpressCache = false;
}
