/*
 * Gson maps one entry of the venue list onto these string fields. Several Java names differ from
 * their JSON keys: "name" lands in label, "list_image" in venueImage, "address" in venueAddress
 * and "latitude" in lattitude, so the getter names, not the keys, are what callers use. Every
 * value, coordinates included, is kept as text, and callers convert it themselves. Being
 * Serializable, the whole object can travel in a Bundle or Intent.
 */
package com.ixverix.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A restaurant or shop with a wine list. JSON keys are those of the venue list; the image fields
 * hold URLs.
 */
public class WineVenue implements java.io.Serializable {

    @SerializedName("banner")
    private String bannerImage;
    @SerializedName("banner_url")
    private String bannerUrl;
    /**
     * The venue's display name is read through getLabel.
     */
    @SerializedName("name")
    private String label;
    /**
     * Coordinates stay as strings, so callers must parse them before any map or distance use; a
     * missing key leaves null.
     */
    @SerializedName("latitude")
    private String lattitude;
    @SerializedName("longitude")
    private String longitude;
    @SerializedName("list_image")
    private String venueImage;
    @SerializedName("address")
    private String venueAddress;
    @SerializedName("venue_type")
    private String venueType;
    /**
     * Gson sets fields directly, so the setters are only for code that builds a venue by hand.
     */
    @SerializedName("wine_list_url")
    private String wineListUrl;

    public String getBannerImage() {
        return bannerImage;
    }

    public void setBannerImage(String bannerImage) {
        this.bannerImage = bannerImage;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLattitude() {
        return lattitude;
    }

    public void setLattitude(String lattitude) {
        this.lattitude = lattitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getVenueImage() {
        return venueImage;
    }

    public void setVenueImage(String venueImage) {
        this.venueImage = venueImage;
    }

    public String getVenueAddress() {
        return venueAddress;
    }

    public void setVenueAddress(String venueAddress) {
        this.venueAddress = venueAddress;
    }

    public String getVenueType() {
        return venueType;
    }

    public void setVenueType(String venueType) {
        this.venueType = venueType;
    }

    public String getWineListUrl() {
        return wineListUrl;
    }

    public void setWineListUrl(String wineListUrl) {
        this.wineListUrl = wineListUrl;
    }
}
