/*
 * Drives the step after sign-up where a store is chosen: a fulfiller lookup for the selected
 * address, then, if exactly one fulfiller comes back, selecting it, requesting a payment token and
 * loading cart prices. setFulfillers calls selectFulfiller, which starts the payment-token request
 * and the cart fetch. The token is answered in onResponsePaymentToken, where a Braintree fragment
 * collects device data, and the cart flows through onResponseGetCartItems into fetchPrice.
 * priceFetchFinished or priceFetchFailed then closes the activity or opens the accept-notification
 * screen, depending on skipNotification. Progress and message calls are forwarded to the hosting
 * activity, which has to be a WLSignUpActivity because getActivity() is cast to it.
 */
package com.ixverix.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.ixverix.activity.WLSignUpActivity;
import com.ixverix.bean.AppAddress;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.CartEntry;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.Order;
import com.ixverix.bean.UserBean;
import com.ixverix.event.ChangeStoreEvent;
import com.ixverix.interfaces.AuthListener;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.CartEntryPresenter;
import com.ixverix.presenter.FulfillerPresenter;
import com.ixverix.presenter.OrderPresenter;
import com.ixverix.presenter.PricePresenter;
import com.ixverix.services.response.Resp;
import com.ixverix.services.response.ResponseWLOrder;
import com.ixverix.tnb.R;
import com.ixverix.utilities.Utils;
import com.ixverix.views.AuthenticationView;
import com.ixverix.views.CartView;
import com.ixverix.views.FulfillerView;
import com.ixverix.views.OrderView;
import com.ixverix.views.PriceView;
import com.ixverix.views.SessionView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BaseAuthLocationFragment extends BaseAuthFragment implements
        AuthenticationView, DialogInterface.OnCancelListener, AuthListener,
         SessionView, FulfillerView, CartView, PriceView,
        OrderView, BraintreeErrorListener {


    /**
     * When true, the price step ends the hosting activity instead of opening the
     * accept-notification screen; set through setSkipNotification.
     */
    private boolean skipNotification;
    private OrderPresenter orderPresenter;
    private IxverixPref ixverixPref;
    /**
     * Created in onResponsePaymentToken from the stored payment token; device data collection uses
     * it, and its errors come back to onError.
     */
    private BraintreeFragment btFragment;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getPaymentToken builds another order presenter if this field is null.
        orderPresenter = new OrderPresenter(context, this);
        ixverixPref = new IxverixPref(context);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

    }

    @Override
    public void onResponseSignUpBody(Resp<UserBean> userBean) {
        // Stores the user from the sign-up response through the presenter created in
        // BaseAuthFragment.onCreate.
        authenticationPresenter.saveUserData(userBean.getData());
    }

    @Override
    public void onFailure(String errorMessage) {
        // Shows the error on the hosting activity and then closes that activity's progress.
        showError(errorMessage);
        hideProgress();
    }

    @Override
    public void showProgress(String message) {
        // This and the next three overrides replace the dialogs of BaseAuthFragment with the
        // hosting activity's, so one progress dialog lives there; each call is skipped while the
        // fragment is detached.
        if(getActivity() != null) {
            ((WLSignUpActivity) getActivity()).showProgress(message);
        }
    }

    @Override
    public void hideProgress() {
        if(getActivity() != null) {
            ((WLSignUpActivity) getActivity()).hideProgress();
        }
    }

    @Override
    public void showMessage(String message) {
        if(getActivity() != null) {
            ((WLSignUpActivity) getActivity()).showMessage(message);
        }
    }

    @Override
    public void showError(String error) {
        if(getActivity() != null) {
            ((WLSignUpActivity) getActivity()).showError(error);
        }
    }

    /**
     * Get fulfillers from selected address
     */
    protected void getFulfillersFromSelectedAddress() {
        // Results arrive in setFulfillers; nothing is requested while context is null.
        if(context != null) {
            FulfillerPresenter fulfillerPresenter = new FulfillerPresenter(context, this);
            fulfillerPresenter.getFulfillersFromSelectedAddress();
        }
    }

    /**
     * Opens Select Fulfiller screen
     */
    protected void goToPreferredStore(boolean skipNotification) {
        // The flag goes to the new store fragment and is not stored in the skipNotification field;
        // if a fragment tagged preferredStore already exists nothing is replaced, so repeated
        // calls do not stack screens.
        hideProgress();

        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            Fragment fragment = fm.findFragmentByTag("preferredStore");
            if (fragment == null) {
                fragment = WLSignInPreferredStoreFragment.newInstance(skipNotification);

                fm.beginTransaction().setCustomAnimations(R.anim.fadein,
                        R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                        .replace(R.id.signupContainer, fragment,
                                "preferredStore").commit();
            }
        }
    }

    /**
     * Opens Select Fulfiller screen
     */
    protected void goToPreferredStore() {
        goToPreferredStore(false);
    }

    /**
     * Opens Accept Notification screen
     */
    protected void goToAcceptNotification() {
        hideProgress();

        // Same tag check as goToPreferredStore: the accept-notification screen replaces the
        // sign-up container only when none is already there.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            WLSignInAcceptNotificationFragment fragment = (WLSignInAcceptNotificationFragment) fm
                    .findFragmentByTag("acceptNotification");
            if (fragment == null) {
                fragment = new WLSignInAcceptNotificationFragment();

                fm.beginTransaction().setCustomAnimations(R.anim.fadein,
                        R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                        .replace(R.id.signupContainer, fragment,
                                "acceptNotification").commit();
            }
        }
    }

    /**
     * Sets the current fulfiller, then fetches payment token and cart entries
     *
     * @param fulfiller {@link Fulfiller}
     */
    protected void selectFulfiller(Fulfiller fulfiller) {
        // The current fulfiller has to be set before the cart and price steps, because fetchPrice
        // reads its id back from the account.
        IxverixAccount.getInstance(getContext()).setCurrentFulfiller(fulfiller);
        //get payment token from services
        getPaymentToken(fulfiller);
        //change store name in the home screen
        EventBus.getDefault().post(new ChangeStoreEvent(""));

        //get cart entries from service
        fetchCartEntries();
    }

    private void getPaymentToken(Fulfiller fulfiller) {
        // Fulfiller ids are strings; Integer.valueOf throws NumberFormatException for a
        // non-numeric id.
        int fulfillerId = Integer.valueOf(fulfiller.getId());
        if(orderPresenter == null) {
            orderPresenter = new OrderPresenter(context, this);
        }
        orderPresenter.getPaymentToken(fulfillerId);
    }

    /**
     * Initial Braintree Fragment object
     *
     * @param auth string
     */
    private void initiateBraintreeFragment(Activity activity, String auth) {
        try {
            // An InvalidArgumentException for the authorization string is reported through onError
            // as a Snackbar, and btFragment is not reassigned.
            btFragment = BraintreeFragment.newInstance(activity, auth);
            btFragment.addListener(this);

        } catch (InvalidArgumentException e) {
            onError(e);
        }
    }

    private void fetchCartEntries() {
        if(context != null) {
            CartEntryPresenter cartEntryPresenter = new CartEntryPresenter(context, this);
            cartEntryPresenter.getCartEntryFromServer();
        }
    }

    protected void  fetchPrice(List<CartEntry> cartEntries) {

        IxverixAccount ixverixAccount = IxverixAccount.getInstance(getContext());
        final String currentStateCode = ixverixAccount.currentStateCode();
        final AppAddress address = ixverixAccount.getShippingAddress();
        // The zip code stays an empty string when no shipping address is saved.
        String zipCode = "";
        if (address != null) {
            zipCode = address.getZipCodeStr();
        }
        // The list is cast to ArrayList, so callers must pass an ArrayList; onResponseGetCartItems
        // forwards whatever the cart presenter returned.
        PricePresenter fetchPriceOp = PricePresenter
                .getOperationWithCartEntries(
                        getContext(),
                        (ArrayList<CartEntry>) cartEntries, currentStateCode,
                        "key", this);
        // Wine ids are collected in cart order, so two entries for the same wine give that id
        // twice; prices are looked up for the current fulfiller that selectFulfiller set earlier.
        final List<String> wineIds = new ArrayList<>();
        for (CartEntry cartEntry : cartEntries) {
            wineIds.add(cartEntry.getWine_id());
        }
        fetchPriceOp.getWinePricesById(wineIds, Integer.valueOf(ixverixAccount.getCurrentFulfiller().getId()), zipCode);
    }

    public void setSkipNotification(boolean skipNotification) {
        this.skipNotification = skipNotification;
    }

    @Override
    public void setFulfillers(List<Fulfiller> fulfillers) {
        // Only a single fulfiller is selected automatically; zero or several fulfillers just close
        // the progress dialog.
        if(fulfillers.size() == 1) {
            selectFulfiller(fulfillers.get(0));
        } else {
            hideProgress();
        }
    }

    @Override
    public void onResponseSuccess() {

    }

    @Override
    public void onResponseDeleteSuccess(CartEntry cartEntry) {

    }

    @Override
    public void onResponseGetCartItems(List<CartEntry> cartEntries) {
        // Second half of selectFulfiller: the cart entries go straight into the price request.
        fetchPrice(cartEntries);
    }

    @Override
    public void priceFetchUpdated(Bottle bottle) {

    }

    @Override
    public void priceFetchFinished() {
        // With skipNotification set and an attached activity, the activity returns RESULT_OK with
        // the fulfiller name under the "fulfiller" extra, or an empty name when none is set;
        // otherwise the accept-notification screen opens.
        if(skipNotification && activity != null) {
            hideProgress();
            Intent resultIntent = new Intent();
            Fulfiller fulfiller = IxverixAccount.getInstance(getContext()).getCurrentFulfiller();
            resultIntent.putExtra("fulfiller", (fulfiller != null ? fulfiller.getName() : ""));
            activity.setResult(Activity.RESULT_OK, resultIntent);
            activity.finish();
        } else {
            goToAcceptNotification();
        }
    }

    @Override
    public void priceFetchFailed() {
        // On price failure the activity finishes without setting a result here, so it reports the
        // default RESULT_CANCELED unless a result was set earlier.
        if(skipNotification && activity != null) {
            hideProgress();
            activity.finish();
        } else {
            goToAcceptNotification();
        }
    }

    @Override
    public void onResponseOrderSuccess(String string) {

    }

    @Override
    public void setOrders(List<Order> orders) {

    }

    @Override
    public void onResponseOrderValidation(ResponseWLOrder order) {

    }

    @Override
    public void onResponseOrderValidationSuccess(ResponseWLOrder responseWLOrder) {

    }

    @Override
    public void onResponsePaymentToken() {
        // Rebuilds the preferences helper if it is missing, then builds the Braintree fragment
        // from the stored payment token while the fragment is attached.
        if(ixverixPref == null) {
            ixverixPref = new IxverixPref(context);
        }
        if(getActivity() != null) {
            initiateBraintreeFragment(getActivity(), ixverixPref.getPaymentToken());
        }
        // Device data is only collected when a Braintree fragment exists; either outcome is
        // logged.
        if(btFragment != null) {
            DataCollector.collectDeviceData(btFragment, new BraintreeResponseListener<String>() {
                @Override
                public void onResponse(String deviceData) {
                }
            });
            Utils.log("/// BT data collection OK");
        } else {
            Utils.log("/// BT data collection failed, btFragment is null");
        }

    }

    @Override
    public void onResponsePurchasedWines() {

    }

    @Override
    public void onError(Exception error) {
        hideProgress();
        // Uses the exception message, or toString when the message is null, and colours the whole
        // text white for the Snackbar.
        String snackText = error.getMessage() != null ? error.getMessage() : error.toString();

        SpannableStringBuilder stringBuilder =
                new SpannableStringBuilder().append(snackText);

        stringBuilder.setSpan(new ForegroundColorSpan(Color.WHITE),
                0, snackText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The Snackbar needs a view, so nothing is shown while the fragment is detached or has no
        // view; progress is closed either way.
        if(isAdded() && getView() != null) {
            Snackbar.make(getView(), stringBuilder, Snackbar.LENGTH_LONG).show();
        }
    }

}
