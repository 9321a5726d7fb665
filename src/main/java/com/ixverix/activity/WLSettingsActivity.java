package com.ixverix.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ixverix.fragment.WLSettingsFragment;
import com.ixverix.tnb.R;

/**
 * Hosts the white-label settings pages in containerSettings, starting with WLSettingsFragment.
 * The pages set the action bar's title and up button; up acts as back.
 */
public class WLSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s_wl_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.containerSettings, new WLSettingsFragment(), "Settings").commit();
        }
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
