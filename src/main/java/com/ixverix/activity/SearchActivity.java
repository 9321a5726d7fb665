package com.ixverix.activity;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        addSearchField(this, menu, (SearchFragment) mFragment);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Puts the search field in the activity's tool bar for the fragment: typing gives suggestions,
     * submitting searches. The hub's search tab puts it there too.
     */
    static void addSearchField(AppCompatActivity activity, Menu menu, final SearchFragment fragment) {
        MenuItem searchItem = menu.add(R.string.search_query_hint);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        final SearchView searchView = new SearchView(activity.getSupportActionBar().getThemedContext());
        searchView.setQueryHint(activity.getString(R.string.search_query_hint));
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                fragment.onSearchButtonClicked(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                fragment.onSearchTextChanged(newText, searchView);
                return true;
            }
        });
        searchItem.setActionView(searchView);
    }
}
