package com.ixverix.activity;

import android.support.v4.app.Fragment;
import android.support.annotation.NonNull;

import com.ixverix.fragment.AddLocationFragment;

/**
 * Picks the place a bottle was had: hosts AddLocationFragment, which returns the chosen venue's
 * name under "loc_name" (or a typed one under "customlocation") as the result.
 */
public class AddLocationActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new AddLocationFragment();
    }

    /**
     * The fragment asks for the location permissions through this activity, so the answer is
     * handed on to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
