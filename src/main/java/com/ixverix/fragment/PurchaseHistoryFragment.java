/*
 * Shows past orders in an expandable list, with one group per order's created date, read from the
 * local OrderDBUtils store. onActivityCreated makes this fragment the view of the OrderPresenter,
 * asks it for the purchase history and then shows the stored orders at once. It also switches to
 * the empty-list text when there are none. When the presenter calls setOrders, the list is read
 * again from the database. A local broadcast receiver is registered once and removed in onDestroy.
 */
package com.ixverix.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixverix.adapter.PurchaseHistoryAdapter;
import com.ixverix.bean.Order;
import com.ixverix.database.OrderDBUtils;
import com.ixverix.presenter.OrderPresenter;
import com.ixverix.services.response.ResponseWLOrder;
import com.ixverix.tnb.R;
import com.ixverix.views.OrderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseHistoryFragment extends BaseFragment implements
		OrderView {

	private ExpandableListView expandable_listView;
	private Context mContext;
	/**
	 * Keeps register and unregister paired, so a repeat onActivityCreated does not register the
	 * receiver twice and onDestroy unregisters only what was registered.
	 */
	private boolean isReceiverRegister = false;
	private IntentFilter intentFilter = new IntentFilter();
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					OrderPresenter.ACTION_GET_PURCHASE_HISTORY)) {

			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.f_purchage_history, container,
				false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final OrderPresenter presenter = OrderPresenter.getInstance(getContext());
		presenter.setView(this);
		mContext = getActivity();
		View mView = getView();
		expandable_listView = (ExpandableListView) mView
				.findViewById(R.id.order_list);
		TextView m_Empty_list_text = (TextView) mView
				.findViewById(R.id.empty_list_text);
		m_Empty_list_text.setVisibility(View.GONE);

		expandable_listView.setVisibility(View.VISIBLE);

		intentFilter.addAction(OrderPresenter.ACTION_GET_PURCHASE_HISTORY);
		registerReceiver();

		// The stored orders are drawn right away; a later setOrders call from the presenter
		// redraws them from the database.
		presenter.getPurchaseHistory();
		ArrayList<Order> PurchaseList = OrderDBUtils
				.getAllOrders(mContext);

		// Null or empty shows the empty text in place of the list.
		if (PurchaseList != null && PurchaseList.size() != 0) {

		} else {
			m_Empty_list_text.setVisibility(View.VISIBLE);
			expandable_listView.setVisibility(View.GONE);

		}
		displayHistory(PurchaseList);

	}

	/**
	 * With null or empty input no adapter is set, so any list already shown stays. dateList runs
	 * parallel to PurchaseList, one created date per order.
	 */
	private void displayHistory(ArrayList<Order> PurchaseList) {
		ArrayList<String> dateList = new ArrayList<String>();
		if (PurchaseList != null && PurchaseList.size() != 0) {
			for (int index = 0; index < PurchaseList.size(); index++) {
				String created_date = PurchaseList.get(index).getCreated_at();
				dateList.add(created_date);
			}
			Map<String, Order> orderMap = createMap(dateList, PurchaseList);
			PurchaseHistoryAdapter mPurchaseHistoryAdapter = new PurchaseHistoryAdapter(
					getActivity(), dateList, orderMap, this);
			expandable_listView.setAdapter(mPurchaseHistoryAdapter);
		}
	}

	/**
	 * Pairs the lists by index, so both must be the same length, as displayHistory builds them.
	 * Two orders with the same date share one key: the later replaces the earlier, and both list
	 * entries map to it.
	 */
	private Map<String, Order> createMap(ArrayList<String> dateList, ArrayList<Order> purchaseList) {
		Map<String, Order> orderMap = new HashMap<>();
		for (int i = 0; i < dateList.size(); i++) {
			orderMap.put(dateList.get(i), purchaseList.get(i));
		}
		return orderMap;
	}

	private void registerReceiver() {
		if (!isReceiverRegister) {
			LocalBroadcastManager.getInstance(getActivity())
					.registerReceiver(receiver, intentFilter);
			isReceiverRegister = true;
		}
	}

	private void unregisterReceiver() {
		if (isReceiverRegister) {
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(receiver);
			isReceiverRegister = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
	}

	public void hideDivider() {
		expandable_listView.setDividerHeight(0);
	}

	/**
	 * items is ignored; the database is read again and shown.
	 */
	@Override
	public void setOrders(List<Order> items) {
		ArrayList<Order> PurchaseList = OrderDBUtils
				.getAllOrders(mContext);
		displayHistory(PurchaseList);
	}

	@Override
	public void onResponseOrderValidation(ResponseWLOrder order) {}

	@Override
	public void onResponseOrderValidationSuccess(ResponseWLOrder order) {

	}

	@Override
	public void onResponseOrderSuccess(String json) {
	}

	@Override
	public void onFailure(String message) {
		showToast(message);
	}

	@Override
	public void onResponsePaymentToken() {
	}

	@Override
	public void onResponsePurchasedWines() {
	}

}
