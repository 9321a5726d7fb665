/*
 * Shows the filter links as a single horizontal row of category tiles. Each link becomes a
 * SegmentValue named after the link, with the link's category as its value and an image found by
 * name in AppConstants. Tapping a tile builds a preference from the fragment's key and that value
 * and opens the style filter dialog. Choosing a value there opens the search results. The
 * showingStylePage flag lets only one dialog open at a time and is cleared in onResume.
 */
package com.ixverix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixverix.activity.WLMainActivity;
import com.ixverix.adapter.WLSearchCategoryAdapter;
import com.ixverix.event.AddFragmentEvent;
import com.ixverix.interfaces.FilterValueListener;
import com.ixverix.interfaces.OnItemClickListener;
import com.ixverix.presenter.SearchPresenter;
import com.ixverix.services.object.FilterLink;
import com.ixverix.services.object.SearchPreference;
import com.ixverix.services.response.Segment;
import com.ixverix.services.response.SegmentValue;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.WLDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class WLDiscoverFilterFragment extends Fragment {

    /**
     * Filled by setFilters before the view is created and read only in onViewCreated.
     */
    private List<FilterLink> filters = new ArrayList<>();
    /**
     * Final because the adapter is built on this list; a tap position indexes into it.
     */
    private final List<SegmentValue> segmentValues = new ArrayList<>();
    private String key;

    // style page
    private SearchPreference preference;
    private boolean showingStylePage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_wl_discover_row_search_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView listSearchFilter = (RecyclerView) view.findViewById(R.id.listDiscoverSearchFilter);
        // One span in horizontal orientation gives a single row that scrolls sideways.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.HORIZONTAL, false);
        listSearchFilter.setLayoutManager(gridLayoutManager);
        WLDividerItemDecoration itemDecoration = new WLDividerItemDecoration(getActivity(), null);
        listSearchFilter.addItemDecoration(itemDecoration);
        // Cleared so that a recreated view does not append a second copy of every tile.
        segmentValues.clear();
        for (FilterLink filterLink : filters) {
            SegmentValue segmentValue = new SegmentValue(filterLink.getName());
            segmentValue.setValue(filterLink.getFilters().getCategory());
            segmentValues.add(segmentValue);
        }

        for (SegmentValue value : segmentValues) {
            if (value.getImageResId() == 0) {
                // SEARCH_SEGMENT_NAMES and SEARCH_SEGMENT_IMAGES are parallel arrays. A name
                // matched at index 2 takes the image at index 2. With no match, the image id stays
                // 0.
                int i = 0;
                for (String name : AppConstants.SEARCH_SEGMENT_NAMES) {
                    if (name.equals(value.getName())) {
                        value.setImageResId(AppConstants.SEARCH_SEGMENT_IMAGES[i]);
                        break;
                    }
                    i++;
                }
            }
        }

        WLSearchCategoryAdapter adapter = new WLSearchCategoryAdapter(segmentValues, R.layout.wl_row_discover_search_filter,
            new OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    Segment segment = new Segment();
                    // The segment takes its name from the key given to setFilters, and the tapped
                    // value comes from the same list the adapter shows.
                    segment.setName(key);
                    showStylePage(segment, segmentValues.get(position));
                }
            });
        listSearchFilter.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag on resume lets a tile open the dialog again after the user comes back
        // to this screen.
        showingStylePage = false;
    }

    private void showStylePage(Segment segment, SegmentValue segmentValue) {
        // Repeated taps before the dialog is shown open only one dialog.
        if (!showingStylePage) {
            showingStylePage = true;
            // Each tap starts a new preference, so no choice from an earlier tap carries over.
            preference = new SearchPreference("");
            SearchPresenter.addSegmentPreference(preference, segment, segmentValue);
            WLSearchFilterValueDialog frag = WLSearchFilterValueDialog.newInstance(getString(R.string.title_style));
            frag.setPreference(preference);
            frag.setFromSearchFragment();
            frag.setListener(new FilterValueListener() {
                @Override
                public void onSegmentValueSelected(Segment preferenceSegment, SegmentValue value) {
                    // Clears the segments first, so the preference holds only the value just
                    // chosen.
                    preference.getSegments().clear();
                    SearchPresenter.addSegmentPreference(preference, preferenceSegment, value);
                    preferenceSegment.setSelectedValue(value.getValue());
                    showResultPage(preferenceSegment);
                }
            });

            if ((getActivity() != null && isAdded())) {
                ((WLMainActivity) getActivity()).addFragment(frag);
            }
        }
    }

    private void showResultPage(Segment segment) {
        WLSearchResultFragment fragment = new WLSearchResultFragment();
        fragment.setPreference(preference);
        fragment.setFilteredSegment(segment);
        // When detached from an activity, the results page is sent as an AddFragmentEvent on the
        // event bus for another component to add.
        if (getActivity() != null) {
            ((WLMainActivity) getActivity()).addFragment(fragment);
        } else {
            EventBus.getDefault().post(new AddFragmentEvent(fragment));
        }
    }

    /**
     * Must be called before the view is created. The caller's list is copied, not held.
     */
    public void setFilters(List<FilterLink> filters, String key) {
        this.filters.clear();
        this.filters = new ArrayList<>(filters);
        this.key = key;
    }
}
