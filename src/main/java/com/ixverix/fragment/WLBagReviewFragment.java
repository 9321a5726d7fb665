/*
 * Runs the checkout review screen for the account's current order. It shows the address or pickup
 * location on a map, along with the delivery window, driver tip, gift message, payment method,
 * amounts and total, and lets the user edit each of them. Address, window, pickup and tip edits
 * are sent to the server through OrderPresenter for validation; the validation callbacks set
 * isOrderVerified and currentError and redraw the screen through setupOrderDetails. Placing an
 * order needs a verified order and a Braintree fragment built from a payment token: saved cards
 * post at once, new cards are tokenized first, and Google Pay goes through a Braintree payment
 * request. Post responses that are still in process are polled again until they reach a final
 * state or the 20-second window runs out, and then the bag fragment is told of success or of the
 * in-process order.
 */
package com.ixverix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.GooglePayment;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.GooglePaymentRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.activity.WebViewActivity;
import com.ixverix.adapter.WLOrderDetailAdapter;
import com.ixverix.bean.AppAddress;
import com.ixverix.bean.CartEntry;
import com.ixverix.bean.CreditCard;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.Order;
import com.ixverix.database.UserDbUtils;
import com.ixverix.event.AddToBagEvent;
import com.ixverix.event.OrderInProcessEvent;
import com.ixverix.event.OrderSuccessEvent;
import com.ixverix.event.PaymentInfoUpdatedEvent;
import com.ixverix.imagecaching.AsyncTask;
import com.ixverix.interfaces.GiftMessageListener;
import com.ixverix.interfaces.LocalDeliveryListener;
import com.ixverix.interfaces.PaymentInfoListener;
import com.ixverix.interfaces.PickupLocationListener;
import com.ixverix.model.WLContactInfo;
import com.ixverix.model.WLOrder;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.OrderPresenter;
import com.ixverix.services.object.OrderAmount;
import com.ixverix.services.object.OrderDeliveryTipOption;
import com.ixverix.services.object.OrderDeliveryWindow;
import com.ixverix.services.response.ResponseWLOrder;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AndroidPayUtils;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.CurrencyUtils;
import com.ixverix.utilities.FragmentContainer;
import com.ixverix.utilities.MapUtils;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WLBagTagger;
import com.ixverix.utilities.WLMapUtils;
import com.ixverix.views.CartView;
import com.ixverix.views.OrderView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.wallet.ShippingAddressRequirements;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.WalletConstants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.orhanobut.hawk.Hawk;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the presenter views for cart and order responses, the Braintree nonce, error and
 * readiness callbacks, the pickup dialog's interface and the payment screen's listener, so each of
 * those results comes back to this fragment through the matching method.
 */
@SuppressWarnings("ResourceAsColor")
public class WLBagReviewFragment extends BaseAuthFragment implements CartView, OrderView,
        PaymentMethodNonceCreatedListener, BraintreeErrorListener, WLBagPickupLocationsDialogFragment.PickupInterface,
        PaymentInfoListener, BraintreeResponseListener<Boolean> {

    /**
     * Limit in milliseconds on how long in-process status polling continues, measured from the
     * first in-process response to the latest one; 20000 is about twenty seconds.
     */
    private static final long ORDER_POLLING_TIMEOUT_MILIS = 20000;
    /**
     * Placeholder amount for the synthetic custom tip option, kept until the user saves a real
     * value in the custom tip dialog.
     */
    private static final String DEFAULT_TIP_AMOUNT = "-1";
    private static final String DEFAULT_TIP_DISPLAY_NAME = "Custom";

    /**
     * Cart entries delivered by onResponseGetCartItems; the list is refilled in place, so the same
     * instance is kept.
     */
    private List<CartEntry> cartItems = new ArrayList<>();
    private WLOrder currentOrder;
    /**
     * True only after the server has accepted the current order; placeOrder refuses to go on
     * otherwise, and the place-order button tint follows it.
     */
    private boolean isOrderVerified;
    private TextView textOrderTotal;
    private AppCompatTextView textDeliveryPolicy, textDeliveryPolicyPay;
    private LinearLayout addPaymentLayout, containerDeliveryWindow;
    private RelativeLayout containerShippingLocation;
    /**
     * Synthetic "Custom" tip option, created once and put at the head of the server's tip options,
     * so it keeps its saved amount and selection across rebuilds.
     */
    private OrderDeliveryTipOption customTipOption;
    /**
     * Cache of the last payment card read from preferences, so preferences are read again only
     * while this is still null.
     */
    private CreditCard lastUsedCreditCard;
    private IxverixAccount mAccount;
    private IxverixPref mIxverixPref;
    private MapView mapView;
    private RecyclerView orderDetailsList;
    private WLOrderDetailAdapter orderDetailAdapter;
    private LinearLayout androidPayShippingLocation;
    private AppCompatTextView textEditAddress;
    private AppCompatTextView textWindow;
    private AppCompatTextView textShipToStreet;
    private AppCompatButton buttonPlaceOrder;
    private RelativeLayout layoutPromoCode;
    private TextView textPromoCodeCaption, textPromoDiscount;
    private AppCompatTextView textShipToCityStateZipcode, textShipToName;
    private TextView textShippingTo;
    private OrderPresenter orderPresenter;
    private LinearLayout layoutPaymentInfo, ccPaymentDetail, androidPayPaymentDetail;
    private LinearLayout containerGiftMessage, containerTip;
    private SegmentedGroup segmentedTip;
    private AppCompatTextView textGiftRecipient, textGiftMessage, textEditGiftMessage;
    private AppCompatTextView textCreditCard;
    private ActionBar toolbar;
    private WLMainActivity mActivity;
    /**
     * Dialog and screen fragments created on first use and reused on later opens.
     */
    private WLSettingsCreditCardFragment creditCardFragment;
    private WLBagSelectWindowFragment selectWindowFragment;
    /**
     * Polling state: isPollingOrder stays true while in-process responses keep arriving,
     * pollingStartMilis is stamped on the first one and pollingEndMilis on each one, and their
     * difference is compared with the timeout. resetPollingFlags zeroes all four.
     */
    private boolean isPollingOrder = false;
    /**
     * When set, a successful validation posts the order straight away instead of only hiding
     * progress.
     */
    private boolean postOrderAfterValidate;
    /**
     * Set when a Google Pay checkout had to fetch a payment token first; onResponsePaymentToken
     * then resumes the Google Pay request and clears it.
     */
    private boolean placeOrderAfterGetToken;
    private int pollingCount = 0;
    private long pollingStartMilis;
    private long pollingEndMilis;
    private WLBagTagger mEventTagger;

    private RelativeLayout androidPayButton;
    private EditText editAmount;
    private BraintreeFragment btFragment;
    private TextWatcher textWatcher;
    private AlertDialog tipDialog;
    /**
     * Google Pay transaction details, rebuilt from the order total by prepareCart just before each
     * payment request.
     */
    private TransactionInfo transactionInfo;
    private boolean mIsAndroidPayAvailable;
    /**
     * Last validation error message; placeOrder shows it in preference to the generic alerts when
     * the order can't be placed.
     */
    private String currentError;
    private ViewFlipper flipperPayButton;
    /**
     * Child indexes in flipperPayButton: 0 shows the regular place-order button and 1 the Google
     * Pay button.
     */
    private static final int REGULAR_PAY_LAYOUT = 0;
    private static final int ANDROID_PAY_LAYOUT = 1;
    /**
     * Custom tip as a percent of the subtotal, recomputed on every edit of the custom tip field.
     */
    private double tipPercentage;

    /**
     * Registers for EventBus events and retains the instance across configuration changes, then
     * loads the account's current order. Without an order it shows an alert and leaves the screen.
     * With an order it requests a Braintree payment token, whose arrival triggers
     * onResponsePaymentToken. mEventTagger is only created in that branch, which is why onPause
     * checks it for null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);
        setHasOptionsMenu(true);
        setRetainInstance(true);

        mActivity = (WLMainActivity) getActivity();
        isOrderVerified = false;
        mAccount = IxverixAccount.getInstance(mActivity);
        orderPresenter = new OrderPresenter(mActivity, this);
        mIxverixPref = new IxverixPref(mActivity);
        currentOrder = IxverixAccount.getInstance(mActivity).getCurrentOrder();
        mIsAndroidPayAvailable = mIxverixPref.getAndroidPayReady();
        // Writes the cached readiness back to preferences, where it is cleared if the Google Pay
        // app is no longer installed.
        updateAndroidPayAvailability(mIsAndroidPayAvailable);

        if (null == currentOrder) {
            showToast(getString(R.string.alert_unverified_order));
            getActivity().onBackPressed();
        } else {
            getPaymentToken();
            mEventTagger = new WLBagTagger(mActivity);
        }
    }

    /**
     * Asks the presenter for a payment token for the order's fulfiller; the id is parsed as an
     * int, so a non-numeric id throws NumberFormatException here.
     */
    private void getPaymentToken() {
        int fulfillerId = Integer.valueOf(currentOrder.getFulfiller().getId());
        orderPresenter.getPaymentToken(fulfillerId);
    }

    /**
     * Inflates the review layout and binds its views; listeners and content are attached later, in
     * onViewCreated.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the container already holds before this screen is inflated into it.
        if (container != null) {
            container.removeAllViews();
        }

        View view = inflater.inflate(R.layout.f_wl_bag_review, container, false);

        toolbar = ((WLMainActivity) getActivity()).getSupportActionBar();
        if (toolbar != null) {
            toolbar.setTitle("Checkout");
        }

        mapView = (MapView) view.findViewById(R.id.map);
        androidPayShippingLocation = (LinearLayout) view.findViewById(R.id.androidPayShippingLocation);
        containerShippingLocation = (RelativeLayout) view.findViewById(R.id.containerShippingLocation);
        textShippingTo = (TextView) view.findViewById(R.id.textShippingTo);
        textShipToName = (AppCompatTextView) view.findViewById(R.id.textShipToName);
        textShipToStreet = (AppCompatTextView) view.findViewById(R.id.textShipToStreet);
        textShipToCityStateZipcode = (AppCompatTextView) view.findViewById(R.id.textShipToCityStateZipcode);
        textEditAddress = (AppCompatTextView) view.findViewById(R.id.textEditAddress);
        androidPayButton = (RelativeLayout) view.findViewById(R.id.androidPayButtonReview);
        flipperPayButton = (ViewFlipper) view.findViewById(R.id.flipperPayButton);
        textDeliveryPolicy = (AppCompatTextView) view.findViewById(R.id.textDeliveryPolicy);
        textDeliveryPolicyPay = (AppCompatTextView) view.findViewById(R.id.textDeliveryPolicyPay);
        containerDeliveryWindow = (LinearLayout) view.findViewById(R.id.containerDeliveryWindow);
        textWindow = (AppCompatTextView) view.findViewById(R.id.textWindow);
        layoutPaymentInfo = (LinearLayout) view.findViewById(R.id.layoutPaymentInfo);
        addPaymentLayout = (LinearLayout) view.findViewById(R.id.layoutAddPaymentInfo);
        ccPaymentDetail = (LinearLayout) view.findViewById(R.id.creditCardPaymentDetail);
        textCreditCard = (AppCompatTextView) view.findViewById(R.id.textCreditCard);
        androidPayPaymentDetail = (LinearLayout) view.findViewById(R.id.androidPayPaymentDetail);
        containerGiftMessage = (LinearLayout) view.findViewById(R.id.containerGiftMessage);
        textGiftRecipient = (AppCompatTextView) view.findViewById(R.id.textGiftRecipient);
        textGiftMessage = (AppCompatTextView) view.findViewById(R.id.textGiftMessage);
        textEditGiftMessage = (AppCompatTextView) view.findViewById(R.id.textEditGiftMessage);
        // The order id row belongs to placed orders, so it is hidden on this review screen.
        RelativeLayout containerOrderId = (RelativeLayout) view.findViewById(R.id.containerOrderId);
        containerOrderId.setVisibility(View.GONE);

        orderDetailsList = (RecyclerView) view.findViewById(R.id.orderAmountsList);
        LinearLayoutManager orderDetailLayoutManager = new LinearLayoutManager(getActivity());
        // Auto-measure lets the amounts list size itself to its rows.
        orderDetailLayoutManager.setAutoMeasureEnabled(true);
        orderDetailsList.setLayoutManager(orderDetailLayoutManager);

        // The promo row is set up read-only: the add-promo link is hidden and the discount text is
        // shown.
        layoutPromoCode = (RelativeLayout) view.findViewById(R.id.layoutPromoCode);
        textPromoCodeCaption = (TextView) layoutPromoCode.findViewById(R.id.textPromoCodeCaption);
        TextView textAddPromoCode = (TextView) layoutPromoCode.findViewById(R.id.textPromoCode);
        textAddPromoCode.setVisibility(View.GONE);
        textPromoDiscount = (TextView) layoutPromoCode.findViewById(R.id.textPromoDiscount);
        textPromoDiscount.setVisibility(View.VISIBLE);

        textOrderTotal = (AppCompatTextView) view.findViewById(R.id.textOrderTotal);
        buttonPlaceOrder = (AppCompatButton) view.findViewById(R.id.buttonBagPlaceOrder);

        containerTip = (LinearLayout) view.findViewById(R.id.containerTip);
        segmentedTip = (SegmentedGroup) view.findViewById(R.id.segmentedTip);
        segmentedTip.setTintColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        segmentedTip.setBackground(getResources().getDrawable(R.drawable.wl_rounded_accent_button_normal));

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // MapView needs its lifecycle calls forwarded by hand; null is passed, so no saved map
        // state is restored.
        mapView.onCreate(null);
        mapView.setClickable(false);
        containerDeliveryWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditWindowDialog();
            }
        });

        View.OnClickListener deliveryPolicy = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShippingPolicy();
            }
        };

        textDeliveryPolicy.setClickable(true);
        textDeliveryPolicy.setOnClickListener(deliveryPolicy);
        textDeliveryPolicyPay.setClickable(true);
        textDeliveryPolicyPay.setOnClickListener(deliveryPolicy);
        textEditAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pickup orders choose a store location; other methods open the address-and-window
                // picker with its address list shown.
                if (currentOrder.getFulfillmentMethod().equals("pickup")) {
                    showPickupAddressDialog();
                } else {
                    showSelectAddressDialog();
                }
            }
        });

        View.OnClickListener paymentInfoOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaymentInfoOptions();
            }
        };

        layoutPaymentInfo.setOnClickListener(paymentInfoOnClick);
        textEditGiftMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditGiftMessage();
            }
        });

        View.OnClickListener placeOrderListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeOrder();
            }
        };
        // Both the regular button and the Google Pay button run placeOrder, which picks the
        // payment path from the order itself.
        buttonPlaceOrder.setOnClickListener(placeOrderListener);
        androidPayButton.setOnClickListener(placeOrderListener);

        setupOrderDetails();
    }

    /**
     * Rebuilds the tip selector for delivery orders that have tip options and hides it otherwise.
     * Each option becomes a radio button of equal weight. Tapping a fixed amount stores it and
     * revalidates the order; tapping Custom opens the amount dialog.
     */
    private void setupTipForDriver() {
        final List<OrderDeliveryTipOption> options = currentOrder.getDeliveryTipOptions();

        if (currentOrder.getFulfillmentMethod().equals("delivery") && options != null) {
            containerTip.setVisibility(View.VISIBLE);
            segmentedTip.removeAllViews();

            if (customTipOption == null) {
                customTipOption = new OrderDeliveryTipOption(DEFAULT_TIP_AMOUNT, DEFAULT_TIP_DISPLAY_NAME);
                customTipOption.setCustomAmount(true);
            }

            // A missing tip counts as zero, so parseDouble never receives null.
            String orderDeliveryTip = currentOrder.getDeliveryTip();
            if (orderDeliveryTip == null) orderDeliveryTip = "0";

            double orderDeliveryTipAmount = Double.parseDouble(orderDeliveryTip);

            // While a custom amount is selected, the fixed options keep their flags. Otherwise the
            // selection is recomputed by numeric match: a tip of "200" selects an option whose
            // amount is "200.0", because both parse to 200.0.
            if (!customTipOption.isSelected()) {
                for (OrderDeliveryTipOption option : options) {
                    option.setSelected(Objects.equals(Double.parseDouble(option.getAmount()), orderDeliveryTipAmount));
                }
            }

            // The custom option goes first only when the list doesn't already start with a custom
            // option, so rebuilding the same list doesn't add it twice.
            if (!options.isEmpty() && !options.get(0).isCustomAmount()) {
                options.add(0, customTipOption);
            }

            int index = 0;
            for (final OrderDeliveryTipOption option : options) {
                RadioButton radioButton = (RadioButton) getActivity().getLayoutInflater().inflate(R.layout.wl_row_tip, null);
                radioButton.setText(option.getDisplayName());
                segmentedTip.addView(radioButton);

                // Zero width with weight 1 makes the buttons share the group's width equally; the
                // params exist only after addView.
                RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) radioButton.getLayoutParams();
                params.width = 0;
                params.weight = 1;

                boolean selected = option.isSelected();
                radioButton.setChecked(selected);

                // The selected segment's style depends on its position: rounded left for the
                // first, rounded right for the last, flat accent in between. Unselected segments
                // are transparent.
                if (selected) {
                    if (index == 0) {
                        radioButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.wl_rounded_accent_button_left));
                    } else if (index == options.size() - 1) {
                        radioButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.wl_rounded_accent_button_right));
                    } else {
                        radioButton.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    }
                } else {
                    radioButton.setBackgroundColor(getResources().getColor(R.color.transparent));
                }

                radioButton.setTextColor(ContextCompat.getColor(getContext(), selected ? R.color.white : R.color.colorAccent));
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Custom always reopens the dialog, even when it is already selected. A
                        // fixed option acts only if it isn't selected yet, and it clears the
                        // custom flag so the numeric match takes over on the next rebuild.
                        if (option.isCustomAmount()) {
                            showCustomTipAmountDialog(option);
                        } else if (!option.isSelected()) {
                            customTipOption.setSelected(false);
                            setDeliveryTip(option);
                        }
                    }
                });

                // use default tip only if user has just selected fulfillment method
                if (option.getAmount().equals(currentOrder.getDefaultDeliveryTipAmount())
                        && currentOrder.isUseDefault()) {
                    // performClick runs the listener above, so the default amount is stored and
                    // validated; clearing useDefault stops later rebuilds from putting it back
                    // over the user's choice.
                    radioButton.performClick();
                    currentOrder.setUseDefault(false);
                }

                index++;
            }
        } else {
            containerTip.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the chosen amount into the order and revalidates; the validation response rebuilds
     * the screen, tip selector included.
     */
    private void setDeliveryTip(OrderDeliveryTipOption option) {
        currentOrder.setDeliveryTip(option.getAmount());
        validateOrder();
    }

    /**
     * Builds the custom tip dialog once and reuses it; the save handler keeps the option passed on
     * the first call. Each time the dialog is shown, the field is cleared and the keyboard is
     * forced open.
     */
    private void showCustomTipAmountDialog(final OrderDeliveryTipOption option) {
        if (tipDialog == null) {
            View tipDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.f_wl_bag_custom_amount, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.title_enter_tip_amount);
            builder.setView(tipDialogView);
            tipDialog = builder.create();

            editAmount = (EditText) tipDialogView.findViewById(R.id.editAmount);
            Button buttonSave = (Button) tipDialogView.findViewById(R.id.buttonSave);
            final TextView textPercentage = (TextView) tipDialogView.findViewById(R.id.textPercentage);

            // Formats input as money that shifts in from the right. Typing "5" into an empty field
            // parses 5, divides by 1000 and multiplies by 10, showing "0.05". Typing "0" next
            // gives "0.050", which parses to 0.05 and times 10 shows "0.50". Deleting back to
            // "0.5" leaves a shorter text, so the value is divided by 10 and "0.05" is shown.
            textWatcher = new TextWatcher() {
                private int lastLength;

                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Length before the edit, compared afterwards to tell a deletion from an
                    // insertion.
                    lastLength = charSequence.length();
                }

                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    Utils.loge("i = " + i + " | i1 = " + i1 + " | i2 = " + i2);
                }

                public void afterTextChanged(Editable editable) {
                    // The watcher is detached while it rewrites the text, because setText would
                    // otherwise re-enter afterTextChanged; it is attached again before the
                    // percentage is updated.
                    editAmount.removeTextChangedListener(textWatcher);
                    String original = editAmount.getText().toString();

                    DecimalFormat df = new DecimalFormat("#,###,##0.00");

                    if (!StringUtils.isBlank(original) && !original.equals(".")) {
                        // Grouping commas from the format are stripped before parsing, so
                        // "1,234.50" becomes 1234.5.
                        float current = Float.parseFloat(original.replace(",", ""));

                        // A zero value clears the field, so backspacing down to "0.00" leaves it
                        // empty.
                        if (current == 0.00f) {
                            editAmount.setText("");
                            editAmount.setSelection(editAmount.getText().toString().length());
                        } else {
                            if (lastLength > editable.length()) {
                                current = current / 10.0f;
                            } else {
                                // A text of one character only occurs on the first key into an
                                // empty field; dividing by 1000 and then multiplying by 10 turns
                                // digit d into d hundredths.
                                if (editAmount.getText().toString().length() == 1) {
                                    current = current / 1000.0f;
                                }
                                current = current * 10.0f;
                            }
                            editAmount.setText(df.format(current));
                            editAmount.setSelection(editAmount.getText().toString().length());
                        }
                    }
                    editAmount.addTextChangedListener(textWatcher);
                    double amount = getTipAmount(editAmount);
                    tipPercentage = getTipPercentage(amount);
                    textPercentage.setText(getString(R.string.percentage, String.valueOf(tipPercentage)));
                }
            };

            editAmount.addTextChangedListener(textWatcher);
            buttonSave.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The accepted amount is stored in the option scaled by 100, so 5.25 becomes
                    // "525.0", while the label shows it as currency. Marking the option selected
                    // keeps it chosen across the rebuild that validation triggers.
                    if (isTipAmountValid()) {
                        double amount = getTipAmount(editAmount);
                        option.setAmount("" + (100 * amount));
                        option.setDisplayName(CurrencyUtils.toCurrency(amount));
                        option.setSelected(true);
                        setDeliveryTip(option);
                        tipDialog.dismiss();
                    } else {
                        Utils.displayErrorMessage(getContext(), getString(R.string.error_invalid_tip_amount), "");
                    }
                }
            });
        }

        if (!tipDialog.isShowing()) {
            tipDialog.show();
            if (tipDialog.getWindow() != null) {
                tipDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            editAmount.setText("");
        }
    }

    /**
     * Reads the field as a plain number: empty counts as 0, commas are removed, and a lone "."
     * also gives 0.
     */
    private double getTipAmount(EditText editAmount) {
        String amountString = editAmount.getText().toString();
        if (amountString.equals("")) {
            amountString = "0";
        }
        amountString = amountString.replace(",", "");
        return !amountString.equals(".") ? Double.parseDouble(amountString) : 0;
    }

    /**
     * Divides the tip by the subtotal, scales by 10000 and rounds to two decimals; an amount of 5
     * with a subtotal of 2500 gives 20.0. A decimal comma from the locale is turned back into a
     * dot so that parseDouble accepts the text.
     */
    private double getTipPercentage(Double amount) {
        DecimalFormat df = new DecimalFormat("#.##");
        double percentage = (double) amount * 10000 / currentOrder.getSubTotal();
        return Double.parseDouble(df.format(percentage).replace(",", "."));
    }

    /**
     * Valid amounts lie strictly between 0 and 10000000 in the field's units; an empty field reads
     * as 0 and fails.
     */
    private boolean isTipAmountValid() {
        double amount = getTipAmount(editAmount);
        return amount > 0 && amount < 10000000;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initiateBraintreeFragment(getActivity(), mIxverixPref.getPaymentToken());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != mapView) {
            mapView.onResume();
        }

        if (btFragment != null) {
            btFragment.onResume();
            btFragment.addListener(this);
        }

        // An order without a fulfillment method can't be reviewed, so the tab's stack is cut back
        // to its root fragment.
        if (currentOrder != null && StringUtils.isBlank(currentOrder.getFulfillmentMethod())
                && fragmentActivity != null && fragmentActivity instanceof WLMainActivity) {
            WLMainActivity activity = (WLMainActivity) fragmentActivity;
            FragmentContainer container = activity.getCurrentFragmentContainer();
            container.clearStackExceptRootFragment();
        } else if (currentOrder != null) {
            // Only unverified orders are revalidated on resume, so coming back after a successful
            // validation doesn't call the server again.
            if (null != currentOrder && !isOrderVerified) {
                validateOrder();
            }
            mEventTagger.onStart(System.currentTimeMillis());

            if (currentOrder.hasPaymentCard()) {
                if (currentOrder.useAndroidPay() && !isAndroidPayAvailable()) {
                    // drop the Google Pay payment info once Google Pay is no longer available
                    currentOrder.invalidateGooglePay();
                }
            }
        }
    }

    @Override
    public void onPause() {
        hideProgress();
        if (null != mapView) {
            mapView.onPause();
        }

        if (btFragment != null) {
            btFragment.removeListener(this);
            btFragment.onPause();
        }

        new Thread() {
            public void run() {
                if (mEventTagger == null) return;
                mEventTagger.onReviewDismissed(currentOrder, isOrderVerified);
                mEventTagger.updateOrderAttributes(currentOrder);
                mEventTagger.onDestroy(System.currentTimeMillis());
            }
        }.run();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        try {
            EventBus.getDefault().unregister(this);
            mapView.onDestroy();
            btFragment.onDestroy();
        } catch (NullPointerException e) {
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (null != mapView) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onDetach() {
        if (btFragment != null) {
            btFragment.onDetach();
        }
        super.onDetach();
    }

    /**
     * Redraws every section from currentOrder and is called after each validation and payment
     * change. It does nothing until the fragment is attached, so callbacks that arrive while it is
     * detached don't touch the views.
     */
    private void setupOrderDetails() {
        if (null != currentOrder && isAdded()) {

            setupTipForDriver();

            showShippingAddress();

            // The edit-address link shows for methods other than delivery, except for pickup
            // orders that don't require choosing a location; delivery orders have no link here.
            boolean showEditAddressButton = !currentOrder.getFulfillmentMethod().equals("delivery");
            if (showEditAddressButton && currentOrder.getFulfillmentMethod().equals("pickup") && !currentOrder.isPickupLocationRequired()) {
                showEditAddressButton = false;
            }
            textEditAddress.setVisibility(showEditAddressButton ? View.VISIBLE : View.GONE);
            // Payment defaults are applied before the payment info is painted, so a remembered
            // card or the Google Pay placeholder appears on the first draw.
            setDefaultPaymentFromLastSucceedOrder();
            updatePaymentInfo();
            setupGiftMessage();
            reloadOrderDetail();

            // Promo Code
            layoutPromoCode.setVisibility(!currentOrder.isUsePromoCode() || currentOrder.hasDiscountAmount() ?
                    View.GONE : View.VISIBLE);

            // The promo row is visible only when a code is in use and the order has no discount
            // amount, but the caption and discount text are filled whenever a code is in use.
            if (currentOrder.isUsePromoCode()) {
                textPromoCodeCaption.setText(currentOrder.getPromoCode());
                textPromoDiscount.setText(currentOrder.getDisplayDiscount());
            }

            // Order Total
            textOrderTotal.setText(currentOrder.getDisplayTotal());

            // The button tint follows verification; taps on a grey button still reach placeOrder,
            // which shows the reason.
            togglePlaceOrderButton(isOrderVerified);
        }
    }

    private void setupGiftMessage() {
        // A gift flag of 1 shows the recipient and message; any other value hides the section.
        if (currentOrder.getGift() == 1) {
            containerGiftMessage.setVisibility(View.VISIBLE);
            textGiftRecipient.setText(currentOrder.getGiftRecipient());
            textGiftMessage.setText(currentOrder.getGiftMessage());
        } else {
            containerGiftMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Shows where the order goes or is collected. The map is redrawn asynchronously. The text
     * block uses the shipping address, or one assembled from the order's own fields when there is
     * none. Delivery labels it as a delivery location and shows the window; pickup replaces the
     * address with the chosen pickup location or, failing that, the fulfiller's.
     */
    private void showShippingAddress() {
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                MapUtils.clearMap(getContext(), mMap);
                mMap.getUiSettings().setMapToolbarEnabled(false);
                WLMapUtils.locateOrder(mActivity, mMap, currentOrder);
            }
        });

        currentOrder.setupAttributesFromShippingAddress();
        String shippingToLabel = mActivity.getResources().getString(R.string.title_shipping_to);
        String fulfillmentMethod = currentOrder.getFulfillmentMethod();
        AppAddress displayAddress;

        if (currentOrder.getShippingAddress() != null) {
            displayAddress = currentOrder.getShippingAddress();
        } else {
            displayAddress = new AppAddress();
            displayAddress.setFirstNameStr(currentOrder.getName());
            displayAddress.setStreetAddress1Str(currentOrder.getStreet1());
            displayAddress.setStreetAddress2Str(currentOrder.getStreet2());
            displayAddress.setCityStr(currentOrder.getCity());
            displayAddress.setStateStr(currentOrder.getState());
            // The same state value fills both the state name and the state code of the assembled
            // address.
            displayAddress.setCodeStateStr(currentOrder.getState());
            displayAddress.setZipCodeStr(currentOrder.getZip());
            displayAddress.setPhoneNo(currentOrder.getPhone_number());
            displayAddress.setEmailId(currentOrder.getEmail());
        }

        // The window row is hidden first, so only the delivery branch turns it back on.
        containerDeliveryWindow.setVisibility(View.GONE);

        if (fulfillmentMethod.equals("delivery")) {
            shippingToLabel = getString(R.string.title_delivery_location);
            containerDeliveryWindow.setVisibility(View.VISIBLE);
            textWindow.setText((currentOrder.getSelectedDeliveryWindow() != null ? currentOrder.getSelectedDeliveryWindow().getDescription() : ""));
            textShipToStreet.setText(StringUtils.isBlank(displayAddress.getStreetAddress2Str())
                    ? displayAddress.getStreetAddress1Str()
                    : getString(R.string.label_address_with_street2,
                    displayAddress.getStreetAddress1Str(),
                    displayAddress.getStreetAddress2Str()));
        } else if (fulfillmentMethod.equals("pickup")) {
            shippingToLabel = getString(R.string.title_pick_up_location);
            Fulfiller fulfiller = (currentOrder.getPickupLocation() != null ? currentOrder.getPickupLocation() : currentOrder.getFulfiller());
            displayAddress = fulfiller.getAddress();
        }

        textShippingTo.setText(shippingToLabel);
        textShipToName.setText(displayAddress.getFirstNameStr());
        textShipToStreet.setText(fulfillmentMethod.equals("pickup") || StringUtils.isBlank(displayAddress.getStreetAddress2Str()) ?
                displayAddress.getStreetAddress1Str()
                : getString(R.string.label_address_with_street2,
                displayAddress.getStreetAddress1Str(),
                displayAddress.getStreetAddress2Str()));
        textShipToCityStateZipcode.setText(getString(R.string.city_state_zip_line, displayAddress.getCityStr(), displayAddress.getStateStr(), displayAddress.getZipCodeStr()));
    }

    /**
     * Entry point for both pay buttons. A complete, verified order goes either to Google Pay or to
     * card payment: a saved card posts at once, while a new card is tokenized and then posted from
     * onPaymentMethodNonceCreated. Otherwise an error dialog shows currentError if it is set, or
     * else the unverified-order or generic message, titled with the toolbar title or "Error".
     */
    private void placeOrder() {
        if (isOrderComplete() && isOrderVerified) {

            if (currentOrder.getIsUseGooglePay()) {
                placeOrderWithAndroidPay();
            } else {
                showProgress(getString(R.string.loading));

                if (currentOrder.getCreditCard().isValidSavedPaymentCard()) {
                    postOrder();
                } else {
                    CreditCard.tokenizeCard(btFragment, currentOrder.getCreditCard());
                }
            }
        } else {
            String message;

            if (!StringUtils.isBlank(currentError)) {
                message = currentError;
            } else {
                message = getString(!isOrderVerified ? R.string.alert_unverified_order : R.string.common_error_msg);
            }

            Utils.displayErrorMessage(getContext(), message,
                    ((toolbar != null && toolbar.getTitle() != null) ? toolbar.getTitle().toString() : "Error"));
        }
    }

    /**
     * Has three outcomes. If Google Pay is unusable, failure is reported. If no token is stored,
     * one is requested and placeOrderAfterGetToken is set, so onResponsePaymentToken calls this
     * method again. Otherwise the order is switched to Google Pay and a request goes out through
     * Braintree, whose nonce comes back in onPaymentMethodNonceCreated.
     */
    private void placeOrderWithAndroidPay() {
        if (!isAndroidPayAvailable()) {
            onFailure(getString(R.string.android_google_pay_not_available));
        } else if (mIxverixPref.getPaymentToken() == null) {
            getPaymentToken();
            placeOrderAfterGetToken = true;
        } else {
            currentOrder.setAndroidPayPayment();
            prepareCart(currentOrder);
            // The request carries the final total and asks Google Pay for a shipping address
            // limited to AppConstants.SHIPPABLE_COUNTRY_CODES, but not for a phone number.
            GooglePaymentRequest googlePaymentRequest = new GooglePaymentRequest()
                    .transactionInfo(transactionInfo)
                    .shippingAddressRequired(true)
                    .phoneNumberRequired(false)
                    .shippingAddressRequirements(ShippingAddressRequirements.newBuilder()
                            .addAllowedCountryCodes(new ArrayList<>(Arrays.asList(AppConstants.SHIPPABLE_COUNTRY_CODES)))
                            .build());

            // Any Throwable from the request, errors included, is caught and shown as a dialog, so
            // checkout stays on screen.
            try {
                GooglePayment.requestPayment(btFragment, googlePaymentRequest);
            } catch (Throwable throwable) {
                Utils.displayErrorMessage(getContext(), "Google Pay is currently unavailable", "Error");
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Builds the transaction info from the order's total string, marked final and priced in US
     * dollars.
     */
    private void prepareCart(WLOrder order) {
        transactionInfo = TransactionInfo.newBuilder()
                .setTotalPrice(order.getStrTotal())
                .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
                .setCurrencyCode("USD")
                .build();
    }

    @Override
    public void onResponseGetCartItems(List<CartEntry> cartEntryList) {
        if (null == cartItems) {
            cartItems = cartEntryList;
        } else {
            cartItems.clear();
            cartItems.addAll(cartEntryList);
        }
    }

    @Override
    public void onResponseSuccess() {
    }

    @Override
    public void onResponseDeleteSuccess(CartEntry cartEntry) {
    }

    @Override
    public void onFailure(String errorMsg) {
        resetPollingFlags();
        hideProgress();

        if (errorMsg.length() > 50) {
            Utils.displayErrorMessage(getContext(), errorMsg, "");
        } else {
            try {
                SpannableStringBuilder builder = new SpannableStringBuilder().append(errorMsg);
                builder.setSpan(new ForegroundColorSpan(Color.WHITE), 0, errorMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                Snackbar.make(buttonPlaceOrder, builder, Snackbar.LENGTH_SHORT).show();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onResponseOrderSuccess(String responseString) {
        try {
            Gson gson = new GsonBuilder().create();
            WLOrder result = gson.fromJson(responseString, WLOrder.class);
            result.setShippingAddress(currentOrder.getShippingAddress());

            if (currentOrder.useAndroidPay()) {
                result.setAndroidPayPayment();
            }

            if (result.amounts == null || result.amounts.isEmpty()) {
                result.setAmounts(currentOrder.amounts);
            }

            // Any parsed response marks the order verified and clears the stored promo code,
            // whatever the result turns out to be.
            isOrderVerified = true;
            mIxverixPref.removePromoCode();

            if (result.isInProcess()) {
                // The start time is stamped only on the first in-process response of a run; later
                // ones only move the end time. If the first comes at t and another at t+12000,
                // polling continues; one at t+21000 gives 21000 ≥ 20000 and polling stops.
                if (!isPollingOrder) {
                    pollingStartMilis = System.currentTimeMillis();
                }

                isPollingOrder = true;
                pollingEndMilis = System.currentTimeMillis();
                pollingCount++;
                Utils.log("#review polling order status : [" + pollingCount + "] " + result.getResult());

                if (isPollingTimeoutReached()) { // break polling loop on timeout
                    // On timeout the screen leaves the checkout stack, and the bag fragment gets
                    // an in-process event instead of a success event.
                    int lastCount = pollingCount;
                    resetPollingFlags();

                    hideProgress();
                    handleFragmentStack();
                    OrderInProcessEvent event = new OrderInProcessEvent(getContext(), result);
                    AppConstants.mBagFragment.onPostOrder(event);
                    Utils.log("#review polling timeout reached on count " + lastCount + " : " + result.getResult());
                } else { // continue polling for order status
                    orderPresenter.pollWLOrderStatus(result);
                }
            } else {
                resetPollingFlags();

                hideProgress();

                // An authorized payment remembers the card as last used and saves it to the
                // account before checkout is left and success is reported.
                if (result.isAuthorized()) {
                    mIxverixPref.setLastUsedPaymentCardNumber(currentOrder.getCreditCard());
                    IxverixAccount.getInstance(getContext()).setCreditCard(currentOrder.getCreditCard(), true);

                    handleFragmentStack();
                    OrderSuccessEvent event = new OrderSuccessEvent(getContext(), result);
                    AppConstants.mBagFragment.onPostOrder(event);
                } else if (result.isDeclined()) {
                    // With a server message, that message is shown under the generic declined
                    // title; without one, the generic declined text becomes the message and the
                    // title is empty.
                    String errorMessage = !StringUtils.isBlank(result.getPaymentErrorMessage())
                            ? result.getPaymentErrorMessage()
                            : getString(R.string.error_declined_credit_card_payment);
                    String errorTitle = !StringUtils.isBlank(result.getPaymentErrorMessage())
                            ? getString(R.string.error_declined_credit_card_payment) : "";
                    Utils.displayErrorMessage(mActivity, errorMessage, errorTitle);
                } else {
                    // Any other final state unverifies the order, so it must pass validation again
                    // before another attempt.
                    isOrderVerified = false;
                    onFailure(result.getStatusShortDescription());
                }

                Utils.log("#review order state '" + result.getResult()
                        + "', reason : " + result.getStatusShortDescription());
            }
        } catch (Exception gsonEx) {
            resetPollingFlags();
            onFailure(gsonEx.getMessage() != null ? gsonEx.getMessage() : getString(R.string.common_error_msg));
            gsonEx.printStackTrace();
        }
    }

    @Override
    public void onResponseOrderValidation(ResponseWLOrder responseEntityValidateOrder) {
        hideProgress();
        resetPollingFlags();

        if (null != responseEntityValidateOrder) {
            if (responseEntityValidateOrder.getData() != null) {
                currentOrder.setTotal(responseEntityValidateOrder.getData().getTotal());
            }
            isOrderVerified = !responseEntityValidateOrder.hasError() && StringUtils.isBlank(responseEntityValidateOrder.getError_message());

            if (!isOrderVerified) {
                // Kept so that a later placeOrder tap repeats the same reason.
                currentError = responseEntityValidateOrder.getError_message();
                Utils.displayErrorMessage(getContext(), currentError, "Checkout");
            }

            if (responseEntityValidateOrder.getData() != null
                    && StringUtils.isBlank(responseEntityValidateOrder.getData().getFulfillmentMethod())
                    && fragmentActivity != null
                    && fragmentActivity instanceof WLMainActivity) {
                WLMainActivity activity = (WLMainActivity) fragmentActivity;
                FragmentContainer container = activity.getCurrentFragmentContainer();
                container.clearStackExceptRootFragment();
            }
        }

        setupOrderDetails();
    }

    @Override
    public void onResponseOrderValidationSuccess(ResponseWLOrder order) {
        currentError = "";
        isOrderVerified = currentOrder.hasPaymentCard() && !order.hasError();

        if (!currentOrder.hasPaymentCard()) {
            currentError = "Choose payment info first!";
        }

        mAccount.setCurrentOrder(currentOrder);
        setupOrderDetails();

        if (postOrderAfterValidate) {
            postOrder();
            postOrderAfterValidate = false;
        } else {
            hideProgress();
        }
    }

    @Override
    public void onResponsePaymentToken() {
        initiateBraintreeFragment(getActivity(), mIxverixPref.getPaymentToken());

        if (placeOrderAfterGetToken) {
            placeOrderWithAndroidPay();
            placeOrderAfterGetToken = false;
        }
    }

    @Override
    public void setOrders(List<Order> orders) {
    }

    @Override
    public void onResponsePurchasedWines() {
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        if (paymentMethodNonce instanceof GooglePaymentCardNonce) {
            GooglePaymentCardNonce googlePaymentCardNonce = (GooglePaymentCardNonce) paymentMethodNonce;
            currentOrder.setEmail(googlePaymentCardNonce.getEmail());
            currentOrder.setCreditCard(googlePaymentCardNonce);
        } else if (currentOrder.getCreditCard() != null) {
            String nonce = paymentMethodNonce.getNonce();
            currentOrder.setPaymentMethodNonce(paymentMethodNonce);
            currentOrder.getCreditCard().setPaymentNonce(nonce);
        }

        if (isOrderVerified) {
            postOrder();
        }
    }

    /**
     * Complete means Braintree is ready and the order has either a payment card or a Braintree
     * nonce.
     */
    private boolean isOrderComplete() {
        return btFragment != null
                && (currentOrder.hasPaymentCard() || !StringUtils.isBlank(currentOrder.getBraintreeNonce()));
    }

    /**
     * The window row reuses the address picker with its address list hidden.
     */
    private void showEditWindowDialog() {
        showSelectAddressDialog(false);
    }

    private void showSelectAddressDialog() {
        showSelectAddressDialog(true);
    }

    /**
     * Configures and shows one reused picker dialog. Its listener applies the chosen address and
     * window, redraws the address and validates the order. The presenter is called directly here,
     * so no progress indicator is shown for this validation.
     */
    private void showSelectAddressDialog(boolean withAddress) {
        FragmentManager fm = getFragmentManager();

        if (selectWindowFragment == null) {
            selectWindowFragment = WLBagSelectWindowFragment.newInstance();
            Bundle arg = new Bundle();
            arg.putString("from", "Bag");
            selectWindowFragment.setArguments(arg);
        }

        selectWindowFragment.setSelectedAddress(currentOrder.getShippingAddress());
        boolean forShipIt = currentOrder.getFulfillmentMethod().equals("shipping");
        selectWindowFragment.setShowAddressList(withAddress);
        selectWindowFragment.setOrder(currentOrder);
        selectWindowFragment.setForShipIt(forShipIt);
        selectWindowFragment.setListener(new LocalDeliveryListener() {
            @Override
            public void onAddressAndWindowSelected(AppAddress address, OrderDeliveryWindow window) {
                mEventTagger.onEditInvoked();

                currentOrder.setShippingAddress(address, getContext());
                currentOrder.setDeliveryWindowId(window != null ? window.getId() : null);

                showShippingAddress();

                orderPresenter.validateWLOrder(currentOrder);
            }
        });

        // A previous instance still registered under the tag is removed synchronously with
        // commitNow, because show throws on a fragment that is already added.
        if (getFragmentManager().findFragmentByTag(selectWindowFragment.getClass().getName()) != null) {
            fm.beginTransaction()
                    .remove(selectWindowFragment)
                    .commitNow();
        }

        selectWindowFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
        selectWindowFragment.show(fm, WLBagSelectWindowFragment.class.getName());

        // Runs the show transaction now, so the dialog is attached before this method returns.
        fm.executePendingTransactions();
    }

    /**
     * Opens a new pickup-location list with the current location id preselected, or an empty id
     * when there is none. Choosing a location sets it on the order, dismisses the list, redraws
     * the address and validates with progress shown. The target fragment lets the dialog reach
     * this fragment.
     */
    private void showPickupAddressDialog() {
        String pickupLocationId = "";
        if (currentOrder.getPickupLocation() != null) {
            pickupLocationId = currentOrder.getPickupLocation().getId();
        }

        FragmentManager fm = getFragmentManager();
        final WLBagPickupLocationsDialogFragment fragment = WLBagPickupLocationsDialogFragment.newInstance("Pickup Locations", pickupLocationId);
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
        fragment.setTargetFragment(this, 0);
        fragment.show(fm, "PickupLocations");
        fragment.setListener(new PickupLocationListener() {
            @Override
            public void onFulfillmentSelected(Fulfiller fulfiller) {
                currentOrder.setPickupLocation(fulfiller);
                fragment.dismiss();

                showShippingAddress();
                validateOrder();
            }
        });
    }

    /**
     * Opens the card-selection screen in selection-only mode. The fragment and its arguments are
     * created once, so the preselected card is the one present on the first open. The listener is
     * reset to this fragment each time, and saves come back through onPaymentInfoSaved.
     */
    private void showPaymentInfoOptions() {
        mEventTagger.onEditInvoked();

        Bundle arg = new Bundle();
        arg.putString("from", "FROM_BAG_REVIEW");

        if (currentOrder.getCreditCard() != null) {
            arg.putSerializable("CreditCardSelected", currentOrder.getCreditCard());
        }

        if (creditCardFragment == null) {
            creditCardFragment = new WLSettingsCreditCardFragment();
            creditCardFragment.disableModification();
            creditCardFragment.setArguments(arg);
        }

        creditCardFragment.setListener(this);
        WLMainActivity activity = (WLMainActivity) getActivity();
        if (activity != null) {
            activity.addFragment(creditCardFragment);
        }
    }

    /**
     * Opens the policy web page, titled as the order policy for pickup and as the shipping policy
     * otherwise.
     */
    private void showShippingPolicy() {
        mEventTagger.onViewingShippingPolicy();
        Intent touIntent = new Intent(mActivity, WebViewActivity.class);
        touIntent.putExtra("title", (currentOrder.getFulfillmentMethod().equals("pickup") ?
                getString(R.string.account_order_policy) :
                getString(R.string.account_shipping_policy)));
        touIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(touIntent);
    }

    /**
     * Reuses the gift message screen if one is registered under its tag; a saved message updates
     * the order and the gift section without revalidating.
     */
    private void showEditGiftMessage() {
        WLBagGiftMessageFragment fragment = (WLBagGiftMessageFragment) getFragmentManager()
                .findFragmentByTag("EditGiftMessage");

        if (fragment == null) {
            fragment = new WLBagGiftMessageFragment();
            Bundle arg = new Bundle();
            arg.putString("from", "FROM_BAG_REVIEW");
            fragment.setArguments(arg);
        }

        fragment.setListener(new GiftMessageListener() {
            @Override
            public void onGiftMessageSaved(String message) {
                currentOrder.setGiftMessage(message);
                setupGiftMessage();
            }
        });

        mEventTagger.onEditInvoked();
        if (getActivity() != null) {
            ((WLMainActivity) getActivity()).addFragment(fragment);
        }
    }

    @Override
    public void onError(Exception error) {
        hideProgress();
        resetPollingFlags();

        String snackText = error.getMessage() != null ? error.getMessage() : error.toString();
        SpannableStringBuilder builder = new SpannableStringBuilder().append(snackText);
        builder.setSpan(new ForegroundColorSpan(Color.WHITE), 0, snackText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (isAdded() && getView() != null) {
            Snackbar.make(getView(), builder, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the Braintree fragment from the token, listens for its nonces and errors, and starts
     * a Google Pay readiness check that is answered in onResponse. An invalid token goes to
     * onError and leaves any earlier btFragment in place.
     */
    private void initiateBraintreeFragment(Activity activity, String paymentToken) {
        try {
            btFragment = BraintreeFragment.newInstance(activity, paymentToken);
            btFragment.addListener(this);
            GooglePayment.isReadyToPay(btFragment, this);
            togglePlaceOrderButton(btFragment != null);
        } catch (InvalidArgumentException e) {
            onError(e);
        }
    }

    /**
     * Shows progress and saves guest contact info when there is no account. It then collects
     * Braintree device data and posts the order with that data from the callback; the response
     * arrives in onResponseOrderSuccess or onFailure.
     */
    private void postOrder() {
        if (null != currentOrder) {
            showProgress(getString(R.string.state_processing));

            boolean hasAccount = IxverixAccount.getInstance(getContext()).isHasAccount();
            if (!hasAccount) {
                saveTemporaryContactInfo();
            }

            if (btFragment != null) {
                DataCollector.collectDeviceData(btFragment, new BraintreeResponseListener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Utils.log("/// Braintree fraud data collection: " + s);
                        orderPresenter.postWLOrder(currentOrder, s);
                    }
                });
            }

            Utils.log("#review processing order payment with " + currentOrder.getPaymentType());
        }
    }

    /**
     * Copies the contact details stored in Hawk under EXTRA_CONTACT_INFO into the user database on
     * a background task; nothing happens when none are stored.
     */
    private void saveTemporaryContactInfo() {
        final WLContactInfo contactInfo = (WLContactInfo) Hawk.get("EXTRA_CONTACT_INFO");

        if (contactInfo != null) {
            AsyncTask<Void, Void, Boolean> insertContactTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    UserDbUtils dbUtil = new UserDbUtils(getContext());
                    dbUtil.updateContactInfo(contactInfo);
                    return true;
                }
            };
            insertContactTask.execute();
        }
    }

    /**
     * Only tints the button background, accent when orders can proceed and grey otherwise; it
     * doesn't block clicks.
     */
    public void togglePlaceOrderButton(boolean canProcessOrder) {
        int buttonColor = ContextCompat.getColor(getContext(), (canProcessOrder
                ? R.color.colorAccent
                : R.color.disabledButton));
        buttonPlaceOrder.getBackground().setColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * True once polling has spanned at least the timeout; it is always false while isPollingOrder
     * is false.
     */
    private boolean isPollingTimeoutReached() {
        long timeDiff = pollingEndMilis - pollingStartMilis;
        Utils.log("#review polling on " + timeDiff + "ms");
        return isPollingOrder && timeDiff >= ORDER_POLLING_TIMEOUT_MILIS;
    }

    private void resetPollingFlags() {
        isPollingOrder = false;
        pollingCount = 0;
        pollingStartMilis = 0;
        pollingEndMilis = 0;
    }

    /**
     * Shows the add-payment prompt when the order has no card, and otherwise the card or Google
     * Pay detail with the matching pay button. Both details are hidden first, so without a card
     * neither shows and the flipper keeps its last child.
     */
    private void togglePaymentMethod(boolean isAndroidPay) {
        addPaymentLayout.setVisibility(currentOrder.hasPaymentCard() ? View.GONE : View.VISIBLE);

        ccPaymentDetail.setVisibility(View.GONE);
        androidPayPaymentDetail.setVisibility(View.GONE);

        if (currentOrder.hasPaymentCard()) {
            if (isAndroidPay) {
                ccPaymentDetail.setVisibility(View.GONE);
                androidPayPaymentDetail.setVisibility(View.VISIBLE);
                androidPayShippingLocation.setVisibility(View.GONE);
                containerShippingLocation.setVisibility(View.VISIBLE);
                flipperPayButton.setDisplayedChild(ANDROID_PAY_LAYOUT);
            } else {
                ccPaymentDetail.setVisibility(View.VISIBLE);
                androidPayPaymentDetail.setVisibility(View.GONE);
                androidPayShippingLocation.setVisibility(View.GONE);
                containerShippingLocation.setVisibility(View.VISIBLE);
                flipperPayButton.setDisplayedChild(REGULAR_PAY_LAYOUT);
            }
        }
    }

    @Override
    public void setFulfiller(Fulfiller fulfiller) {
        currentOrder.setPickupLocation(fulfiller);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                MapUtils.clearMap(getContext(), mMap);
                mMap.getUiSettings().setMapToolbarEnabled(false);
                WLMapUtils.locateOrder(mActivity, mMap, currentOrder);
            }
        });
    }

    /**
     * Leaves checkout after an order: a stack deeper than one fragment is cut to its root, and a
     * single-fragment stack is popped with back.
     */
    private void handleFragmentStack() {
        WLMainActivity activity = (WLMainActivity) getActivity();
        FragmentContainer container = activity.getCurrentFragmentContainer();

        if (container.getFragmentSize() > 1) {
            container.clearStackExceptRootFragment();
        } else {
            activity.onBackPressed();
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void onPaymentInfoSaved(CreditCard creditCard) {
        currentOrder.setCreditCard(creditCard);
        setupOrderDetails();
    }

    @Override
    public void onResponse(Boolean paymentEnabled) {
        updateAndroidPayAvailability(paymentEnabled);
        mIsAndroidPayAvailable = paymentEnabled;

        if (isAndroidPayAvailable()) {
            setDefaultPaymentFromLastSucceedOrder();
            updatePaymentInfo();
        }
    }

    /**
     * Validates with a progress indicator; the result comes back in onResponseOrderValidation or
     * onResponseOrderValidationSuccess.
     */
    private void validateOrder() {
        showProgress(getString(R.string.state_order_validating));
        orderPresenter.validateWLOrder(currentOrder);
    }

    /**
     * The adapter is created from the order's amounts once; later calls copy the amounts into the
     * adapter's own list, and then the adapter is bound again so the list redraws.
     */
    private void reloadOrderDetail() {
        if (orderDetailAdapter == null) {
            orderDetailAdapter = new WLOrderDetailAdapter(currentOrder.amounts);
        } else {
            List<OrderAmount> amounts = orderDetailAdapter.getList();
            amounts.clear();
            amounts.addAll(currentOrder.amounts);
        }

        orderDetailsList.setAdapter(orderDetailAdapter);
    }

    @Subscribe
    public void onCartEntryAdded(AddToBagEvent addToBagEvent) {

    }

    @Subscribe
    public void onPaymentInfoUpdated(PaymentInfoUpdatedEvent paymentInfoUpdatedEvent) {

    }

    /**
     * Runs only when the order has no card. With no remembered card and Google Pay usable, a
     * placeholder Google Pay card is set, marked as current and saved as last used. With a
     * remembered card and no payment yet, a remembered Google Pay card is dropped when Google Pay
     * is unusable; otherwise the remembered card is applied.
     */
    private void setDefaultPaymentFromLastSucceedOrder() {
        if (currentOrder.getCreditCard() == null) {

            if (lastUsedCreditCard == null) {
                lastUsedCreditCard = mIxverixPref.getLastUserPaymentCardNumber();
            }

            if (lastUsedCreditCard == null && isAndroidPayAvailable()) {
                currentOrder.setCreditCard(AndroidPayUtils.getDummyCreditCard());
                currentOrder.getCreditCard().setCurrentlyUsed(true);
                mIxverixPref.setLastUsedPaymentCardNumber(currentOrder.getCreditCard());
            } else if (lastUsedCreditCard != null && !currentOrder.hasPaymentCard()) {
                if (lastUsedCreditCard.isAndroidPayCard() && !isAndroidPayAvailable()) {
                    currentOrder.invalidateGooglePay();
                } else {
                    currentOrder.setCreditCard(lastUsedCreditCard);
                }
            }
        }
    }

    /**
     * Shows the card's text when a card is set, and switches the payment section to Google Pay or
     * card mode.
     */
    private void updatePaymentInfo() {
        if (currentOrder.getCreditCard() != null) {
            CreditCard cc = currentOrder.getCreditCard();
            textCreditCard.setText(cc.toString());
        }

        togglePaymentMethod(currentOrder.useAndroidPay());
    }

    /**
     * Stores readiness as true only when the Google Pay app is also installed, so the flag that
     * onCreate reads is false otherwise.
     */
    private void updateAndroidPayAvailability(boolean isAndroidPayAvailable) {
        mIxverixPref.setAndroidPayReady(isAndroidPayAvailable && AndroidPayUtils.isAndroidPayAppInstalled(getContext()));
    }

    /**
     * Checks the flag read in onCreate and refreshed by each readiness result, and the app's
     * presence at call time, so uninstalling the
     * app disables Google Pay immediately.
     */
    private boolean isAndroidPayAvailable() {
        return mIsAndroidPayAvailable && AndroidPayUtils.isAndroidPayAppInstalled(getContext());
    }
}
