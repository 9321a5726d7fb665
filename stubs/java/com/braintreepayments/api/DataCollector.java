// Stand-in for Braintree's DataCollector: reaches no host. The device data is the JSON shape the real one
// gives, with a session id made up locally.
package com.braintreepayments.api;

import com.braintreepayments.api.interfaces.BraintreeResponseListener;

import java.util.UUID;

public class DataCollector {

    public static void collectDeviceData(BraintreeFragment fragment, final BraintreeResponseListener<String> listener) {
        final String deviceData = "{\"device_session_id\":\"" + UUID.randomUUID().toString().replace("-", "")
                + "\",\"fraud_merchant_id\":\"600000\"}";
        fragment.post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(deviceData);
            }
        });
    }
}
