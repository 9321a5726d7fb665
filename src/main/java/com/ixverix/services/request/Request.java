/*
 * Base for most request bodies, stamping each request with the device id, device version and a
 * product tag at construction.
 */
package com.ixverix.services.request;

import android.content.Context;

import com.ixverix.utilities.Utils;
import com.google.gson.annotations.SerializedName;

public class Request {

    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("version")
    private Integer version;
    /**
     * Defaults to "tnb"; subclasses may replace it through setProd.
     */
    @SerializedName("prod")
    private String prod = "tnb";

    /**
     * Marked transient so it is left out of the serialized body; subclasses use it to reach
     * account data.
     */
    final transient Context context;

    public Request(Context c) {
        context = c;
        // Both values come from Utils at construction, so every subclass sends them without
        // setting anything.
        setDeviceId(Utils.deviceId(c));
        setVersion(Utils.getDeviceVersion());
    }

    protected void setProd(String p) {
        prod = p;
    }

    private void setDeviceId(String id) {
        deviceId = id;
    }

    private void setVersion(int v) {
        version = v;
    }

    public String getProd() {
        return prod;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Integer getVersion() {
        return version;
    }
}
