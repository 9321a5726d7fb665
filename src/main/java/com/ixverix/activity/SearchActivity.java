package com.ixverix.activity;

import android.support.v4.app.Fragment;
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
public class SearchActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new SearchFragment();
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
                ((SearchFragment) mFragment).onSearchButtonClicked(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                ((SearchFragment) mFragment).onSearchTextChanged(newText, searchView);
                return true;
            }
        });
        searchItem.setActionView(searchView);
        return super.onCreateOptionsMenu(menu);
    }
}
