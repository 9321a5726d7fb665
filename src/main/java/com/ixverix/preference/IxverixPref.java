/*
 * Keeps the app's settings, flags, counters and cached values in one private SharedPreferences
 * file named "app_Pref", with a getter and setter pair over a fixed string key for each value.
 * Every setter opens an editor, writes one or two keys and calls apply(), which updates the
 * in-memory map at once and writes to disk in the background, so a getter called right after a
 * setter sees the new value. Getters return a default when a key was never written, mostly false,
 * "" or 0, but a few default to true or null, and one derives its default from another key. Some
 * methods combine keys: the promo code carries an expiry time, the device id choice reads the
 * launch, guest and logout values, and the counters read an int and write it back plus one.
 * Addresses and cards are stored as Gson JSON strings and rebuilt from them.
 */
package com.ixverix.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixverix.bean.AppAddress;
import com.ixverix.bean.CreditCard;
import com.ixverix.utilities.DeviceIdFactory;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.UUID;

public class IxverixPref {

    /**
     * Public key names let other classes read these values directly, for example the four view and
     * search counters through getIntegerValueOf.
     */
    public static final String PREF_IMAGE_SEARCH_COUNT = "image_search_count";
    public static final String PREF_TEXT_SEARCH_COUNT = "text_search_count";
    public static final String PREF_SCAN_VIEW_COUNT = "scan_view_count";
    public static final String PREF_PDP_VIEW_COUNT = "pdp_view_count";
    private SharedPreferences mSharedpref;
    public static final String PREF_CURRENT_USER_EMAIL = "pref_current_user_email";
    public static final String PREF_LAST_STATE = "pref_last_state";
    public static final String PREF_LOCAL_CARDS = "local_cards";
    public static final String PREF_DEFAULT_SHIPPING_ADDRESS = "pref_default_shipping_address";
    public static final String PREF_SELECTED_SHIPPING_ADDRESS = "pref_selected_shipping_address";
    public static final String PREF_PROMO_CODE = "promo_code";
    public static final String PREF_PROMO_CODE_EXPIRE_DATE = "promo_code_expirate_date";
    public static final String PREF_DEVICE_ID = "device_id";
    public static final String PREF_AS_GUEST_COUNT = "continue_as_guest_count";
    public static final String PREF_APP_LAUNCH_COUNT = "app_launch_count";
    public static final String PREF_ANDROID_PAY_READY = "android_pay_ready";
    public static final String PREF_LAST_USED_PAYMENT_CARD = "last_used_card";
    public static final String PREF_LOYALTY_CARD_SUPPORT = "loyalty_card_support";
    public static final String PREF_LOYALTY_CARD_NAME = "loyalty_card_name";
    public static final String PREF_LOYALTY_CARD_NUMBER = "loyalty_card_number";
    public static final String PREF_ALLOW_NOTIFICATION = "pref_allow_notification";
    public static final String PREF_PAYMENT_TOKEN = "payment_token";

    /**
     * Read only in setDefaultDeviceId, where it is handed to DeviceIdFactory.
     */
    private Context mContext;

    public IxverixPref(Context mActivity) {
        mContext = mActivity;
        // Android returns one shared SharedPreferences object per file name within a process, so
        // separate IxverixPref instances read and write the same values.
        mSharedpref = mActivity.getSharedPreferences("app_Pref", Context.MODE_PRIVATE);

    }

    public void setUserId(String id) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putString("id", id);
        mEditor.apply();
    }

    public String getUserId() {
        // Returns "" rather than null when no id has been stored, so callers test for an empty
        // string.
        return mSharedpref.getString("id", "");
    }

    public void setStatesRest(boolean status) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putBoolean("states_rest", status);
        mEditor.apply();
    }

    public boolean isAlreadyStatesRest() {
        return mSharedpref.getBoolean("states_rest", false);
    }

    public void setHasSkipRecord(boolean hasskip) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putBoolean("hasskip", hasskip);
        mEditor.apply();
    }

    public boolean getHasSkipRecord() {
        return mSharedpref.getBoolean("hasskip", false);
    }

    public void setCameraInstructionViewed(){
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putBoolean("camInsViewed", true);
        mEditor.apply();
    }

    public boolean getIsCameraInstructionViewed(){
        return mSharedpref.getBoolean("camInsViewed", false);
    }


    public void setHasLogoutRecord(boolean hasLogout) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putBoolean("haslogout", hasLogout);
        mEditor.apply();
    }

    public void setHasNotificationPermissionRecord(boolean hasRecord) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putBoolean("hasnotificationpermissionrecord", hasRecord);
        mEditor.apply();
    }

    public boolean getHasNotificationPermissionRecord() {
        return mSharedpref.getBoolean("hasnotificationpermissionrecord", false);
    }

    public boolean getHasLogoutRecord() {
        return mSharedpref.getBoolean("haslogout", false);
    }

    /**
     * The parameter holds the guest state.
     */
    public void setIsGuest(boolean isGuest) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putBoolean("guest", isGuest);
        mEditor.apply();
    }

    public boolean getIsGuest() {
        return mSharedpref.getBoolean("guest", false);
    }

    public void setmigrationOrder(boolean value) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putBoolean("kMigrationOfOrderSchemaRun", value);
        mEditor.apply();
    }

    public boolean getmigrationOrder() {
        return mSharedpref.getBoolean("kMigrationOfOrderSchemaRun", false);
    }

    public void setmigrationAccount(boolean value) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putBoolean("kGracefulDegradationRun", value);
        mEditor.apply();
    }

    public boolean getmigrationAccount() {
        return mSharedpref.getBoolean("kGracefulDegradationRun", false);
    }

    /**
     * The double is stored as text built by string concatenation, for example 43.65 becomes
     * "43.65", so the getters below return a String that callers must parse.
     */
    public void setClat(double value) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putString("lat", "" + value);
        mEditor.apply();
    }

    /**
     * Returns "" until setClat has run once, which a numeric parse would reject.
     */
    public String getClat() {
        return mSharedpref.getString("lat", "");
    }

    public void setClong(double value) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putString("long", "" + value);
        mEditor.apply();
    }

    public String getClong() {
        return mSharedpref.getString("long", "");
    }

    public void setIntroViewShowUp(boolean value) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putBoolean("introviewshowup", value);
        mEditor.apply();
    }

    public boolean getIntroViewShowUp() {
        return mSharedpref.getBoolean("introviewshowup", false);
    }

    public void setDealPic(String path) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putString("imgpath", path);
        mEditor.apply();
    }

    public String getDealPic() {
        return mSharedpref.getString("imgpath", "");
    }

    public void setDealBigPic(String path) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putString("imgBigpath", path);
        mEditor.apply();
    }

    public String getDealBigPic() {
        return mSharedpref.getString("imgBigpath", "");
    }


    public void setIsScanning(boolean isScan) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putBoolean("scan", isScan);
        mEditor.apply();
    }

    public boolean getIsScanning() {
        return mSharedpref.getBoolean("scan", false);
    }

    public void setBraintreeKey(String key) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putString("braintreeKey", key);
        mEditor.apply();
    }

    public String getBraintreeKey() {
        return mSharedpref.getString("braintreeKey", "");
    }


    public void setEmailPromoCode(String code) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putString("kStashedPromoCode", code);
        mEditor.apply();
    }

    public String getEmailPromoCode() {
        return mSharedpref.getString("kStashedPromoCode", "");
    }


    public void setLastKnownLocation(String location) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putString("location", location);
        mEditor.apply();
    }

    public boolean getIsInvite() {
        return mSharedpref.getBoolean("invite", false);
    }

    public void setIsInvite(boolean is_invite) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putBoolean("invite", is_invite);
        mEditor.apply();
    }

    public String getLastKnownLocation() {
        return mSharedpref.getString("location", "");
    }

    /**
     * Removes every key in the file, including the device id, counters, promo code and ETags.
     * Afterwards each getter returns its default: isFirstInstall, removeDB and
     * isNotificationAllowed report true, the launch count reads 0, and getGoogleWalletAccountName
     * returns null.
     */
    public void deleteAllData() {
        SharedPreferences.Editor editor = mSharedpref.edit();
        editor.clear();
        editor.apply();
    }

    public boolean getLaunchFromNotification() {
        return mSharedpref.getBoolean("launch_method", false);
    }

    public void setLaunchFromNotification(boolean launchmethod) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putBoolean("launch_method", launchmethod);
        mEditor.apply();
    }

    public void saveEtag(String value) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putString("etag", value);
        mEditor.apply();
    }

    public void saveEtagForCeller(String value) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putString("cellerEtag", value);
        mEditor.apply();
    }

    public String getEtagForCeller() {
        return mSharedpref.getString("cellerEtag", "");
    }

    public void saveEtagForVenue(String value) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putString("venueEtag", value);
        mEditor.apply();
    }

    public String getEtagForVenue() {
            return mSharedpref.getString("venueEtag", "");
    }

    /**
     * Writes "" into the three ETag keys instead of removing them, which the getters cannot tell
     * apart from a key that was never set because both give "". Each call applies its own edit.
     */
    public void clearEtag(){
        saveEtagForCeller("");
        saveEtagForVenue("");
        saveEtagForPurchaseHistory("");
    }

    public void saveEtagForPurchaseHistory(String value){
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putString("purchaseEtag", value);
        mEditor.apply();
    }

    public String getEtagForPurchaseHistory(){
        return mSharedpref.getString("purchaseEtag", "");
    }

    public void setPresto(String presto) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putString("PRESTO_NEXT_COLD_START", presto);
        mEditor.apply();
    }

    public void setCustomHostName(String hostname) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putString("pref_custom_hostname", hostname);
        mEditor.apply();
    }

    public String getCustomHostName() {
        return mSharedpref.getString("pref_custom_hostname", "");
    }

    public void setIsGift(boolean isGift) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putBoolean("is_gift", isGift);
        mEditor.apply();
    }

    public boolean getIsGift() {
        return mSharedpref.getBoolean("is_gift", false);
    }


    public void setAppLaunchFirstTime(boolean status) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putBoolean("app_launch_first_time", status);
        mEditor.apply();
    }

    public boolean getAppLaunchFirstTime() {
        // When the key has never been written, the answer is derived from the launch counter: a
        // count of 0 or 1 gives true and a count of 2 or more gives false. Once
        // setAppLaunchFirstTime stores a value, the counter is no longer consulted.
        return mSharedpref.getBoolean("app_launch_first_time", getAppLaunchCount() < 2);
    }


    public void setExistingUser(boolean status) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putBoolean("existing_user", status);
        mEditor.apply();
    }

    public boolean isExistingUser() {
        return mSharedpref.getBoolean("existing_user", false);
    }

    public void setNewDeviceConfig(String deviceConfig) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putString("pref_new_device_config", deviceConfig);
        mEditor.apply();
    }

    public String getNewDeviceConfig() {
        return mSharedpref.getString("pref_new_device_config", "");
    }

    public void setLogPath(String path) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putString("logpath", path);
        mEditor.apply();
    }

    public String getLogPath() {
        return mSharedpref.getString("logpath", "");
    }

    /**
     * Defaults to true, so it stays true until removeFirstInstall stores false; only deleteAllData
     * brings it back.
     */
    public boolean isFirstInstall() {
        return mSharedpref.getBoolean("first_launch", true);
    }

    /**
     * Same one-way pattern as isFirstInstall: true until setDBRemoved stores false.
     */
    public boolean removeDB() {
        return mSharedpref.getBoolean("remove_db", true);
    }

    public void setDBRemoved() {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putBoolean("remove_db", false);
        mEditor.apply();
    }

    public void removeFirstInstall() {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putBoolean("first_launch", false);
        mEditor.apply();
    }

    public boolean isAlreadyEnter() {
        return mSharedpref.getBoolean("is_enter", false);
    }

    public void setAlreadyEnter(boolean isEnter) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putBoolean("is_enter", isEnter);
        mEditor.apply();
    }

    public String getGoogleWalletAccountName() {
        // Unlike the other string getters, the default here is null, so callers must check for
        // null rather than an empty string.
        return mSharedpref.getString("google_wallet_username", null);
    }

    public void setGoogleWalletAccountName(String accountName) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putString("google_wallet_username", accountName);
        mEditor.apply();
    }


    public boolean isCachedBottlePricesRemovedForAllowableQuantityImplementation() {
        return mSharedpref.getBoolean("CachedBottlePricesRemovedForAllowableQuantityImplementation", false);
    }

    public void setCachedBottlePricesRemovedForAllowableQuantityImplementation(boolean status) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putBoolean("CachedBottlePricesRemovedForAllowableQuantityImplementation", status);
        mEditor.apply();
    }

    public boolean isScanShareFacebookEnable() {
        return mSharedpref.getBoolean("isScanShareFacebook", false);
    }

    public void setScanShareFacebookEnable(boolean status) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putBoolean("isScanShareFacebook", status);
        mEditor.apply();
    }

    public boolean isScanShareTwitter() {
        return mSharedpref.getBoolean("isScanShareTwitter", false);
    }

    public void setScanShareTwitter(boolean status) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putBoolean("isScanShareTwitter", status);
        mEditor.apply();
    }

    public void setPaymentToken(String token){
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putString(PREF_PAYMENT_TOKEN, token);
        mEditor.apply();
    }

    public String getPaymentToken(){
        return mSharedpref.getString(PREF_PAYMENT_TOKEN, "");
    }

    /**
     * Stores the code and its expiry in a single edit, so both keys are written together by one
     * apply().
     */
    public void setPromoCode(String promoCode) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putString(PREF_PROMO_CODE, promoCode);
        // Promo code expires six hours from now
        Calendar calendar = Calendar.getInstance();
        // Calendar.add carries into the day, so a code saved at 22:00 expires at 04:00 the next
        // day; the expiry is stored as epoch milliseconds.
        calendar.add(Calendar.HOUR_OF_DAY, 6);
        mEditor.putLong(PREF_PROMO_CODE_EXPIRE_DATE, calendar.getTimeInMillis());
        mEditor.apply();
    }

    public void removePromoCode() {
        SharedPreferences.Editor editor = mSharedpref.edit();
        editor.remove(PREF_PROMO_CODE);
        editor.remove(PREF_PROMO_CODE_EXPIRE_DATE);
        editor.apply();
    }

    /**
     * Reading may also write: an expired code is deleted as a side effect of this getter.
     */
    public String getPromoCode() {
        String promoCode = null;
        // A missing expiry reads as 0, which no current time is below, so a code without an expiry
        // is never returned.
        long expireDate = mSharedpref.getLong(PREF_PROMO_CODE_EXPIRE_DATE, 0);
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // Three cases: before the expiry the stored code is returned; after it, with an expiry on
        // record, both keys are removed and null is returned; with no expiry on record nothing is
        // written and null is returned. Example: saved at 10:00 with expiry 16:00, a call at 15:59
        // returns the code and a call at 16:00 clears it.
        if (currentTime < expireDate) {
            promoCode = mSharedpref.getString(PREF_PROMO_CODE, null);
        } else if (expireDate != 0)
            removePromoCode();
        return promoCode;
    }

    public void setDeviceId(String id) {
        SharedPreferences.Editor editor = mSharedpref.edit();
        editor.putString(PREF_DEVICE_ID, id);
        editor.apply();
    }

    /**
     * UUID.randomUUID gives a random version 4 UUID string; it is both stored and returned so the
     * caller need not read it back.
     */
    public String resetDeviceId() {
        String newDevId = UUID.randomUUID().toString();
        setDeviceId(newDevId);
        return newDevId;
    }

    public String getDeviceId() {
        return mSharedpref.getString(PREF_DEVICE_ID, "");
    }

    /**
     * Chooses between a fresh random id and the one from DeviceIdFactory, using the launch, guest
     * and logout values, and stores the result.
     */
    public void setDefaultDeviceId() {
        String deviceId = "";
        // A random id is stored whenever getAppLaunchFirstTime is false or the user is a guest.
        // With the launch count at 3 and the first-time key never written, every call in this
        // branch replaces the stored id with a new UUID.
        if (getAppLaunchFirstTime() == false || getIsGuest() == true) {
            deviceId = resetDeviceId();
        } else {
            // Only a non-guest first launch with no logout on record uses the id from
            // DeviceIdFactory; after a logout a random id is used instead.
            if (!getHasLogoutRecord()) {
                deviceId = new DeviceIdFactory(mContext).getDeviceId();
            } else {
                deviceId = resetDeviceId();
            }

        }
        // Both branches that call resetDeviceId have already stored that value, so this write
        // repeats it; for the DeviceIdFactory branch it is the only write.
        setDeviceId(deviceId);
    }


    public void setAppLaunchCount(int count) {
        SharedPreferences.Editor editor = mSharedpref.edit();
        editor.putInt(PREF_APP_LAUNCH_COUNT, count);
        editor.apply();
    }

    /**
     * Reads the stored count, defaulting to 0, and stores it plus one; the pre-increment makes
     * sure the new value is the one passed on. The first call stores 1, and the second stores 2,
     * which turns getAppLaunchFirstTime's derived default to false.
     */
    public void incrementAppLaunchCount() {
        int currentCount = getAppLaunchCount();
        setAppLaunchCount(++currentCount);
    }

    public int getAppLaunchCount() {
        return mSharedpref.getInt(PREF_APP_LAUNCH_COUNT, 0);
    }


    public void setContinueAsGuestCount(int count) {
        SharedPreferences.Editor editor = mSharedpref.edit();
        editor.putInt(PREF_AS_GUEST_COUNT, count);
        editor.apply();
    }

    public int getContinueAsGuestCount() {
        return mSharedpref.getInt(PREF_AS_GUEST_COUNT, 0);
    }

    /**
     * Same read and write-back as incrementAppLaunchCount, on the guest counter key; the first
     * call stores 1.
     */
    public void incrementContinueAsGuestCount() {
        int currentCount = getContinueAsGuestCount();
        setContinueAsGuestCount(++currentCount);
    }

    public void setAndroidPayReady(boolean isReady) {
        SharedPreferences.Editor editor = mSharedpref.edit();
        editor.putBoolean(PREF_ANDROID_PAY_READY, isReady);
        editor.apply();
    }

    public boolean getAndroidPayReady() {
        return mSharedpref.getBoolean(PREF_ANDROID_PAY_READY, false);
    }

    public void setLastUsedPaymentCardNumber(CreditCard creditCard) {
        // The card is saved as a Gson JSON string in one chained edit and apply.
        mSharedpref.edit().putString(PREF_LAST_USED_PAYMENT_CARD, new Gson().toJson(creditCard)).apply();
    }

    /**
     * Rebuilds the card from the stored JSON. A missing key yields "", which Gson turns into null,
     * and any parse exception is caught, leaving the result null as well.
     */
    public CreditCard getLastUserPaymentCardNumber() {
        CreditCard creditCard = null;

        try {
            creditCard = new Gson().fromJson(mSharedpref.getString(PREF_LAST_USED_PAYMENT_CARD, ""), CreditCard.class);
        } catch (Exception e) {
        }
        // Cards loaded from here are marked as saved before being returned; a null result is
        // passed through unchanged.
        if (creditCard != null)
            creditCard.setSaved(true);
        return creditCard;
    }

    public boolean isLoyaltyCardSupported() {
        return mSharedpref.getBoolean(PREF_LOYALTY_CARD_SUPPORT, false);
    }

    public void setLoyaltyCardSupport(boolean isSupported) {
        mSharedpref.edit().putBoolean(PREF_LOYALTY_CARD_SUPPORT, isSupported).apply();
    }

    public String getLoyaltyCardName() {
        return mSharedpref.getString(PREF_LOYALTY_CARD_NAME, "");
    }

    public void setLoyaltyCardName(String name) {
        mSharedpref.edit().putString(PREF_LOYALTY_CARD_NAME, name).apply();
    }

    public String getLoyaltyCardNumber() {
        return mSharedpref.getString(PREF_LOYALTY_CARD_NUMBER, "");
    }

    public void setLoyaltyCardNumber(String number) {
        mSharedpref.edit().putString(PREF_LOYALTY_CARD_NUMBER, number).apply();
    }


    public boolean isNotificationAllowed() {
        // Defaults to true, so notifications count as allowed until setNotificationAllowed(false)
        // is stored.
        return mSharedpref.getBoolean(PREF_ALLOW_NOTIFICATION, true);
    }

    public void setNotificationAllowed(boolean value) {
        mSharedpref.edit().putBoolean(PREF_ALLOW_NOTIFICATION, value).apply();
    }


    /**
     * The address is stored as its Gson JSON form; getPrefDefaultShippingAddress rebuilds it from
     * that text.
     */
    public void setPrefDefaultShippingAddress(AppAddress address) {
        Gson gson = new Gson();
        String jsonConfiguration = gson.toJson(address);
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putString(PREF_DEFAULT_SHIPPING_ADDRESS, jsonConfiguration);
        mEditor.apply();
    }

    public AppAddress getPrefDefaultShippingAddress() {
        Gson gson = new Gson();
        String jsonText = mSharedpref.getString(PREF_DEFAULT_SHIPPING_ADDRESS, "");
        // When nothing has been stored the text is "", and Gson returns null for empty input, so
        // callers receive null rather than an empty address. Unlike getLastUserPaymentCardNumber,
        // parse exceptions are not caught here.
        return gson.fromJson(jsonText, AppAddress.class);
    }

    public void setPrefSelectedShippingAddress(AppAddress address) {
        Gson gson = new Gson();
        String jsonConfiguration = gson.toJson(address);
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putString(PREF_SELECTED_SHIPPING_ADDRESS, jsonConfiguration);
        mEditor.apply();
    }

    /**
     * Same JSON round trip as the default address, under a separate key, so the selected and
     * default addresses can differ.
     */
    public AppAddress getPrefSelectedShippingAddress() {
        Gson gson = new Gson();
        String jsonText = mSharedpref.getString(PREF_SELECTED_SHIPPING_ADDRESS, "");
        return gson.fromJson(jsonText, AppAddress.class);
    }

    public void setPrefCurrentUserEmail(String email) {
        SharedPreferences.Editor mEditor = mSharedpref.edit();
        mEditor.putString(PREF_CURRENT_USER_EMAIL, email);
        mEditor.apply();
    }

    public String getPrefCurrentUserEmail() {
        return mSharedpref.getString(PREF_CURRENT_USER_EMAIL, "");
    }


    /**
     * Despite the set prefix this takes no value: each call adds one to the stored count, starting
     * from 0. The other three counter setters below work the same way.
     */
    public void setPDPViewCount(){
        incrementCounter(PREF_PDP_VIEW_COUNT);
    }

    public int getPDPViewCount(){
        return getIntegerValueOf(PREF_PDP_VIEW_COUNT);
    }

    public void setScannerViewCount(){
        incrementCounter(PREF_SCAN_VIEW_COUNT);
    }

    public int getScannerViewCount(){
        return getIntegerValueOf(PREF_SCAN_VIEW_COUNT);
    }


    public void setTextSearchCount(){
        incrementCounter(PREF_TEXT_SEARCH_COUNT);
    }

    public int getTextSearchCount(){
        return getIntegerValueOf(PREF_TEXT_SEARCH_COUNT);
    }

    public void setImageSearchCount(){
        incrementCounter(PREF_IMAGE_SEARCH_COUNT);
    }

    public int getImageSearchCount(){
        return getIntegerValueOf(PREF_IMAGE_SEARCH_COUNT);
    }

    // Use to access shared pref
    public int getIntegerValueOf(String key){
        // Returns 0 for any key that was never written, which is the starting value for every
        // counter here.
        return mSharedpref.getInt(key, 0);
    }

    // Use to increment shared pref keys values.
    private void incrementCounter(String key){
        // Reads the current value and writes it back plus one in a single chained edit; three
        // calls on a fresh key leave it at 3.
        mSharedpref.edit().putInt(key, getIntegerValueOf(key) + 1).apply();
    }
}
