/*
 * Holds one bottle offer of a wine, filled by Gson from the keys in the @SerializedName
 * annotations. Prices and flags are kept as strings or booleans, and quantities as a sorted int
 * array. The string setters and getters are paired so a value read out can be fed back in: prices
 * tolerate thousands commas, booleans travel as "true"/"false", and quantities and fulfillment
 * methods travel as comma-separated lists, which assignAttributes relies on to copy another
 * instance. Derived checks for promotion, orderability and fulfillment kinds read those fields.
 * Static helpers order vintages loaded through VintageDbUtils, drop adjacent duplicates by bottle
 * id and year, or test membership by id.
 */
package com.ixverix.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ixverix.bean.Bottle;
import com.ixverix.bean.Vintage;
import com.ixverix.database.VintageDbUtils;
import com.ixverix.utilities.StringUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WLVintage implements Serializable, Comparable<WLVintage>{


    /**
     * Case-insensitive marker read as true by setInStock(String), setCurrent(String) and
     * isAvailable; any other text reads as false.
     */
    private static final String TRUTHY = "true";
    @SerializedName("bottle_id")
    private String bottleId;
    @SerializedName("name")
    private String bottleName;
    @SerializedName("bottle_year")
    private String bottleYear;
    /**
     * Kept as text that may contain thousands commas; getRealPrice parses it, so it must be
     * numeric once the commas are removed.
     */
    @SerializedName("price")
    private String price;
    @SerializedName("previous_price")
    private String previousPrice;
    @SerializedName("discount_message")
    private String discountMessage;
    @SerializedName("availablity")
    private String availablity;
    @SerializedName("in_stock")
    private boolean inStock;
    @SerializedName("current")
    private boolean current;
    @SerializedName("fulfillment_methods")
    private String[] fulfillmentMethods;
    /**
     * Kept in ascending order: every setter path ends in setQuantities(int[]), which sorts, and
     * getQuantitiesStringArray sorts again before reading.
     */
    @SerializedName("quantities")
    private int[] quantities;

    public WLVintage() {

    }

    public void setBottleId( String id ) {
        this.bottleId = id;
    }

    public String getBottleId() {
        return bottleId;
    }


    public void setBottleName(String name ) {
        this.bottleName = name;
    }

    public String getBottleName() {
        return bottleName;
    }

    public void setBottleYear(String year) {
        this.bottleYear = year;
    }

    public String getBottleYear() {
        return bottleYear;
    }

    @JsonIgnore
    public void setPrice(float price) {
        this.price = String.valueOf(price);
    }

    public void setPrice(String sPrice) {
        this.price = sPrice;
    }

    public String getPrice() {
        return price;
    }

    public float getRealPrice() {
        float fPrice;
        // A blank price counts as 0, and commas are stripped before parsing, so "1,299.50" yields
        // 1299.5; text still non-numeric after that makes Float.valueOf throw
        // NumberFormatException.
        String sPrice = "0";
        if(!StringUtils.isBlank(this.price)) {
           sPrice = this.price;
        }
        if(sPrice.contains(",")) {
            sPrice = sPrice.replaceAll(",","");
        }

        fPrice = Float.valueOf(sPrice);
        return fPrice;
    }

    public String getDisplayPrice(String currencySymbol, boolean afterDiscount) {
        String retailPrice = "";
        // A blank symbol falls back to "$". With afterDiscount true the text uses
        // getPreviousPrice, which is comma-grouped or empty, so a zero previous price gives the
        // symbol alone; otherwise the raw price string follows the symbol.
        if (StringUtils.isBlank(currencySymbol)) {
                currencySymbol = "$";
        }
       if(afterDiscount) {
            retailPrice += (currencySymbol+getPreviousPrice());
       }
        else {
            retailPrice+=(currencySymbol+getPrice());
        }
        return retailPrice;
    }

    @JsonIgnore
    public void setQuantities(int[] arrayQty) {
        // Arrays.sort works in place, so the caller's array is reordered and then stored as the
        // field itself.
        Arrays.sort(arrayQty);

        this.quantities = arrayQty;
    }

    @JsonIgnore
    public void setQuantities(String[] arrayStrQty) {
        int[] tempQty = new int[arrayStrQty.length];
        int i = 0;
        for(String qty: arrayStrQty) {
            // Each token must be an integer string; anything else makes Integer.valueOf throw
            // NumberFormatException before the field is touched.
            tempQty[i] = Integer.valueOf(qty);
            i++;
        }

        setQuantities(tempQty);
    }

    public void setQuantities(String strQty) {
        // Splitting on commas with any surrounding spaces accepts the ", "-joined output of
        // getQuantities: " 6, 12 ,3" becomes [3, 6, 12]. Blank input gives an empty array.
        String[] arrayStrQty = StringUtils.isBlank(strQty) ? new String[0] : strQty.trim().split("\\s*,\\s*");
        setQuantities(arrayStrQty);
    }

    public int[] getQuantitiesArray() {
        return quantities;
    }

    public String getQuantities(){

        String[] strQty = getQuantitiesStringArray();

        // Null quantities give an empty array here, so the joined result is an empty string.
        return TextUtils.join(", ", strQty);
    }

    public String[] getQuantitiesStringArray() {
        String[] strQty;
        if(quantities == null) {
            strQty = new String[0];
        }
        else {
            strQty = new String[quantities.length];
            // Sorting here also reorders the stored field in place.
            Arrays.sort(quantities);
            for(int i = 0; i < quantities.length; i++) {
                strQty[i] = String.valueOf(quantities[i]);
            }
        }

        return strQty;
    }

    @JsonIgnore
    public void setFulfillmentMethods(String[] arrayMethods) {
        this.fulfillmentMethods = arrayMethods;

    }

    public void setFulfillmentMethods(String strMethods) {
        // Splits on exactly ", ", the separator getFulfillmentMethods joins with; an empty string
        // yields a one-element array holding an empty string, and a null argument throws
        // NullPointerException.
        String[] methods = strMethods.split(", ");
        setFulfillmentMethods(methods);
    }

    public String getFulfillmentMethods(){
        String methods = "";

        if(fulfillmentMethods != null) {
            methods = TextUtils.join(", ", fulfillmentMethods);
        }

        return methods;
    }

    public String[] getFulfillmentMethodsArray() {
        return fulfillmentMethods;
    }

    public List<String> getFulfillmentMethodsList() {
        // Arrays.asList returns a fixed-size view backed by the field, so writes through the list
        // change the stored array and adding or removing throws.
        List<String> listMethods = Arrays.asList(fulfillmentMethods);

        return listMethods;
    }

    public void setAvailablity(String state) {
        this.availablity = state;
    }

    public String getAvailablity() {
        return availablity;
    }

    @JsonIgnore
    public void setInStock(boolean state) {
        this.inStock = state;
    }

    public void setInStock(String state) {
        // Only a case-insensitive "true" sets the flag; blank or any other text gives false.
        if (StringUtils.isBlank(state) || !state.equalsIgnoreCase(TRUTHY)) {
            setInStock(false);
        } else {
            setInStock(true);
        }
    }

    /**
     * Returns "true" or "false", the form setInStock(String) reads back in assignAttributes.
     */
    public String getInStock() {
        return String.valueOf(this.inStock);
    }

    public boolean isInStock() {
        return this.inStock;
    }


    @JsonIgnore
    public void setCurrent(boolean state) {
        this.current = state;
    }

    public void setCurrent(String state) {
        // Same rule as setInStock(String).
        if (StringUtils.isBlank(state) || !state.equalsIgnoreCase(TRUTHY)) {
            setCurrent(false);
        } else {
            setCurrent(true);
        }
    }

    public String getCurrent() {
        return String.valueOf(this.current);
    }

    public boolean isCurrent() {
        return this.current;
    }

    @JsonIgnore
    public void setPreviousPrice(float fPrice) {
        this.previousPrice = String.valueOf(fPrice);
    }

    public void setPreviousPrice(String sPrice) {
        this.previousPrice = sPrice;
    }

    public String getPreviousPrice() {

        // Zero gives an empty string; otherwise the result is US-locale text with grouping and two
        // decimals, so 1299.5 becomes "1,299.50", which getRealPreviousPrice parses back after
        // stripping the comma.
        return ((getRealPreviousPrice() == 0)?"":String.format(Locale.US, "%,.2f", getRealPreviousPrice()));
    }

    public float getRealPreviousPrice() {
        float fPrice;
        String sPrice = "0";
        // Parses like getRealPrice: blank counts as 0, commas are removed, and non-numeric text
        // throws NumberFormatException.
        if(!StringUtils.isBlank(this.previousPrice)) {
            sPrice = this.previousPrice;
        }
        if(sPrice.contains(",")) {
            sPrice = sPrice.replaceAll(",","");
        }

        fPrice = Float.valueOf(sPrice);
        return fPrice;
    }

    public void setDiscountMessage(String message) {
        this.discountMessage = message;
    }

    public String getDiscountMessage() {
        return discountMessage;
    }

    public boolean hasPricePromotion() {
        // True only when the previous price is non-zero, a discount message is present and the
        // current price is below the previous one: price "20" with previous "25.00" qualifies,
        // while equal prices do not.
        return !StringUtils.isBlank(getPreviousPrice()) &&
                !StringUtils.isBlank(getDiscountMessage()) &&
                isDiscounted();
    }

    private boolean isDiscounted() {
        return getRealPrice() < getRealPreviousPrice();
    }

    public Vintage asIxverixVintage() {
        Vintage vintage = new Vintage();
        vintage.setBottleId(getBottleId());
        vintage.setYear(getBottleYear());
        // The bottle name goes into the formatted-year slot, and the display price always uses "$"
        // and the undiscounted price.
        vintage.setFormattedYear(getBottleName());
        vintage.setDisplayPrice(getDisplayPrice("$",false));
        // Passes the "true"/"false" text form of the stock flag.
        vintage.setForSale(getInStock());
        vintage.setIxverixRetailPrice(getPrice());
        vintage.setRetailPrice(getPrice());
        vintage.setShippingSpeed(getAvailablity());


        return vintage;
    }

    public static WLVintage initFromBottle(Bottle bottle) {
        WLVintage mInstance = new WLVintage();
        mInstance.setBottleId(bottle.getBottle_id());
        mInstance.setBottleName(bottle.getCurrentVintageName());
        mInstance.setBottleYear(bottle.getYear());
        mInstance.setPrice(bottle.getPrice());
        mInstance.setInStock(bottle.checkforSale());
        // This availability text is one isAvailable accepts, so a bottle that is for sale reads as
        // available.
        mInstance.setAvailablity(bottle.checkforSale()? "Available": "Unavailable");

        // Current means the bottle's year string exactly equals the current calendar year as
        // digits; a blank or differently formatted year is not current.
        mInstance.setCurrent(String.valueOf(Calendar.getInstance().get((Calendar.YEAR))).equals(bottle.getYear()));

        return mInstance;
    }

    public boolean hasDisplayPrice() {
        // Goes through the formatted previous price, so a zero previous price on its own does not
        // count.
        return !StringUtils.isBlank(getPrice()) || !StringUtils.isBlank(getPreviousPrice());
    }

    public void assignAttributes(WLVintage newVintage) {
        setBottleId(newVintage.getBottleId());
        setBottleName(newVintage.getBottleName());
        setBottleYear(newVintage.getBottleYear());
        setPrice(newVintage.getPrice());
        // Copies through the text getters: the previous price arrives formatted or empty, and
        // quantities and methods are joined and re-split. Null quantities become an empty array,
        // and null methods become a one-element array holding an empty string.
        setPreviousPrice(newVintage.getPreviousPrice());
        setQuantities(newVintage.getQuantities());
        setInStock(newVintage.getInStock());
        setCurrent(newVintage.getCurrent());
        setFulfillmentMethods(newVintage.getFulfillmentMethods());
        setAvailablity(newVintage.getAvailablity());
        setDiscountMessage(newVintage.getDiscountMessage());
    }

    public boolean isShippingAvailable() {
        // Exact, case-sensitive match on the literal token; a null method list means not
        // available. The two methods below follow the same pattern.
        return this.fulfillmentMethods != null && Arrays.asList(this.fulfillmentMethods).contains("shipping");
    }

    public boolean isDeliveryAvailable() {
        return this.fulfillmentMethods != null && Arrays.asList(this.fulfillmentMethods).contains("delivery");
    }

    public boolean isPickupAvailable() {
        return this.fulfillmentMethods != null && Arrays.asList(this.fulfillmentMethods).contains("pickup");
    }

    public static List<WLVintage> getSortedVintageOptions(final Context context, final String wineId) {
        // A null result from the database gives an empty list.
        List<WLVintage> vintages = VintageDbUtils.getVintagesForWine(context, wineId);
        List<WLVintage> sortedList;
        if (vintages == null) {
            sortedList = new ArrayList<>();
        }
        else {
            sortedList = new ArrayList<>();
            // tmp holds the oldest non-current vintage seen so far. When an older one arrives, the
            // held one is emitted at that point; otherwise the arrival is emitted directly, and
            // the final tmp is appended last. With years arriving middle, oldest, newest, the
            // output is middle, newest, oldest. Current vintages are emitted as they arrive.
            WLVintage tmp = null;
            for (WLVintage vintage : vintages) {
                if (vintage.isCurrent()) {
                    sortedList.add(vintage);
                }
                else {
                    if (tmp != null) {
                        if (vintage.isOlderThan(tmp)) {
                            sortedList.add(tmp);
                            tmp = vintage;
                        } else {
                            sortedList.add(vintage);
                        }
                    } else {
                        tmp = vintage;
                    }
                }
            }
            if (tmp != null) {
                sortedList.add(tmp);
            }
        }
        return sortedList;
    }

    public boolean isOlderThan(WLVintage comparator) {
        String comparatorYear = comparator.getBottleYear();
        String itYear = getBottleYear();
        // If the comparator has a blank year and is current while this one is not, this counts as
        // older without any parsing. Otherwise both years are parsed, and a blank or non-numeric
        // year throws NumberFormatException.
        return (
                StringUtils.isBlank(comparatorYear)
                && comparator.isCurrent()
                && !isCurrent()
            )
            || (Integer.parseInt(itYear) < (Integer.parseInt(comparatorYear)));
    }

    public boolean isAvailable() {
        // Accepts "true" or "Available", ignoring case, so the text set by initFromBottle counts
        // as well.
        return !StringUtils.isBlank(getAvailablity()) && (getAvailablity().equalsIgnoreCase(TRUTHY) || getAvailablity().equalsIgnoreCase("Available"));
    }

    /*
    * It's not enough to ensure availability, the service might not tell us any retail price
    */
    public boolean isOrderable() {
        return hasDisplayPrice() && hasOrderableQuantity();
    }

    public boolean hasLocalRetailPrice() {
        // Also requires a strictly positive parsed price, so a listing with only a previous price
        // can be orderable yet have no local retail price.
        return isOrderable() && (getRealPrice() > 0f);
    }

    public static List<WLVintage> compactList(@NonNull List<WLVintage> vintages) {
        WLVintage tmp = null;
        List<WLVintage> compactList = new ArrayList<>();
        // Only adjacent equivalents (same bottle id and year) are dropped, and the first of each
        // run is kept: [A, A, B, A] becomes [A, B, A].
        for (WLVintage vintage : vintages) {
            if (tmp == null) {
                compactList.add(vintage);
            }
            else {
                if (!vintage.isEquivalentTo(tmp)) {
                    compactList.add(vintage);
                }
            }
            tmp = vintage;
        }


        return compactList;
    }

    @Override
    public int compareTo(@NonNull WLVintage o) {
        // Returns 0 when bottle id and year both match, -1 when one differs and -2 when both
        // differ; it never returns a positive value. The other vintage's bottle id must be
        // non-null, because equals is called on it, while TextUtils.equals treats two null years
        // as equal.
        int comparisonScore = 0;
        if (! o.getBottleId().equals(getBottleId())) {
            comparisonScore--;
        }
        if (!TextUtils.equals(o.getBottleYear(), getBottleYear())) {
            comparisonScore--;
        }
        return comparisonScore;
    }

    public boolean isEquivalentTo(WLVintage o) {
        return compareTo(o) == 0;
    }

    public boolean hasFulfillmentMethod() {
        // True when the joined text is non-blank or the array has at least one element.
        return !StringUtils.isBlank(getFulfillmentMethods()) || (getFulfillmentMethodsArray() != null && getFulfillmentMethodsArray().length > 0);
    }

    public boolean checkShippingMethodAvailable(String shippingMethod) {
        // fulfillmentMethods must be non-null here, because Arrays.asList is called on it without
        // the null check the is...Available methods make.
        return Arrays.asList(fulfillmentMethods).contains(shippingMethod);
    }

    public static boolean isInCollection(List<WLVintage> collection, WLVintage vintage) {
        // Membership is by bottle id alone, compared with equals, so year and every other field
        // are ignored.
        List<String> bottleIds = new ArrayList<>();
        for (WLVintage item : collection) {
            bottleIds.add(item.getBottleId());
        }
        return bottleIds.contains(vintage.getBottleId());
    }

    /**
     * A single listed quantity only counts when it is above 0.
     * @return hasOrderableQuantity
     */
    public boolean hasOrderableQuantity() {
        // Two or more listed quantities count whatever their values, and null or empty counts as
        // none; because the array is sorted, a lone 0 means no positive option.
        return getQuantitiesArray() != null && (getQuantitiesArray().length > 1 || (getQuantitiesArray().length == 1 && getQuantitiesArray()[0] > 0));
    }
}
