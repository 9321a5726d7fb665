/*
 * Shows a wine search as a grid of cards and lets the user refine it by text query, sort order and
 * segment filters. Each change edits the shared SearchPreference through static SearchPresenter
 * helpers and then calls loadResult, whose request answers through onResponse or onFailure.
 * onResponse fills the bottles list that the card adapter also reads, sets the paging state
 * (totalResult, nextUrl), rebuilds the filter segments and starts a price fetch. filteredSegments
 * holds the active filters and staticFilteredSegment a fixed one that survives a reset.
 * setPreference must run before the view is created, since the first search starts only when a
 * preference exists.
 */
package com.ixverix.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.bumptech.glide.Glide;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.adapter.WLSearchSuggestionAdapter;
import com.ixverix.adapter.WLWineCardAdapter;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.interfaces.FilterListener;
import com.ixverix.interfaces.FilterValueListener;
import com.ixverix.interfaces.OnFooterItemClickListener;
import com.ixverix.interfaces.OnItemClickListener;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.PricePresenter;
import com.ixverix.presenter.SearchPresenter;
import com.ixverix.services.object.SearchPreference;
import com.ixverix.services.response.ResponseSearchWines;
import com.ixverix.services.response.Segment;
import com.ixverix.services.response.SegmentValue;
import com.ixverix.tnb.R;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WLSearchTagger;
import com.ixverix.views.PriceView;
import com.ixverix.views.SearchView;
import com.ixverix.views.WLAutofitColumnGridLayoutManager;
import com.facebook.FacebookSdk;
import com.orhanobut.hawk.Hawk;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Serves as the callback target for both the search presenter (SearchView) and the price presenter
 * (PriceView).
 */
public class WLSearchResultFragment extends BaseFragment implements SearchView, PriceView {
    /**
     * Parallel arrays: the segment name at index i gets the icon at index i in setupFilters, so
     * both must keep the same order and length. For example, "region" at index 4 maps to
     * filter_icon_region.
     */
    private static final String[] SEGMENT_NAMES = {"category", "grape", "price_range", "producer", "region", "style"};
    private static final int[] SEGMENT_IMAGES = {
            R.drawable.filter_icon_category,
            R.drawable.filter_icon_grape,
            R.drawable.filter_icon_price_range,
            R.drawable.filter_icon_producer,
            R.drawable.filter_icon_region,
            R.drawable.icon_wine_bottle
    };

    private ViewAnimator mainAnimator;
    private ViewAnimator suggestionAnimator;
    private Button filterButton;
    private Button sortButton;
    private WLSearchFilterDialog filterDialog;
    private RecyclerView listSearchResult;
    private WLWineCardAdapter adapter;
    /**
     * Last search response, kept so refreshToolbar can rebuild the subtitle when the view is
     * recreated.
     */
    private ResponseSearchWines response;
    private android.support.v7.widget.SearchView searchView;
    /**
     * Segment the user changed most recently. It supplies a title fallback, and setupFilters
     * leaves its values untouched.
     */
    private Segment currentFilteredSegment;
    private String currentTitle;
    private String currentSubtitle;
    private PricePresenter operation;
    private RecyclerView listSearchSuggestions;
    private AppCompatTextView noResultText;
    /**
     * Paging state from the last response. The load-more footer shows only while fewer bottles are
     * loaded than the total and a next page URL exists.
     */
    private int totalResult;
    private String nextUrl;
    /**
     * The adapter is built on this same list, so every change to it must be followed by an adapter
     * notification.
     */
    private final List<Bottle> bottles = new ArrayList<>();
    private SearchPreference preference;
    /**
     * True means the next response replaces the list (a new search). False means it is appended as
     * another page.
     */
    private boolean clearResult = true;
    private SearchPresenter searchPresenter;
    /**
     * Segments offered in the filter dialog. filteredSegments holds only those with an active
     * selection, at most one per segment name.
     */
    private final List<Segment> filterSegments = new ArrayList<>();
    private final List<Segment> filteredSegments = new ArrayList<>();
    /**
     * Filter fixed from outside (setFilteredSegment or the Hawk store). A reset restores it, and
     * it does not count toward showing the reset button.
     */
    private Segment staticFilteredSegment;
    private boolean showReset;
    private final List<String> suggestions = new ArrayList<>();
    /**
     * Set in onResume and cleared in onPause. refreshToolbar only touches the subtitle, search
     * view and hints while it is true.
     */
    private boolean resumed;
    private WLSearchTagger mEventTagger;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it already exists when onViewCreated may start the first search.
        // onDestroy releases it.
        searchPresenter = new SearchPresenter(getContext(), this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.s_wl_search_result, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEventTagger = new WLSearchTagger(FacebookSdk.getApplicationContext());
        // Start timestamp for the event tagger; onDestroy reports the matching end time.
        mEventTagger.onStart(System.currentTimeMillis());

        mainAnimator = (ViewAnimator) view.findViewById(R.id.animatorMain);
        suggestionAnimator = (ViewAnimator) view.findViewById(R.id.animatorSuggestion);
        noResultText = (AppCompatTextView) view.findViewById(R.id.textNoResult);

        final View refreshButton = view.findViewById(R.id.buttonRefresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadResult(preference);
            }
        });

        sortButton = (Button) view.findViewById(R.id.buttonSort);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSortPopup();
            }
        });

        filterButton = (Button) view.findViewById(R.id.buttonFilter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog();
            }
        });

        listSearchResult = (RecyclerView) view.findViewById(R.id.listSearchResult);
        // A change duration of zero stops the repeated notifyDataSetChanged calls from the price
        // callbacks from cross-fading the cards.
        listSearchResult.getItemAnimator().setChangeDuration(0);
        adapter = new WLWineCardAdapter(Glide.with(this), bottles, R.layout.wl_card_wine, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The clicked position indexes the shared bottles list. The detail screen opens
                // only when the host activity is WLMainActivity.
                final Bottle bottle = bottles.get(position);
                if(getActivity() != null && getActivity() instanceof WLMainActivity) {
                    ((WLMainActivity) getActivity()).showBottleDetail(bottle, "search_result");
                }
            }
        });

        // Restores the load-more footer on a recreated view. For example, 20 of 55 bottles loaded
        // with a next URL present enables it.
        adapter.setFooterEnabled((bottles.size() < totalResult) && (nextUrl != null));
        adapter.setFooterListener(new OnFooterItemClickListener() {
            @Override
            public void onFooterClick() {
                loadMoreResult();
            }
        });

        listSearchResult.setAdapter(adapter);
        // The grid fits as many columns as the card width allows.
        WLAutofitColumnGridLayoutManager layoutManager = new WLAutofitColumnGridLayoutManager(
                getContext(),
                getResources().getDimensionPixelSize(R.dimen.wl_card_wine_width),
                adapter);
        listSearchResult.setLayoutManager(layoutManager);
        // Glide image loads pause while a fling settles and resume when scrolling stops. They
        // resume only if the activity is still alive.
        listSearchResult.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                final Context context = recyclerView.getContext();
                if(context != null) {
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE: {
                            if(getActivity() != null && !getActivity().isDestroyed()) {
                                Glide.with(context).resumeRequests();
                            }
                            break;
                        }
                        case RecyclerView.SCROLL_STATE_SETTLING: {
                            Glide.with(context).pauseRequests();
                            break;
                        }
                    }
                }
            }
        });
        // Redraws bottles kept from an earlier view of this fragment.
        listSearchResult.getAdapter().notifyDataSetChanged();
        setupSuggestionAdapter();
        // Runs before refreshToolbar so the title can fall back to a stored filter value.
        initFilteredSegments();
        refreshToolbar(response);
        // A search starts only when nothing is loaded yet, so a recreated view keeps its earlier
        // results without a new request.
        if(bottles.size() == 0) {
            loadResult(preference);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request code 5, a grant shows suggestions for the current query text; a denial shows
        // a toast instead.
        switch (requestCode) {
            case 5: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showSearchSuggestions(searchView.getQuery().toString());
                } else {
                    Toast.makeText(getContext(), R.string.suggestion_permission_denied, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    public void onPause() {
        // Clearing the subtitle keeps it from staying on the shared action bar after this screen
        // leaves.
        resumed = false;
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(actionBar != null) {
            actionBar.setSubtitle(null);
        }
        Runtime.getRuntime().gc();
        super.onPause();
        // Drops this fragment's menu. onResume turns it back on, which rebuilds the search view in
        // onCreateOptionsMenu.
        setHasOptionsMenu(false);
        if (null != searchView) {
            searchView.clearFocus();
        }
        hideSoftKeyboard();
    }

    @Override
    public void onDestroy() {
        if (mEventTagger != null){
            mEventTagger.onDestroy(System.currentTimeMillis());
        }
        operation = null;
        searchPresenter = null;
        Runtime.getRuntime().gc();
        super.onDestroy();
    }

    private void showSortPopup() {
        // Sorting is offered only when there are results to sort.
        if(!bottles.isEmpty()) {
            PopupMenu popup = new PopupMenu(getContext(), sortButton);
            MenuInflater inflate = popup.getMenuInflater();
            inflate.inflate(R.menu.wl_search_sort_popup, popup.getMenu());
            popup.show();

            // Checks the entry at the current sort position, so the menu's item order must match
            // the positions SearchPresenter returns.
            final int currentSorting = SearchPresenter.getCurrentSortingPosition(preference);
            popup.getMenu().getItem(currentSorting).setChecked(true);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Each entry maps to a sort key. Returning false leaves the click unconsumed.
                    switch(item.getItemId()) {
                        case R.id.sortRelevance: {
                            updateSorting("relevance");
                            break;
                        }
                        case R.id.sortRating: {
                            updateSorting("rating");
                            break;
                        }
                        case R.id.sortPriceLow: {
                            updateSorting("price_low");
                            break;
                        }
                        case R.id.sortPriceHigh: {
                            updateSorting("price_high");
                            break;
                        }
                        case R.id.sortName: {
                            updateSorting("name");
                            break;
                        }
                    }
                    return false;
                }
            });
        }
    }

    private void initFilteredSegments() {
        // A segment stored in Hawk under "FILTERED_SEGMENT" becomes both an active filter and the
        // static filter.
        Segment segment = Hawk.get("FILTERED_SEGMENT");
        if (segment != null) {
            addToFilteredSegments(segment);
            staticFilteredSegment = segment;
        }
        updateFilterIndicator();
    }

    private void setupSuggestionAdapter(){
        // Called from onViewCreated, where getView already returns the inflated layout.
        if (getView() != null) {
            listSearchSuggestions = (RecyclerView) getView().findViewById(R.id.listSearchSuggestions);
        }

        // DividerItemDecoration divides RecyclerView items with a line
        LinearLayoutManager llm1 = new LinearLayoutManager(getContext());
        // This first manager is used only to read its orientation for the divider. Both managers
        // use the default vertical orientation, so the lines match the list.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listSearchSuggestions.getContext(),
                llm1.getOrientation());

        LinearLayoutManager llm2 = new LinearLayoutManager(getContext());
        listSearchSuggestions.setLayoutManager(llm2);
        listSearchSuggestions.addItemDecoration(dividerItemDecoration);


        WLSearchSuggestionAdapter adapterSuggestion = new WLSearchSuggestionAdapter(
                suggestions,
                new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Double check not out of bounds
                if (position < suggestions.size() && position >= 0) {
                    // Runs the search, then shows the chosen text in the search view. Passing
                    // false keeps setQuery from submitting it a second time.
                    updateSearchResult(suggestions.get(position));
                    searchView.setQuery(suggestions.get(position), false);
                    suggestionAnimator.setDisplayedChild(0);
                }
            }
        });
        listSearchSuggestions.setAdapter(adapterSuggestion);

    }

    private void showFilterDialog() {
        // The dialog opens only after a response has filled filterSegments.
        if (!filterSegments.isEmpty()) {
            FragmentManager fm = getChildFragmentManager();
            filterDialog = WLSearchFilterDialog.newInstance();
            filterDialog.setSegments(filterSegments);
            filterDialog.setListener(new FilterListener() {
                @Override
                public void onSegmentSelected(Segment segment) {
                    showFilterValueDialog(filterDialog, segment);
                }

                @Override
                public void onReset() {
                    // Removes the user's filters while keeping the static one, then reloads.
                    clearFilteredSegments();
                    loadResult(preference);
                }
            });
            filterDialog.show(fm, "fragment_edit_name");
            // The reset button's visibility is set after show, using the value setupFilters last
            // computed.
            filterDialog.setResetVisible(showReset);
        }
    }

    private void showFilterValueDialog(final WLSearchFilterDialog filterDialog, final Segment segment) {
        FragmentManager fm = getChildFragmentManager();
        final WLSearchFilterValueDialog filterValueDialog = WLSearchFilterValueDialog.newInstance(segment.getDisplayName());
        filterValueDialog.setPreference(preference);
        filterValueDialog.setListener(new FilterValueListener() {
            @Override
            public void onSegmentValueSelected(Segment segment, SegmentValue segmentValue) {
                boolean refreshResult = true;
                // The value reported as null means "no value". With a selection present it removes
                // that filter. A null value with no selection, or picking the value already
                // selected, changes nothing and skips the reload. Any other value applies the
                // filter.
                if(segmentValue.getValue() == null && segment.getSelectedValue() != null) {
                    removeFromFilteredSegments(segment);
                    SearchPresenter.removeSegmentPreference(preference, segment);
                    filterDialog.clearSelection(segment);
                    currentFilteredSegment = null;
                    if (!filteredSegments.isEmpty()) {
                        // After a removal, the most recently added remaining filter becomes the
                        // current one.
                        currentFilteredSegment = filteredSegments.get(filteredSegments.size() - 1);
                    }
                } else if (Objects.equals(segmentValue.getName(), segment.getSelectedValue())
                        || segmentValue.getValue() == null) {
                    refreshResult = false;
                } else {
                    currentFilteredSegment = segment;
                    addToFilteredSegments(segment);
                    SearchPresenter.addSegmentPreference(preference, segment, segmentValue);
                    filterDialog.updateSelection(segment, segmentValue);
                }
                if(refreshResult) {
                    loadResult(preference);
                }
                // The value dialog closes in all three cases.
                filterValueDialog.dismiss();
            }
        });
        filterValueDialog.show(fm, "fragment_edit_name");
        // Values are added after show.
        filterValueDialog.addSegmentValues(segment);
    }

    private void addToFilteredSegments(Segment filterSegment) {
        // Removing by name first keeps one entry per segment name. Re-adding a segment moves it to
        // the end, where the removal branch looks for the latest filter.
        removeFromFilteredSegments(filterSegment);
        filteredSegments.add(filterSegment);
    }

    private void removeFromFilteredSegments(Segment filterSegment) {
        Segment existingSegment = null;
        for (Segment segment : filteredSegments) {
            // Entries match by segment name, not by object.
            if (segment.getName().equals(filterSegment.getName())) {
                existingSegment = segment;
                break;
            }
        }
        if (existingSegment != null) {
            filteredSegments.remove(existingSegment);
        }
    }

    /**
     * Every active filter is removed from the preference, then the static filter is put back into
     * both the list and the preference.
     */
    private void clearFilteredSegments() {
        for(Segment segment : filteredSegments) {
            SearchPresenter.removeSegmentPreference(preference, segment);
        }
        filteredSegments.clear();
        if (staticFilteredSegment != null) {
            filteredSegments.add(staticFilteredSegment);
            SearchPresenter.addSegmentPreference(preference, staticFilteredSegment.getName(), staticFilteredSegment.getSelectedValue());
        }
        currentFilteredSegment = null;
    }

    /**
     * Empties the list and marks the next response as a replacement. With a null preference it
     * only clears and updates the filter label, with no request and no progress view.
     */
    private void loadResult(SearchPreference preference) {
        clearResult = true;
        bottles.clear();
        updateFilterIndicator();
        if (preference != null) {
            showProgress();
            searchPresenter.searchWines(preference);
        }
    }

    private void updateFilterIndicator() {
        final int filterTotal = filteredSegments.size();
        // The count includes the static filter, so the button reads as active whenever one is set.
        filterButton.setText(filterTotal > 0 ? R.string.button_filter_active : R.string.button_filter);
    }

    private void loadMoreResult() {
        // A null nextUrl means the last page is loaded, so nothing happens. Otherwise the response
        // is appended.
        if (nextUrl != null) {
            clearResult = false;
            showProgress();
            searchPresenter.searchWines(nextUrl);
        }
    }

    private void updateSorting(String sortValue) {
        String currentSorting = SearchPresenter.getCurrentSorting(preference);
        // A request is sent only when the key changes. Choosing "rating" while already sorted by
        // rating does nothing.
        if(!currentSorting.equals(sortValue)) {
            SearchPresenter.addSortingPreference(preference, sortValue);
            loadResult(preference);
        }
    }

    private void showProgress() {
        // A new search or an empty list shows the full-screen progress child 1. A page load keeps
        // the list (child 0) visible.
        mainAnimator.setDisplayedChild((bottles.isEmpty() || clearResult) ? 1 : 0);
        if (filterDialog != null) {
            filterDialog.showProgress();
        }
    }

    private void hideProgress() {
        // After a response, child 0 shows the list and child 3 the no-result view.
        mainAnimator.setDisplayedChild(!bottles.isEmpty() ? 0 : 3);
        hideFilterProgress();
    }

    private void showRefresh() {
        // Child 2 holds the refresh button, which re-runs loadResult with the current preference.
        mainAnimator.setDisplayedChild(2);
        hideFilterProgress();
    }

    private void hideFilterProgress() {
        if (filterDialog != null) {
            filterDialog.hideProgress();
        }
    }

    private void updateSearchResult(String query){
        // Each text search increments a stored counter and is reported to analytics before the
        // query is applied.
        IxverixPref pref = new IxverixPref(context);
        pref.setTextSearchCount();
        ixverixAnalytics.onSearchByText(query);

        // This makes sure that if a suggestion is selected
        // it will not be shown after the results are displayed
        suggestionAnimator.setDisplayedChild(0);
        searchView.clearFocus();
        // An empty query clears the text part of the preference; this is what the focus listener
        // relies on.
        SearchPresenter.setQueryPreference(preference, query);
        loadResult(preference);
    }

    private void showSearchSuggestions(String query){
        // Empty text hides the suggestion list without reading suggestions.
        if (query.length() == 0) {
            suggestionAnimator.setDisplayedChild(0);
        } else {
            suggestions.clear();
            suggestions.addAll(getSuggestions(query));
            listSearchSuggestions.getAdapter().notifyDataSetChanged();
            // Child 1 shows the list when there are suggestions and child 0 hides it when there
            // are none. Each switch happens only if it is not already shown.
            if (suggestionAnimator.getDisplayedChild() != 1
                    &&
                    !suggestions.isEmpty()) {
                suggestionAnimator.setDisplayedChild(1);
            } else if (suggestionAnimator.getDisplayedChild() != 0
                    && suggestions.isEmpty()) {
                suggestionAnimator.setDisplayedChild(0);
            }
        }
    }

    private ArrayList<String> getSuggestions(String query) {
        ArrayList<String> bottleSuggestions = new ArrayList<>();
        bottleSuggestions.addAll(SearchFragment.getSuggestions(getContext(), query));
        return bottleSuggestions;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.wl_search_result, menu);
        MenuItem actionMenuItem = menu.findItem(R.id.action_search);
        searchView = (android.support.v7.widget.SearchView) actionMenuItem.getActionView();
        // A very large max width lets the search view stretch across the toolbar.
        searchView.setMaxWidth(10000);
        // Refills the box with the preference's query each time the menu is rebuilt.
        if(preference != null) {
            searchView.setQuery(preference.getQuery(), false);
        }
        searchView.clearFocus();
        searchView.setQueryHint(getResources().getString(R.string.search_query_hint));
        searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                updateSearchResult(query);
                // Returning false leaves the search view's own default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                showSearchSuggestions(newText);
                return false;
            }
        });
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Utils.log("Search focused: "+hasFocus+" "+searchView.getQuery().toString());
                //update results if no text is in search view
                if (!hasFocus && searchView.getQuery().toString().equals("") && preference != null
                        && preference.getQuery() != null && !preference.getQuery().equals("")) {
                    updateSearchResult("");
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home: {
                getActivity().onBackPressed();
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onFailure(String message) {
        // Any failure switches to the refresh view.
        showRefresh();
    }

    @Override
    public void onResponse(ResponseSearchWines response) {
        this.response = response;
        // For a new search the list is replaced; for a page load the new bottles are appended.
        if(clearResult) {
            bottles.clear();
        }
        // Total count and next page link decide whether the load-more footer stays enabled.
        totalResult = response.getMeta().getTotalResult();
        nextUrl = response.getLinks().getNext();

        bottles.addAll(response.getBottles());

        if(clearResult) {
            listSearchResult.getAdapter().notifyDataSetChanged();
        } else {
            // Appending a page keeps earlier cards in place. Example: 20 bottles before and 10 new
            // gives size 30, so the range starts at 30 - 10 = 20 and covers 10 items.
            listSearchResult.getAdapter().notifyItemRangeInserted(bottles.size() - response.getBottles().size(), response.getBottles().size());
        }

        // Title and subtitle are refreshed before the footer, the filters and the price fetch, and
        // the progress view is hidden only after the list holds the new bottles.
        refreshToolbar(response);
        setFooterEnabled((bottles.size() < totalResult) && (nextUrl != null));
        setupFilters(response);
        // Prices are requested only for this page's bottles.
        fetchPrice(response.getBottles());
        hideProgress();
        // Only a new search jumps back to the first card; appended pages keep the scroll position.
        if(clearResult) {
            listSearchResult.scrollToPosition(0);
        }
    }

    private void refreshToolbar(ResponseSearchWines response) {
        // Runs only while the fragment is attached and visible.
        if (getActivity() != null && isVisible()) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // Title order: text query, then the current filter's value, then the first active
                // filter's value, else empty. For example, no query, no current filter and
                // filteredSegments holding a region set to "Napa" gives the title "Napa".
                String query = preference.getQuery();
                int filterTotal = 0;
                if (!filteredSegments.isEmpty()) {
                    filterTotal = filteredSegments.size();
                }
                if (query == null && currentFilteredSegment != null) {
                    query = currentFilteredSegment.getSelectedValue();
                }
                if (query == null) {
                    query = "";
                }
                if (query.isEmpty() && !filteredSegments.isEmpty()) {
                    query = filteredSegments.get(0).getSelectedValue();
                }
                actionBar.setTitle(query);
                // Cached so onResume can restore the title.
                currentTitle = actionBar.getTitle() != null ? actionBar.getTitle().toString() : null;
                if (resumed) {
                    if (!bottles.isEmpty()) {
                        if (response != null) {
                            // The subtitle shows loaded versus total count, for example 20 of 55.
                            actionBar.setSubtitle(MessageFormat.format(getString(R.string.message_search_total), bottles.size(), response.getMeta().getTotalResult()));
                        }
                        if (searchView != null) {
                            // With results, the search view collapses and its text is cleared.
                            searchView.setQuery("", false);
                            searchView.setIconified(true);
                        }
                    } else {
                        actionBar.setSubtitle(currentSubtitle);
                        // With no results, the search view is reopened with the query so the user
                        // can edit it. A null or empty preference query leaves it closed.
                        if (searchView != null && preference.getQuery() != null && !preference.getQuery().isEmpty()) {
                            searchView.setIconified(false);
                            searchView.setQuery(query, false);
                        }
                        noResultText.setText(MessageFormat.format(
                                getString((filterTotal == 0 ? R.string.message_search_no_results : R.string.message_search_no_results_with_filter)), query));
                    }
                    // The hint names the static filter's value when one exists, otherwise the
                    // query.
                    String placeholderContext = query;
                    if (staticFilteredSegment != null) {
                        placeholderContext = staticFilteredSegment.getSelectedValue();
                    }
                    if (filterTotal > 0) {
                        if (searchView != null) {
                            searchView.setQueryHint(MessageFormat.format(getString(R.string.message_search_hint_with_filter), placeholderContext, filterTotal));
                        }
                    }
                    // Cached for onResume; an absent subtitle is stored as empty text.
                    currentSubtitle = actionBar.getSubtitle() != null ? actionBar.getSubtitle().toString() : "";
                }
            }
        }
    }

    private void setupFilters(ResponseSearchWines response) {
        // The dialog list starts with the active filters, then adds response segments that are not
        // already filtered.
        filterSegments.clear();
        filterSegments.addAll(filteredSegments);
        for(Segment segment : response.getSegments()) {
            boolean found = false;
            for(Segment filteredSegment : filteredSegments) {
                if(!filteredSegment.getName().equals(segment.getName())) {
                    continue;
                }
                found = true;
                // An active filter gets fresh values from the response, except the one just
                // changed, which keeps its earlier values.
                if(currentFilteredSegment == null || !currentFilteredSegment.getName().equals(filteredSegment.getName())) {
                    filteredSegment.setValues(segment.getValues());
                    break;
                }
            }
            if(!found) {
                if (staticFilteredSegment != null) {
                    String segmentName = segment.getName();
                    int segmentValueTotal = segment.getValues().size();
                    // With a static filter set, a category segment with fewer than two values is
                    // left out.
                    if (segmentName.equals("category") && segmentValueTotal < 2) {
                        continue;
                    }
                }
                filterSegments.add(segment);
            }
        }

        // The static segment is removed from the dialog list unless it would be the only entry.
        if(staticFilteredSegment != null && filterSegments.size() > 1) {
            filterSegments.remove(staticFilteredSegment);
        }

        for(Segment segment : filterSegments) {
            // Icons are assigned only to segments without one (0). For example, "style" at index 5
            // gets icon_wine_bottle. A name not in SEGMENT_NAMES keeps 0.
            if(segment.getImageResId() == 0) {
                int index = 0;
                for(String name : SEGMENT_NAMES) {
                    if(name.equals(segment.getName())) {
                        segment.setImageResId(SEGMENT_IMAGES[index]);
                        break;
                    }
                    index++;
                }
            }
        }

        if(filterDialog != null) {
            filterDialog.setSegments(filterSegments);
            showReset = false;
            // The static filter is not counted. For example, a static filter plus one user filter
            // gives 2 - 1 = 1, which shows the reset button.
            final int filteredTotal = filteredSegments.size() + (staticFilteredSegment != null ? -1 : 0);
            if (filteredTotal > 0) {
                showReset = true;
            }
            filterDialog.setResetVisible(showReset);
        }
    }

    private void setFooterEnabled(boolean enabled) {
        // The footer is reset before the new enabled state is applied.
        adapter.resetFooter();
        adapter.setFooterEnabled(enabled);
    }

    @Override
    public void setSegments(List<Segment> categories) {
        /* no-op */
    }

    private void fetchPrice(List<Bottle> bottles) {
        String stateCode = IxverixAccount.getInstance(getContext()).currentStateCode();
        // The price operation is kept in a field so onDestroy can release it; it uses the
        // account's current state code.
        operation = PricePresenter.getOperationWithBottles(getContext(), stateCode, (ArrayList<Bottle>) bottles, this);
        operation.getWinePrices(bottles);
    }


    @Override
    public void priceFetchFinished() {
        if (adapter != null) {
            // The whole list is redrawn once all prices are in.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void priceFetchFailed() {
        /* no-op */
    }

    @Override
    public void priceFetchUpdated(Bottle bottle) {
        // indexOf finds the bottle by equals. A redraw happens only when the bottle is in the list
        // and now has a non-blank display price.
        int position = bottles.indexOf(bottle);
        if (position >= 0 && adapter != null && !StringUtils.isBlank(bottles.get(position).getDisplayPrice())) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the toolbar is restored, so later responses can update the subtitle again.
        resumed = true;
        setHasOptionsMenu(true);
        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if(actionBar == null) {
                // Without an action bar, the method returns here, which also skips the suggestion
                // file check below.
                return;
            }
            actionBar.setTitle(currentTitle);
            actionBar.setSubtitle(currentSubtitle);
        }

        // Check if suggestion words file already exists
        if (!Utils.getSuggestionWordsFile(getContext()).exists()) {
            try {
                Utils.writeFilesFromAssetsToIxverixStorage(getContext());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes one segment the only active filter, the current one and the static one, so a reset
     * returns to it.
     */
    public void setFilteredSegment(Segment segment) {
        filteredSegments.clear();
        filteredSegments.add(segment);
        currentFilteredSegment = segment;
        staticFilteredSegment = segment;
    }

    /**
     * Only the query and segments of the given preference are set on a new SearchPreference; other
     * settings of the given one are not carried over here.
     */
    public void setPreference(SearchPreference preference) {
        this.preference = new SearchPreference(null);
        this.preference.setQuery(preference.getQuery());
        this.preference.setSegments(preference.getSegments());
    }

}
