/*
 * Represents one server-side cart line, with bottle, price and quantity values kept mostly as
 * strings and bound to XML elements by Simple's @Element annotations. initWithBottle fills a new
 * entry from a Bottle, converts its retail price with CurrencyUtils and assigns a client uuid at
 * once. Price lookups for an entry go to the local vintage store through VintageDbUtils, keyed by
 * wine_id, bottle_id and bottle_year. getPriceFromVintage caches what it finds, and getSubtotal
 * parses that cached string. compareTo treats a shared server id or client uuid as equality and
 * otherwise orders by bottle_id, then wine_id; isEquivalentTo is built on it.
 */
package com.ixverix.bean;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ixverix.database.VintageDbUtils;
import com.ixverix.model.WLVintage;
import com.ixverix.utilities.CurrencyUtils;
import com.ixverix.utilities.StringUtils;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import org.simpleframework.xml.Element;

/**
 * Bean that relates information from an order server side
 *
 */
public class CartEntry implements Serializable, Comparable<CartEntry>{

    //server related attributes
    @Element(name = "_id")
    private String _id; //cart entry id

    //bottle info
    @Element(name = "bottle_id", required = false)
    private String bottle_id;

    @Element(name = "wine_id", required = false)
    private String wine_id;

    @Element(name = "cork_id", required = false)
    private String cork_id;

    @Element(name = "wine_name", required = false)
    private String wine_name;

    @Element(name = "bottle_year", required = false)
    private String bottle_year;

    @Element(name = "bottle_url", required = false)
    private String bottle_url;

    @Element(name = "wine_label", required = false)
    private String wine_label;

    @Element(name = "price_per_bottle", required = false)
    private String price_per_bottle;

    /**
     * A primitive, so an absent quantity element leaves it at 0 rather than null.
     */
    @Element(name = "quantity", required = false)
    private int quantity;

    @Element(name = "current_vintage", required = false)
    private String current_vintage;

    @Element(name = "referer", required = false)
    private String referer;

    @Element(name = "fulfiller", required = false)
    private Fulfiller fulfiller;

    /**
     * Filled lazily by getUuid, so it is never blank once that getter has run.
     */
    @Element(name = "uuid", required = false)
    private String uuid; //the user client UUID

    @Element(name = "previous_price", required = false)
    private String previous_price;

    // cached price looked up from the stored vintage
    private String price_from_vintage;

    /**
     * Boxed so that a missing element stays null; getFor_sale maps that null to false.
     */
    @Element(name = "for_sale", required = false)
    private Boolean for_sale;

    @Element(name = "availability", required = false)
    private String availability;

    @Element(name = "error_message", required = false)
    private String error_message;

    @Element(name = "allowed_quantities", required = false)
    private List<String> allowed_quantities;

    /**
     * Not bound to XML; starts true and changes only through setIsValid.
     */
    private boolean isValid = true;

    /**
     * Overwritten by every getWlVintage call; nothing here reads it back.
     */
    private WLVintage wlVintage;

    // cork uuid copied from the bottle when the entry is created
    private  String corkUuid;


    //---------------------------------------------------------------------------------------------------------------------------------------

    public CartEntry() {}

    public static CartEntry initWithBottle(Bottle bottle, int quantity, Context ctx) {
        CartEntry cartEntry = new CartEntry();
        cartEntry.setBottle_id(bottle.getBottle_id());
        cartEntry.setWine_id(bottle.getWine_id());
        cartEntry.setCork_id(bottle.getCork_id());
        cartEntry.setWine_name(bottle.getWine_name());

        // Prefers the thumbnail label and falls back to the full label when the thumbnail is null
        // or blank.
        String label = !StringUtils.isBlank(bottle.getLabel_thumb()) ? bottle.getLabel_thumb() : bottle.getLabel();
        cartEntry.setWine_label(label);
        // A blank retail price leaves price_per_bottle null. Otherwise the value is parsed as a
        // float, converted by convertDollarToCent and stored as a string, and a non-numeric price
        // throws NumberFormatException out of this method.
        String ixverix_retail_price = bottle.getIxverix_retail_price(ctx);
        if (!StringUtils.isBlank(ixverix_retail_price)) {
            cartEntry.setPrice_per_bottle(String.valueOf(CurrencyUtils.convertDollarToCent(Float.parseFloat(ixverix_retail_price))));
        }
        cartEntry.setQuantity(quantity);
        // Called only for its side effect: it assigns the random client uuid now, so compareTo can
        // match this entry by uuid from the start.
        cartEntry.getUuid();

        cartEntry.setCorkUuid(bottle.getCork_uuid());

        cartEntry.setReferer(bottle.getReferer());

        return cartEntry;
    }

    // --------------------------------------------------------------------------------------------------------------- getters and setters
    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public String getBottle_id() {
        return bottle_id;
    }

    public void setBottle_id(String bottle_id) {
        this.bottle_id = bottle_id;
    }

    public String getWine_id() {
        return wine_id;
    }

    public void setWine_id(String wine_id) {
        this.wine_id = wine_id;
    }

    public String getCork_id() {
        return cork_id;
    }

    public void setCork_id(String cork_id) {
        this.cork_id = cork_id;
    }

    public String getWine_name() {
        return wine_name;
    }

    public void setWine_name(String wine_name) {
        this.wine_name = wine_name;
    }

    public String getBottle_year() {
        return bottle_year;
    }

    public void setBottle_year(String bottle_year) {
        this.bottle_year = bottle_year;
    }

    public String getBottle_url() {
        return bottle_url;
    }

    public void setBottle_url(String bottle_url) {
        this.bottle_url = bottle_url;
    }

    public String getPrice_per_bottle() {
        return price_per_bottle;
    }

    /**
     * Strips every non-digit and then divides by 100 only when the raw string starts with '$'. For
     * example, "$12.50" gives 1250 / 100 = 12, with the fraction dropped by integer division,
     * while "1250" stays 1250 and null gives 0. A string with no digits at all makes parseInt
     * throw NumberFormatException.
     */
    public int getPrice_per_bottle_int() {
        int price = 0;
        if (price_per_bottle != null){
            price = Integer.parseInt(price_per_bottle.trim().replaceAll("[^0-9]", ""));
            if(price_per_bottle.charAt(0) == '$'){
                price/=100;
            }
        }
        return price;
    }

    public void setPrice_per_bottle(String price_per_bottle) {
        this.price_per_bottle = price_per_bottle;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getCurrent_vintage() {
        return current_vintage;
    }

    public void setCurrent_vintage(String current_vintage) {
        this.current_vintage = current_vintage;
    }

    public String getReferer() { return referer; }

    public void setReferer(String referer) { this.referer = referer; }

    public Fulfiller getFulfiller() {
        return fulfiller;
    }

    public void setFulfiller(Fulfiller fulfiller) {
        this.fulfiller = fulfiller;
    }

    /**
     * A getter with a side effect: a null or empty uuid is replaced by a random UUID, which is
     * then kept.
     */
    public String getUuid() {
        if ((uuid == null) || (uuid.length() == 0)) {
            uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getWine_label() {
        return wine_label;
    }

    public void setWine_label(String wine_label) {
        this.wine_label = wine_label;
    }

    // --------------------------------------------------------------------------------------------------------------- misc



    public boolean isBottleIdEquivalentTo(CartEntry anotherCartItem) {
        // Returns false whenever either bottle id is null or empty, even if both are empty.
        return ( (this.getBottle_id() != null) && (this.getBottle_id().length() > 0) &&
                (anotherCartItem.getBottle_id() != null) && (anotherCartItem.getBottle_id().length() > 0) &&
                (this.getBottle_id().equals(anotherCartItem.getBottle_id()) ) );
    }

    /**
     * Queries the store only while the cache is null or empty. A missing vintage caches "0", so
     * later calls skip the query, but a found vintage whose price is null leaves the cache null,
     * and the next call queries again.
     */
    public String getPriceFromVintage(Context context) {
        if (price_from_vintage == null || price_from_vintage.isEmpty()) {
            WLVintage vintage = VintageDbUtils.getVintage(context,wine_id,bottle_id,bottle_year);
            if (vintage != null) {
                price_from_vintage = vintage.getPrice();
            }else {
                price_from_vintage = "0";
            }
        }
        return price_from_vintage;
    }

    /**
     * Queries the store on every call; the wlVintage field is not used as a cache.
     */
    public WLVintage getWlVintage(Context context) {
        wlVintage = VintageDbUtils.getVintage(context,wine_id,bottle_id,bottle_year);

        return wlVintage;
    }

    public void setIsValid(boolean isValid) {
        this.isValid = isValid;
    }

    public boolean getIsValid() {
        return isValid;
    }

    public void setCorkUuid(String uuid){
        this.corkUuid = uuid;
    }

    public String getCorkUuid(){
        return this.corkUuid;
    }

    public String getPrevious_price() {
        return previous_price;
    }

    public double getPrevious_price_double() {
        // Returns 0 for a null or blank value; any other non-numeric text throws
        // NumberFormatException.
        if (StringUtils.isBlank(previous_price)) return 0;
        else return Double.parseDouble(previous_price);
    }

    public void setPrevious_price(String previous_price) {
        this.previous_price = previous_price;
    }

    public Boolean getFor_sale() {
        return for_sale != null ? for_sale : false;
    }

    public void setFor_sale(Boolean for_sale) {
        this.for_sale = for_sale;
    }

    public String getAvailability() {
        return availability;
    }

    public void setAvailability(String availability) {
        this.availability = availability;
    }

    public String getError_message() {
        return error_message;
    }

    public void setError_message(String error_message) {
        this.error_message = error_message;
    }

    public List<String> getAllowed_quantities() {
        return allowed_quantities;
    }

    public void setAllowed_quantities(List<String> allowed_quantities) {
        this.allowed_quantities = allowed_quantities;
    }

    @Override
    public int compareTo(@NonNull CartEntry anotherEntry) {
        boolean skipComparison = false;

        int comparisonScore = 0;

        // Both getUuid calls may generate and store uuids on the two entries. Because generated
        // uuids are random, two entries that never had a uuid set match only through _id.
        if ((!StringUtils.isBlank(this.getId()) && !StringUtils.isBlank(anotherEntry.getId()) && this.getId().equals(anotherEntry.getId())) ||
                (!StringUtils.isBlank(this.getUuid()) && !StringUtils.isBlank(anotherEntry.getUuid()) && this.getUuid().equals(anotherEntry.getUuid()))) {

            // if entries have same ID or are the same for client, they are equal
            skipComparison = true;
        }

        // When neither identity matches, bottle ids are compared first, and wine ids only when the
        // bottle ids are equal. For example, "b1" against "b2" gives a negative score. Equal
        // bottle and wine ids leave the score at 0, which makes the two entries equivalent.
        if (!skipComparison) {

            // compare bottle_id
            if (!this.getBottle_id().equals(anotherEntry.getBottle_id())) {
                comparisonScore = anotherEntry.getBottle_id() == null ? 1 : this.getBottle_id().compareTo(anotherEntry.getBottle_id());
            }

            // compare wine_id
            else if (!this.getWine_id().equals(anotherEntry.getWine_id())) {
                comparisonScore = anotherEntry.getWine_id() == null ? 1 : this.getWine_id().compareTo(anotherEntry.getWine_id());
            }
        }

        return comparisonScore;
    }


    public boolean isEquivalentTo(CartEntry entry) {
        // True when the entries share an id or uuid, or have the same bottle_id and wine_id.
        return (this.compareTo(entry) == 0);
    }

    /**
     * Returns the line total as price × quantity, using the vintage price rather than
     * price_per_bottle.
     */
    public int getSubtotal(Context context) {
        int price = 0;

        String stringPrice = getPriceFromVintage(context);
        try {

            // A leading '$' or a '.' after the first character marks a dollar amount that goes
            // through convertDollarToCent. Any other string is taken as an integer already in
            // cents, so "1250" with quantity 3 gives 3750. A blank string or a parse failure gives
            // 0, and so does ".5", because Integer.parseInt rejects it.
            if(!StringUtils.isBlank(stringPrice))
                if (stringPrice.indexOf("$") == 0){
                    price = CurrencyUtils.convertDollarToCent(Float.parseFloat(stringPrice.substring(1)));
                }else if(stringPrice.indexOf(".") > 0){
                    price = CurrencyUtils.convertDollarToCent(Float.parseFloat(stringPrice));
                }else{
                    price = Integer.parseInt(stringPrice);
                }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            price = 0;
        }

        return price * getQuantity();
    }

    public boolean isSimilarWith(CartEntry cartEntry) {
        // Compares only bottle_id and wine_id and ignores server id and uuid, unlike
        // isEquivalentTo.
        return this.getBottle_id().equals(cartEntry.getBottle_id())
                && this.getWine_id().equals(cartEntry.getWine_id());
    }

    /**
     * This overloads rather than overrides Object.equals, so collections do not use it. It returns
     * true only when every listed field matches; a null text or list field on this entry counts as
     * a difference.
     */
    public boolean equals(CartEntry newData) {
        // wine_label is matched ignoring case, while the other strings must match exactly. Prices
        // go through getPrice_per_bottle_int, so "$12.00" (1200 / 100 = 12) equals "12". Server
        // id, uuid and fulfiller are not compared.
        return newData != null && (
                (this.wine_label != null && this.wine_label.equalsIgnoreCase(newData.getWine_label())) &&
                (this.error_message != null && this.error_message.equals(newData.getError_message())) &&
                this.isValid == newData.getIsValid() &&
                (this.wine_name != null && this.wine_name.equals(newData.getWine_name())) &&
                this.getPrice_per_bottle_int() == newData.getPrice_per_bottle_int() &&
                this.quantity == newData.getQuantity() &&
                (this.allowed_quantities != null && this.allowed_quantities.equals(newData.getAllowed_quantities())));
    }
}
