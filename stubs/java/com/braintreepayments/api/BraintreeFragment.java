// Stand-in for Braintree's BraintreeFragment: reaches no host. A framework Fragment (the app calls its
// lifecycle methods) that is not added to the activity. It holds the listeners the app adds and
// hands them the payment answers on the main thread. It answers unpaid: cards are declined and Google Pay
// is not ready, unless a test sets sPaid, in which case nonces start with "paid-".
package com.braintreepayments.api;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.ArrayList;
import java.util.List;

public class BraintreeFragment extends Fragment {

    /** Test hook: false (the default) declines every card and reports Google Pay as not ready. */
    public static boolean sPaid = false;

    private final List<BraintreeListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BraintreeFragment() {
    }

    public static BraintreeFragment newInstance(Activity activity, String authorization)
            throws InvalidArgumentException {
        if (activity == null) {
            throw new InvalidArgumentException("Activity is null");
        }
        if (TextUtils.isEmpty(authorization)) {
            throw new InvalidArgumentException("Tokenization Key or client token was invalid.");
        }
        BraintreeFragment fragment = new BraintreeFragment();
        if (activity instanceof BraintreeListener) {
            fragment.addListener((BraintreeListener) activity);
        }
        return fragment;
    }

    public void addListener(BraintreeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(BraintreeListener listener) {
        listeners.remove(listener);
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    void postCallback(final PaymentMethodNonce nonce) {
        post(new Runnable() {
            @Override
            public void run() {
                for (BraintreeListener listener : new ArrayList<>(listeners)) {
                    if (listener instanceof PaymentMethodNonceCreatedListener) {
                        ((PaymentMethodNonceCreatedListener) listener).onPaymentMethodNonceCreated(nonce);
                    }
                }
            }
        });
    }

    void postCallback(final Exception error) {
        post(new Runnable() {
            @Override
            public void run() {
                for (BraintreeListener listener : new ArrayList<>(listeners)) {
                    if (listener instanceof BraintreeErrorListener) {
                        ((BraintreeErrorListener) listener).onError(error);
                    }
                }
            }
        });
    }
}
