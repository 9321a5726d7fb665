/*
 * Builds the body of an order-validation request as a Serializable bean whose JSON names come from
 * the SerializedName annotations. newInstance and assignAttributesFromOrder fill it from a
 * WLOrder, converting types where they differ. The gift flag becomes 1 or 0, a LatLng becomes two
 * coordinate strings, and each cart entry becomes a WLOrderItem. The items list is created on
 * demand and emptied in place by clearItems before each refill, so setItems and setCartEntries
 * replace the items rather than append to them.
 */
package com.ixverix.model;

import com.ixverix.bean.CartEntry;
import com.ixverix.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ValidationOrder implements Serializable {
    /**
     * Taken from the order's own fulfiller id or, when that is blank, from the id of the order's
     * fulfiller object.
     */
    @SerializedName("fulfiller_id") private String fulfillerId;
    /**
     * Money amounts and the discount are kept as the whole numbers WLOrder returns and start at 0.
     */
    @SerializedName("total") private int total = 0;
    @SerializedName("tax") private int tax = 0;
    @SerializedName("shipping") private int shipping = 0;
    @SerializedName("delivery_window_id") private String deliveryWindowId;
    @SerializedName("fulfillment_method") private String fulfillmentMethod;
    @SerializedName("pickup_location_id") private String pickupLocationId;
    /**
     * Starts as true until assignAttributesFromOrder copies the order's value. The setter and
     * getter use a primitive boolean.
     */
    @SerializedName("allow_vintage_replacement") private Boolean allowVintageReplacement = true;
    @SerializedName("braintree_nonce") private String braintreeNonce;
    @SerializedName("payment_type") private String paymentType;
    @SerializedName("phone_number") private String phoneNumber;
    @SerializedName("promo_code") private String promoCode;
    @SerializedName("discount") private int discount = 0;
    /**
     * setGift(boolean) stores 1 or 0, while setGift(int) stores whatever number it is given.
     */
    @SerializedName("gift") private Integer gift = 0;
    /**
     * Address coordinates, which setLocation can also set. latitude and longitude further down
     * hold the user's own position.
     */
    @SerializedName("address_latitude") private String addressLatitude;
    @SerializedName("address_longitude") private String addressLongitude;
    @SerializedName("items") private List<WLOrderItem> items;
    @SerializedName("name") private String name;
    @SerializedName("email") private String email;
    @SerializedName("street1") private String street1;
    @SerializedName("street2") private String street2;
    @SerializedName("city") private String city;
    @SerializedName("state") private String state;
    @SerializedName("zip") private String zip;
    @SerializedName("delivery_tip") private String deliveryTip;
    @SerializedName("latitude") private String latitude;
    @SerializedName("longitude") private String longitude;

    public ValidationOrder() {
    }

    /**
     * Same as creating an empty instance and calling assignAttributesFromOrder on it.
     */
    public static ValidationOrder newInstance(WLOrder order) {
        ValidationOrder mInstance = new ValidationOrder();
        mInstance.assignAttributesFromOrder(order);

        return mInstance;
    }

    /**
     * Fields are written in order, so a later setter wins over an earlier one that touches the
     * same field.
     */
    public void assignAttributesFromOrder(WLOrder order) {
       if (!StringUtils.isBlank(order.getFulfillerId())) {
            setFulfillerId(order.getFulfillerId());
        } else {
            setFulfillerId(order.getFulfiller().getId());
        }
        setTotal(order.getTotal());
        setTax(order.getTax());
        setShipping(order.getShipping());

        setDeliveryWindowId(order.getDeliveryWindowId());
        setFulfillmentMethod(order.getFulfillmentMethod());
        // Copied only when a pickup location exists; otherwise any value already held here stays.
        if(order.getPickupLocation() != null) { setPickupLocationId(order.getPickupLocation().getId()); }
        setAllowVintageReplacement(order.getAllowVintageReplacement());
        setBraintreeNonce(order.getBraintreeNonce());
        setPaymentType(order.getPaymentType());
        setGift(order.isAGift());
        setDiscount(order.getDiscount());
        setPromoCode(order.getPromoCode());

        // setLocation and setAddressLatitude/Longitude below write the same two fields.
        setLocation(order.getLatLng());
        setCartEntries(order.getItems());

        setName(order.getName());
        setEmail(order.getEmail());
        setStreet1(order.getStreet1());
        setStreet2(order.getStreet2());
        // The user's position comes from getUserLatitude/getUserLongitude, separate from the
        // address coordinates.
        setLatitude(order.getUserLatitude());
        setLongitude(order.getUserLongitude());
        // These run after setLocation, so the order's latitude and longitude strings replace what
        // the LatLng supplied, even when they are null.
        setAddressLatitude(order.getLatitude());
        setAddressLongitude(order.getLongitude());
        setCity(order.getCity());
        setState(order.getState());
        setPhoneNumber(order.getPhone_number());
        setZip(order.getZip());

        setDeliveryTip(order.getDeliveryTip());

    }

    public void setZip(String zip) { this.zip = zip; }
    public String getZip() { return this.zip; }

    public void setTotal(int total) { this.total = total; }
    public int getTotal() { return this.total; }

    public void setTax(int tax) { this.tax = tax; }
    public int getTax(){ return this.tax; }

    public void setShipping(int shipping) { this.shipping = shipping; }
    public int getShipping(){ return this.shipping; }

    public void setDeliveryWindowId(String deliveryWindowId) { this.deliveryWindowId = deliveryWindowId; }
    public String getDeliveryWindowId() { return this.deliveryWindowId; }

    public void setFulfillmentMethod(String fulfillmentMethod) { this.fulfillmentMethod = fulfillmentMethod; }
    public String getFulfillmentMethod() { return this.fulfillmentMethod; }

    public void setAllowVintageReplacement(boolean allowVintageReplacement) { this.allowVintageReplacement = allowVintageReplacement; }
    public boolean getAllowVintageReplacement() { return  this.allowVintageReplacement; }

    public void setBraintreeNonce(String  braintreeNonce) { this.braintreeNonce = braintreeNonce; }
    public String getBraintreeNonce() { return  this.braintreeNonce; }

    public void setDiscount(int discount) { this.discount = discount; }
    public int getDiscount(){ return this.discount; }

    public void setAddressLatitude(String  addressLatitude) { this.addressLatitude = addressLatitude; }
    public String getAddressLatitude() { return  this.addressLatitude; }

    public void setName(String name) { this.name = name; }
    public String getName() { return  name; }

    public void setCity(String city) { this.city = city; }
    public String getCity() { return  city; }

    public void setState(String state) { this.state = state; }
    public String getState() { return  state; }

    public void setFulfillerId(String fulfillerId) { this.fulfillerId = fulfillerId; }
    public String getFulfillerId(){ return this.fulfillerId; }

    public void setPaymentType(String paymentType) { this.paymentType = paymentType; }
    public String getPaymentType() { return this.paymentType; }

    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    public String getPhoneNumber() { return this.phoneNumber; }

    public void setAddressLongitude(String addressLongitude) { this.addressLongitude = addressLongitude; }
    public String getAddressLongitude() { return this.addressLongitude; }

    public void setPromoCode(String promoCode) { this.promoCode = promoCode; }
    public String getPromoCode() { return this.promoCode; }

    public void setEmail(String email) { this.email = email; }
    public String getEmail() { return this.email; }

    public void setStreet1(String street1) { this.street1 = street1; }
    public String getStreet1(){ return this.street1; }

    public void setStreet2(String street2) { this.street2 = street2; }
    public String getStreet2(){ return this.street2; }

    public void setGift(int gift) { this.gift = gift; }
    public int getGift(){ return this.gift; }
    /**
     * The given elements are copied into this object's own list; the caller's list itself is not
     * kept.
     */
    public void setItems(List<WLOrderItem> items) {
        this.clearItems();
        this.items.addAll(items);
    }
    /**
     * Each CartEntry goes through WLOrderItem.newInstance, keeping cart order; a null list leaves
     * items empty.
     */
    public void setCartEntries(List<CartEntry> cartEntryList) {
        this.clearItems();
        if(cartEntryList != null) {
            for (int i = 0; i < cartEntryList.size(); i++) {
                CartEntry cartItem = cartEntryList.get(i);
                WLOrderItem item = WLOrderItem.newInstance(cartItem);
                items.add(item);
            }
        }
    }

    public List<WLOrderItem> getItems() {
       // When there are no items, a new empty list is returned, so adding to it does not change
       // this order. Otherwise the held list itself is returned.
       return isNoItems() ? new ArrayList<WLOrderItem>() : items;
    }

    public void clearItems() {
        // items stays null until the first clear or set, so it is created here before use.
        if (items == null) {
            items = new ArrayList<>();
        }
        this.items.clear();
    }

    /**
     * True for both a null list and an empty one, so callers need no separate null check.
     */
    public boolean isNoItems() {
        return (this.items == null) || (this.items != null && this.items.isEmpty());
    }

    public void setGift(boolean isForAGift) {
        this.gift = (isForAGift) ? 1 : 0;
    }

    public void setLocation(String addressLatitude, String addressLongitude) {
        this.addressLatitude = addressLatitude;
        this.addressLongitude = addressLongitude;
    }

    public void setLocation(LatLng latlng) {
        if (latlng != null) {
            // Example: a LatLng of 40.5, -73.25 becomes the strings "40.5" and "-73.25"; a null
            // LatLng leaves both address fields unchanged.
            final String[] location = {String.valueOf(latlng.latitude), String.valueOf(latlng.longitude)};
            this.setLocation(location[0], location[1]);
        }
    }

    public void setDeliveryTip(String deliveryTip) { this.deliveryTip = deliveryTip; }
    public String getDeliveryTip() { return this.deliveryTip; }

    public String getPickupLocationId() { return pickupLocationId; }
    public void setPickupLocationId(String pickupLocationId) { this.pickupLocationId = pickupLocationId; }

    public String getLatitude() { return latitude; }
    public void setLatitude(String latitude) { this.latitude = latitude; }

    public String getLongitude() { return longitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
}
