/*
 * Shows the receipt for one past order, built from a legacy Order, a WLOrder, or both, which are
 * passed in through the two setOrder overloads before the view is created. onCreateView binds the
 * views and hides the map and delivery-editing parts of the layout. When no WLOrder was given, it
 * draws an immediate receipt from the legacy Order. It then asks OrderPresenter to poll the
 * order's status. A successful response is parsed into a new WLOrder and drawn by showOrderDetail
 * and showShipmentDetail; a parse or drawing error falls back to the legacy Order, whose items
 * feed the bottle list on both paths.
 */
package com.ixverix.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixverix.activity.WLSettingsActivity;
import com.ixverix.adapter.WLBottleAdapter;
import com.ixverix.adapter.WLOrderDetailAdapter;
import com.ixverix.bean.AppAddress;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.Order;
import com.ixverix.bean.OrderItem;
import com.ixverix.model.WLOrder;
import com.ixverix.presenter.OrderPresenter;
import com.ixverix.services.object.OrderAmount;
import com.ixverix.services.response.ResponseWLOrder;
import com.ixverix.tnb.R;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.views.OrderView;
import com.google.android.gms.maps.MapView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the receipt from an order.
 */
public class WLSettingsOrdersReceiptFragment extends Fragment implements OrderView {

    /**
     * Legacy order given by setOrder(Order). It supplies the bottle rows on every draw path, the
     * pickup location, and every field of the fallback receipt.
     */
    private Order oldOrder;
    /**
     * Order being displayed. It is either supplied by setOrder(WLOrder), built in onCreateView
     * holding only the legacy order id, or replaced by the parsed poll response in
     * onResponseOrderSuccess.
     */
    private WLOrder order;
    private TextView textOrderDate;
    private RecyclerView listBottle;
    private TextView textOrderId;
    private RecyclerView listAmounts;
    private RelativeLayout layoutPromoCode;
    private TextView textPromoCode;
    private TextView textDiscount;
    private TextView textOrderTotal;
    private TextView textStatus;
    public List<Fulfiller> fulfillers = new ArrayList<>();

    /**
     * Created in onCreate with this fragment as its OrderView, so its results come back through
     * the callbacks below.
     */
    private OrderPresenter orderPresenter;
    private TextView textShippingTo;
	private TextView textShipToName;
	private TextView textShipToStreet;
	private TextView textShipToCityStateZipcode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets onOptionsItemSelected receive the Up (home) item that onCreateView enables.
		setHasOptionsMenu(true);
		orderPresenter = new OrderPresenter(getContext(), this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.f_wl_settings_orders_history_receipt, container, false);
		// The title is applied to the action bar below, and that step requires the host activity
		// to be a WLSettingsActivity.
		String toolbarTitle = getString(R.string.settings_orders_receipt);
		textOrderDate = (TextView) view.findViewById(R.id.textOrderDate);
		listBottle = (RecyclerView) view.findViewById(R.id.listBottles);
		textOrderId = (TextView) view.findViewById(R.id.textOrderId);
		listAmounts = (RecyclerView) view.findViewById(R.id.listAmounts);
		layoutPromoCode = (RelativeLayout) view.findViewById(R.id.layoutPromoCode);
		// The promo code and discount texts sit inside layoutPromoCode, so that layout's
		// visibility controls both at once.
		textPromoCode = (TextView) layoutPromoCode.findViewById(R.id.textPromoCode);
		textDiscount = (TextView) layoutPromoCode.findViewById(R.id.textDiscount);

        textOrderTotal = (TextView) view.findViewById(R.id.textOrderTotal);
        textStatus = (TextView) view.findViewById(R.id.textStatus);
        textShippingTo = (TextView) view.findViewById(R.id.textShippingTo);
        textShipToName = (TextView) view.findViewById(R.id.textShipToName);
        textShipToStreet = (TextView) view.findViewById(R.id.textShipToStreet);
        textShipToCityStateZipcode = (TextView) view.findViewById(R.id.textShipToCityStateZipcode);
        // The layout also holds a map, a delivery policy, an address edit link and a delivery
        // window that this receipt does not fill; all four are hidden here.
        MapView map = (MapView) view.findViewById(R.id.map);
        map.setVisibility(View.GONE);
        TextView deliveryPolicy = (TextView) view.findViewById(R.id.textDeliveryPolicy);
        deliveryPolicy.setVisibility(View.GONE);
        TextView textEditAddress = (TextView) view.findViewById(R.id.textEditAddress);
        textEditAddress.setVisibility(View.GONE);
        LinearLayout containerDeliveryWindow = (LinearLayout) view.findViewById(R.id.containerDeliveryWindow);
        containerDeliveryWindow.setVisibility(View.GONE);

        ((WLSettingsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((WLSettingsActivity) getActivity()).getSupportActionBar().setTitle(toolbarTitle);

        // With only a legacy order set, a WLOrder holding just its id is built so the status poll
        // has an id to query. The receipt is drawn at once from the legacy data while the poll
        // runs. This must come after every view above is bound.
        if (this.order == null && oldOrder != null) {
            order = new WLOrder();
            order.setOrder_id(oldOrder.getOrder_id());
            showOrderDetailFallback();
        }

        // A successful answer redraws the screen through onResponseOrderSuccess; a failure only
        // logs, so whatever was drawn stays in place.
        orderPresenter.pollWLOrderStatus(this.order);

        return view;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Home is the Up arrow enabled in onCreateView and acts like Back.
            case android.R.id.home:
                getActivity().onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * The overload called decides the draw path. With only this one, onCreateView shows the
     * fallback receipt and polls by id; it has to be called before the view is created to have
     * that effect.
     */
    public void setOrder(Order order) {
        this.oldOrder = order;
    }

    /**
     * Supplying the WLOrder skips the id-only order and the immediate fallback draw. The legacy
     * order is still read later for the bottles and the pickup location.
     */
    public void setOrder(WLOrder order) {
        this.order = order;
    }

    /**
     * Fills the four ship-to texts. Both the label and the address source follow the fulfillment
     * method, which must be non-null because equals is called on it. Pickup reads the pickup
     * Fulfiller of the legacy order; any other method reads the WLOrder's address fields.
     */
    private void showShipmentDetail() {
        String shippingToLabel = getString(R.string.title_shipping_to);
        String fulfillmentMethod = order.getFulfillmentMethod();

        // Copies the WLOrder's address into an AppAddress, with the state value filling both the
        // state and the state-code fields. Only the name, streets, city, state and zip are read
        // back below.
        final AppAddress displayAddress = new AppAddress();
        displayAddress.setFirstNameStr(order.getName());
        displayAddress.setStreetAddress1Str(order.getStreet1());
        displayAddress.setStreetAddress2Str(order.getStreet2());
        displayAddress.setCityStr(order.getCity());
        displayAddress.setStateStr(order.getState());
        displayAddress.setCodeStateStr(order.getState());
        displayAddress.setZipCodeStr(order.getZip());
        displayAddress.setPhoneNo(order.getPhone_number());
        displayAddress.setEmailId(order.getEmail());

        // Any method other than "delivery" or "pickup" keeps the generic shipping-to label.
        if (fulfillmentMethod.equals("delivery")) {
            shippingToLabel = getString(R.string.title_delivery_location);
        } else if (fulfillmentMethod.equals("pickup")) {
            shippingToLabel = getString(R.string.title_pick_up_location);
        }

        String shipToName;
        String street;
        String shipToState;
        if (fulfillmentMethod.equals("pickup")) {
            Fulfiller location = oldOrder.getPickupLocation();
            shipToName = location.getName();
            street = location.getStreet();
            shipToState = getString(R.string.city_state_zip_line, location.getCity(), location.getState(), location.getZip());
        } else {
            shipToName = displayAddress.getFirstNameStr();
            // Street2 is added only when it is non-blank. For example, street1 "5 Elm St" with a
            // blank street2 shows just "5 Elm St"; otherwise both streets go through the
            // label_address_with_street2 format.
            street = StringUtils.isBlank(displayAddress.getStreetAddress2Str()) ?
                    displayAddress.getStreetAddress1Str() :
                    getString(R.string.label_address_with_street2, displayAddress.getStreetAddress1Str(),
                            displayAddress.getStreetAddress2Str());
            shipToState = getString(R.string.city_state_zip_line, displayAddress.getCityStr(),
                    displayAddress.getStateStr(), displayAddress.getZipCodeStr());
        }

        textShippingTo.setText(shippingToLabel);
        textShipToName.setText(shipToName);
        textShipToStreet.setText(street);
        textShipToCityStateZipcode.setText(shipToState);
    }

    /**
     * Draws the full receipt from the polled WLOrder, except the bottle rows, which come from the
     * legacy order's items. It finishes by filling the shipping block.
     */
    private void showOrderDetail() {

        textOrderDate.setText(order.getFormattedCreatedAt());

        ArrayList<OrderItem> orderItems = oldOrder.getOrderItems();
        WLBottleAdapter bottleAdapter = new WLBottleAdapter(orderItems);
        LinearLayoutManager bottlesLayoutManager = new LinearLayoutManager(getActivity());
        listBottle.setLayoutManager(bottlesLayoutManager);
        listBottle.setAdapter(bottleAdapter);
        textOrderId.setText(order.getOrder_id());

        List<OrderAmount> orderAmounts = order.amounts;
        WLOrderDetailAdapter adapter = new WLOrderDetailAdapter(orderAmounts);
        LinearLayoutManager amountsLayoutManager = new LinearLayoutManager(getActivity());
        listAmounts.setLayoutManager(amountsLayoutManager);
        listAmounts.setAdapter(adapter);
        // Made visible again because the fallback draw hides the amounts list.
        listAmounts.setVisibility(View.VISIBLE);

        // The promo row shows only when a promo code was used and no discount amount exists; for
        // example, usePromoCode true together with a discount amount gives GONE. The texts are
        // still filled whenever a promo code was used.
        layoutPromoCode.setVisibility(order.isUsePromoCode() && !order.hasDiscountAmount() ? View.VISIBLE : View.GONE);
        if (order.isUsePromoCode()) {
            textPromoCode.setText(order.getPromoCode());
            textDiscount.setText(order.getDisplayDiscount());
        }

        textOrderTotal.setText(order.getDisplayTotal());
        textStatus.setText(order.getStatusDescription());
        showShipmentDetail();
    }

	@Override
	public void onFailure(String message) {
		// Only logs the message; the receipt keeps whatever was drawn before.
		Utils.log("#history error: " + message);
	}

    /**
     * The validation, purchased-wines, payment-token and order-list callbacks have nothing to
     * update on this screen and do nothing.
     */
    @Override
	public void onResponseOrderValidationSuccess(ResponseWLOrder responseWLFulfillment) {

	}

    @Override
    public void onResponseOrderSuccess(String responseWLOrderJson) {
        try {
            // Replaces the id-only or caller-supplied order with the parsed response. Any
            // exception while parsing or drawing falls back to the legacy order's data.
            order = new Gson().fromJson(responseWLOrderJson, WLOrder.class);
            showOrderDetail();
        } catch(Exception ex) {
            ex.printStackTrace();
            showOrderDetailFallback();
        }
    }

	@Override
	public void onResponseOrderValidation(ResponseWLOrder response) {

	}

    @Override
    public void onResponsePurchasedWines() {

    }

    @Override
    public void onResponsePaymentToken() {

    }

    @Override
	public void setOrders(List<Order> orders) {

	}

    /**
     * Draws the receipt entirely from the legacy order. It runs before the poll answers and again
     * when a response cannot be parsed or drawn.
     */
    private void showOrderDetailFallback() {
        textOrderDate.setText(oldOrder.getFormattedCreatedAt());

        ArrayList<OrderItem> orderItems = oldOrder.getOrderItems();
        WLBottleAdapter bottleAdapter = new WLBottleAdapter(orderItems);
        LinearLayoutManager bottlesLayoutManager = new LinearLayoutManager(getActivity());
        listBottle.setLayoutManager(bottlesLayoutManager);
        listBottle.setAdapter(bottleAdapter);
        textOrderId.setText(oldOrder.getOrder_id());

        // This path has no amount rows to fill, so the list is hidden; showOrderDetail makes it
        // visible again.
        listAmounts.setVisibility(View.GONE);

        // The promo row needs both a non-blank promo code and a non-blank discount; if either is
        // blank, the row is hidden.
        boolean showTexts = !StringUtils.isBlank(this.oldOrder.getPromo_code()) && !StringUtils.isBlank(oldOrder.getDiscount());
        layoutPromoCode.setVisibility(showTexts ? View.VISIBLE : View.GONE);
        if (showTexts) {
            textPromoCode.setText(oldOrder.getPromo_code());
            textDiscount.setText(oldOrder.getDisplayDiscount());
        }

        textOrderTotal.setText(oldOrder.getDisplayTotal());
        textStatus.setText(oldOrder.getStatusDescription());

        // This path always uses the generic shipping-to label and the legacy order's own address,
        // without the delivery-or-pickup distinction made in showShipmentDetail.
        String shippingToLabel = getString(R.string.title_shipping_to);

        textShippingTo.setText(shippingToLabel);
        textShipToName.setText(oldOrder.getName());
        String street = StringUtils.isBlank(oldOrder.getStreet2()) ?
                oldOrder.getStreet1() :
                getString(R.string.label_address_with_street2, oldOrder.getStreet1(), oldOrder.getStreet2());
        textShipToStreet.setText(street);

        String shipToState = getString(R.string.city_state_zip_line, oldOrder.getCity(), oldOrder.getState(), oldOrder.getZip());
        textShipToCityStateZipcode.setText(shipToState);
    }
}
