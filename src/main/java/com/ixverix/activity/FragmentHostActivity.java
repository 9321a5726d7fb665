package com.ixverix.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ixverix.tnb.R;

/**
 * An older screen that shows one fragment under a toolbar whose up arrow acts as back. The
 * fragment is made once; after a restore the fragment manager brings it back.
 */
public abstract class FragmentHostActivity extends BaseActivity {

    protected Fragment mFragment;

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s_old_toolbar_container);
        setSupportActionBar((Toolbar) findViewById(R.id.s_old_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            mFragment = createFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.s_old_container, mFragment).commit();
        } else {
            mFragment = getSupportFragmentManager().findFragmentById(R.id.s_old_container);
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
