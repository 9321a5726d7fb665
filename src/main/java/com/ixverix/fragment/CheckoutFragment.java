/*
 * Runs a checkout screen. It loads the saved card, the shipping address and the cart from local
 * storage, totals the cart in cents, and asks the order presenter to validate the order before it
 * may be posted. Replies come back through the OrderView callbacks onResponseOrderSuccess and
 * onFailure, which use isPostingOrder to tell a validation reply from a posting reply. Validation
 * replies rewrite shipping, tax, discount and per-bottle prices, then reload the totals. Posting
 * needs the age box checked and a successful validation round, which sets isPriceVerified and
 * isOrderVerified after updateTaxAndShippingInfo has cleared them. A local broadcast receiver
 * handles order-error and order-poll broadcasts, and every network step reuses one progress
 * dialog.
 */
package com.ixverix.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ixverix.activity.PaymentInfoActivity;
import com.ixverix.activity.ReceiptActivity;
import com.ixverix.activity.ShippingAddressActivity;
import com.ixverix.bean.AppAddress;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.CartItem;
import com.ixverix.bean.CreditCard;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Order;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.OrderPresenter;
import com.ixverix.services.response.ResponseWLOrder;
import com.ixverix.services.utils.BottleAPI;
import com.ixverix.tnb.R;
import com.ixverix.utilities.CartAPI;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.Utils;
import com.ixverix.views.OrderView;
import com.ixverix.views.PriceView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutFragment extends BaseFragment implements View.OnClickListener, PriceView, CompoundButton.OnCheckedChangeListener, DialogInterface.OnCancelListener, OrderView {
    /**
     * CART_PRICE_KEY is passed to every cart price fetch. CONNECTION_ERROR is matched against
     * lowercased server error text and also replaces an empty validation error message.
     */
    private static final String CART_PRICE_KEY          = "kCheckoutPriceRefreshKey";
    /**
     * An error message that matches this text exactly is treated as an accepted order:
     * showOrderValidationAlert shows a success dialog and opens the receipt with empty order text.
     */
    private static final String POLLING_TIMEOUT         = "polling timeout";
    private static final String CONNECTION_ERROR        = "the internet connection appears to be offline.";

    /**
     * Request codes for startActivityForResult, matched in onActivityResult. The value of
     * REQUEST_RECEIPT is also compared against the result code that the address screen returns.
     */
    private static final int REQUEST_CHANGE_ADDRESS         = 11;
    private static final int REQUEST_CHANGE_PAYMENTMETHOD   = 12;
    private static final int REQUEST_RECEIPT                = 14;

    /**
     * Set as the hosting activity's result when the receipt screen comes back with RESULT_OK, just
     * before the activity finishes.
     */
    public  static final int RESULT_ORDER_COMPLETE        = 13;

    private View mShippingAddressLayout;
    private View mPaymentMethodLayout;

    private TextView mStreetTextView;
    private TextView mAbstractCreditCardNumberTextview;
    private EditText mPromoCodeEditText;
    private Switch mGiftSwitch;

    private TextView mOrderSubtotalTextView;
    private TextView mShippingTextView;
    private TextView mTaxTextView;
    private TextView mPromoDiscountTextView;
    private TextView mTotalTextView;

    private LinearLayout mPromoDiscountLinearLayout;

    private Button mPlaceOrderBtn;

    /**
     * Created once by showProgress and reused by every network step. Many methods call setMessage
     * and show on it directly, so showProgress must run before any request, as onActivityCreated
     * does.
     */
    private IxverixAppDialog mProgressdDialog;

    private CartAPI cartApi;

    /**
     * JSON order entries rebuilt by loadCartItems from the current cart. verifyOrder sends a
     * request only when this array is non-empty.
     */
    private JSONArray items;

    private CreditCard creditCard;
    /**
     * All amounts are in cents. totalAmount is derived in settingOrderOverview; for example 2500 +
     * 500 + 200 - 300 gives 2900, which is shown as $29.00.
     */
    private int subTotalAmount;
    private int shippingAmount;
    private int taxAmount;
    private int discountAmount;
    private int totalAmount;

    /**
     * These three gates, together with a complete address and a valid card, are what
     * isOkayToPostOrder requires. The age flag follows the checkbox; the other two are set only
     * after a successful validation reply.
     */
    private boolean isAgeVerified;
    private boolean isPriceVerified;
    private boolean isOrderVerified;

    /**
     * promocodeError sets the promo field's text color. shouldIncludePromoCode decides whether the
     * promo text is sent; a promo error reported by the server clears it, so the next request
     * leaves the code out.
     */
    private boolean promocodeError;
    private boolean shouldIncludePromoCode = true;
    /**
     * showVerifyAlert marks a validation round that the user started with Place Order: a
     * successful reply then posts the order, and a failed reply always shows its alert. Either
     * flag lets the invalid-items dialog appear.
     */
    private boolean showVerifyAlert;
    private boolean showPriceAlert = true;

    /**
     * Set while an order post is in flight. It blocks a second post and makes the presenter
     * callbacks go to the posting handlers instead of the validation handlers.
     */
    private boolean isPostingOrder;

    private AppAddress userShippingAddress;

    private OrderPresenter        presenter;

    /**
     * US symbols keep a dot as the decimal separator on every device locale, and the pattern
     * always prints two decimals, for example 12.5 becomes 12.50.
     */
    DecimalFormat f = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_checkout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order of steps matters. The presenter gets this view before any request so that
        // replies reach it. showProgress creates the dialog that later steps use. The receiver is
        // registered before polling can start. Views are bound before they are filled, and
        // loadCartItems fills items before verifyOrder checks it.
        super.onActivityCreated(savedInstanceState);

        presenter= OrderPresenter.getInstance(getContext());
        presenter.setView(this);

        cartApi = new CartAPI(getActivity());

        showProgress("");
        addActionToIntentFilter();
        registerReceiver();

        initViews(getView());

        prepopulatePromoCode();
        //get client token
        presenter.getBraintreeKey();

        loadPaymentData();
        loadShippingAddressData();
        loadCartItems();
        settingPlaceOrderButton();
        setUpPaymentMethodCell();
        setUpShippingAddressCell();

        // If any cart item has been invalidated, prices are fetched first. priceFetchFinished then
        // either shows the invalid-items dialog or refreshes the screen and runs verifyOrder.
        ArrayList<CartItem> invalidatedCartItems = getInvalidatedItems();

        if(invalidatedCartItems != null && invalidatedCartItems.size() > 0) {
            verifyPrices();
        } else {
            verifyOrder();
        }
        // The gift note's visibility comes from the stored gift preference, matching the switch
        // state set in initViews.
        getView().findViewById(R.id.checkout_gift_text).setVisibility(new IxverixPref(getActivity()).getIsGift()?View.VISIBLE:View.GONE);

    }

    /**
     * Binds the views and wires the listeners. The gift switch writes its state straight to
     * preferences and toggles the gift note, and the age checkbox goes to this fragment's
     * onCheckedChanged.
     */
    private void initViews(final View view) {
        mShippingAddressLayout = view.findViewById(R.id.f_checkout_shipping_address_layout);
        mPaymentMethodLayout = view.findViewById(R.id.f_checkout_payment_method_layout);

        mStreetTextView = view.findViewById(R.id.f_checkout_shipping_address_street);
        mAbstractCreditCardNumberTextview = view.findViewById(R.id.f_checkout_payment_info_textview);

        mPromoCodeEditText = view.findViewById(R.id.f_checkout_promocode_edittext);

        mOrderSubtotalTextView = view.findViewById(R.id.f_checkout_subtotal_textview);
        mShippingTextView = view.findViewById(R.id.f_checkout_shipping_textview);
        mTaxTextView = view.findViewById(R.id.f_checkout_tax_textview);
        mPromoDiscountTextView = view.findViewById(R.id.f_checkout_promo_discount_textview);

        mPromoDiscountLinearLayout = view.findViewById(R.id.promo_layout);
        mTotalTextView = view.findViewById(R.id.f_checkout_total_textview);

        mPlaceOrderBtn = view.findViewById(R.id.f_checkout_place_order_button);

        CheckBox mAgeCheckbox = view.findViewById(R.id.f_checkout_age_checkbox);
        mGiftSwitch = view.findViewById(R.id.f_checkout_switch);
        // The switch is checked before its listener is attached, so restoring the stored value
        // does not write it back.
        mGiftSwitch.setChecked(new IxverixPref(getActivity()).getIsGift());
        mGiftSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new IxverixPref(getActivity()).setIsGift(isChecked);
                view.findViewById(R.id.checkout_gift_text).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        mShippingAddressLayout.setOnClickListener(this);
        mPaymentMethodLayout.setOnClickListener(this);
        mPlaceOrderBtn.setOnClickListener(this);
        mAgeCheckbox.setOnCheckedChangeListener(this);
        // Only IME_ACTION_DONE is handled and consumed. An empty field only resets the error flag.
        // Non-empty text turns promo inclusion back on and starts a new validation round. The
        // keyboard is hidden in both cases.
        mPromoCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Utils.becons("Input promo code");

                    if(mPromoCodeEditText.getText().toString().trim().length() == 0) {
                        promocodeError = false;
                    } else {
                        shouldIncludePromoCode = true;
                        verifyOrder();
                    }

                    inputManager.hideSoftInputFromWindow(mPromoCodeEditText.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    handled = true;
                }

                return handled;
            }
        });
    }

    /**
     * Handles the address cell, the payment cell and Place Order. Place Order refetches prices if
     * items are invalidated, posts when every gate passes, reports a missing address or card, and
     * otherwise runs validation with showVerifyAlert set so that a successful reply posts the
     * order.
     */
    @Override
    public void onClick(View v) {
        if(v.equals(mShippingAddressLayout)) {
            goToAddress();
        } else if(v.equals(mPaymentMethodLayout)) {
            Intent intent = new Intent(getActivity(), PaymentInfoActivity.class);
            intent.putExtra("from", "checkout");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, REQUEST_CHANGE_PAYMENTMETHOD);
        } else if(v.equals(mPlaceOrderBtn)) {
            ArrayList<CartItem> invalidatedItems = getInvalidatedItems();

            if(invalidatedItems != null && invalidatedItems.size() > 0) {
                // Makes sure priceFetchFinished shows the invalid-items dialog if items are still
                // unavailable after the fetch.
                showPriceAlert = true;

                CartAPI api = new CartAPI(getActivity());
                ArrayList<CartItem> wineCart = api.getWineCart();

                if(wineCart.size() > 0) {
                    mProgressdDialog.setMessage("Verifying prices...");
                    mProgressdDialog.show();

                    BottleAPI bottleApi = new BottleAPI(getActivity());
                    bottleApi.fetchCartBottlesForKey(wineCart, CART_PRICE_KEY, this);
                }
            } else if(isOkayToPostOrder()) {
                postOrder();
            } else if(!userShippingAddress.isAddressComplete()) {
                openAlertDialog(getActivity(), "Error", "Please provide a Shipping Address");
            } else if (!verifyPayment()) {
                openAlertDialog(getActivity(), "Error", "Please complete your Payment Method");
            } else {
                // Validation is still needed. Setting this flag makes
                // postVerifyOrderFinishWithSuccess go on to postOrder.
                showVerifyAlert = true;

                if(mPromoCodeEditText.getText().toString().trim().length() == 0) {
                    promocodeError = false;
                } else {
                    shouldIncludePromoCode = true;
                }

                verifyOrder();
            }
        }
    }

    /**
     * isPostingOrder is set before the request so that repeated taps are ignored and the reply
     * goes to postOrderFinishWithSuccess or postOrderFail. allowVintage comes from the hosting
     * activity's intent and defaults to true. The promo code is sent only while
     * shouldIncludePromoCode holds.
     */
    private void postOrder() {
        Utils.becons("Braintree-Success");
        if(!isPostingOrder) {
            isPostingOrder = true;
            mProgressdDialog.setMessage("Dryncing...");

            if(!mProgressdDialog.isShowing()) {
                mProgressdDialog.show();
            }

            boolean allowVintage = getActivity().getIntent().getBooleanExtra("allowVintage", true);

            String promoCode = shouldIncludePromoCode ? mPromoCodeEditText.getText().toString() : null;

            presenter.postOrder(userShippingAddress, allowVintage, shippingAmount, taxAmount, discountAmount, totalAmount, mGiftSwitch.isChecked(), creditCard, cartApi.getWineCart(), promoCode);
        }

    }

    /**
     * Clears the posting flag first, so later replies count as validation replies. It then
     * refreshes totals from the reply's data and decides whether later requests keep the promo
     * code. getString throws if error_message is absent, and onFailure catches that.
     */
    private void postOrderFail(String json) throws JSONException {
        Utils.becons("Braintree-Fail");
        if(mProgressdDialog != null && mProgressdDialog.isShowing()) {
            mProgressdDialog.cancel();
        }
        isPostingOrder = false;

        JSONObject userInfo = new JSONObject(json);
        updateOrderOverviewWithServerResponse(userInfo);

        String errorMsg = userInfo.getString("error_message");
        JSONObject errorHash = userInfo.optJSONObject("error_hash");

        // For example, an error_hash whose promo_code array holds one entry turns promo inclusion
        // off for the next request.
        shouldIncludePromoCode = !errorHashContainsPromoCodeError(errorHash);
        showOrderValidationAlert(errorMsg);
    }

    /**
     * Overwrites the saved purchase-history etag, then asks the presenter to reload purchase
     * history. After that it closes the dialog, clears the promo error color and opens the receipt
     * with the server JSON.
     */
    private void postOrderFinishWithSuccess(String json) throws JSONException {
        new IxverixPref(getActivity()).saveEtagForPurchaseHistory("");
        presenter.getPurchaseHistory();
        if(mProgressdDialog != null && mProgressdDialog.isShowing()) {
            mProgressdDialog.cancel();
        }

        isPostingOrder = false;
        visualErrorFlags(null);

        showReceiptPage(json);
    }

    /**
     * Runs on every refresh, so text the user typed in the field is replaced by the stored email
     * promo code.
     */
    private void prepopulatePromoCode() {
        mPromoCodeEditText.setText(new IxverixPref(getActivity()).getEmailPromoCode());
    }

    private void loadPaymentData() {
        IxverixAccount ixverixAccount = IxverixAccount.getInstance(getActivity());

        creditCard = ixverixAccount.getCreditCard();
    }

    /**
     * A missing account address is replaced by a blank shipping-type AppAddress. After this call
     * userShippingAddress is never null, so isAddressComplete can always be called on it.
     */
    private void loadShippingAddressData() {
        IxverixAccount ixverixAccount = IxverixAccount.getInstance(getActivity());
        AppAddress address = ixverixAccount.getShippingAddress();

        if (address == null) {
            userShippingAddress = new AppAddress();
            userShippingAddress.setAddressType("shipping");
        } else {
            userShippingAddress = address;
        }
    }

    /**
     * A complete address shows its first street line in red. Otherwise the cell shows a black "Tap
     * to Edit" prompt.
     */
    private void setUpShippingAddressCell() {
        if (userShippingAddress.isAddressComplete()) {
            mStreetTextView.setText(userShippingAddress.getStreetAddress1Str());
            mStreetTextView.setTextColor(Color.RED);
        } else {
            mStreetTextView.setText("Tap to Edit");
            mStreetTextView.setTextColor(Color.BLACK);
        }
    }

    /**
     * Shows the masked card number only when a card exists and reports itself valid.
     */
    private void setUpPaymentMethodCell() {
        if (!verifyPayment()) {
            mAbstractCreditCardNumberTextview.setText("Tap to Edit");
            mAbstractCreditCardNumberTextview.setTextColor(Color.BLACK);
        } else {
            mAbstractCreditCardNumberTextview.setText(creditCard.getAbstractedCardNumber());
            mAbstractCreditCardNumberTextview.setTextColor(Color.RED);
        }
    }

    /**
     * Adds each cart item's total in cents to the subtotal and appends its order JSON to items. An
     * empty cart gives a zero subtotal and an empty array, so verifyOrder then sends nothing.
     */
    private void loadCartItems() {
        subTotalAmount = 0;
        items = new JSONArray();

        CartAPI api = new CartAPI(getActivity());

        for (CartItem currentItem : api.getWineCart()) {
            subTotalAmount += currentItem.getTotalPriceInCents(getActivity());

            items.put(currentItem.toOrderJson());
        }
        settingOrderOverview();
    }

    /**
     * Recomputes the total from the four stored amounts, so it must run after any of them changes.
     * The discount row is shown only when the discount is above zero.
     */
    private void settingOrderOverview() {
        totalAmount = subTotalAmount + shippingAmount + taxAmount - discountAmount;

        mOrderSubtotalTextView.setText("$" + f.format(centsToDollos(subTotalAmount)));
        mShippingTextView.setText("$" + f.format(centsToDollos(shippingAmount)));
        mTaxTextView.setText("$" + f.format(centsToDollos(taxAmount)));
        mTotalTextView.setText("$" + f.format(centsToDollos(totalAmount)));
        mPromoDiscountTextView.setText("-$" + f.format(centsToDollos(discountAmount)));

        if (discountAmount > 0) {
            mPromoDiscountLinearLayout.setVisibility(View.VISIBLE);
        } else {
            mPromoDiscountLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called again whenever the age box, the address or the card changes. The internet check is
     * read at call time, so a connection lost later does not disable the button.
     */
    private void settingPlaceOrderButton() {
        if(isAgeVerified && userShippingAddress != null
                && userShippingAddress.isAddressComplete() && verifyPayment() && Utils.checkInternet(getActivity())) {

            mPlaceOrderBtn.setEnabled(true);
            mPlaceOrderBtn.setBackgroundResource(R.drawable.red_button_selector);
        } else {
            mPlaceOrderBtn.setEnabled(false);
            mPlaceOrderBtn.setBackgroundResource(R.drawable.red_button_bg_inactive);
        }
    }

    /**
     * Converts cents to dollars for display, for example 1999 becomes 19.99.
     */
    private float centsToDollos(int cents) {
        return cents / 100f;
    }

    /**
     * Builds a new CartAPI on each call, so the result reflects the cart as currently stored.
     */
    private ArrayList<CartItem> getInvalidatedItems() {
        CartAPI cartApi = new CartAPI(getActivity());
        return cartApi.getInvalidatedCartItems();
    }

    /**
     * Sends the current address, amounts, gift flag, cart and optional promo code for validation.
     * The reply arrives with isPostingOrder false, so it goes to postVerifyOrderFinishWithSuccess
     * or postVerifyOrderFail.
     */
    private void verifyOrder() {
        if(items != null && items.length() > 0) {
            mProgressdDialog.setMessage("Verifying order...");

            if(!mProgressdDialog.isShowing())
                mProgressdDialog.show();

            boolean allowVintage = getActivity().getIntent().getBooleanExtra("allowVintage", true);

            String promoCode = shouldIncludePromoCode ? mPromoCodeEditText.getText().toString() : null;

            presenter.postVerifyOrder(userShippingAddress, allowVintage, shippingAmount, taxAmount, discountAmount, totalAmount, mGiftSwitch.isChecked(), cartApi.getWineCart(), promoCode);
        }
    }

    /**
     * Fetches current bottle prices for the cart. Results come back through priceFetchFinished or
     * priceFetchFailed. An empty cart starts no fetch.
     */
    private void verifyPrices() {
        CartAPI api = new CartAPI(getActivity());
        ArrayList<CartItem> wineCart = api.getWineCart();

        if(wineCart.size() > 0) {
            mProgressdDialog.setMessage("Fetching prices...");

            if(!mProgressdDialog.isShowing())
                mProgressdDialog.show();

            BottleAPI bottleApi = new BottleAPI(getActivity());
            bottleApi.fetchCartBottlesForKey(wineCart, CART_PRICE_KEY, this);
        }
    }

    /**
     * All five conditions must hold. The two verification flags are true only between a successful
     * validation reply and the next server update.
     */
    private boolean isOkayToPostOrder() {
        return isAgeVerified
                && isPriceVerified
                && isOrderVerified
                && userShippingAddress.isAddressComplete()
                && verifyPayment();
    }

    private boolean verifyPayment() {
        return creditCard != null && creditCard.isValid();
    }

    /**
     * Checks the cart again after the fetch. Items that are still invalid trigger the per-state
     * dialog; otherwise the screen is reloaded and revalidated.
     */
    @Override
    public void priceFetchFinished() {
        ArrayList<CartItem> invalidatedItems = getInvalidatedItems();

        if(invalidatedItems != null && invalidatedItems.size() > 0) {
            // The state code is read from the account's stored shipping address, not from
            // userShippingAddress.
            showInvalidatedItemsAlertForState(IxverixAccount.getInstance(getActivity()).getShippingAddress().getCodeStateStr(), invalidatedItems);
        } else {
            refreshViewAfterPriceChange();
        }
    }

    @Override
    public void priceFetchFailed() {
        if(mProgressdDialog.isShowing()) mProgressdDialog.dismiss();

        openAlertDialog(getActivity(), "Connection issue", "The Internet connection appears to be offline.");
    }

    @Override
    public void priceFetchUpdated(Bottle bottle) {}

    /**
     * Reloads every piece of screen state, because prices, address or card may have changed, and
     * then runs verifyOrder so the totals come from the server again.
     */
    private void refreshViewAfterPriceChange() {
        prepopulatePromoCode();
        loadPaymentData();
        loadShippingAddressData();
        loadCartItems();
        settingPlaceOrderButton();
        setUpPaymentMethodCell();
        setUpShippingAddressCell();

        verifyOrder();
    }

    /**
     * Shown only when one of the alert flags is set. The message lists each invalid wine name on
     * its own line. Remove deletes those items, zeroes the totals if the cart becomes empty and
     * refreshes the screen; Change opens the address screen.
     */
    private void showInvalidatedItemsAlertForState(String state, ArrayList<CartItem> invalidatedItems) {

        if(showPriceAlert || showVerifyAlert) {
            String title = "Invalid Products in Cart";
            String message = "You changed the shipping address. These wines are not available in " + state;
            String bottles = "";

            for(CartItem cartItem : invalidatedItems) {
                String msg = cartItem.getBottle().getWine_name() + "\n";
                bottles += msg;
            }

            message += bottles;

            String closingMsg = "Remove from cart, or change ship-to state";
            message += closingMsg;

            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
                    getActivity());
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    CartAPI cartApi = new CartAPI(getActivity());
                    cartApi.removeInvalidatedCartItems();

                    resetOrderViewIfCartEmpty();
                    refreshViewAfterPriceChange();

                    dialog.dismiss();
                }
            });

            alertDialogBuilder.setNegativeButton("Change", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();

                    goToAddress();
                }
            });

            alertDialogBuilder.show();
        }
    }

    /**
     * Server-derived amounts are zeroed only when the cart is empty or null, so an emptied cart
     * does not show leftover shipping or tax. In every case the overview is recomputed.
     */
    private void resetOrderViewIfCartEmpty() {
        CartAPI cartApi = new CartAPI(getActivity());
        ArrayList<CartItem> cartItems = cartApi.getWineCart();

        if(cartItems == null || cartItems.size() == 0) {
            // clear values
            shippingAmount = 0;
            taxAmount = 0;
            discountAmount = 0;
            subTotalAmount = 0;
        }

        settingOrderOverview();
    }

    private void goToAddress() {
        Intent intent = new Intent(getActivity(), ShippingAddressActivity.class);
        intent.putExtra("from", "checkout");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_CHANGE_ADDRESS);
    }

    /**
     * Either key may be absent. A missing data object still clears the verification flags and
     * reloads the totals, and a missing error_hash clears the promo error color.
     */
    private void updateOrderOverviewWithServerResponse(JSONObject jsonObj) throws JSONException {
        JSONObject data = jsonObj.optJSONObject("data");
        JSONObject errorHash = jsonObj.optJSONObject("error_hash");

        updateTaxAndShippingInfo(data);

        visualErrorFlags(errorHash);
    }

    /**
     * A null error hash clears the flag. Otherwise the flag is set only when promo_code holds a
     * non-empty array, and the field color is then refreshed.
     */
    private void visualErrorFlags(JSONObject errorHash) throws JSONException {
        if(errorHash != null) {
            // setPromocodeErrorVisuals
            JSONArray promo_code_errors = errorHash.optJSONArray("promo_code");

            promocodeError = (promo_code_errors != null &&
                    promo_code_errors.length() > 0 &&
                    !promo_code_errors.equals("null"));
        } else {
            promocodeError = false;
        }

        refreshVisualErrorMessage();
    }

    private void refreshVisualErrorMessage() {
        if(promocodeError) {
            mPromoCodeEditText.setTextColor(Color.RED);
        } else {
            mPromoCodeEditText.setTextColor(Color.GRAY);
        }
    }

    /**
     * Each amount changes only when its key holds integer text. optString gives an empty string
     * for a missing key, so the length check skips it, and unparsable text keeps the old value.
     * Per-bottle prices are matched to cart items by bottle id. The method always clears both
     * verification flags and reloads the cart totals.
     */
    private void updateTaxAndShippingInfo(JSONObject data) throws JSONException {
        if(data != null) {
            if(data.optString("shipping") != null && data.optString("shipping").length() > 0) {
                try {
                    shippingAmount = Integer.parseInt(data.optString("shipping"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            if(data.optString("tax") != null && data.optString("tax").length() > 0) {
                try {
                    taxAmount = Integer.parseInt(data.optString("tax"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            if(data.optString("discount") != null && data.optString("discount").length() > 0) {
                try {
                    discountAmount = Integer.parseInt(data.optString("discount"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            if(data.optJSONArray("items") != null && data.optJSONArray("items").length() > 0) {
                CartAPI cartApi = new CartAPI(getActivity());
                ArrayList<CartItem> wineCart = cartApi.getWineCart();
                // The map is keyed by bottle id, so each server item finds its cart item in one
                // lookup. Server ids with no cart item are skipped.
                HashMap<String, CartItem> cartHashMap = new HashMap<String, CartItem>(data.optJSONArray("items").length());

                for(CartItem cartItem : wineCart) {
                    cartHashMap.put(cartItem.getBottleId(), cartItem);
                }

                JSONArray items = data.optJSONArray("items");

                for(int i = 0; i < items.length(); i++) {
                    JSONObject serverItem = items.getJSONObject(i);
                    // getString throws when bottle_id is missing. That stops the rest of the
                    // update and passes the JSONException to the caller.
                    String bottleId = serverItem.getString("bottle_id");

                    CartItem item = cartHashMap.get(bottleId);

                    if(item != null && serverItem.optString("price_per_bottle") != null &&
                            serverItem.optString("price_per_bottle").length() > 0) {
                        try {
                            String priceStr = serverItem.optString("price_per_bottle");

                            // A literal "null" price is skipped and the stored price is kept.
                            if(priceStr != null && !priceStr.equals("null")) {
                                int price = Integer.parseInt(priceStr);
                                cartApi.updateCartItemWithPricePerBottle(item, price);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // update states from order items
                BottleAPI bottleApi = new BottleAPI(getActivity());
                // After the cart prices, the per-state bottle prices are also updated from the
                // same server items.
                bottleApi.updateCurrentStatePricesFromOrderValidationItems(getActivity(), data.optJSONArray("items"));
            }
        }

        isOrderVerified = false;
        isPriceVerified = false;
        loadCartItems();
    }

    /**
     * Returns true only for a non-empty promo_code array. A null hash or a missing key gives
     * false.
     */
    private boolean errorHashContainsPromoCodeError(JSONObject errorHash) throws JSONException {
        boolean hasPromoCodeError = false;

        if(errorHash != null) {
            JSONArray promo_code_errors = errorHash.optJSONArray("promo_code");
            hasPromoCodeError = (promo_code_errors != null && promo_code_errors.length() > 0);
        }

        return hasPromoCodeError;
    }

    /**
     * The connection message is compared case-insensitively and the other two messages exactly. A
     * polling timeout counts as an accepted order. Any other text is shown to the user as it is.
     */
    private void showOrderValidationAlert(String errorMsg) {
        String STATUS_503_ERROR = "expected status code in (200-299), got 503";

        if(errorMsg.toLowerCase(Locale.US).equals(CONNECTION_ERROR)) {
            showNetworkNotAvailableAlert();
        } else if(errorMsg.equals(STATUS_503_ERROR)) {
            showSomeThingWentWronAlert();
        } else if(errorMsg.equals(POLLING_TIMEOUT)) {
            openAlertDialog(getActivity(), "Transaction Successful", "Your order is being processed. We will send you a final confirmation via email once the order is complete.");
            showReceiptPage("");
        } else {
            openAlertDialog(getActivity(), "Oops!", errorMsg);
        }
    }

    /**
     * Opens the receipt and then asks the presenter to refresh the purchased bottles.
     */
    private void showReceiptPage(String json) {
        goToReceiptPage(json);
        OrderPresenter.getInstance(getActivity()).refreshPurchasedBottles();
    }

    /**
     * Passes the formatted totals shown on screen, so the receipt shows the same figures. The
     * result comes back to onActivityResult under REQUEST_RECEIPT.
     */
    private void goToReceiptPage(String order) {
        Intent intent = new Intent(getActivity(), ReceiptActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("order", order);
        intent.putExtra("shipping", mShippingTextView.getText().toString());
        intent.putExtra("discount", mPromoDiscountTextView.getText().toString());
        intent.putExtra("tax", mTaxTextView.getText().toString());
        intent.putExtra("subtotal", mOrderSubtotalTextView.getText().toString());
        intent.putExtra("total", mTotalTextView.getText().toString());

        startActivityForResult(intent, REQUEST_RECEIPT);
    }

    private void showSomeThingWentWronAlert() {
        openAlertDialog(getActivity(), "Oops!", "Something went wron. Please try again a bit.");
    }

    private void showNetworkNotAvailableAlert() {
        openAlertDialog(getActivity(), "Connection issue", "The Internet connection appears to be offline.");
    }

    private void openAlertDialog(Context ctx, String title, String msg) {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
                ctx);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * updateTaxAndShippingInfo clears both flags, so they must be set after it. isOrderVerified
     * also needs a complete address and a valid card. If Place Order started this round, the order
     * is posted when every gate passes; otherwise the dialog is closed.
     */
    private void postVerifyOrderFinishWithSuccess(JSONObject jsonObj) throws JSONException {
        updateTaxAndShippingInfo(jsonObj.optJSONObject("data"));
        visualErrorFlags(null);

        isPriceVerified = true;
        isOrderVerified = userShippingAddress.isAddressComplete() && verifyPayment();

        if(showVerifyAlert) {
            showVerifyAlert = false;

            if(isOkayToPostOrder()) {
                postOrder();
            } else {
                if(mProgressdDialog != null && mProgressdDialog.isShowing()) {
                    mProgressdDialog.cancel();
                }
            }
        } else {
            if(mProgressdDialog != null && mProgressdDialog.isShowing()) {
                mProgressdDialog.cancel();
            }
        }
    }

    /**
     * An empty error message is replaced by the connection message. An alert appears only if Place
     * Order started this round, or if a promo code being sent got a promo error; in that case the
     * code is dropped from later requests. Other failures only update the totals.
     */
    private void postVerifyOrderFail(JSONObject jsonObj) throws JSONException {
        if(mProgressdDialog != null && mProgressdDialog.isShowing()) {
            mProgressdDialog.cancel();
        }

        updateOrderOverviewWithServerResponse(jsonObj);

        String errorMessage    = jsonObj.getString("error_message");

        if(errorMessage == null || errorMessage.equals("")) {
            errorMessage = CONNECTION_ERROR;
        }

        JSONObject errorHash   = jsonObj.optJSONObject("error_hash");

        boolean promo_code_error_exist = errorHashContainsPromoCodeError(errorHash);

        if(showVerifyAlert ||
                (shouldIncludePromoCode && mPromoCodeEditText.getText().length() > 0 && promo_code_error_exist)) {
            showVerifyAlert = false;
            shouldIncludePromoCode = !promo_code_error_exist;

            showOrderValidationAlert(errorMessage);
        }
    }


    /**
     * Order-error broadcasts close the dialog and show a generic error. The five post-order
     * actions are accepted but do nothing. Poll broadcasts with a 2xx status pass the response to
     * handleSuccessfulOrderRequest; any other status starts another poll with it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle b = intent.getBundleExtra("data");

            if (intent.getAction() == "com.ixverix.spirited_gourmet.ordererror")
            {
                mProgressdDialog.cancel();

                Utils.displayErrorMessage(getActivity(), R.string.common_error_msg, R.string.common_error_title);
            }
            else if (intent.getAction() == "com.ixverix.spirited_gourmet.postverifyorderfail" ||
                    intent.getAction() == "com.ixverix.spirited_gourmet.postverifyordersuccess" ||
                    intent.getAction() == "com.ixverix.spirited_gourmet.postorderwithstatuscode" ||
                    intent.getAction() == "com.ixverix.spirited_gourmet.postorderfail" ||
                    intent.getAction() == "com.ixverix.spirited_gourmet.postordersuccess")
            {

            }
            else if (intent.getAction() == "com.ixverix.spirited_gourmet.pollorderwithstatuscode")
            {
                try
                {
                    // The status code and response text come from the "data" bundle extra.
                    int statusCode = b.getInt("status_code");

                    if (statusCode >= 200 && statusCode <= 299)
                    {//poll success
                        OrderPresenter
                                .getInstance(getActivity())
                                .handleSuccessfulOrderRequest(
                                        b.getString("response"));
                    }
                    else
                    {//poll failed, retry
                        OrderPresenter
                                .getInstance(getActivity())
                                .pollOrder(b.getString("response"));
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Lists the seven order actions the receiver listens for. It is filled in onActivityCreated,
     * before registerReceiver runs.
     */
    private IntentFilter intentFilter = new IntentFilter();
    private void addActionToIntentFilter() {
        intentFilter.addAction("com.ixverix.spirited_gourmet.ordererror");
        intentFilter.addAction("com.ixverix.spirited_gourmet.postverifyorderfail");
        intentFilter.addAction("com.ixverix.spirited_gourmet.postverifyordersuccess");
        intentFilter.addAction("com.ixverix.spirited_gourmet.postorderfail");
        intentFilter.addAction("com.ixverix.spirited_gourmet.postordersuccess");
        intentFilter.addAction("com.ixverix.spirited_gourmet.postorderwithstatuscode");
        intentFilter.addAction("com.ixverix.spirited_gourmet.pollorderwithstatuscode");
    }

    /**
     * The flag keeps the receiver from being registered or unregistered twice. onDestroy
     * unregisters it.
     */
    private boolean isReceiverRegister = false;
    private void registerReceiver() {
        if(!isReceiverRegister) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver((receiver), intentFilter);
            isReceiverRegister = true;
        }
    }

    private void unregisterReceiver() {
        if(isReceiverRegister) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            isReceiverRegister = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }

    /**
     * Handles the age checkbox only, since the gift switch has its own listener. It stores the
     * answer and recomputes whether the button is enabled.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Utils.becons("ClickAgeVerify");
        isAgeVerified = isChecked;

        settingPlaceOrderButton();
    }

    /**
     * The address screen's result is compared with REQUEST_RECEIPT: a match starts a price
     * refetch, anything else reloads the address cell. The payment screen counts only with
     * RESULT_OK. A receipt returning RESULT_OK ends checkout with RESULT_ORDER_COMPLETE.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == REQUEST_CHANGE_ADDRESS) {
            if(resultCode == REQUEST_RECEIPT) {
                verifyPrices();
            } else {
                loadShippingAddressData();
                setUpShippingAddressCell();
            }

            settingPlaceOrderButton();
        } else if(requestCode == REQUEST_CHANGE_PAYMENTMETHOD && resultCode == Activity.RESULT_OK) {
            loadPaymentData();
            setUpPaymentMethodCell();
            settingPlaceOrderButton();
        } else if(requestCode == REQUEST_RECEIPT && resultCode == Activity.RESULT_OK) {
            getActivity().setResult(RESULT_ORDER_COMPLETE);
            getActivity().finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The dialog is created once, with this fragment as its cancel listener and touches outside it
     * ignored. Later calls only change the message and show it if hidden.
     */
    private void showProgress(String message) {
        if (mProgressdDialog == null) {
            mProgressdDialog = IxverixAppDialog.show(getActivity(), message, true, true, this);
            mProgressdDialog.setCanceledOnTouchOutside(false);
        }
        mProgressdDialog.setMessage(message);
        if (!mProgressdDialog.isShowing())
            mProgressdDialog.show();
    }

    public void hideProgress() {
        if (mProgressdDialog != null && mProgressdDialog.isShowing()) {
            mProgressdDialog.cancel();
        }
    }

    /**
     * Cancelling the progress dialog just closes it; a request already sent keeps running.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.cancel();
    }

    /**
     * These OrderView callbacks do nothing here; order replies arrive through onFailure and
     * onResponseOrderSuccess.
     */
    @Override
    public void setOrders(List<Order> items) {

    }

    @Override
    public void onResponseOrderValidation(ResponseWLOrder order) {

    }

    @Override
    public void onResponsePurchasedWines() {

    }

    @Override
    public void onResponsePaymentToken() {

    }

    /**
     * posting is saved before the call because postOrderFail clears isPostingOrder. If the JSON
     * cannot be parsed, only a validation failure hides the dialog and shows the generic alert.
     */
    @Override
    public void onFailure(String json){
        boolean posting = isPostingOrder;
        try {
            if(isPostingOrder) {
                postOrderFail(json);
            } else {
                postVerifyOrderFail(new JSONObject(json));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if(!posting) {
                hideProgress();
                showSomeThingWentWronAlert();
            }
        }

    }

    /**
     * Routes on isPostingOrder: a posting reply opens the receipt, and a validation reply updates
     * the totals and may go on to post. Parse errors are only logged.
     */
    @Override
    public void onResponseOrderSuccess(String json) {
        try{
            if(isPostingOrder) {
                postOrderFinishWithSuccess(json);
            } else {
                postVerifyOrderFinishWithSuccess(new JSONObject(json));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResponseOrderValidationSuccess(ResponseWLOrder order) {

    }
}
