/*
 * Shows the order history screen inside the settings container. Orders are read from the local
 * database through OrderDBUtils and listed in a RecyclerView, or an empty-state layout is shown
 * when there are none. On view creation the fragment attaches itself to the shared OrderPresenter
 * and asks for the purchase history; when the presenter answers through setOrders, the list is
 * rebuilt from the database. Tapping an order opens a receipt fragment on the back stack, and the
 * search button closes the settings activity. The other OrderView methods here have empty bodies.
 */
package com.ixverix.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixverix.activity.WLSettingsActivity;
import com.ixverix.adapter.WLOrdersAdapter;
import com.ixverix.bean.Order;
import com.ixverix.database.OrderDBUtils;
import com.ixverix.presenter.OrderPresenter;
import com.ixverix.services.response.ResponseWLOrder;
import com.ixverix.tnb.R;
import com.ixverix.utilities.Utils;
import com.ixverix.views.OrderView;

import java.util.ArrayList;
import java.util.List;

public class WLSettingsOrdersFragment extends BaseFragment implements OrderView  {

    private LinearLayout historyOrdersLayout,noHistoryOrdersLayout ;
    /**
     * Obtained from OrderPresenter.getInstance, so it is a shared object. This fragment registers
     * itself as its view in onCreateView and clears that in onDestroy.
     */
    private OrderPresenter presenter;
    private RecyclerView listOrders;
    private FragmentManager fm;
    /**
     * Keeps the divider added last, so a later displayHistory call can remove it.
     */
    private RecyclerView.ItemDecoration ordersDivider;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        presenter = OrderPresenter.getInstance(getContext());
        presenter.setView(this);

        // The request goes out before the layout is inflated. The list is first filled from the
        // database by displayHistory below, then refreshed when setOrders is called.
        presenter.getPurchaseHistory();

        View view = inflater.inflate(R.layout.f_wl_settings_orders_history, container, false);
        historyOrdersLayout = (LinearLayout)view.findViewById(R.id.layoutHistoryOrders);
        noHistoryOrdersLayout= (LinearLayout)view.findViewById(R.id.layoutNoHistoryOrder);
        AppCompatButton searchWineButton = (AppCompatButton) view.findViewById(R.id.buttonSearch);

        listOrders =  (RecyclerView) view.findViewById(R.id.listOrders);
        displayHistory();

        ((WLSettingsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((WLSettingsActivity) getActivity()).getSupportActionBar().setTitle(R.string.settings_orders);


        searchWineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Returns RESULT_OK to whatever started the settings activity and closes it, so
                // settings is left entirely instead of going back one level.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();

            }
        });

        return view;
    }

    // Shows the locally stored orders, or the empty state when there are none
    private void displayHistory(){

            // Always rereads the database, so each call shows what is stored at that moment.
            ArrayList<Order> orderList = OrderDBUtils.getAllOrders(getContext());
            // A null result and an empty list both count as no history.
            if(orderList == null || orderList.size() == 0){
                noHistoryOrdersLayout.setVisibility(View.VISIBLE);
                historyOrdersLayout.setVisibility(View.GONE);
            }else{

                Utils.log("order count = " + orderList.size());
                noHistoryOrdersLayout.setVisibility(View.GONE);
                historyOrdersLayout.setVisibility(View.VISIBLE);

                fm = getFragmentManager();
                WLOrdersAdapter ordersAdapter = new WLOrdersAdapter(orderList, new WLOrdersAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(Order order) {

                        // A receipt fragment still registered under the tag is reused and given
                        // the tapped order before it is shown.
                        WLSettingsOrdersReceiptFragment wlSettingsOrdersReceiptFragment = (WLSettingsOrdersReceiptFragment) fm.findFragmentByTag("OrderReceipt");

                        if (wlSettingsOrdersReceiptFragment == null) {
                             wlSettingsOrdersReceiptFragment = new WLSettingsOrdersReceiptFragment();
                        }

                        wlSettingsOrdersReceiptFragment.setOrder(order);

                        FragmentTransaction ft = fm.beginTransaction();
                        ft.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                                .replace(R.id.containerSettings, wlSettingsOrdersReceiptFragment, "OrderReceipt")
                                .addToBackStack(null)
                                .commitAllowingStateLoss();

                    }
                });


                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listOrders.getContext(),
                        layoutManager.getOrientation());

                // Without this removal, each refresh would add another divider decoration on top
                // of the earlier ones.
                if (ordersDivider != null) {
                    listOrders.removeItemDecoration(ordersDivider);
                }
                ordersDivider = dividerItemDecoration;
                listOrders.addItemDecoration(dividerItemDecoration);
                listOrders.setLayoutManager(layoutManager);
                listOrders.setAdapter(ordersAdapter);
            }

    }






    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the adapter drops the RecyclerView's reference to it and to its click listener.
        if (listOrders != null) {
            listOrders.setAdapter(null);
            listOrders =null;
        }
        // Clearing the view leaves the shared presenter without a reference to this destroyed
        // fragment.
        if (presenter != null) {
            presenter.setView(null);;
            presenter = null;
        }
    }

    @Override
    public void onResponseOrderValidation(ResponseWLOrder responseWLOrder) {

    }

    @Override
    public void onResponseOrderValidationSuccess(ResponseWLOrder responseWLOrder) {
    }

    @Override
    public void onResponseOrderSuccess(String verificationUrl) {
    }

    @Override
    public void onResponsePurchasedWines() {

    }

    @Override
    public void onResponsePaymentToken() {
    }

    @Override
    public void onFailure(String message) {

    }


    /**
     * The passed list is not used; displayHistory rebuilds the screen from the database instead.
     */
    @Override
    public void setOrders(List<Order> purchaseOrders) {
        if(this != null){
            displayHistory();
        }
    }

}
