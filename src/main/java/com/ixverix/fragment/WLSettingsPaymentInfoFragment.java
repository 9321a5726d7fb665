/*
 * Collects a credit card and billing address, either typed in or scanned with card.io, then checks
 * them and turns the card into a Braintree payment nonce before posting or storing it. On resume,
 * when no Braintree fragment exists yet, the order presenter is asked for a payment token, and
 * onResponsePaymentToken then builds the fragment. The save button copies the fields into
 * mCreditCard and mBillAddress and runs checkSavingCreditCard, which either alerts or calls
 * savePaymentData. savePaymentData starts tokenizing and arms a ten-second retry, and
 * onPaymentMethodNonceCreated or onError ends the attempt by clearing the shared tokenize flag.
 * The states spinner and its adapter share the statesList instance.
 */
package com.ixverix.fragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.bean.AppAddress;
import com.ixverix.bean.CreditCard;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.Order;
import com.ixverix.bean.State;
import com.ixverix.dialog.ExpirationDatePickerDialog;
import com.ixverix.dialog.FixNougatExpirationDatePickerDialog;
import com.ixverix.interfaces.CardListChangeListener;
import com.ixverix.interfaces.PaymentInfoListener;
import com.ixverix.model.StatesList;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.OrderPresenter;
import com.ixverix.presenter.PaymentInfoPresenter;
import com.ixverix.presenter.StatesPresenter;
import com.ixverix.services.response.ResponseWLOrder;
import com.ixverix.tnb.R;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WLCreditCardTagger;
import com.ixverix.views.OrderView;
import com.ixverix.views.StatesView;

import io.card.payment.CardIOActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the expiry date picker's callback, the state and order presenters' view, Braintree's
 * nonce and error listener, and a card-list listener whose events are all passed on to
 * cardListChangeListener when one is set.
 */
public class WLSettingsPaymentInfoFragment extends BaseAuthFragment implements DatePickerDialog.OnDateSetListener,
        StatesView, PaymentMethodNonceCreatedListener, BraintreeErrorListener, OrderView, CardListChangeListener {

    private static final boolean EMAIL_ENABLED = false;

    /**
     * Holds the last picked expiry year and month; it seeds the picker each time it opens and
     * onDateSet formats it into the expiry field.
     */
    private Calendar calendar;

    private Fulfiller mFulfiller;
    /**
     * The card being edited; it comes from the arguments, a new instance or a scan, and every save
     * step writes into this one object.
     */
    private CreditCard mCreditCard;
    /**
     * Starts as the card's bill address when it has one, otherwise it is created on the first save
     * press.
     */
    private AppAddress mBillAddress;
    private IxverixPref mIxverixPref;

    /**
     * Stays null until a payment token has arrived; onResume uses null to decide whether to ask
     * the order presenter for a token.
     */
    private BraintreeFragment btFragment;

    private PaymentInfoListener listener;

    /**
     * Gets every forwarded card-list event, and also the saved card from goToNextStep.
     */
    private CardListChangeListener cardListChangeListener;

    private PaymentInfoPresenter paymentInfoPresenter;

    private StatesPresenter statePresenter;

    private OrderPresenter orderPresenter;

    private AppCompatButton buttonSave;
    private EditText editExpiration;
    private EditText editCardNumber;
    private EditText editCVV;
    private EditText editName;
    private EditText editStreet;
    private TextView labelStreet2;
    private EditText editStreet2;
    private EditText editCity;
    private EditText editStateStub;
    private Spinner spinnerState;
    private EditText editZipCode;
    private CheckBox saveCardCheckbox;
    private AppCompatButton buttonScan;
    private TextView labelMobileNumber;
    private EditText editMobileNumber;
    private LinearLayout layoutEmail;
    private EditText editEmail;

    /**
     * The same list backs the spinner adapter, so spinner positions are list indices; after
     * reloadStatesOptions, index 0 is a blank placeholder State.
     */
    private List<State> statesList;

    private State selectedState;

    private WLCreditCardTagger mEventTagger;
    /**
     * Matched in onActivityResult to pick out the card.io scan result.
     */
    private int CARD_SCAN_REQUEST_CODE = 100;

    /**
     * True only when the arguments say the screen was opened from the bag or its review; it
     * changes both where the nonce goes and when the screen closes.
     */
    private boolean isFromCheckout = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the toolbar home button reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
        calendar = Calendar.getInstance();
        mEventTagger = new WLCreditCardTagger(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_wl_settings_payment_info_new, container, false);

        statePresenter = new StatesPresenter(getContext(), this);

        // The fulfiller id is parsed as an int in onResume to request the payment token, so it
        // must hold digits.
        mFulfiller = IxverixAccount.getInstance(getContext()).getCurrentFulfiller();
        mIxverixPref = new IxverixPref(getContext());

        orderPresenter = new OrderPresenter(getContext(), this);

        buttonSave = (AppCompatButton) view.findViewById(R.id.buttonSave);
        buttonScan = (AppCompatButton) view.findViewById(R.id.buttonScan);
        editExpiration = (EditText) view.findViewById(R.id.editExpiration);
        editCardNumber = (EditText) view.findViewById(R.id.editCardNumber);
        editCVV = (EditText) view.findViewById(R.id.editCvv);
        saveCardCheckbox = (CheckBox) view.findViewById(R.id.checkBox);
        editName = (EditText) view.findViewById(R.id.editName);
        editStreet = (EditText) view.findViewById(R.id.editStreet);
        labelStreet2 = (TextView) view.findViewById(R.id.labelStreet2);
        editStreet2 = (EditText) view.findViewById(R.id.editStreet2);
        editCity = (EditText) view.findViewById(R.id.editCity);
        spinnerState = (Spinner) view.findViewById(R.id.spinnerState);
        editStateStub = (EditText) view.findViewById(R.id.editStateStub);
        editZipCode = (EditText) view.findViewById(R.id.editZipCode);
        labelMobileNumber = (TextView) view.findViewById(R.id.labelMobileNumber);
        editMobileNumber = (EditText) view.findViewById(R.id.editMobileNumber);
        editEmail = (EditText) view.findViewById(R.id.editEmail);
        layoutEmail = (LinearLayout) view.findViewById(R.id.layoutEmail);

        // Street 2, email and mobile stay hidden, and the save handler reads none of them.
        labelStreet2.setVisibility(View.GONE);
        editStreet2.setVisibility(View.GONE);
        layoutEmail.setVisibility(View.GONE);
        labelMobileNumber.setVisibility(View.GONE);
        editMobileNumber.setVisibility(View.GONE);

        StatesList statesDictionary = new StatesList();
        // When the presenter yields null or an empty list, setStates copies the bundled StatesList
        // items into a fresh list instead.
        statesList = statePresenter.getAvailableStates(getContext());

        if (statesList == null || statesList.isEmpty()) {
            Utils.log("#payment no state, seed from hash");
            setStates(statesDictionary.getItems());
        }

        // Must run after the list is filled, because it reads index 0 to decide whether to insert
        // the placeholder.
        reloadStatesOptions();

        paymentInfoPresenter = new PaymentInfoPresenter(getContext(), this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Paired with the onDestroy calls in onPause and onDestroy; onResume restarts it too.
        mEventTagger.onStart(System.currentTimeMillis());

        Bundle arguments = getArguments();

        if (arguments != null) {

            String from = arguments.getString("from");

            // A missing CreditCard extra gives null here, and the check before showCardInfo
            // replaces it with an empty card.
            mCreditCard = (CreditCard) arguments.getSerializable("CreditCard");

            if (from != null && !from.isEmpty()) {
                ((WLMainActivity) getActivity()).getSupportActionBar().setTitle(R.string.settings_payment_info);
                // Any other non-empty "from" value still sets the title and button text but keeps
                // the non-checkout flow.
                isFromCheckout = from.equals("FROM_BAG") || from.equals("FROM_BAG_REVIEW");
                buttonSave.setText(getString(R.string.button_save));
            }
        } else {
            mCreditCard = new CreditCard();
        }

        // A card without a bill address leaves mBillAddress null until save creates one.
        if (mCreditCard != null) {
            mBillAddress = mCreditCard.getBillAddress();
        }

        editExpiration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog datePickerDialog;
                // Android N alone gets the FixNougatExpirationDatePickerDialog variant; every
                // other level uses ExpirationDatePickerDialog, with the same calendar values.
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) {
                    datePickerDialog = new ExpirationDatePickerDialog(getActivity(), WLSettingsPaymentInfoFragment.this,
                            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                } else {
                    datePickerDialog = new FixNougatExpirationDatePickerDialog(getActivity(), WLSettingsPaymentInfoFragment.this,
                            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                }
                datePickerDialog.show();
            }
        });

        //save by default
        saveCardCheckbox.setChecked(true);

        // Spinner positions map straight to statesList indices; with no list it falls back to the
        // presenter's default state.
        spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (statesList != null && !statesList.isEmpty()) {
                    selectedState = statesList.get(position);
                } else {
                    selectedState = statePresenter.defaultState();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no selection it takes index 0, which is the blank placeholder once
                // reloadStatesOptions has run.
                if (statesList != null && !statesList.isEmpty()) {
                    selectedState = statesList.get(0);
                } else {
                    selectedState = statePresenter.defaultState();
                }
            }
        });

        editStateStub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The read-only stub field just opens the spinner, so tapping the text picks a
                // state.
                spinnerState.performClick();
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a connection nothing is copied from the form, and the card keeps its old
                // values.
                if (!Utils.checkInternet(getContext())) {
                    Utils.displayErrorMessage(getContext(),
                            getString(R.string.error_connection),
                            "Payment Info");
                } else {
                    // Keeps "card_io" when a scan set it earlier; only cards with no source are
                    // marked as typed.
                    if (StringUtils.isBlank(mCreditCard.getCard_source())) {
                        mCreditCard.setCard_source("typed");
                    }
                    mCreditCard.setCardNumber(editCardNumber.getText().toString());
                    mCreditCard.setCvv(editCVV.getText().toString());
                    // The picker writes MM/yyyy, so the month comes first and the year second;
                    // text without a slash leaves the card's earlier expiry untouched.
                    String[] expirationDate = editExpiration.getText().toString().split("/");

                    if (expirationDate.length > 1) {
                        mCreditCard.setExpirationMonth(expirationDate[0]);
                        mCreditCard.setExpirationYear(expirationDate[1]);
                    }

                    if (mBillAddress == null) {
                        mBillAddress = new AppAddress();
                    }

                    mBillAddress.setFirstNameStr(editName.getText().toString());
                    mBillAddress.setStreetAddress1Str(editStreet.getText().toString());
                    mBillAddress.setCityStr(editCity.getText().toString());
                    // The blank placeholder State has no code, so choosing it keeps the address's
                    // previous state.
                    if (selectedState != null && !StringUtils.isBlank(selectedState.getStateCode())) {
                        mBillAddress.setAllStateComponent(selectedState);
                    }
                    mBillAddress.setZipCodeStr(editZipCode.getText().toString());

                    // The edited address is attached when the card had none or when it is
                    // complete; otherwise the card keeps its current address object.
                    if (mCreditCard.getBillAddress() == null || !mBillAddress.isAnyAttributesMissingForBilling()) {
                        mCreditCard.setBillAddress(mBillAddress);
                    }

                    // Alerts and the address check run only after the model has been updated from
                    // the form.
                    checkSavingCreditCard();
                }
            }
        });

        buttonScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScanPress();
            }
        });

        // Covers arguments that came without a CreditCard extra, so later handlers can use
        // mCreditCard without a null check.
        if (mCreditCard == null) {
            mCreditCard = new CreditCard();
        }

        // Fills the form from the card and the bill address, which on a new card leaves the fields
        // empty.
        showCardInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button acts like the back button, so it goes through the same
                // back-stack handling.
                getActivity().onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onPause() {
        // Leaving the screen is reported to the tagger as an end; onResume reports a new start.
        mEventTagger.onDestroy(System.currentTimeMillis());
        if (btFragment != null) {
            // Detached while paused so no nonce or error callback reaches a paused fragment;
            // onResume adds the listener back.
            btFragment.removeListener(this);
            btFragment.onPause();
        }
        super.onPause();
        hideSoftKeyboard();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // The day is ignored, since only month and year are written to the field.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        String myFormat = "MM/yyyy";
        // Locale.US keeps the digits and the month number in a fixed form that the split on "/" in
        // the save handler can read.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        editExpiration.setText(sdf.format(calendar.getTime()));
    }

    private void checkSavingCreditCard() {
        // Blank checks come before validity checks, so the user sees exactly one alert, for the
        // first problem found.
        if (mCreditCard.hasBlankCardNumber()) {
            Utils.openAlertDialog(getActivity(), "Please enter Credit Card number");
        } else if (mCreditCard.hasBlankCvv()) {
            Utils.openAlertDialog(getActivity(), "Please provide CVV number");
        } else if (mCreditCard.hasInvalidExpirationDate()) {
            Utils.openAlertDialog(getActivity(), "Please check your card's expiration date.");
        } else if (mCreditCard.hasInvalidCvv()) {
            Utils.openAlertDialog(getActivity(), "Invalid CVV number, please re-enter");
        } else if (mCreditCard.hasInvalidCardNumber()) {
            Utils.openAlertDialog(getActivity(), "Invalid Credit Card Number, please re-enter");
        } else if (mCreditCard.getBillAddress() != null
                && mCreditCard.getBillAddress().isAnyAttributesMissingForBilling()) {
            // An incomplete address shows an alert and stops here without saving; the user has to
            // press save again.
            validateCardBillAddress();
        } else {
            // Reached only when the card and its address, if any, pass every check above.
            savePaymentData();
        }
    }

    private void savePaymentData() {
        // Also re-entered from the delayed retry, so the guard skips all work once the fragment is
        // detached.
        if (isAdded()) {
            hideSoftKeyboard();
            showProgress(getString(R.string.state_processing));
            mCreditCard.setSaved(true);
            mCreditCard.generateUuid(getContext());
            // Uses whatever btFragment holds at this moment; the result arrives through
            // onPaymentMethodNonceCreated or onError, and both clear tokenize.
            CreditCard.tokenizeCard(btFragment, mCreditCard);
            // Armed just before the timer so that the nonce or error callback can disarm the
            // retry.
            tokenize = true;
            // retry once with a fresh Braintree fragment if no nonce arrived in time
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Still true after 10000 ms means no callback arrived; the fragment is rebuilt
                    // and the save rerun, then the flag is cleared so the timer posted by that
                    // rerun finds it false and no third attempt follows.
                    if (tokenize) {
                        // Hidden first because the rerun of savePaymentData shows the progress
                        // again.
                        hideProgress();
                        initBraintreeFragment();
                        savePaymentData();
                        tokenize = false;
                    }
                }
            }, 10000);
        }
    }

    private void onScanPress() {
        mEventTagger.onScanStart();
        Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);

        // Expiry and CVV must be scanned, postal code is not asked for, and manual entry inside
        // card.io is turned off, so this form stays the only place to type.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        startActivityForResult(scanIntent, CARD_SCAN_REQUEST_CODE);
    }

    /**
     * Overloaded by argument type: a PaymentInfoListener is told when the card is saved.
     */
    public void setListener(PaymentInfoListener paymentInfoListener) {
        this.listener = paymentInfoListener;
    }

    /**
     * A CardListChangeListener gets the forwarded card-list events and the newly added card.
     */
    public void setListener(CardListChangeListener listener) {
        this.cardListChangeListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CARD_SCAN_REQUEST_CODE) {
            // No result extra, which includes a cancel, is only logged through onFailure, and the
            // form stays as it was.
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                io.card.payment.CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                if (mCreditCard == null)
                    mCreditCard = new CreditCard();
                // Marks the source before the save handler runs, so its "typed" default does not
                // overwrite it.
                mCreditCard.setCard_source("card_io");
                editCardNumber.setText(scanResult.cardNumber);
                mCreditCard.setCardNumber(scanResult.cardNumber);
                editCVV.setText(scanResult.cvv);
                mCreditCard.setCvv(scanResult.cvv);
                // Month and year are joined as written with no padding, so the text may differ
                // from the MM/yyyy form the picker gives.
                String exp = scanResult.expiryMonth + "/" + scanResult.expiryYear;
                editExpiration.setText(exp);
                // A scan sets the expiry as one string, while typing sets month and year apart
                // through the split in the save handler.
                mCreditCard.setExpiry(exp); //update expiry
                mEventTagger.onScanFinished();
            } else {
                onFailure("Scan card was canceled");
            }
        }
    }

    @Override
    public void onDestroy() {
        mEventTagger.onDestroy(System.currentTimeMillis());
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        mEventTagger.onStart(System.currentTimeMillis());
        // Resuming with an existing fragment only reattaches this listener; with none, the token
        // request leads to onResponsePaymentToken, which builds one.
        if (btFragment != null) {
            btFragment.addListener(this);
            btFragment.onResume();
        } else {
            orderPresenter.getPaymentToken(Integer.parseInt(mFulfiller.getId()));
        }
        // The title is set again because another screen may have changed it while this one was
        // hidden.
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.settings_payment_info);
        }
    }

    private void showCardInfo() {
        editCardNumber.setText(mCreditCard.getCardNumber());
        editCVV.setText(mCreditCard.getCvv());
        // An unset expiry shows as empty instead of whatever getExpiry would return.
        editExpiration.setText(mCreditCard.expirationDateSet() ? mCreditCard.getExpiry() : "");
        if (mBillAddress != null) {
            editName.setText(mBillAddress.getFirstNameStr());
            editStreet.setText(mBillAddress.getStreetAddress1Str());
            editCity.setText(mBillAddress.getCityStr());
            editStateStub.setText(mBillAddress.getStateStr());
            editZipCode.setText(mBillAddress.getZipCodeStr());
            // The email field is filled even though its layout stays hidden.
            editEmail.setText(mBillAddress.getEmailId());
        }
    }

    private void validateCardBillAddress() {
        if (mBillAddress != null) {
            // Checks run in this order and only the first missing field gets an alert.
            if (mBillAddress.isAllAttributesMissing()) {
                Utils.openAlertDialog(getActivity(), "Please enter your Shipping information");
            } else if (StringUtils.isBlank(mBillAddress.getFirstNameStr())) {
                editName.setFocusable(true);
                Utils.openAlertDialog(getActivity(), "Please enter your Full Name");
            } else if (StringUtils.isBlank(mBillAddress.getStreetAddress1Str())) {
                editStreet.setFocusable(true);
                Utils.openAlertDialog(getActivity(), "Please enter your Street Address");
            } else if (StringUtils.isBlank(mBillAddress.getCityStr())) {
                editCity.setFocusable(true);
                Utils.openAlertDialog(getActivity(), "Please enter your City");
            } else if (StringUtils.isBlank(mBillAddress.getZipCodeStr())) {
                editZipCode.setFocusable(true);
                Utils.openAlertDialog(getActivity(), "Please enter your Zipcode");
            } else if (StringUtils.isBlank(mBillAddress.getCodeStateStr())) {
                spinnerState.setFocusable(true);
                Utils.openAlertDialog(getActivity(), "Please enter your State");
            } else if (StringUtils.isBlank(mBillAddress.getPhoneNo()) || !mBillAddress.hasValidPhoneNumber()) {
                Utils.log("/// phone number missing OK");
            }
        }
    }

    @Override
    public void setStates(List<State> states) {
        // Reuses the existing list when there is one, so an adapter already bound to it sees the
        // new contents.
        if (statesList == null) {
            statesList = new ArrayList<>();
        }
        // Replaces rather than appends, so repeated deliveries do not duplicate states.
        statesList.clear();
        statesList.addAll(states);
    }

    @Override
    public void onFailure(String message) {
        // Failures from the presenters and a cancelled scan are only logged; the user sees
        // nothing.
        Utils.log("#paymentinfo request failure " + message);
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        // Clearing the flag first stops the pending ten-second retry from running.
        tokenize = false;
        mCreditCard.setPaymentNonce(paymentMethodNonce.getNonce());
        mEventTagger.onPaymentCreditCardSaved();

        Utils.log("/// Payment nonce created");

        // savePaymentData always marks the card saved, so in that flow the choice rests on
        // isFromCheckout: outside checkout the card and device data are posted to the server,
        // while in checkout it is stored locally and the screen closes at once.
        if (mCreditCard.isSaved() && !isFromCheckout) {
            Utils.log("/// Collecting device data");
            // The post waits for the device data response, so the server call only starts once
            // collection has answered.
            DataCollector.collectDeviceData(btFragment, new BraintreeResponseListener<String>() {
                @Override
                public void onResponse(String deviceData) {
                    Utils.log("/// Device data response OK");
                    paymentInfoPresenter.postPaymentInfo(mCreditCard, deviceData);
                }
            });
        } else {
            paymentInfoPresenter.saveLocalCard(mCreditCard);
            goToNextStep();
        }
    }

    @Override
    public void onCardSelected(CreditCard selectedCard) {
        // Card-list events are only forwarded; with no listener set they are dropped.
        if (cardListChangeListener != null) {
            cardListChangeListener.onCardSelected(selectedCard);
        }
    }

    @Override
    public void onCardSelected(CreditCard selectedCard, CheckBox checkbox) {
        if (cardListChangeListener != null) {
            cardListChangeListener.onCardSelected(selectedCard, checkbox);
        }
    }

    @Override
    public void onCardAdded(CreditCard newCard) {
        if (cardListChangeListener != null) {
            cardListChangeListener.onCardAdded(newCard);
        }
    }

    @Override
    public void onCardRemoved(CreditCard removedCard) {
        if (cardListChangeListener != null) {
            cardListChangeListener.onCardRemoved(removedCard);
        }
    }

    @Override
    public void onLoad(List<CreditCard> cards) {
        if (cardListChangeListener != null) {
            cardListChangeListener.onLoad(cards);
        }
    }

    /**
     * True from the start of tokenizing until a nonce or error callback, or the retry, clears it.
     */
    private boolean tokenize = false;

    @Override
    public void onError(Exception error) {
        // Stops the retry timer from rebuilding the fragment after an error has already been
        // shown.
        tokenize = false;
        hideProgress();
        String message = getString(R.string.error_unable_to_process_payment_card);
        // The error's own localized text replaces the generic message only when it is not blank.
        try {
            if (!StringUtils.isBlank(error.getLocalizedMessage())) {
                message = error.getLocalizedMessage();
            }
        } catch (Exception ignored) {
        }
        Utils.displayErrorMessage(getContext(), message, "");
        error.printStackTrace();
    }

    /**
     * Order results do not matter on this screen; onResponsePaymentToken is the only order
     * callback that acts.
     */
    @Override
    public void onResponseOrderSuccess(String message) {

    }

    @Override
    public void onResponseOrderValidation(ResponseWLOrder responseApi) {
    }

    @Override
    public void onResponseOrderValidationSuccess(ResponseWLOrder responseApi) {
    }

    @Override
    public void setOrders(List<Order> orders) {
    }

    @Override
    public void onResponsePurchasedWines() {
    }

    @Override
    public void onResponsePaymentToken() {
        // Builds the fragment once; later token responses leave the existing one in place.
        if (btFragment == null) {
            initBraintreeFragment();
        }
    }

    private void initBraintreeFragment() {
        try {
            // Takes the token kept in IxverixPref, which the token request in onResume is meant to
            // supply first.
            btFragment = BraintreeFragment.newInstance(getActivity(),
                    mIxverixPref.getPaymentToken());
            btFragment.addListener(this);
        } catch (InvalidArgumentException exception) {
            // A bad token is reported through onError only while attached, since onError reads
            // resources and the context.
            if (isAdded()) {
                onError(exception);
            }
        }
    }

    private void reloadStatesOptions() {
        // Adds the blank placeholder only when index 0 has a state code, so repeated calls do not
        // stack placeholders; the list must not be empty here.
        if (!StringUtils.isBlank(statesList.get(0).getStateCode())) {
            statesList.add(0, new State());
        }
        ArrayAdapter<State> stateAdapter = new ArrayAdapter<State>(getActivity(), android.R.layout.simple_spinner_item, statesList) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Context mContext = view.getContext();
                TextView text = (TextView) view.findViewById(android.R.id.text1);
                // The closed spinner shows only the state code; the dropdown rows use the
                // adapter's default text for each State.
                text.setText(statesList.get(position).getStateCode());
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        mContext.getResources().getDimension(R.dimen.wl_default_text_size_medium_large));
                return view;
            }
        };
        stateAdapter.setDropDownViewResource(com.facebook.R.layout.support_simple_spinner_dropdown_item);
        spinnerState.setAdapter(stateAdapter);
        // Leaves a selection made earlier in place and otherwise starts on the first entry, which
        // is the placeholder.
        if (selectedState == null) {
            selectedState = !statesList.isEmpty() ? statesList.get(0) : statePresenter.defaultState();
        }
    }

    private void goToNextStep() {
        hideProgress();

        // In checkout the screen closes before the listeners are told; otherwise they are told
        // first and the screen closes after.
        if (isFromCheckout) {
            getActivity().onBackPressed();
        }

        if (listener != null) {
            listener.onPaymentInfoSaved(mCreditCard);
        }
        if (cardListChangeListener != null) {
            cardListChangeListener.onCardAdded(mCreditCard);
        }

        if (!isFromCheckout) {
            getActivity().onBackPressed();
        }
    }

}
