package com.ixverix.activity;

import android.support.v4.app.Fragment;
import com.ixverix.fragment.ChangeWineViewFragment;

/**
 * The "change wine" screen of a bottle's details: hosts ChangeWineViewFragment, which reads
 * "winery_url" and "current_bottle" from this screen's intent and returns 301 (another wine or
 * vintage picked) or 302 (the wine is not listed).
 */
public class ChangeWineView extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new ChangeWineViewFragment();
    }
}
