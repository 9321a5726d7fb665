/*
 * Gives bag fragments one shared loading dialog, a common failure handler and empty
 * implementations of the price, cart and order view callbacks, so subclasses override only the
 * ones they need. fetchCartEntries asks a CartEntryPresenter for cart data with this fragment as
 * the view, so results come back through the CartView methods.
 */
package com.ixverix.fragment;

import android.app.Dialog;
import android.content.DialogInterface;

import com.ixverix.bean.Bottle;
import com.ixverix.bean.CartEntry;
import com.ixverix.bean.Order;
import com.ixverix.presenter.CartEntryPresenter;
import com.ixverix.services.response.ResponseWLOrder;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.Utils;
import com.ixverix.views.CartView;
import com.ixverix.views.OrderView;
import com.ixverix.views.PriceView;

import java.util.List;

/**
 * Provides the basic functionalities shared by bag fragments
 */
public class WLBaseBagFragment extends BaseFragment implements PriceView, CartView, OrderView, DialogInterface.OnCancelListener {
    /**
     * Created lazily on the first showProgress and reused afterwards, so a title passed in later
     * is not applied to an existing dialog.
     */
    private Dialog progressDialog;


    public WLBaseBagFragment() {
    }

    /**
     * Does nothing while the fragment is detached; this fragment is passed as the dialog's cancel
     * listener.
     */
    public void showProgress(String progressTitleTxt) {
        if (isAdded()) {
            if (progressDialog == null) {
                progressDialog = IxverixAppDialog.show(getActivity(), progressTitleTxt, true, false, this);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            } else if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog that is still showing is dismissed so it does not stay open after the fragment
        // is destroyed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Overrides for PriceView
     */
    @Override
    public void priceFetchFinished() {
        // do nothing
    }

    @Override
    public void priceFetchFailed() {
        // do nothing
    }

    @Override
    public void priceFetchUpdated(Bottle result) {
        // do nothing
    }

    @Override
    public void onFailure(final String error) {
        hideProgress();
        // The message is shown only when it is non-empty and the fragment has a context and is
        // visible; any exception from displaying it is logged instead of propagating.
        if (error != null && !error.isEmpty() && getContext() != null && isVisible()) {
            try {
                Utils.displayErrorMessage(getContext(), error, "");
            } catch (Exception e) {
                Utils.log("exception : " + e);
            }
        }
    }


    /**
     * Overrides for CartView
     */
    @Override
    public void onResponseGetCartItems(List<CartEntry> cartEntryList) {
        // do nothing
    }


    @Override
    public void onResponseSuccess() {
        // do nothing
    }

    @Override
    public void onResponseDeleteSuccess(CartEntry cartEntry) {

    }


    /**
     * Overrides for OrderView
     */

    @Override
    public void onResponseOrderSuccess(String orderResponse) {
        // do nothing
    }

    @Override
    public void onResponseOrderValidation(ResponseWLOrder responseWLOrder) {
        // do nothing
    }

    @Override
    public void onResponseOrderValidationSuccess(ResponseWLOrder responseWLOrder) {
        // do nothing
    }

    @Override
    public void setOrders(List<Order> orderList) {
        // do nothing
    }

    @Override
    public void onResponsePurchasedWines() {

    }

    @Override
    public void onResponsePaymentToken() {

    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        dialogInterface.cancel();
    }

    /**
     * A new presenter is made on each call, bound to this fragment as its CartView.
     */
    protected void fetchCartEntries() {
        CartEntryPresenter cartEntryPresenter = new CartEntryPresenter(getContext(), WLBaseBagFragment.this);
        cartEntryPresenter.getCartEntryFromServer();
    }
}
