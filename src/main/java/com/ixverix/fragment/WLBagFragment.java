/*
 * Runs the shopping bag screen: it shows the cart entries for the current fulfiller, lets the user
 * choose local delivery, pickup or shipping, applies promo codes and gift messages, and walks
 * checkout through store, payment and contact steps to the review page. Entries are read first
 * from the local database, then refreshed from the server, and each refresh sends the order for
 * validation through OrderPresenter. The two validation callbacks update the estimates, the
 * ineligible-item state, the promo code and the chosen method, and then redraw through
 * reloadListItem. The order, wineCart, selectedShippingMethod and the validity flags are shared by
 * all of these paths. EventBus events for store changes, added items and posted orders feed into
 * the same state.
 */
package com.ixverix.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.GooglePayment;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.activity.WLOrderConfirmationActivity;
import com.ixverix.adapter.WLBagItemAdapter;
import com.ixverix.adapter.WLDeliveryMethodAdapter;
import com.ixverix.adapter.WLOrderDetailAdapter;
import com.ixverix.bean.AppAddress;
import com.ixverix.bean.CartEntry;
import com.ixverix.bean.CreditCard;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.UserBean;
import com.ixverix.database.CartEntryDBUtils;
import com.ixverix.event.AddToBagEvent;
import com.ixverix.event.ChangeStoreEvent;
import com.ixverix.event.OrderInProcessEvent;
import com.ixverix.event.OrderSuccessEvent;
import com.ixverix.interfaces.CardListChangeListener;
import com.ixverix.interfaces.ChangeStoreListener;
import com.ixverix.interfaces.FulfillerStatusListener;
import com.ixverix.interfaces.GiftMessageListener;
import com.ixverix.interfaces.LocalDeliveryListener;
import com.ixverix.interfaces.OrderContactInfoListener;
import com.ixverix.interfaces.OrderReviewListener;
import com.ixverix.interfaces.PaymentInfoListener;
import com.ixverix.interfaces.PickupLocationListener;
import com.ixverix.model.WLContactInfo;
import com.ixverix.model.WLOrder;
import com.ixverix.model.WLVintage;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.AuthenticationPresenter;
import com.ixverix.presenter.CartEntryPresenter;
import com.ixverix.presenter.FulfillerPresenter;
import com.ixverix.presenter.OrderPresenter;
import com.ixverix.presenter.PaymentInfoPresenter;
import com.ixverix.services.object.ErrorHash;
import com.ixverix.services.object.OrderDeliveryWindow;
import com.ixverix.services.object.OrderEstimate;
import com.ixverix.services.response.Resp;
import com.ixverix.services.response.ResponseWLOrder;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AndroidPayUtils;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.AppDelegate;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WLBagTagger;
import com.ixverix.views.AuthenticationView;
import com.ixverix.views.CartView;
import com.ixverix.views.OrderView;
import com.orhanobut.hawk.Hawk;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;

/**
 * The fragment is the callback target for the cart, order, payment, card-list and authentication
 * presenters, for the pickup dialog and for the Braintree readiness check. So most public methods
 * below are entry points those objects call, not steps this class calls itself.
 */
public class WLBagFragment extends WLBaseBagFragment implements CartView,
        OrderView, WLBagPickupLocationsDialogFragment.PickupInterface, OrderReviewListener,
        CardListChangeListener, PaymentInfoListener, BraintreeResponseListener<Boolean>, AuthenticationView {

    /**
     * Re-read in onCreateView. It supplies the current fulfiller, user, shipping address and
     * location, and receives the order through setCurrentOrder whenever the method or gift message
     * changes.
     */
    private IxverixAccount ixverixAccount;
    /**
     * The same list object is handed to WLBagItemAdapter in setupAdapter. onResponseGetCartItems
     * refills it in place so the adapter keeps seeing it, while onResponseDeleteSuccess replaces
     * it and rebuilds the adapter. resetOrder sets it to null, which reloadListItem treats as an
     * empty bag.
     */
    private List<CartEntry> wineCart = new ArrayList<>();
    /**
     * The order being assembled. Because the instance is retained, it survives view rebuilds, and
     * onCreateView only creates a new one when it is null.
     */
    private WLOrder order;

    private CartEntryPresenter cartEntryPresenter;

    private NestedScrollView containerBag;
    private LinearLayout containerBagEmpty;
    private AppCompatButton buttonDiscover;
    private RecyclerView listItem;
    private RecyclerView listDeliveryMethod;
    private LinearLayout layoutGiftMessage;
    private AppCompatTextView orderTotalText;
    private RelativeLayout containerIneligibleShipping;
    private AppCompatButton checkoutButton;
    private TextView textIneligibleShipping;
    private TextView textGiftMessage;
    private RecyclerView orderDetailsList;
    private RelativeLayout layoutPromoCode;
    private Switch switchGift;
    private WLMainActivity mainActivity;

    private WLBagTagger mEventTagger;
    private Context mContext;
    private FrameLayout overlaySelectDelivery;

    private WLBagItemAdapter adapter;
    private WLDeliveryMethodAdapter deliveryAdapter;

    /**
     * Set when the address picker copied the address's first name or email into the contact info.
     * Later picks then overwrite that copy again; pickup drops the copied email, and the contact
     * page refills the first name from the address.
     */
    private boolean validateFirstName;
    private boolean validateEmail;

    private OrderPresenter orderPresenter;
    private FulfillerPresenter fulfillerPresenter;
    private AlertDialog promoCodeDialog;
    private EditText editTextPromoCodeDialog;
    private Button buttonApplyPromoCodeDialog;
    private TextView textPromoCodeCaption;
    private TextView textPromoCode;
    private TextView textDiscount;
    /**
     * True only after a validation answer accepted the order; checkoutButtonTapped refuses to go
     * on and shows errorMessage while it is false.
     */
    private boolean isOrderValid = false;
    /**
     * Last server error text. An empty value makes checkoutButtonTapped fall back to the generic
     * error string.
     */
    private String errorMessage = "";
    /**
     * isUsingPromoCode means a code is set on the order and is being validated; isPromoCodeValid
     * becomes true only once a validation answer carries no promo error, and it decides which
     * promo layout reloadListItem draws.
     */
    private boolean isPromoCodeValid = false;
    private boolean isUsingPromoCode = false;
    /**
     * Recomputed from the three estimates by loadShippingMethodAvailability; a null estimate
     * always counts as unavailable.
     */
    private boolean shippingAvailable = false;
    private boolean pickupAvailable = false;
    private boolean localDeliveryAvailable = false;
    /**
     * Reset to true at the start of each failed validation and set false when the server rejects
     * the delivery address, which keeps the delivery row from being checked in
     * loadShippingMethodsView.
     */
    private boolean isLocalDeliveryValid = true;
    private boolean isHasIneligibleItem = false;
    /**
     * Holds "delivery", "pickup", "shipping" or blank for no choice, and is null right after
     * resetOrder. It is copied into the order's fulfillment method before each validation and at
     * checkout.
     */
    private String selectedShippingMethod = "";
    private TextView labelRemoveOrSelectType;
    /**
     * True once contact info was saved for this checkout; goToNextStep skips the contact step
     * while it is set. Each checkout tap and each gift switch-off clears it.
     */
    private boolean isContactInfoSet = false;
    private WLSettingsCreditCardFragment creditCardFragment;
    private WLSettingsPaymentInfoFragment paymentInfoFragment;
    /**
     * Whether any payment source exists, as computed by checkPaymentCardsAvailability;
     * goToNextStep opens the add-payment page when it is false.
     */
    private boolean hasPaymentInfo;

    private Fulfiller currentFulfiller;

    /**
     * Last four digits of each known card, plus "android_pay" when the readiness check passed,
     * with no duplicates. onPause clears it and onResume rebuilds it.
     */
    private List<String> availablePaymentLabels;
    private PaymentInfoPresenter paymentPresenter;
    /**
     * Set by resetOrder after an order is confirmed so the next onResume validates the fresh order
     * once.
     */
    private boolean needValidateOnResume = false;
    /**
     * Created lazily in checkAndroidPayAvailability from the stored payment token and reused for
     * later readiness checks.
     */
    private BraintreeFragment btFragment;
    private AuthenticationPresenter authenticationPresenter;
    private WLBagSelectWindowFragment selectWindowFragment;
    private WLBagReviewFragment bagReviewFragment;
    private AppDelegate mApp;
    /**
     * Three states: null means this view has not yet asked whether the store is active, so
     * goToNextStep asks first; the store-status callbacks set true or false. onCreateView resets
     * it to null.
     */
    private Boolean fulfillerActive = null;

    /**
     * Delivery-method rows shown by deliveryAdapter. Both validation callbacks re-read them from
     * the order before refreshing the rows.
     */
    private OrderEstimate deliveryEstimate;
    private OrderEstimate pickupEstimate;
    private OrderEstimate shippingEstimate;

    /**
     * Derived from the order's allowed methods in checkDeliveryMethodValidation and passed to
     * deliveryAdapter.setEnabled for the matching row.
     */
    private boolean hideShipItOption = false;
    private boolean hideLocalDeliveryOption = false;
    private boolean hidePickupOption = false;
    /**
     * Guards against opening the address page twice. It is cleared when that dialog is dismissed
     * and on every onResume.
     */
    private boolean showingShippingAddressPage;
    private IxverixPref ixverixPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Publishes this instance through a static field so code outside the fragment can reach
        // the bag.
        AppConstants.mBagFragment = this;
        // EventBus throws EventBusException, for example when the same subscriber is registered
        // twice; the error is logged and the fragment carries on.
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            e.printStackTrace();
            Utils.log("#eventbus registration skipped, error " + e.getMessage());
        }
        super.onCreate(savedInstanceState);
        // Presenters and the tagger receive the application context rather than the activity.
        mContext = getContext().getApplicationContext();
        orderPresenter = new OrderPresenter(mContext, this);
        // Created with a null view; it is only used through the FulfillerStatusListener passed in
        // checkActiveFulfiller.
        fulfillerPresenter = new FulfillerPresenter(mContext, null);
        cartEntryPresenter = new CartEntryPresenter(mContext, this);
        paymentPresenter = new PaymentInfoPresenter(mContext, this);
        authenticationPresenter = new AuthenticationPresenter(mContext, this);
        setHasOptionsMenu(true);
        // The instance, with order, cart and flags, is kept across activity recreation, so
        // onCreate does not run again then while onCreateView does.
        setRetainInstance(true);

        mEventTagger = new WLBagTagger(mContext);
        mainActivity = getMainActivity();
        ixverixPref = new IxverixPref(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_wl_bag_new, container, false);

        // Clears views already in the container so an earlier bag layout is not left under the new
        // one.
        if (container != null) {
            container.removeAllViews();
        }
        // Forces goToNextStep to re-check whether the store is active after every view rebuild.
        fulfillerActive = null;
        ixverixAccount = IxverixAccount.getInstance(mContext);
        currentFulfiller = ixverixAccount.getCurrentFulfiller();
        if (order == null) {
            order = new WLOrder();
        }
        // The order keeps its existing fulfiller object, but the fulfiller id is always
        // overwritten with the current one.
        if (order.getFulfiller() == null) {
            order.setFulfiller(currentFulfiller);
        }
        order.setFulfillerId(currentFulfiller.getId());
        // A signed-in user's contact info replaces whatever contact info the order held.
        if (ixverixAccount.getCurrentUser() != null) {
            order.setContactInfo(ixverixAccount.getCurrentUser().getContactInfo());
        }

        // Token and payment list are requested only when online. Integer.parseInt requires the
        // fulfiller id to be a decimal integer string, or it throws NumberFormatException.
        if (Utils.checkInternet(getContext())) {
            orderPresenter.getPaymentToken(Integer.parseInt(currentFulfiller.getId()));
            paymentPresenter.getPaymentInfoList();
        }

        // The views must be bound before the promo dialog and listeners are set up, because both
        // dereference the bound fields.
        initBagFragment(view);
        initPromoCodeDialog();
        initActionListener();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listItem.setLayoutManager(layoutManager);
        listItem.setNestedScrollingEnabled(false);

        // The locally stored entries are shown at once. The server fetch below replaces them
        // through onResponseGetCartItems, which also starts validation.
        wineCart = CartEntryDBUtils.getAllCartEntriesAtCurrentFulfiller(mContext, currentFulfiller.getId());
        setupAdapter();
        setupDeliveryAdapter();
        showProgress(getString(R.string.loading));
        cartEntryPresenter.getCartEntryFromServer();

        // An empty local cart shows the empty state right away; a later server answer with items
        // switches back through reloadListItem.
        if (wineCart.isEmpty()) {
            showEmptyBag();
        }

        // Any earlier promo result is discarded, so a restored code only counts as valid after the
        // next validation answer.
        isPromoCodeValid = false;

        // A stored promo code is put on the order, and into the dialog field only when the field
        // is empty, so text the user typed is kept.
        String promoCode = ixverixPref.getPromoCode();
        if (promoCode != null) {
            order.setPromoCode(promoCode);
            if (editTextPromoCodeDialog.getText().toString().equals("")) {
                editTextPromoCodeDialog.setText(promoCode);
            }
        }

        // isUsingPromoCode follows the order: for example, a restored code "ABC" sets it true,
        // while null or "" sets it false and shows the default promo row.
        if (order.getPromoCode() != null && !order.getPromoCode().isEmpty()) {
            isUsingPromoCode = true;
        } else {
            isUsingPromoCode = false;
            setupPromoCodeLayoutAsDefault();
        }

        return view;
    }

    private void setupAdapter() {
        adapter = new WLBagItemAdapter(getActivity(), wineCart, this);
        listItem.setAdapter(adapter);
    }

    /**
     * Rows follow the order of the server's allowed methods and skip methods whose estimate is
     * null. Example: allowed ["shipping","pickup"] with only pickupEstimate set gives one pickup
     * row. Before any validation answer the allowed list is null, so three placeholder rows are
     * shown.
     */
    private void setupDeliveryAdapter() {
        List<OrderEstimate> estimates = new ArrayList<>();
        if (order != null && order.getAllowedFulfillmentMethods() != null) {
            for (String allowedMethod : order.getAllowedFulfillmentMethods()) {
                switch (allowedMethod) {
                    case "delivery":
                        if (deliveryEstimate != null) {
                            estimates.add(deliveryEstimate);
                        }
                        break;
                    case "pickup":
                        if (pickupEstimate != null) {
                            estimates.add(pickupEstimate);
                        }
                        break;
                    case "shipping":
                        if (shippingEstimate != null) {
                            estimates.add(shippingEstimate);
                        }
                        break;
                }
            }
        } else {
            estimates.add(new OrderEstimate("delivery", "Local Delivery", getString(R.string.label_choose_shipping_address), ""));
            estimates.add(new OrderEstimate("pickup", "Pickup In-Store", currentFulfiller.getName() + " (Available)", "FREE"));
            estimates.add(new OrderEstimate("shipping", "Ship It", getString(R.string.label_choose_shipping_address), ""));
        }
        deliveryAdapter = new WLDeliveryMethodAdapter(getActivity(), estimates, new WLDeliveryMethodAdapter.OnItemClickListener() {

            @Override
            public void onDeliveryOptionRefreshed() {
                updateCheckoutButton();
            }

            @Override
            public boolean isPickupLocationRequired() {
                return order.isPickupLocationRequired();
            }

            @Override
            public void onLocalDeliveryClicked(OrderEstimate estimate) {
                // Tapping an unchecked delivery row drops the old address and window so the picker
                // starts empty; a checked row reopens the picker with them kept.
                if (!estimate.isChecked()) {
                    order.clearShippingAddress();
                    order.setDeliveryWindowId(null);
                }
                showShippingAddressListPage(false);
            }

            @Override
            public void onPickupClicked() {
                boolean pickupLocationRequired = order.isPickupLocationRequired();
                // The tap is ignored when pickup is already selected and no location is needed.
                // When a location is required the dialog opens on every tap so the location can be
                // changed.
                if (selectedShippingMethod == null || !selectedShippingMethod.equals("pickup") || pickupLocationRequired) {
                    mEventTagger.onEditInvoked();
                    if (pickupLocationRequired) {
                        showPickupAddressDialog();
                    } else {
                        setShippingMethodAsPickup();
                    }
                }
            }

            @Override
            public void onShipItClicked() {
                // Ship it uses the same address page as local delivery; the flag tells the
                // listener which method to select.
                showShippingAddressListPage(true);
            }
        });

        listDeliveryMethod.setLayoutManager(new LinearLayoutManager(getActivity()));
        listDeliveryMethod.setNestedScrollingEnabled(false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listDeliveryMethod.getContext(),
                DividerItemDecoration.VERTICAL);
        listDeliveryMethod.addItemDecoration(dividerItemDecoration);
        listDeliveryMethod.setAdapter(deliveryAdapter);
    }

    /**
     * Central redraw. It updates the bag badge, then either the empty state or the order details,
     * total, promo row, method rows and checkout button. With true it starts a new validation and
     * keeps the spinner; with false it hides the spinner and refreshes the item rows. Validation
     * answers always pass false, which keeps them from re-triggering validation.
     */
    private void reloadListItem(boolean withOrderValidation) {
        // After detaching, getString and the view fields cannot be used, since Fragment.getString
        // throws IllegalStateException when not attached.
        if (!isAdded()) {
            return;
        }
        if (getMainActivity() != null) {
            getMainActivity().setBagCountIcon();
        }
        if (wineCart == null || wineCart.isEmpty()) {
            showEmptyBag();
            hideProgress();
        } else {
            Utils.log("=== RELOAD === wincart count = " + wineCart.size() + " use validation = " + withOrderValidation);
            hideEmptyBag();
            reloadOrderDetail();
            orderTotalText.setText(order.getDisplayTotal());
            if (isPromoCodeValid) {
                setupPromoCodeLayoutAsValid();
            } else {
                setupPromoCodeLayoutAsDefault();
            }
            // loadShippingMethodsView may clear selectedShippingMethod, so it must run before
            // updateCheckoutButton reads it.
            loadShippingMethodsView();
            updateCheckoutButton();
            if (withOrderValidation) {
                validateOrder();
            } else {
                hideProgress();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public void onResponseGetCartItems(List<CartEntry> cartItems) {
        // Refilling the existing list keeps the adapter's reference valid; the server answer then
        // triggers validation.
        if (wineCart == null) {
            wineCart = new ArrayList<>();
        }
        wineCart.clear();
        wineCart.addAll(cartItems);
        Utils.log("***>>> cart items from server VS filtered = " + cartItems.size() + " VS " + wineCart.size());
        reloadListItem(true);
    }

    @Override
    public void onFailure(String message) {
        super.onFailure(message);
        updateCheckoutButton();
        hideProgress();
    }

    @Override
    public void onResponseSuccess() {
        // After a quantity update the list is re-read from the database and validated again.
        wineCart = CartEntryDBUtils.getAllCartEntriesAtCurrentFulfiller(mContext, currentFulfiller.getId());
        reloadListItem(true);
    }

    @Override
    public void onResponseDeleteSuccess(CartEntry deletedCartEntry) {
        // The database returns a new list object, so the adapter is rebuilt before the reload;
        // otherwise it would still hold the old list.
        wineCart = CartEntryDBUtils.getAllCartEntriesAtCurrentFulfiller(mContext, currentFulfiller.getId());
        setupAdapter();
        adapter.notifyDataSetChanged();
        reloadListItem(true);

        if (getMainActivity() != null) {
            getMainActivity().setBagCountIcon();
        }
    }

    /**
     * The parameter shadows the field: order is the server answer and this.order is the fragment's
     * order. Each check below either redraws and stops or leads to the next one, and in the final
     * chain of else-ifs the first matching case wins.
     */
    @Override
    public void onResponseOrderValidation(ResponseWLOrder order) {
        Utils.log("=== onResponseOrderValidation ====");
        if (!isAdded()) {
            return;
        }
        // The flags are reset so that only this answer decides validity, ineligibility and
        // delivery acceptance.
        isOrderValid = false;
        isHasIneligibleItem = false;
        isLocalDeliveryValid = true;
        containerIneligibleShipping.setVisibility(View.GONE);
        ErrorHash errorHash = order.getError_hash();

        errorMessage = order.getError_message();

        // Estimates are read from the fragment's order, not from the answer; the answer only
        // supplies the allowed-method list that decides which rows show.
        deliveryEstimate = this.order.getDeliveryEstimate();
        pickupEstimate = this.order.getPickupEstimate();
        shippingEstimate = this.order.getShippingEstimate();
        if (order.getData() != null) {
            refreshEstimates(order.getData());
        }
        // A false result means unsellable items were found; that check has already redrawn the
        // list, so nothing else runs.
        if (checkValidityCartEntries(order)) {
            // A rejected code is removed from preferences and the order, and its first error is
            // shown on the dialog field. Example: 1 promo error out of 1 total drops errorMessage
            // and validates again without the code; 1 of 3 leaves isOrderValid false.
            if (errorHash.getPromoCodeErrorCount() > 0) {
                ixverixPref.removePromoCode();
                Utils.log("*****>>>>>2 check promo and has error");
                this.order.setPromoCode("");
                isPromoCodeValid = false;
                isUsingPromoCode = false;
                Utils.log("setup default from validation");
                setupPromoCodeLayoutAsDefault();
                hideProgress();
                if (order.getData().getPromoCode() != null) {
                    editTextPromoCodeDialog.setError(errorHash.getPromo_code().get(0));
                }
                editTextPromoCodeDialog.setText("");

                if (errorHash.getPromoCodeErrorCount() == errorHash.getTotalErrors()) {
                    errorMessage = ""; // we don't want error message if only have promo code error.
                    validateOrder();
                }
            } else {
                // No promo errors here, so a code in use is accepted and its dialog closed.
                if (isUsingPromoCode) {
                    isPromoCodeValid = true;
                    setupPromoCodeLayoutAsValid();
                    hidePromoCodeDialog();
                } else {
                    setupPromoCodeLayoutAsDefault();
                }

                if (checkDeliveryMethodValidation()) {
                    // A differing item count means the server dropped entries; example: server 4
                    // items, bag 5, so one entry is marked and listed in the removal dialog.
                    if (this.order.getItemsCount() != wineCart.size()) {
                        // has ineligible item because item count differ from server
                        Utils.log("*****>>>>>1 check ineligible and has ineligible");
                        checkIneligibleItemFromServer(order);
                        reloadListItem(false);
                    } else {
                        // Entries are marked valid only when the method check found no ineligible
                        // item.
                        if (!isHasIneligibleItem) {
                            for (CartEntry cartEntry : wineCart) {
                                cartEntry.setIsValid(true);
                            }
                        }

                        // The server rejected the delivery address: the reason is shown, the
                        // delivery row unchecked and the method cleared, so checkout stays blocked
                        // until another method is chosen.
                        if ("delivery".equals(this.order.getFulfillmentMethod())
                                && !this.order.getDeliveryAllowed()) {
                            Utils.log("*****>>>>>1.3 Address for Local Delivery");
                            isLocalDeliveryValid = false;
                            Utils.displayErrorMessage(getContext(),
                                    MessageFormat.format(getString(R.string.alert_delivery_not_available_message), this.order.getDeliveryErrorMessage()),
                                    getString(R.string.alert_delivery_not_available_title));
                            deliveryAdapter.uncheck(deliveryEstimate);
                            selectedShippingMethod = "";
                            this.order.setFulfillmentMethod(selectedShippingMethod);
                            reloadListItem(false);
                        } else if (errorHash.getTotalErrorCount() > 0) {
                            Utils.log("*****>>>2.1 Total error");
                            // we still allowed to get paid
                            isOrderValid = true;
                            reloadListItem(false);
                        } else if (errorHash.getFulfillmentMethodErrorCount() > 0) {
                            //check Shipping Method and has error
                            Utils.log("*****>>>>>3 check shipping method and has error");
                            if (selectedShippingMethod == null) {
                                selectedShippingMethod = "";
                            }
                            unCheckAllDeliveryMethods();
                            reloadListItem(false);
                        } else if ((this.order.getFulfillmentMethod() != null
                                && this.order.getFulfillmentMethod().equals("pickup"))
                                || (ixverixAccount.getShippingAddress() == null)
                                || (!ixverixAccount.getShippingAddress().isAddressComplete())) {
                            Utils.log("*****>>>>>4 check shipping address dan dilolosin");
                            isOrderValid = true;
                            reloadListItem(false);
                            hideProgress();
                        } else if (errorHash.getPhoneNumberErrorCount() > 0) {
                            Utils.log("*****>>>>>5 check error phone number");
                            reloadListItem(false);
                            Utils.displayErrorMessage(getContext(), errorMessage, "");
                        } else if (errorHash.getTotalErrors() > 0) {
                            Utils.log("*****>>>7 other error");

                            if (errorHash.getTotalErrorCount() > 0) {
                                Utils.log("*****>>>7.1 Total error");
                                // resend validation
                                reloadListItem(true);
                            } else {
                                // Any other errors are shown, and the order stays invalid.
                                Utils.displayErrorMessage(getContext(), errorMessage, "");

                                reloadListItem(false);
                            }
                        } else {
                            Utils.log("*****>>>>>8 no Error");
                            reloadListItem(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Closes the promo dialog only if it is open, so it can be called after any validation.
     */
    private void hidePromoCodeDialog() {
        if (promoCodeDialog != null && promoCodeDialog.isShowing()) {
            promoCodeDialog.dismiss();
        }
    }

    @Override
    public void onResponseOrderValidationSuccess(ResponseWLOrder order) {
        Utils.log("==== onResponseOrderValidationSuccess ====");
        if (!isAdded()) {
            return;
        }
        isOrderValid = true;
        isHasIneligibleItem = false;

        deliveryEstimate = this.order.getDeliveryEstimate();
        pickupEstimate = this.order.getPickupEstimate();
        shippingEstimate = this.order.getShippingEstimate();

        if (order.getData() != null) {
            refreshEstimates(order.getData());
        }

        // Same store and method checks as in the error callback; each of them redraws the list
        // itself before returning false.
        if (checkValidityCartEntries(order)) {
            if (checkDeliveryMethodValidation()) {

                if (this.order.getItemsCount() != wineCart.size()) {

                    // has ineligible item because item count differ from server
                    checkIneligibleItemFromServer(order);
                    reloadListItem(false);
                } else {
                    // Only a shipping selection combined with flagged items triggers the
                    // remove-or-change-store alert.
                    boolean hasIneligibleItemForShipping = !StringUtils.isBlank(selectedShippingMethod)
                            && selectedShippingMethod.equals("shipping") && isHasIneligibleItem;

                    if (hasIneligibleItemForShipping) {
                        showIneligibleAlert();
                        reloadListItem(false);
                    } else {
                        for (CartEntry cartEntry : wineCart) {
                            cartEntry.setIsValid(true);
                        }

                        // The server may still reject the delivery address in a successful answer;
                        // the delivery row is then unchecked and the method cleared.
                        if ("delivery".equals(this.order.getFulfillmentMethod())
                                && !this.order.getDeliveryAllowed()) {
                            Utils.displayErrorMessage(getContext(),
                                    MessageFormat.format(getString(R.string.alert_delivery_not_available_message), this.order.getDeliveryErrorMessage()),
                                    getString(R.string.alert_delivery_not_available_title));
                            deliveryAdapter.uncheck(deliveryEstimate);
                            selectedShippingMethod = "";
                            this.order.setFulfillmentMethod(selectedShippingMethod);
                            reloadListItem(false);
                        } else {
                            // Full success: the promo code becomes valid if one is in use, the
                            // error text and banner are cleared, and the order is handed to the
                            // account for later pages.
                            isOrderValid = true;
                            if (isUsingPromoCode) {
                                isPromoCodeValid = true;
                                setupPromoCodeLayoutAsValid();
                                hidePromoCodeDialog();
                            }
                            errorMessage = "";
                            containerIneligibleShipping.setVisibility(View.GONE);
                            ixverixAccount.setCurrentOrder(this.order);
                            reloadListItem(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same row order and null-skipping as setupDeliveryAdapter, but without placeholders. A null
     * allowed list gives the adapter an empty list.
     */
    private void refreshEstimates(WLOrder order) {
        List<OrderEstimate> estimates = new ArrayList<>();
        if (order.getAllowedFulfillmentMethods() != null) {
            for (String allowedMethod : order.getAllowedFulfillmentMethods()) {
                switch (allowedMethod) {
                    case "delivery":
                        if (deliveryEstimate != null) {
                            estimates.add(deliveryEstimate);
                        }
                        break;
                    case "pickup":
                        if (pickupEstimate != null) {
                            estimates.add(pickupEstimate);
                        }
                        break;
                    case "shipping":
                        if (shippingEstimate != null) {
                            estimates.add(shippingEstimate);
                        }
                        break;
                }
            }
        }
        deliveryAdapter.setEstimates(estimates);
    }

    /**
     * Copies the screen state into the order and sends it without the validity checks. The answers
     * arrive through the validation callbacks above.
     */
    private void forceValidateOrder() {
        if (wineCart != null) {
            order.setItems(wineCart);
        }
        if (order.getFulfiller() == null) {
            order.setFulfiller(currentFulfiller);
            order.setFulfillerId(currentFulfiller.getId());
        }
        order.setFulfillmentMethod(selectedShippingMethod);
        // Any earlier Braintree nonce is dropped, so validation never sends a stale payment nonce.
        order.setBraintreeNonce(null);

        Utils.log(" selected shipping method = " + selectedShippingMethod);

        // Shipping and pickup attach the account's shipping address, or a blank AppAddress when
        // there is none; delivery keeps the address set by the picker.
        if (selectedShippingMethod != null && selectedShippingMethod.equalsIgnoreCase("shipping")) {
            AppAddress appAddress = ixverixAccount.getShippingAddress();
            order.setShippingAddress(appAddress == null ? new AppAddress() : appAddress);
        } else if (selectedShippingMethod != null && selectedShippingMethod.equalsIgnoreCase("pickup")) {
            AppAddress shippingAddress = ixverixAccount.getShippingAddress();
            order.setShippingAddress(shippingAddress == null ? new AppAddress() : shippingAddress);
        }

        // A blank method is sent as null, which the server sees as no method chosen.
        if (order.getFulfillmentMethod() == null || order.getFulfillmentMethod().isEmpty()) {
            order.setFulfillmentMethod(null);
        }
        Location loc = ixverixAccount.getUserLocation();
        if (loc != null) {
            order.setUserLatitude(String.valueOf(loc.getLatitude()));
            order.setUserLongitude(String.valueOf(loc.getLongitude()));
        }
        orderPresenter.validateWLOrder(order);
    }

    /**
     * Skipped with the spinner hidden when detached. An empty cart sends nothing and shows no
     * spinner.
     */
    private void validateOrder() {
        Utils.log("=== validateOrder ==== " + wineCart.size());
        if (!isAdded()) {
            hideProgress();
            return;
        }
        if (wineCart != null && wineCart.size() > 0) {
            showProgress(getString(R.string.loading));
            forceValidateOrder();
        }
    }

    /**
     * Called by the item adapter. The database helper reports to cartEntryPresenter, and the
     * result arrives at onResponseSuccess or onFailure.
     */
    public void updateCartEntry(CartEntry cartEntry) {
        mEventTagger.onQuantityChanged(cartEntry.getQuantity());
        showProgress(getString(R.string.loading));
        CartEntryDBUtils.updateCartEntryWithQuatity(getContext(), cartEntry, cartEntry.getQuantity() , cartEntryPresenter);
    }

    public void deleteCartEntry(CartEntry cartEntry) {
        // The entry is removed from the shown list at once. The delete callback later rebuilds the
        // list from the database and validates again.
        wineCart.remove(cartEntry);
        listItem.invalidate();
        CartEntryDBUtils.removeItemFromCart(mContext, cartEntry, cartEntryPresenter);
        mEventTagger.onItemRemoved();
        if (getMainActivity() != null) {
            getMainActivity().setBagCountIcon();
        }
    }

    /**
     * Syncs the method rows with the current estimates. A selection pointing at an unavailable
     * method is cleared together with the order's method. Example: "pickup" selected while
     * pickupEstimate is not allowed leaves the method "" and unchecks every row at the end.
     */
    public void loadShippingMethodsView() {
        if (wineCart == null || wineCart.isEmpty()) return;
        
        setSelectedShippingMethod();
        Utils.log("#bag shipping method  " + selectedShippingMethod);

        loadShippingMethodAvailability();

        if (shippingAvailable) {
            Utils.log("*** Has ShipIt");
            // setEnabled receives the hide flag whether or not shipping is available; a restored
            // shipping selection is re-applied through setShippingMethodAsShipIt.
            boolean checked = selectedShippingMethod != null && selectedShippingMethod.equals("shipping");
            deliveryAdapter.setEnabled(hideShipItOption, shippingEstimate);
            if (checked) {
                setShippingMethodAsShipIt();
            }
        } else {
            Utils.log("*** No ShipIt");
            deliveryAdapter.setEnabled(hideShipItOption, shippingEstimate);
            if (selectedShippingMethod != null && selectedShippingMethod.equals("shipping")) {
                selectedShippingMethod = "";
                order.setFulfillmentMethod("");
            }
        }

        // The delivery row is checked only when delivery is available, the server did not reject
        // the address in this round, and the order reports delivery as allowed.
        if (localDeliveryAvailable && isLocalDeliveryValid) {
            Utils.log("*** Has local Delivery");
            boolean checked = selectedShippingMethod != null && selectedShippingMethod.equals("delivery")
                    && order.getDeliveryAllowed();
            if (checked) {
                deliveryAdapter.setChecked(deliveryEstimate);
            } else {
                deliveryAdapter.uncheck(deliveryEstimate);
            }
            deliveryAdapter.setEnabled(hideLocalDeliveryOption, deliveryEstimate);
        } else {
            Utils.log("*** No local Delivery");
            deliveryAdapter.setEnabled(hideLocalDeliveryOption, deliveryEstimate);
            if (selectedShippingMethod != null && selectedShippingMethod.equals("delivery")) {
                selectedShippingMethod = "";
                order.setFulfillmentMethod("");
            }
        }

        // Pickup keeps its check when selected. When pickup is unavailable its row is disabled
        // according to hidePickupOption.
        if (pickupAvailable) {
            Utils.log("*** Has Pickup");
            boolean checked = selectedShippingMethod != null && selectedShippingMethod.equals("pickup");

            if (checked && order.isPickupLocationRequired()) {
                if (StringUtils.isBlank(selectedShippingMethod)) {
                    checked = false;
                }
            }
            if (checked) {
                deliveryAdapter.setChecked(pickupEstimate);
            } else {
                deliveryAdapter.uncheck(pickupEstimate);
            }
        } else {
            Utils.log("*** No Pickup");
            deliveryAdapter.setEnabled(hidePickupOption, pickupEstimate);
            if (selectedShippingMethod != null && selectedShippingMethod.equals("pickup")) {
                selectedShippingMethod = "";
                order.setFulfillmentMethod("");
            }
        }

        // With no method on the order, no row may stay checked.
        if (StringUtils.isBlank(order.getFulfillmentMethod())) {
            unCheckAllDeliveryMethods();
        }

        updateGiftOption();
    }

    /**
     * Re-applies the switch. When it is off, setGiftEnabled clears the order's message, so the
     * check below fails; when it is on, a saved message is shown again in the row.
     */
    private void updateGiftOption() {
        setGiftEnabled(switchGift.isChecked());
        if (order != null && !StringUtils.isBlank(order.getGiftMessage())) {
            addGiftMessage(order.getGiftMessage());
        }
    }

    /**
     * The current pickup location id, or "" when none, is passed so the dialog can mark it.
     * Choosing a location selects pickup, which validates, and closes the dialog.
     */
    private void showPickupAddressDialog() {
        String pickupLocationId = "";
        if (order.getPickupLocation() != null) {
            pickupLocationId = order.getPickupLocation().getId();
        }
        FragmentManager fm = getFragmentManager();
        final WLBagPickupLocationsDialogFragment fragment = WLBagPickupLocationsDialogFragment.newInstance("Pickup Locations", pickupLocationId);
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
        fragment.setTargetFragment(this, 0);
        fragment.show(fm, "PickupLocations");

        fragment.setListener(new PickupLocationListener() {
            @Override
            public void onFulfillmentSelected(Fulfiller fulfiller) {
                order.setPickupLocation(fulfiller);
                setShippingMethodAsPickup();
                fragment.dismiss();
            }
        });
    }

    /**
     * Selecting ship it does not validate; the address listener calls validateOrder, and a restore
     * from loadShippingMethodsView already runs inside a redraw.
     */
    private void setShippingMethodAsShipIt() {
        Utils.log("*****>>>>> setShippingMethodAsShipIt");
        selectedShippingMethod = "shipping";
        order.setFulfillmentMethod(selectedShippingMethod);
        ixverixAccount.setCurrentOrder(order);
        deliveryAdapter.setChecked(shippingEstimate);
    }

    /**
     * Pickup needs no shipping address. It drops an email copied from an address and attaches the
     * signed-in user, then validates straight away because no picker runs afterwards.
     */
    private void setShippingMethodAsPickup() {
        Utils.log("*****>>>>> setShippingMethodAsPickup");
        selectedShippingMethod = "pickup";
        order.setFulfillmentMethod(selectedShippingMethod);
        ixverixAccount.setCurrentOrder(order);
        order.clearShippingAddress();
        if (validateEmail) {
            order.getContactInfo().email = null;
            validateEmail = false;
        }
        if (ixverixAccount.isHasAccount()) {
            order.setUser(ixverixAccount.getCurrentUser());
        }
        deliveryAdapter.setChecked(pickupEstimate);
        validateOrder();
    }

    /**
     * Like ship it, delivery relies on the address listener to validate afterwards.
     */
    private void setShippingMethodAsLocalDelivery() {
        Utils.log("*****>>>>> setShippingMethodAsLocalDelivery");
        selectedShippingMethod = "delivery";
        order.setFulfillmentMethod(selectedShippingMethod);
        ixverixAccount.setCurrentOrder(order);
        deliveryAdapter.setChecked(deliveryEstimate);
    }

    /**
     * Also reloads the current fulfiller into the order and drops the pickup location, so it is
     * used after a store change as well.
     */
    private void clearShippingMethod() {
        selectedShippingMethod = "";
        currentFulfiller = ixverixAccount.getCurrentFulfiller();
        order.setFulfiller(currentFulfiller);
        order.setPickupLocation(null);
        order.setFulfillmentMethod("");
        order.clearShippingAddress();
        ixverixAccount.setCurrentOrder(order);
        deliveryAdapter.uncheckAll();
    }

    private void loadShippingMethodAvailability() {
        shippingAvailable = isShippingAvailable();
        localDeliveryAvailable = isDeliveryAvailable();
        pickupAvailable = isPickupAvailable();
    }

    /**
     * Example: shipping and pickup allowed, delivery estimate null gives 2.
     */
    private int countShippingMethodAvailability() {
        loadShippingMethodAvailability();
        int count = 0;
        if (shippingAvailable) count++;
        if (localDeliveryAvailable) count++;
        if (pickupAvailable) count++;
        return count;
    }

    /**
     * Delivery counts as available when allowed or when its selection is enabled; pickup and
     * shipping need getAllowed. A null estimate always gives false.
     */
    public boolean isDeliveryAvailable() {
        return deliveryEstimate != null && (deliveryEstimate.getAllowed() || deliveryEstimate.getEnableSelection());
    }

    public boolean isPickupAvailable() {
        return pickupEstimate != null ? pickupEstimate.getAllowed() : false;
    }

    public boolean isShippingAvailable() {
        return shippingEstimate != null ? shippingEstimate.getAllowed() : false;
    }

    /**
     * Checks in order: no method shows the choose-delivery overlay; flagged items show an error;
     * otherwise payment labels are refreshed, the contact step is reset, and checkout continues
     * only if the last validation accepted the order.
     */
    private void checkoutButtonTapped() {
        Utils.log("=== checkoutButtonTapped ===");
        order.setFulfillmentMethod(selectedShippingMethod);
        order.setupAttributesFromShippingAddress();
        ixverixAccount.setCurrentOrder(order);
        Utils.log("****>>>>> selected shipping method = " + selectedShippingMethod);
        Utils.log("****>>>>> fulfillment method = " + order.getFulfillmentMethod());

        boolean isIllegalOrder = StringUtils.isBlank(order.getFulfillmentMethod())
                || StringUtils.isBlank(selectedShippingMethod);

        if (isIllegalOrder) {
            overlaySelectDelivery.setVisibility(View.VISIBLE);
        } else if (isHasIneligibleItem) {
            Utils.displayErrorMessage(getContext(), "There's Ineligible Item(s) in Bag.", "");
        } else {
            mEventTagger.onCheckoutTapped();
            checkPaymentCardsAvailability();
            isContactInfoSet = false;
            if (isOrderValid) {
                // Orders paid through the wallet go straight to review and skip the store, payment
                // and contact steps in goToNextStep.
                if (order.useAndroidPay()) {
                    showOrderReviewPage();
                } else {
                    goToNextStep();
                }
            } else {
                if (errorMessage.isEmpty())
                    errorMessage = getString(R.string.common_error_msg);
                Utils.displayErrorMessage(getContext(), errorMessage, "");
            }
        }
    }

    /**
     * Registered users see only the empty fields, plus mobile number for non-pickup gifts. For
     * guests on non-pickup orders, last name and mobile are cleared from the order's own contact
     * object and the first-name field is forced visible. Saving marks contact info set and resumes
     * goToNextStep.
     */
    private void showAddContactInfoPage() {
        final WLBagContactInfoFragment fragment = WLBagContactInfoFragment.newInstance();
        Bundle arg = new Bundle();
        
        WLContactInfo contactInfo = order.getContactInfo();
        if (!ixverixPref.getIsGuest()) {
            fragment.showOnlyEmptyField(contactInfo);
            if (!order.getFulfillmentMethod().equals("pickup") && order.isAGift()) {
                fragment.setMobileNumberVisible(true);
            }
        } else {
            if (!order.getFulfillmentMethod().equals("pickup")) {
                contactInfo.lastName = null;
                contactInfo.setMobileNumber(null);
                fragment.showOnlyEmptyField(contactInfo);
                fragment.setFirstNameVisible(true);
                if (validateEmail) {
                    fragment.setValidateEmail();
                }
            } else {
                fragment.showOnlyEmptyField(contactInfo);
            }
        }
        // validateFirstName is only set by the address listener, which also sets an address, so
        // getShippingAddress is not null here.
        if (validateFirstName) {
            contactInfo.firstName = order.getShippingAddress().getFirstNameStr();
            fragment.setFirstNameVisible(true);
        }
        arg.putSerializable("FilledContactInfo", order.getContactInfo());
        FragmentManager fm = getFragmentManager();
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
        fragment.setArguments(arg);
        fragment.show(fm, "EnterDeliveryAddress");
        // Forces the show transaction to run at once, before the listener is attached.
        fm.executePendingTransactions();

        fragment.setListener(new OrderContactInfoListener() {
            @Override
            public void onContactInfoSaved(WLContactInfo contactInfo) {
                order.setContactInfo(contactInfo);
                isContactInfoSet = true;
                goToNextStep();
            }
        });
    }

    /**
     * Linear search by bottle id; returns true when the server's list holds an entry with the same
     * bottle id.
     */
    private boolean isItemHasInValidItems(CartEntry item, List<CartEntry> validItems) {
        boolean found = false;
        for (CartEntry validItem : validItems) {
            if (item.getBottle_id().equals(validItem.getBottle_id())) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Absolute difference: 5 server items against 3 in the bag gives 2, and 3 against 5 gives -2,
     * turned into 2.
     */
    private int getNumberOfInegibleItemCompareToServer(int itemsCount, int cartSize) {
        int count = itemsCount - cartSize;
        if (count < 0) {
            count *= -1;
        }
        return count;
    }

    /**
     * Each entry marked invalid is removed through the database helper, whose results report back
     * to cartEntryPresenter. The shown list is then taken from the order's items and redrawn
     * without validation.
     */
    private void removeAllIneligibleItems() {
        for (CartEntry item : wineCart) {
            if (!item.getIsValid()) {
                CartEntryDBUtils.removeItemFromCart(mContext, item, cartEntryPresenter);
            }
        }
        wineCart = order.getItems();
        reloadListItem(false);
        if (getMainActivity() != null) {
            getMainActivity().setBagCountIcon();
        }
    }

    /**
     * A new review fragment is created on every call; "from" tells it the bag opened it.
     */
    private void showOrderReviewPage() {
        hideSoftKeyboard();
        bagReviewFragment = new WLBagReviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("from", "Bag");
        bagReviewFragment.setArguments(bundle);

        if (!bagReviewFragment.isAdded() && !bagReviewFragment.isVisible())
            mainActivity.addFragment(bagReviewFragment);
    }

    /**
     * The guard flag blocks a second open from a quick double tap. The select-window fragment is
     * reused, and its order and mode are refreshed before each show.
     */
    private void showShippingAddressListPage(boolean forShipIt) {
        if (!showingShippingAddressPage) {
            showingShippingAddressPage = true;
            FragmentManager fm = getFragmentManager();
            if (selectWindowFragment == null) {
                selectWindowFragment = WLBagSelectWindowFragment.newInstance();
                Bundle bundle = new Bundle();
                bundle.putString("from", "Bag");
                selectWindowFragment.setArguments(bundle);
            }
            selectWindowFragment.setOrder(order);
            selectWindowFragment.setForShipIt(forShipIt);
            // The chosen address and window go on the order. First name and email are copied from
            // the address when blank, or when they were copied earlier; the chosen method is then
            // selected and the order validated.
            selectWindowFragment.setListener(new LocalDeliveryListener() {
                @Override
                public void onAddressAndWindowSelected(AppAddress address, OrderDeliveryWindow window) {
                    mEventTagger.onEditInvoked();
                    order.setShippingAddress(address, mContext);
                    order.setDeliveryWindowId(window != null ? window.getId() : null);
                    if (StringUtils.isBlank(order.getContactInfo().firstName) || validateFirstName) {
                        order.getContactInfo().firstName = address.getFirstNameStr();
                        validateFirstName = true;
                    }
                    if (StringUtils.isBlank(order.getContactInfo().email) || validateEmail) {
                        order.getContactInfo().email = address.getEmailId();
                        validateEmail = true;
                    }

                    if (!forShipIt)
                        setShippingMethodAsLocalDelivery();
                    else setShippingMethodAsShipIt();

                    validateOrder();
                }
            });

            // A fragment already registered under this tag is removed synchronously first, so show
            // can add it again.
            if (getFragmentManager().findFragmentByTag(selectWindowFragment.getClass().getName()) != null) {
                fm.beginTransaction().remove(selectWindowFragment).commitNow();
            }
            selectWindowFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
            selectWindowFragment.show(fm, WLBagSelectWindowFragment.class.getName());
            // getDialog returns null until the show transaction has run, which is why pending
            // transactions are executed before the dismiss listener is attached.
            fm.executePendingTransactions();
            if (selectWindowFragment.getDialog() != null) {
                selectWindowFragment.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showingShippingAddressPage = false;
                        // A dismissal with no window id stored, including a pick that passed a
                        // null window, clears the order's address. Only a delivery method is
                        // cleared entirely; for shipping, forceValidateOrder re-attaches the
                        // account's address.
                        if (StringUtils.isBlank(order.getDeliveryWindowId())) {
                            order.clearShippingAddress();
                            order.setDeliveryWindowId(null);
                            if (order.getFulfillmentMethod().equals("delivery")) {
                                clearShippingMethod();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The order is pushed to the account first so the gift page can read it. The fragment is
     * reused by tag, and a listener is attached only to a newly created one.
     */
    private void showGiftMessagePage() {
        ixverixAccount.setCurrentOrder(order);
        WLBagGiftMessageFragment fragment = (WLBagGiftMessageFragment)
                getFragmentManager().findFragmentByTag("GiftMessage");
        if (fragment == null) {
            fragment = new WLBagGiftMessageFragment();
            Bundle bundle = new Bundle();
            bundle.putString("from", "Bag");
            fragment.setArguments(bundle);
            fragment.setListener(new GiftMessageListener() {
                @Override
                public void onGiftMessageSaved(String message) {
                    order.setGiftMessage(message);
                    ixverixAccount.setCurrentOrder(order);
                    addGiftMessage(message);
                }
            });
        }

        if (!fragment.isAdded() && !fragment.isVisible() && getActivity() != null) {
            ((WLMainActivity) getActivity()).addFragment(fragment);
        }
    }

    /**
     * A real message is shown in dark grey; clearGiftMessage shows the placeholder in black and
     * nulls the order's gift recipient and message.
     */
    private void addGiftMessage(String message) {
        setGiftMessage(message, R.color.giftMessageDarkGrey);
    }

    private void clearGiftMessage() {
        setGiftMessage(getString(R.string.label_add_gift_message), R.color.black);
        order.setGiftRecipient(null);
        order.setGiftMessage(null);
    }

    private void setGiftMessage(String message, int color) {
        textGiftMessage.setText(message);
        textGiftMessage.setTextColor(ContextCompat.getColor(getContext(), color));
    }

    /**
     * Binds every view used later. The promo caption, code and discount are looked up inside
     * layoutPromoCode.
     */
    private void initBagFragment(View view) {
        containerBag = (NestedScrollView) view.findViewById(R.id.containerBag);
        containerBagEmpty = (LinearLayout) view.findViewById(R.id.containerBagEmpty);
        buttonDiscover = (AppCompatButton) view.findViewById(R.id.buttonDiscover);
        listItem = (RecyclerView) view.findViewById(R.id.listItem);
        listDeliveryMethod = (RecyclerView) view.findViewById(R.id.listDeliveryMethod);
        layoutGiftMessage = (LinearLayout) view.findViewById(R.id.layoutGiftMessage);
        orderTotalText = (AppCompatTextView) view.findViewById(R.id.textOrderTotal);
        containerIneligibleShipping = (RelativeLayout) view.findViewById(R.id.containerIneligibleShipping);
        textIneligibleShipping = (TextView) view.findViewById(R.id.textIneligibleShipping);
        labelRemoveOrSelectType = (TextView) view.findViewById(R.id.labelRemoveOrSelectType);
        checkoutButton = (AppCompatButton) view.findViewById(R.id.checkoutButton);
        textGiftMessage = (TextView) view.findViewById(R.id.textGiftMessage);

        orderDetailsList = (RecyclerView) view.findViewById(R.id.orderAmountsList);
        LinearLayoutManager orderDetailLayoutManager = new LinearLayoutManager(getMainActivity());
        // Auto-measure lets the amounts list take its content height inside the NestedScrollView.
        orderDetailLayoutManager.setAutoMeasureEnabled(true);
        orderDetailsList.setLayoutManager(orderDetailLayoutManager);

        layoutPromoCode = (RelativeLayout) view.findViewById(R.id.layoutPromoCode);
        textPromoCodeCaption = (TextView) layoutPromoCode.findViewById(R.id.textPromoCodeCaption);
        textPromoCode = (TextView) layoutPromoCode.findViewById(R.id.textPromoCode);
        textDiscount = (TextView) layoutPromoCode.findViewById(R.id.textPromoDiscount);

        switchGift = (Switch) view.findViewById(R.id.switchGift);

        overlaySelectDelivery = (FrameLayout) view.findViewById(R.id.overlaySelectDelivery);

    }

    /**
     * Built once per view; the EditText keeps its text between shows, which onCreateView relies on
     * to restore a stored code.
     */
    private void initPromoCodeDialog() {
        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.f_wl_bag_promo_code, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_promo_code);
        builder.setView(mView);

        promoCodeDialog = builder.create();
        editTextPromoCodeDialog = (EditText) mView.findViewById(R.id.editPromoCode);
        buttonApplyPromoCodeDialog = (Button) mView.findViewById(R.id.buttonApplyCode);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initActionListener() {
        switchGift.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setGiftEnabled(isChecked);
            }
        });

        View.OnClickListener promoCodeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the dialog marks the code invalid until a new validation, and clears the
                // last error. Keeping the soft input visible opens the keyboard with the dialog.
                isPromoCodeValid = false;
                mEventTagger.onEditInvoked();
                promoCodeDialog.show();
                editTextPromoCodeDialog.setError(null);
                Window window = promoCodeDialog.getWindow();
                if (window != null)
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        };
        layoutPromoCode.setOnClickListener(promoCodeListener);

        View.OnClickListener giftMessageListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGiftMessagePage();
                mEventTagger.onEditInvoked();
                updateCheckoutButton();
            }
        };
        layoutGiftMessage.setOnClickListener(giftMessageListener);

        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkoutButtonTapped();
            }
        });

        overlaySelectDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlaySelectDelivery.setVisibility(View.GONE);
            }
        });

        // Returning false lets the touch continue to the click listener; a disabled button
        // additionally shows the choose-delivery snackbar.
        checkoutButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!checkoutButton.isEnabled()) {
                    showSelectDeliveryOptionMessage();
                }
                return false;
            }
        });

        buttonApplyPromoCodeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input is ignored. A non-empty code is only set on the order and validated;
                // the answer decides whether it is accepted.
                String promoCode = editTextPromoCodeDialog.getText().toString();
                if (!promoCode.isEmpty()) {
                    isUsingPromoCode = true;
                    order.setPromoCode(promoCode);
                    validateOrder();
                }
            }
        });

        buttonDiscover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WLMainActivity) getActivity()).showDiscoverPage();
            }
        });
    }

    private void showSelectDeliveryOptionMessage() {
        String snackText = getString(R.string.message_select_delivery_option);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder().append(snackText);
        // The span colours the whole text white, from 0 to its length; the snackbar is shown only
        // when the fragment has a view.
        stringBuilder.setSpan(new ForegroundColorSpan(Color.WHITE), 0, snackText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (getView() != null) {
            Snackbar.make(getView(), stringBuilder, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * The order's gift flag is 1 or 0. Turning the gift off resets the contact step, because
     * goToNextStep handles gift orders differently, and restores the placeholder message.
     */
    private void setGiftEnabled(boolean enabled) {
        order.setGift(enabled ? 1 : 0);
        layoutGiftMessage.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (!enabled) {
            isContactInfoSet = false;
        }
        if (!enabled) {
            clearGiftMessage();
        }
    }

    /**
     * The two containers are mutually exclusive: one visible, the other gone.
     */
    private void showEmptyBag() {
        containerBagEmpty.setVisibility(View.VISIBLE);
        containerBag.setVisibility(View.GONE);
        containerBagEmpty.invalidate();
    }

    private void hideEmptyBag() {
        containerBagEmpty.setVisibility(View.GONE);
        containerBag.setVisibility(View.VISIBLE);
    }

    /**
     * The accent tint needs a chosen method, no flagged items and a valid order. Example:
     * "pickup", no flags, valid gives accent; a blank method gives the disabled tint. The label
     * includes the total unless it is 0. Any exception, such as getString after detaching, leaves
     * the button as it was.
     */
    private void updateCheckoutButton() {
        try {
            boolean hasIneligibleItemForShipping = !StringUtils.isBlank(selectedShippingMethod) && !isHasIneligibleItem;

            hasIneligibleItemForShipping = !hasIneligibleItemForShipping;

            boolean checkoutEnabled = !StringUtils.isBlank(selectedShippingMethod) && !hasIneligibleItemForShipping && isOrderValid;
            int resourceColor = checkoutEnabled ? R.color.colorAccent : R.color.disabledButton;

            String s = order.getTotal() == 0 ? getString(R.string.action_continue_checkout)
                    : getString(R.string.action_continue_checkout_with_order_total, order.getDisplayTotal());
            checkoutButton.setText(s);
            ViewCompat.setBackgroundTintList(checkoutButton, ContextCompat.getColorStateList(getContext(), resourceColor));
        } catch (Exception e) {
        }
    }

    /**
     * Default state: caption reset to the title, code prompt shown, discount hidden.
     */
    private void setupPromoCodeLayoutAsDefault() {
        layoutPromoCode.setVisibility(View.VISIBLE);
        textPromoCodeCaption.setText(R.string.title_promo_code);
        textPromoCode.setVisibility(View.VISIBLE);
        textDiscount.setVisibility(View.GONE);
    }

    /**
     * The row stays visible only when the order uses a code and has no discount amount. The
     * caption shows the code and the discount shows its display value.
     */
    private void setupPromoCodeLayoutAsValid() {
        layoutPromoCode.setVisibility(order.isUsePromoCode() && !order.hasDiscountAmount() ? View.VISIBLE : View.GONE);
        textPromoCode.setVisibility(View.GONE);
        textPromoCodeCaption.setVisibility(View.VISIBLE);
        textPromoCodeCaption.setText(order.getPromoCode());
        textDiscount.setVisibility(View.VISIBLE);
        textDiscount.setText(order.getDisplayDiscount());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A dismissal may not have reached the listener while the fragment was away, so the
        // address page guard is reset here.
        showingShippingAddressPage = false;
        mApp = (AppDelegate) getContext().getApplicationContext();
        setUpToolbar();
        mEventTagger.onStart(System.currentTimeMillis());
        if (availablePaymentLabels == null) {
            availablePaymentLabels = new ArrayList<>();
        }

        // Payment labels are rebuilt after onPause cleared them, and the wallet readiness check
        // runs again.
        checkPaymentCardsAvailability();
        checkAndroidPayAvailability();

        // Set only by resetOrder: the fresh order is validated once if it holds no items, then the
        // flag is cleared.
        if (needValidateOnResume) {
            if (order != null && (order.getItems() == null || order.getItems().isEmpty())) {
                forceValidateOrder();
            }
            needValidateOnResume = false;
        }

        Utils.log("/// BAG onResume");
        // Another screen can raise this Hawk flag to reset the method choice. A pickup choice is
        // kept; any other is cleared and revalidated. The flag is consumed after one use.
        if (Hawk.get("EXTRA_RESET_FULFILLMENT_OPTIONS", false)) {
            if (!selectedShippingMethod.equals("pickup")) {
                showProgress(getString(R.string.loading));
                clearShippingMethod();
                forceValidateOrder();
            }
            Hawk.put("EXTRA_RESET_FULFILLMENT_OPTIONS", false);
        }
    }

    @Override
    public void onPause() {
        // The pending cart request is cancelled so its answer does not arrive while the fragment
        // is paused. The tagger receives the order attributes and the end time.
        cartEntryPresenter.cancelRequest();
        if (mEventTagger != null) {
            mEventTagger.updateOrderAttributes(order);
            mEventTagger.onDestroy(System.currentTimeMillis());
        }
        if (availablePaymentLabels != null) {
            availablePaymentLabels.clear();
        }
        hideProgress();
        super.onPause();
    }

    /**
     * Only fills a blank selection from the order; a non-blank selection is never overwritten.
     */
    public void setSelectedShippingMethod() {
        if (StringUtils.isBlank(selectedShippingMethod)
                && order != null
                && order.getFulfillmentMethod() != null) {
            selectedShippingMethod = order.getFulfillmentMethod();
        }
    }

    /**
     * Falls back to the static current activity when the fragment has no WLMainActivity host; it
     * can still return null.
     */
    private WLMainActivity getMainActivity() {
        WLMainActivity activity = null;
        if (getActivity() != null && getActivity() instanceof WLMainActivity) {
            activity = (WLMainActivity) getActivity();
        }
        if (activity == null
                && AppConstants.mCurrentActivity instanceof WLMainActivity) {
            activity = (WLMainActivity) AppConstants.mCurrentActivity;
        }
        return activity;
    }

    /**
     * An entry is ineligible when not for sale, with blank availability, or with a price of 0;
     * example: three entries, one priced 0, return false. Entries are never set valid here. The
     * banner colour follows the first flash level: "error" red, "warning" yellow, anything else
     * green.
     */
    private boolean checkValidityCartEntries(ResponseWLOrder order) {
        boolean result = false;
        boolean valid = true;
        for (CartEntry entry : wineCart) {
            if (!(entry.getFor_sale()
                    && !StringUtils.isBlank(entry.getAvailability())
                    && entry.getPrice_per_bottle_int() != 0)) {
                entry.setIsValid(false);
                valid = false;
            }
        }
        isHasIneligibleItem = !valid;
        if (isHasIneligibleItem) {
            Utils.log("*****>>>>>1.2.3 HAS ineligible item: not for sale or unavailable or doesn't have price (== 0)");
            if (order.getFlash() != null && order.getFlash().size() > 0) {
                Utils.log("*****>>>>>6 check Flash Error");
                int levelCode;
                switch (order.getFlash().get(0).getLevel()) {
                    case "error":
                        levelCode = 0;
                        break;
                    case "warning":
                        levelCode = 1;
                        break;
                    default:
                        levelCode = -1;
                        break;
                }
                switch (levelCode) {
                    case 0:
                        containerIneligibleShipping.setBackgroundResource(R.color.errorRed);
                        textIneligibleShipping.setTextColor(Color.WHITE);
                        labelRemoveOrSelectType.setTextColor(Color.WHITE);
                        break;
                    case 1:
                        containerIneligibleShipping.setBackgroundResource(R.color.warningYellow);
                        textIneligibleShipping.setTextColor(Color.BLACK);
                        labelRemoveOrSelectType.setTextColor(Color.BLACK);
                        break;
                    default:
                        containerIneligibleShipping.setBackgroundResource(R.color.noticeGreen);
                        textIneligibleShipping.setTextColor(Color.WHITE);
                        labelRemoveOrSelectType.setTextColor(Color.WHITE);
                        break;
                }
                textIneligibleShipping.setText(order.getFlash().get(0).getMessage());
                labelRemoveOrSelectType.setText(order.getFlash().get(0).getSubtitle());
                showFlashErrorMessage();
            }
            // The list is redrawn with the flagged entries before returning false, so callers only
            // need to stop.
            reloadListItem(false);
        } else {
            Utils.log("*****>>>>>1.2.3 HAS no ineligible item: for sale, available, and has price");
            result = true;
        }
        return result;
    }

    /**
     * Hide flags are updated only when the order lists allowed methods. Entries whose vintage does
     * not support the chosen method are flagged, except for pickup or a blank choice; entries with
     * no vintage are skipped.
     */
    private boolean checkDeliveryMethodValidation() {
        boolean canProceed = false;

        // hide delivery methods the order doesn't allow
        List<String> allowedMethods = order.getAllowedFulfillmentMethods();
        if (allowedMethods != null) {
            hideLocalDeliveryOption = !allowedMethods.contains("delivery");
            hidePickupOption = !allowedMethods.contains("pickup");
            hideShipItOption = !allowedMethods.contains("shipping");
        }

        boolean valid = true;
        for (CartEntry entry : wineCart) {
            WLVintage vintage = entry.getWlVintage(mContext);

            if (vintage != null) {
                if (!vintage.checkShippingMethodAvailable(selectedShippingMethod)
                        && !selectedShippingMethod.isEmpty()
                        && !selectedShippingMethod.equals("pickup")
                        && !selectedShippingMethod.isEmpty()) {
                    entry.setIsValid(false);
                    valid = false;
                }
            }
        }
        isHasIneligibleItem = !valid;
        // With flagged items the call can still proceed unless the order's method is "shipping".
        // Example: "delivery" with one unsupported vintage flags the item but returns true.
        if (isHasIneligibleItem) {
            Utils.log("*****>>>>>1.2 HAS ineligible item: vintage is not null and vintage shipping NOT available");
            showIneligiblePopUp();
            deliveryAdapter.setEnabled(hideShipItOption, shippingEstimate);
            reloadListItem(false);
            if (StringUtils.isBlank(order.getFulfillmentMethod()) || !order.getFulfillmentMethod().equals("shipping")) {
                canProceed = true;
            }
        } else {
            Utils.log("*****>>>>>1.2 HAS no ineligible item: vintage is null or vintage shipping available");
            canProceed = true;
        }
        return canProceed;
    }

    private void showFlashErrorMessage() {
        Utils.log("***>>> showFlashErrorMessage");
        containerIneligibleShipping.setVisibility(View.VISIBLE);
    }

    /**
     * The banner appears only for a shipping or null selection, and its title uses the count of
     * invalid entries.
     */
    private void showIneligiblePopUp() {
        if (selectedShippingMethod == null || selectedShippingMethod.equals("shipping")) {
            Utils.log("***>>> Show ineligible Pop Up");
            containerIneligibleShipping.setVisibility(View.VISIBLE);

            int count = 0;
            for (CartEntry cartEntry : wineCart) {
                if (!cartEntry.getIsValid()) {
                    count++;
                }
            }
            String title = Utils.stringPluralHelper("item", count) + " " + getString(R.string.alert_invalid_item_title);
            textIneligibleShipping.setText(title);
        }
    }

    /**
     * Lists each invalid wine under the order's state. Remove drops them; Change opens the store
     * picker, where choosing a different store clears that store's data, switches the fulfiller
     * and refetches the cart. Choosing the same store only closes the picker.
     */
    private void showIneligibleAlert() {
        Utils.log("***>>> Show ineligible Alert");

        int count = 0;

        StringBuilder message = new StringBuilder(getString(R.string.alert_invalid_item_message1) + "(" + order.getState() + "): \n\n");
        for (CartEntry cartEntry : wineCart) {
            if (!cartEntry.getIsValid()) {
                message.append("- ").append(cartEntry.getWine_name()).append(" \n");
                count++;
            }
        }
        message.append("\n").append(getString(R.string.alert_invalid_item_message2));
        Utils.log("Items should remove = " + count);

        // The button is redrawn before the dialog appears; the dialog is skipped when the fragment
        // is hidden or detached.
        updateCheckoutButton();
        if (isVisible() && isAdded())
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.alert_invalid_item_title))
                    .setMessage(message.toString())
                    .setPositiveButton(getString(R.string.button_remove), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            removeAllIneligibleItems();
                        }
                    })
                    .setNegativeButton(R.string.button_change, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FragmentManager fm = getFragmentManager();
                            final WLBagChangeStoreDialogFragment fragment = WLBagChangeStoreDialogFragment.newInstance();
                            fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
                            fragment.setTargetFragment(WLBagFragment.this, 0);
                            fragment.setListener(new ChangeStoreListener() {
                                @Override
                                public void onStoreSelected(Fulfiller fulfiller) {
                                    if (!fulfiller.getId().equals(currentFulfiller.getId())) {
                                        ixverixAccount.clearFulfillerData(mContext);
                                        ixverixAccount.setCurrentFulfiller(fulfiller);
                                        currentFulfiller = fulfiller;
                                        showProgress(getString(R.string.loading));
                                        fetchCartEntries();
                                    }
                                    fragment.dismiss();
                                }
                            });
                            fragment.show(fm, "ChangeStore");
                        }
                    })
                    .show();
    }

    /**
     * Entries missing from the server's item list by bottle id, or without a vintage, are marked
     * invalid and listed. The count is only logged.
     */
    private void checkIneligibleItemFromServer(ResponseWLOrder order) {
        isHasIneligibleItem = true;

        int count = getNumberOfInegibleItemCompareToServer(this.order.getItemsCount(),
                wineCart.size());
        Utils.log("Items not same should remove = " + count);

        StringBuilder message = new StringBuilder(getString(R.string.alert_invalid_item_message1) + "(" + this.order.getState() + "): \n\n");
        for (CartEntry entry : wineCart) {
            if (!isItemHasInValidItems(entry, order.getData().getItems()) || entry.getWlVintage(mContext) == null) {
                entry.setIsValid(false);
                message.append("- ").append(entry.getWine_name()).append(" \n");
            }
        }
        message.append("\n").append(getString(R.string.alert_invalid_item_message2));
        if (isVisible() && isAdded())
            new AlertDialog.Builder(getContext()).setTitle(getString(R.string.alert_invalid_item_title))
                    .setMessage(message.toString())
                    .setPositiveButton(R.string.button_remove, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            removeAllIneligibleItems();
                        }
                    })
                    .setNegativeButton(R.string.button_change, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FragmentManager fm = getFragmentManager();
                            final WLBagChangeStoreDialogFragment fragment = WLBagChangeStoreDialogFragment.newInstance();
                            fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
                            fragment.setTargetFragment(WLBagFragment.this, 0);
                            fragment.setListener(new ChangeStoreListener() {
                                @Override
                                public void onStoreSelected(Fulfiller fulfiller) {
                                    if (!fulfiller.getId().equals(currentFulfiller.getId())) {
                                        ixverixAccount.clearFulfillerData(mContext);
                                        ixverixAccount.setCurrentFulfiller(fulfiller);
                                        currentFulfiller = fulfiller;
                                        showProgress(getString(R.string.loading));
                                        fetchCartEntries();
                                    }
                                    fragment.dismiss();
                                }
                            });
                            fragment.show(fm, "ChangeStore");
                        }
                    }).show();
    }

    /**
     * A store change refetches the cart and clears the method, since the methods depend on the
     * store; the spinner appears only while attached.
     */
    @Subscribe
    public void onStoreChanged(ChangeStoreEvent event) {
        if (isAdded()) {
            showProgress(getString(R.string.loading));
        }
        cartEntryPresenter.getCartEntryFromServer();
        clearShippingMethod();
    }

    /**
     * Uses the activity captured in onCreate to set the toolbar and the bag title.
     */
    private void setUpToolbar() {
        Toolbar toolbar = mainActivity.getToolbar();
        if (toolbar != null) {
            mainActivity.setSupportActionBar(toolbar);
        }
        ActionBar actionBar = mainActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.bag));
        }
    }

    @Override
    public void onOrderPosted(final Context context, final WLOrder order) {
        String title = getString(R.string.title_transaction_success);
        String message;
        // Orders still in process get the preparing message; others show their status description.
        // Confirming the dialog continues to onOrderConfirmed.
        if (order.isInProcess()) {
            message = getString(R.string.message_preparing_order);
        } else {
            message = order.getStatusDescription();
        }
        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onOrderConfirmed(context, order);
                    }
                }).show();
    }

    /**
     * Called both directly and through onPostOrder. The server cart is emptied first, then local
     * state is reset on the main thread when the task completes, and the confirmation screen opens
     * after that.
     */
    @Override
    @Subscribe
    public void onOrderConfirmed(Context context, final WLOrder confirmedOrder) {
        // The server cart is emptied before the local reset. The context is stored so
        // onPostExecute can still start the confirmation screen.
        cartEntryPresenter.emptyCart(confirmedOrder);
        mContext = context;
        AsyncTask<Void, Void, Boolean> cleanUpTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The background step does no work; onPostExecute does the reset on the main
                // thread.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                resetOrder();
                reloadListItem(false);
                // Context fallback order: the stored context, then the fragment's context, then an
                // activity's application context, then the application object.
                Context ctx = mContext;
                if (ctx == null) {
                    if (getContext() != null)
                        ctx = getContext();
                    else if (getActivity() != null || getMainActivity() != null)
                        ctx = (getActivity() != null ? getActivity() : getMainActivity()).getApplicationContext();
                    else if (mApp != null)
                        ctx = mApp.getApplicationContext();
                }
                bagReviewFragment = null;
                if (ctx != null) {
                    Intent intent = new Intent(ctx, WLOrderConfirmationActivity.class);
                    // Starting an activity from the application context needs
                    // FLAG_ACTIVITY_NEW_TASK. The order is put in Hawk under "EXTRA_ORDER" for the
                    // confirmation screen.
                    if (ctx == ctx.getApplicationContext()) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    Hawk.put("EXTRA_ORDER", confirmedOrder);
                    ctx.startActivity(intent);
                }
                if (getMainActivity() != null) {
                    getMainActivity().resetHamburgerIcon();
                    getMainActivity().setBagCountIcon();
                    // Leaves the bag screen after resetting the menu icon and the badge.
                    getMainActivity().onBackPressed();
                }
                try {
                    EventBus.getDefault().unregister(this);
                } catch (Exception e) {
                }
            }
        };
        cleanUpTask.execute();
    }

    /**
     * Empties the bag for the current fulfiller locally and in memory. A null wineCart makes
     * reloadListItem show the empty state, and needValidateOnResume triggers one validation on the
     * next resume.
     */
    private void resetOrder() {
        ixverixAccount.setCurrentOrder(null);
        order = new WLOrder();
        selectedShippingMethod = null;
        wineCart = null;
        CartEntryDBUtils.removeAllCartEntriesAtCurrentFulfiller(mContext, currentFulfiller.getId());
        needValidateOnResume = true;
        isContactInfoSet = false;
        validateFirstName = false;
        validateEmail = false;

        deliveryEstimate = null;
        pickupEstimate = null;
        shippingEstimate = null;
    }

    private void unCheckAllDeliveryMethods() {
        if (deliveryAdapter != null) {
            deliveryAdapter.uncheckAll();
        }
    }

    /**
     * The two onPostOrder overloads differ only by event type: a success event confirms the order
     * at once, while an in-process event shows the dialog first.
     */
    @Subscribe
    public void onPostOrder(OrderSuccessEvent event) {
        WLOrder eventOrder = event.order;
        onOrderConfirmed(event.context, eventOrder);
    }

    @Subscribe
    public void onPostOrder(OrderInProcessEvent event) {
        WLOrder eventOrder = event.order;
        onOrderPosted(event.context, eventOrder);
    }

    /**
     * An equivalent entry absorbs the added quantity; example: 2 in the bag plus 3 added gives 5.
     * Otherwise the entry is appended. Nothing is redrawn or validated here.
     */
    @Subscribe
    public void onCartAdded(AddToBagEvent event) {
        if (wineCart == null) {
            wineCart = new ArrayList<>();
        }
        boolean hasSimilarCartEntry = false;
        for (CartEntry cartEntry : wineCart) {
            if (cartEntry.isEquivalentTo(event.getCartEntry())) {
                hasSimilarCartEntry = true;
                cartEntry.setQuantity(cartEntry.getQuantity() + event.getCartEntry().getQuantity());
                break;
            }
        }
        if (!hasSimilarCartEntry) {
            wineCart.add(event.getCartEntry());
        }
    }

    /**
     * Steps in order: the store check, the payment step, then the contact step, then review. The
     * store check runs only while fulfillerActive is null and re-enters on success. The payment
     * step runs only when the order has no card, the wallet is not ready and the last card is
     * absent or a wallet card.
     */
    private void goToNextStep() {
        if (fulfillerActive == null) {
            checkActiveFulfiller();
        } else {
            boolean androidPayReady = ixverixPref.getAndroidPayReady();
            CreditCard lastUserPaymentCardNumber = ixverixPref.getLastUserPaymentCardNumber();

            if (order.getCreditCard() == null
                    && !androidPayReady
                    && (lastUserPaymentCardNumber == null || lastUserPaymentCardNumber.isAndroidPayCard())) {

                // Without any payment source the add-payment page opens; with known cards the card
                // chooser opens. Both report back through onPaymentInfoSaved or onCardAdded, which
                // re-enter this method.
                if (!hasPaymentInfo) {
                    addPaymentInfo();
                    return;
                } else if (availablePaymentLabels != null && availablePaymentLabels.size() > 0) {
                    showPaymentInfoOptions();
                    return;
                }
            }

            ixverixPref.getIsGuest();

            boolean shouldAskContactInfo = order.getContactInfo().isIncomplete();

            // Non-pickup, non-gift orders whose contact info is not yet saved are sent through the
            // authentication presenter; its onResponseSignUpBody marks contact info set and
            // re-enters this method.
            if (!isContactInfoSet && !order.getFulfillmentMethod().equals("pickup") && !order.isAGift()) {
                authenticationPresenter.saveContactInfo(order.getContactInfo(), false);
            } else if (shouldAskContactInfo && !isContactInfoSet) {
                showAddContactInfoPage();
            } else {
                showOrderReviewPage();
            }
        }
    }

    /**
     * Only the active case continues checkout; the inactive case shows the store alert and leaves
     * the flag false.
     */
    private void checkActiveFulfiller() {
        fulfillerPresenter.isFulfillerActive(new FulfillerStatusListener() {
            @Override
            public void onFulfillerActive() {
                fulfillerActive = true;
                goToNextStep();
            }

            @Override
            public void onFulfillerInactive() {
                fulfillerActive = false;
                if (getMainActivity() != null) {
                    getMainActivity().showInactiveStoreAlert();
                }
            }
        });
    }

    /**
     * Amounts are rebuilt into a new adapter on every redraw.
     */
    private void reloadOrderDetail() {
        WLOrderDetailAdapter orderDetailAdapter = new WLOrderDetailAdapter(order.amounts);
        orderDetailsList.setAdapter(orderDetailAdapter);
        orderDetailAdapter.notifyDataSetChanged();
    }

    @Override
    public void setFulfiller(Fulfiller fulfiller) {
        // Do nothing
    }

    /**
     * A blank stored token is requested again. Otherwise the readiness check runs, since it needs
     * the token.
     */
    @Override
    public void onResponsePaymentToken() {
        if (StringUtils.isBlank(ixverixPref.getPaymentToken())) {
            orderPresenter.getPaymentToken(Integer.parseInt(currentFulfiller.getId()));
        } else {
            checkAndroidPayAvailability();
        }
    }

    @Override
    public void onCardSelected(CreditCard selectedCard) {
        // Do nothing
    }

    @Override
    public void onCardSelected(CreditCard selectedCard, CheckBox checkbox) {
        // Do nothing
    }

    @Override
    public void onCardAdded(CreditCard newCard) {
        // A newly added card is handled exactly like one saved from the payment page.
        onPaymentInfoSaved(newCard);
    }

    @Override
    public void onCardRemoved(CreditCard removedCard) {
        // Do nothing
    }

    @Override
    public void onLoad(List<CreditCard> cards) {
        checkPaymentCardsAvailability();
    }

    @Override
    public void onError(Exception e) {
        Utils.log("#bag payments error " + e.getMessage());
    }

    /**
     * Check existing payment cards
     */
    private void checkPaymentCardsAvailability() {
        // Cards come from the saved list and the static local list; each last-four label is added
        // once. hasPaymentInfo is true if any of four sources has a payment, such as a card
        // already on the order.
        List<CreditCard> availableCards = paymentPresenter.getLocalSavedPaymentCards();
        availableCards.addAll(PaymentInfoPresenter.getLocalCards());

        if (availablePaymentLabels == null) {
            availablePaymentLabels = new ArrayList<>();
        }

        for (int i = 0; i < availableCards.size(); i++) {
            CreditCard card = availableCards.get(i);
            if (!availablePaymentLabels.contains(card.getLastFourDigit()))
                availablePaymentLabels.add(card.getLastFourDigit());
        }
        hasPaymentInfo = ixverixPref.getAndroidPayReady()
                || order.getCreditCard() != null
                || !PaymentInfoPresenter.getLocalCards().isEmpty()
                || paymentPresenter.hasLocallySavedPaymentInfo();
    }

    /**
     * The payment page is created once and reused; its arguments and listener are applied only at
     * creation.
     */
    private void addPaymentInfo() {
        mEventTagger.onEditInvoked();
        Bundle arg = new Bundle();
        arg.putString("from", "FROM_BAG");
        if (order.getCreditCard() != null) {
            arg.putSerializable("CreditCardSelected", order.getCreditCard());
        }
        if (paymentInfoFragment == null) {
            paymentInfoFragment = new WLSettingsPaymentInfoFragment();
            paymentInfoFragment.setArguments(arg);
            paymentInfoFragment.setListener((PaymentInfoListener) this);
        }

        if (!paymentInfoFragment.isAdded() && !paymentInfoFragment.isVisible()) {
            WLMainActivity activity = (WLMainActivity) getActivity();
            if (activity != null) {
                activity.addFragment(paymentInfoFragment);
            }
        }
    }

    /**
     * The card chooser cannot edit cards; this fragment is its listener, so a new card comes back
     * through onCardAdded.
     */
    private void showPaymentInfoOptions() {
        mEventTagger.onEditInvoked();
        Bundle arg = new Bundle();
        arg.putString("from", "FROM_BAG");
        if (order.getCreditCard() != null) {
            arg.putSerializable("CreditCardSelected", order.getCreditCard());
        }
        if (creditCardFragment == null) {
            creditCardFragment = new WLSettingsCreditCardFragment();
            creditCardFragment.disableModification();
            creditCardFragment.setArguments(arg);
            creditCardFragment.setListener(this);
        }

        if (!creditCardFragment.isAdded() && !creditCardFragment.isVisible()) {
            WLMainActivity activity = (WLMainActivity) getActivity();
            if (activity != null) {
                activity.addFragment(creditCardFragment);
            }
        }
    }

    /**
     * The Braintree fragment is created once with the stored token. If creation throws
     * InvalidArgumentException the field stays null and the next call tries again. The result
     * arrives in onResponse.
     */
    private void checkAndroidPayAvailability() {
        if (btFragment == null) {
            try {
                btFragment = BraintreeFragment.newInstance(getActivity(), ixverixPref.getPaymentToken());
                GooglePayment.isReadyToPay(btFragment, this);
            } catch (InvalidArgumentException e) {
            }
        } else {
            GooglePayment.isReadyToPay(btFragment, this);
        }
    }

    @Override
    public void onPaymentInfoSaved(CreditCard creditCard) {
        // The chosen card goes on the order, so the payment check in goToNextStep passes on
        // re-entry.
        order.setCreditCard(creditCard);
        checkPaymentCardsAvailability();
        goToNextStep();
    }

    @Override
    public void onResponse(Boolean isReadyToPay) {
        // Readiness requires both the Braintree answer and the wallet app being installed. The
        // result is stored, and the "android_pay" label is added once.
        Boolean b = isReadyToPay && AndroidPayUtils.isAndroidPayAppInstalled(getContext());
        ixverixPref.setAndroidPayReady(b);
        if (availablePaymentLabels == null) {
            availablePaymentLabels = new ArrayList<>();
        }

        if (b && !availablePaymentLabels.contains("android_pay"))
            availablePaymentLabels.add("android_pay");

        checkPaymentCardsAvailability();
    }

    @Override
    public void onResponseSignUpBody(Resp body) {
        // The contact info was saved through the authentication presenter, so checkout continues
        // past the contact step.
        isContactInfoSet = true;
        goToNextStep();
    }


    // -----------------------------------------------------------------
    // not implemented
    @Override
    public void onResponseSignIn(Resp<UserBean> response) {
    }

    @Override
    public void onResponseSignUp(UserBean user) {
    }

    @Override
    public void onResponseLoginSocialMedia() {
    }

    @Override
    public void onResponseForgotPassword(String string) {
    }

    @Override
    public void onGoogleAuthFailed() {
    }

    @Override
    public void onFacebookAuthFailed() {
    }

    @Override
    public void onFacebookAuthCanceled() {
    }

    @Override
    public void onResponsePurchasedWines() {
    }
}
