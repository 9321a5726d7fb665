package com.ixverix.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ixverix.fragment.AddLocationFragment;
import com.ixverix.tnb.R;

/**
 * Picks the place a bottle was had: hosts AddLocationFragment, which returns the chosen venue's
 * name under "loc_name" (or a typed one under "customlocation") as the result.
 */
public class AddLocationActivity extends BaseActivity {

    private AddLocationFragment mAddLocationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s_old_toolbar_container);
        setSupportActionBar((Toolbar) findViewById(R.id.s_old_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mAddLocationFragment = new AddLocationFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.s_old_container, mAddLocationFragment).commit();
    }

    /**
     * The fragment asks for the location permissions through this activity, so the answer is
     * handed on to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mAddLocationFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
