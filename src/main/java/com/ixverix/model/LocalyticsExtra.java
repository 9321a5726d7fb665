/*
 * Wraps the data map of a Firebase push message and exposes it as an Android Bundle plus three
 * values: the deep link, the message text and a Config that Gson parses from the JSON stored under
 * CONFIG_KEY. The constructor hands the message to setRemoteMessage, which passes its data map to
 * setData. setData keeps that map, copies it into a Bundle and calls the three getters so their
 * cached fields are filled straight away.
 */
package com.ixverix.model;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class LocalyticsExtra {
    public final static String CONFIG_KEY = "ll";
    public final static String DEEPLINK_KEY = "ll_deep_link_url";
    public final static String MESSAGE_KEY = "message";

    private Bundle mBundle;
    private Map<String, String> mData;
    private Config mConfig;

    private String deepLink;
    private String message;

    public LocalyticsExtra(RemoteMessage extra) {
        setRemoteMessage(extra);

    }

    /**
     * Each getter keeps a value it has already cached (non-blank strings, non-null config).
     * Passing a second map therefore updates the Bundle and getData but leaves the earlier deep
     * link, message and config in place.
     */
    public void setData(Map<String, String> data) {
        mData = data;
        mBundle = convertHashMaptoBundle(data);

        getConfig();
        getDeepLink();
        getMessage();

        Utils.log(String.format("#DEBUG ll deeplink %s", getDeepLink()));
    }

    public Map<String, String> getData() {
        return mData;
    }

    public void setRemoteMessage(RemoteMessage mRemoteMessage) {
        setData(mRemoteMessage.getData());
    }

    public Bundle getBundle() {
        return mBundle;
    }

    private Bundle convertHashMaptoBundle(Map<String, String> hashMap) {
        // The Bundle is sized to the map and each entry is copied as a string extra; a null map
        // gives an empty Bundle.
        Bundle mBundle = new Bundle(hashMap != null ? hashMap.size() : 0);
        if (hashMap != null) {
            for (Map.Entry<String, String> entry : hashMap.entrySet()) {
                mBundle.putString(entry.getKey(), entry.getValue());
            }
        }
        return mBundle;
    }

    public String getDeepLink() {
        try {
            if (StringUtils.isBlank(deepLink)) {
                deepLink = getData().get(DEEPLINK_KEY);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            deepLink = null;
        }
        return deepLink;
    }

    /**
     * True only when the map holds CONFIG_KEY; a null map makes containsKey throw, and that is
     * caught and reported as false.
     */
    public boolean isValidPayload() {
        boolean result = false;
        try {
            result = getData().containsKey(CONFIG_KEY);
        } catch (NullPointerException npe) {
            result = false;
        }

        return result;
    }

    @Nullable
    public Config getConfig() {
        try {
            if (mConfig == null) {
                Gson gson = new GsonBuilder().create();
                // When CONFIG_KEY is absent, Gson is given null and returns null, so mConfig stays
                // null and the parse is tried again on the next call.
                mConfig = gson.fromJson(getData().get(CONFIG_KEY), Config.class);
            }
        } catch (JsonIOException e) {
            e.printStackTrace();
            mConfig = null;
        }

        return mConfig;
    }

    @Nullable
    public String getMessage() {
        try {
            if (StringUtils.isBlank(message)) {
                message = (getData().get(MESSAGE_KEY));
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            message = null;
        }
        return message;
    }

    /**
     * Gson fills these private fields by reflection, using the JSON names given in the
     * annotations.
     */
    private class Config implements Serializable {
        @SerializedName("ca")   private int ca;
        @SerializedName("cr")   private int cr;
        @SerializedName("pj")   private int pj;
        @SerializedName("test_mode")   private int testMode;
    }
}
