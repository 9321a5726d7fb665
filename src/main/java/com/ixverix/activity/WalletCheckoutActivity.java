/*
 * Runs the checkout screen for paying with a Google Wallet masked wallet. It turns the cart into
 * wallet line items and cent totals, has the server verify prices and the order, then loads a full
 * wallet and posts the order with the full wallet's proxy card. Server results come back through
 * the OrderView callbacks or through local broadcasts handled by receiver. In both paths the
 * isPostingOrder flag decides whether a response belongs to the order post or to verification.
 * Google API client connection failures are retried with exponential backoff through RetryHandler,
 * and a failed full wallet load may be retried once. A receipt screen that returns OK ends this
 * activity with RESULT_ORDER_COMPLETE.
 */
package com.ixverix.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ixverix.bean.AppAddress;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.CartItem;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Order;
import com.ixverix.bean.UserBean;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.OrderPresenter;
import com.ixverix.presenter.PaymentPresenter;
import com.ixverix.services.response.Resp;
import com.ixverix.services.response.ResponseWLOrder;
import com.ixverix.services.utils.BottleAPI;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.CartAPI;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WalletUtil;
import com.ixverix.views.OrderView;
import com.ixverix.views.PaymentView;
import com.ixverix.views.PriceView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.identity.intents.model.UserAddress;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.ProxyCard;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.android.gms.wallet.fragment.SupportWalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentMode;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own views (place-order button, age checkbox), to price fetches as a PriceView, to
 * progress dialog cancels, to Google API client callbacks, and to presenter results as OrderView
 * and PaymentView; several of these callbacks are left empty.
 */
public class WalletCheckoutActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, PriceView, DialogInterface.OnCancelListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OrderView, PaymentView {

  /**
   * The same key is passed to both fetchCartBottlesForKey calls, the one in onClick and the one in
   * verifyPrices.
   */
  private static final String CART_PRICE_KEY = "kCheckoutPriceRefreshKey";

  /**
   * An OK result for this request code only re-evaluates whether the place-order button is
   * enabled.
   */
  private static final int REQUEST_CHANGE_PAYMENTMETHOD = 12;

  /**
   * Used when opening ReceiptActivity; an OK result from it ends this activity.
   */
  private static final int REQUEST_RECEIPT = 14;

  /**
   * Handed back to the caller after the receipt screen returns OK.
   */
  public static final int RESULT_ORDER_COMPLETE = 13;

  /**
   * Built in onCreate, connected in onStart and disconnected in onStop; loadFullWallet and the
   * retry handler both use it.
   */
  protected GoogleApiClient mGoogleApiClient;

  protected int mItemId;

  private Switch mGiftSwitch;

  /**
   * Starts as the "EXTRA_MASKED_WALLET" extra of the launch intent and is replaced when the wallet
   * fragment or a full wallet request returns a new masked wallet. Its transaction id goes into
   * the full wallet request, and its buyer shipping address becomes userShippingAddress.
   */
  private MaskedWallet mMaskedWallet;

  /**
   * On a masked wallet result from a full wallet request, this intent gets the new masked wallet
   * as an extra and is started again.
   */
  private Intent mActivityLaunchIntent;

  /**
   * Kept lowercase because showOrderValidationAlert lowercases the server message before
   * comparing. The receiver also puts it in as the error_message for non-422 failures, so those
   * end in the offline alert.
   */
  private static final String CONNECTION_ERROR = "the internet connection appears to be offline.";
  /**
   * An exact match of this message is treated as an order still being processed: a success-style
   * alert is shown and the receipt opens with an empty order.
   */
  private static final String POLLING_TIMEOUT = "polling timeout";

  /**
   * Given to the wallet fragment; a change the user makes there comes back through
   * onActivityResult under this code.
   */
  private static final int REQUEST_CODE_CHANGE_MASKED_WALLET = 1002;
  /**
   * Request code used when resolving a failed Google Play services connection.
   */
  public static final int REQUEST_CODE_RESOLVE_ERR = 1003;
  /**
   * Passed to loadFullWallet; onActivityResult receives under this code either the full wallet or
   * a replacement masked wallet.
   */
  public static final int REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET = 1004;

  /**
   * With MAX_RETRIES of 3, reconnect waits 3000, 6000 and then 12000 ms; a fourth call reports an
   * error instead.
   */
  private static final long INITIAL_RETRY_DELAY_MILLISECONDS = 3000;
  private static final int MESSAGE_RETRY_CONNECTION = 1010;
  private static final int MAX_RETRIES = 3;
  /**
   * Allows one extra full wallet load; the counter is saved and restored with the instance state.
   */
  private static final int MAX_FULL_WALLET_RETRIES = 1;
  /**
   * Bundle keys for the retry counters and the pending full wallet flag, so retries survive
   * activity recreation.
   */
  private static final String KEY_RETRY_COUNTER = "KEY_RETRY_COUNTER";

  private static final String KEY_HANDLE_FULL_WALLET_WHEN_READY = "KEY_HANDLE_FULL_WALLET_WHEN_READY";
  private static final String KEY_RETRY_FULL_WALLET_COUNTER = "KEY_RETRY_FULL_WALLET_COUNTER";

  /**
   * Shared instance from OrderPresenter.getInstance, with its view set to this activity in
   * onCreate; it sends the verify and order requests.
   */
  private OrderPresenter presenter;
  private CartAPI cartApi;

  private Button mPlaceOrderBtn;
  /**
   * Wallet progress dialog, made by initializeProgressDialog. Dismissing it clears
   * mHandleFullWalletWhenReady.
   */
  private IxverixAppDialog mProgressDialog;
  /**
   * Progress dialog for price fetches, order verification and order posting, made by showProgess;
   * each step sets its own message.
   */
  private IxverixAppDialog mProgressdDialog;
  /**
   * Counts delayed reconnect attempts made by reconnect; it is compared against MAX_RETRIES.
   */
  private int mRetryCounter = 0;
  /**
   * True while a full wallet load started by confirmPurchase is pending; only then does a
   * connection failure start resolution at once.
   */
  protected boolean mHandleFullWalletWhenReady = false;
  private int mRetryLoadFullWalletCount = 0;
  /**
   * The last connection failure. confirmPurchase resolves it instead of loading a full wallet;
   * resolveUnsuccessfulConnectionResult sets it back to null.
   */
  protected ConnectionResult mConnectionResult;
  private RetryHandler mRetryHandler;
  /**
   * Rebuilt by loadCartItems with one LineItem per cart item; getFullWallet copies it before
   * adding the discount line.
   */
  private ArrayList<LineItem> mLineItemList;

  private TextView mOrderSubtotalTextView;
  private TextView mShippingTextView;
  private TextView mTaxTextView;
  private TextView mTotalTextView;

  /**
   * All amounts are in cents. Shipping, tax and discount come from the server; the total is
   * derived in settingOrderOverview.
   */
  private int subTotalAmount;
  private int shippingAmount;
  private int taxAmount;
  private int discountAmount;
  private int totalAmount;

  /**
   * Built from the masked wallet's shipping address. The place-order button is only enabled once
   * it is non-null and complete, so onClick can call isAddressComplete on it directly.
   */
  private AppAddress userShippingAddress;
  private EditText mPromoCodeEditText;
  private TextView mPromoDiscountTextView;

  /**
   * JSON form of each cart item, from toOrderJson, rebuilt by loadCartItems; verifyOrder sends
   * nothing while it is null or empty.
   */
  private JSONArray items;

  private PaymentPresenter paymentPresenter;

  /**
   * isPriceVerified and isOrderVerified are set only in postVerifyOrderFinishWithSuccess and
   * cleared by every updateTaxAndShippingInfo call; isAgeVerified follows the age checkbox.
   */
  private boolean isOrderVerified;
  private boolean isPriceVerified;
  private boolean isAgeVerified;

  /**
   * Set by postOrder before the request and cleared on success or failure. It blocks a second post
   * while one is pending and routes shared callbacks to the order handlers.
   */
  private boolean isPostingOrder;
  /**
   * Card data from the full wallet, sent with the order.
   */
  private ProxyCard proxyCard;
  /**
   * When false, verify and post send null instead of the promo code text. It is cleared when the
   * server reports a promo code error and set again when the user submits a code.
   */
  private boolean shouldIncludePromoCode = true;
  /**
   * Drives the promo field's text color: red when true, gray otherwise.
   */
  private boolean promocodeError;
  /**
   * The invalid-items alert appears only while showPriceAlert or showVerifyAlert is true.
   * showVerifyAlert marks a verification started from the place-order button; it is consumed by
   * the next verify success or alerting failure.
   */
  private boolean showPriceAlert = true;
  private boolean showVerifyAlert;

  private LinearLayout mPromoDiscountLinearLayout;

  /**
   * Connecting here pairs with the disconnect in onStop, so the client is only connected while the
   * activity is visible.
   */
  @Override
  public void onStart() {
    super.onStart();
    if (mGoogleApiClient != null) {
      mGoogleApiClient.connect();
    }
  }

  /**
   * Saves the two retry counters and the pending full wallet flag; onCreate restores them.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(KEY_RETRY_COUNTER, mRetryCounter);
    outState.putBoolean(KEY_HANDLE_FULL_WALLET_WHEN_READY, mHandleFullWalletWhenReady);
    outState.putInt(KEY_RETRY_FULL_WALLET_COUNTER, mRetryLoadFullWalletCount);
  }

  /**
   * Besides disconnecting, it closes both dialogs and drops any queued retry message, so a delayed
   * connect cannot fire after the activity stops.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (mGoogleApiClient != null) {
      mGoogleApiClient.disconnect();
    }
    if (mProgressdDialog != null) {
      mProgressdDialog.cancel();
    }
    if (mProgressDialog != null) {
      mProgressDialog.dismiss();
    }
    mRetryHandler.removeMessages(MESSAGE_RETRY_CONNECTION);
  }

  /**
   * Nothing starts on connection; a full wallet load only starts from confirmPurchase.
   */
  @Override
  public void onConnected(Bundle connectionHint) {
  }

  @Override
  public void onConnectionSuspended(int cause) {
    // No-op
  }

  /**
   * The failure is always stored. It is resolved at once only when a full wallet load is waiting;
   * otherwise the next confirmPurchase resolves it.
   */
  @Override
  public void onConnectionFailed(ConnectionResult result) {
    mConnectionResult = result;
    if (mHandleFullWalletWhenReady) {
      mProgressDialog.dismiss();
      resolveUnsuccessfulConnectionResult();
    }

  }

  /**
   * Expects mConnectionResult to be non-null. It follows one of four paths. If the failure has a
   * resolution, that activity is started under REQUEST_CODE_RESOLVE_ERR. If the error is
   * user-recoverable, the Play services error dialog is shown and cancelling it reconnects.
   * Network and internal errors are retried with backoff. Anything else goes to handleError. Every
   * path ends by clearing mConnectionResult, so the next confirmPurchase tries the full wallet
   * again.
   */
  protected void resolveUnsuccessfulConnectionResult() {
    if (mConnectionResult.hasResolution()) {
      try {

        mConnectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);

      } catch (IntentSender.SendIntentException e) {
        // Reconnect to try and resolve the issue
        reconnect();
      }
    } else {
      int errorCode = mConnectionResult.getErrorCode();
      if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, REQUEST_CODE_RESOLVE_ERR,
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Cancelling the error dialog still tries to connect once more.
                mGoogleApiClient.connect();
              }
            });
        dialog.show();
      } else {
        // Only NETWORK_ERROR and INTERNAL_ERROR get delayed retries; other non-recoverable codes
        // are reported.
        switch (errorCode) {
          case ConnectionResult.NETWORK_ERROR:
          case ConnectionResult.INTERNAL_ERROR:
            reconnect();
            break;
          default:
            // Not recoverable, notify user.
            handleError(errorCode);

        }
      }
    }
    // Successful call to startResolutionForResult, no need to retry
    // until the user completes the resolution or it fails.
    mConnectionResult = null;
  }

  /**
   * Hides the wallet progress dialog for every result. The error code defaults to -1 when there is
   * no result intent.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    mProgressDialog.hide();

    int errorCode = -1;

    if (data != null) {
      errorCode = data.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, -1);
    }

    switch (requestCode) {

      case REQUEST_CODE_RESOLVE_ERR:

        // After a successful resolution only the client reconnects; the full wallet load is not
        // repeated here.
        if (resultCode == RESULT_OK) {
          // try and connect again before re-attempting the request
          mGoogleApiClient.connect();
        } else {
          handleError(errorCode);
        }
        break;

      case REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET:
        switch (resultCode) {
          case RESULT_OK:
            // On RESULT_OK the result intent is used without a null check. It carries either a
            // full wallet or a new masked wallet.
            if (data.hasExtra(WalletConstants.EXTRA_FULL_WALLET)) {
              FullWallet fullWallet = data
                  .getParcelableExtra(WalletConstants.EXTRA_FULL_WALLET);
              // The full wallet leads on through fetchTransactionStatus to posting the order.
              fetchTransactionStatus(fullWallet);

            } else if (data.hasExtra(WalletConstants.EXTRA_MASKED_WALLET)) {
              // Need to update the wallet fragment with the mMaskedWallet.
              mMaskedWallet = data
                  .getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);
              // Starts this checkout again from the original launch intent, now carrying the new
              // masked wallet.
              mActivityLaunchIntent.putExtra("EXTRA_MASKED_WALLET", mMaskedWallet);
              startActivity(mActivityLaunchIntent);
            }
            break;
          case RESULT_CANCELED:
            break;
          default:
            handleError(errorCode);
            break;
        }
        break;
    }

    // These two codes are checked apart from the switches. Like every code other than 1 and
    // REQUEST_CODE_CHANGE_MASKED_WALLET, they also reach the default branch of the next switch and
    // are passed to super.
    if (requestCode == REQUEST_CHANGE_PAYMENTMETHOD && resultCode == RESULT_OK) {
      settingPlaceOrderButton();
    } else if (requestCode == REQUEST_RECEIPT && resultCode == RESULT_OK) {
      setResult(RESULT_ORDER_COMPLETE);
      finish();
    }
    switch (requestCode) {
      case 1: {
        // Here the error extra defaults to 0, unlike the -1 read above.
        int resultErrorCode = data.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, 0);
        handleError(resultErrorCode);
        break;
      }
      case REQUEST_CODE_CHANGE_MASKED_WALLET:
        // Only an OK result carrying a masked wallet updates the address; anything else is
        // ignored.
        if (resultCode == RESULT_OK && data.hasExtra(WalletConstants.EXTRA_MASKED_WALLET)) {
          // Need to update the wallet fragment with the mMaskedWallet.
          mMaskedWallet = data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);
          updateMaskedWallet(mMaskedWallet);
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  /**
   * The three address lines are joined with single spaces. The administrative area fills both the
   * state and the state code. The buyer name goes into the first name field only.
   */
  private AppAddress convertWalletAddressToAppAddress(UserAddress googleWalletAddress) {
    final AppAddress address = new AppAddress();
    address.setFirstNameStr(googleWalletAddress.getName());
    address.setPhoneNo(googleWalletAddress.getPhoneNumber());
    address.setZipCodeStr(googleWalletAddress.getPostalCode());
    address.setStreetAddress1Str(googleWalletAddress.getAddress1() + " " + googleWalletAddress.getAddress2() + " "
        + googleWalletAddress.getAddress3());
    address.setCountryStr(googleWalletAddress.getCountryCode());
    // City and state complete the address the order is shipped to.
    address.setCityStr(googleWalletAddress.getLocality());
    address.setStateStr(googleWalletAddress.getAdministrativeArea());
    address.setCodeStateStr(googleWalletAddress.getAdministrativeArea());
    return address;

  }

  /**
   * Replaces the masked wallet, rebuilds the shipping address with the wallet email, and applies
   * it through updateShippinAddress. Unlike loadShippingGoogleWalletAddressData, it sets no
   * address type.
   */
  public void updateMaskedWallet(MaskedWallet maskedWallet) {
    mMaskedWallet = maskedWallet;

    UserAddress newGoogleWalletAddress = mMaskedWallet.getBuyerShippingAddress();
    userShippingAddress = convertWalletAddressToAppAddress(newGoogleWalletAddress);
    userShippingAddress.setEmailId(mMaskedWallet.getEmail());

    updateShippinAddress(userShippingAddress);
  }

  /**
   * The state comparison has to run before setShippingAddress overwrites the stored address;
   * otherwise it would compare the new address with itself. A changed state reloads saved prices
   * and refetches cart prices, which ends in priceFetchFinished. The server default address is
   * updated only for a user with a non-empty id.
   */
  private void updateShippinAddress(AppAddress address) {
    boolean stateChanged = AppAddress.stateChangedFrom(IxverixAccount.getInstance(this).getShippingAddress(),
        address);

    if (address != null) {
      UserBean user = IxverixAccount.getInstance(this).getCurrentUser();
      if (user != null && user.get_id() != null && user.get_id().length() > 0) {

        paymentPresenter.updateDefaultShippingAddress(user, address);
      }

      IxverixAccount.getInstance(this).setShippingAddress(address);
    }
    if (stateChanged) {
      BottleAPI api = new BottleAPI(this);
      api.reloadAllSavedPrices();
      verifyPrices();
    } else {
      loadShippingGoogleWalletAddressData();
    }
    settingPlaceOrderButton();
  }

  /**
   * Example: with mRetryCounter at 1, the connect is queued 3000 * 2^1 = 6000 ms later and the
   * counter becomes 2. Once 3 retries are used, handleError(402) runs, which
   * checkAndRetryFullWallet may turn into one more full wallet load.
   */
  private void reconnect() {
    if (mRetryCounter < MAX_RETRIES) {
      // We have not reached the max number of retries, so lets retry after a delay.
      mProgressDialog.show();
      Message m = mRetryHandler.obtainMessage(MESSAGE_RETRY_CONNECTION);
      long delay = (long) (INITIAL_RETRY_DELAY_MILLISECONDS * Math.pow(2, mRetryCounter));
      mRetryHandler.sendMessageDelayed(m, delay);
      mRetryCounter++;
    } else {
      handleError(402);
    }
  }

  /**
   * Created in onCreate, so it runs on the main thread. It reacts only to
   * MESSAGE_RETRY_CONNECTION, which onStop removes from the queue.
   */
  private class RetryHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MESSAGE_RETRY_CONNECTION:
          if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
          }
          break;
      }
    }

  }

  /**
   * A code that starts a full wallet retry shows nothing. Otherwise 406 gets the spending-limit
   * toast, and every other code gets a generic wallet-unavailable toast with the code.
   */
  @Override
  public void handleError(int errorCode) {
    // Nothing to report while a full wallet retry is in progress.
    if (!checkAndRetryFullWallet(errorCode)) {

      switch (errorCode) {
        case 406:
          Toast.makeText(this, getString(R.string.spending_limit_exceeded, errorCode), Toast.LENGTH_LONG)
              .show();
          break;
        default:
          // unrecoverable error
          String errorMessage = getString(R.string.google_wallet_unavailable) + "\n"
              + getString(R.string.error_code, errorCode);

          Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
          break;
      }
    }
  }

  /**
   * With no stored failure, it starts the full wallet load, shows the wallet dialog as
   * non-cancelable and marks the load as pending. The result comes back through onActivityResult
   * under REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET.
   */
  public void confirmPurchase() {
    if (mConnectionResult != null) {
      resolveUnsuccessfulConnectionResult();
    } else {
      getFullWallet();

      mProgressDialog.setCancelable(false);
      mProgressDialog.show();
      mHandleFullWalletWhenReady = true;
    }
  }

  /**
   * Needs mMaskedWallet. Amounts go from cents to dollar strings through float, for example a
   * total of 2900 becomes "29.0". A positive discount is added as a negative line on a copy, so
   * mLineItemList is left unchanged: a discount of 300 becomes a "Promo Discount" line priced
   * "-3.0".
   */
  private void getFullWallet() {

    float discountAmountDollars = centsToDollos(discountAmount);
    ArrayList<LineItem> lineItems = mLineItemList;
    if (discountAmountDollars > 0 && mLineItemList != null) {
      lineItems = new ArrayList<LineItem>(mLineItemList);
      LineItem lineItem = LineItem.newBuilder().setCurrencyCode("USD").setRole(LineItem.Role.REGULAR)
          .setDescription("Promo Discount").setTotalPrice("-" + discountAmountDollars).build();
      lineItems.add(lineItem);
    }

    FullWalletRequest fullWalletRequest = WalletUtil.createFullWalletRequest(lineItems,
        "" + centsToDollos(totalAmount), "" + centsToDollos(shippingAmount), "" + centsToDollos(taxAmount),
        mMaskedWallet.getGoogleTransactionId());

    Wallet.Payments.loadFullWallet(mGoogleApiClient, fullWalletRequest, REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET);
  }

  /**
   * Dismissing the wallet dialog also clears mHandleFullWalletWhenReady through its dismiss
   * listener, before the order is posted with the new proxy card.
   */
  private void fetchTransactionStatus(FullWallet fullWallet) {
    if (mProgressDialog.isShowing()) {
      mProgressDialog.dismiss();
    }
    proxyCard = fullWallet.getProxyCard();
    postOrder();
  }

  /**
   * Returns true only when it started another load. That happens for codes 402 and 413 while fewer
   * than MAX_FULL_WALLET_RETRIES have been used. Example: a first 413 raises the count to 1,
   * reloads and returns true; a second 413 returns false, so handleError shows a toast.
   */
  private boolean checkAndRetryFullWallet(int errorCode) {
    boolean handled = true;
    switch (errorCode) {
      case 402:
      case 413:
        if (mRetryLoadFullWalletCount < MAX_FULL_WALLET_RETRIES) {
          mRetryLoadFullWalletCount++;
          getFullWallet();
        } else {
          handled = false;
        }
        break;
      default:
        handled = false;
        break;
    }
    return handled;
  }

  /**
   * This activity is the cancel listener. The dismiss listener means any later connection failure
   * is only stored, not resolved, until the user confirms again.
   */
  protected void initializeProgressDialog() {
    mProgressDialog = IxverixAppDialog.show(this, getString(R.string.please_wait), true, true, this);
    mProgressDialog.setCanceledOnTouchOutside(false);
    mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        mHandleFullWalletWhenReady = false;
      }
    });

  }

  /**
   * The gift switch saves its state to preferences and toggles the gift text. The age checkbox
   * uses this activity's listener. Done in the promo field starts a verification.
   */
  private void initViews() {

    ActionBar actionBar = getActionBar();
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>Checkout</font>"));

    mGiftSwitch = (Switch) findViewById(R.id.f_checkout_switch);
    mPromoCodeEditText = (EditText) findViewById(R.id.f_checkout_promocode_edittext);
    mOrderSubtotalTextView = (TextView) findViewById(R.id.f_checkout_subtotal_textview);
    mShippingTextView = (TextView) findViewById(R.id.f_checkout_shipping_textview);
    mTaxTextView = (TextView) findViewById(R.id.f_checkout_tax_textview);
    mPromoDiscountTextView = (TextView) findViewById(R.id.f_checkout_promo_discount_textview);
    mPromoDiscountLinearLayout = (LinearLayout) findViewById(R.id.promo_layout);

    mTotalTextView = (TextView) findViewById(R.id.f_checkout_total_textview);
    CheckBox mAgeCheckbox = (CheckBox) findViewById(R.id.f_checkout_age_checkbox);

    mPlaceOrderBtn = (Button) findViewById(R.id.f_checkout_place_order_button);

    mGiftSwitch.setChecked(new IxverixPref(this).getIsGift());
    mGiftSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        new IxverixPref(WalletCheckoutActivity.this).setIsGift(isChecked);
        findViewById(R.id.checkout_gift_text).setVisibility(isChecked ? View.VISIBLE : View.GONE);

      }
    });

    mPlaceOrderBtn.setOnClickListener(this);
    mAgeCheckbox.setOnCheckedChangeListener(this);

    // Done with an empty code only clears the promo error flag, without verifying again. A
    // non-empty code turns promo inclusion back on and verifies. The keyboard is hidden in both
    // cases. Other actions return false so default handling goes on.
    mPromoCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        InputMethodManager inputManager = (InputMethodManager) WalletCheckoutActivity.this.getSystemService(
            Context.INPUT_METHOD_SERVICE);
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          Utils.becons("Input promo code");
          if (mPromoCodeEditText.getText().toString().trim().length() == 0) {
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

    // Sets the gift text's first visibility from the stored preference, matching the switch.
    findViewById(R.id.checkout_gift_text).setVisibility(new IxverixPref(WalletCheckoutActivity.this).getIsGift() ? View.VISIBLE : View.GONE);

  }

  /**
   * Home closes the screen; every item is reported as handled.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return true;
  }

  /**
   * Items invalid for the ship-to state trigger a price refetch, which ends in priceFetchFinished.
   * If everything is verified, the purchase is confirmed. Otherwise either a missing-address alert
   * is shown or the order is verified again with showVerifyAlert set, so a successful verification
   * goes straight on to confirmPurchase.
   */
  @Override
  public void onClick(View v) {

    if (v.equals(mPlaceOrderBtn)) {
      ArrayList<CartItem> invalidatedItems = getInvalidatedItems();
      if (invalidatedItems != null && invalidatedItems.size() > 0) {
        // Makes sure the invalid-items alert is shown once the refetch finishes.
        showPriceAlert = true;
        CartAPI api = new CartAPI(this);
        ArrayList<CartItem> wineCart = api.getWineCart();
        if (wineCart.size() > 0) {
          if (mProgressdDialog != null) {
            mProgressdDialog.setMessage("Verifying prices...");
            mProgressdDialog.show();
          }
          BottleAPI bottleApi = new BottleAPI(this);

          bottleApi.fetchCartBottlesForKey(wineCart, CART_PRICE_KEY, this);
        }
      } else {
        if (isOkayToPostOrder()) {
          confirmPurchase();
        } else {
          if (!userShippingAddress.isAddressComplete()) {
            openAlertDialog(this, "Error", "Please provide a Shipping Address");

          } else {
            showVerifyAlert = true;
            if (mPromoCodeEditText.getText().toString().trim().length() == 0) {
              promocodeError = false;
            } else {
              shouldIncludePromoCode = true;
            }
            verifyOrder();
          }
        }
      }

    }
  }

  /**
   * Returns at once while a post is pending. The order sends the amounts last computed by
   * settingOrderOverview and the current cart. allowVintage is true when the launch intent has no
   * such extra.
   */
  private void postOrder() {
    Utils.becons("Braintree-Success");

    if (!isPostingOrder) {
      isPostingOrder = true;

      if (mProgressdDialog != null) {
        mProgressdDialog.setMessage("Dryncing...");
        if (!mProgressdDialog.isShowing()) {
          mProgressdDialog.show();
        }
      }

      boolean allowVintage = getIntent().getBooleanExtra("allowVintage", true);
      String s = shouldIncludePromoCode ? mPromoCodeEditText.getText().toString() : null;
      presenter.postOrder(userShippingAddress, allowVintage, shippingAmount, taxAmount, discountAmount,
          totalAmount, mGiftSwitch.isChecked(), proxyCard, cartApi.getWineCart(), s);
    }
  }

  /**
   * Clearing isPostingOrder before parsing sends later callbacks back to the verification
   * handlers. A reported promo code error drops the code from the next request.
   */
  private void postOrderFail(String json) throws JSONException {
    Utils.becons("Braintree-Fail");

    if (mProgressdDialog != null && mProgressdDialog.isShowing()) {
      mProgressdDialog.cancel();
    }
    isPostingOrder = false;

    // The failure body must carry error_message, or getString throws. onFailure then shows the
    // something-went-wrong alert.
    JSONObject userInfo = new JSONObject(json);
    updateOrderOverviewWithServerResponse(userInfo);
    String errorMsg = userInfo.getString("error_message");
    JSONObject errorHash = userInfo.optJSONObject("error_hash");
    shouldIncludePromoCode = !errorHashContainsPromoCodeError(errorHash);
    showOrderValidationAlert(errorMsg);

  }

  /**
   * Resets the stored purchase-history etag and refreshes purchase history, closes the progress
   * dialog, clears the posting flag and the promo error coloring, then opens the receipt with the
   * server JSON.
   */
  private void postOrderFinishWithSuccess(String json) throws JSONException {

    new IxverixPref(WalletCheckoutActivity.this).saveEtagForPurchaseHistory("");
    presenter.getPurchaseHistory();

    if (mProgressdDialog != null && mProgressdDialog.isShowing()) {
      mProgressdDialog.cancel();
    }
    isPostingOrder = false;
    visualErrorFlags(null);
    showReceiptPage(json);
  }

  /**
   * Called from onCreate and after every price refresh, so it replaces whatever is in the promo
   * field with the stored email promo code.
   */
  private void prepopulatePromoCode() {
    mPromoCodeEditText.setText(new IxverixPref(this).getEmailPromoCode());
  }

  /**
   * Does nothing without a masked wallet, leaving userShippingAddress as it was (null on first
   * load). Otherwise the address is marked "shipping" and stored on the account.
   */
  private void loadShippingGoogleWalletAddressData() {

    if (mMaskedWallet != null) {

      UserAddress googleWalletShippingAddress = mMaskedWallet.getBuyerShippingAddress();
      userShippingAddress = convertWalletAddressToAppAddress(googleWalletShippingAddress);
      userShippingAddress.setAddressType("shipping");
      userShippingAddress.setEmailId(mMaskedWallet.getEmail());
      IxverixAccount.getInstance(this).setShippingAddress(userShippingAddress);
    }
  }

  /**
   * Rebuilds the subtotal, the JSON items and the wallet line items from the stored cart. Example:
   * two items costing 1200 and 1300 cents make a subtotal of 2500. It ends by recomputing the
   * total and refreshing the price views.
   */
  private void loadCartItems() {
    subTotalAmount = 0;
    items = new JSONArray();
    mLineItemList = new ArrayList<LineItem>();
    CartAPI api = new CartAPI(this);
    for (CartItem currentItem : api.getWineCart()) {

      subTotalAmount += currentItem.getTotalPriceInCents(this);

      LineItem lineItem = LineItem.newBuilder().setCurrencyCode("USD").setRole(LineItem.Role.REGULAR)
          .setDescription(currentItem.getDisplayName()).setQuantity("" + currentItem.getQuantity())
          .setUnitPrice("" + currentItem.getUnitPrice(this)).setTotalPrice("" + currentItem.getTotalPrice(this))
          .build();

      mLineItemList.add(lineItem);
      items.put(currentItem.toOrderJson());
    }
    settingOrderOverview();
  }

  /**
   * The total computed here is the value getFullWallet and postOrder send. Example: 2500 + 500
   * shipping + 200 tax - 300 discount = 2900, shown as "$29.00". The discount row is shown only
   * when the discount is above zero.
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
   * Enabled only with the age box ticked, a complete shipping address and internet available; the
   * background switches between the active and inactive drawables.
   */
  private void settingPlaceOrderButton() {
    if (isAgeVerified && userShippingAddress != null && userShippingAddress.isAddressComplete()
        && Utils.checkInternet(WalletCheckoutActivity.this)) {
      mPlaceOrderBtn.setEnabled(true);
      mPlaceOrderBtn.setBackgroundResource(R.drawable.red_button_selector);
    } else {
      mPlaceOrderBtn.setEnabled(false);
      mPlaceOrderBtn.setBackgroundResource(R.drawable.red_button_bg_inactive);
    }
  }

  /**
   * Float division, so 1999 cents become 19.99.
   */
  private float centsToDollos(int cents) {
    return cents / 100f;
  }

  /**
   * US symbols keep the decimal point a dot on any device locale. The pattern gives two decimals
   * and at least one integer digit: 0.5 becomes "0.50".
   */
  DecimalFormat f = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));

  /**
   * Uses a fresh CartAPI that hides the cartApi field.
   */
  private ArrayList<CartItem> getInvalidatedItems() {
    CartAPI cartApi = new CartAPI(this);
    return cartApi.getInvalidatedCartItems();
  }

  /**
   * Sends nothing, and shows no dialog, while there are no items. The reply reaches
   * onResponseOrderSuccess and onFailure or the receiver, where isPostingOrder being false routes
   * it to the verify handlers.
   */
  private void verifyOrder() {
    if (items != null && items.length() > 0) {
      if (mProgressdDialog != null) {
        mProgressdDialog.setMessage("Verifying order...");
        if (!mProgressdDialog.isShowing()) {
          mProgressdDialog.show();
        }
      }

      boolean allowVintage = getIntent().getBooleanExtra("allowVintage", true);
      String s = shouldIncludePromoCode ? mPromoCodeEditText.getText().toString() : null;
      presenter.postVerifyOrder(userShippingAddress, allowVintage, shippingAmount, taxAmount, discountAmount,
          totalAmount, mGiftSwitch.isChecked(), cartApi.getWineCart(), s);
    }
  }

  /**
   * With an empty cart nothing is fetched; otherwise the outcome arrives at priceFetchFinished or
   * priceFetchFailed.
   */
  private void verifyPrices() {
    CartAPI api = new CartAPI(this);
    ArrayList<CartItem> wineCart = api.getWineCart();
    if (wineCart.size() > 0) {
      if (mProgressdDialog != null) {
        mProgressdDialog.setMessage("Fetching prices...");
        if (!mProgressdDialog.isShowing()) {
          mProgressdDialog.show();
        }
      }
      BottleAPI bottleApi = new BottleAPI(this);

      bottleApi.fetchCartBottlesForKey(wineCart, CART_PRICE_KEY, this);
    }
  }

  /**
   * Requires the age box, both server verifications and a complete address; userShippingAddress
   * has to be non-null here.
   */
  private boolean isOkayToPostOrder() {
    return isAgeVerified && isPriceVerified && isOrderVerified && userShippingAddress.isAddressComplete();
  }

  /**
   * The state code comes from the account's stored shipping address, which updateShippinAddress
   * and loadShippingGoogleWalletAddressData keep current.
   */
  @Override
  public void priceFetchFinished() {
    ArrayList<CartItem> invalidatedItems = getInvalidatedItems();
    if (invalidatedItems != null && invalidatedItems.size() > 0) {

      showInvalidatedItemsAlertForState(IxverixAccount.getInstance(this).getShippingAddress().getCodeStateStr(),
          invalidatedItems);

    } else {
      refreshViewAfterPriceChange();
    }
  }

  /**
   * Closes the progress dialog before showing the offline alert, so it does not stay over the
   * alert.
   */
  @Override
  public void priceFetchFailed() {
    if (mProgressdDialog != null && mProgressdDialog.isShowing()) {
      mProgressdDialog.cancel();
    }
    openAlertDialog(this, "Connection issue", "The Internet connection appears to be offline.");
  }

  @Override
  public void priceFetchUpdated(Bottle bottle) {
  }

  /**
   * verifyOrder runs last because it needs the items and address rebuilt by the calls before it.
   */
  private void refreshViewAfterPriceChange() {
    prepopulatePromoCode();
    loadShippingGoogleWalletAddressData();
    loadCartItems();
    settingPlaceOrderButton();
    verifyOrder();

  }

  /**
   * The message lists each invalid wine name on its own line. Remove deletes the invalid items,
   * resets the totals if the cart is now empty and rebuilds the screen. Change only closes the
   * alert, leaving the items in the cart.
   */
  private void showInvalidatedItemsAlertForState(String state, final ArrayList<CartItem> invalidatedItems) {

    if (showPriceAlert || showVerifyAlert) {
      String title = "Invalid Products in Cart";
      String message = "You changed the shipping address. These wines are not available in " + state;
      String bottles = "";
      for (CartItem cartItem : invalidatedItems) {
        String m = cartItem.getBottle().getWine_name() + "\n";
        bottles += m;
      }
      message += bottles;
      String closingMsg = "Remove from cart, or change ship-to state";
      message += closingMsg;

      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
      alertDialogBuilder.setMessage(message);
      alertDialogBuilder.setTitle(title);
      alertDialogBuilder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

          CartAPI cartApi = new CartAPI(WalletCheckoutActivity.this);
          cartApi.removeInvalidatedCartItems();
          resetOrderViewIfCartEmpty();
          refreshViewAfterPriceChange();

          dialog.dismiss();

        }
      });
      alertDialogBuilder.setNegativeButton("Change", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
      alertDialogBuilder.show();
    }
  }

  /**
   * Shipping, tax, discount and subtotal are zeroed only when the cart is null or empty, but the
   * overview is always redrawn.
   */
  private void resetOrderViewIfCartEmpty() {
    CartAPI cartApi = new CartAPI(this);
    ArrayList<CartItem> cartItems = cartApi.getWineCart();
    if (cartItems == null || cartItems.size() == 0) {
      shippingAmount = 0;
      taxAmount = 0;
      discountAmount = 0;
      subTotalAmount = 0;
    }
    settingOrderOverview();
  }

  /**
   * Either part may be missing: updateTaxAndShippingInfo accepts null data, and a null error hash
   * clears the promo error.
   */
  private void updateOrderOverviewWithServerResponse(JSONObject jsonObj) throws JSONException {
    JSONObject data = jsonObj.optJSONObject("data");
    JSONObject errorHash = jsonObj.optJSONObject("error_hash");

    updateTaxAndShippingInfo(data);
    visualErrorFlags(errorHash);
  }

  /**
   * A non-empty "promo_code" array in the error hash marks the promo field red; a missing hash
   * clears the mark.
   */
  private void visualErrorFlags(JSONObject errorHash) throws JSONException {
    if (errorHash != null) {
      JSONArray promo_code_errors = errorHash.optJSONArray("promo_code");
      promocodeError = promo_code_errors != null && promo_code_errors.length() > 0
          && !promo_code_errors.equals("null");
    } else {
      promocodeError = false;
    }
    refreshVisualErrorMessage();
  }

  private void refreshVisualErrorMessage() {
    if (promocodeError) {
      mPromoCodeEditText.setTextColor(Color.RED);
    } else {
      mPromoCodeEditText.setTextColor(Color.GRAY);
    }
  }

  /**
   * Called with the "data" object of a failure, or with the whole response on verify success.
   * Shipping, tax and discount are parsed as integer cents, and a value that does not parse keeps
   * the old amount. Per-bottle prices are written to matching cart items. The method then clears
   * both verification flags and rebuilds the cart totals.
   */
  private void updateTaxAndShippingInfo(JSONObject data) throws JSONException {
    // Shipping, tax and discount are only updated when data is present.
    if (data != null) {

      if (data.optString("shipping") != null && data.optString("shipping").length() > 0) {
        try {
          shippingAmount = Integer.parseInt(data.optString("shipping"));
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      }
      if (data.optString("tax") != null && data.optString("tax").length() > 0) {
        try {
          taxAmount = Integer.parseInt(data.optString("tax"));
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      }
      if (data.optString("discount") != null && data.optString("discount").length() > 0) {
        try {
          discountAmount = Integer.parseInt(data.optString("discount"));
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      }

      // Persisting the price from each item json in the items jsonArray.
      // Item json's not found in the cart will be ignored

      if (data.optJSONArray("items") != null && data.optJSONArray("items").length() > 0) {

        CartAPI cartApi = new CartAPI(this);
        ArrayList<CartItem> wineCart = cartApi.getWineCart();
        // Keyed by bottle id, so if two cart items share a bottle id only the later one gets the
        // server price.
        HashMap<String, CartItem> cartHashMap = new HashMap<String, CartItem>(data.optJSONArray("items")
            .length());
        for (CartItem cartItem : wineCart) {
          cartHashMap.put(cartItem.getBottleId(), cartItem);
        }

        JSONArray items = data.optJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
          JSONObject serverItem = items.getJSONObject(i);
          // A server item without "bottle_id" throws out of this method before the flags are
          // cleared and the cart reloads.
          String bottleId = serverItem.getString("bottle_id");
          CartItem item = cartHashMap.get(bottleId);
          if (item != null) {
            if (serverItem.optString("price_per_bottle") != null
                && serverItem.optString("price_per_bottle").length() > 0) {

              try {
                String priceStr = serverItem.optString("price_per_bottle");
                // A JSON null read with optString comes back as the text "null", so it is skipped
                // here instead of being parsed.
                if (priceStr != null && !priceStr.equals("null")) {
                  int price = Integer.parseInt(priceStr);
                  cartApi.updateCartItemWithPricePerBottle(item, price);
                }

              } catch (NumberFormatException e) {
                e.printStackTrace();
              }
            }

          }
        }

        BottleAPI bottleApi = new BottleAPI(this);
        bottleApi.updateCurrentStatePricesFromOrderValidationItems(this, data.optJSONArray("items"));
      }
    }

    // Clearing these here means a caller that counts the reply as a pass has to set them
    // afterwards, as postVerifyOrderFinishWithSuccess does.
    isOrderVerified = false;
    isPriceVerified = false;
    loadCartItems();
  }

  /**
   * Only the presence of a non-empty "promo_code" array counts; its contents are not inspected.
   */
  private boolean errorHashContainsPromoCodeError(JSONObject errorHash) throws JSONException {
    boolean promo_code_error_exist = false;
    if (errorHash != null) {
      JSONArray promo_code_errors = errorHash.optJSONArray("promo_code");
      if (promo_code_errors != null && promo_code_errors.length() > 0) {
        promo_code_error_exist = true;
      }
    }
    return promo_code_error_exist;
  }

  /**
   * Only the offline message is compared case-insensitively; the 503 text and POLLING_TIMEOUT need
   * exact matches. Any other message is shown as it is in an "Oops!" alert.
   */
  private void showOrderValidationAlert(String errorMsg) {

    final String STATUS_503_ERROR = "expected status code in (200-299), got 503";
    if (errorMsg.toLowerCase(Locale.US).equals(CONNECTION_ERROR)) {
      showNetworkNotAvailableAlert();
    } else if (errorMsg.equals(STATUS_503_ERROR)) {
      showSomeThingWentWronAlert();
    } else if (errorMsg.equals(POLLING_TIMEOUT)) {
      openAlertDialog(
          this,
          "Transaction Successful",
          "Your order is being processed. We will send you a final confirmation via email once the order is complete.");
      showReceiptPage("");
    } else {
      openAlertDialog(this, "Oops!", errorMsg);

    }
  }

  /**
   * Opens the receipt first, then asks the shared presenter to refresh purchased bottles.
   */
  private void showReceiptPage(String json) {

    goToReceiptPage(json);
    OrderPresenter.getInstance(WalletCheckoutActivity.this).refreshPurchasedBottles();

  }

  /**
   * Passes the formatted strings currently on screen, so the receipt shows the same amounts as the
   * checkout. Its OK result comes back under REQUEST_RECEIPT.
   */
  private void goToReceiptPage(String order) {

    Intent intent = new Intent(this, ReceiptActivity.class);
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

    openAlertDialog(this, "Oops!", "Something went wrong. Please try again a bit.");
  }

  private void showNetworkNotAvailableAlert() {
    String title = "Connection issue";
    String message = "The Internet connection appears to be offline.";
    openAlertDialog(this, title, message);
  }

  /**
   * OK closes the whole activity when the message mentions both "not authorized" and "credit
   * card"; every other message just closes the alert.
   */
  private void openAlertDialog(Context ctx, String title, final String msg) {

    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);

    alertDialogBuilder.setMessage(msg);
    alertDialogBuilder.setTitle(title);

    alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (msg.contains("not authorized") && msg.contains("credit card")) {
          finish();
        }
        dialog.dismiss();
      }

    });

    alertDialogBuilder.show();
  }

  /**
   * Order matters: updateTaxAndShippingInfo clears both flags, so they are set after it. The order
   * counts as verified only with a complete address. A verification started from the place-order
   * button goes straight on to confirmPurchase when everything passes; otherwise only the progress
   * dialog is closed.
   */
  private void postVerifyOrderFinishWithSuccess(JSONObject jsonObj) throws JSONException {
    updateTaxAndShippingInfo(jsonObj);
    visualErrorFlags(null);

    isPriceVerified = true;
    isOrderVerified = userShippingAddress.isAddressComplete();

    if (showVerifyAlert) {
      showVerifyAlert = false;
      if (isOkayToPostOrder()) {
        confirmPurchase();
      } else {
        if (mProgressdDialog != null && mProgressdDialog.isShowing()) {
          mProgressdDialog.cancel();
        }

      }
    } else {
      if (mProgressdDialog != null && mProgressdDialog.isShowing()) {
        mProgressdDialog.cancel();
      }
    }
  }

  /**
   * Totals and promo coloring always update. An alert appears only for a verification started from
   * the button, or when a promo code was sent and rejected; in that case the code is dropped from
   * later requests. A missing "error_message" throws to the caller.
   */
  private void postVerifyOrderFail(JSONObject jsonObj) throws JSONException {
    if (mProgressdDialog != null && mProgressdDialog.isShowing()) {
      mProgressdDialog.cancel();
    }

    updateOrderOverviewWithServerResponse(jsonObj);
    String errorMessage = jsonObj.getString("error_message");
    JSONObject errorHash = jsonObj.optJSONObject("error_hash");
    boolean promo_code_error_exist = errorHashContainsPromoCodeError(errorHash);

    if (showVerifyAlert || (shouldIncludePromoCode && mPromoCodeEditText.getText().length() > 0
        && promo_code_error_exist)) {
      showVerifyAlert = false;
      shouldIncludePromoCode = !promo_code_error_exist;

      showOrderValidationAlert(errorMessage);
    }
  }

  /**
   * Filled with the order broadcast actions by addActionToIntentFilter before the receiver is
   * registered in onCreate.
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
   * Makes registering and unregistering happen at most once each.
   */
  private boolean isReceiverRegister = false;

  private void registerReceiver() {
    if (!isReceiverRegister) {
      LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
      isReceiverRegister = true;
    }
  }

  private void unregisterReceiver() {
    if (isReceiverRegister) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
      isReceiverRegister = false;
    }
  }

  /**
   * The receiver stays registered from onCreate until here, so order broadcasts are handled even
   * while the activity is stopped.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterReceiver();
  }

  /**
   * Only the age checkbox uses this listener; the gift switch has its own.
   */
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    Utils.becons("ClickAgeVerify");
    isAgeVerified = isChecked;
    settingPlaceOrderButton();

  }

  /**
   * Called once in onCreate with an empty message; each later step sets its own message before
   * showing it.
   */
  private void showProgess(String message) {
    mProgressdDialog = IxverixAppDialog.show(this, message, true, true, this);
    mProgressdDialog.setCanceledOnTouchOutside(false);
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    dialog.cancel();
  }

  /**
   * Order matters. The presenter view is set before any request, and the masked wallet is read
   * before the fragment is built from it. Saved counters are restored before anything retries, and
   * the receiver is registered before requests start. Views are looked up before loadCartItems
   * writes prices into them. Startup ends by refetching prices when cart items are invalid for the
   * ship-to state, and otherwise by verifying the order.
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    presenter = OrderPresenter.getInstance(this);
    presenter.setView(this);
    cartApi = new CartAPI(this);
    paymentPresenter = new PaymentPresenter(this, this);
    new CartAPI(this);

    setContentView(R.layout.s_wallet_checkout);
    Intent intent = getIntent();
    mMaskedWallet = intent.getParcelableExtra("EXTRA_MASKED_WALLET");
    createAndAddWalletFragment();
    initializeProgressDialog();

    if (savedInstanceState != null) {
      mRetryCounter = savedInstanceState.getInt(KEY_RETRY_COUNTER);
      mRetryLoadFullWalletCount = savedInstanceState.getInt(KEY_RETRY_FULL_WALLET_COUNTER);
      mHandleFullWalletWhenReady = savedInstanceState.getBoolean(KEY_HANDLE_FULL_WALLET_WHEN_READY);
    }
    mActivityLaunchIntent = getIntent();
    mMaskedWallet = mActivityLaunchIntent.getParcelableExtra("EXTRA_MASKED_WALLET");
    // Uses the same saved account name as the wallet fragment.
    String accountName = new IxverixPref(this).getGoogleWalletAccountName();
    mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext()).addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this).setAccountName(accountName).addApi(Wallet.API,
            new Wallet.WalletOptions.Builder().setEnvironment(AppConstants.WALLET_ENVIRONMENT).setTheme(WalletConstants.THEME_LIGHT)
                .build()).addScope(new Scope(AppConstants.WALLET_SCOPE)).build();

    mRetryHandler = new RetryHandler();
    showProgess("");
    addActionToIntentFilter();
    registerReceiver();
    initViews();
    prepopulatePromoCode();
    presenter.getBraintreeKey();
    loadShippingGoogleWalletAddressData();
    loadCartItems();
    settingPlaceOrderButton();

    ArrayList<CartItem> invalidatedCartItems = getInvalidatedItems();
    if (invalidatedCartItems != null && invalidatedCartItems.size() > 0) {
      verifyPrices();
    } else {
      verifyOrder();
    }
  }

  /**
   * The fragment runs in SELECTION_DETAILS mode on the current masked wallet. A change made there
   * returns through onActivityResult under REQUEST_CODE_CHANGE_MASKED_WALLET.
   * commitAllowingStateLoss lets the transaction go through even after the instance state has been
   * saved.
   */
  private void createAndAddWalletFragment() {
    WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
        .setMaskedWalletDetailsLogoTextColor(getResources().getColor(R.color.wallet_dark_grey))
        .setMaskedWalletDetailsBackgroundColor(getResources().getColor(android.R.color.white))
        .setMaskedWalletDetailsHeaderTextAppearance(R.style.GoogleWalletHeaderTextAppearance)
        .setMaskedWalletDetailsTextAppearance(R.style.GoogleWalletTextAppearance)
        .setMaskedWalletDetailsButtonTextAppearance(R.style.GoogleWalletButtonTextAppearance)
        .setMaskedWalletDetailsButtonBackgroundResource(R.drawable.red_button_square_selector);

    WalletFragmentOptions walletFragmentOptions = WalletFragmentOptions.newBuilder()
        .setEnvironment(AppConstants.WALLET_ENVIRONMENT).setFragmentStyle(walletFragmentStyle)
        .setTheme(WalletConstants.THEME_LIGHT).setMode(WalletFragmentMode.SELECTION_DETAILS).build();

    SupportWalletFragment mWalletFragment = SupportWalletFragment.newInstance(walletFragmentOptions);

    // Now initialize the Wallet Fragment
    String accountName = new IxverixPref(this).getGoogleWalletAccountName();
    WalletFragmentInitParams.Builder startParamsBuilder = WalletFragmentInitParams.newBuilder()
        .setMaskedWallet(mMaskedWallet).setMaskedWalletRequestCode(REQUEST_CODE_CHANGE_MASKED_WALLET)
        .setAccountName(accountName);
    mWalletFragment.initialize(startParamsBuilder.build());

    // add Wallet fragment to the UI
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.dynamic_wallet_masked_wallet_fragment, mWalletFragment).commitAllowingStateLoss();
  }

  @Override
  public void setOrders(List<Order> items) {

  }

  /**
   * isPostingOrder picks the order or the verify handler. Failure JSON that cannot be parsed, or
   * lacks error_message, ends in the generic alert with the progress dialog closed.
   */
  @Override
  public void onFailure(final String json) {

    try {
      if (isPostingOrder) {
        postOrderFail(json);
      } else {
        postVerifyOrderFail(new JSONObject(json));
      }
    } catch (JSONException e) {
      e.printStackTrace();
      if (mProgressdDialog != null && mProgressdDialog.isShowing()) {
        mProgressdDialog.cancel();
      }
      showSomeThingWentWronAlert();
    }
  }

  /**
   * Routes the same way as onFailure; unparsable success JSON is only printed.
   */
  @Override
  public void onResponseOrderSuccess(final String json) {
    try {
      if (isPostingOrder) {
        postOrderFinishWithSuccess(json);
      } else {
        postVerifyOrderFinishWithSuccess(new JSONObject(json));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onResponsePurchasedWines() {

  }

  @Override
  public void onResponseOrderValidation(ResponseWLOrder order) {

  }

  @Override
  public void onResponseOrderValidationSuccess(ResponseWLOrder order) {

  }

  /**
   * Maps each order broadcast onto the same handlers as the presenter callbacks. A 422 status
   * carries a server JSON body; any other failure status is replaced by CONNECTION_ERROR, which
   * shows as the offline alert. A 2xx order status goes to handleSuccessfulOrderRequest; a non-2xx
   * poll status is passed to pollOrder.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      // The error action does not read this bundle; every other action expects it.
      Bundle bundle = intent.getBundleExtra("data");

      // The generic error closes the progress dialog and shows the common error message.
      if (intent.getAction() == "com.ixverix.spirited_gourmet.ordererror") {
        if (mProgressdDialog != null) {
          mProgressdDialog.cancel();
        }
        Utils.displayErrorMessage(WalletCheckoutActivity.this, R.string.common_error_msg,
            R.string.common_error_title);
      } else if (intent.getAction() == "com.ixverix.spirited_gourmet.postverifyorderfail") {
        try {

          int statusCode = bundle.getInt("status_code");

          if (statusCode == 422) {
            JSONObject jsonObj = new JSONObject(bundle.getString("response"));
            postVerifyOrderFail(jsonObj);
          } else {
            // A synthetic body, so postVerifyOrderFail finds an error_message; with no "data" or
            // "error_hash", totals stay as they were and the promo mark is cleared.
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("error_message", CONNECTION_ERROR);
            postVerifyOrderFail(jsonObj);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else if (intent.getAction() == "com.ixverix.spirited_gourmet.postverifyordersuccess") {
        try {
          JSONObject jsonObj = new JSONObject(bundle.getString("response"));
          postVerifyOrderFinishWithSuccess(jsonObj);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else if (intent.getAction() == "com.ixverix.spirited_gourmet.postorderwithstatuscode") {
        try {
          int statusCode = bundle.getInt("status_code");

          // A 2xx status is handed to the shared presenter instead of being treated as finished
          // here.
          if (statusCode >= 200 && statusCode <= 299) {
            OrderPresenter.getInstance(WalletCheckoutActivity.this).handleSuccessfulOrderRequest(bundle.getString("response"));
          } else if (statusCode == 422) {
            JSONObject jsonObj = new JSONObject(bundle.getString("response"));

            postOrderFail(jsonObj.toString());
          } else {

            // As for verification, non-2xx statuses other than 422 become the offline message, and
            // the posting flag is cleared.
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("error_message", CONNECTION_ERROR);

            postOrderFail(jsonObj.toString());
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else if (intent.getAction() == "com.ixverix.spirited_gourmet.postorderfail") {
        try {
          JSONObject jsonObj = new JSONObject(bundle.getString("response"));

          postOrderFail(jsonObj.toString());
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else if (intent.getAction() == "com.ixverix.spirited_gourmet.postordersuccess") {
        try {
          JSONObject jsonObj = new JSONObject(bundle.getString("response"));

          postOrderFinishWithSuccess(jsonObj.toString());
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else if (intent.getAction() == "com.ixverix.spirited_gourmet.pollorderwithstatuscode") {
        try {
          int statusCode = bundle.getInt("status_code");

          // Polling stops only on a 2xx status; any other status polls again with the last
          // response.
          if (statusCode >= 200 && statusCode <= 299) {
            OrderPresenter.getInstance(WalletCheckoutActivity.this).handleSuccessfulOrderRequest(bundle.getString("response"));
          } else {
            OrderPresenter.getInstance(WalletCheckoutActivity.this).pollOrder(bundle.getString("response"));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

    }
  };

  @Override
  public void onResponseShippingAddress(Resp<UserBean> body) {

  }

  @Override
  public void onResponseAddressCRUD() {

  }

  @Override
  public void onResponsePaymentToken() {

  }

}
