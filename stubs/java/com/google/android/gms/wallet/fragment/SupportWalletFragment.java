// Stand-in for Google Play services' SupportWalletFragment (Instant Buy): a support Fragment that
// reaches no host and answers unpaid: once initialised it is unavailable (state 4) and shows
// nothing. Only when a test has set Wallet.readyForTests is it ready (state 2): it then shows a
// button that starts ACTION_LOAD_MASKED_WALLET for the init params' request code, and the test
// answers with WalletConstants.EXTRA_MASKED_WALLET in the result, as the wallet screen would.
package com.google.android.gms.wallet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.Wallet;

public class SupportWalletFragment extends Fragment {
    public static final String ACTION_LOAD_MASKED_WALLET = "com.google.android.gms.wallet.ACTION_LOAD_MASKED_WALLET";

    private static final int STATE_UNINITIALIZED = 1;
    private static final int STATE_READY = 2;
    private static final int STATE_WALLET_UNAVAILABLE = 4;

    public interface OnStateChangedListener {
        void onStateChanged(SupportWalletFragment fragment, int oldState, int newState, Bundle extra);
    }

    private int state = STATE_UNINITIALIZED;
    private boolean enabled = true;
    private int requestCode = -1;
    private OnStateChangedListener listener;
    private Button button;

    public static SupportWalletFragment newInstance(WalletFragmentOptions options) {
        return new SupportWalletFragment();
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.listener = listener;
    }

    public void initialize(WalletFragmentInitParams params) {
        requestCode = params.getMaskedWalletRequestCode();
        int oldState = state;
        state = Wallet.readyForTests ? STATE_READY : STATE_WALLET_UNAVAILABLE;
        if (listener != null && oldState != state) {
            listener.onStateChanged(this, oldState, state, null);
        }
        updateButton();
    }

    public int getState() {
        return state;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateButton();
    }

    public void updateMaskedWalletRequest(MaskedWalletRequest request) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        button = new Button(inflater.getContext());
        button.setText("Wallet");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivityForResult(new Intent(ACTION_LOAD_MASKED_WALLET), requestCode);
            }
        });
        updateButton();
        return button;
    }

    private void updateButton() {
        if (button != null) {
            button.setVisibility(state == STATE_READY ? View.VISIBLE : View.GONE);
            button.setEnabled(enabled);
        }
    }
}
