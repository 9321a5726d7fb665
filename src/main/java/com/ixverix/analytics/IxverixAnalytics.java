/*
 * Sends usage events to up to two Segment clients, a main one and a whitelabel one, each built
 * lazily and used only while its development and production keys are non-blank and not placeholder
 * text. One shared parameter map carries state between calls: onStart clears it, onResume adds
 * resume and launch method, and a view start adds the previous view. onStop then adds a session
 * summary and sends the map with the view-end event. Product-click and text-search events clear
 * the same map first, which drops pending lifecycle values. updateAnalyticUser identifies the user
 * on both clients with traits from the account or preferences.
 */
package com.ixverix.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.StringRes;

import com.ixverix.bean.AppAddress;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.UserBean;
import com.ixverix.fragment.ScanWineView;
import com.ixverix.fragment.WLPdpFragment;
import com.ixverix.model.WLVintage;
import com.ixverix.preference.IxverixPref;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppDelegate;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.google.gson.Gson;
import com.segment.analytics.Analytics;
import com.segment.analytics.Options;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class IxverixAnalytics implements BaseAnalyticsEvent {
    private static final String PRODUCT_CLICKED = "ProductClicked";
    private static final String IMAGE_SEARCH = "ImageSearch";
    private static final String TEXT_SEARCH = "TextSearch";
    private static final String SESSION_SUMMARY = "SessionSummary";
    private static final String PRODUCT_VAR_ATTR = "variant";
    private static final String PRODUCT_CAT_ATTR = "category";
    private static final String PRODUCT_NAME_ATTR = "name";
    private static final String PRODUCT_BRAND_ATTR = "brand";
    private static final String PRODUCT_IMAGE_ATTR = "image_url";
    private static final String PRODUCT_ID_ATTR = "product_id";
    private static final String PRODUCT_PRICE_ATTR = "price";
    private static final String SEARCH_FILTER = "SearchFilter";
    private static final String SEARCH_TERM_ATTR = "term";
    private static final String PRODUCT_CURRENCY_ATTR = "currency";
    private static final String TIME_SEGMENT = "TimeSegment";
    private static final String SELECTED_FULFILLER = "SelectedFulfiller";
    /**
     * The PDP and scanner counter keys are class simple names, so renaming either fragment class
     * changes the property name sent.
     */
    private static final String BOTTLE_DETAIL_VIEW = WLPdpFragment.class.getSimpleName();
    private static final String SCANNER_VIEW = ScanWineView.class.getSimpleName();
    private static final long FLUSH_DELAY_MILLIS = 1000;
    private static final String GOOGLE_PAY_ENABLED = "GooglePayEnabled";
    public static final String IXVERIX = "IxverixAnalytics";
    public static final String WHITELABEL = "WhitelabelAnalytics";
    /**
     * Checked with matches(), so the whole key must be the phrase: "changeme", "Change - me" and
     * "CHANGE|ME" count as placeholders, while a longer key that contains it does not.
     */
    private static final Pattern KEY_PLACEHOLDER = Pattern.compile("(change[-|\\s+]*me)", Pattern.CASE_INSENSITIVE);
    /**
     * Set by onStart and checked by onStop, so a stop with no earlier start sends nothing.
     */
    private boolean isRunning;
    /**
     * Base time for the view duration; onStop subtracts it from its end time.
     */
    private long startedMillis;
    private AppDelegate mAppDelegate;
    private Context mContext;
    private Resources mRes;
    /**
     * Shared between calls; cleared by onStart, onAppCreate, onProductClicked and onSearchByText,
     * and replaced outright by setParameters.
     */
    private Map<String, String> parameters;
    private IxverixPref ixverixPref;
    private Analytics mAnalytics;
    private Analytics wlAnalytics;
    /**
     * Simple class name of the last stopped view; the next view start for a different class adds
     * it as PreviousView.
     */
    private String previousView;
    private boolean isVerbose;

    private static IxverixAnalytics sInstance;

    /**
     * Returns an unbuilt builder with lifecycle, device id and attribution tracking on; the
     * callers pass different tags, IXVERIX or WHITELABEL, and call build().
     */
    public static Analytics.Builder createSegmentBuilder(Context context,
                                                         String segmentKey,
                                                         String tag,
                                                         boolean verbose){
        return new Analytics
                .Builder(context, segmentKey)
                .tag(tag)
                .logLevel(verbose? Analytics.LogLevel.VERBOSE : Analytics.LogLevel.INFO)
                .trackApplicationLifecycleEvents()
                .collectDeviceId(true)
                .trackAttributionInformation();
    }
    /**
     * Creates the shared instance on first call, non-verbose, and keeps that first caller's
     * context for its whole life.
     */
    public static IxverixAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new IxverixAnalytics(context, false);
        }
        return sInstance;
    }

    public static boolean isBothEnabled(Context context) {
        sInstance = getInstance(context);
        return sInstance.ixverixSegmentEnabled() &&
                sInstance.wlSegmentEnabled();
    }

    /**
     * Yields "Both", IXVERIX, WHITELABEL or "None".
     */
    public static String getEnabledInstance(Context context) {
        sInstance = getInstance(context);
        String name = "None";
        // Checked first, so when all four keys are valid the result is "Both" rather than IXVERIX.
        if (isBothEnabled(context)) {
            name = "Both";
        } else if (sInstance.ixverixSegmentEnabled()) {
            name = IXVERIX;
        } else if (sInstance.wlSegmentEnabled()) {
            name = WHITELABEL;
        }
        return name;
    }

    /**
     * The application context must be an AppDelegate, or the cast throws ClassCastException.
     */
    public IxverixAnalytics(Context context, boolean verbose) {
        mAppDelegate = (AppDelegate) context.getApplicationContext();
        mContext = context;
        mRes = context.getResources();
        ixverixPref = new IxverixPref(context);
        isVerbose = verbose;
        parameters = new HashMap<>();
        startedMillis = System.currentTimeMillis();
    }

    @Override
    public void onStart(long timeInMillis) {
        // Each start discards pending parameters and re-identifies the user, so values added
        // before it do not reach the next view-end event.
        isRunning = true;
        startedMillis = timeInMillis;
        parameters.clear();
        updateAnalyticUser();
    }

    @Override
    public void onAppCreate() {
        // Sends AppLaunch with resume=false and method Direct, then a SessionSummary built from a
        // zero duration (Duration 0, DurationSegment 0to6Seconds); both go only to the main
        // client.
        onStart(System.currentTimeMillis());
        updateAnalyticUser();
        parameters.clear();
        addParameter(RESUME, String.valueOf(false));
        addParameter(METHOD, METHODS[0]);
        if (ixverixSegmentEnabled()) {
            getIxverix().track(APP_LAUNCH, getParameters());
        }
        parameters.clear();
        setSessionSummary(0);
        if (ixverixSegmentEnabled()) {
            getIxverix().track(SESSION_SUMMARY, getParameters());
        }
    }

    /**
     * The start event is sent without properties, so the PreviousView added here waits in the map
     * and travels with the end event from onStop. For a class named ExampleFragment the event name
     * is ExampleFragmentStart.
     */
    @Override
    public void onStart(long startedAt, Class fragment, Uri referer) {
        onStart(startedAt);
        if (!StringUtils.isBlank(previousView) &&
                !fragment.getSimpleName().equals(previousView)) {
            addParameter(PREVIOUS_VIEW, previousView);
        }
        if (ixverixSegmentEnabled()) {
            getIxverix().track(VIEW_START.replaceFirst(VIEW, fragment.getSimpleName()));
        }
    }

    @Override
    public void onDestroy(long stoppedAt) {

    }

    /**
     * Adds the summary to whatever the map already holds, so the end event also carries resume,
     * method and PreviousView from the last start. Example: start at 1000 and end at 46500 gives
     * 45500 ms, Duration 45 and segment 41to61Seconds. isRunning stays true, so a second stop
     * measures again from the same start.
     */
    @Override
    public void onStop(long endedAt, Class fragment) {
        if (!isRunning) {
            return;
        }
        previousView = fragment.getSimpleName();
        int duration = (int)(endedAt - startedMillis);
        setSessionSummary(duration);
        if (ixverixSegmentEnabled()) {
            getIxverix().track(VIEW_END.replaceFirst(VIEW, fragment.getSimpleName()), getParameters());
        }
    }

    @Override
    public void tag(String event) {
        if (ixverixSegmentEnabled()) {
            getIxverix().track(event);
        }
        if (wlSegmentEnabled()) {
            getWhitelabel().track(event);
        }
    }

    /**
     * Converts the caller's map once per client and leaves the shared parameter map untouched.
     */
    @Override
    public void tag(String event, Map<String, String> map) {
        if (ixverixSegmentEnabled()) {
            getIxverix().track(event, hashToProperties(map));
        }
        if (wlSegmentEnabled()) {
            getWhitelabel().track(event, hashToProperties(map));
        }
    }

    @Override
    public void tagScreen(String screenName) {
        if (ixverixSegmentEnabled()) {
            getIxverix().screen(screenName);
        }
        if (wlSegmentEnabled()) {
            getWhitelabel().screen(screenName);
        }
    }

    /**
     * Marks a direct resume; these values stay only until the next clear, so a view start, product
     * click or search before onStop drops them.
     */
    @Override
    public void onResume(){
        onStart(System.currentTimeMillis());
        addParameter(RESUME, String.valueOf(true));
        addParameter(METHOD, METHODS[0]);
    }

    /**
     * Like onResume(), but the method comes from the referer: an http or https link gives
     * RemoteNotification.
     */
    @Override
    public void onResume(Uri referer) {
        onStart(System.currentTimeMillis());
        addParameter(RESUME, String.valueOf(true));
        addParameter(METHOD, getMethodFromReferer(referer));
    }

    /**
     * Takes the id from the current user (getId, else get_id) or, with no user, from the stored
     * preference id, and identifies only when it is non-blank. A user whose ids are both blank is
     * not identified, even if a preference id exists.
     */
    @Override
    public void updateAnalyticUser() {
        String userID = null;
        IxverixAccount account = IxverixAccount.getInstance(mContext);
        UserBean mUserBean = account != null ? account.getCurrentUser() : null;
        if (mUserBean != null) {
            userID = !StringUtils.isBlank(mUserBean.getId()) ? mUserBean.getId() : mUserBean.get_id();
        } else if (!StringUtils.isBlank(ixverixPref.getUserId())) {
            userID = ixverixPref.getUserId();
        }

        if (!StringUtils.isBlank(userID)) {
            Fulfiller selectedFulfiler = account != null ? account.getCurrentFulfiller() : null;
            String usrZipcode = null;
            Traits traits = new Traits();
            Traits.Address address = new Traits.Address();
            if (mUserBean != null) {
                String email = mUserBean.getEmail();
                // Falls back to the stored email when the user record has none.
                if (StringUtils.isBlank(email) && !StringUtils.isBlank(ixverixPref.getPrefCurrentUserEmail())) {
                    email = ixverixPref.getPrefCurrentUserEmail();
                }
                if (!StringUtils.isBlank(email)) {
                    traits.putEmail(email);
                }

                if (!StringUtils.isBlank(mUserBean.getFirst_name())) {
                    traits.putFirstName(mUserBean.getFirst_name());
                }

                if (!StringUtils.isBlank(mUserBean.getLast_name())) {
                    traits.putLastName(mUserBean.getLast_name());
                }
                // The zip tries the user's zipcode, then the shipping zipcode, then the shopping
                // zipcode.
                usrZipcode = mUserBean.getZipcode();
                if (StringUtils.isBlank(usrZipcode)) {
                    if (!StringUtils.isBlank(mUserBean.getShipping_zipcode())) {
                        usrZipcode = mUserBean.getShipping_zipcode();
                    } else {
                        usrZipcode = mUserBean.getShopping_zipcode();
                    }
                }
            } else if (account != null) {
                AppAddress appAddress = account.getShippingAddress();
                if (appAddress != null) {
                    usrZipcode = appAddress.getZipCodeStr();
                }
            }

            address.putPostalCode(usrZipcode);
            // A blank zip or 00000 leaves the address trait out.
            if (!StringUtils.isBlank(usrZipcode) && !usrZipcode.equals("00000")) {
                traits.putAddress(address);
            }
            Map<String, String> objectMap = new HashMap<>();
            if (selectedFulfiler != null) {
                objectMap.put("id", selectedFulfiler.getShortName());
                objectMap.put("name", selectedFulfiler.getName());
                traits.put("fulfiller", objectMap);
            }
            // A fresh map keeps the app values apart from the one given to the fulfiller trait.
            objectMap = new HashMap<>();
            objectMap.put("id", "example_shop");
            objectMap.put("name", "ExampleShop");
            traits.put("app", objectMap);


            // The same traits and default options go to each enabled client.
            Options options = new Options();
            if (ixverixSegmentEnabled()) {
                getIxverix().identify(userID, traits, options);
            }
            if (wlSegmentEnabled()) {
                getWhitelabel().identify(userID, traits, options);
            }
        }
    }


    /**
     * Builds a new Properties snapshot of the shared map on each call.
     */
    public Properties getParameters() {
        return hashToProperties(getParameterHash());
    }

    /**
     * Returns the live map, not a copy, so changes made through it show up in later events.
     */
    public Map<String, String> getParameterHash() {
        return this.parameters;
    }

    /**
     * Copies the entries one by one; the map must not be null.
     */
    public Properties hashToProperties(Map<String, String> map) {
        Properties properties = new Properties();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            properties.put(entry.getKey(), entry.getValue());
        }
        return properties;
    }

    /**
     * Overwrites any earlier value for the same key.
     */
    public void addParameter(String field, String value) {
        this.parameters.put(field, value);
    }

    /**
     * Adopts the given map as the shared state, so later clears and additions change the caller's
     * map too.
     */
    public void setParameters(HashMap<String, String> parameters) {
        this.parameters = parameters;
    }

    /**
     * Appends to current Hashmap of parameters.
     */
    public void appendParameters(HashMap<String, String> parameters) {
        // Incoming entries replace values already stored under the same keys.
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            addParameter(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Built lazily; stays null while ixverixSegmentEnabled is false.
     */
    public Analytics getIxverix() {
        // The client uses IXVERIX_SEGMENT_IO_KEY, while enablement checks the separate development
        // and production keys.
        if (mAnalytics == null && ixverixSegmentEnabled()) {
            mAnalytics = createSegmentBuilder(mContext,
                            mRes.getString(R.string.IXVERIX_SEGMENT_IO_KEY), IXVERIX, isVerbose)
                    .build();
        }
        return mAnalytics;
    }

    public Analytics getWhitelabel() {
        // Same lazy pattern with SEGMENT_IO_KEY; it returns null while the whitelabel keys are
        // invalid, so callers check wlSegmentEnabled first.
        if (wlAnalytics == null && wlSegmentEnabled()) {
            wlAnalytics = createSegmentBuilder(mContext,
                            mRes.getString(R.string.SEGMENT_IO_KEY), WHITELABEL, isVerbose)
                    .build();
        }
        return wlAnalytics;
    }

    /**
     * Floors milliseconds to whole seconds and picks the first bound above them, labelled from the
     * previous bound. Example: 45500 ms gives 45 seconds, which passes every bound up to 41 and is
     * below 61, so the label is 41to61Seconds. 3000 seconds passes all bounds and keeps
     * GreaterThan2401Seconds. DurationSegment and TimeSegment get the same label.
     */
    private void setDurationSegment(int millis) {
        int lastVal = 0;
        int secVal = (int) Math.floor((double) millis / 1000.0);
        String segment = "";
        for (int val : DURATION_SEGMENTS) {
            if (secVal < val) {
                segment = String.format("%dto%d%s", lastVal, val, DURATION_UNIT);
                break;
            }
            lastVal = val;
            segment = String.format("GreaterThan%d%s", lastVal, DURATION_UNIT);
        }
        this.addParameter(DURATION, String.valueOf(secVal));
        this.addParameter(DURATION_SEGMENT, segment);
        this.addParameter(TIME_SEGMENT, segment);
    }

    /**
     * The catch lets a null shipping address leave the zip empty, while a state code read before
     * it is kept. ShippingLocation is the shipping zip, else the state code, else empty. Latitude
     * and longitude are added only when the account has a location.
     */
    private void setLocationParameters() {
        IxverixAccount account = IxverixAccount.getInstance(mContext);
        if (account != null) {
            HashMap<String, String> userAttrs = new HashMap<String, String>();
            String shopZip, zipCode;
            String stateCode = "";
            shopZip = "";
            try {
                stateCode = !StringUtils.isBlank(account.currentStateCode()) ? account.currentStateCode() : "";
                shopZip = account.getShippingAddress().getZipCodeStr();
            } catch (NullPointerException e) {
            }
            zipCode = !StringUtils.isBlank(shopZip) ? shopZip : stateCode;
            if (account.getUserLocation() != null) {
                Location location = account.getUserLocation();
                userAttrs.put(LOCATION_LAT, String.valueOf(location.getLatitude()));
                userAttrs.put(LOCATION_LONG, String.valueOf(location.getLongitude()));
            }
            userAttrs.put(SHIPPING_LOCATION, zipCode);
            userAttrs.put(SHIPPING_STATE, stateCode);
            appendParameters(userAttrs);
        }
    }

    /**
     * With no current fulfiller, getName throws and the exception is logged, and any
     * SelectedFulfiller value already in the map stays.
     */
    private void setSelectedFulfiller() {
        IxverixAccount account = IxverixAccount.getInstance(mContext);
        if (account != null) {
            try {
                Fulfiller selectedFulfiller = account.getCurrentFulfiller();
                addParameter(SELECTED_FULFILLER, selectedFulfiller.getName());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    private void flushAndReset(Analytics instance){
        if (instance!=null){
            instance.flush();
            instance.reset();
        }
    }

    /**
     * Adds the duration, location and fulfiller, plus the stored Google Pay flag and view and
     * search counters, to the map without clearing it; nothing is sent here.
     */
    private void setSessionSummary(int millis) {
        setDurationSegment(millis);
        setLocationParameters();
        setSelectedFulfiller();
        if (ixverixPref != null) {
            addParameter(GOOGLE_PAY_ENABLED, String.valueOf(ixverixPref.getAndroidPayReady()));
            addParameter(BOTTLE_DETAIL_VIEW, String.valueOf(ixverixPref.getPDPViewCount()));
            addParameter(SCANNER_VIEW, String.valueOf(ixverixPref.getScannerViewCount()));
            addParameter(TEXT_SEARCH, String.valueOf(ixverixPref.getTextSearchCount()));
            addParameter(IMAGE_SEARCH, String.valueOf(ixverixPref.getImageSearchCount()));
        }
    }

    /**
     * Computes the user id modulo 10, used as a bucket id.
     */
    private int getBucketIDFromUser() {
        int bucketID = 0;
        UserBean tmpBean = IxverixAccount.getInstance(mContext).getCurrentUser();
        if (tmpBean != null) {
            try {
                bucketID = Integer.parseInt(tmpBean.get_id()) % 10;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bucketID;
    }

    /**
     * A null referer gives Direct, a scheme equal to the app's scheme_url gives ProtocolHandler,
     * and exactly http or https gives RemoteNotification. Anything else gives Direct, including a
     * null scheme, whose exception is caught.
     */
    private String getMethodFromReferer(Uri referer) {
        String method = METHODS[0];
        try {
            if (referer == null) {
                return method;
            }
            String scheme = referer.getScheme();
            String uriScheme = mRes.getString(R.string.scheme_url);
            if (scheme.equals(uriScheme)) {
                method = METHODS[2];
            } else if (scheme.matches("https?")) {
                method = METHODS[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return method;
    }

    private void stopAndFlushSession() {
        printLog();
        flushAndReset(mAnalytics);
        flushAndReset(wlAnalytics);
        this.isRunning = false;
    }

    /**
     * Clears the shared map first, so pending lifecycle values such as resume and PreviousView are
     * lost before the next view end. A null bottle or vintage just omits its fields; the currency
     * is always usd.
     */
    public void onProductClicked(Bottle bottle, WLVintage selectedVintage) {
        parameters.clear();
        if (selectedVintage != null) {
            addParameter(PRODUCT_ID_ATTR, selectedVintage.getBottleId());
            addParameter(PRODUCT_VAR_ATTR, selectedVintage.getBottleName());
            addParameter(PRODUCT_PRICE_ATTR, selectedVintage.getPrice());
        }
        if (bottle != null) {
            addParameter(PRODUCT_CAT_ATTR, bottle.getStyle());
            addParameter(PRODUCT_NAME_ATTR, bottle.getWine_name());
            addParameter(PRODUCT_BRAND_ATTR, bottle.getWinery_name());
            if (!StringUtils.isBlank(bottle.getLabel())) {
                addParameter(PRODUCT_IMAGE_ATTR, bottle.getLabel());
            }
        }
        addParameter(PRODUCT_CURRENCY_ATTR, "usd");
        if (ixverixSegmentEnabled()) {
            getIxverix().track(PRODUCT_CLICKED, getParameters());
        }
        if (wlSegmentEnabled()) {
            getWhitelabel().track(PRODUCT_CLICKED, getParameters());
        }
    }

    /**
     * Also clears the shared map, so the event carries only the search term.
     */
    public void onSearchByText(String searchText) {
        parameters.clear();
        addParameter(SEARCH_TERM_ATTR, searchText);
        if (ixverixSegmentEnabled()) {
            getIxverix().track(SEARCH_FILTER, getParameters());
        }
        if (wlSegmentEnabled()) {
            getWhitelabel().track(SEARCH_FILTER, getParameters());
        }
    }

    private void printLog() {
        Utils.log("* #Analytics-Start *");
        Utils.log(new Gson().toJson(getParameterHash()));
        Utils.log("* #Analytics-End *");
    }

    /**
     * Re-reads the resources on each call; both the development and production keys must pass
     * validSegmentKey.
     */
    public boolean ixverixSegmentEnabled(){
        return keysPresent(R.string.ixverix_development_segment_io_key,
                R.string.ixverix_production_segment_io_key);
    }

    public boolean wlSegmentEnabled(){
        return keysPresent(R.string.development_segment_io_key,
                R.string.production_segment_io_key);
    }

    /**
     * Counts the valid keys and is true only when every one passes; with no ids the count 0 equals
     * the length 0, so the result is true.
     */
    private boolean keysPresent(@StringRes Integer... segmentKeys) {
        boolean present = true;

        int validations = 0;
        for (Integer id : segmentKeys){
            validations += validSegmentKey(mRes.getString(id))?1:0;
        }
        present = validations==segmentKeys.length;
        return present;
    }

    /**
     * A key is invalid when it is blank or is wholly a placeholder phrase.
     */
    private boolean validSegmentKey(String segmentKey) {
        return !StringUtils.isBlank(segmentKey) && !KEY_PLACEHOLDER.matcher(segmentKey).matches();
    }
}
