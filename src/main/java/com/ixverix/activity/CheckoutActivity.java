package com.ixverix.activity;

import android.support.v4.app.Fragment;
import com.ixverix.fragment.CheckoutFragment;

/**
 * Hosts CheckoutFragment. The fragment reads the "allowVintage" extra from this screen's intent and
 * sets the result for the cart (13 when the order is complete).
 */
public class CheckoutActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new CheckoutFragment();
    }
}
