/*
 * Address record that Gson maps to and from JSON through the @SerializedName keys, and that can
 * also be built from a Google Pay UserAddress, an android.location.Address or an autocomplete
 * prediction. Most string getters turn null into an empty string. State data lives in three linked
 * fields (state, stateStr, codeStateStr) that the getters and setters copy between. The
 * is...Missing checks combine into completeness tests for different forms, and the prediction
 * getters fill blank display texts from the address fields on first read. Both static factories
 * store their result in the shared static mInstance, so each call replaces the one before.
 */
package com.ixverix.bean;

import android.location.Address;
import android.util.Patterns;

import com.ixverix.utilities.StringUtils;
import com.google.android.gms.identity.intents.model.UserAddress;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.simpleframework.xml.Transient;

public class AppAddress implements Serializable {

    /**
     * Values for type; an int field starts at 0, so a new address counts as TYPE_PREDICTION until
     * setType is called.
     */
    public static final int TYPE_PREDICTION = 0;
    public static final int TYPE_CURRENT = 1;
    public static final int TYPE_PREVIOUS = 2;

    /**
     * A null argument gives an instance with every field unset. The administrative area fills both
     * state name and code, and setState then writes that same value into stateStr and codeStateStr
     * again.
     */
    public static AppAddress newInstance(UserAddress userAddress) {
        mInstance = new AppAddress();

        if (userAddress != null) {
            mInstance.setFirstNameStr(userAddress.getName());
            mInstance.setEmailId(userAddress.getEmailAddress());
            mInstance.setPhoneNo(userAddress.getPhoneNumber());
            mInstance.setStreetAddress1Str(userAddress.getAddress1());
            mInstance.setCityStr(userAddress.getLocality());
            mInstance.setStateStr(userAddress.getAdministrativeArea());
            mInstance.setCodeStateStr(userAddress.getAdministrativeArea());
            mInstance.setState(new State(userAddress.getAdministrativeArea(), userAddress.getAdministrativeArea()));
            mInstance.setZipCodeStr(userAddress.getPostalCode());
            mInstance.setCountryStr(userAddress.getCountryCode());
        }

        return mInstance;
    }

    /**
     * On JsonIOException or JsonSyntaxException the stack trace is printed and the blank instance made just before is
     * returned.
     */
    public static AppAddress fromJson(String json) {
        // Gson builds a new object rather than filling this blank one, so the blank instance is
        // only what remains when parsing throws.
        mInstance = new AppAddress();
        try {
            //convert json string to object
            mInstance = new Gson().fromJson(json, AppAddress.class);
        } catch (JsonIOException | JsonSyntaxException e) {
            e.printStackTrace();
        }

        return mInstance;

    }

    /**
     * Written only by the two static factories; instances made by the constructors never touch it.
     */
    private static AppAddress mInstance;

    @SerializedName("uuid")
    private String uuid;
    @SerializedName("id")
    private String id;
    @SerializedName("full_name")
    private String firstNameStr;
    @SerializedName("street")
    private String streetAddress1Str;
    @SerializedName("street2")
    private String streetAddress2Str;
    @SerializedName("city")
    private String cityStr;
    @SerializedName("state")
    private String codeStateStr;
    @SerializedName("zipcode")
    private String zipCodeStr;
    @SerializedName("phone_number")
    private String phoneNo;
    @SerializedName("email")
    private String emailId;
    @SerializedName("_destroy")
    private Boolean destroy;
    @Transient
    private boolean selected = false;
    /**
     * The "states" key maps to a nested State, which getState and setState keep in step with
     * stateStr and codeStateStr.
     */
    @SerializedName("states")
    @Transient
    private State state;
    private String stateStr; // full-length name of the state, e.g. "California"

    /**
     * Starts true; only setValid changes it, and no field check here sets it.
     */
    @Transient
    private boolean valid = true;

    private int type;

    // Location and autocomplete prediction fields
    @SerializedName("latitude")
    private Double latitude;
    @SerializedName("longitude")
    private Double longitude;

    @Transient
    private String placeId;
    private String predictionFullText;
    private String predictionPrimaryText;
    private String predictionSecondaryText;

    private String countryStr;
    private String addressType;

    public AppAddress() {
        //no-arg constructor
    }

    public AppAddress(String placeId, String predictionFullText, String predictionPrimaryText, String predictionSecondaryText) {
        this.placeId = placeId;
        this.predictionFullText = predictionFullText;
        this.predictionPrimaryText = predictionPrimaryText;
        this.predictionSecondaryText = predictionSecondaryText;
    }

    /**
     * Splits the first address line on commas: part one becomes the street (untrimmed), part two
     * the city, and the first two characters of part three the state code. For "A, B, CD 12345"
     * this gives street "A", city "B" and code "CD". State name and zip come from the admin area
     * and postal code when those are set, while latitude and longitude are always copied.
     */
    public AppAddress(Address address) {
        List<String> addressElements = Arrays.asList(address.getAddressLine(0).split(","));

        if (addressElements.size() > 0)
            streetAddress1Str = addressElements.get(0);

        // The first address line is split as "street, city, state ..."
        String middle = "";
        if (addressElements.size() > 0 && null != addressElements.get(0)) streetAddress1Str = addressElements.get(0);
        if (addressElements.size() > 1 && null != addressElements.get(1)) cityStr = (addressElements.get(1)).trim();
        if (addressElements.size() > 2 && null != addressElements.get(2)) middle = (addressElements.get(2)).trim();

        // Assumes the third part begins with a two-letter state code.
        if (!StringUtils.isBlank(middle)) codeStateStr = middle.substring(0, 2);

        if (address.getAdminArea() != null) stateStr = address.getAdminArea();
        if (address.getPostalCode() != null) zipCodeStr = address.getPostalCode();

        latitude = address.getLatitude();
        longitude = address.getLongitude();


    }


    /**
     * Null comes back as an empty string, as it also does for id, name, street, street 2, city and
     * zip, but not for stateStr, country, phone or email.
     */
    public String getUuid() {
        return uuid == null ? "" : uuid;
    }

    public void setUuid(String uuidString) {
        this.uuid = uuidString;
    }

    public String getId() {
        return id == null ? "" : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstNameStr() {
        return firstNameStr == null ? "" : firstNameStr;
    }

    public void setFirstNameStr(String firstNameStr) {
        this.firstNameStr = firstNameStr;
    }

    public String getStreetAddress1Str() {
        return streetAddress1Str == null ? "" : streetAddress1Str;
    }

    public void setStreetAddress1Str(String streetAddress1Str) {
        this.streetAddress1Str = streetAddress1Str;
    }

    public String getStreetAddress2Str() {
        return streetAddress2Str == null ? "" : streetAddress2Str;
    }

    public void setStreetAddress2Str(String streetAddress2Str) {
        this.streetAddress2Str = streetAddress2Str;
    }

    public String getCityStr() {
        return cityStr == null ? "" : cityStr;
    }

    public void setCityStr(String cityStr) {
        this.cityStr = cityStr;
    }

    public String getStateStr() {
        return stateStr;
    }

    public void setStateStr(String str) {
        stateStr = str;
    }

    /**
     * With no code set, takes the code from state and caches it in codeStateStr; empty only when
     * both are null.
     */
    public String getCodeStateStr() {
        if (codeStateStr == null) {
            if (state == null) {
                return "";
            } else {
                codeStateStr = state.getStateCode();
            }
        }
        return codeStateStr;
    }

    public void setCodeStateStr(String codeStateStr) {
        this.codeStateStr = codeStateStr;
    }

    public String getZipCodeStr() {
        return zipCodeStr == null ? "" : zipCodeStr;
    }

    public void setZipCodeStr(String zipCodeStr) {
        this.zipCodeStr = zipCodeStr;
    }

    public String getCountryStr() {
        return countryStr;
    }

    public void setCountryStr(String countryStr) {
        this.countryStr = countryStr;
    }

    public String getAddressType() {
        return addressType;
    }

    public void setAddressType(String addressType) {
        this.addressType = addressType;
    }

    /**
     * Built once from stateStr and codeStateStr and then kept, so later calls to their setters do
     * not reach this cached State.
     */
    public State getState() {
        if (state == null) {
            state = new State(stateStr, codeStateStr);
        }
        return state;
    }

    /**
     * Stores a new State with the argument's name and code, then copies both into stateStr and
     * codeStateStr so the three agree.
     */
    public void setState(State state_) {
        state = new State(state_.getStateName(), state_.getStateCode());
        if (state != null) {
            stateStr = state.getStateName();
            codeStateStr = state.getStateCode();
        }
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    /**
     * A null destroy, as when the JSON lacks "_destroy", reads as false.
     */
    public boolean isDestroy() {
        return destroy != null && destroy;
    }

    public void setDestroy(Boolean destroy) {
        this.destroy = destroy;
    }

    public boolean isNameMissing() {
        return (firstNameStr == null || firstNameStr.trim().isEmpty());
    }

    public boolean isStreetMissing() {
        return (streetAddress1Str == null || streetAddress1Str.trim().isEmpty());
    }

    public boolean isCityMissing() {
        return (cityStr == null || cityStr.trim().isEmpty());
    }

    /**
     * Whenever state is set, overwrites stateStr with the state code before checking, so this and
     * every check built on it change what getStateStr returns.
     */
    public boolean isStateMissing() {
        if (state != null) {
            stateStr = state.getStateCode();
        }
        return (stateStr == null || stateStr.trim().isEmpty());
    }

    public boolean isZipCodeMissing() {
        return (zipCodeStr == null || zipCodeStr.trim().isEmpty());
    }

    public boolean isPhoneNoMissing() {
        return (phoneNo == null || phoneNo.trim().isEmpty());
    }

    public boolean isEmailIdMissing() {
        return (emailId == null || emailId.trim().isEmpty());
    }

    /**
     * True only when all seven fields, phone and email included, are null or blank.
     */
    public boolean isAllAttributesMissing() {
        return (isNameMissing() &&
                isStreetMissing() &&
                isCityMissing() &&
                isStateMissing() &&
                isZipCodeMissing() &&
                isPhoneNoMissing() &&
                isEmailIdMissing());
    }

    /**
     * Billing needs name, street, city, state and zip; phone and email are not checked.
     */
    public boolean isAnyAttributesMissingForBilling() {
        return (isNameMissing() ||
                isStreetMissing() ||
                isCityMissing() ||
                isStateMissing() ||
                isZipCodeMissing());
    }

    public boolean isAnyAttributesMissing() {
        return (isNameMissing() ||
                isStreetMissing() ||
                isCityMissing() ||
                isStateMissing() ||
                isZipCodeMissing() ||
                isPhoneNoMissing() ||
                isEmailIdMissing());
    }

    public boolean isAddressComplete() {
        return !isAnyAttributesMissing();
    }

    /**
     * Asks for name, email, phone, street and zip, but not city or state.
     */
    public boolean generalRequiredAttributesMissing() {
        return (isNameMissing() ||
                isEmailIdMissing() ||
                isPhoneNoMissing() ||
                isStreetMissing() ||
                isZipCodeMissing());
    }

    /**
     * In effect true when to has a non-empty code that differs from from's code, a null address
     * counting as having none. Examples: "CA" to "NV" gives true, null to "CA" true, "CA" to "CA"
     * false, and any from to an empty code false.
     */
    public static boolean stateChangedFrom(AppAddress from, AppAddress to) {
        boolean codeStateExisted = to != null && to.getCodeStateStr() != null && to.getCodeStateStr().length() > 0;
        boolean didNotHaveStateSavedBefore = from == null || from.getCodeStateStr() == null || from.getCodeStateStr().length() == 0;

        String one;
        String two;
        if (to != null && to.getCodeStateStr() != null) one = to.getCodeStateStr();
        else one = "";

        if (from != null && from.getCodeStateStr() != null) two = from.getCodeStateStr();
        else two = "";

        boolean fromAndToStatesAreDifferent = !two.equals(one);

        return (codeStateExisted && (didNotHaveStateSavedBefore || fromAndToStatesAreDifferent));
    }

    /**
     * Compares name, street 1, zip, city and state code through the null-to-empty getters, so null
     * matches empty; other fields are ignored. The argument must be non-null.
     */
    public boolean isSimilarWith(AppAddress appAddress) {
        boolean fullNameSimilar = getFirstNameStr().equals(appAddress.getFirstNameStr());
        boolean streetAddress1Str = getStreetAddress1Str().equals(appAddress.getStreetAddress1Str());
        boolean zipCodeStr = getZipCodeStr().equals(appAddress.getZipCodeStr());
        boolean cityStr = getCityStr().equals(appAddress.getCityStr());
        boolean codeStateSimilar = getCodeStateStr().equals(appAddress.getCodeStateStr());

        return (fullNameSimilar && streetAddress1Str && zipCodeStr && cityStr && codeStateSimilar);
    }

    /**
     * Matches by uuid alone: false when this uuid or the argument is null. The parameter type
     * makes this an overload, not an override of Object.equals.
     */
    public boolean equals(AppAddress appAddress) {
        return (this.uuid != null) && (appAddress != null) && (this.uuid.equals(appAddress.getUuid()));
    }

    /**
     * Unlike setState, keeps the given State object itself, so its later changes show through
     * getState; the name and code are copied once.
     */
    public void setAllStateComponent(State state) {
        this.state = state;
        stateStr = this.state.getStateName();
        codeStateStr = this.state.getStateCode();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Falls back to "{}" when Gson throws JsonIOException.
     */
    public String toJsonString() {
        String jsonStr = "{}";

        try {
            jsonStr = new Gson().toJson(this);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        return jsonStr;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Blank numbers or those under ten characters fail before the pattern runs; e.g. "12345678" is
     * rejected on length. Longer ones must fully match Patterns.PHONE.
     */
    public boolean hasValidPhoneNumber() {
        boolean validPhone = !(StringUtils.isBlank(phoneNo));
        if (validPhone && phoneNo.length() >= 10) {
            validPhone = Patterns.PHONE.matcher(phoneNo).matches();
        } else {
            validPhone = false;
        }

        return validPhone;
    }

    /**
     * Blank emails fail without running the pattern; otherwise Patterns.EMAIL_ADDRESS must match
     * the whole string.
     */
    public boolean hasValidEmailId() {
        return !(StringUtils.isBlank(emailId)) && Patterns.EMAIL_ADDRESS.matcher(emailId).matches();
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    /**
     * When blank, joins primary and secondary texts, which may themselves come from the address,
     * and stores the result, so later address edits do not change it. Street "A", city "B", code
     * "CD" and zip "12345" give "A, B, CD, 12345".
     */
    public String getPredictionFullText() {
        if (StringUtils.isBlank(predictionFullText))
            predictionFullText = getPredictionPrimaryText() + ", " + getPredictionSecondaryText();

        return predictionFullText;
    }

    public void setPredictionFullText(String predictionFullText) {
        this.predictionFullText = predictionFullText;
    }

    public String getPredictionPrimaryText() {
        if (StringUtils.isBlank(predictionPrimaryText))
            predictionPrimaryText = getStreetAddress1Str();

        return predictionPrimaryText;
    }

    public void setPredictionPrimaryText(String predictionPrimaryText) {
        this.predictionPrimaryText = predictionPrimaryText;
    }

    /**
     * When blank, builds and caches "city, code, zip"; empty parts keep their separators, so no
     * city gives ", CD, 12345".
     */
    public String getPredictionSecondaryText() {
        if (StringUtils.isBlank(predictionSecondaryText))
            predictionSecondaryText = getCityStr() + ", " + getCodeStateStr() + ", " + getZipCodeStr();

        return predictionSecondaryText;
    }

    public void setPredictionSecondaryText(String predictionSecondaryText) {
        this.predictionSecondaryText = predictionSecondaryText;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * One field per line, with nulls printed as "null"; street 2, email, type and the flags are
     * left out.
     */
    public String toString() {
        String stringOutput = "";

        stringOutput += "uuid: " + uuid + "\n";
        stringOutput += "id: " + id + "\n";
        stringOutput += "full_name: " + firstNameStr + "\n";
        stringOutput += "street: " + streetAddress1Str + "\n";
        stringOutput += "city: " + cityStr + "\n";
        stringOutput += "stateStr: " + stateStr + "\n";
        stringOutput += "codeState: " + codeStateStr + "\n";
        stringOutput += "zipCode: " + zipCodeStr + "\n";
        stringOutput += "country: " + countryStr + "\n";
        stringOutput += "phoneNo: " + phoneNo + "\n";

        stringOutput += "latitude: " + latitude + "\n";
        stringOutput += "longitude: " + longitude + "\n";

        stringOutput += "placeId: " + placeId + "\n";
        stringOutput += "predictionFullText: " + predictionFullText + "\n";
        stringOutput += "predictionPrimaryText: " + predictionPrimaryText + "\n";
        stringOutput += "predictionSecondaryText: " + predictionSecondaryText;

        return stringOutput;
    }

}
