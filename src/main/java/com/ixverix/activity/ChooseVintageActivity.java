package com.ixverix.activity;

import android.support.v4.app.Fragment;
import com.ixverix.fragment.ChooseVintageFragment;

/**
 * Hosts ChooseVintageFragment. The bottle comes through Hawk under "bottle"; the fragment reads the
 * isFrom... and "image" extras from this screen's intent and returns "year" (and the vintage) as
 * the result.
 */
public class ChooseVintageActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new ChooseVintageFragment();
    }
}
