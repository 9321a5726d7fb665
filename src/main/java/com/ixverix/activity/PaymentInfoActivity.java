package com.ixverix.activity;

import android.support.v4.app.Fragment;
import com.ixverix.fragment.PaymentInfoFragment;

/**
 * Hosts PaymentInfoFragment, which reads the "from" extra (account or checkout) from this screen's
 * intent and sets the result itself.
 */
public class PaymentInfoActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new PaymentInfoFragment();
    }
}
