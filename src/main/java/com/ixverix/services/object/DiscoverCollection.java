/*
 * Describes a curated wine list, as Gson parses it from a discover block's "collection" object:
 * id, name, banner texts and URLs, list image, comment, share URL, and its author as a nested
 * DiscoverAuthor. Fields are read through getters, and only the wine list URL can be changed after
 * parsing, through its setter.
 */
package com.ixverix.services.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DiscoverCollection implements Parcelable {
    @SerializedName("banner")
    private String banner;

    /**
     * The id here is a string, while DiscoverAuthor's id is an Integer.
     */
    @SerializedName("id")
    private String id;

    @SerializedName("banner_url")
    private String bannerUrl;

    @SerializedName("author")
    private DiscoverAuthor author;

    @SerializedName("wine_list_url")
    private String wineListUrl;

    @SerializedName("share_url")
    private String shareUrl;

    @SerializedName("wine_list_comment")
    private String wineListComment;

    @SerializedName("list_image")
    private String listImage;

    @SerializedName("name")
    private String name;

    @SerializedName("banner_call_to_action")
    private String bannerCallToAction;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBanner() {
        return banner;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getListImage() {
        return listImage;
    }

    public DiscoverAuthor getAuthor() {
        return author;
    }

    public String getWineListUrl() {
        return wineListUrl;
    }

    /**
     * This is the only mutator; it replaces the URL parsed from "wine_list_url", and
     * getWineListUrl() then returns the new value.
     */
    public void setWineListUrl(String wineListUrl) {
        this.wineListUrl = wineListUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getBannerCallToAction() {
        return bannerCallToAction;
    }

    public String getWineListComment() {
        return wineListComment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

}
