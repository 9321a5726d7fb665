/*
 * Models one wine bottle as parsed from XML by Simple XML and from JSON by Gson or Jackson,
 * together with the user's own cork_* record of it, its other vintages, its reviews and its
 * curation request state. Many getters do more than read a field: they default nulls, create a
 * UUID on first use, copy the first entry of an XML list into a scalar, prune reviews without
 * text, or fetch and cache a price through BottleAPI and fall back to sibling vintages. Curation
 * rests on three fields: the state, the request status and the request type. The
 * setCurationRequest* methods set all three together, and get_curation_request_hashmap and
 * setRequestParameters read them when a request is built. toString and fromString form a text
 * round trip in which the bottle JSON and its vintage JSON are two parts joined by "<>".
 */
package com.ixverix.bean;

import android.content.Context;
import android.text.TextUtils;

import com.ixverix.database.BottleDBUtils;
import com.ixverix.model.WLVintage;
import com.ixverix.presenter.OrderPresenter;
import com.ixverix.services.utils.BottleAPI;
import com.ixverix.utilities.CurationTexts;
import com.ixverix.utilities.StringUtils;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Jackson skips unknown properties and Simple XML runs non-strict, so extra JSON keys or XML
 * elements are dropped instead of failing the parse. Every XML element below is also optional, so
 * an absent one leaves its field null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Root(name = "bottle", strict = false)
public class Bottle implements Serializable, Comparable<Bottle> {
    private static final long serialVersionUID = 1L;
    public static final String KEY = "bottle";
    public static final String SCAN_RESULT_KEY = "bottle_scan_result";
    /**
     * Cap used by getPreviewOfExpertReview and getPreviewOfCommunityNotes; five qualifying reviews
     * give a preview of three.
     */
    public static final int MAX_PREVIEW_ITEM = 3;

    @SerializedName("summary")
    private Boolean summary;

    /**
     * Key used by isInCollection, isPurchased and the BottleAPI price lookup in
     * getIxverix_retail_price.
     */
    @SerializedName("bottle_id")
    @Element(name = "bottle_id", required = false)
    private String bottle_id;

    // Copies of a bottle are read back from its toString() (Gson names) with Jackson, which
    // takes the Gson names too.
    @SerializedName("bottle_label_url")
    @JsonAlias("bottle_label_url")
    @Element(name = "bottle_label", required = false)
    private String bottle_label;

    @SerializedName("bottle_wine_id")
    @JsonAlias("bottle_wine_id")
    @Element(name = "wine_id", required = false)
    private String wine_id;

    @SerializedName("bottle_wine_name")
    @JsonAlias("bottle_wine_name")
    @Element(name = "wine_name", required = false)
    private String wine_name;

    @SerializedName("bottle_year")
    @JsonAlias("bottle_year")
    @Element(name = "year", required = false)
    private String year;

    @SerializedName("bottle_region")
    @JsonAlias("bottle_region")
    @Element(name = "region", required = false)
    private String region;

    @SerializedName("bottle_url")
    @Element(name = "bottle_url", required = false)
    private String bottle_url;

    /**
     * Created on demand by getCork_uuid or getUUID when empty, so an instance has a stable local
     * id before it gets a cork_id.
     */
    @Element(name = "cork_uuid", required = false)
    private String uuid;

    @Element(name = "referer", required = false)
    private String referer;

    /**
     * Gson fills the scalar, while XML fills the list from repeated user_rating_count elements.
     * getUser_rating_count copies the first list entry into the scalar while the scalar is null,
     * and setUser_rating_count rewrites both, so after a set the two agree.
     */
    @SerializedName("user_rating_count")
    private String user_rating_count;
    @ElementList(entry = "user_rating_count", inline = true, required = false)
    private List<String> user_rating_counts;

    /**
     * Same scalar and list pairing as user_rating_count. The list has the Gson name
     * average_user_rating_list, so it does not clash with the scalar's Gson name,
     * average_user_ratings.
     */
    @SerializedName("average_user_ratings")
    private String average_user_rating;
    @SerializedName("average_user_rating_list")
    @ElementList(entry = "average_user_ratings", inline = true, required = false)
    private List<String> average_user_ratings;

    /**
     * Has no serialized name of its own; getAverage_expert_rating fills it from the first XML
     * entry of average_expert_ratings.
     */
    private String average_expert_rating;
    @ElementList(entry = "average_expert_rating", inline = true, required = false)
    private List<String> average_expert_ratings;

    /**
     * Starts as "" rather than null, but getCuration_state reads both null and "" as resolved, so
     * a bottle with no curation data counts as resolved.
     */
    @Element(name = "curation_state", required = false)
    private String curation_state = "";
    /**
     * Compared against the SYNCHRONIZATION_STATUS_PENDING_* constants by the isWaiting* methods;
     * "" matches none of them.
     */
    private String synchronization_status = "";
    private String synchronization_attempt = "";
    private String graphAction = "";

    private boolean savedToCellar;

    private boolean hasBottle_Retail_Price;

    @Element(name = "bottle_size", required = false)
    private String bottle_size;

    @Element(name = "alcohol_content", required = false)
    private String alcohol_content;

    @Element(name = "description", required = false)
    private String description;

    @Element(name = "public_note", required = false)
    private String public_note;

    /**
     * A non-empty cork_id makes isSavedToCellar true, is preferred by generateUniqueId, and is the
     * first test in isEquivalentTo.
     */
    @Element(name = "cork_id", required = false)
    private String cork_id;

    @Element(name = "cork_rating", required = false)
    private String cork_rating;

    @Element(name = "cork_year", required = false)
    private String cork_year;

    @Element(name = "cork_price", required = false)
    private String cork_price;

    @Element(name = "cork_want", required = false)
    private String cork_want;

    @Element(name = "cork_own", required = false)
    private String cork_own;

    @Element(name = "cork_drank", required = false)
    private String cork_drank;

    @Element(name = "cork_ordered", required = false)
    private String cork_ordered;

    @Element(name = "cork_poi", required = false)
    private String cork_poi;

    @JsonProperty("location")
    @Element(name = "location", required = false)
    private String location;

    @Element(name = "cork_bottle_count", required = false)
    private String cork_bottle_count;

    @Element(name = "cork_created_at", required = false)
    private String cork_created_at;

    @Element(name = "user_date_purchase", required = false)
    private String user_date_purchase;

    @Element(name = "cork_latitude", required = false)
    private Double cork_latitude;

    @Element(name = "cork_longitude", required = false)
    private Double cork_longitude;

    @Element(name = "latitude", required = false)
    private String latitude;

    @Element(name = "longitude", required = false)
    private String longitude;

    @Element(name = "venue_id", required = false)
    private String venue_id;

    @Element(name = "venue_url", required = false)
    private String venue_url;

    @JsonIgnore(true)
    private String labelData;

    /**
     * Filled by loadCurationTexts and read by getCurationValue; it starts empty, so a lookup
     * before loadCurationTexts gives null.
     */
    @JsonIgnore(true)
    private HashMap<String, String> curationValues = new HashMap<String, String>();

    /**
     * Holds the text form of the parameter list built in setRequestParameters, not the pairs
     * themselves.
     */
    @JsonIgnore(true)
    private String requestParameters;

    @ElementList(name = "sources", required = false)
    private ArrayList<Source> sources;

    @Element(name = "name", required = false)
    private String name;

    @Element(name = "label", required = false)
    private String label;

    @Element(name = "cork_label", required = false)
    private String cork_label;

    @Element(name = "label_thumb", required = false)
    private String label_thumb;

    @Element(name = "grape", required = false)
    private String grape;

    @Element(name = "confident_year", required = false)
    private String confident_year;

    @Element(name = "rating", required = false)
    private String rating;

    @Element(name = "region_path", required = false)
    private String region_path;

    @Element(name = "secondary_varietals", required = false)
    private String secondary_varietals;

    @Element(name = "style", required = false)
    private String style;

    @Element(name = "tags", required = false)
    private String tags;

    @ElementList(name = "other_vintages", required = false)
    private List<Vintage> vintageList;

    @Element(name = "winery_name", required = false)
    private String winery_name;

    @Element(name = "drink_by", required = false)
    private String drink_by;

    /**
     * These price fields are skipped by Jackson, but Gson does not read Jackson annotations, so
     * toString still writes them.
     */
    @JsonIgnore(true)
    private String retail_price;

    /**
     * Cache for getIxverix_retail_price: once it holds a non-empty value, that method makes no
     * further BottleAPI lookup for this instance.
     */
    @JsonIgnore(true)
    private String ixverix_retail_price;

    @JsonIgnore(true)
    private String average_retail_price;

    private String bottlePrice;
    private String glassPrice;
    private String halfBottlePrice;
    private String magnumPrice;
    private String doubleMagnumPrice;
    private String shippingSpeed;
    private String tineyeStatus;

    @SerializedName("for_sale")
    @Element(name = "for_sale", required = false)
    private String for_sale;

    /**
     * Package-private; getDisplayPrice also fills it from the first vintage that has a display
     * price.
     */
    String displayPrice;

    @Element(name = "wine_list_entry_description", required = false)
    private String wineListEntryDescription;

    @ElementList(name = "reviews", required = false)
    private ArrayList<ReviewBean> reviewBeanList;

    /**
     * addUserReview inserts at the front of this list, and getUserReviewList removes entries
     * without text from it.
     */
    @ElementList(name = "user_reviews", required = false)
    private ArrayList<UserReview> userReviewList;

    @Element(name = "cellar_location", required = false)
    private String cellar_location;

    @Element(name = "search_request_uuid", required = false)
    private String search_request_uuid;

    @Element(name = "curation_request_status", required = false)
    private String curation_request_status;

    @Element(name = "curation_request_type", required = false)
    private String curation_request_type;

    @ElementList(name = "properties", required = false)
    private ArrayList<Property> properties;

    @Element(name = "bottle_description", required = false)
    private String bottle_description;

    @Element(name = "minprice", required = false)
    @JsonIgnore(true)
    private String minprice;

    @Element(name = "maxprice", required = false)
    @JsonIgnore(true)
    private String maxprice;

    private String unread;

    private WLVintage vintage;

    @Element(name = "winery_url", required = false)
    private String winery_url;

    @JsonIgnore(true)
    private String price;

    public String getCork_id() {
        return cork_id;
    }

    public void setCork_id(String cork_id) {
        this.cork_id = cork_id;
    }

    /**
     * Calling this getter can write: a uuid that StringUtils.isBlank rejects is replaced by a
     * random UUID, and later calls return that same value.
     */
    public String getCork_uuid() {
        if (StringUtils.isBlank(uuid)) {
            uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }

    public void setCork_uuid(String cork_uuid) {
        this.uuid = cork_uuid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPublic_note() {
        return public_note;
    }

    public void setPublic_note(String public_note) {
        this.public_note = public_note;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCork_rating() {
        return cork_rating;
    }

    public void setCork_rating(String cork_rating) {
        this.cork_rating = cork_rating;
    }

    /**
     * Never returns null, so isFavorited can call equalsIgnoreCase on the result directly.
     */
    public String getCork_want() {
        return cork_want == null ? "" : cork_want;
    }

    public void setCork_want(String cork_want) {
        this.cork_want = cork_want;
    }

    public String getCork_own() {
        return cork_own;
    }

    public void setCork_own(String cork_own) {
        this.cork_own = cork_own;
    }

    public String getCork_drank() {
        return cork_drank;
    }

    public void setCork_drank(String cork_drank) {
        this.cork_drank = cork_drank;
    }

    public String getCork_ordered() {
        return cork_ordered;
    }

    public void setCork_ordered(String cork_ordered) {
        this.cork_ordered = cork_ordered;
    }

    public String getCork_year() {
        return cork_year;
    }

    public void setCork_year(String cork_year) {
        this.cork_year = cork_year;
    }

    public String getCork_price() {
        return cork_price;
    }

    public void setCork_price(String cork_price) {
        this.cork_price = cork_price;
    }

    public String getCork_poi() {
        return cork_poi;
    }

    public void setCork_poi(String cork_poi) {
        this.cork_poi = cork_poi;
    }

    public String getCork_bottle_count() {
        return cork_bottle_count;
    }

    public void setCork_bottle_count(String cork_bottle_count) {
        this.cork_bottle_count = cork_bottle_count;
    }

    public String getCork_created_at() {
        return cork_created_at;
    }

    public void setCork_created_at(String cork_created_at) {
        this.cork_created_at = cork_created_at;
    }

    public String getBottle_id() {
        return bottle_id;
    }

    public void setBottle_id(String bottle_id) {
        this.bottle_id = bottle_id;
    }

    public String getBottle_url() {
        return bottle_url;
    }

    public void setBottle_url(String bottle_url) {
        this.bottle_url = bottle_url;
    }

    public String getWine_id() {
        return wine_id;
    }

    public void setWine_id(String wine_id) {
        this.wine_id = wine_id;
    }

    /**
     * Returns the value passed through StringUtils.trim; the stored field is left as it was set.
     */
    public String getName() {
        return StringUtils.trim(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWine_name() {
        return StringUtils.trim(wine_name);
    }

    public void setWine_name(String wine_name) {
        this.wine_name = wine_name;
    }

    public String getMinprice() {
        return minprice;
    }

    public void setMinprice(String minprice) {
        this.minprice = minprice;
    }

    public String getMaxprice() {
        return maxprice;
    }

    public void setMaxprice(String maxprice) {
        this.maxprice = maxprice;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getRegion_path() {
        return region_path;
    }

    public void setRegion_path(String region_path) {
        this.region_path = region_path;
    }

    /**
     * Region, grape and style read as "" when unset; loadCurationTexts puts the region into
     * curationValues as returned here.
     */
    public String getRegion() {
        return region == null ? "" : region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getGrape() {
        return grape == null ? "" : grape;
    }

    public void setGrape(String grape) {
        this.grape = grape;
    }

    public String getStyle() {
        return style == null ? "" : style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getWinery_name() {
        return StringUtils.trim(winery_name);
    }

    public void setWinery_name(String winery_name) {
        this.winery_name = winery_name;
    }

    public String getDrink_by() {
        return drink_by;
    }

    public void setDrink_by(String drink_by) {
        this.drink_by = drink_by;
    }

    public String getRetail_price() {
        return retail_price;
    }

    public void setRetail_price(String retail_price) {
        this.retail_price = retail_price;
    }

    public String getAverage_retail_price() {
        return average_retail_price;
    }

    public void setAverage_retail_price(String value) {
        this.average_retail_price = value;
    }

    // if ixverix price exists, returns it
    // if not, looks it up through BottleAPI, caches it, returns it
    public String getIxverix_retail_price(Context ctx) {
        String result = "";
        if (ixverix_retail_price != null && ixverix_retail_price.length() > 0) {
            result = ixverix_retail_price;
        } else {
            BottleAPI api = new BottleAPI(ctx);
            String dbPrice = api.getIxverixRetailPriceForBottleId(
                    this.bottle_id);
            // Only a non-null lookup result is cached. After a null one the method returns "" and
            // the next call asks BottleAPI again; a cached "" also counts as absent and triggers a
            // new lookup.
            if (dbPrice != null) {
                result = dbPrice;
                this.ixverix_retail_price = result;
            }
        }
        return result;
    }

    public void setIxverix_retail_price(String result) {
        this.ixverix_retail_price = result;
    }

    public String getFor_sale() {
        return for_sale;
    }

    public void setFor_sale(String for_sale) {
        this.for_sale = for_sale;
    }

    /**
     * Returns "0" when the count is blank. The list fallback runs only while the scalar is still
     * null, so a scalar that was set, even to "", is never replaced from the list.
     */
    public String getUser_rating_count() {
        if (user_rating_count == null
                && user_rating_counts != null
                && user_rating_counts.size() > 0) {
            user_rating_count = user_rating_counts.get(0);
        }
        return StringUtils.isBlank(user_rating_count) ? "0" : user_rating_count;
    }

    /**
     * Keeps user_rating_counts as a one-entry list that mirrors the scalar. isUnrated checks that
     * list, so any call here, even with null, makes isUnrated false.
     */
    public void setUser_rating_count(String user_rating_count) {
        this.user_rating_count = user_rating_count;
        if (user_rating_counts == null) {
            user_rating_counts = new ArrayList<String>();
        }
        user_rating_counts.clear();
        user_rating_counts.add(user_rating_count);
    }

    public String getCellar_location() {
        return cellar_location;
    }

    public void setCellar_location(String cellar_location) {
        this.cellar_location = cellar_location;
    }

    public String getSecondary_varietals() {
        return secondary_varietals;
    }

    public void setSecondary_varietals(String secondary_varietals) {
        this.secondary_varietals = secondary_varietals;
    }

    public String getBottle_size() {
        return bottle_size;
    }

    public void setBottle_size(String bottle_size) {
        this.bottle_size = bottle_size;
    }

    public String getAlcohol_content() {
        return alcohol_content;
    }

    public void setAlcohol_content(String alcohol_content) {
        this.alcohol_content = alcohol_content;
    }

    /**
     * Example: null or "" gives "resolved", and "scanning" comes back unchanged. Every
     * isCurationState_* check goes through here, so they all share this default.
     */
    public String getCuration_state() {
        return (curation_state == null || curation_state.length() == 0)
                ? "resolved" : curation_state;
    }

    public void setCuration_state(String curation_state) {
        this.curation_state = curation_state;
    }

    public String getBottle_description() {
        return bottle_description;
    }

    public void setBottle_description(String bottle_description) {
        this.bottle_description = bottle_description;
    }

    public String getWinery_url() {
        return winery_url;
    }

    public void setWinery_url(String winery_url) {
        this.winery_url = winery_url;
    }

    public String getBottle_label() {
        return (bottle_label != null) ? bottle_label : "";
    }

    public void setBottle_label(String bottle_label) {
        this.bottle_label = bottle_label;
    }

    /**
     * Takes the first usable image in the order label, bottle_label, label_thumb. The bottle_label
     * step has no blank check, but the label_thumb step replaces any blank result. When all three
     * are blank, the result is whatever bottle_label held, which can be null.
     */
    public String getLabel() {
        String result = "";
        if (!StringUtils.isBlank(this.label)) {
            result = this.label;
        } else {
            result = bottle_label;
        }
        if (StringUtils.isBlank(result) && !StringUtils.isBlank(label_thumb)) {
            result = label_thumb;
        }
        return result;
    }

    /**
     * Null is ignored, so this setter cannot clear the label; "" is still accepted.
     */
    public void setLabel(String label) {
        if (label != null) {
            this.label = label;
        }
    }

    public String getLabel_thumb() {
        return (label_thumb != null && label_thumb.length() > 0) ? label_thumb : "";
    }

    /**
     * Blank values are ignored, so an existing thumbnail survives a later empty update.
     */
    public void setLabel_thumb(String label_thumb) {
        if (!StringUtils.isBlank(label_thumb)) {
            this.label_thumb = label_thumb;
        }
    }

    /**
     * Returns a new list holding the same Vintage objects. Changing the returned list leaves
     * vintageList as it was, so new vintages must go through addVintage. The result is never null.
     */
    public List<Vintage> getVintageList() {
        ArrayList<Vintage> result = new ArrayList<Vintage>();
        if (vintageList != null) {
            for (Vintage item : vintageList) {
                result.add(item);
            }
        }
        return result;
    }

    public void setVintageList(ArrayList<Vintage> vintage_list) {
        this.vintageList = vintage_list;
    }

    public List<Source> getSources() {
        return sources;
    }

    public void setSources(ArrayList<Source> sources) {
        this.sources = sources;
    }

    /**
     * Returns the user reviews that have text; reviews without text are
     * removed from the stored list.
     */
    public List<UserReview> getUserReviewList() {
        ArrayList<UserReview> result = new ArrayList<UserReview>();
        ArrayList<UserReview> listToRemove = new ArrayList<UserReview>();

        if (userReviewList != null) {
            for (UserReview item : userReviewList) {
                if (!StringUtils.isBlank(item.getText())) {
                    result.add(item);
                } else {
                    listToRemove.add(item);
                }
            }
        }
        // Removal waits until after the loop, because removing from userReviewList while a
        // for-each walks it would throw ConcurrentModificationException.
        if (!listToRemove.isEmpty()) {
            userReviewList.removeAll(listToRemove);
        }

        return result;
    }

    public void setUserReviewList(ArrayList<UserReview> reviewlist) {
        this.userReviewList = reviewlist;
    }

    public List<ReviewBean> getReviewBeanList() {
        return reviewBeanList;
    }

    public void setReviewBeanList(ArrayList<ReviewBean> reviewBeanList) {
        this.reviewBeanList = reviewBeanList;
    }

    public String getGlassPrice() {
        return glassPrice;
    }

    public void setGlassPrice(String glassPrice) {
        this.glassPrice = glassPrice;
    }

    public String getHalfBottlePrice() {
        return halfBottlePrice;
    }

    public void setHalfBottlePrice(String halfBottlePrice) {
        this.halfBottlePrice = halfBottlePrice;
    }

    public String getBottlePrice() {
        return bottlePrice;
    }

    public void setBottlePrice(String bottlePrice) {
        this.bottlePrice = bottlePrice;
    }

    public String getMagnumPrice() {
        return magnumPrice;
    }

    public void setMagnumPrice(String magnumPrice) {
        this.magnumPrice = magnumPrice;
    }

    public String getDoubleMagnumPrice() {
        return doubleMagnumPrice;
    }

    public void setDoubleMagnumPrice(String doubleMagnumPrice) {
        this.doubleMagnumPrice = doubleMagnumPrice;
    }

    public String getShippingSpeed() {
        return shippingSpeed;
    }

    public void setShippingSpeed(String shippingSpeed) {
        this.shippingSpeed = shippingSpeed;
    }

    public String getGraphAction() {
        return graphAction;
    }

    public void setGraphAction(String graphAction) {
        this.graphAction = graphAction;
    }

    public void addVintage(Vintage vintage) {
        if (vintageList == null) {
            vintageList = new ArrayList<Vintage>();
        }
        vintageList.add(vintage);
    }

    public void addSource(Source source) {
        if (sources == null) {
            sources = new ArrayList<Source>();
        }
        sources.add(source);
    }

    public void addUserReview(UserReview userreview) {
        if (userReviewList == null) {
            userReviewList = new ArrayList<UserReview>();
        }
        // Inserts at index 0, so the review added last comes first in getUserReviewList and in the
        // three-item community preview.
        userReviewList.add(0, userreview);
    }

    public String getUser_date_purchase() {
        return user_date_purchase;
    }

    public void setUser_date_purchase(String user_date_purchase) {
        this.user_date_purchase = user_date_purchase;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String lat) {
        this.latitude = lat;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String logitude) {
        this.longitude = logitude;
    }

    public String getVenue_id() {
        return venue_id;
    }

    public void setVenue_id(String venue_id) {
        this.venue_id = venue_id;
    }

    public String getVenue_url() {
        return venue_url;
    }

    public void setVenue_url(String venue_url) {
        this.venue_url = venue_url;
    }

    /**
     * Prefers label and falls back to label_thumb without checking it, so the result can be null.
     * Unlike getLabel, it never uses bottle_label.
     */
    public String labelForFacebook() {
        return (label != null && label.length() > 0) ? label : label_thumb;
    }

    public static final String CURATE_WRONG_WINE = "wrong_wine";
    public static final String CURATE_REQUEST_PRICE = "request_price";
    public static final String CURATE_SCAN_FAILED = "scan_failed";
    public static final String CURATE_OFFLINE_SEARCH = "offline_search";
    public static final String CURATE_CONCIERGE = "concierge";
    public static final String CURATE_FIND_WINE = "find_this";
    private static final String CURATION_STATUS_UNRESOLVED = "unresolved";

    public String getLabelData() {
        return (labelData != null && labelData.length() > 0) ? labelData
                : labelData;
    }

    public void setLabelData(String labelData) {
        this.labelData = labelData;
    }

    /**
     * True once the bottle has a non-empty cork_id, even if the flag was never set; setting the
     * flag to false does not make such a bottle read as unsaved.
     */
    public boolean isSavedToCellar() {
        return (savedToCellar)
                || (cork_id != null && cork_id.length() > 0);
    }

    public void setSavedToCellar(boolean savedToCellar) {
        this.savedToCellar = savedToCellar;
    }

    public String getSynchronization_status() {
        return synchronization_status;
    }

    public void setSynchronization_status(String synchronization_status) {
        this.synchronization_status = synchronization_status;
    }

    public String getRequestParameters() {
        return requestParameters;
    }

    /**
     * Changes the caller's list in place: the curation pairs are appended to it before its
     * toString() text is stored. They are added only while the request status is "unresolved",
     * since get_curation_request_hashmap returns null otherwise, and ship_to_state is added only
     * when it is non-empty. A null list clears the stored text and skips the account lookup.
     */
    public void setRequestParameters(Context ctx, List<NameValuePair> requestParameters) {
        if (requestParameters == null) {
            this.requestParameters = null;
            return;
        }
        HashMap<String, String> curationRequestMap = get_curation_request_hashmap(ctx);
        if ((curationRequestMap != null) && (curationRequestMap
                .keySet().size() > 0)) {
            requestParameters
                    .add(new BasicNameValuePair(
                            "cork[curation_request_attributes][status]",
                            curationRequestMap.get("status")));
            requestParameters
                    .add(new BasicNameValuePair(
                            "cork[curation_request_attributes][curation_type]",
                            curationRequestMap.get("type")));
            if ((curationRequestMap.get("ship_to_state") != null) &&
                    (curationRequestMap.get("ship_to_state").length() > 0)) {
                requestParameters
                        .add(new BasicNameValuePair(
                                "cork[curation_request_attributes][ship_to_state]",
                                curationRequestMap.get("ship_to_state")));
            }
        }
        this.requestParameters = requestParameters.toString();
    }

    /**
     * The status must equal the constant exactly; null, "" or any other status gives false.
     */
    public boolean isWaitingPost() {
        return ((synchronization_status != null)
                && (synchronization_status.length() > 0) && (synchronization_status
                .equals(SYNCHRONIZATION_STATUS_PENDING_POST)));
    }

    public boolean isWaitingPut() {
        return ((synchronization_status != null)
                && (synchronization_status.length() > 0) && (synchronization_status
                .equals(SYNCHRONIZATION_STATUS_PENDING_PUT)));
    }

    public static String CURATION_STATE_AWAITING_CURATION = "awaiting_curation";
    public static String CURATION_STATE_NOT_FOR_SALE = "not_for_sale";
    public static String CURATION_STATE_PRICE_REQUESTED = "price_requested";
    public static String CURATION_STATE_SCAN_FAILED = "scan_failed";
    public static String CURATION_STATE_UNRECOGNIZABLE = "unrecognizable";
    public static String CURATION_STATE_OFFLINE_SEARCH = "offline_search";
    public static String CURATION_STATE_RESOLVED = "resolved";
    public static String CURATION_STATE_SCANNING = "scanning";
    public static String CURATION_STATE_CONCIERGE_REQUESTED = "concierge_requested";

    public static String SYNCHRONIZATION_STATUS_PENDING_POST = "pending_post";
    public static String SYNCHRONIZATION_STATUS_PENDING_PUT = "pending_put";
    public static String SYNCHRONIZATION_STATUS_PENDING_DELETE = "pending_delete";

    /**
     * Prefers a non-empty cork_id and otherwise uses getUUID, which creates one if needed, so the
     * result is never null or empty.
     */
    public String generateUniqueId() {
        return ((cork_id == null || cork_id.length() == 0) ? getUUID()
                : cork_id);
    }

    /**
     * Same lazy creation as getCork_uuid, but only null or "" triggers it here, while getCork_uuid
     * goes by StringUtils.isBlank.
     */
    public String getUUID() {
        if (this.uuid == null || this.uuid.length() == 0) {
            this.uuid = UUID.randomUUID().toString();
        }
        return this.uuid;
    }

    public boolean isRateAble(Context ctx) {
        // Needs IxverixAccount to report an account and no scan in progress.
        return IxverixAccount.getInstance(ctx).isHasAccount() && !isCurationState_Scanning();
    }

    /**
     * Each of these compares the defaulted value from getCuration_state, so a bottle with no state
     * reads as resolved and as none of the others.
     */
    public boolean isCurationState_PriceRequested() {
        return getCuration_state().equals(CURATION_STATE_PRICE_REQUESTED);
    }

    public boolean isCurationState_ConciergeRequested() {
        return getCuration_state().equals(CURATION_STATE_CONCIERGE_REQUESTED);
    }

    public boolean isCurationState_AwatingCuration() {
        return getCuration_state().equals(CURATION_STATE_AWAITING_CURATION);
    }

    public boolean isCurationState_Unrecognizable() {
        return getCuration_state().equals(CURATION_STATE_UNRECOGNIZABLE);
    }

    public boolean isCurationState_NotForSale() {
        return getCuration_state().equals(CURATION_STATE_NOT_FOR_SALE);
    }

    public boolean isCurationState_ScanFailed() {
        return getCuration_state().equals(CURATION_STATE_SCAN_FAILED);
    }

    public boolean isCurationState_Resolved() {
        return getCuration_state().equals(CURATION_STATE_RESOLVED);
    }

    public boolean isCurationState_Scanning() {
        return getCuration_state().equals(CURATION_STATE_SCANNING);
    }

    public boolean isCurationState_OfflineSearch() {
        return getCuration_state().equals(CURATION_STATE_OFFLINE_SEARCH);
    }

    /**
     * Fills curationValues from the text map that CurationTexts gives for the current curation
     * state. For each key from getCurationKeys, a missing or empty value becomes "", and a value
     * equal to the literal "bottle_name" or "bottle_region" is replaced by this bottle's wine name
     * or region. setCuration_state does not reload these, so call this again after the state
     * changes.
     */
    public void loadCurationTexts() {
        HashMap<String, String> tempHash = CurationTexts.getCurationText(this.getCuration_state());
        for (String key : CurationTexts.getCurationKeys()) {
            String value = tempHash.get(key);
            if (value == null || value.length() == 0) {
                value = "";
            } else if (value.equals("bottle_name")) {
                value = this.getWine_name();
            } else if (value.equals("bottle_region")) {
                value = this.getRegion();
            }
            curationValues.put(key, value);
        }
    }

    /**
     * Returns null for a key that has not been loaded; call loadCurationTexts first.
     */
    public String getCurationValue(String key) {
        return this.curationValues.get(key);
    }

    public void setCurationValues(HashMap<String, String> curationValues) {
        this.curationValues = curationValues;
    }

    public String getTineyeStatus() {
        return tineyeStatus;
    }

    public void setTineyeStatus(String value) {
        tineyeStatus = value;
    }


    public boolean isHasWineryURL() {
        return (winery_url != null && winery_url.length() != 0);
    }

    /**
     * checks if the ixverix pricing is > 0
     */
    public boolean hasRetailPrice(Context ctx) {
        // Reads through getIxverix_retail_price, so this can hit BottleAPI. Worked: "12.50" gives
        // true; "0", "-3" or "abc" give false, since an unparseable price leaves result at 0.
        float result = 0;
        try {
            String price = getIxverix_retail_price(ctx);
            if (StringUtils.isBlank(price)) {
                return false;
            } else {
                result = Float.parseFloat(price);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result > 0;
    }

    /**
     * True when this bottle or any vintage in vintageList has a positive price. The vintage scan
     * runs only when this bottle has none, and the first check can reach BottleAPI through
     * getIxverix_retail_price.
     */
    public boolean wineHasRetailPrice(Context ctx) {
        return (!hasRetailPrice(ctx) && sibling_with_ixverix_retail_price(ctx) == null) ? false
                : true;
    }

    /**
     * iterates through vintages to find ixverix retail price
     * returns the vintage if found, null if none
     */
    public Vintage sibling_with_ixverix_retail_price(Context ctx) {
        if ((vintageList == null) || (vintageList.size() == 0))
            return null;
        // Returns the first vintage in list order whose hasRetailPrice is true, not the cheapest
        // one or the one with the nearest year.
        for (Vintage item : vintageList) {
            if (item.hasRetailPrice(ctx)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Each setCurationRequest* method sets the same three fields: the request status to
     * "unresolved", the matching request type and the matching curation state. The unresolved
     * status is what makes get_curation_request_hashmap return a map, so after any of these calls
     * the next setRequestParameters adds the curation pairs.
     */
    public void setCurationRequestWrongWine() {
        setCuration_request_status(CURATION_STATUS_UNRESOLVED);
        setCuration_request_type(CURATE_WRONG_WINE);
        setCuration_state(CURATION_STATE_AWAITING_CURATION);
    }

    public void setCurationRequestRequestPrice() {
        setCuration_request_status(CURATION_STATUS_UNRESOLVED);
        setCuration_request_type(CURATE_REQUEST_PRICE);
        setCuration_state(CURATION_STATE_PRICE_REQUESTED);
    }

    public void setCurationRequestScanFailed() {
        setCuration_request_status(CURATION_STATUS_UNRESOLVED);
        setCuration_request_type(CURATE_SCAN_FAILED);
        setCuration_state(CURATION_STATE_SCAN_FAILED);
    }

    public void setCurationRequestOfflineSearch() {
        setCuration_request_status(CURATION_STATUS_UNRESOLVED);
        setCuration_request_type(CURATE_OFFLINE_SEARCH);
        setCuration_state(CURATION_STATE_OFFLINE_SEARCH);
    }

    public void setCurationRequestConcierge() {
        setCuration_request_status(CURATION_STATUS_UNRESOLVED);
        setCuration_request_type(CURATE_CONCIERGE);
        setCuration_state(CURATION_STATE_CONCIERGE_REQUESTED);
    }

    public String getCuration_request_status() {
        return (curation_request_status == null) ? ""
                : curation_request_status;
    }

    public void setCuration_request_status(String curation_request_status) {
        this.curation_request_status = curation_request_status;
    }

    /**
     * With no request status, the type reads as "" whatever is stored. With a status, a null type
     * or one outside the six CURATE_* values reads as "find_this". Example: status "unresolved"
     * with type "abc" gives "find_this", and with type "wrong_wine" it gives "wrong_wine".
     */
    public String getCuration_request_type() {
        String result = "";
        if (StringUtils.isBlank(curation_request_status)) {
            return result;
        }
        result = CURATE_FIND_WINE;
        ArrayList<String> curateList = new ArrayList<String>();
        curateList.add(CURATE_FIND_WINE);
        curateList.add(CURATE_WRONG_WINE);
        curateList.add(CURATE_OFFLINE_SEARCH);
        curateList.add(CURATE_REQUEST_PRICE);
        curateList.add(CURATE_SCAN_FAILED);
        curateList.add(CURATE_CONCIERGE);
        if (curateList.contains(curation_request_type)) {
            result = curation_request_type;
        }

        return result;
    }

    public void setCuration_request_type(String curation_request_type) {
        this.curation_request_type = curation_request_type;
    }

    /**
     * Returns null unless the request status is "unresolved". Otherwise the map always has "type"
     * and "status" keys, and it has "ship_to_state" only when IxverixAccount reports a shipping
     * state. setRequestParameters reads these exact keys.
     */
    public HashMap<String, String> get_curation_request_hashmap(Context ctx) {
        HashMap<String, String> result = null;

        if (!isCurationStatusUnresolved()) {
            return result;
        }
        result = new HashMap<String, String>();
        result.put("type", getCuration_request_type());
        result.put("status", getCuration_request_status());
        if (!IxverixAccount.getInstance(ctx).noShippingState()) {
            result.put("ship_to_state", IxverixAccount.getInstance(ctx).getShippingAddress().getCodeStateStr());
        }
        return result;
    }

    public boolean isCurationStatusUnresolved() {
        return (curation_request_status != null && curation_request_status
                .equals(CURATION_STATUS_UNRESOLVED));
    }


    public boolean isWaitingDelete() {
        return ((synchronization_status != null)
                && (synchronization_status.length() > 0) && (synchronization_status
                .equals(SYNCHRONIZATION_STATUS_PENDING_DELETE)));
    }

    public String getReferer() {
        return referer;
    }

    public void setReferee(String refer) {
        referer = refer;
    }

    /**
     * Serializes the bottle and its vintages as two JSON parts joined by "<>".
     * The vintages stay on this instance.
     */
    @Override
    public String toString() {
        // Gson leaves null fields out by default, so nulling vintageList here keeps the vintages
        // out of the first JSON part; they travel only in the part after "<>". The field is
        // restored right after the bottle JSON is written.
        ArrayList<Vintage> tempVintageList = new ArrayList<Vintage>();
        // A null vintageList is replaced by an empty list here, so after toString the field is
        // never null and the second part is at least "[]".
        if (vintageList == null) {
            vintageList = new ArrayList<Vintage>();
        }
        tempVintageList.addAll(vintageList);
        List<Vintage> originalVintageList = vintageList;
        vintageList = null;
        String result = new Gson().toJson(this);
        vintageList = originalVintageList;
        String tempVintage = new Gson().toJson(tempVintageList);
        result += "<>" + tempVintage;
        return result;
    }

    /**
     * Expects the two-part text that toString writes; input without "<>" makes split[1] throw
     * ArrayIndexOutOfBoundsException. The bottle comes from the first part, then each element of
     * the second part is read back as a Vintage, and that list replaces any vintageList from the
     * first part.
     */
    public static Bottle fromString(String _bottleString) {
        String[] split = _bottleString.split("<>");
        String bottleString = split[0];
        String vintageString = split[1];
        Gson gson = new Gson();
        Bottle bottle = gson.fromJson(bottleString, Bottle.class);
        JsonArray vintageArray = gson.fromJson(vintageString,
                JsonArray.class);

        ArrayList<Vintage> listOfVintages = new ArrayList<Vintage>();

        for (int a = 0; a < vintageArray.size(); a++) {
            Vintage tempVintage = gson.fromJson(vintageArray.get(a).toString(), Vintage.class);
            listOfVintages.add(tempVintage);
        }

        bottle.setVintageList(listOfVintages);

        return bottle;
    }


    /**
     * Compares each vintage's getFormattedYear with the given year, ignoring case, and returns the
     * first match; a blank year returns null without scanning.
     */
    public Vintage getVintageForYear(String theyear) {
        if (!StringUtils.isBlank(theyear)) {
            for (Vintage vintage : getVintageList()) {
                if (vintage.getFormattedYear().equalsIgnoreCase(theyear)) {
                    return vintage;
                }
            }
        }
        return null;
    }


    /**
     * Uses this bottle's price when it is positive, otherwise the price of the first vintage that
     * sibling_with_ixverix_retail_price finds, otherwise "". When a vintage is found, the sibling
     * search runs a second time to read that vintage's price.
     */
    public String wine_ixverix_retail_price(Context ctx) {
        return (hasRetailPrice(ctx)) ? getIxverix_retail_price(ctx)
                : (sibling_with_ixverix_retail_price(ctx) == null) ? ""
                : sibling_with_ixverix_retail_price(ctx)
                .ixverix_retail_price(ctx);
    }


    /**
     * Turns cork_created_at into a coarse age by taking the first unit that is at least one, from
     * years down to hours; from one minute up to an hour gives "Just now". Example: 400 days gives
     * 400/365 = 1, "1 year"; 45 days gives 0 years and 45/30 = 1, "1 month"; 10 days gives "10
     * days"; 5 hours gives "5 hours". A blank or unparseable date, an age under a minute, or a
     * future date gives "".
     */
    public String countDateDiff() {
        String result = "";

        String lastDateString = this.cork_created_at;
        if (StringUtils.isBlank(lastDateString)) {
            return result;
        }
        // Accepts a weekday name, day, month name, year, time and numeric zone offset. Locale.US
        // makes English day and month names parse whatever the device language is.
        SimpleDateFormat format = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        Date lastDateObj = null;
        try {
            lastDateObj = format.parse(lastDateString);
        } catch (ParseException e) {
            return result;
        }
        Date currentDate = new Date();

        long diff = currentDate.getTime() - lastDateObj.getTime();

        // Each unit comes from the whole millisecond gap, not from what remains after the larger
        // unit. A day is 86,400,000 ms, which still fits in an int; years and months use 365-day
        // and 30-day lengths.
        int diffInYears = (int) (diff / (1000 * 60 * 60 * 24));

        diffInYears = diffInYears / 365;
        int diffInMonths = (int) (diff / (1000 * 60 * 60 * 24));
        diffInMonths = diffInMonths / 30;
        int diffInDays = (int) (diff / (1000 * 60 * 60 * 24));
        int diffInHours = (int) (diff / (1000 * 60 * 60));
        int diffInMinutes = (int) (diff / (1000 * 60));
        if (diffInYears > 0) {
            if (diffInYears == 1) {
                return "1 year";
            }
            return Integer.toString(diffInYears) + " years";
        }
        if (diffInMonths > 0) {
            if (diffInMonths == 1) {
                return "1 month";
            }
            return Integer.toString(diffInMonths) + " months";
        }
        if (diffInDays > 0) {
            if (diffInDays == 1) {
                return "1 day";
            }
            return Integer.toString(diffInDays) + " days";
        }
        if (diffInHours > 0) {
            if (diffInHours == 1) {
                return "1 hour";
            }
            return Integer.toString(diffInHours) + " hours";
        }
        if (diffInMinutes > 0) {
            return "Just now";
        }
        return result;
    }

    /**
     * True only when OrderPresenter's purchaseIds is non-null, non-empty and contains this
     * bottle_id; the null check stops contains from running on a missing list.
     */
    public boolean isPurchased(Context ctx) {
        OrderPresenter order = OrderPresenter.getInstance(ctx);
        return !(order
                .purchaseIds == null || order
                .purchaseIds.size() == 0)
                && order.purchaseIds.contains(bottle_id);
    }

    /**
     * Determines whether prices should be displayed for this bottle.
     **/
    @JsonIgnore(true)
    private boolean showPrice;

    public void setShowPrice(boolean showPrice) {
        this.showPrice = showPrice;
    }

    public boolean shouldShowPrice() {
        return this.showPrice;
    }

    /**
     * Checks only this bottle's own displayPrice. wineHasDisplayPrice also counts vintages, and
     * getDisplayPrice borrows a price from one.
     */
    public boolean hasDisplayPrice() {
        return !StringUtils.isBlank(this.displayPrice);
    }

    public Vintage sibling_with_display_price() {
        if ((vintageList == null) || (vintageList.size() == 0))
            return null;
        for (Vintage item : vintageList) {
            if (item.hasDisplayPrice()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Falls back to the first vintage whose hasDisplayPrice is true and copies its price into
     * displayPrice, so hasDisplayPrice turns true after this call. Returns "" when neither this
     * bottle nor any vintage has one.
     */
    public String getDisplayPrice() {
        String result = "";
        if (this.displayPrice != null && this.displayPrice.length() > 0) {
            result = this.displayPrice;
        } else {
            Vintage vintage = this.sibling_with_display_price();
            if (vintage != null) {
                this.displayPrice = vintage.getDisplayPrice();
                result = this.displayPrice;
            }
        }
        return result;
    }

    public void setDisplayPrice(String displayPrice) {
        this.displayPrice = displayPrice;
    }

    /**
     * True when this bottle or at least one vintage has a non-blank display price.
     */
    public boolean wineHasDisplayPrice() {
        return (!hasDisplayPrice() && sibling_with_display_price() == null) ? false
                : true;
    }

    /**
     * Only the exact lowercase text "true" counts, so "TRUE" or "1" give false, unlike
     * isFavorited, which ignores case.
     */
    public boolean checkforSale() {
        return ((for_sale != null) && (for_sale.equals("true")));
    }


    // Newer cork_created_at dates sort first.
    @Override
    public int compareTo(Bottle _bottleToCompare) {

        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZ", Locale.US);
        String currentDate = getCork_created_at();
        String newDate = _bottleToCompare.getCork_created_at();

        // When either date is missing or fails to parse, the method returns 0 and treats the pair
        // as equal.
        if (currentDate != null && newDate != null) {
            try {
                Date date1 = sdf.parse(currentDate);
                Date date2 = sdf.parse(newDate);
                if (date1 != null && date2 != null) {
                    long mDate1 = date1.getTime();
                    long mDate2 = date2.getTime();

                    // Example: when this bottle was created before the other, mDate1 < mDate2 and
                    // the result is 1, so an ascending sort puts it after the newer one.
                    if (mDate1 < mDate2) {
                        return 1;
                    } else if (mDate1 > mDate2) {
                        return -1;
                    }

                }
            } catch (ParseException e) {
                e.printStackTrace();

            }
        }
        return 0;
    }

    public void setUnread(String bool) {
        this.unread = bool;
    }

    public String getUnread() {
        return unread;
    }

    /**
     * True when both bottles have the same non-empty cork_id, or otherwise the same uuid. Calling
     * generateUniqueId or getUUID can give either bottle a random uuid, so two bottles that had
     * neither a cork_id nor a uuid get different uuids and do not match.
     */
    public boolean isEquivalentTo(Bottle b) {
        String uniqueId = generateUniqueId();
        String otherUniqueId = b.generateUniqueId();

        return uniqueId != null && otherUniqueId != null
                && ((getCork_id() != null && getCork_id().length() > 0
                && b.getCork_id() != null && b.getCork_id().length() > 0 && b
                .getCork_id().equals(getCork_id())) || hasSameUUIDWith(b));
    }

    /**
     * Both sides go through getUUID, so a missing uuid is created on each bottle before the
     * compare and stays set afterwards.
     */
    public boolean hasSameUUIDWith(Bottle b) {
        return getUUID().equals(b.getUUID());
    }


    public boolean getHasBottle_Retail_Price() {
        return hasBottle_Retail_Price;
    }


    public void setHasBottle_Retail_Price(boolean hasBottle_Retail_Price) {
        this.hasBottle_Retail_Price = hasBottle_Retail_Price;
    }

    /**
     * Fills the scalar from the first list entry while the scalar is null, and returns "0.0" for a
     * blank value. The singular getAverage_user_rating below returns the raw field, which can be
     * null.
     */
    public String getAverage_user_ratings() {
        if (average_user_rating == null
                && average_user_ratings != null
                && average_user_ratings.size() > 0) {
            average_user_rating = average_user_ratings.get(0);
        }
        return StringUtils.isBlank(average_user_rating) ? "0.0" : average_user_rating;
    }

    /**
     * Like setUser_rating_count, keeps the list as a one-entry mirror. setAverage_user_rating
     * below changes only the scalar and leaves the list alone.
     */
    public void setAverage_user_ratings(String average_user_rating) {
        this.average_user_rating = average_user_rating;
        if (average_user_ratings == null) {
            average_user_ratings = new ArrayList<String>();
        }
        average_user_ratings.clear();
        average_user_ratings.add(average_user_rating);
    }

    /**
     * Same fallback as the user-rating getter but with no default, so it returns null when neither
     * the scalar nor the list has a value.
     */
    public String getAverage_expert_rating() {
        if (average_expert_rating == null && average_expert_ratings != null && average_expert_ratings.size() > 0) {
            average_expert_rating = average_expert_ratings.get(0);
        }
        return average_expert_rating;
    }

    public void setAverage_expert_rating(String average_expert_rating) {
        this.average_expert_rating = average_expert_rating;
        if (average_expert_ratings == null) {
            average_expert_ratings = new ArrayList<String>();
        }
        average_expert_ratings.clear();
        average_expert_ratings.add(average_expert_rating);
    }

    public String getAverage_user_rating() {
        return average_user_rating;
    }

    public void setAverage_user_rating(String average_user_rating) {
        this.average_user_rating = average_user_rating;
    }

    /* Rounds Average User Ratings to the nearest whole number */
    public int roundAverageUserRating() {
        String myStringRating = getAverage_user_ratings();
        if (StringUtils.isBlank(myStringRating)) {
            myStringRating = "0.0";
        }
        // Math.round rounds half up: "3.5" gives 4, "2.4" gives 2, and the default "0.0" gives 0.
        // Text that is not a number makes Float.parseFloat throw NumberFormatException, which is
        // not caught here.
        float myFloat = Float.parseFloat(myStringRating);
        int rating = Math.round(myFloat);
        return rating;

    }

    public void setProperties(ArrayList<Property> props) {
        this.properties = props;
    }

    public ArrayList<Property> getProperties() {
        return this.properties;
    }

    /**
     * Unlike addVintage and addSource, this creates no list, so properties must be set first.
     */
    public void addProperty(Property prop) {
        this.properties.add(prop);
    }

    /**
     * Returns null for a null or empty list. Otherwise the index goes straight to ArrayList.get,
     * so an index outside 0..size-1 throws IndexOutOfBoundsException.
     */
    public Property getPropertyAt(int position) {
        return this.properties == null
                || this.properties.size() == 0 ? null : this.properties
                .get(position);
    }

    /**
     * Loads the whole list from BottleDBUtils.getMyWines on every call and asks
     * BottleList.contains whether this bottle is in it.
     */
    public boolean isMine(Context context) {
        List<Bottle> mWines = BottleDBUtils.getMyWines(context);
        BottleList list = new BottleList(mWines);
        return list.contains(this);
    }


    /**
     * Uses year, or cork_year when year is blank. When both are blank it returns the trimmed name
     * alone, without the size. Otherwise a non-blank bottle size is joined on with " - ": year "X"
     * and size "750ml" give "X - 750ml".
     */
    public String getCurrentVintageName() {

        String name = "";

        if (StringUtils.isBlank(getYear())) {
            name = getCork_year();
        } else {
            name = getYear();
        }

        if (StringUtils.isBlank(name)) {
            name = getName();
        } else if (!StringUtils.isBlank(this.getBottle_size())) {
            name = TextUtils.join(" - ", new String[]{name, this.getBottle_size()});
        }

        return name;

    }


    /**
     * Returns the first MAX_PREVIEW_ITEM rated expert reviews in list order; five rated reviews
     * give three, two give two.
     */
    public List<ReviewBean> getPreviewOfExpertReview() {
        List<ReviewBean> allList = getFilteredExpertReview();
        List<ReviewBean> previewList = new ArrayList<ReviewBean>();
        if (allList != null && !allList.isEmpty()) {
            int count = 0;
            for (ReviewBean item : allList) {
                if (count < MAX_PREVIEW_ITEM) {
                    previewList.add(item);
                    ++count;
                } else {
                    break;
                }
            }
        }
        return previewList;
    }

    /**
     * Reads through getUserReviewList, so reviews without text are also removed from the stored
     * list and never appear here. Unlike the expert preview, no rating is required.
     */
    public List<UserReview> getPreviewOfCommunityNotes() {
        List<UserReview> allList = getUserReviewList();
        List<UserReview> previewList = new ArrayList<UserReview>();
        if (allList != null && !allList.isEmpty()) {
            int count = 0;
            for (UserReview item : allList) {
                if (count < MAX_PREVIEW_ITEM) {
                    previewList.add(item);
                    ++count;
                } else {
                    break;
                }
            }
        }
        return previewList;
    }


    /**
     * Keeps only reviews with a non-blank rating, on top of the text filter of getUserReviewList;
     * a null stored list gives an empty result.
     */
    public List<UserReview> getFilteredCommunityNotes() {
        List<UserReview> allList = getUserReviewList();
        List<UserReview> previewList = new ArrayList<UserReview>();
        if (allList != null && (allList == null || !allList.isEmpty())) {
            for (UserReview item : allList) {
                if (!StringUtils.isBlank(item.getRating())) {
                    previewList.add(item);
                }
            }
        }
        return previewList;
    }

    public boolean isFavorited() {
        return (!StringUtils.isBlank(this.getCork_want()) && this.getCork_want().equalsIgnoreCase("true"));
    }

    /**
     * Drops reviews without a rating and never returns null; an unset reviewBeanList gives an
     * empty list.
     */
    public List<ReviewBean> getFilteredExpertReview() {
        List<ReviewBean> allList = getReviewBeanList();
        List<ReviewBean> previewList = new ArrayList<ReviewBean>();
        if (allList != null && (allList == null || !allList.isEmpty())) {
            for (ReviewBean item : allList) {
                if (!StringUtils.isBlank(item.getRating())) {
                    previewList.add(item);
                }
            }
        }
        return previewList;
    }

    /**
     * True only when the user has a cork_rating and the rating count list is non-empty.
     * addUserRating sets both, so a positive rating added to an unrated bottle makes this true.
     */
    public boolean wasRated() {

        boolean isNewlyRated = (!StringUtils.isBlank(this.getCork_rating()));
        boolean wasRated = false;

        if (!this.isUnrated() && isNewlyRated) {
            wasRated = true;
        }

        return wasRated;
    }

    /**
     * A blank string is ignored; non-numeric text makes Float.parseFloat throw
     * NumberFormatException.
     */
    public void addUserRating(String rating) {
        if (!StringUtils.isBlank(rating)) {
            float userrating = Float.parseFloat(rating);
            this.addUserRating(userrating);
        }
    }

    /**
     * Zero and negative ratings are ignored. Any other rating always replaces cork_rating, but the
     * count and average are set only when the bottle had no count list yet. Example: rating 4 on
     * an unrated bottle gives cork_rating "4.0", count "1" and average "4.0"; on a bottle with a
     * count list only cork_rating changes.
     */
    public void addUserRating(float rating) {
        if (rating <= 0) return;

        String ratingString = String.valueOf(rating);
        setCork_rating(ratingString);

        if (this.isUnrated()) {
            setUser_rating_count("1");
            setAverage_user_ratings(ratingString);
        }
    }

    /**
     * Looks only at the XML count list, not the scalar user_rating_count, so a bottle whose count
     * came only through the scalar still reads as unrated.
     */
    public boolean isUnrated() {
        return ((user_rating_counts == null) || (user_rating_counts != null && user_rating_counts.isEmpty()));
    }

    public String getWineListEntryDescription() {
        return wineListEntryDescription;
    }

    public void setWineListEntryDescription(String wineListEntryDescription) {
        this.wineListEntryDescription = wineListEntryDescription;
    }

    /**
     * Matches by bottle_id only. A null list gives false, and two bottles with null ids count as a
     * match, because ArrayList.contains treats two nulls as equal.
     */
    public static boolean isInCollection(List<Bottle> list, Bottle that) {

        if (list == null)
            return false;

        List<String> temp = new ArrayList<String>();
        for (Bottle item : list) {
            temp.add(item.getBottle_id());
        }
        return temp.contains(that.getBottle_id());
    }

    public WLVintage getVintage() {
        return vintage;
    }

    public void setVintage(WLVintage vintage) {
        this.vintage = vintage;
    }

}
