package com.ixverix.activity;

import android.support.v4.app.Fragment;
import com.ixverix.fragment.ShippingAddressFragment;

/**
 * Hosts ShippingAddressFragment, which reads the "from" extra (account or checkout) from this
 * screen's intent and sets the result itself.
 */
public class ShippingAddressActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new ShippingAddressFragment();
    }
}
