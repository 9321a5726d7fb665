/*
 * Shows the confirmation of an order that was handed over through Hawk storage under
 * "EXTRA_ORDER". It shows the order id, an amounts list, the promo line, the total, the delivery,
 * pickup or shipping address, the gift message and a map of the order. The order is read and then
 * deleted from storage, so a later re-creation finds nothing unless the order is stored again, and
 * leaves the order views unfilled. The MapView gets each activity lifecycle callback forwarded to
 * it. At the end of onCreate, purchase history is fetched if the local order database has no
 * orders.
 */
package com.ixverix.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixverix.adapter.WLOrderDetailAdapter;
import com.ixverix.bean.AppAddress;
import com.ixverix.bean.CreditCard;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.Order;
import com.ixverix.bean.UserBean;
import com.ixverix.database.OrderDBUtils;
import com.ixverix.interfaces.CardListChangeListener;
import com.ixverix.model.WLOrder;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.OrderPresenter;
import com.ixverix.presenter.PaymentInfoPresenter;
import com.ixverix.services.object.OrderAmount;
import com.ixverix.tnb.R;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.WLMapUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;

public class WLOrderConfirmationActivity extends WLBaseActivity implements OnMapReadyCallback, CardListChangeListener {
    /**
     * Set once in onCreate and read again in onMapReady to place the order on the map.
     */
    private WLOrder mOrder;

    private MapView mapView;
    /**
     * Rows for the amounts list. They come from the order, or are built from its totals by
     * createOrderDetail when the order carries none.
     */
    private List<OrderAmount> details;
    private RecyclerView orderDetailsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_wl_bag_order_confirmation);

        IxverixAccount mAccount = IxverixAccount.getInstance(getApplicationContext());
        Fulfiller currentFulfiller = mAccount.getCurrentFulfiller();
        UserBean user = mAccount.getCurrentUser();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's close icon acts as home, and onOptionsItemSelected finishes the activity
        // when it is tapped.
        toolbar.setNavigationIcon(com.ixverix.tnb.R.drawable.ic_clear_black_24dp);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_order_confirmation));
        }

        TextView textOrderProcessing = (TextView) findViewById(R.id.textOrderProcessing);
        TextView textShipToName = (TextView) findViewById(R.id.textShipToName);
        TextView textShiptoStreet = (TextView) findViewById(R.id.textShipToStreet);
        TextView textCityStateZip = (TextView) findViewById(R.id.textShipToCityStateZipcode);
        TextView textOrderId = (TextView) findViewById(R.id.textOrderId);

        orderDetailsList = (RecyclerView) findViewById(R.id.orderAmountsList);
        LinearLayoutManager orderDetailLayoutManager = new LinearLayoutManager(this);
        // Auto-measure lets the list size itself to the number of amount rows.
        orderDetailLayoutManager.setAutoMeasureEnabled(true);
        orderDetailsList.setLayoutManager(orderDetailLayoutManager);

        RelativeLayout layoutPromoCode = (RelativeLayout) findViewById(R.id.layoutPromoCode);

        TextView textPromoCodeCaption = (TextView) layoutPromoCode.findViewById(R.id.textPromoCodeCaption);
        TextView textAddPromoCode = (TextView) layoutPromoCode.findViewById(R.id.textPromoCode);
        textAddPromoCode.setVisibility(View.GONE);

        TextView textPromoDiscount = (TextView) layoutPromoCode.findViewById(R.id.textPromoDiscount);
        textPromoDiscount.setVisibility(View.VISIBLE);

        TextView textOrderTotal = (TextView) findViewById(R.id.textOrderTotal);

        mapView = (MapView) findViewById(R.id.map);
        // A MapView needs onCreate forwarded with the saved state before use. The remaining
        // lifecycle calls are forwarded in the overrides below.
        mapView.onCreate(savedInstanceState);

        TextView textShippingTo = (TextView) findViewById(R.id.textShippingTo);

        final LinearLayout giftMessageContainer = (LinearLayout) findViewById(R.id.containerGiftMessage);
        final LinearLayout containerDeliveryWindow = (LinearLayout) findViewById(R.id.containerDeliveryWindow);
        final LinearLayout containerSecuredByAndroidPay = (LinearLayout) findViewById(R.id.containerSecuredByAndroidPay);

        final TextView editText = (TextView) findViewById(R.id.textEditAddress);
        editText.setVisibility(View.GONE);

        final TextView policyText = (TextView) findViewById(R.id.textDeliveryPolicy);
        policyText.setVisibility(View.GONE);

        mOrder = (WLOrder) Hawk.get("EXTRA_ORDER");
        if (mOrder != null) {
            // Deleted right after reading, so each stored order is shown only once.
            Hawk.delete("EXTRA_ORDER");

            details = mOrder.amounts;
            createOrderDetail();

            mapView.getMapAsync(this);

            // Uses the signed-in user's email, and falls back to the order's contact email when
            // the user's email is blank.
            String prepareEmail = user.getEmail();
            if (StringUtils.isBlank(prepareEmail) && mOrder.getContactInfo() != null) {
                prepareEmail = mOrder.getContactInfo().email;
            }

            textOrderProcessing.setText(getString(R.string.order_preparing_text, prepareEmail));
            textOrderId.setText(mOrder.getOrder_id());
            reloadOrderDetail();

            // The promo row is visible only when a promo code was used and the order has no
            // discount amount. Its caption and discount are still filled whenever a promo code was
            // used.
            layoutPromoCode.setVisibility(mOrder.isUsePromoCode() && !mOrder.hasDiscountAmount() ? View.VISIBLE : View.GONE);

            if (mOrder.isUsePromoCode()) {
                textPromoCodeCaption.setText(mOrder.getPromoCode());
                textPromoDiscount.setText(mOrder.getDisplayDiscount());
            }

            textOrderTotal.setText(mOrder.getDisplayTotal());

            String shippingStatus = getString(R.string.title_shipping_to);
            // fulfillment_method
            String fulfillment = mOrder.getFulfillmentMethod();

            // This address, built from the order's own fields, is shown for delivery and shipping.
            // For pickup it is replaced by the fulfiller's address, taken from the pickup location
            // first, then the order's fulfiller, then the account's current fulfiller.
            AppAddress address = new AppAddress();
            address.setFirstNameStr(mOrder.getName());
            address.setStreetAddress1Str(mOrder.getStreet1());
            address.setStreetAddress2Str(mOrder.getStreet2());
            address.setCityStr(mOrder.getCity());
            address.setStateStr(mOrder.getState());
            address.setCodeStateStr(mOrder.getState());
            address.setZipCodeStr(mOrder.getZip());
            address.setPhoneNo(mOrder.getPhone_number());

            containerDeliveryWindow.setVisibility(View.GONE);

            // Any method other than "delivery" or "pickup" keeps the shipping title and the
            // order's address.
            if (fulfillment.equals("delivery")) {
                shippingStatus = getString(R.string.title_delivery_location);
            } else if (fulfillment.equals("pickup")) {
                shippingStatus = getString(R.string.title_pick_up_location);
                Fulfiller fulfiller = mOrder.getPickupLocation() != null ? mOrder.getPickupLocation() : mOrder.getFulfiller();
                if (fulfiller == null && currentFulfiller != null) {
                    fulfiller = currentFulfiller;
                }
                address = fulfiller.getAddress();
            }

            textShippingTo.setText(shippingStatus);
            textShipToName.setText(address.getFirstNameStr());
            // Pickup shows only the first street line. Other methods format both street lines
            // through label_address_with_street2.
            textShiptoStreet.setText(fulfillment.equals("pickup") ? address.getStreetAddress1Str() : getString(R.string.label_address_with_street2, address.getStreetAddress1Str(), address.getStreetAddress2Str()));
            textCityStateZip.setText(getString(R.string.city_state_zip_line, address.getCityStr(), address.getStateStr(), address.getZipCodeStr()));

            boolean isGift = false;
            // The gift container is shown only when the gift value is above zero and the message
            // is not blank. For example, a gift value of 1 with an empty message keeps it hidden.
            boolean displayGift = !StringUtils.isBlank(mOrder.getGiftMessage());

            if (mOrder.getGift() > 0 && displayGift) {
                isGift = true;
            } else {
                isGift = false;
            }

            giftMessageContainer.setVisibility(isGift ? View.VISIBLE : View.GONE);

            IxverixPref pref = new IxverixPref(this);
            CreditCard card = pref.getLastUserPaymentCardNumber();

            // Android Pay orders show the secured badge. Otherwise, when the last saved card is
            // missing or has no id, the payment list is fetched with this activity as listener,
            // and its card callbacks here are empty.
            if (mOrder.useAndroidPay()) {
                containerSecuredByAndroidPay.setVisibility(View.VISIBLE);
            } else if (card == null || card.getId() == null) {
                PaymentInfoPresenter presenter = new PaymentInfoPresenter(this, this);
                presenter.getPaymentInfoList(true);
            }

        }

        // Fetches purchase history whether or not an order was loaded, but only when no orders are
        // stored locally.
        ArrayList<Order> orderList = OrderDBUtils.getAllOrders(this);
        if (orderList == null || orderList.isEmpty()) {
            OrderPresenter.getInstance(this).getPurchaseHistory();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map's own toolbar is hidden, and the MapView is resumed again once the map is ready.
        map.getUiSettings().setMapToolbarEnabled(false);
        // mOrder is non-null here because getMapAsync is only called after the order was loaded.
        WLMapUtils.locateOrder(this, map, mOrder);
        mapView.onResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // Pause and destroy reach the MapView before the activity's own handling, while resume and
        // low memory reach it after.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Builds a new adapter over the current details list each time it is called. It is called only
     * after createOrderDetail has filled the list.
     */
    private void reloadOrderDetail() {
        WLOrderDetailAdapter adapter = new WLOrderDetailAdapter(details);
        orderDetailsList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void createOrderDetail() {
        // Rows are added only when the order has no amounts. They are added in the fixed order
        // subtotal, shipping, tax, discount, and an existing non-empty list is shown as is.
        if (details == null || (details != null && details.isEmpty())) {
            if (details == null) {
                details = new ArrayList<>();
            }

            OrderAmount subtotal = new OrderAmount("subtotal", mOrder.getSubTotal());
            OrderAmount shipping = new OrderAmount("shipping", mOrder.getShipping());
            OrderAmount tax = new OrderAmount("tax", mOrder.getTax());
            OrderAmount discount = new OrderAmount("discount", mOrder.getDiscount());

            details.add(subtotal);
            details.add(shipping);
            details.add(tax);
            details.add(discount);
        }
    }

    @Override
    public void onCardSelected(CreditCard selectedCard) {

    }

    @Override
    public void onCardSelected(CreditCard selectedCard, CheckBox checkBox) {

    }

    @Override
    public void onCardAdded(CreditCard newCard) {

    }

    @Override
    public void onCardRemoved(CreditCard cardItem) {

    }

    @Override
    public void onLoad(List<CreditCard> cardList) {

    }

    @Override
    public void onError(Exception error) {

    }
}
