package com.ixverix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ixverix.tnb.R;

/**
 * Lets the user type a place that is not in the venue list. Save (or the keyboard's done key)
 * returns the text under "customlocation" with RESULT_OK; an empty entry returns nothing.
 */
public class CustomLocationActivity extends BaseActivity {

    private EditText mLocationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s_old_custom_location);
        setSupportActionBar((Toolbar) findViewById(R.id.s_old_toolbar));
        getSupportActionBar().setTitle(R.string.add_location);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLocationText = (EditText) findViewById(R.id.s_old_custom_location_text);
        mLocationText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    returnLocation();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.s_old_custom_location_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnLocation();
            }
        });
    }

    private void returnLocation() {
        String location = mLocationText.getText().toString().trim();
        if (location.length() > 0) {
            Intent data = new Intent();
            data.putExtra("customlocation", location);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
