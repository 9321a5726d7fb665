/*
 * Models one payment card that can be typed in, scanned, or loaded from the server, and checks it
 * before payment. setCardNumber feeds setLastFourDigit, which in turn rebuilds the masked number,
 * so the number must be set before the card is validated or displayed. The validity checks (Luhn
 * digits, CVV length, expiry against the current month, zip) combine into isValid, and
 * isReadyForPayment accepts a card on fewer grounds. compareTo doubles as an equivalence test on
 * source, id, uuid or trailing digits plus expiry. tokenizeCard hands the card data to Braintree,
 * and toJsonString serializes it with Gson.
 */
package com.ixverix.bean;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.models.CardBuilder;
import com.ixverix.database.CreditCardDBUtils;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;
import java.util.UUID;

public class CreditCard implements Serializable, Comparable<CreditCard> {

	public static final String SERIALIZABLE_KEY = "CreditCard";
	public static final String SELECTED_CARD_KEY = "CreditCardSelected";

	@SerializedName("uuid")
	private String uuid;

	@SerializedName("id")
	private String id;

	private static CreditCard mInstance;

	public static final String CARD_SOURCE_TYPED = "typed";
	public static final String CARD_SOURCE_CARD_IO = "card_io";
	public static final String CARD_SOURCE_ANDROID_PAY = "android_pay";
	public static final String CARD_SOURCE_GOOGLE_INSTANT_BUY = "google_instant_buy";

	@SerializedName("currently_used")
	private boolean isCurrentlyUsed;

	@SerializedName("billing_address_attributes")
	private AppAddress billAddress;
	private String cardNumber;

	@SerializedName("last_4_digit")
	private String lastFourDigit;

	@SerializedName("expiration_month")
	private String expirationMonth;

	@SerializedName("expiration_year")
	private String expirationYear;
	private String cvv;
	private transient String abstractedCardNumber;

	@SerializedName("error_message")
	private String errorMessage;

	private transient String firstName;
	private transient String lastName;
	private transient String zipCode;

	private transient boolean isScanIO;
	@SerializedName("is_saved")
	private boolean isSaved;

	@SerializedName("payment_nonce")
	private transient String paymentNonce;

	@SerializedName("card_type")
	private String cardType;

	@SerializedName("card_source")
	private String card_source;

	public boolean readyForPayment;

	private static final String CARD_NUMBER_PADDING = "*";
	private static final String ZERO_PADDING = "0";

	public CreditCard() {

	}

	/**
	 * A scanned card always gets the card_io source, and the passed card_source is ignored. Every
	 * new card starts as not currently used.
	 */
	public CreditCard(String firstName, String lastName, String zipCode, String cardNumber,
	                  String cvv, String expirationMonth, String expirationYear, boolean isScanIO,
	                  @Nullable String card_source) {
		setFirstName(firstName);
		setLastName(lastName);
		setZipCode(zipCode);
		setCardNumber(cardNumber);
		setCvv(cvv);
		setExpirationMonth(expirationMonth);
		setExpirationYear(expirationYear);
		setScanIO(isScanIO);
		setCard_source(isScanIO ? CreditCard.CARD_SOURCE_CARD_IO : card_source);
		setCurrentlyUsed(false);
	}

	/**
	 * The expiry is month 1 of 1990, a year already past, so hasInvalidExpirationDate reports true
	 * and isValid returns false for this card.
	 */
	public static CreditCard buildInvalidCard () {
		CreditCard invalidCard = new CreditCard();
		invalidCard.setExpirationMonth("1");
		invalidCard.setExpirationYear("1990");
		return invalidCard;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	/**
	 * Blank input is ignored and keeps any earlier number. Input of four or fewer trimmed
	 * characters is not stored as cardNumber but still reaches setLastFourDigit. For example,
	 * "1234" sets lastFourDigit to "1234" and leaves cardNumber unchanged.
	 */
	public void setCardNumber(String cardNumber) {
		if (!StringUtils.isBlank(cardNumber)) {
			if (cardNumber.trim().length() > 4) {
				this.cardNumber = cardNumber;
			}
			setLastFourDigit(cardNumber);
		}
	}

	public String getAbstractedCardNumber() {
		return abstractedCardNumber;
	}

	/**
	 * Longer values go to StringUtils.mask with 4 and "*". Values of four or fewer characters are
	 * padded with "*" to 16 instead.
	 */
	public void setAbstractedCardNumber(String abstractedCardNumber) {
		if (!StringUtils.isBlank(abstractedCardNumber)) {
			if (abstractedCardNumber.length() > 4) {
				this.abstractedCardNumber = StringUtils.mask(4, CARD_NUMBER_PADDING, abstractedCardNumber);
			} else {
				this.abstractedCardNumber = StringUtils.pad(16, CARD_NUMBER_PADDING, abstractedCardNumber);
			}
		}
	}

	public String getCvv() {
		return cvv;
	}

	public void setCvv(String cvv) {
		this.cvv = cvv;
	}

	/**
	 * Only the returned value is padded; the stored field keeps its raw form, which
	 * hasInvalidExpirationDate parses directly.
	 */
	public String getExpirationMonth() {
		return StringUtils.pad(2, ZERO_PADDING, expirationMonth);
	}

	public void setExpirationMonth(String expirationMonth) {
		this.expirationMonth = expirationMonth;
	}

	public String getExpirationYear() {
		return StringUtils.pad(2, ZERO_PADDING, expirationYear);
	}

	public void setExpirationYear(String expirationYear) {
		this.expirationYear = expirationYear;
	}

	/**
	 * The masked number is set only through setLastFourDigit or setAbstractedCardNumber, so a card
	 * built without either never passes this check.
	 */
	public boolean isValid() {
		return !hasBlankCardNumber()
				&& !hasInvalidCardNumber()
				&& !hasBlankAbstractedCardNumber()
				&& !hasBlankCvv() && !hasInvalidCvv()
				&& !hasInvalidExpirationDate() && !hasBlankZipCode();
	}

	public boolean hasBlankCardNumber() {
		return cardNumber == null || cardNumber.trim().length() == 0;
	}

	public boolean hasInvalidCardNumber() {
		return hasBlankCardNumber() ? true : !luhnCheck(cardNumber);
	}

	public boolean hasBlankAbstractedCardNumber() {
		return abstractedCardNumber == null
				|| abstractedCardNumber.trim().length() == 0;
	}

	public boolean hasBlankCvv() {
		return cvv == null || cvv.trim().length() == 0;
	}

	public boolean hasInvalidCvv() {
		return hasBlankCvv() ? true
				: (cvv.trim().length() < 3 || cvv.trim().length() > 4);
	}

	public boolean hasBlankExpirationMonth() {
		return expirationMonth == null || expirationMonth.trim().length() == 0;
	}

	public boolean hasBlankExpirationYear() {
		return expirationYear == null || expirationYear.trim().length() == 0;
	}

	/**
	 * A card stays valid through its whole expiry month. If the current month is 6 of year Y, the
	 * card 6/Y passes and 5/Y fails. The year is compared as a whole integer against the
	 * four-digit calendar year. Non-numeric parts print a stack trace and count as invalid.
	 */
	public boolean hasInvalidExpirationDate() {
		if (hasBlankExpirationMonth() || hasBlankExpirationYear()) { return true; }

		int currYear = Calendar.getInstance().get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so adding 1 makes it match a card month such as 1 for
		// January.
		int currMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
		try {
			int cardYear = Integer.parseInt(expirationYear);
			int cardMonth = Integer.parseInt(expirationMonth);
			if (cardYear < currYear || (cardYear == currYear && cardMonth < currMonth)) { return true; }
			return false;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return true;
	}

	public boolean hasBlankZipCode() {
		return zipCode == null || zipCode.trim().length() == 0;
	}

	/**
	 * Starting at the rightmost character, every second digit is doubled, and a doubled value
	 * above 9 becomes n % 10 + 1, so 7 gives 14 and then 5. For "79927398713" the undoubled digits
	 * sum to 42 and the doubled ones to 28. The total of 70 is a multiple of 10, so the number
	 * passes. A space counts as zero but still flips the doubling.
	 */
	private boolean luhnCheck(String number) {
		int sum = 0;
		boolean alternate = false;
		for (int index = number.length() - 1; index >= 0; index--) {
			int n = 0;
			try {
				n = Integer.parseInt(number.substring(index, index + 1).trim());
			} catch (NumberFormatException e) {
				// non-digit characters count as zero
			}
			if (alternate) {
				n *= 2;
				if (n > 9) {
					n = (n % 10) + 1;
				}
			}
			sum += n;
			// Switch around
			alternate = !alternate ? true : false;
		}
		return (sum % 10 == 0) ? true : false;
	}

	public boolean isScanIO() {
		return isScanIO;
	}

	public void setScanIO(boolean isScanIO) {
		this.isScanIO = isScanIO;
	}

	public void setCard_source(String card_source) {
		this.card_source = card_source;
	}

	/**
	 * A blank source is replaced with "typed" and stored on first read, so this getter never
	 * returns a blank value, while the raw field can still be null.
	 */
	public String getCard_source() {
		if (StringUtils.isBlank(card_source)) {
			setCard_source(CARD_SOURCE_TYPED);
		}
		return card_source;
	}

	/**
	 * The Android Pay flag and the card type share the cardType field, so setting either one
	 * overwrites the other.
	 */
	public void setAndroidPayCardSource(String serverAndroidPayFlag) {
		setCardType(serverAndroidPayFlag);
	}

	public String getAndroidPayCardSource() {
		return this.cardType;
	}

	public void setCardType(String serverCardSource) {
		this.cardType = serverCardSource;
	}

	public String getCardType() {
		return cardType;
	}

	public String getHolderName() {
		String[] items = {getFirstName(), getLastName()};
		return TextUtils.join(" ", items).trim();
	}

	public String getExpiry() {
		String[] items = {getExpirationMonth(), getExpirationYear()};
		return TextUtils.join("/", items).trim();
	}

	/**
	 * The bill address fields come from getBillAddress, which creates an empty address when none
	 * is set. The expiry month and year are the padded getter values. Nothing is returned here.
	 */
	public static void tokenizeCard(BraintreeFragment bf, CreditCard card) {
		CardBuilder cardBuilder = new CardBuilder()
				.cardNumber(card.getCardNumber())
				.expirationMonth(card.getExpirationMonth())
				.expirationYear(card.getExpirationYear())
				.cvv(card.getCvv())
				.postalCode(card.getBillAddress().getZipCodeStr())
				.streetAddress(card.getBillAddress().getStreetAddress1Str());
		Card.tokenize(bf, cardBuilder);
	}

	public boolean isAndroidPayCard() {
		return getCard_source().equalsIgnoreCase(CARD_SOURCE_ANDROID_PAY);
	}

	/**
	 * Android Pay cards get a fixed label. Other cards show the masked number, or the last four
	 * digits padded with "*" to 16, followed by " - " and the month/year. If neither value is set,
	 * the result is "N/A".
	 */
	@Override
	public String toString() {
		String output;
		if (isAndroidPayCard()) {
			output = "Android Pay";
		} else {
			String abstractedNumber;
			// Abstracted card number takes precedence.
			if (!StringUtils.isBlank(getAbstractedCardNumber())) {
				abstractedNumber = getAbstractedCardNumber();
			} else {
				abstractedNumber = StringUtils.pad(16, CARD_NUMBER_PADDING, getLastFourDigit());
			}
			if (StringUtils.isBlank(abstractedNumber)) {
				return "N/A";
			}

			String littleInfo = String.format("%s - %s", abstractedNumber, getExpiry());
			output = String.format("%s %s", isAndroidPayCard() ? getCardType() : "", littleInfo).trim();
		}

		return output;
	}

	/**
	 * Gson writes fields under their SerializedName keys and skips transient and static fields, so
	 * names, zip, masked number, scan flag and nonce are left out. On JsonIOException the result
	 * stays "{}".
	 */
	public String toJsonString() {
		String json = "{}";
		Gson gson = new Gson();
		try {
			json = gson.toJson(this);
		} catch (JsonIOException e) {
			e.printStackTrace();
		}
		return json;
	}

	public void setCurrentlyUsed(boolean isCurrentlyUsed) {
		this.isCurrentlyUsed = isCurrentlyUsed;
	}

	public boolean getCurrentlyUsed() {
		return isCurrentlyUsed;
	}

	public void setBillAddress(AppAddress billAddress) {
		this.billAddress = billAddress;
	}

	/**
	 * The address is created lazily, so this never returns null.
	 */
	public AppAddress getBillAddress() {
		if (billAddress == null) {
			setBillAddress(new AppAddress());
		}
		return billAddress;
	}

	/**
	 * Input without "/" or with fewer than two parts leaves the expiry unchanged. For "5/27", each
	 * part is padded with "0" to two characters before it is stored.
	 */
	public void setExpiry(String expiry) {
		if (StringUtils.isBlank(expiry)) {
			return;
		}
		if (expiry.contains("/")) {
			String[] parts = expiry.split("/");
			if (parts.length >= 2) {
				setExpirationMonth(StringUtils.pad(2, ZERO_PADDING, parts[0]));
				setExpirationYear(StringUtils.pad(2, ZERO_PADDING, parts[1]));
			}
		}
	}

	/**
	 * Longer input keeps only its last four characters, so "4111111111111111" becomes "1111".
	 * Shorter input is padded with "*" to four. The masked number is then rebuilt from the full
	 * cardNumber when one is stored, and from these four characters otherwise.
	 */
	public void setLastFourDigit(String lastFourDigit) {
		if (StringUtils.isBlank(lastFourDigit)) { return; }

		if (lastFourDigit.length() > 4) {
			int len = lastFourDigit.length();
			lastFourDigit = lastFourDigit.substring(len - 4);
		}

		lastFourDigit = StringUtils.pad(4, CARD_NUMBER_PADDING, lastFourDigit);
		this.lastFourDigit = lastFourDigit;

		String tempAbstractedCardNumber = this.lastFourDigit;
		if (!StringUtils.isBlank(cardNumber)) {
			tempAbstractedCardNumber = cardNumber;
		}
		setAbstractedCardNumber(tempAbstractedCardNumber);
	}

	public String getLastFourDigit() {
		return lastFourDigit;
	}

	public void setPaymentNonce(String paymentNonce) {
		this.paymentNonce = paymentNonce;
	}

	public String getPaymentNonce() {
		return paymentNonce;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setSaved(boolean isSaved) {
		this.isSaved = isSaved;
	}

	public boolean isSaved() {
		return isSaved;
	}

	/**
	 * The result is only ever 0 (equivalent) or negative, so it works as an equality test rather
	 * than an ordering. It starts at -1 and drops to -2 when the sources differ. Two cards whose
	 * raw source is android_pay are equivalent at once.
	 */
	@Override
	public int compareTo(@NonNull CreditCard o) {
		int output = -1;
		if (!StringUtils.isBlank(this.card_source)) {
			if (!this.card_source.equalsIgnoreCase(o.getCard_source())) {
				output--;
			} else {
				// if the source is android pay, they should by default be equal.
				if (this.card_source.equals(CreditCard.CARD_SOURCE_ANDROID_PAY)) {
					return 0;
				}
			}
		}
		// The checks stop at the first rule both cards can use. If both have ids, unequal ids
		// decide the result even when the uuids match. Uuids are checked next, and trailing digits
		// last.
		if (o.getId() != null && this.getId() != null) {
			if (this.getId().equals(o.getId())) {
				output = 0;
			}
		} else if (o.getUuid() != null && this.getUuid() != null) {
			if (this.getUuid().equals(o.getUuid())) {
				output = 0;
			}
		} else if (!StringUtils.isBlank(this.lastFourDigit)) {
			int lastDigitsLength = 4;
			// Against an Android Pay card only the last two digits are matched, and the expiry
			// must also be equal.
			if (o.isAndroidPayCard()) {
				lastDigitsLength = 2;
			}
			if (!StringUtils.isBlank(o.getLastFourDigit())) {
				String d1 = this.lastFourDigit.substring(this.lastFourDigit.length()-lastDigitsLength);
				String d2 = o.getLastFourDigit().substring(o.getLastFourDigit().length()-lastDigitsLength);
				if (d1.equalsIgnoreCase(d2)) {
					if (this.getExpiry().equals(o.getExpiry())) {
						output = 0;
					}
				}
			}

		}
		Utils.log("***>>> compareTo : "+o.getUuid()+" VS "+getUuid());
		Utils.log("***>>> compareTo : "+o.getId()+" VS "+getId());
		Utils.log("***>>> compareTo : "+o.getLastFourDigit()+" VS "+getLastFourDigit());
		Utils.log("***>>> compareTo : "+o.getExpiry()+" VS "+getExpiry());
		Utils.log("***>>> output : "+output);
		Utils.log("***>>> ==================");
		return output;
	}

	public boolean isEquivalentTo(CreditCard o) {
		return o != null && this.compareTo(o) == 0;
	}

	public boolean expirationDateSet() {
		return !StringUtils.isBlank(expirationMonth)
				&& !StringUtils.isBlank(expirationYear);
	}

	/**
	 * A card is ready if it is Android Pay, or unsaved with a valid expiry, or has a valid expiry
	 * and passes isValidForPayment. A saved card that has expired is not ready unless it is
	 * Android Pay.
	 */
	public boolean isReadyForPayment() {
		boolean isAndroidPayCard = isAndroidPayCard();
		boolean isLocalCard = !isSaved && !hasInvalidExpirationDate();
		boolean isValidForPayment = !hasInvalidExpirationDate() && isValidForPayment();

		return isAndroidPayCard || isLocalCard || isValidForPayment;
	}

	public boolean isValidSavedPaymentCard() {
		return isSaved() && !StringUtils.isBlank(id);
	}

	public boolean hasPaymentMethodNonce() {
		return !StringUtils.isBlank(paymentNonce);
	}

	/**
	 * Any one of these is enough: a saved card with a server id, a Braintree nonce, or full local
	 * validation.
	 */
	public boolean isValidForPayment() {
		return isValidSavedPaymentCard() || hasPaymentMethodNonce() || isValid();
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Random UUIDs are drawn until CreditCardDBUtils reports one not already stored, with one
	 * database check per draw, so the context must be able to open that database.
	 */
	public void generateUuid(Context context) {
		CreditCardDBUtils creditCardDBUtils = new CreditCardDBUtils(context);
		String uuid;
		do {
			uuid = UUID.randomUUID().toString();
		} while (creditCardDBUtils.cardUUIDExists(uuid));
		setUuid(uuid);
	}

	public boolean hasUUID() {
		return !StringUtils.isBlank(uuid);
	}
}
