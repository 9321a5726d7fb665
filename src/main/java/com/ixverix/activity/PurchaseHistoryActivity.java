package com.ixverix.activity;

import android.support.v4.app.Fragment;
import com.ixverix.fragment.PurchaseHistoryFragment;

/**
 * Hosts PurchaseHistoryFragment, the list of past orders.
 */
public class PurchaseHistoryActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new PurchaseHistoryFragment();
    }
}
