package com.ixverix.utilities;

import com.ixverix.tnb.BuildConfig;

/**
 * The backend's base URL and the endpoint URLs of the older IntentService layer. The Retrofit
 * services take their base from BASE_URL too (see AppDelegate).
 */
public class AppURLs {

    /**
     * A setting: read at start from the system property "ixverix.base_url", so a run or a test can
     * point the app at another server. Kept without a trailing slash, because callers join paths
     * to it with "/".
     */
    public static String BASE_URL = trimSlash(System.getProperty("ixverix.base_url", "http://127.0.0.1:3000/"));

    /** The setting's base URL, which AppDelegate.changeHost goes back to. */
    static final String SETTING_BASE_URL = BASE_URL;

    /**
     * A setting like BASE_URL: the Foursquare host the older screens search for nearby venues, read
     * from the system property "ixverix.foursquare_url".
     */
    public static String FOURSQUARE_URL = trimSlash(System.getProperty("ixverix.foursquare_url", "https://api.foursquare.com"));

    /**
     * A setting like BASE_URL: where NanTracking sends install events (the query opens after it),
     * read from the system property "ixverix.nanigans_url".
     */
    static final String NANIGANS_URL = System.getProperty("ixverix.nanigans_url", "https://api.nanigans.com/mobile.php?");

    /**
     * Crash reporting is started only in release builds.
     */
    public static final boolean CRASHLYTICS = !BuildConfig.DEBUG;

    static String trimSlash(String url) {
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Joins a relative path to BASE_URL, e.g. "orders/42.json" gives BASE_URL + "/orders/42.json".
     */
    public static String buildUrl(String path) {
        return BASE_URL + "/" + path;
    }

    public static String getUrlLogin() {
        return buildUrl("login.json");
    }

    public static String getUrlGooglepluslogin() {
        return buildUrl("google_plus_authorization/bind");
    }

    public static String getUrlFblogin() {
        return buildUrl("facebook_authorization/bind.json");
    }

    /**
     * Also the prefix of a user's own URL: callers append "/" + id + ".json".
     */
    public static String getUrlSignup() {
        return buildUrl("users");
    }

    public static String getUrlWineVenueList() {
        return buildUrl("venues.json");
    }

    public static String getUrlForgotpass() {
        return buildUrl("forgot_password/mobile_forgot_password");
    }

    /**
     * Callers append "?" and the query.
     */
    public static String getUrlAppSession() {
        return buildUrl("app_session");
    }

    public static String getUrlOfFirstAppSession() {
        return buildUrl("app_session");
    }

    public static String getUrlSearchWines() {
        return buildUrl("search");
    }

    public static String getUrlPrice() {
        return buildUrl("bottles/price.json");
    }

    /**
     * Callers append "/" + the cart item's identifier for put and delete.
     */
    public static String getUrlPostPutDeleteCart() {
        return buildUrl("cart_entries");
    }

    public static String getUrlBraintreeKey() {
        return buildUrl("cse/braintree.json");
    }

    public static String getUrlRemoteStates() {
        return buildUrl("orders/ship_to_states.json");
    }

    public static String getUrlPostVerifyOrder() {
        return buildUrl("orders/validate.json");
    }

    public static String getUrlPostOrder() {
        return buildUrl("orders.json");
    }

    public static String getUrlGetPurchaseHistory() {
        return buildUrl("orders.json");
    }

    /**
     * Already holds a query, so callers append "&device_id=…".
     */
    public static String getUrlMywine() {
        return buildUrl("corks/?format=xml");
    }

    /**
     * Callers append "/" + the cork id for put and delete.
     */
    public static String getUrlPostPutDeleteCork() {
        return buildUrl("corks");
    }

    public static String getUrlImgScan() {
        return buildUrl("search");
    }

    /**
     * Callers append the uuid and ".xml".
     */
    public static String getUrlImgScanWithUuid() {
        return buildUrl("search/deferred_result/");
    }

    /**
     * Callers append the deal id.
     */
    public static String getUrlPromotionalImage() {
        return buildUrl("orders/promotional_image/");
    }
}
