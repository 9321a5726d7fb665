/*
 * Gson fills an Order from one entry of the order list, including the nested Fulfiller pickup
 * location and the OrderItem list, and the screens read it through getters and a few display
 * helpers. The helpers turn raw text into what is shown: getFormattedCreatedAt rewrites the
 * timestamp, getDisplayTotal and getDisplayDiscount pass the cent strings through displayPrice to
 * CurrencyUtils, and isSuccessfullyPurchased compares result with WLOrder.AUTHORIZED_RESULT. None
 * of them changes a field, so calls can come in any order.
 */
package com.ixverix.bean;

import android.text.format.DateFormat;

import com.ixverix.model.WLOrder;
import com.ixverix.utilities.CurrencyUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A past order from the order history. Amounts are whole cents as text, e.g. "1999". The JSON
 * keys are those of the order list; toString gives the same JSON back, which is how the order
 * table stores it.
 */
public class Order {

    @SerializedName("order_id")
    private String order_id;
    @SerializedName("created_at")
    private String created_at;
    @SerializedName("status")
    private String status;
    @SerializedName("status_description")
    private String statusDescription;
    @SerializedName("result")
    private String result;
    @SerializedName("name")
    private String name;
    @SerializedName("street1")
    private String street1;
    @SerializedName("street2")
    private String street2;
    @SerializedName("city")
    private String city;
    @SerializedName("state")
    private String state;
    @SerializedName("zip")
    private String zip;
    @SerializedName("sub_total")
    private String sub_total;
    @SerializedName("tax")
    private String tax;
    @SerializedName("shipping")
    private String shipping;
    @SerializedName("discount")
    private String discount;
    @SerializedName("total")
    private String total;
    @SerializedName("promo_code")
    private String promo_code;
    @SerializedName("pickup_location")
    private Fulfiller pickupLocation;
    @SerializedName("items")
    private ArrayList<OrderItem> orderItems;

    /**
     * True when the payment went through, i.e. the result is "authorized" in any case.
     */
    public boolean isSuccessfullyPurchased() {
        // The null check comes first, so an order whose JSON has no result counts as not purchased
        // instead of throwing.
        return result != null && result.equalsIgnoreCase(WLOrder.AUTHORIZED_RESULT);
    }

    /**
     * created_at ("yyyy-MM-ddTHH:mm:ss") as e.g. "March 05, 2018"; "" when it does not parse.
     */
    public String getFormattedCreatedAt() {
        String dateValue = "";
        // Locale.US keeps parsing the same on every device locale, and a new instance on each call
        // shares no formatter state between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH:mm:ss", Locale.US);
        try {
            // parse reads only as much of the text as the pattern needs, so "2018-03-05T14:30:00Z"
            // still parses and the "Z" is ignored; a null or non-matching value throws and is
            // caught below.
            Date date = sdf.parse(created_at);
            // Only the date is kept, and the two-digit day means the 5th shows as "05", not "5".
            dateValue = String.valueOf(DateFormat.format("MMMM dd, yyyy", date));
        } catch (Exception e) {
            // The failure is only logged, and the caller gets the empty string set above.
            e.printStackTrace();
        }
        return dateValue;
    }

    public String getDisplayTotal() {
        // A missing or malformed total shows as the currency string for 0, not as an error.
        return displayPrice(total);
    }

    public String getDisplayDiscount() {
        // The minus sign is always added, so "500" gives "-$5.00", and a missing discount gives a
        // minus sign before the zero amount.
        return String.format("-%s", displayPrice(discount));
    }

    /**
     * Cents as text to a currency string: "1999" gives "$19.99". Blank or non-numeric text counts
     * as 0.
     */
    private static String displayPrice(String cents) {
        // Starting at 0 is what makes every parse failure fall back to a zero amount.
        int value = 0;
        try {
            // trim lets " 1999 " parse. A null value throws here and is caught. Decimal text such
            // as "19.99" and values outside the int range also fail, so all of these become 0.
            value = Integer.parseInt(cents.trim());
        } catch (Exception e) {
            // null, blank or not a whole number
        }
        return CurrencyUtils.toCurrency(value);
    }

    @Override
    public String toString() {
        // A new Gson uses the SerializedName keys, so the output matches the order list's keys; by
        // default Gson drops null fields, so absent values stay absent.
        return new Gson().toJson(this);
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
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

    public String getSub_total() {
        return sub_total;
    }

    public void setSub_total(String sub_total) {
        this.sub_total = sub_total;
    }

    public String getTax() {
        return tax;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    public String getShipping() {
        return shipping;
    }

    public void setShipping(String shipping) {
        this.shipping = shipping;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getPromo_code() {
        return promo_code;
    }

    public void setPromo_code(String promo_code) {
        this.promo_code = promo_code;
    }

    public Fulfiller getPickupLocation() {
        return pickupLocation;
    }

    public ArrayList<OrderItem> getOrderItems() {
        return orderItems;
    }

    /**
     * The list itself is stored, not a copy, so later changes the caller makes to it show up in
     * this order.
     */
    public void setOrderItems(ArrayList<OrderItem> orderItems) {
        this.orderItems = orderItems;
    }
}
