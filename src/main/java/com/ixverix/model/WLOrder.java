/*
 * A checkout order model that Gson reads and writes through the @SerializedName keys and that Java
 * serialization can also carry, while transient fields hold client-only payment and contact state.
 * Address setters copy an AppAddress into the flat name, street, city, state, zip and coordinate
 * fields, geocoding when the address has no coordinates. Credit card and nonce setters keep
 * braintreeNonce and isUseGooglePay in step. The estimate accessors tag each OrderEstimate with
 * its fulfillment method and fall back to display defaults. The server's result string is read by
 * isAuthorized, isInProcess and isDeclined, and the int money fields are shown as hundredths.
 */
package com.ixverix.model;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;

import com.braintreepayments.api.models.AndroidPayCardNonce;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.ixverix.bean.AppAddress;
import com.ixverix.bean.CartEntry;
import com.ixverix.bean.CreditCard;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.UserBean;
import com.ixverix.services.object.OrderAmount;
import com.ixverix.services.object.OrderDeliveryTipOption;
import com.ixverix.services.object.OrderDeliveryWindow;
import com.ixverix.services.object.OrderEstimate;
import com.ixverix.tnb.R;
import com.ixverix.utilities.CurrencyUtils;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WLMapUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.android.gms.identity.intents.model.UserAddress;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Unknown JSON properties are skipped when Jackson reads this class; Gson ignores unknown keys on
 * its own.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WLOrder implements Serializable {
    public static final String KEY = "wl_order";

    /**
     * Values compared case-insensitively against the result field by isAuthorized, isInProcess and
     * isDeclined.
     */
    public static final String AUTHORIZED_RESULT = "authorized";
    public static final String IN_PROCESS_RESULT = "in_process";
    public static final String DECLINED_RESULT= "declined";

    @SerializedName("order_id")
    private String order_id;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("name")
    private String name;
    @SerializedName("email")
    private String email;
    @SerializedName("phone_number")
    private String phone_number;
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
    @SerializedName("promo_code")
    private String promoCode;
    @SerializedName("latitude")
    private String latitude;
    @SerializedName("longitude")
    private String longitude;
    /**
     * Money fields hold hundredths of a currency unit: getDisplayTotal and getStrTotal divide by
     * 100, so 1599 is shown as 15.99.
     */
    @SerializedName("total")
    private int total = 0;
    @SerializedName("tax")
    private int tax = 0;
    @SerializedName("shipping")
    private int shipping = 0;
    /**
     * Boxed and defaulting to true; getAllowVintageReplacement unboxes it, so it must not become
     * null.
     */
    @SerializedName("allow_vintage_replacement")
    private Boolean allowVintageReplacement = true;
    @SerializedName("discount")
    private int discount = 0;
    /**
     * Boxed but unboxed by getGift and isAGift, so a null passed to setGift makes those calls
     * throw.
     */
    @SerializedName("gift")
    private Integer gift=0;
    @SerializedName("gift_message")
    private String giftMessage;
    @SerializedName("gift_recipient")
    private String giftRecipient;

    @SerializedName("pending_update")
    private boolean pendingUpdate;
    @SerializedName("braintree_nonce")
    private String braintreeNonce;
    @SerializedName("shipping_address")
    private AppAddress shippingAddress;
    /**
     * Transient fields are skipped by both Java serialization and Gson, so the card, contact info,
     * nonce objects, user coordinates and useDefault never leave the device with the order.
     */
    private transient CreditCard creditCard;
    private transient WLContactInfo contactInfo;
    @SerializedName("payment_type")
    private String paymentType;
    @SerializedName("items")
    private List<CartEntry> items;

    /** Order status. **/
    @SerializedName("status")
    private String status;

    /** Order status description. */
    @SerializedName("status_description")
    private String statusDescription;

    @SerializedName("status_short_description")
    private String statusShortDescription;

    /** Order fulfillment option. It could be : 'shipping', 'delivery', 'pickup'. **/
    @SerializedName("fulfillment_method")
    private String fulfillmentMethod;

    /** Order fulfiller. **/
    @SerializedName("fulfiller_id")
    private String fulfillerId;

    @SerializedName("sub_total")
    private int subTotal = 0;

    private Fulfiller fulfiller;
    private List<CartEntry> cartEntries;

    /** Order amounts detail. **/
    @SerializedName("amounts")
    public List<OrderAmount> amounts;

    /** Order shipping estimate. **/
    @SerializedName("shipping_estimate")
    private OrderEstimate shippingEstimate;

    /** Order delivery estimate. **/
    @SerializedName("delivery_estimate")
    private OrderEstimate deliveryEstimate;

    /** Order pickup estimate. **/
    @SerializedName("pickup_estimate")
    private OrderEstimate pickupEstimate;

    /** Pickup location **/
    @SerializedName("pickup_location")
    private Fulfiller pickupLocation;

    /** Order delivery windows. **/
    @SerializedName("delivery_windows")
    private List<OrderDeliveryWindow> deliveryWindows;

    /** Selected delivery window. **/
    @SerializedName("delivery_window_id")
    private String deliveryWindowId;

    /** Order fulfillment allow methods. **/
    @SerializedName("allowed_fulfillment_methods")
    private List<String> allowedFulfillmentMethods;

    /** Order delivery tips options for presentation. **/
    @SerializedName("delivery_tip_options")
    private List<OrderDeliveryTipOption> deliveryTipOptions;

    /** Order delivery tip. **/
    @SerializedName("delivery_tip")
    private String deliveryTip;

    @SerializedName("default_delivery_tip_amount")
    private String defaultDeliveryTipAmount;

    /**
     * Cache fields behind the estimate getters below; when the matching OrderEstimate is present,
     * the getters overwrite these values from it.
     */
    private String shippingCostEstimate;
    private String shippingTimeEstimate;
    private String deliveryCostEstimate;
    private String deliveryTimeEstimate;
    private String pickupCostEstimate;
    private String pickupTimeEstimate;
    /**
     * True when payment goes through Google Pay; kept in step by both setCreditCard overloads,
     * setAndroidPayPayment and invalidateGooglePay.
     */
    private boolean isUseGooglePay;

    @SerializedName("pickup_location_required")
    private boolean pickupLocationRequired;

    @SerializedName("result")
    private String result;
    @SerializedName("payment_error_message")
    private String paymentErrorMessage;

    private transient PaymentMethodNonce paymentMethodNonce;
    private transient AndroidPayCardNonce androidPayCardNonce;

    private transient  String userLatitude;
    private transient  String userLongitude;
    /**
     * Only a cache: getDeliveryAllowed overwrites it from deliveryEstimate when one exists, and
     * otherwise returns false without reading it.
     */
    private                 boolean deliveryAllowed = false;
    private                 String deliveryErrorMessage;

    @SerializedName("for_pickup")
    private boolean forPickup;

    private transient boolean useDefault = true;

    public WLOrder() {
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public AppAddress getShippingAddress() {
        return shippingAddress;
    }


    /**
     * Builds "street1, city - zip" from the shipping address, or returns an empty string when no
     * address is set.
     */
    public String getFormattedShippingAddress() {
        String address = "";

        if (this.shippingAddress != null) {
            address = this.shippingAddress.getStreetAddress1Str() + ", "
                    + this.shippingAddress.getCityStr() + " - " + this.shippingAddress.getZipCodeStr();
        }

        return address;
    }

    /**
     * Setting null clears the flat street1, phone, email, city, state and zip fields; name,
     * street2 and coordinates keep their old values.
     */
    public void setShippingAddress(AppAddress shipping_address) {
        this.shippingAddress = shipping_address;

        if (shippingAddress == null) {
            clearShippingAddress();
        }
        else {
            setupAttributesFromShippingAddress();
        }
    }

    /**
     * Copies the address into the flat fields that Gson sends. Name and phone are only replaced
     * when the address has non-blank values, so values from setUser or contact info survive.
     * Street, email, city, state and zip are always overwritten, even with null.
     */
    public void setupAttributesFromShippingAddress() {
        if (shippingAddress != null) {
            if (!StringUtils.isBlank(shippingAddress.getFirstNameStr())) {
                this.setName(shippingAddress.getFirstNameStr());
            }
            this.setStreet1(shippingAddress.getStreetAddress1Str());
            this.setStreet2(shippingAddress.getStreetAddress2Str());

            // Coordinates are copied only when both are present, so a half-filled address never
            // leaves latitude and longitude out of step.
            if (shippingAddress.getLatitude() != null && shippingAddress.getLongitude() != null) {
                this.setLatitude(shippingAddress.getLatitude().toString());
                this.setLongitude(shippingAddress.getLongitude().toString());
            }

            if (!StringUtils.isBlank(shippingAddress.getPhoneNo())) {
                this.setPhone_number(shippingAddress.getPhoneNo());
            }

            this.setEmail(shippingAddress.getEmailId());
            this.setCity(shippingAddress.getCityStr());
            this.setState(shippingAddress.getCodeStateStr());
            this.setZip(shippingAddress.getZipCodeStr());
        }
    }

    /**
     * Leaves name, street2 and the coordinates untouched; callers that need a fresh location call
     * setLocation separately.
     */
    public void clearShippingAddress() {
        this.setStreet1(null);
        this.setPhone_number(null);
        this.setEmail(null);
        this.setCity(null);
        this.setState(null);
        this.setZip(null);
    }

    /**
     * Turns the wallet address on a Google Pay nonce into the order's shipping address and hands
     * it to the Context overload for geocoding. If the nonce has neither a shipping nor a billing
     * address, the previous address is applied again, and with no previous address nothing
     * changes.
     */
    public void setShippingAddress(AndroidPayCardNonce androidPayNonce, Context context) {
        final AppAddress prevShipAddress = getShippingAddress();
        UserAddress cardShipAddress = androidPayNonce.getShippingAddress();

        // Shipping address is preferred; the billing address is the fallback.
        if (cardShipAddress == null) {
            cardShipAddress = androidPayNonce.getBillingAddress();
        }

        if (cardShipAddress != null) {
            final AppAddress newShipAddress = new AppAddress();
            newShipAddress.setFirstNameStr(cardShipAddress.getName());
            newShipAddress.setStreetAddress1Str(cardShipAddress.getAddress1());
            newShipAddress.setZipCodeStr(cardShipAddress.getPostalCode());
            newShipAddress.setCountryStr(cardShipAddress.getCountryCode());
            newShipAddress.setPhoneNo(cardShipAddress.getPhoneNumber());
            newShipAddress.setEmailId(cardShipAddress.getEmailAddress());
            newShipAddress.setCityStr(cardShipAddress.getLocality());
            newShipAddress.setCodeStateStr(cardShipAddress.getAdministrativeArea());

            // The new AppAddress carries no coordinates, so the Context overload always geocodes
            // it.
            setShippingAddress(newShipAddress, context);
        }
        else if (prevShipAddress != null) {
            setShippingAddress(prevShipAddress, context);
        }
    }

    /**
     * Applies the address, then fills the coordinates by geocoding street1, city and zip through
     * WLMapUtils.getLatLong on the calling thread, passing null in the fourth argument. Geocoding
     * is skipped when the address already has both coordinates.
     */
    public void setShippingAddress(AppAddress shipAddress, Context context) {

        this.setShippingAddress(shipAddress);

        if (shipAddress != null &&
                (shipAddress.getLatitude() == null
                 || shipAddress.getLongitude() == null)) {
            LatLng pos = WLMapUtils.getLatLong(context, shipAddress.getStreetAddress1Str(),
                    shipAddress.getCityStr(), null, shipAddress.getZipCodeStr());

            Utils.log("/// pos = " + pos);

            // A null position from the geocoder resets latitude and longitude to empty strings, so
            // hasLatLng turns false rather than keeping coordinates of an older address.
            setLocation(pos);
        }
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean getPendingUpdate() {
        return this.pendingUpdate;
    }

    public void setPendingUpdate(boolean pending_update) {
        this.pendingUpdate = pending_update;
    }

    public int getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(int subTotal) {
        this.subTotal = subTotal;
    }

    public int getTax() {
        return tax;
    }

    public void setTax(int tax) {
        this.tax = tax;
    }

    public int getShipping() {
        return shipping;
    }

    public void setShipping(int shipping) {
        this.shipping = shipping;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Never returns null: a missing method reads as "", so callers can compare without a null
     * check.
     */
    public String getFulfillmentMethod() {
        return fulfillmentMethod == null ? "" : fulfillmentMethod;
    }

    public void setFulfillmentMethod(String fulfillment_method) {
        this.fulfillmentMethod = fulfillment_method;
    }

    public boolean getIsUseGooglePay() {
        return isUseGooglePay;
    }

    public void setIsUseGooglePay(boolean isUseGooglePay) {
        this.isUseGooglePay = isUseGooglePay;
    }

    public String getDeliveryCostEstimate() {
        return this.deliveryEstimate != null ? this.deliveryEstimate.getCost() : "";
    }

    public String getDeliveryTimeEstimate() {
        return this.deliveryEstimate != null ? this.deliveryEstimate.getTime() : "";
    }

    /**
     * Reads the allowed flag from deliveryEstimate each time and caches it in deliveryAllowed;
     * with no estimate the answer is false.
     */
    public boolean getDeliveryAllowed() {
        if (this.deliveryEstimate != null) {
            this.deliveryAllowed = deliveryEstimate.getAllowed();
            return this.deliveryAllowed;
        }

        return false;
    }

    public void setDeliveryAllowed(boolean deliveryAllowed) {
        this.deliveryAllowed = deliveryAllowed;
    }

    /**
     * The estimate's error, when an estimate exists, replaces the cached message; a null result
     * becomes "", so callers always get a non-null string.
     */
    public String getDeliveryErrorMessage() {
        if (this.deliveryEstimate != null) {
            this.deliveryErrorMessage = this.deliveryEstimate.getError();
        }

        if (this.deliveryErrorMessage == null) {
            this.deliveryErrorMessage = "";
        }

        return this.deliveryErrorMessage;
    }

    public void setDeliveryErrorMessage(String deliveryErrorMessage) {
        this.deliveryErrorMessage = deliveryErrorMessage;
    }

    public String getShippingCostEstimate() {
        return this.shippingEstimate != null ? this.shippingEstimate.getCost() : "";
    }

    /**
     * Parses the shipping cost text into a float. "$5.99" splits on the dollar sign into "" and
     * "5.99" and yields 5.99; "5.99" with no sign yields 5.99; an empty estimate yields 0. Any
     * other text must still parse as a float or Float.valueOf throws NumberFormatException.
     */
    public float getFloatShippingCostEstimate() {
        float price = 0;
        String temp = getShippingCostEstimate();
        if (temp.length() > 0) {
            String[] arrTemp = temp.split("\\$");
            if (arrTemp.length > 1) {
                price = Float.valueOf(arrTemp[1]);
            }
            else {
                price = Float.valueOf(arrTemp[0]);
            }
        }

        return price;
    }
    
    public void setShippingCostEstimate(String shippingCostEstimate) {
        this.shippingCostEstimate = shippingCostEstimate;
    }

    /**
     * The estimate's time overrides the cache whenever an estimate exists, so
     * setShippingTimeEstimate only shows while shippingEstimate is null; blank or null text falls
     * back to "0".
     */
    public String getShippingTimeEstimate() {
        if (shippingEstimate != null) {
            shippingTimeEstimate = shippingEstimate.getTime();
        }

        if (shippingTimeEstimate == null || shippingTimeEstimate.isEmpty()) {
            shippingTimeEstimate = "0";
        }

        return shippingTimeEstimate;
    }

    public void setShippingTimeEstimate(String shippingTimeEstimate) {
        this.shippingTimeEstimate = shippingTimeEstimate;
    }

    /**
     * Blank time falls back to the label_available string resource, or to "" when no Context is
     * given, so the result is never null.
     */
    public String getPickupTimeEstimate(Context context) {
        if (pickupEstimate != null) {
            pickupTimeEstimate = pickupEstimate.getTime();
        }

        if (pickupTimeEstimate == null || pickupTimeEstimate.isEmpty()) {
            pickupTimeEstimate = context != null ? context.getString(R.string.label_available) : "";
        }

        return pickupTimeEstimate;
    }

    /**
     * A pickup with no cost text is reported as the literal "FREE".
     */
    public String getPickupCostEstimate() {
        if (pickupEstimate != null) {
            pickupCostEstimate = pickupEstimate.getCost();
        }

        if (pickupCostEstimate == null || pickupCostEstimate.isEmpty()) {
            pickupCostEstimate = "FREE";
        }

        return pickupCostEstimate;
    }

    public Fulfiller getFulfiller() {
        return fulfiller;
    }

    /**
     * The fulfiller must be non-null, since its id is copied into fulfillerId, the field Gson
     * sends as fulfiller_id.
     */
    public void setFulfiller(Fulfiller fulfiller) {
        this.fulfiller = fulfiller;
        setFulfillerId(this.fulfiller.getId());
    }

    public List<CartEntry> getCartEntries() {
        return cartEntries;
    }

    /**
     * Reads createdAt as local time in yyyy-MM-dd'T'HH:mm:ss, where any trailing text after the
     * seconds is ignored by DateFormat.parse, and renders it as full month name, two-digit day and
     * year. Any exception, such as null or unparsable text, is printed and leaves "".
     */
    public String getFormattedCreatedAt() {
        String dateValue = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH:mm:ss", Locale.US);
        try {
            Date date = sdf.parse(createdAt);
            dateValue = String.valueOf(DateFormat.format("MMMM dd, yyyy", date));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateValue;
    }

    public boolean getAllowVintageReplacement() {
        return allowVintageReplacement;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setFulfillerId(String fulfillerId) {
        this.fulfillerId = fulfillerId;
    }

    public void setGift(Integer gift) {
        this.gift = gift;
    }

    public int getGift() {
        return gift;
    }

    public void setGiftMessage(String giftMessage) {
        this.giftMessage = giftMessage;
    }

    public String getGiftMessage() {
        return giftMessage;
    }

    public void setGiftRecipient(String giftRecipient) {
        this.giftRecipient = giftRecipient;
    }

    public String getGiftRecipient() {
        return giftRecipient;
    }

    /**
     * Copies the entries into the order's own list rather than keeping the caller's list; the
     * argument must be non-null because addAll is called on it.
     */
    public void setItems(List<CartEntry> items) {
        clearItems();
        this.items.addAll(items);
    }

    public List<CartEntry> getItems() {
        return items;
    }
    
    public int getItemsCount() {
        return items == null ? 0 : items.size();
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setPaymentType(final String paymentType) {
        this.paymentType = paymentType;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getZip() {
        return zip;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public String getStreet1() {
        return street1;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public String getStreet2() {
        return street2;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setAmounts(List<OrderAmount> amounts) {
        this.amounts = amounts;
    }

    /**
     * Estimates are tagged with their method on both set and get, because Gson fills the field
     * directly without calling this setter; each getter re-applies the tag.
     */
    public void setShippingEstimate(OrderEstimate shippingEstimate) {
        if (shippingEstimate != null) {
            shippingEstimate.setFulfillmentMethod("shipping");
        }

        this.shippingEstimate = shippingEstimate;
    }

    public OrderEstimate getShippingEstimate() {
        if (this.shippingEstimate != null) {
            this.shippingEstimate.setFulfillmentMethod("shipping");
        }

        return this.shippingEstimate;
    }

    public void setDeliveryEstimate(OrderEstimate deliveryEstimate) {
        if (deliveryEstimate != null) {
            deliveryEstimate.setFulfillmentMethod("delivery");
        }

        this.deliveryEstimate = deliveryEstimate;
    }

    public OrderEstimate getDeliveryEstimate() {
        if (this.deliveryEstimate != null) {
            this.deliveryEstimate.setFulfillmentMethod("delivery");
        }

        return this.deliveryEstimate;
    }

    public void setPickupEstimate(OrderEstimate pickupEstimate) {
        if (pickupEstimate != null) {
            pickupEstimate.setFulfillmentMethod("pickup");
        }

        this.pickupEstimate = pickupEstimate;
    }

    public OrderEstimate getPickupEstimate() {
        if (this.pickupEstimate != null) {
            this.pickupEstimate.setFulfillmentMethod("pickup");
        }

        return this.pickupEstimate;
    }

    public void setDeliveryWindows(List<OrderDeliveryWindow> deliveryWindows) {
        this.deliveryWindows = deliveryWindows;
    }

    public List<OrderDeliveryWindow> getDeliveryWindows() {
        return this.deliveryWindows;
    }

    public void setDeliveryWindowId(String deliveryWindowId) {
        this.deliveryWindowId = deliveryWindowId;
    }

    public String getDeliveryWindowId() {
        return this.deliveryWindowId;
    }

    /**
     * A null card turns Google Pay off and drops the nonce. Otherwise the Google Pay flag follows
     * the card type, and the nonce is only replaced when the card carries a non-blank one, so an
     * earlier nonce stays in place for a card without its own.
     */
    public void setCreditCard(CreditCard creditCard) {
        this.creditCard = creditCard;
        
        if (creditCard == null) {
            setIsUseGooglePay(false);
            setBraintreeNonce(null);
        } else {
            setIsUseGooglePay(creditCard.isAndroidPayCard());
            
            if (!StringUtils.isBlank(creditCard.getPaymentNonce())) {
                setBraintreeNonce(creditCard.getPaymentNonce());
            }
        }
    }

    public CreditCard getCreditCard() {
        return this.creditCard;
    }

    /**
     * Builds a card from a Google Pay nonce with card source "android_pay", keeps the nonce string
     * for checkout and marks the order as a Google Pay order. A null nonce changes nothing.
     */
    public void setCreditCard(GooglePaymentCardNonce card) {
        if (card != null) {
            // Unlike the wallet address method, the billing address comes first here and the
            // shipping address is the fallback.
            UserAddress billAddress = card.getBillingAddress();
            if (billAddress == null)
                billAddress = card.getShippingAddress();

            creditCard = new CreditCard();
            creditCard.setCard_source("android_pay");
            creditCard.setLastFourDigit(card.getLastTwo());
            creditCard.setAndroidPayCardSource(card.getCardType());
            if (billAddress != null) {
                creditCard.setBillAddress(AppAddress.newInstance(billAddress));
            }

            setBraintreeNonce(card.getNonce());
            setIsUseGooglePay(true);
        }
    }

    public void setBraintreeNonce(String nonce) {
        braintreeNonce = nonce;
    }

    public String getBraintreeNonce() {
        return braintreeNonce;
    }

    /**
     * The nonce must be non-null because its string is read at once; an AndroidPayCardNonce is
     * also kept in its own typed field.
     */
    public void setPaymentMethodNonce(PaymentMethodNonce pmNonce) {
        paymentMethodNonce = pmNonce;

        setBraintreeNonce(paymentMethodNonce.getNonce());

        if (pmNonce instanceof AndroidPayCardNonce) {
            Utils.log("#card setting Android Pay card");
            setAndroidPayCardNonce((AndroidPayCardNonce) paymentMethodNonce);
        }
    }

    private void setAndroidPayCardNonce(AndroidPayCardNonce pmNonce) {
        androidPayCardNonce = pmNonce;
    }

    public String getDisplayTotal() {
        return displayPrice(getTotal());
    }

    /**
     * Converts hundredths to units before formatting: 1599 becomes 15.99f, which
     * CurrencyUtils.toCurrency formats.
     */
    private String displayPrice(int price) {
        float fPrice = (float)price / 100f;
        return displayPrice(fPrice);
    }

    private String displayPrice(float price) {
        return CurrencyUtils.toCurrency(price);
    }

    public boolean useAndroidPay() {
        return getIsUseGooglePay();
    }

    /**
     * Switches the order to Google Pay through Braintree, retagging any existing card as an
     * "android_pay" source.
     */
    public void setAndroidPayPayment() {
        setIsUseGooglePay(true);
        setPaymentType("braintree");

        if (getCreditCard() != null) {
            getCreditCard().setCard_source("android_pay");
        }
    }

    /**
     * Plain decimal text with no currency formatting: 1599 gives "15.99" and 1500 gives "15.0",
     * because Float.toString keeps one decimal digit.
     */
    private String getStrPrice(int price) {
        float fPrice = (float)price / 100f;
        return String.valueOf(fPrice);
    }

    public String getStrTotal() {
        return getStrPrice(getTotal());
    }

    /**
     * Returns a LatLng only when both coordinate strings are non-blank; both must then parse as
     * floats, and they are narrowed to float before being widened back for LatLng.
     */
    @Nullable
    public LatLng getLatLng() {
        LatLng result = null;
        if (hasLatLng()) {
            float lat = Float.valueOf(latitude),
                    lng = Float.valueOf(longitude);
            result = new LatLng(lat, lng);
        }
        return result;
    }

    public boolean hasLatLng() {
        return (!StringUtils.isBlank(latitude) && !StringUtils.isBlank(longitude));
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }


    public void setResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return this.result;
    }

    public String getStatusDescription() {
        return this.statusDescription;
    }

    public String getStatusShortDescription() {
        return this.statusShortDescription;
    }

    /**
     * Case-insensitive, so "AUTHORIZED" also counts; a blank result or the text "null" is never
     * authorized.
     */
    public boolean isAuthorized() {
        return !isUnknownResult() && result.equalsIgnoreCase(AUTHORIZED_RESULT);
    }

    /**
     * A result is unknown when it is blank or exactly the four letters "null", which matches()
     * compares against the whole string in lowercase.
     */
    private boolean isUnknownResult() {
        return StringUtils.isBlank(result)
                || Pattern.compile("null").matcher(result).matches();
    }

    public boolean isInProcess() {
        return !isUnknownResult() && result.equalsIgnoreCase(IN_PROCESS_RESULT);
    }

    /**
     * Unlike the other two checks, an unknown result counts as declined, so an order with no
     * result reads as declined rather than pending.
     */
    public boolean isDeclined() {
        return isUnknownResult() || result.equalsIgnoreCase(DECLINED_RESULT);
    }

    /**
     * The doubles are stored as their decimal text, for example 40.5 becomes "40.5", because the
     * order keeps coordinates as strings for Gson.
     */
    public void setLocation(Double lat, Double lng) {
        setLocation(String.valueOf(lat), String.valueOf(lng));
    }

    public void setLocation(String lat, String lng) {
        setLatitude(lat);
        setLongitude(lng);
    }

    /**
     * A null position clears the coordinates to empty strings instead of leaving the previous
     * ones.
     */
    public void setLocation(LatLng pos) {
        if (pos == null) {
            resetOrderPosition();
        }
        else {
            setLocation(pos.latitude, pos.longitude);
        }
    }

    /**
     * Prefixes a minus sign to the formatted amount: a discount of 500 shows as "-" followed by
     * the currency text for 5.0.
     */
    public String getDisplayDiscount() {
        return String.format("-%s", displayPrice(getDiscount()));
    }

    public boolean isUsePromoCode() {
        return !StringUtils.isBlank(getPromoCode());
    }

    /**
     * Empty strings rather than null, so hasLatLng reports false and getLatLng returns null.
     */
    private void resetOrderPosition() {
        setLocation("", "");
    }

    /**
     * Sums item quantities rather than counting entries: entries with quantities 3 and 1 give 4;
     * with no item list the count is 0.
     */
    public int getBottlesCount() {
        int count = 0;

        if (getItems() != null) {
            for (CartEntry entry : getItems()) {
                count += entry.getQuantity();
            }
        }

        return count;
    }

    public boolean isAGift() {
        return getGift()>0;
    }

    /**
     * Creates the list on first use, so setItems works on an order Gson built without items.
     */
    private void clearItems() {
        if (items == null)
            items = new ArrayList<>();
        else
            items.clear();
    }

    /**
     * The contact info must be non-null. It only fills name, phone and email when those are blank,
     * so values already set from an address or user are kept.
     */
    public void setContactInfo(WLContactInfo contactInfo) {
        this.contactInfo = contactInfo;

        if (StringUtils.isBlank(name))
            name = contactInfo.getName();

        if (StringUtils.isBlank(phone_number))
            phone_number = contactInfo.getMobileNumber();

        if (StringUtils.isBlank(email))
            email = contactInfo.email;
    }

    /**
     * Lazily creates an empty WLContactInfo on first access and routes it through setContactInfo,
     * so its values also fill any blank name, phone or email.
     */
    public WLContactInfo getContactInfo() {
        if (contactInfo == null) {
            setContactInfo(new WLContactInfo());
        }

        return contactInfo;
    }

    /**
     * True only when a card is set and the card reports itself ready for payment.
     */
    public boolean hasPaymentCard() {
        return creditCard != null && creditCard.isReadyForPayment();
    }

    /**
     * Linear search for the window whose id equals deliveryWindowId, returning the first match. It
     * returns null when there are no windows, the id is blank or nothing matches; each window's id
     * must be non-null for equals to be called on it.
     */
    public OrderDeliveryWindow getSelectedDeliveryWindow() {
        OrderDeliveryWindow window = null;
        List<OrderDeliveryWindow> windows = deliveryWindows;

        if (deliveryWindows != null && !deliveryWindows.isEmpty() && !StringUtils.isBlank(deliveryWindowId)) {
            int idx = -1;

            for (int i = 0; i < windows.size(); i++) {
                OrderDeliveryWindow dw = windows.get(i);

                if (dw.getId().equals(deliveryWindowId)) {
                    idx = i;
                    break;
                }
            }

            if (idx > -1) {
                window = windows.get(idx);
            }
        }

        return window;
    }

    /**
     * Copies profile data into the flat order fields: name only when the user's full name is
     * non-blank, the rest always, even if null.
     */
    public void setUser(UserBean user) {
        if (!StringUtils.isBlank(user.getFullName()))
            setName(user.getFullName());

        setStreet1(user.getShipping_street());
        setCity(user.getShipping_city());
        setState(user.getShipping_state());
        setZip(user.getZipcode());
        setEmail(user.getEmail());
        setPhone_number(user.getPhone_number());
    }

    public boolean hasDiscountAmount() {
        boolean exists = false;

        if (amounts != null && !amounts.isEmpty()) {
            for (OrderAmount amount : amounts) {
                // String.matches compares the whole key against the pattern, so only a key of
                // exactly "discount" counts; "discount_total" or "Discount" do not.
                if (amount.getKey().matches("discount")) {
                    exists = true;
                    break;
                }
            }
        }

        return exists;
    }

    public String getDeliveryTip() {
        return deliveryTip;
    }

    public void setDeliveryTip(String deliveryTip) {
        this.deliveryTip = deliveryTip;
    }

    public List<OrderDeliveryTipOption> getDeliveryTipOptions() {
        return deliveryTipOptions;
    }

    public void setDeliveryTipOptions(List<OrderDeliveryTipOption> deliveryTipOptions) {
        this.deliveryTipOptions = deliveryTipOptions;
    }

    public String getDefaultDeliveryTipAmount() {
        return defaultDeliveryTipAmount;
    }

    public void setDefaultDeliveryTipAmount(String defaultDeliveryTipAmount) {
        this.defaultDeliveryTipAmount = defaultDeliveryTipAmount;
    }

    public String getPaymentErrorMessage() {
        return paymentErrorMessage;
    }

    public String getFulfillerId() {
        return fulfillerId;
    }

    public Fulfiller getPickupLocation() {
        return pickupLocation;
    }

    public void setPickupLocation(Fulfiller pickupLocation) {
        this.pickupLocation = pickupLocation;
    }

    public boolean isPickupLocationRequired() {
        return pickupLocationRequired;
    }

    public void setPickupLocationRequired(boolean pickupLocationRequired) {
        this.pickupLocationRequired = pickupLocationRequired;
    }

    public List<String> getAllowedFulfillmentMethods() {
        return allowedFulfillmentMethods;
    }

    public void setAllowedFulfillmentMethods(List<String> allowedFulfillmentMethods) {
        this.allowedFulfillmentMethods = allowedFulfillmentMethods;
    }

    public String getUserLatitude() {
        return userLatitude;
    }

    public void setUserLatitude(String userLatitude) {
        this.userLatitude = userLatitude;
    }

    public String getUserLongitude() {
        return userLongitude;
    }

    public void setUserLongitude(String userLongitude) {
        this.userLongitude = userLongitude;
    }

    public boolean isUseDefault() {
        return useDefault;
    }

    public void setUseDefault(boolean useDefault) {
        this.useDefault = useDefault;
    }

    /**
     * Replaces the credit card with an invalid one and changes WLOrder isUseGooglePay flag to false.
     */
    public void invalidateGooglePay() {
        setCreditCard(CreditCard.buildInvalidCard());
        // Runs after setCreditCard because that call sets the Google Pay flag from the new card's
        // type; this line forces the flag off whatever that type was.
        setIsUseGooglePay(false);
    }

    /**
     * One labelled field per line, then the item count and amounts, a separator line and the
     * shipping address's own toString when one is set.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("WLRder string : \n");
        sb.append("orderId: ").append(this.order_id).append("\n");
        sb.append("createdAt: ").append(this.createdAt).append("\n");
        sb.append("status: ").append(this.status).append("\n");
        sb.append("fulfillmentMethod: ").append(this.fulfillmentMethod).append("\n");

        sb.append("longitude: ").append(this.longitude).append("\n");
        sb.append("latitude: ").append(this.latitude).append("\n");
        sb.append("name: ").append(this.name).append("\n");
        sb.append("street1: ").append(this.street1).append("\n");
        sb.append("zipcode: ").append(this.zip).append("\n");
        sb.append("city: ").append(this.city).append("\n");
        sb.append("state: ").append(this.state).append("\n");
        sb.append("fulfillerId: ").append(this.fulfillerId).append("\n");
        sb.append("promoCode: ").append(this.promoCode).append("\n");

        sb.append("items.size: ").append(this.getItemsCount()).append("\n");
        sb.append("total: ").append(this.total).append("\n");
        sb.append("tax: ").append(this.tax).append("\n");
        sb.append("discount: ").append(this.discount).append("\n");
        sb.append("shippingCOst: ").append(this.shipping).append("\n");
        sb.append("patmentType: ").append(this.paymentType).append("\n");

        sb.append("==================\n");
        sb.append("ShippingAddress: ").append(this.shippingAddress != null ? this.shippingAddress.toString() : "");

        return sb.toString();
    }

    /**
     * Geocodes an AppAddress off the main thread and stores the result on the order.
     * doInBackground runs on a worker thread and onPostExecute on the main thread, following
     * AsyncTask. Execute it with at least one non-null address, since only args[0] is read.
     */
    static class SetLocationTask extends AsyncTask<AppAddress, Void, LatLng> {

        private WeakReference<Context> reference;
        private WLOrder order;

        /**
         * Creates AppAddress to LatLong converter Task.
         *
         * @param context Used to look up the address location.
         */
        SetLocationTask(Context context, WLOrder order) {
            // The Context is held weakly so a pending task does not keep it alive; the order is
            // held strongly and always receives the result.
            this.reference = new WeakReference<>(context);
            this.order = order;
        }

        @Override
        protected LatLng doInBackground(AppAddress... args) {
            LatLng latLng = null;
            AppAddress shipAddress = args[0];

            // If the Context was already collected, no lookup runs and null is returned, which
            // onPostExecute turns into cleared coordinates.
            final Context context = reference.get();
            if (context != null) {
                latLng = WLMapUtils.getLatLong(context, shipAddress.getStreetAddress1Str(),
                        shipAddress.getCityStr(), null, shipAddress.getZipCodeStr());
            }

            return latLng;
        }

        /**
         * setLocation with null resets the coordinates to empty strings, so a failed or skipped
         * lookup removes any earlier position instead of keeping it.
         */
        @Override
        protected void onPostExecute(LatLng pos) {
            this.order.setLocation(pos);

            Utils.log("/// pos = " + pos);
        }
    }
}
