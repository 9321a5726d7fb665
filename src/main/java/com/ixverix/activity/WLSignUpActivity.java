package com.ixverix.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.ixverix.fragment.WLSignInAcceptLocationFragment;
import com.ixverix.fragment.WLSignInPickAddressFragment;
import com.ixverix.fragment.WLSignInPreferredStoreFragment;
import com.ixverix.fragment.WLSignUpEnterEmailFragment;
import com.ixverix.tnb.R;
import com.ixverix.utilities.IxverixAppDialog;

/**
 * Hosts the white-label sign-up steps in signupContainer. The "to" extra picks the first step:
 * none for the email entry, "" for the location step after a guest or social sign-in,
 * TO_STORE_LIST for the store list and TO_ADDRESS_COLLECTION for the address search.
 */
public class WLSignUpActivity extends WLBaseActivity {

    public static final String TO_STORE_LIST = "TO_STORE_LIST";
    public static final String TO_ADDRESS_COLLECTION = "TO_ADDRESS_COLLECTION";

    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s_wl_signup);

        if (savedInstanceState == null) {
            String to = getIntent().getStringExtra("to");
            Fragment fragment;
            String tag;
            if (to == null) {
                fragment = new WLSignUpEnterEmailFragment();
                tag = "EnterEmail";
            } else if (to.equals(TO_STORE_LIST)) {
                WLSignInPreferredStoreFragment storeFragment = WLSignInPreferredStoreFragment.newInstance(true);
                storeFragment.setFromMain();
                fragment = storeFragment;
                tag = "preferredStore";
            } else if (to.equals(TO_ADDRESS_COLLECTION)) {
                fragment = WLSignInPickAddressFragment.newInstance(null, "");
                tag = WLSignInPickAddressFragment.TITLE;
            } else {
                fragment = WLSignInAcceptLocationFragment.newInstance();
                tag = "acceptLocation";
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.signupContainer, fragment, tag).commit();
        }
    }

    /**
     * At most one progress dialog is shown; touching outside does not close it.
     */
    public void showProgress(String message) {
        hideProgress();
        progressDialog = IxverixAppDialog.show(this, message, true, false, null);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public void showMessage(String message) {
        hideProgress();
        showToast(message);
    }

    public void showError(String error) {
        if (!isDestroyed()) {
            hideProgress();
            new AlertDialog.Builder(this)
                    .setMessage(error)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        super.onDestroy();
    }
}
