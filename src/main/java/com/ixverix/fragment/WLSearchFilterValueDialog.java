/*
 * Shows the values of one search segment in a list and reports the tapped value, with its segment,
 * to a FilterValueListener, either as a dialog or embedded. Values are supplied up front through
 * addSegmentValues, or, when the list is still empty once the view exists, fetched by
 * SearchPresenter, which answers through setSegments or onFailure. A ViewAnimator switches between
 * the list, progress, an error state and a no-values state depending on whether segmentValues is
 * empty. setPreference and setFromSearchFragment must be called before the view is created for the
 * server query and the "No Filter" handling to use them.
 */
package com.ixverix.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import com.ixverix.adapter.WLSearchFilterValueAdapter;
import com.ixverix.interfaces.FilterValueListener;
import com.ixverix.interfaces.OnItemClickListener;
import com.ixverix.presenter.SearchPresenter;
import com.ixverix.services.object.SearchPreference;
import com.ixverix.services.response.ResponseSearchWines;
import com.ixverix.services.response.Segment;
import com.ixverix.services.response.SegmentValue;
import com.ixverix.tnb.R;
import com.ixverix.utilities.Utils;
import com.ixverix.views.SearchView;

import java.util.ArrayList;
import java.util.List;

/**
 * This dialog displays each Filter Values for the specific segment
 */
public class WLSearchFilterValueDialog extends DialogFragment implements SearchView {

    /**
     * The adapter holds this same list, so it is only changed in place (clear, addAll, add,
     * remove) and every change needs notifyDataSetChanged to show.
     */
    private final List<SegmentValue> segmentValues = new ArrayList<>();

    private SearchPreference preference;
    private SearchPresenter searchPresenter;
    private WLSearchFilterValueAdapter<SegmentValue> adapter;
    private RecyclerView listMain;
    private FilterValueListener listener;
    private Segment segment;
    private Toolbar toolbar;
    private ViewAnimator mainAnimator;
    /**
     * Only ever set to true; decides whether a leading "No Filter" entry is added or removed.
     */
    private boolean fromSearchFragment;

    public static WLSearchFilterValueDialog newInstance(String title) {
        WLSearchFilterValueDialog frag = new WLSearchFilterValueDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both checks matter because getDialog() is null when the fragment is shown embedded
        // rather than as a dialog.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setStyle runs before super.onCreateDialog so the theme applies to the dialog being
        // built.
        setStyle(STYLE_NO_TITLE, R.style.WhiteLabelTheme);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_wl_search_filter, null);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        listMain = (RecyclerView) view.findViewById(R.id.listMain);
        mainAnimator = (ViewAnimator) view.findViewById(R.id.animatorMain);

        // Refresh reruns loadSegmentValues: with values present it only adjusts the "No Filter"
        // entry, otherwise it queries the server again.
        View refreshButton = view.findViewById(R.id.buttonRefresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSegmentValues();
            }
        });

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If this fragment is used as a dialog
                if (getDialog() != null)
                    dismiss();
                else if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchPresenter = new SearchPresenter(getContext(), this);

        setupAdapter();
        loadSegmentValues();
    }

    @Override
    public void onResume() {
        super.onResume();

        String title;
        // Falls back to the title_style string when no segment has been supplied yet.
        if (segment != null)
            //noinspection ConstantConditions
            title = segment.getDisplayName();
        else
            title = getString(R.string.title_style);

        // The toolbar is only kept in dialog mode; embedded, the title goes to the host activity's
        // action bar instead.
        if (getShowsDialog()) {
            toolbar.setTitle(title);
        } else {
            toolbar.setVisibility(View.GONE);
        }

        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }

        // Undoes the disabling done on an item click, so the list accepts a new selection each
        // time the fragment resumes.
        listMain.setEnabled(true);
    }

    /**
     * Only index 0 is checked. Example: [Red, White] outside the search fragment becomes [No
     * Filter, Red, White]; from the search fragment, [No Filter, Red] becomes [Red].
     */
    private void loadSegmentValues() {
        if (segmentValues.size() > 0) {
            String noFilterText = getString(R.string.label_no_filter);

            // If the first item is not "No Filter" and this is not opened from the search fragment, add it
            boolean hasFilter = segmentValues.get(0).getName().equals(noFilterText);
            if (!hasFilter && !fromSearchFragment) {
                // The "No Filter" entry has only its name set, which is also how it is recognised
                // on the next call.
                SegmentValue segmentValue = new SegmentValue();
                segmentValue.setName(noFilterText);

                segmentValues.add(0, segmentValue);
            } else if (hasFilter && fromSearchFragment) {
                // When opened from the search fragment the "No Filter"
                // entry is not shown, so remove it
                segmentValues.remove(0);
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            // Show progress
            showProgress();

            // Load from server
            searchPresenter.getSegments(preference);
        }
    }

    private void showProgress() {
        // Child 1 (progress) shows only while nothing is loaded; otherwise the list (child 0)
        // stays visible during a refetch.
        mainAnimator.setDisplayedChild(segmentValues.size() == 0 ? 1 : 0);
    }

    private void hideProgress() {
        // Child 2 shows when nothing is loaded, for example after onFailure on a first load.
        mainAnimator.setDisplayedChild(segmentValues.size() == 0 ? 2 : 0);
    }

    private void setupAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listMain.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(listMain.getContext(), layoutManager.getOrientation());
        listMain.addItemDecoration(dividerItemDecoration);
        adapter = new WLSearchFilterValueAdapter<>(segmentValues, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (listener != null) {
                    // position indexes segmentValues directly, so position 0 is the "No Filter"
                    // entry when one was inserted.
                    listener.onSegmentValueSelected(segment, segmentValues.get(position));
                }

                // Temporarily disables the view after 1 click
                listMain.setEnabled(false);
            }
        });
        listMain.setAdapter(adapter);
    }

    public void setListener(FilterValueListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(ResponseSearchWines response) {
        // NO-OP
    }

    @Override
    public void setSegments(List<Segment> segments) {
        if (segments == null || segments.isEmpty()) {
            // No filter values found
            mainAnimator.setDisplayedChild(segmentValues.size() == 0 ? 3 : 0);
        } else {
            // Use the first segment returned
            segment = segments.get(0);

            // Clear the current values first
            segmentValues.clear();
            // Server results replace the list as is; loadSegmentValues is not called here, so no
            // "No Filter" entry is added until the next refresh.
            segmentValues.addAll(segment.getValues());
            adapter.notifyDataSetChanged();

            hideProgress();
        }
    }

    @Override
    public void onFailure(String message) {
        hideProgress();

        // The third argument is passed as an empty string.
        Utils.displayErrorMessage(getContext(), message, "");
    }

    public void addSegmentValues(Segment segment) {
        this.segment = segment;
        // No adapter notification here; values set before the view exists are shown by
        // setupAdapter and loadSegmentValues in onViewCreated.
        segmentValues.clear();

        if (segment.getValues() != null)
            segmentValues.addAll(segment.getValues());
        if (toolbar != null)
            toolbar.setTitle(segment.getDisplayName());
    }

    public void setPreference(SearchPreference preference) {
        // Passed unchanged to SearchPresenter.getSegments whenever the list is empty and needs
        // loading.
        this.preference = preference;
    }

    public void setFromSearchFragment() {
        this.fromSearchFragment = true;
    }
}
