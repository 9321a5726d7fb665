/*
 * Carries the price details for one bottle as mapped by Gson. Two extra fields, priceFetchKey and
 * stateCode, have no @SerializedName and would be read under their own names. Two PriceBeans are
 * equal and hash alike whenever their bottle ids match, regardless of state or price, so a
 * hash-based collection keeps one entry per bottle.
 */
package com.ixverix.bean;

import com.google.gson.annotations.SerializedName;

public class PriceBean {

    public String getPromotionalImage() {
        return promotionalImage;
    }

    public void setPromotionalImage(String promotionalImage) {
        this.promotionalImage = promotionalImage;
    }

    public String getPromotionalText() {
        return promotionalText;
    }

    public void setPromotionalText(String promotionalText) {
        this.promotionalText = promotionalText;
    }

    public String getQuantities() {
        return quantities;
    }

    public void setQuantities(String quantities) {
        this.quantities = quantities;
    }

    public String getBottleId() {
        return bottleId;
    }

    public void setBottleId(String bottleID) {
        this.bottleId = bottleID;
    }

    public String getAvgRetailPrice() {
        return avgRetailPrice;
    }

    public void setAvgRetailPrice(String avgRetailPrice) {
        this.avgRetailPrice = avgRetailPrice;
    }

    public String getIxverixRetailPrice() {
        return ixverixRetailPrice;
    }

    public void setIxverixRetailPrice(String retailPrice) {
        this.ixverixRetailPrice = retailPrice;
    }

    public String getShippingSpeed() {
        return shippingSpeed;
    }

    public void setShippingSpeed(String shippingState) {
        this.shippingSpeed = shippingState;
    }

    public String getPriceFetchKey() {
        return priceFetchKey;
    }

    public void setPriceFetchKey(String priceFetchKey) {
        this.priceFetchKey = priceFetchKey;
    }

    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    public String getStateCode() {
        return stateCode;
    }

    /**
     * Returns the array read from the JSON key quantities. It is distinct from getQuantities,
     * which returns the realquantities string.
     */
    public String[] getQuantitiesArray() {
        return quantitiesArray;
    }

    @SerializedName("promotional_image")
	private String promotionalImage;

    @SerializedName("promotional_text")
    private String promotionalText;

    /**
     * The JSON key realquantities fills this string, while the key quantities fills the array
     * below, so the getter names follow the fields, not the keys.
     */
    @SerializedName("realquantities")
    private String quantities;

    @SerializedName("quantities")
    private String [] quantitiesArray;

    @SerializedName("bottle_id")
    private String bottleId;

    @SerializedName("average_retail_price")
    private String avgRetailPrice;

    @SerializedName("ixverix_retail_price")
    private String ixverixRetailPrice;

    @SerializedName("shipping_speed")
    private String shippingSpeed;

    private String priceFetchKey;

    private String stateCode;

    /**
     * Prints the bottle id and state code separated by a space, such as "123 CA".
     */
    @Override
    public String toString() {
        return bottleId+" "+stateCode;
    }



    /**
     * Requires a non-null bottleId. It agrees with equals, which also compares only bottleId.
     */
    @Override
    public int hashCode() {
        return bottleId.hashCode();
    }

    /**
     * Needs a non-null bottleId and a PriceBean argument. Any other type throws
     * ClassCastException, and a null argument throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        return bottleId.equals(((PriceBean)o).getBottleId());
    }
}
