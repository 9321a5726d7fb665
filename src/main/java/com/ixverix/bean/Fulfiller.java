package com.ixverix.bean;

import com.ixverix.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A store that fulfils orders, or one of its pickup locations. Every value is text: the id is a
 * number as text, distance is in miles, and allows_special_order, allows_delivery and
 * deliver_to_user_address are "true" or "false".
 */
public class Fulfiller implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("short_name")
    private String shortName;
    @SerializedName("street")
    private String street;
    @SerializedName("city")
    private String city;
    @SerializedName("state")
    private String state;
    @SerializedName("zip")
    private String zip;
    @SerializedName("phone")
    private String phone;
    @SerializedName("latitude")
    private String latitude;
    @SerializedName("longitude")
    private String longitude;
    @SerializedName("distance")
    private String distance;
    @SerializedName("logo_url")
    private String logoUrl;
    @SerializedName("display_photo")
    private String displayPhoto;
    @SerializedName("tagline")
    private String tagline;
    @SerializedName("url")
    private String url;
    @SerializedName("fulfiller_type")
    private String fulfillerType;
    @SerializedName("allows_special_order")
    private String allowsSpecialOrder;
    @SerializedName("contact_email")
    private String contactEmail;
    @SerializedName("allows_delivery")
    private String allowsDelivery;
    @SerializedName("deliver_to_user_address")
    private String deliverToUserAddress;
    @SerializedName("description")
    private String description;

    /**
     * The store's address as an AppAddress: the store name as the name line, its state as both
     * state name and code.
     */
    public AppAddress getAddress() {
        AppAddress address = new AppAddress();
        address.setFirstNameStr(name);
        address.setStreetAddress1Str(street);
        address.setCityStr(city);
        address.setStateStr(state);
        address.setCodeStateStr(state);
        address.setZipCodeStr(zip);
        return address;
    }

    /**
     * "City, ST 12345"; blank parts are left out, e.g. no city gives "ST 12345".
     */
    public String getCtyStateAndZipcode() {
        String stateAndZip = join(" ", state, zip);
        return join(", ", city, stateAndZip);
    }

    private static String join(String separator, String first, String second) {
        if (StringUtils.isBlank(first)) {
            return StringUtils.isBlank(second) ? "" : second;
        }
        return StringUtils.isBlank(second) ? first : first + separator + second;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getDisplayPhoto() {
        return displayPhoto;
    }

    public void setDisplayPhoto(String displayPhoto) {
        this.displayPhoto = displayPhoto;
    }

    public String getTagline() {
        return tagline;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFulfillerType() {
        return fulfillerType;
    }

    public void setFulfillerType(String fulfillerType) {
        this.fulfillerType = fulfillerType;
    }

    public String getAllowsSpecialOrder() {
        return allowsSpecialOrder;
    }

    public void setAllowsSpecialOrder(String allowsSpecialOrder) {
        this.allowsSpecialOrder = allowsSpecialOrder;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getAllowsDelivery() {
        return allowsDelivery;
    }

    public void setAllowsDelivery(String allowsDelivery) {
        this.allowsDelivery = allowsDelivery;
    }

    public String getDeliverToUserAddress() {
        return deliverToUserAddress;
    }

    public void setDeliverToUserAddress(String deliverToUserAddress) {
        this.deliverToUserAddress = deliverToUserAddress;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
