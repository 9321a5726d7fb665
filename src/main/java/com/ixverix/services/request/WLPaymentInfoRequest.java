/*
 * Builds a payment info request from a card, a bare nonce, or nothing. A card supplies the nonce,
 * its uuid if it has one, and its billing address if present. The id and card are transient and
 * kept only for the caller; the body carries the nonce, device data, billing address and uuid.
 */
package com.ixverix.services.request;

import android.content.Context;

import com.ixverix.bean.AppAddress;
import com.ixverix.bean.CreditCard;
import com.google.android.gms.identity.intents.model.UserAddress;
import com.google.gson.annotations.SerializedName;

public class WLPaymentInfoRequest extends Request {

    /**
     * Transient fields are left out of the serialized body.
     */
    private transient String id;
    private transient CreditCard card;

    @SerializedName("nonce")
    private String nonce;

    @SerializedName("braintree_device_data")
    private String braintreeDeviceData;

    @SerializedName("billing_address_attributes")
    private AppAddress billingAddress;

    @SerializedName("uuid")
    private String uuid;

    public WLPaymentInfoRequest(Context c) {
        super(c);
    }

    public WLPaymentInfoRequest(Context c, CreditCard payment) {
        super(c);
        // Must run first so the nonce and uuid come from the card before the billing address is
        // checked.
        setCard(payment);
        // If payment has an address, use it as the billing address
        if(payment.getBillAddress() != null){
            setBillingAddress(payment.getBillAddress());
        }
    }

    public WLPaymentInfoRequest(Context c, String paymentNonce) {
        super(c);
        setNonce(paymentNonce);
    }

    private void setNonce(String nonce) {
        this.nonce = nonce;
    }

    private String getNonce() {
        return nonce;
    }

    private void setCard(CreditCard card) {
        this.card = card;
        setNonce(card.getPaymentNonce());
        // Cards without a uuid leave the field null.
        if (card.hasUUID()) {
            setUuid(card.getUuid());
        }
    }

    public CreditCard getCard() {
        return card;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public AppAddress getBillingAddress() {
        return billingAddress;
    }

    private void setBillingAddress(AppAddress billingAddress) {
        this.billingAddress = billingAddress;
    }

    /**
     * Converts a Google UserAddress into an AppAddress and stores it as the billing address.
     */
    public void setBillingAddress(UserAddress userAddress) {
        setBillingAddress(AppAddress.newInstance(userAddress));
    }

    private void setUuid(String uuid) {
        this.uuid = uuid;
    }

    private String getUuid() {
        return uuid;
    }

    public String getBraintreeDeviceData() {
        return braintreeDeviceData;
    }

    public void setBraintreeDeviceData(String braintreeDeviceData) {
        this.braintreeDeviceData = braintreeDeviceData;
    }
}
