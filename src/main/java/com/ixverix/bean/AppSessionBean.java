package com.ixverix.bean;

import android.text.TextUtils;

import com.ixverix.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The app session the server returns for this device: who the user is and their shipping
 * details. Field names are the snake_case keys of the answer, so Gson maps them as they are.
 */
public class AppSessionBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String user_name;
    private String email;
    private String cork_count;
    private String has_facebook_connect;
    private String has_google_plus;
    private String has_password;
    private String open_view;
    private String shipping_full_name;
    private String shipping_street;
    private String shipping_city;
    private String shipping_state;
    private String shipping_zipcode;
    private String shipping_email;
    private String shipping_phone_number;

    @SerializedName("enabled_features")
    private String[] enabledFeatures;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCork_count() {
        return cork_count;
    }

    public void setCork_count(String cork_count) {
        this.cork_count = cork_count;
    }

    public String getHas_facebook_connect() {
        return has_facebook_connect;
    }

    public void setHas_facebook_connect(String has_facebook_connect) {
        this.has_facebook_connect = has_facebook_connect;
    }

    public String getHas_google_plus() {
        return has_google_plus;
    }

    public void setHas_google_plus(String has_google_plus) {
        this.has_google_plus = has_google_plus;
    }

    public String getHas_password() {
        return has_password;
    }

    public void setHas_password(String has_password) {
        this.has_password = has_password;
    }

    public String getOpen_view() {
        return open_view;
    }

    public void setOpen_view(String open_view) {
        this.open_view = open_view;
    }

    public String getShipping_full_name() {
        return shipping_full_name;
    }

    public void setShipping_full_name(String shipping_full_name) {
        this.shipping_full_name = shipping_full_name;
    }

    public String getShipping_street() {
        return shipping_street;
    }

    public void setShipping_street(String shipping_street) {
        this.shipping_street = shipping_street;
    }

    public String getShipping_city() {
        return shipping_city;
    }

    public void setShipping_city(String shipping_city) {
        this.shipping_city = shipping_city;
    }

    public String getShipping_state() {
        return shipping_state;
    }

    public void setShipping_state(String shipping_state) {
        this.shipping_state = shipping_state;
    }

    public String getShipping_zipcode() {
        return shipping_zipcode;
    }

    public void setShipping_zipcode(String shipping_zipcode) {
        this.shipping_zipcode = shipping_zipcode;
    }

    public String getShipping_email() {
        return shipping_email;
    }

    public void setShipping_email(String shipping_email) {
        this.shipping_email = shipping_email;
    }

    public String getShipping_phone_number() {
        return shipping_phone_number;
    }

    public void setShipping_phone_number(String shipping_phone_number) {
        this.shipping_phone_number = shipping_phone_number;
    }

    public String[] getEnabledFeatures() {
        return enabledFeatures;
    }

    /**
     * Takes the features as a comma separated list, as stored in the database. A blank value
     * leaves them unchanged.
     */
    public void setEnabledFeatures(String features) {
        if (StringUtils.isBlank(features)) {
            return;
        }
        enabledFeatures = features.split(",");
    }

    /**
     * The features joined with commas; "" when there are none.
     */
    public String getEnabledFeaturesString() {
        return (enabledFeatures == null || enabledFeatures.length == 0) ? "" : TextUtils.join(",", enabledFeatures);
    }
}
