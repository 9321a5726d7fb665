package com.ixverix.services.utils;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ixverix.bean.Order;
import com.ixverix.database.OrderDBUtils;
import com.ixverix.parsing.ParsingData;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.OrderPresenter;
import com.ixverix.utilities.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * Runs the order calls of IxverixApi on the IntentService worker: parse type 20 fetches the
 * Braintree key, 21 verifies an order, 23 posts it, 24 polls it and 22 fetches the purchase
 * history. Results go out as local broadcasts on the OrderPresenter actions that the checkout
 * screens listen to, with a "data" bundle holding "status_code" and the raw "response". A request
 * that gets no answer at all is reported as ACTION_ORDER_ERROR.
 */
public class OrderService extends IntentService {

    private int statusCode, type;

    public OrderService() {
        super("OrderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("url");
        type = intent.getIntExtra("parse_type", -1);
        statusCode = -1;
        Log.i("service", "url " + url);
        String response;
        try {
            if (intent.getIntExtra("requestType", 1) == 1) {
                response = doNetworkGetRequest(url);
            } else {
                response = doNetworkPostRequest(url, intent.getStringExtra("json"));
            }
            Utils.log(response);
        } catch (IOException e) {
            e.printStackTrace();
            sendResult(OrderPresenter.ACTION_ORDER_ERROR, null);
            return;
        }

        boolean success = statusCode >= 200 && statusCode <= 299;
        switch (type) {
        case 20:
            // The key is cached for the card encryption; only a new one is written.
            if (success && response.length() > 0) {
                IxverixPref pref = new IxverixPref(getApplicationContext());
                String existingKey = pref.getBraintreeKey();
                if (existingKey == null || !existingKey.equals(response)) {
                    pref.setBraintreeKey(response);
                }
            }
            sendResult(OrderPresenter.ACTION_BRAINTREEKEY_FETCHED, response);
            break;
        case 21:
            sendResult(success ? OrderPresenter.ACTION_POST_VERIFY_ORDER_SUCCESS
                    : OrderPresenter.ACTION_POST_VERIFY_ORDER_FAIL, response);
            break;
        case 23:
            sendResult(OrderPresenter.ACTION_POST_ORDER_WITH_STATUS_CODE, response);
            break;
        case 24:
            sendResult(OrderPresenter.ACTION_POLL_ORDER_WITH_STATUS_CODE, response);
            break;
        case 22:
            // A 304 keeps the stored orders.
            if (statusCode == 200) {
                try {
                    ArrayList<Order> orders = new ParsingData().purchaseHistoryParser(response);
                    OrderDBUtils.saveOrders(getApplicationContext(), orders);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sendResult(intent.getAction(), response);
            break;
        }
    }

    private void sendResult(String action, String response) {
        Bundle data = new Bundle();
        data.putInt("status_code", statusCode);
        data.putString("response", response);
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.putExtra("data", data);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
    }

    /**
     * Posts the order JSON and returns the body whatever the status, so a 422 carries the server's
     * validation answer.
     */
    private String doNetworkPostRequest(String url, String jsonParams) throws IOException {
        HttpResponse response = NetworkService.execute(this, new HttpPost(url), jsonParams);
        statusCode = response.getStatusLine().getStatusCode();
        return NetworkService.body(response);
    }

    private String doNetworkGetRequest(String url) throws IOException {
        HttpGet get = new HttpGet(url);
        IxverixPref pref = new IxverixPref(getApplicationContext());
        // The purchase history is sent with its stored etag, as OrderPresenter does.
        if (type == 22) {
            get.setHeader("If-None-Match", pref.getEtagForPurchaseHistory());
        }

        HttpResponse response = NetworkService.execute(this, get, null);
        statusCode = response.getStatusLine().getStatusCode();
        String response_str = NetworkService.body(response);
        if (type == 22 && statusCode == 200) {
            for (Header header : response.getAllHeaders()) {
                if (header.getName().equalsIgnoreCase("Etag") && header.getValue().length() > 0) {
                    pref.saveEtagForPurchaseHistory(header.getValue());
                }
            }
        }
        return response_str;
    }
}
