/*
 * Builds the payment request for an order: newInstance copies contact, address, fulfillment, gift,
 * totals and cart data from a WLOrder, turns each CartEntry into a WLOrderItem, and then works out
 * which card fields to send. Gson serializes the result under the SerializedName keys, and
 * toString shows that JSON. Transient fields (vintage replacement, discount, shipping, the proxy
 * card) stay in memory but are left out of Gson output and Java serialization, so a card reaches
 * the JSON only through its source, id, uuid and nonce fields. The add and remove methods change
 * the items list in place.
 */
package com.ixverix.model;

import com.ixverix.bean.AppAddress;
import com.ixverix.bean.CartEntry;
import com.ixverix.bean.CreditCard;
import com.ixverix.bean.Fulfiller;
import com.ixverix.utilities.StringUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WLPayOrder implements Serializable {

	@SerializedName("city")
	private String city;

	@SerializedName("email")
	private String email;

	@SerializedName("name")
	private String name;

	@SerializedName("phone_number")
	private String phoneNumber;

	@SerializedName("street1")
	private String street1;

	@SerializedName("street2")
	private String street2;

	@SerializedName("address_latitude")
	private String addressLatitude;

	@SerializedName("address_longitude")
	private String addressLongitude;

	@SerializedName("zip")
	private String zipcode;

	@SerializedName("state")
	private String state;

	/**
	 * Stays -1 until a fulfiller or an id is set; setFulfiller(null) leaves it unchanged.
	 */
	@SerializedName("fulfiller_id")
	private int fulfillerId = -1;

	/**
	 * Transient, so Gson skips it despite the annotation; only the getter exposes it.
	 */
	@SerializedName("allow_vintage_replacement")
	private transient boolean allowVintageReplacement;

	@SerializedName("braintree_nonce")
	private String braintreeNonce;

	@SerializedName("braintree_device_data")
	private String braintreeDeviceData;

	@SerializedName("fulfillment_method")
	private String fulfillmentMethod;

	@SerializedName("payment_type")
	private String paymentType;

	@SerializedName("gift")
	private int gift = 0;

	@SerializedName("gift_message")
	private String giftMessage;

	@SerializedName("gift_recipient")
	private String giftRecipient;

	@SerializedName("latitude")
	private String latitude;

	@SerializedName("longitude")
	private String longitude;

	@SerializedName("items")
	private List<WLOrderItem> items = new ArrayList<WLOrderItem>();

	@SerializedName("promo_code")
	private String promoCode;

	/**
	 * Transient, so kept out of the JSON; the int setter widens into this float and
	 * getIntegerDiscount truncates it.
	 */
	@SerializedName("discount")
	private transient float discount;

	@SerializedName("delivery_tip")
	private String deliveryTip;

	/**
	 * Transient like discount, so the shipping copied from the order is not sent.
	 */
	@SerializedName("shipping")
	private transient int shipping = 0;

	@SerializedName("tax")
	private int tax = 0;

	@SerializedName("total")
	private int total = 0;

	@SerializedName("shipping_address")
	private AppAddress shippingAddress;

	/**
	 * Transient: only the source that setCreditCard or getCardSource pulls from it reaches the
	 * JSON.
	 */
	private transient WLOrderProxyCard creditCard;

	@SerializedName("credit_card_id")
	private String creditCardId;

	@SerializedName("credit_card_source")
	private String cardSource;

	@SerializedName("card_uuid")
	private String cardUuid;

	/**
	 * newInstance sets 1 for a card that is not yet saved or that carries a billing name, and 0
	 * for a saved or Android Pay card.
	 */
	@SerializedName("save_card")
	private int saveCard = 0;

	@SerializedName("billing_address_attributes")
	private AppAddress billAddress;

	@SerializedName("delivery_window_id")
	private String deliveryWindowId;

	/**
	 * Boxed so it stays null when the order has no pickup location; Gson omits null fields by
	 * default.
	 */
	@SerializedName("pickup_location_id")
	private Integer pickupLocationId;

	private static final String TRUTHY = "true";

	public WLPayOrder() {
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCity() {
		return this.city;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return this.email;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneNumber() {
		return this.phoneNumber;
	}

	public void setStreet1(String street1) {
		this.street1 = street1;
	}

	public String getStreet1() {
		return this.street1;
	}

	public void setStreet2(String street2) {
		this.street2 = street2;
	}

	public String getStreet2() {
		return this.street2;
	}

	public void setAddressLatitude(String addressLatitude) {
		this.addressLatitude = addressLatitude;
	}

	public String getAddressLatitude() {
		return addressLatitude;
	}

	public void setAddressLongitude(String addressLongitude) {
		this.addressLongitude = addressLongitude;
	}

	public String getAddressLongitude() {
		return addressLongitude;
	}

	public void setZipcode(String zip) {
		this.zipcode = zip;
	}

	public String getZipcode() {
		return this.zipcode;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getState() {
		return this.state;
	}

	/**
	 * Ignores null, so the earlier id, or -1, stays.
	 */
	public void setFulfiller(Fulfiller fulfiller) {
		if (fulfiller != null) {
			this.fulfillerId = Integer.valueOf(fulfiller.getId());
		}
	}

	/**
	 * Throws NumberFormatException for null or non-numeric text such as "12a"; "42" sets 42.
	 */
	public void setFulfillerId(String fulfillerId) {
		this.fulfillerId = Integer.valueOf(fulfillerId);
	}

	public void setFulfillerId(int fulfillerId) {
		this.fulfillerId = fulfillerId;
	}

	public int getFulfillerId() {
		return this.fulfillerId;
	}

	public void setAllowVintageReplacement(boolean allowVintageReplacement) {
		this.allowVintageReplacement = allowVintageReplacement;
	}

	/**
	 * Only a case-insensitive "true" sets the flag; null, blank or other text clears it.
	 */
	public void setAllowVintageReplacement(String mAllowVintageReplacement) {
		this.allowVintageReplacement = !StringUtils
				.isBlank(mAllowVintageReplacement)
				&& mAllowVintageReplacement.equalsIgnoreCase(TRUTHY);
	}

	public boolean getAllowVintageReplacement() {
		return this.allowVintageReplacement;
	}

	public void setBraintreeNonce(String nonce) {
		this.braintreeNonce = nonce;
	}

	public String getBraintreeNonce() {
		return this.braintreeNonce;
	}

	public void setFulfillmentMethod(String fulfillmentType) {
		this.fulfillmentMethod = fulfillmentType;
	}

	public String getFulfillmentMethod() {
		return this.fulfillmentMethod;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}

	public String getPaymentType() {
		return this.paymentType;
	}

	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}

	public String getPromoCode() {
		return this.promoCode;
	}

	public void setDiscount(float discount) {
		this.discount = discount;
	}

	/**
	 * Widens the int to float, so 5 becomes 5.0.
	 */
	public void setDiscount(int discount) {
		this.discount = discount;
	}

	public float getDiscount() {
		return this.discount;
	}

	/**
	 * The cast truncates toward zero: 4.75 gives 4 and -1.5 gives -1.
	 */
	public int getIntegerDiscount() {
		return (int) this.discount;
	}

	public void setGift(int gift) {
		this.gift = gift;
	}

	public int getGift() {
		return this.gift;
	}

	public void setGiftMessage(String giftMessage) {
		this.giftMessage = giftMessage;
	}

	public String getGiftMessage() {
		return this.giftMessage;
	}

	public void setGiftRecipient(String giftRecipient) {
		this.giftRecipient = giftRecipient;
	}

	public String getGiftRecipient() {
		return this.giftRecipient;
	}

	/**
	 * Appends one converted WLOrderItem per entry in list order without clearing existing items; a
	 * null list throws.
	 */
	public void setCartEntriesAsItems(List<CartEntry> items) {
		for (CartEntry item : items)
			this.addItem(item);
	}

	/**
	 * Replaces the list object itself; passing null leaves items null, which isItemEmpty tolerates
	 * but addItem would then throw NullPointerException on.
	 */
	public void setItems(List<WLOrderItem> items) {
		this.items = items;
	}

	public void addItem(CartEntry item) {
		this.items.add(WLOrderItem.newInstance(item));
	}

	public void addItem(WLOrderItem item) {
		this.items.add(item);
    }

	public void removeItem(CartEntry item) {
		if (this.isInItems(item)) {
			this.items.remove(item);
		}
	}

	/**
	 * Removes every item whose uuid equals pUuid. After a removal i steps back, so the element
	 * that shifted into slot i is checked too: uuids [a, a, b] lose both a's. Each stored item's
	 * uuid must be non-null, or equals throws.
	 */
	public void removeItemByUuid(String pUuid) {
		if (this.isUuidInItems(pUuid)) {
			for (int i = 0; i < this.items.size(); i++) {
				WLOrderItem mItem = this.items.get(i);
				if (mItem.getUuid().equals(pUuid)) {
					this.items.remove(i--);
				}
			}
		}
	}

	public boolean isInItems(CartEntry item) {
		return this.isItemEmpty() ? false : this.items.contains(item);
	}

	/**
	 * False for a null or empty list; a null pUuid never matches, since equals(null) is false.
	 */
	public boolean isUuidInItems(String pUuid) {
		if (this.isItemEmpty())
			return false;
		for (WLOrderItem item : this.items) {
			if (item.getUuid().equals(pUuid))
				return true;
		}
		return false;
	}

	/**
	 * Null-safe because setItems may leave the list null.
	 */
	public boolean isItemEmpty() {
		return this.items == null || this.items.isEmpty();
	}

	public List<WLOrderItem> getItems() {
		return this.items;
	}

	/**
	 * Parses text; null or non-numeric input throws NumberFormatException.
	 */
	public void setShipping(String shipping) {
		this.shipping = Integer.valueOf(shipping);
	}

	public void setShipping(int newShipping) {
		this.shipping = newShipping;
	}

	public int getShipping() {
		return this.shipping;
	}

	public void setTax(int tax) {
		this.tax = tax;
	}

	public int getTax() {
		return this.tax;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getTotal() {
		return this.total;
	}

	public AppAddress getShippingAddress() {
		return this.shippingAddress;
	}

	public void setShippingAddress(AppAddress shipping_address) {
		this.shippingAddress = shipping_address;
	}

	/**
	 * card must be non-null. Its source is copied at once so it reaches the JSON even though
	 * creditCard is transient.
	 */
	public void setCreditCard(WLOrderProxyCard card) {
		this.creditCard = card;
		this.setCardSource(card.getCardSource());
	}

	public WLOrderProxyCard getCreditCard() {
		return this.creditCard;
	}

	public void setCardSource(String source) {
		this.cardSource = source;
	}

	/**
	 * Falls back to the proxy card's source when the stored one is null or blank, and writes it
	 * back so later calls return it directly.
	 */
	public String getCardSource() {
		if (StringUtils.isBlank(this.cardSource)) {
			WLOrderProxyCard card = this.getCreditCard();
			if (card != null) {
				this.setCardSource(card.getCardSource());
			}
		}
		return this.cardSource;
	}

	public void setCardUuid(String cardUuid) {
		this.cardUuid = cardUuid;
	}

	public void setDeliveryWindowId(String deliveryWindowId) {
		this.deliveryWindowId = deliveryWindowId;
	}

	public String getDeliveryWindowId() {
		return this.deliveryWindowId;
	}

	/**
	 * Copies from the WLOrder in a fixed order, and the card block at the end decides the nonce,
	 * card id, billing address and save flag. The order's fulfillment method must be non-null,
	 * since equals is called on it.
	 */
	public static WLPayOrder newInstance(WLOrder mOrder) {
		WLPayOrder mInstance = new WLPayOrder();
		mInstance.setAllowVintageReplacement(mOrder
				.getAllowVintageReplacement());
		mInstance.setCity(mOrder.getCity());
		mInstance.setPromoCode(mOrder.getPromoCode());
		mInstance.setDiscount(mOrder.getDiscount());
		mInstance.setEmail(mOrder.getEmail());
		mInstance.setFulfiller(mOrder.getFulfiller());
		if (mOrder.getFulfiller() != null) {
			mOrder.getFulfiller().getFulfillerType();
		}
		// Converted with Integer.valueOf, so a non-numeric text id throws NumberFormatException.
		if (mOrder.getPickupLocation() != null) {
			mInstance.setPickupLocationId(Integer.valueOf(mOrder.getPickupLocation().getId()));
		}

		mInstance.setFulfillmentMethod(mOrder.getFulfillmentMethod());
		// The delivery window is copied only for the exact, case-sensitive method "delivery" and
		// only when non-blank, so other methods send none.
		if (mInstance.getFulfillmentMethod().equals("delivery")) {
			if (!StringUtils.isBlank(mOrder.getDeliveryWindowId())) {
				mInstance.setDeliveryWindowId(mOrder.getDeliveryWindowId());
			}
		}

		mInstance.setGift(mOrder.getGift());
		// The gift flag is always copied, but recipient and message are copied only when the order
		// is a gift and each is non-blank.
		if (mOrder.isAGift()) {
			if (!StringUtils.isBlank(mOrder.getGiftRecipient())) {
				mInstance.setGiftRecipient(mOrder.getGiftRecipient());
			}
			if (!StringUtils.isBlank(mOrder.getGiftMessage())) {
				mInstance.setGiftMessage(mOrder.getGiftMessage());
			}
		}

		mInstance.setCartEntriesAsItems(mOrder.getItems());
		mInstance.setName(mOrder.getName());
		// A null or blank payment type falls back to "braintree".
		mInstance
				.setPaymentType(StringUtils.isBlank(mOrder.getPaymentType()) ? "braintree"
						: mOrder.getPaymentType());
		mInstance.setPhoneNumber(mOrder.getPhone_number());
		mInstance.setShipping(mOrder.getShipping());
		mInstance.setState(mOrder.getState());
		mInstance.setStreet1(mOrder.getStreet1());
		mInstance.setStreet2(mOrder.getStreet2());

		// latitude and longitude take the user's position, while address_latitude and
		// address_longitude take the order's own coordinates.
		mInstance.setLatitude(mOrder.getUserLatitude());
		mInstance.setLongitude(mOrder.getUserLongitude());
		mInstance.setAddressLatitude(mOrder.getLatitude());
		mInstance.setAddressLongitude(mOrder.getLongitude());
		mInstance.setTax(mOrder.getTax());
		mInstance.setTotal(mOrder.getTotal());
		mInstance.setZipcode(mOrder.getZip());

		mInstance.setShippingAddress(mOrder.getShippingAddress());
		mInstance.setDeliveryTip(mOrder.getDeliveryTip());
		CreditCard mCreditCard = mOrder.getCreditCard();
		String nonce = mOrder.getBraintreeNonce();
		if (mCreditCard != null) {
			if (!StringUtils.isBlank(mCreditCard.getCard_source())) {
				mInstance.setCardSource(mCreditCard.getCard_source());
			}

			if (!StringUtils.isBlank(mCreditCard.getUuid())) {
				mInstance.setCardUuid(mCreditCard.getUuid());
			}

			// The order's nonce wins, and the card's payment nonce is used only when the order's
			// is blank; this combined nonce is sent only for Android Pay cards.
			if (StringUtils.isBlank(nonce)
					&& !StringUtils.isBlank(mCreditCard.getPaymentNonce())) {
				nonce = mCreditCard.getPaymentNonce();
			}

			// Android Pay cards send the nonce and saveCard 0.
			if (mCreditCard.isAndroidPayCard()) {
				mInstance.setBraintreeNonce(nonce);
				mInstance.setSaveCard(0);
			}

			// Other cards get saveCard 0 if already saved, else 1. A card with an id is sent by
			// credit_card_id, one without an id by its own payment nonce. For example, a saved
			// card with id "c1" gives credit_card_id c1, save_card 0 and no nonce.
			if (!mCreditCard.isAndroidPayCard()) {
				mInstance.setSaveCard(mCreditCard.isSaved() ? 0 : 1);
				if (!StringUtils.isBlank(mCreditCard.getId()))
					mInstance.setCreditCardId(mCreditCard.getId());
				else {
					mInstance.setBraintreeNonce(mCreditCard.getPaymentNonce());
				}
			}

			// A non-blank billing first name attaches the billing address, clears any card id and
			// forces saveCard to 1 for non-Android Pay cards. For example, a new card with nonce
			// "n" and a billing name sends braintree_nonce n, the address and save_card 1.
			// getBillAddress() must be non-null here.
			if (!StringUtils.isBlank(mCreditCard.getBillAddress()
					.getFirstNameStr())) {
				mInstance.setBillAddress(mCreditCard.getBillAddress());
				mInstance.setCreditCardId(null);
				mInstance.setSaveCard(mCreditCard.isAndroidPayCard() ? 0 : 1);
			}

		}
		return mInstance;
	}

	/**
	 * Private, so deliveryTip is set only through newInstance.
	 */
	private void setDeliveryTip(String deliveryTip) {
		this.deliveryTip = deliveryTip;
	}

	public int getSaveCard() {
		return saveCard;
	}

	public void setSaveCard(int saveCard) {
		this.saveCard = saveCard;
	}

	public void setCreditCardId(String creditCardId) {
		this.creditCardId = creditCardId;
	}

	public String getCreditCardId() {
		return creditCardId;
	}

	public AppAddress getBillAddress() {
		return billAddress;
	}

	public void setBillAddress(AppAddress billAddress) {
		this.billAddress = billAddress;
	}

	public Integer getPickupLocationId() {
		return pickupLocationId;
	}

	public void setPickupLocationId(Integer pickupLocationId) {
		this.pickupLocationId = pickupLocationId;
	}

	public String getBraintreeDeviceData() {
		return braintreeDeviceData;
	}

	public void setBraintreeDeviceData(String braintreeDeviceData) {
		this.braintreeDeviceData = braintreeDeviceData;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	/**
	 * Serializes the non-transient fields with a new Gson on each call and falls back to the
	 * simple class name if that throws.
	 */
	@Override
	public String toString() {
		try {
			Gson gson = new Gson();
			return gson.toJson(this);
		} catch (Exception e) {
			return getClass().getSimpleName();
		}
	}

}
