/*
 * Drives order placement against a remote service through Retrofit and reports each outcome to an
 * attached OrderView. The older flow works in three steps: setupRequest builds a RequestPostOrder
 * from cart items, postOrder adds a card wrapped with a Braintree encryptor and posts it, and
 * handleSuccessfulOrderRequest reads the returned status, calling pollOrder again until the order
 * is authorized, declined or has no status. The WLOrder flow covers validateWLOrder, postWLOrder
 * and pollWLOrderStatus. Each merges server-computed amounts into the caller's WLOrder on a
 * background AsyncTask before the view is told. Purchase history is stored locally and reduced to
 * bottle ids, so getPurchaseHistory must complete before getPurchasedWines has anything to send.
 */
package com.ixverix.presenter;

import android.content.Context;
import android.content.OperationApplicationException;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.braintreegateway.encryption.Braintree;
import com.ixverix.bean.AppAddress;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.CartItem;
import com.ixverix.bean.CreditCard;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Order;
import com.ixverix.bean.OrderItem;
import com.ixverix.database.CartEntryDBUtils;
import com.ixverix.database.OrderDBUtils;
import com.ixverix.database.PurchasedWineDBUtils;
import com.ixverix.model.WLOrder;
import com.ixverix.preference.IxverixPref;
import com.ixverix.services.object.OrderCreditCard;
import com.ixverix.services.object.OrderDetail;
import com.ixverix.services.object.OrderProxyCard;
import com.ixverix.services.request.OrderValidationRequest;
import com.ixverix.services.request.Request;
import com.ixverix.services.request.RequestPostOrder;
import com.ixverix.services.request.RequestPurchasedWines;
import com.ixverix.services.request.RequestWLOrderDetail;
import com.ixverix.services.request.RequestWLPayOrder;
import com.ixverix.services.response.Resp;
import com.ixverix.services.response.ResponseBottles;
import com.ixverix.services.response.ResponseWLOrder;
import com.ixverix.tnb.BuildConfig;
import com.ixverix.tnb.R;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.views.OrderView;
import com.facebook.FacebookSdk;
import com.google.android.gms.wallet.ProxyCard;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Inherits the context, the view and the Retrofit services (service, xmlService) used below; the
 * view may be null, as when the presenter comes from getInstance.
 */
public class OrderPresenter extends BasePresenter<OrderView> {

    public static final String BRAINTREE_PUBLIC_KEY    = "";
   
    public final static String ACTION_ORDER_ERROR = "com.ixverix.spirited_gourmet.ordererror";
    public final static String ACTION_POST_ORDER_SUCCESS = "com.ixverix.spirited_gourmet.postordersuccess";
    public final static String ACTION_POST_ORDER_FAIL = "com.ixverix.spirited_gourmet.postorderfail";
    public final static String ACTION_POST_ORDER_WITH_STATUS_CODE = "com.ixverix.spirited_gourmet.postorderwithstatuscode";
    public static final String ACTION_POLL_ORDER_WITH_STATUS_CODE = "com.ixverix.spirited_gourmet.pollorderwithstatuscode";


    public static final String ACTION_POST_VERIFY_ORDER_SUCCESS = "com.ixverix.spirited_gourmet.postverifyordersuccess";
    public static final String ACTION_POST_VERIFY_ORDER_FAIL = "com.ixverix.spirited_gourmet.postverifyorderfail";
    public static final String ACTION_BRAINTREEKEY_FETCHED = "com.ixverix.spirited_gourmet.braintreekeyfetched";

    /**
     * Static, so all presenters share one preferences helper; each constructor replaces it, which
     * is why getInstance can read it right after construction.
     */
    private static IxverixPref ixverixPref;
    private Braintree braintree;
    /**
     * In-memory Braintree key, checked first by getCurrentBraintreeKey; getInstance seeds it from
     * preferences and a successful key fetch overwrites it.
     */
    private String braintreeKey;

    /**
     * Bottle ids from successfully purchased orders, built by createPurchaseIds; it stays null
     * until a non-empty order list arrives, and getPurchasedWines sends nothing while it is null
     * or empty.
     */
    public ArrayList<String> purchaseIds;
    public static String ACTION_GET_PURCHASE_HISTORY = "com.ixverix.spirited_gourmet.getpurchasehistory";

    /**
     * Static holder for a WLOrder kept between screens through saveTemporaryOrder,
     * getTemporaryOrder and clearTemporaryOrder; method parameters named order below shadow it and
     * never touch it.
     */
    private static WLOrder order;


    private static final String IXVERIX_BRAINTREE_SANDBOX_KEY = "";
    private static final String IXVERIX_BRAINTREE_PRODUCTION_KEY = "";


    public OrderPresenter(Context context, OrderView orderView) {
        super(context, orderView);
        ixverixPref = new IxverixPref(context);
    }

    /**
     * Lets a view be attached after construction, for example to a presenter obtained from
     * getInstance, which starts with no view.
     */
    public void setView(OrderView view) {
        this.view = view;
    }

    /**
     * Builds a new presenter on each call rather than reusing one, with no view and the key
     * already loaded from preferences.
     */
    public static OrderPresenter getInstance(Context ctx) {
        OrderPresenter orderPresenter = new OrderPresenter(ctx, null);
        orderPresenter.braintreeKey = ixverixPref.getBraintreeKey();
        return orderPresenter;
    }

    /**
     * Fetches the key quietly: with retrieveResponse false no failure reaches the view.
     */
    public void getBraintreeKey() {
        getBraintreeKey(false);
    }

    /**
     * On success the key is only cached in the field and in preferences and the view is never
     * called; retrieveResponse only decides whether failures are reported, and each failure
     * callback also requires an attached view.
     */
    private void getBraintreeKey(final boolean retrieveResponse) {
        Call<String> call = service.getBraintreeKey();
        call.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful()) {
                    if (retrieveResponse) {
                        if (OrderPresenter.this.view != null) {
                            OrderPresenter.this.view.onFailure("Braintree fetch operation failed.");
                        }
                    }
                } else {
                    String key = response.body();
                    // A null or zero-length body counts as a failure, so an existing cached key is
                    // never replaced by an empty one.
                    if (key == null || key.length() == 0) {
                        if (retrieveResponse) {
                            if (OrderPresenter.this.view != null) {
                                OrderPresenter.this.view.onFailure("No key from server");
                            }
                        }
                    } else {
                        String existingKey = ixverixPref.getBraintreeKey();

                        // Only store the key when it differs from the cached one
                        if (existingKey == null || !existingKey.equals(key)) {
                            setBraintreeKey(key);
                            ixverixPref.setBraintreeKey(key);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (retrieveResponse) {

                    if (OrderPresenter.this.view != null) {
                        OrderPresenter.this.view.onFailure(context.getString(R.string.error_connection));

                    }
                }
            }

        });
    }

    /**
     * Resolves the key in three steps: the in-memory field if non-empty, then the preference value
     * (copied into the field so later calls skip the lookup), then a build-type constant that is
     * also stored in the field.
     */
    public String getCurrentBraintreeKey() {
        String cachedKey = ixverixPref.getBraintreeKey();
        if (braintreeKey != null && braintreeKey.length() > 0) {
            return braintreeKey;
        } else {
            if (cachedKey != null && cachedKey.length() > 0) {
                braintreeKey = cachedKey;
                return braintreeKey;
            } else {
                // The comparison ignores case, so any other build type, such as debug, takes the
                // sandbox constant.
                if ("release".equalsIgnoreCase(BuildConfig.BUILD_TYPE)) {
                    braintreeKey = IXVERIX_BRAINTREE_PRODUCTION_KEY;
                }else{
                    braintreeKey = IXVERIX_BRAINTREE_SANDBOX_KEY;
                }
                return braintreeKey;
            }
        }
    }

    private void setBraintreeKey(String key) {
        this.braintreeKey = key;
    }

    /**
     * Posts an order built from the cart with no card attached; the reply goes through the same
     * postOrder path and status handling as a paid order.
     */
    public void postVerifyOrder(AppAddress shippingAddress, boolean allowVintage, int shippingAmount, int taxAmount, int discountAmount,
            int totalAmount, boolean isGift, ArrayList<CartItem> items, String promoCode) {

        RequestPostOrder request = this.setupRequest(shippingAddress, allowVintage,
                shippingAmount, taxAmount, discountAmount, totalAmount, isGift, items, promoCode);

        this.postOrder(request);
    }




    /**
     * Wallet variant: the ProxyCard is wrapped together with a Braintree encryptor made from the
     * currently resolved key before the request is posted.
     */
    public void postOrder(AppAddress shippingAddress, boolean allowVintage, int shippingAmount, int taxAmount, int discountAmount,
            int totalAmount, boolean isGift, ProxyCard creditCard, List<CartItem> items, String promoCode) {
        RequestPostOrder request = this.setupRequest(shippingAddress, allowVintage,
                shippingAmount, taxAmount, discountAmount, totalAmount, isGift, items, promoCode);

        String braintreeKey = getCurrentBraintreeKey();
        Braintree braintree = new Braintree(braintreeKey);


        request.getOrder().setProxyCard(
                new OrderProxyCard(
                        braintree,
                        creditCard
                )
        );
        this.postOrder(request);

    }

    /**
     * Typed-card variant of the same steps, wrapping the CreditCard in an OrderCreditCard with a
     * fresh Braintree encryptor.
     */
    public void postOrder(AppAddress shippingAddress, boolean allowVintage, int shippingAmount, int taxAmount, int discountAmount,
            int totalAmount, boolean isGift, CreditCard creditCard, List<CartItem> items, String promoCode) {
        RequestPostOrder request = this.setupRequest(shippingAddress, allowVintage,
                shippingAmount, taxAmount, discountAmount, totalAmount, isGift, items, promoCode);

        String braintreeKey = getCurrentBraintreeKey();
        Braintree braintree = new Braintree(braintreeKey);

        request.getOrder().setCreditCard(
                new OrderCreditCard(
                        braintree,
                        creditCard
                )
        );
        this.postOrder(request);
    }

    /**
     * Logs the whole request as JSON and then enqueues it. An unsuccessful reply passes its error
     * body text to the view, or null if reading it throws. A successful body goes to
     * handleSuccessfulOrderRequest, which may start polling. A JSONException there is only
     * printed, so the view gets no callback in that case.
     */
    private void postOrder(RequestPostOrder request) {

        Utils.log(new Gson().toJson(request));
        Call<String> call = service.postOrder(request);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful()) {
                    // An error answer (error_message, error_hash, data) comes as the error body.
                    String error = null;
                    try {
                        error = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    OrderPresenter.this.view.onFailure(error);
                } else {
                    try {
                        OrderPresenter.this.handleSuccessfulOrderRequest(response.body());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

                OrderPresenter.this.view.onFailure(context.getString(R.string.error_connection));
            }
        });
    }

    /**
     * Copies each CartItem into an OrderItem in list order; the amounts are passed through
     * unchanged as ints, so no totals are computed here and the caller must supply consistent
     * figures.
     */
    private RequestPostOrder setupRequest(AppAddress shippingAddress, boolean allowVintage, int shippingAmount, int taxAmount, int discountAmount,
            int totalAmount, boolean isGift, List<CartItem> items, String promoCode) {

        RequestPostOrder request = new RequestPostOrder(context);

        OrderDetail order = new OrderDetail(shippingAddress);
        request.setOrder(order);

        List<OrderItem> orderItems = new ArrayList<OrderItem>();
        for (CartItem item : items) {
            orderItems.add(new OrderItem(item));
        }
        order.setItems(orderItems);

        order.setAllowVintageReplacement(allowVintage);
        order.setDiscountAmount(discountAmount);
        order.setGift(isGift);
        order.setShippingAmount(shippingAmount);
        order.setTaxAmount(taxAmount);
        order.setTotalAmount(totalAmount);

        request.setPromoCode(promoCode);

        // Latitude and longitude are set only when the account has a known location; otherwise the
        // request carries neither.
        Location currentLocation = IxverixAccount.getInstance(context).getUserLocation();
        if (currentLocation != null) {
            request.setLatitude(currentLocation.getLatitude());
            request.setLongitude(currentLocation.getLongitude());
        }

        return request;
    }

    /**
     * Sends the saved ETag so the server can answer conditionally. The list shown to the view is
     * always reloaded from the local database, not taken from the reply directly, so a reply with
     * no body still shows the orders stored earlier.
     */
    public void getPurchaseHistory() {
        Request request = new Request(context);

        Call<Resp<List<Order>>> call = service.getOrders(ixverixPref.getEtagForPurchaseHistory(), request.getDeviceId(), request.getProd(), request.getVersion());
        call.enqueue(new Callback<Resp<List<Order>>>() {
            @Override
            public void onResponse(Call<Resp<List<Order>>> call, Response<Resp<List<Order>>> response) {

                // An error is shown only when the reply failed, a view is attached and a body
                // exists; any other unsuccessful reply falls into the else branch and shows the
                // stored orders.
                if (!response.isSuccessful() && OrderPresenter.this.view != null && response.body() != null) {
                    OrderPresenter.this.view.onFailure(context.getString(R.string.common_error_msg));

                } else {
                    // A new ETag is saved only when non-empty, so the previous tag survives
                    // replies that omit the header.
                    String etag = response.headers().get("Etag");
                    if (etag != null && etag.length() > 0) {
                        ixverixPref.saveEtagForPurchaseHistory(etag);
                    }

                    List<Order> orders = null;
                    if (response.body() != null) {
                        orders = response.body().getData();
                        try {
                            // A failed save is only printed and the method still goes on to read
                            // from the database.
                            OrderDBUtils.saveOrders(FacebookSdk.getApplicationContext(), (ArrayList<Order>) orders);
                        } catch (RemoteException | OperationApplicationException e) {
                            e.printStackTrace();
                        }
                    }


                    orders = OrderDBUtils.getAllValidOrders(FacebookSdk.getApplicationContext());

                    // Runs before the view is updated, so purchaseIds is ready by the time the
                    // view can ask for purchased wines.
                    OrderPresenter.this.createPurchaseIds((ArrayList<Order>) orders);

                    if (OrderPresenter.this.view != null) {
                        OrderPresenter.this.view.setOrders(orders);
                    }
                }

            }

            @Override
            public void onFailure(Call<Resp<List<Order>>> call, Throwable t) {
                if (OrderPresenter.this.view != null) {
                    OrderPresenter.this.view.onFailure(context.getString(R.string.error_connection));
                }
            }

        });
    }

    /**
     * Needs purchaseIds from an earlier purchase history load; with none it returns without a
     * request. On success the bottles are saved locally before the view is told. A transport
     * failure is only logged, and the view hears nothing.
     */
    public void getPurchasedWines() {

        RequestPurchasedWines request = new RequestPurchasedWines(context);

        if (purchaseIds != null && !purchaseIds.isEmpty()) {
            request.setBottleIds(purchaseIds);
            Call<ResponseBottles> call = xmlService.getPurchaseWines(request.getBottleIds(), request.getDeviceId(), request.getProd(), request.getVersion());
            call.enqueue(new Callback<ResponseBottles>() {


                @Override
                public void onResponse(Call<ResponseBottles> call, Response<ResponseBottles> response) {
                    if (response.isSuccessful()) {
                        List<Bottle> bottles = response.body().getBottles();
                        try {
                            PurchasedWineDBUtils.savePurchasedWines(context, bottles);

                        } catch (RemoteException | OperationApplicationException e) {
                            e.printStackTrace();
                        }

                        OrderPresenter.this.view.onResponsePurchasedWines();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBottles> call, Throwable t) {
                    Utils.log("=/=/=/ getPurchasedWines: onFailure");
                    t.printStackTrace();
                }
            });
        }
    }

    /**
     * optString yields an empty string when order_id is absent, so that case sends no request.
     * Otherwise the reply goes to handleSuccessfulOrderRequest, which can call back here with the
     * reply's data object. This forms a loop that ends on an empty, declined or authorized result,
     * with each poll sent as soon as the previous reply arrives.
     */
    public void pollOrder(String json) throws JSONException {
        String orderId = new JSONObject(json).optString("order_id");

        if (orderId != null && orderId.length() > 0) {
            Request request = new Request(context);

            Call<String> call = service.pollOrder(orderId, request.getDeviceId(), request.getProd(), request.getVersion());
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                    // A failed reply is reported to the view only while a view is attached.
                    // Every other case, including a failure with no view, goes to the status
                    // handler.
                    if ((!response.isSuccessful()) && (OrderPresenter.this.view != null)) {
                        String error = null;
                        try {
                            error = response.errorBody().string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        OrderPresenter.this.view.onFailure(error);
                    } else {
                        try {
                            OrderPresenter.this.handleSuccessfulOrderRequest(response.body());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    OrderPresenter.this.view.onFailure(context.getString(R.string.error_connection));
                }
            });
        }


    }

    public void refreshPurchasedBottles() {
    }

    /**
     * Reads data.result from the reply and picks one of four outcomes. An empty result reports the
     * raw reply and then a polling timeout error. "declined" reports a card error. "authorized"
     * passes the whole reply to onResponseOrderSuccess. Any other value, for example "pending",
     * polls again.
     */
    public void handleSuccessfulOrderRequest(String response) throws JSONException {

        JSONObject jsonRoot = new JSONObject(response);
        // getJSONObject throws JSONException when data is missing or not an object; that exception
        // propagates to the caller, which only prints it.
        JSONObject jsonObj = jsonRoot.getJSONObject("data");

        boolean statusExist = (jsonObj != null) && (jsonObj.optString("result") != null) ? true : false;

        if (statusExist) {
            String orderStatus = jsonObj.optString("result");
            // The literal strings "null" and "<null>" are treated the same as a missing result, so
            // all three end in the empty-status branch.
            orderStatus = (orderStatus == null || orderStatus.equals("null") || orderStatus.equals("<null>")) ? "" : orderStatus;
            if (orderStatus.length() == 0) {
                flushPromoCode();
                Bundle bundle = new Bundle();
                JSONObject obj = new JSONObject();
                // Both callbacks fire in this branch, first with the raw reply text and then with
                // a JSON object whose error_message is "polling timeout".
                OrderPresenter.this.view.onFailure(response);
                obj.put("error_message", "polling timeout");
                view.onFailure(obj.toString());
            } else if ("declined".equals(orderStatus)) {
                Bundle bundle = new Bundle();
                JSONObject obj = new JSONObject();
                obj.put("error_message", "Could not authorized your credit card.");
                view.onFailure(obj.toString());
            } else if ("authorized".equals(orderStatus)) {
                flushPromoCode();
                view.onResponseOrderSuccess(response);
            } else {
                // Passes the data object, not the whole reply, so the next poll only happens if
                // data itself carries order_id; without it pollOrder sends nothing and the loop
                // stops silently.
                OrderPresenter.this.pollOrder(jsonObj.toString());
            }
        } else {
            flushPromoCode();
            Bundle bundle = new Bundle();
            JSONObject obj = new JSONObject();
            obj.put("error_message", "polling timeout");
            view.onFailure(obj.toString());
        }
    }

    private void flushPromoCode() {
    }

    /**
     * A null or empty list returns early and leaves the previous purchaseIds in place; otherwise
     * the list is replaced. Ids are taken only from orders marked as successfully purchased, blank
     * ids are skipped and duplicates are kept. For example, two successful orders holding the same
     * bottle add its id twice.
     */
    public void createPurchaseIds(ArrayList<Order> purchaseList) {
        if (purchaseList == null || purchaseList.size() == 0) return;

        purchaseIds = new ArrayList<String>();

        for (Order order : purchaseList) {

            if (order.isSuccessfullyPurchased()) {

                for (OrderItem orderItem : order.getOrderItems()) {
                    if (orderItem.getBottle_id() != null && orderItem.getBottle_id().length() > 0) {
                        purchaseIds.add(orderItem.getBottle_id());
                    }
                }
            }
        }

    }

    /**
     * Both the error body and the success body are parsed into a ResponseWLOrder. When parsing
     * yields an object, a background task first merges its data into the caller's order and then,
     * on the main thread, notifies the view. That order matters, because the view reads the
     * updated order. Error replies go to onResponseOrderValidation and successful ones to
     * onResponseOrderValidationSuccess.
     */
    public void validateWLOrder(final WLOrder order) {
        OrderValidationRequest request = new OrderValidationRequest(context);
        request.setValidationOrder(order);

        Call<String> call = service.postValidateWLOrder(request);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utils.log("response validation = " + response.code());
                if (!response.isSuccessful()) {
                    try {
                        // Parsing through JSONObject first makes a non-JSON body fail with
                        // JSONException before Gson runs, and that case is reported as the common
                        // error.
                        JSONObject mainObject = new JSONObject(response.errorBody().string());
                        final ResponseWLOrder data = new Gson().fromJson(mainObject.toString(), ResponseWLOrder.class);

                        if (data != null) {
                            AsyncTask<Void, Void, Boolean> updateTask = ( new AsyncTask<Void, Void, Boolean>(){

                                @Override protected Boolean doInBackground (Void... params){
                                    updateOrderFromResponse(order, data);
                                    return true;
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    OrderPresenter.this.view.onResponseOrderValidation(data);
                                }
                            });

                            updateTask.execute();
                        } else {
                            OrderPresenter.this.view.onFailure(getString(R.string.common_error_msg));
                        }

                    } catch (IOException e) {
                        Utils.log("IOException Error : " + e.toString());
                        OrderPresenter.this.view.onFailure(getString(R.string.common_error_msg));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.log("JSONException Error : " + e.toString());
                        OrderPresenter.this.view.onFailure(getString(R.string.common_error_msg));
                    }

                } else {
                    try {
                        JSONObject mainObject = new JSONObject(response.body());
                        final ResponseWLOrder data = new Gson().fromJson(mainObject.toString(), ResponseWLOrder.class);

                        if (data != null) {
                            AsyncTask<Void, Void, Boolean> updateTask = ( new AsyncTask<Void, Void, Boolean>(){

                                @Override protected Boolean doInBackground (Void... params){
                                    updateOrderFromResponse(order, data);
                                    return true;
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    OrderPresenter.this.view.onResponseOrderValidationSuccess(data);
                                }
                            });

                            updateTask.execute();
                        } else {
                            OrderPresenter.this.view.onFailure(getString(R.string.common_error_msg));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.log("JSONException Error : " + e.toString());
                        OrderPresenter.this.view.onFailure(getString(R.string.common_error_msg));
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                OrderPresenter.this.view.onFailure(context.getString(R.string.error_connection));
            }
        });
    }

    /**
     * When the order has a blank payment type, it is set to "braintree" on the caller's own object
     * before the request is built. A success with no error_message sends the data object, turned
     * back into JSON, to onResponseOrderSuccess. A success that carries an error_message merges
     * the amounts and takes the validation path. Any parsing exception reaches the view as an
     * "Unable to parse response" message.
     */
    public void postWLOrder(final WLOrder order, String deviceData) {
        RequestWLPayOrder request = new RequestWLPayOrder(context);

        if(StringUtils.isBlank(order.getPaymentType())){
            order.setPaymentType("braintree");
        }
        request.setOrder(order);
        request.setBraintreeDeviceData(deviceData);


        Call<String> call = service.postWLOrder(request);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                Utils.log("== Response code " + response.code());
                try {
                    if (!response.isSuccessful()) {
                        String message = response.errorBody().string();
                        // Only for 422 is the body reduced to its error_message: a body of
                        // {"error_message":"Out of stock"} gives the view "Out of stock", and a
                        // blank message gives an empty string. Every other error code passes the
                        // raw body text.
                        if(response.code()==422){
                            ResponseWLOrder respWLOrder = new GsonBuilder().create().fromJson(message,ResponseWLOrder.class );
                            message="";
                            StringBuilder messageBuilder = new StringBuilder(message);
                            if(!StringUtils.isBlank(respWLOrder.getError_message())){
                                messageBuilder.append(respWLOrder.getError_message());
                            }
                            message = messageBuilder.toString();
                        }
                        OrderPresenter.this.view.onFailure(message);

                    } else {
                        // Parses the successful body into a ResponseWLOrder so its error_message
                        // can decide between the success callback and the validation path.
                        ResponseWLOrder respWLOrder = new GsonBuilder().create().fromJson(response.body(),ResponseWLOrder.class );
                        if(StringUtils.isBlank(respWLOrder.getError_message())){
                            String orderJson = new GsonBuilder().create().toJson(respWLOrder.getData());
                            OrderPresenter.this.view.onResponseOrderSuccess(orderJson);
                        }else{



                            ( new AsyncTask<Void, Void, Boolean>(){

                                @Override protected Boolean doInBackground (Void... params){
                                    updateOrderFromResponse(order, respWLOrder);
                                    return true;
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    OrderPresenter.this.view.onResponseOrderValidation(respWLOrder);
                                }
                            }).execute();

                        }

                    }
                }catch(Exception e){
                    OrderPresenter.this.view.onFailure("Unable to parse response : "+e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                OrderPresenter.this.view.onFailure(t.getMessage());
                t.printStackTrace();
            }
        });
    }

    public void encryptCreditCard(CreditCard creditCard, String fulfillerId) {
    }

    /**
     * When the field is blank the key is reloaded from preferences only, without the build-type
     * fallback used by getCurrentBraintreeKey. Each card field is encrypted on its own into a new
     * CreditCard, and the source is marked "card_io" for a scanned card and "typed" otherwise.
     */
    public CreditCard doEncryptCreditCard(CreditCard creditCard) {
        if (braintreeKey == null || braintreeKey.isEmpty()) {
            braintreeKey = ixverixPref.getBraintreeKey();
        }
        Braintree bt = new Braintree(braintreeKey);
        if (bt == null) {
            Utils.log("null BT ah");
        }

        Utils.log("cc = " + bt.encrypt(creditCard.getCardNumber()));
        Utils.log("cc = " + bt.encrypt(creditCard.getCvv()));
        Utils.log("cc = " + bt.encrypt(creditCard.getExpirationMonth()));
        Utils.log("cc = " + bt.encrypt(creditCard.getExpirationYear()));

        CreditCard encryptedCreditcard = new CreditCard();
        if (creditCard.isScanIO())
            encryptedCreditcard.setCard_source("card_io");
        else
            encryptedCreditcard.setCard_source("typed");


        encryptedCreditcard.setCardNumber(bt.encrypt(creditCard.getCardNumber()));
        encryptedCreditcard.setCvv(bt.encrypt(creditCard.getCvv()));
        encryptedCreditcard.setExpirationMonth(bt.encrypt(creditCard.getExpirationMonth()));
        encryptedCreditcard.setExpirationYear(bt.encrypt(creditCard.getExpirationYear()));

        return encryptedCreditcard;
    }

    /**
     * Sends the device id, the literal "tnb", the device version and the fulfiller id. A token is
     * stored and the view notified only when none is saved yet or the new one differs, so
     * receiving the same token again produces no callback. On failure the view gets the error body
     * text, or the body if reading it throws.
     */
    public void getPaymentToken(int fulfillerId) {
        Call<String> serviceCall = service.getPaymentToken(Utils.deviceId(context), "tnb", Utils.getDeviceVersion(), fulfillerId);
        serviceCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utils.log("=== getPaymentToken response HTTP " + response.code());
                if (response.isSuccessful()) {
                    String newToken = response.body();
                    String existingToken = ixverixPref.getPaymentToken();
                    if (StringUtils.isBlank(existingToken) || !newToken.equals(existingToken)) {
                        ixverixPref.setPaymentToken(newToken);
                        OrderPresenter.this.view.onResponsePaymentToken();
                    }
                } else {
                    String reason;
                    try {
                        reason = response.errorBody().string();
                        Utils.log("=== getPaymentToken failed : " + reason);
                    } catch (Exception e) {
                        e.printStackTrace();
                        reason = response.body();
                    }
                    OrderPresenter.this.view.onFailure(reason);
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                OrderPresenter.this.view.onFailure(getString(R.string.common_error_msg));
            }
        });
    }

    /**
     * Makes a single status request per call and does not repeat it. A parsed reply that either
     * failed or carries an error_message merges its amounts into the order and takes the
     * validation path. A successful reply with no error message goes to onResponseOrderSuccess.
     * When nothing could be parsed, the view gets "Unable to process request."
     */
    public void pollWLOrderStatus(final WLOrder order) {
        RequestWLOrderDetail request = new RequestWLOrderDetail(context, order);

        Call<String> call = service.getOrderDetail(request.getOrderId(), request.getDeviceId(), request.getProd(), request.getVersion());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                Utils.log("== Polling response code " + response.code());
                String respBody = response.body();
                ResponseWLOrder respWLOrder = null;

                // Gson runs only for a non-blank body; otherwise respWLOrder stays null and the
                // request is reported as unprocessable.
                if (!StringUtils.isBlank(respBody)) {
                    respWLOrder = new GsonBuilder().create().fromJson(response.body(), ResponseWLOrder.class);
                }

                if (!response.isSuccessful()) {
                    if (respWLOrder != null) {
                        final ResponseWLOrder finalRespWLOrder = respWLOrder;
                        (new AsyncTask<Void, Void, Boolean>() {

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                updateOrderFromResponse(order, finalRespWLOrder);
                                return true;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                OrderPresenter.this.view.onResponseOrderValidation(finalRespWLOrder);
                            }
                        }).execute();

                    } else {
                        OrderPresenter.this.view.onFailure("Unable to process request.");
                        Utils.log("== Polling failed " + response.code() + " " + response.message());
                    }
                } else {
                    try {
                        if (respWLOrder != null) {
                            if (StringUtils.isBlank(respWLOrder.getError_message())) {
                                String orderJson = new GsonBuilder().create().toJson(respWLOrder.getData());
                                OrderPresenter.this.view.onResponseOrderSuccess(orderJson);
                            } else {
                                final ResponseWLOrder finalRespWLOrder = respWLOrder;
                                (new AsyncTask<Void, Void, Boolean>() {

                                    @Override
                                    protected Boolean doInBackground(Void... params) {
                                        updateOrderFromResponse(order, finalRespWLOrder);
                                        return true;
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        OrderPresenter.this.view.onResponseOrderValidation(finalRespWLOrder);
                                    }
                                }).execute();

                            }
                        } else {
                            OrderPresenter.this.view.onFailure("Unable to process request.");
                            Utils.log("== Polling failed " + response.message());
                        }

                    } catch (Exception e) {
                        OrderPresenter.this.view.onFailure("Unable to parse response " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                OrderPresenter.this.view.onFailure(t.getMessage());
                t.printStackTrace();
            }
        });
    }

    /**
     * Mutates the caller's WLOrder in place and is run on AsyncTask background threads by its
     * callers. When the response has no data the order is left unchanged. Only the listed fields
     * are overwritten; the order's item list itself is kept, and only its per-bottle prices are
     * updated against the returned items.
     */
    public void updateOrderFromResponse(WLOrder order, ResponseWLOrder responseWLOrder) {
        WLOrder response = responseWLOrder.getData();
        if (response != null) {
            order.setShippingEstimate(response.getShippingEstimate());
            order.setDeliveryEstimate(response.getDeliveryEstimate());
            order.setPickupEstimate(response.getPickupEstimate());
            order.setPromoCode(response.getPromoCode());
            order.setSubTotal(response.getSubTotal());
            order.setShipping(response.getShipping());
            order.setTax(response.getTax());
            order.setTotal(response.getTotal());
            order.setDiscount(response.getDiscount());
            order.setFulfillmentMethod(response.getFulfillmentMethod());
            order.setDeliveryWindows(response.getDeliveryWindows());
            order.setDeliveryWindowId(response.getDeliveryWindowId());
            // The amounts are read straight from the response's public field rather than through a
            // getter.
            order.setAmounts(response.amounts);
            order.setDeliveryTip(response.getDeliveryTip());
            order.setDeliveryTipOptions(response.getDeliveryTipOptions());
            order.setPickupLocationRequired(response.isPickupLocationRequired());
            order.setAllowedFulfillmentMethods(response.getAllowedFulfillmentMethods());
            order.setDefaultDeliveryTipAmount(response.getDefaultDeliveryTipAmount());
            // Matches the order's items against the server's items so that per-bottle prices
            // reflect the server's figures.
            CartEntryDBUtils.updatePricePerBottleOnList(context, order.getItems(), response.getItems());

        }

    }

    /**
     * Wraps the id in a new WLOrder and polls once; any merge writes into this throwaway order, so
     * callers see the result only through the view callbacks.
     */
    public void getOrderDetail(String orderId){
        WLOrder order = new WLOrder();
        order.setOrder_id(orderId);
        pollWLOrderStatus(order);
    }

    /**
     * Stores the given reference as is, in a static slot shared by every presenter, until
     * clearTemporaryOrder or another save replaces it.
     */
    public static void saveTemporaryOrder(WLOrder tempOrder) {
        order = tempOrder;
    }

    public static void clearTemporaryOrder() {
        order = null;
    }

    public static WLOrder getTemporaryOrder(){
        return order;
    }
}
