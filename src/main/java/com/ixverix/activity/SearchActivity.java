package com.ixverix.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.ixverix.fragment.SearchFragment;
import com.ixverix.tnb.R;

/**
 * Text search on its own screen, as opened from a label that could not be matched. Hosts
 * SearchFragment, which reads "isFromCouldNotMatchView" and "image" from this screen's intent and
 * may return a picked wine as the result. The search field sits in the tool bar.
 */
public class SearchActivity extends BaseActivity {

    private SearchFragment mSearchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s_old_toolbar_container);
        setSupportActionBar((Toolbar) findViewById(R.id.s_old_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSearchFragment = new SearchFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.s_old_container, mSearchFragment).commit();
    }

    /**
     * Typing gives suggestions, submitting searches.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.add(R.string.search_query_hint);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        final SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.search_query_hint));
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mSearchFragment.onSearchButtonClicked(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mSearchFragment.onSearchTextChanged(newText, searchView);
                return true;
            }
        });
        searchItem.setActionView(searchView);
        return super.onCreateOptionsMenu(menu);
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
