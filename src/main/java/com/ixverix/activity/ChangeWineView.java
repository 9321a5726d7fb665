package com.ixverix.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ixverix.fragment.ChangeWineViewFragment;
import com.ixverix.tnb.R;

/**
 * The "change wine" screen of a bottle's details: hosts ChangeWineViewFragment, which reads
 * "winery_url" and "current_bottle" from this screen's intent and returns 301 (another wine or
 * vintage picked) or 302 (the wine is not listed).
 */
public class ChangeWineView extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s_old_toolbar_container);
        setSupportActionBar((Toolbar) findViewById(R.id.s_old_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.s_old_container, new ChangeWineViewFragment()).commit();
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
