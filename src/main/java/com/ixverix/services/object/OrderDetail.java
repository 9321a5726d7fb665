/*
 * Builds the order body: shipping contact fields copied from an AppAddress, the items, the
 * amounts, the gift and vintage replacement flags, a fixed payment type and one card. Callers
 * construct it from the address, then fill in the rest through setters before Gson serializes it.
 */
package com.ixverix.services.object;

import com.ixverix.bean.AppAddress;
import com.ixverix.bean.OrderItem;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderDetail {

    /**
     * The amounts are boxed Integers and stay null until their setters run.
     */
    @SerializedName("shipping")
    private Integer shippingAmount;

    @SerializedName("tax")
    private Integer taxAmount;

    @SerializedName("total")
    private Integer totalAmount;

    @SerializedName("discount")
    private Integer discountAmount;

    @SerializedName("items")
    private List<OrderItem> items;

    /**
     * The defaults are payment type "braintree", vintage replacement allowed and not a gift; the
     * two flags have setters, but the payment type does not.
     */
    @SerializedName("payment_type")
    private String paymentType = "braintree";

    /**
     * The card the order is paid with: an OrderCreditCard, or a Google Wallet OrderProxyCard. Gson
     * writes the object's own type, so either goes out as "credit_card".
     */
    @SerializedName("credit_card")
    private Object creditCard;

    @SerializedName("allow_vintage_replacement")
    private boolean allowVintageReplacement = true;

    @SerializedName("gift")
    private boolean isGift = false;

    // Shipping
    @SerializedName("name")
    private String name;

    @SerializedName("street")
    private String street;

    @SerializedName("city")
    private String city;

    @SerializedName("zip")
    private String zip;

    @SerializedName("state")
    private String state;

    @SerializedName("phone_number")
    private String phoneNumber;

    // constructor

    public OrderDetail(AppAddress address) {
        // The name comes from the address's first name string alone, and only the first street
        // line is copied.
        this.name = address.getFirstNameStr();
        this.street = address.getStreetAddress1Str();
        this.city = address.getCityStr();
        this.zip = address.getZipCodeStr();
        this.state = address.getCodeStateStr();
        this.phoneNumber = address.getPhoneNo();
    }

    // Instance methods

    public void setAllowVintageReplacement(boolean allowVintageReplacement) {
        this.allowVintageReplacement = allowVintageReplacement;
    }

    public void setShippingAmount(Integer shippingAmount) {
        this.shippingAmount = shippingAmount;
    }

    public void setTaxAmount(Integer taxAmount) {
        this.taxAmount = taxAmount;
    }

    public void setDiscountAmount(Integer discountAmount) {
        this.discountAmount = discountAmount;
    }

    public void setTotalAmount(Integer totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setGift(boolean isGift) {
        this.isGift = isGift;
    }

    /**
     * setCreditCard and setProxyCard write the same field, so whichever is called last decides
     * which card is sent.
     */
    public void setCreditCard(OrderCreditCard creditCard) {
        this.creditCard = creditCard;
    }

    public void setProxyCard(OrderProxyCard proxyCard) {
        this.creditCard = proxyCard;
    }

    public List<OrderItem> getItems() {
        return items;
    }

    /**
     * The list is stored as given, so later changes to it show up in this order.
     */
    public void setItems(List<OrderItem> items) {
        this.items = items;
    }
}
