/*
 * Lets the user edit a saved payment card, either by typing it in or by scanning it with card.io.
 * onActivityCreated binds the form and builds a date picker that shows only month and year. It
 * then copies the stored card into mCreditCard, fills in a default expiry, and reads the "from"
 * extra. A save click copies the form into mCreditCard, validates it according to "from", stores
 * it and finishes the activity. A scan result is copied into the card, shown in the form and
 * stored, but the screen stays open.
 */
package com.ixverix.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.ixverix.bean.CreditCard;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.tnb.R;
import com.ixverix.utilities.Utils;

import io.card.payment.CardIOActivity;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Edits the stored card. It works on a copy in mCreditCard and writes it back through IxverixAccount
 * only on save or after a scan. It handles both its own date picker callback and its button
 * clicks.
 */
public class PaymentInfoFragment extends Fragment implements
		DatePickerDialog.OnDateSetListener, View.OnClickListener {

	private static final String MY_CARDIO_APP_TOKEN = "YOUR_CARDIO_APP_TOKEN";

	/**
	 * Built and bounded once in onActivityCreated; onClick only shows it again, so the range set
	 * there holds for every opening.
	 */
	private DatePickerDialog mDatePickerDialog;

	private EditText mCardNumberTextView, mCvvTextView;
	private TextView mExpirationDateTextView;
	private EditText mZipCodeTextView;
	private Button mSaveBtn, mScanButton;

	private CreditCard mCreditCard;
	/**
	 * The "from" intent extra, turned into "" when absent so equals never sees null. Only
	 * "checkout" and "account" lead to validation and saving; any other value makes save update
	 * mCreditCard and stop.
	 */
	private String from;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.f_payment_info, null);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mCardNumberTextView = (EditText) getView().findViewById(
				R.id.payment_info_cardnumber_edittext);
		mCvvTextView = (EditText) getView().findViewById(
				R.id.payment_info_cvv_edittext);
		mExpirationDateTextView = (TextView) getView().findViewById(
				R.id.payment_info_expirationdate_textview);
		mZipCodeTextView = (EditText) getView().findViewById(
				R.id.payment_info_zipcode_edittext);
		mSaveBtn = (Button) getView()
				.findViewById(R.id.payment_info_save_button);
		mScanButton = (Button) getView().findViewById(
				R.id.payment_info_scancard_button);

		Calendar c = Calendar.getInstance();
		int startYear = c.get(Calendar.YEAR);
		int startMonth = c.get(Calendar.MONTH);
		int startDay = c.get(Calendar.DAY_OF_MONTH);

		mDatePickerDialog = customDatePicker();
		// Moving c to January keeps today's day of month and time, so the lower bound is that
		// moment in January of the current year.
		c.set(Calendar.MONTH, 0);
		mDatePickerDialog.getDatePicker().setMinDate(c.getTimeInMillis());
		// A new calendar set to December ten years ahead, so with current year Y the picker spans
		// January Y to December Y+10 (same day and time as now).
		Calendar c1 = new GregorianCalendar();
		c1.set(Calendar.YEAR, startYear + 10);
		c1.set(Calendar.MONTH, Calendar.DECEMBER);
		mDatePickerDialog.getDatePicker().setMaxDate(c1.getTimeInMillis());

		// loadCreditCard must come first, because setExpiredPicker and setExpirationDateTextView
		// both read the mCreditCard it creates.
		loadCreditCard();
		setExpiredPicker();
		setExpirationDateTextView();
		mExpirationDateTextView.setOnClickListener(this);
		mSaveBtn.setOnClickListener(this);
		mScanButton.setOnClickListener(this);
		from = getActivity().getIntent().getStringExtra("from");
		if (from == null)
			from = "";

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// DatePicker months are zero-based, so month index 2 with year Y becomes "3/Y". The day is
		// dropped, and the month is not zero-padded.
		monthOfYear++;
		mExpirationDateTextView.setText("" + monthOfYear + "/" + year);

	}

	@Override
	public void onClick(View v) {
		if (v.equals(mExpirationDateTextView)) {
			mDatePickerDialog.show();
		} else if (v.equals(mSaveBtn)) {
			mCreditCard.setCardNumber(mCardNumberTextView.getText().toString());
			mCreditCard.setCvv(mCvvTextView.getText().toString());
			mCreditCard
					.setZipCode(mZipCodeTextView.getText().toString());
			// The text is expected as "month/year", as written by onDateSet or
			// setExpirationDateTextView. Any split that does not give exactly two parts leaves the
			// card's expiry as it was.
			if (mExpirationDateTextView.getText().length() > 0) {
				String[] expirations = mExpirationDateTextView.getText()
						.toString().split("/");
				if (expirations != null && expirations.length == 2) {
					mCreditCard.setExpirationMonth(expirations[0].trim());
					mCreditCard.setExpirationYear(expirations[1].trim());
				}
			} else {
				// With no date shown, the expiry is cleared and setExpiredPicker refills it with
				// next month's default.
				mCreditCard.setExpirationMonth("");
				mCreditCard.setExpirationYear("");
				setExpiredPicker();
			}

			// Checks run in order and only the first failure is shown. The generic message needs
			// zip, CVV and the abstracted number all blank, while the second check tests the plain
			// card number.
			if (from.equals("checkout")) {

				if (mCreditCard.hasBlankZipCode()
						&& mCreditCard.hasBlankAbstractedCardNumber()
						&& mCreditCard.hasBlankCvv()) {
					Utils.openAlertDialog(getActivity(),
							"Please enter Payment Information");
				} else if (mCreditCard.hasBlankCardNumber()) {
					Utils.openAlertDialog(getActivity(),
							"Please enter Credit Card number");
				} else if (mCreditCard.hasBlankCvv()) {
					Utils.openAlertDialog(getActivity(),
							"Please provide CVV number");
				} else if (mCreditCard.hasInvalidExpirationDate()) {
					Utils.openAlertDialog(getActivity(),
							"Please check your card's expiration date.");
				} else if (mCreditCard.hasBlankZipCode()) {
					Utils.openAlertDialog(getActivity(),
							"Please provide Zip Code");
				} else if (mCreditCard.hasInvalidCvv()) {
					Utils.openAlertDialog(getActivity(),
							"Invalid CVV number, please re-enter");
				} else if (mCreditCard.hasInvalidCardNumber()) {
					Utils.openAlertDialog(getActivity(),
							"Invalid Credit Card Number, please re-enter");
				} else {
					savePaymentData(true);

				}
			} else if (from.equals("account")) {
				// The account path only tests whether the number and CVV are valid; the blank,
				// expiry and zip checks apply to checkout alone.
				if (mCreditCard.hasInvalidCardNumber()) {
					Utils.openAlertDialog(getActivity(),
							"Invalid Credit Card Number, please re-enter");
				} else if (mCreditCard.hasInvalidCvv()) {
					Utils.openAlertDialog(getActivity(),
							"Invalid CVV number, please re-enter");
				} else {
					savePaymentData(true);

				}
			}
		} else if (v.equals(mScanButton)) {
			Utils.becons("Card.io");
			onScanPress();
		}

	}

	/**
	 * finish true closes the activity with RESULT_OK after storing; the scan path passes false so
	 * the form stays open for edits.
	 */
	private void savePaymentData(boolean finish) {
		IxverixAccount.getInstance(getActivity()).setCreditCard(mCreditCard, true);
		if (finish) {
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}

	private void loadCreditCard() {
		CreditCard creditCard = IxverixAccount.getInstance(getActivity())
				.getCreditCard();
		// A fresh CreditCard filled field by field, so edits change only this copy until
		// savePaymentData. With no stored card it stays empty and the form is left as inflated.
		mCreditCard = new CreditCard();
		if (creditCard != null) {

			mCreditCard.setAbstractedCardNumber(creditCard
					.getAbstractedCardNumber());
			mCreditCard.setCardNumber(creditCard.getCardNumber());
			mCreditCard.setCvv(creditCard.getCvv());
			mCreditCard.setExpirationMonth(creditCard.getExpirationMonth());
			mCreditCard.setExpirationYear(creditCard.getExpirationYear());
			mCreditCard.setFirstName(creditCard.getFirstName());
			mCreditCard.setLastName(creditCard.getLastName());
			mCreditCard.setZipCode(creditCard.getZipCode());

			mCardNumberTextView.setText(mCreditCard.getCardNumber());
			mCvvTextView.setText(mCreditCard.getCvv());
			mZipCodeTextView.setText(mCreditCard.getZipCode());
		}
	}

	private void setExpiredPicker() {
		Calendar c = Calendar.getInstance();
		int startYear = c.get(Calendar.YEAR);
		int startMonth = c.get(Calendar.MONTH);
		int newMonth = startMonth;
		int newYear = startYear;

		// Defaults to next month with a 1-based month. Month index 4 gives "6" in the same year;
		// December (index 11) wraps to "1" of the next year. Only blank parts are filled.
		if (startMonth == Calendar.DECEMBER) {
			newMonth = Calendar.JANUARY;
			newYear++;
		}

		else {

			newMonth = startMonth + 1;
		}
		if (mCreditCard.hasBlankExpirationMonth()) {
			mCreditCard.setExpirationMonth("" + (newMonth + 1));
		}
		if (mCreditCard.hasBlankExpirationYear()) {
			mCreditCard.setExpirationYear("" + newYear);
		}
	}

	private void setExpirationDateTextView() {
		// Writes the text only when both parts are present; otherwise whatever text is shown
		// stays.
		if (mCreditCard != null && !mCreditCard.hasBlankExpirationMonth()
				&& !mCreditCard.hasBlankExpirationYear()) {
			mExpirationDateTextView.setText("" + mCreditCard.getExpirationMonth()
					+ "/" + mCreditCard.getExpirationYear());
		}
	}

	private void onScanPress() {
		Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);

		scanIntent.putExtra("io.card.payment.requireExpiry", true);
		scanIntent.putExtra("io.card.payment.requireCVV", true);
		scanIntent.putExtra("io.card.payment.requirePostalCode", false);
		// hides the manual entry button
		scanIntent.putExtra("io.card.payment.suppressManual", true);

		// onActivityResult does not check this code; it acts whenever the result carries a scan
		// result.
		int CARD_SCAN_REQUEST_CODE = 100;
		startActivityForResult(scanIntent, CARD_SCAN_REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled scan gives no scan-result extra, and nothing changes. On success the number
		// is stored with spaces removed, beside its redacted form.
		if (data != null && data.hasExtra("io.card.payment.scanResult")) {
			io.card.payment.CreditCard scanResult = data
					.getParcelableExtra("io.card.payment.scanResult");
			mCreditCard.setAbstractedCardNumber(scanResult
					.getRedactedCardNumber().trim());
			mCreditCard.setExpirationMonth("" + scanResult.expiryMonth);
			mCreditCard.setExpirationYear("" + scanResult.expiryYear);
			mCreditCard.setCvv(scanResult.cvv);
			mCreditCard.setCardNumber(scanResult.getFormattedCardNumber().replace(" ", ""));
			mCreditCard.setScanIO(true);
			mCardNumberTextView.setText(mCreditCard.getCardNumber().trim());
			mCvvTextView.setText(mCreditCard.getCvv());
			// The scan supplies no zip code, so the zip field is refreshed from the value already
			// on the card.
			mZipCodeTextView.setText(mCreditCard.getZipCode());
			setExpirationDateTextView();
			savePaymentData(false);

		}

	}

	private DatePickerDialog customDatePicker() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dpd = new DatePickerDialog(getActivity(), this, year,
				month, day);

		// hide the day field via reflection so only month and year can be picked
		try {
			Field[] datePickerDialogFields = dpd.getClass()
					.getDeclaredFields();
			for (Field datePickerDialogField : datePickerDialogFields) {
				if (datePickerDialogField.getName().equals("mDatePicker")) {
					datePickerDialogField.setAccessible(true);
					DatePicker datePicker = (DatePicker) datePickerDialogField
							.get(dpd);
					// Searches the fields declared by DatePicker for a day column under either
					// name and hides it. If nothing matches or reflection throws, the dialog is
					// returned as built, with the day column visible.
					Field[] datePickerFields = datePickerDialogField.getType()
							.getDeclaredFields();
					for (Field datePickerField : datePickerFields) {
						if ("mDayPicker".equals(datePickerField.getName())
								|| "mDaySpinner".equals(datePickerField
										.getName())) {
							datePickerField.setAccessible(true);
							Object dayPicker = new Object();
							dayPicker = datePickerField.get(datePicker);
							((View) dayPicker).setVisibility(View.GONE);
						}
					}
				}

			}
		} catch (Exception ex) {
		}
		return dpd;
	}
}
