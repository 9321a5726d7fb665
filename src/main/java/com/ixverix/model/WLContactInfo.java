/*
 * Holds a contact's first name, last name, mobile number and email, read from and written to JSON
 * by Gson under the snake_case names in the annotations. fromJson returns an instance with
 * empty-string fields when the input is blank or cannot be parsed. A leading "+1" is stripped from
 * the mobile number when setMobileNumber stores it and again when getMobileNumber reads it.
 */
package com.ixverix.model;

import com.ixverix.utilities.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WLContactInfo implements Serializable {

    private final static String US_PHONE_NUMBER_PREFIX = "+1";

    public static WLContactInfo fromJson(String jSonData) {
        WLContactInfo nInstance = new WLContactInfo();
        if (StringUtils.isBlank(jSonData)) {
            return nInstance;
        }
        try {
            // Gson writes the fields directly, bypassing setMobileNumber, so a number with the
            // prefix is stored as given until it is read through the getter.
            nInstance = new Gson().fromJson(jSonData,
                    WLContactInfo.class);
        } catch (JsonParseException ignore) {
            nInstance = new WLContactInfo();
        }
        return nInstance;
    }

    public static final String KEY = "ContactInfo";
    public static final String FILLED = "FilledContactInfo";

    public WLContactInfo() {
        firstName = "";
        lastName = "";
        mobileNumber = "";
        email = "";
    }

    /**
     * Unlike setMobileNumber, this constructor stores the mobile number without removing the
     * prefix.
     */
    public WLContactInfo(String firstName, String lastName, String mobile_number, String email) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.mobileNumber = mobile_number;
        this.email = email;
    }

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("mobile_number")
    private String mobileNumber;

    @SerializedName("email")
    public String email;

    /**
     * Needs all four fields blank, while isIncomplete is true as soon as any one is blank; a fully
     * filled contact fails both.
     */
    public boolean isEmpty() {
        return (
                StringUtils.isBlank(this.firstName) &&
                        StringUtils.isBlank(this.lastName) &&
                        StringUtils.isBlank(this.mobileNumber) &&
                        StringUtils.isBlank(this.email)
        );
    }

    public boolean isIncomplete() {
        return (StringUtils.isBlank(this.firstName) ||
                StringUtils.isBlank(this.lastName) ||
                StringUtils.isBlank(this.mobileNumber) ||
                StringUtils.isBlank(this.email));
    }

    @Override
    public String toString() {
        String jsonStr = "";
        Gson gson = new Gson();
        try {
            jsonStr = gson.toJson(this);
        } catch (JsonIOException e) {
            e.printStackTrace();
            // When serialization fails, falls back to Object.toString, the class name and hash
            // code.
            jsonStr = super.toString();
        }

        return jsonStr;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = normalizePhoneNumber(mobileNumber);
    }

    public String getName() {
        // Parts are joined as they stand: an empty last name leaves a trailing space, and a null
        // one adds the text "null".
        return firstName + " " + lastName;
    }

    public String getMobileNumber() {
        return normalizePhoneNumber(this.mobileNumber);
    }


    /**
     * Example: "+15551234567" becomes "5551234567"; a number without the prefix is returned
     * unchanged, and a blank or null one becomes an empty string.
     */
    private String normalizePhoneNumber(String phoneNumber) {
        String str = !StringUtils.isBlank(phoneNumber) ? phoneNumber : "";

        if(str.length() > 0 && str.startsWith(US_PHONE_NUMBER_PREFIX)) {
                str = str.substring(US_PHONE_NUMBER_PREFIX.length());
        }
        return str;
    }

}
