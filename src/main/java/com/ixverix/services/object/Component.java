/*
 * Maps one block of a discover page from JSON through Gson: a type string, compared against the
 * TYPE_ constants, plus optional fields such as a headline, HTML, filter links, a single bottle, a
 * bottle list or a collection. Every field has only a getter, so a block is read-only once parsed.
 */
package com.ixverix.services.object;

import com.ixverix.bean.Bottle;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Component {

    /**
     * These are the possible values of the "type" field; callers compare getType() against them to
     * choose how to render the block.
     */
    public static final String TYPE_COLLECTION_LINK = "collection_link";
    public static final String TYPE_RECOMMENDATION_LIST = "recommendation_list";
    public static final String TYPE_FILTER_LINK_SET = "filter_link_set";
    public static final String TYPE_FEATURED_ITEM = "featured_item";
    public static final String TYPE_HTML_CONTENT = "html_content";

    /**
     * getKey() can be compared against this value.
     */
    public static final String KEY_CATEGORY = "category";

    @SerializedName("height")
    private Integer height;

    @SerializedName("type")
    private String type;

    @SerializedName("description")
    private String description;

    @SerializedName("headline")
    private String headline;

    @SerializedName("links")
    private List<FilterLink> links;

    @SerializedName("display_format")
    private String displayFormat;

    @SerializedName("html")
    private String html;

    @SerializedName("bottle")
    private Bottle bottle;

    @SerializedName("collection")
    private DiscoverCollection collection;

    @SerializedName("key")
    private String key;

    @SerializedName("bottles")
    private List<Bottle> bottles;

    /**
     * Gson uses this no-argument constructor, so a block whose JSON has no "height" key reads 0
     * instead of null.
     */
    public Component(){
        this.height = 0;
    }

    public String getType() {
        return type;
    }

    public String getHtml() {
        return html;
    }

    public Integer getHeight() {
        return height;
    }

    public List<FilterLink> getLinks() {
        return links;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    public List<Bottle> getBottles() {
        return bottles;
    }

    public String getHeadline() {
        return headline;
    }

    public Bottle getBottle() {
        return bottle;
    }

    public String getDisplayFormat() {
        return displayFormat;
    }

    public DiscoverCollection getCollection() {
        return collection;
    }
}
