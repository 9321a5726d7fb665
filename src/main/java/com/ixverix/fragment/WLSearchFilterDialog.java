/*
 * Full-screen dialog listing search filter segments; tapping a segment passes it to the
 * FilterListener and disables the list until the dialog resumes. The caller supplies segments and
 * listener through setSegments and setListener, and reports choices back through updateSelection
 * and clearSelection, which change the Segment and redraw the list. The reset item's visibility is
 * kept in showReset so it can be set before the toolbar exists and is applied in onCreateView.
 * showProgress and hideProgress switch the ViewAnimator and need the view to exist.
 */
package com.ixverix.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ViewAnimator;

import com.ixverix.adapter.WLSearchSegmentAdapter;
import com.ixverix.interfaces.FilterListener;
import com.ixverix.interfaces.OnItemClickListener;
import com.ixverix.services.response.Segment;
import com.ixverix.services.response.SegmentValue;
import com.ixverix.tnb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment interface of search filter.
 * This fragment is presented by {@link DialogFragment}
 */
public class WLSearchFilterDialog extends DialogFragment implements Toolbar.OnMenuItemClickListener {

    /**
     * Remembered so a setResetVisible call made before onCreateView still takes effect when the
     * menu is inflated.
     */
    private boolean showReset;
    private MenuItem resetItem;
    private ViewAnimator mainAnimator;
    private RecyclerView listMain;
    private FilterListener listener;
    private WLSearchSegmentAdapter<Segment> segmentAdapter;
    /**
     * The same list instance is given to the adapter, so setSegments only needs to refill it and
     * notify.
     */
    private final List<Segment> segments = new ArrayList<>();

    public static WLSearchFilterDialog newInstance() {
        WLSearchFilterDialog frag = new WLSearchFilterDialog();
        Bundle args = new Bundle();
        args.putString("title", "Filter");
        frag.setArguments(args);
        return frag;
    }

    //apply dialog window animation
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applies the animation style to the dialog window once the dialog and activity exist.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        if (params != null) {
            params.windowAnimations = R.style.DialogAnimation;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setStyle must run before super.onCreateDialog so the frameless style and theme apply to
        // the dialog it builds.
        setStyle(STYLE_NO_FRAME, R.style.WhiteLabelTheme);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_wl_search_filter, null);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        listMain = (RecyclerView) view.findViewById(R.id.listMain);
        mainAnimator = (ViewAnimator) view.findViewById(R.id.animatorMain);

        toolbar.setTitle("Filter");
        toolbar.setNavigationIcon(com.facebook.R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        toolbar.setOnMenuItemClickListener(this);
        toolbar.inflateMenu(R.menu.wl_filter);
        resetItem = toolbar.getMenu().findItem(R.id.action_reset);
        // Applies any visibility set earlier through setResetVisible.
        setResetVisible(showReset);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupAdapter();
    }

    /**
     * Setup filter segment adapter and layout.
     */
    private void setupAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listMain.setLayoutManager(layoutManager);

        // Dividers follow the layout manager's orientation.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listMain.getContext(), layoutManager.getOrientation());
        listMain.addItemDecoration(dividerItemDecoration);

        segmentAdapter = new WLSearchSegmentAdapter<>(segments, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Segment selectedSegment = segments.get(position);
                if (listener != null) {
                    // With no listener set, the tap is ignored but the list is still disabled.
                    listener.onSegmentSelected(selectedSegment);
                }

                // Disables the list after a selection; onResume enables it again.
                listMain.setEnabled(false);
            }
        });

        listMain.setAdapter(segmentAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        listMain.setEnabled(true);
    }

    public void setSegments(List<Segment> filterSegments) {
        // Copies the caller's list; before the view exists only the copy is made, and the adapter
        // built later reads it.
        segments.clear();
        segments.addAll(filterSegments);

        if (segmentAdapter != null) {
            segmentAdapter.notifyDataSetChanged();
        }
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    public void updateSelection(Segment segment, SegmentValue segmentValue) {
        // Stores the value's name on the segment itself; listMain must already exist, so this
        // needs the view to be created.
        segment.setSelectedValue(segmentValue.getName());
        listMain.getAdapter().notifyDataSetChanged();
    }

    public void clearSelection(Segment segment) {
        segment.setSelectedValue(null);
        listMain.getAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_reset:
                setResetVisible(false);
                // Hides the reset item first, then calls the listener, which must have been set.
                listener.onReset();
                break;
            default:
                break;
        }

        return false;
    }

    public void showProgress() {
        mainAnimator.setDisplayedChild(1);
    }

    public void hideProgress() {
        // Child 0 is the segment list, 1 the progress view set by showProgress and 3 is shown when
        // there are no segments.
        mainAnimator.setDisplayedChild(segments.isEmpty() ? 3 : 0);
    }

    public void setResetVisible(boolean visible) {
        this.showReset = visible;
        if (resetItem != null) {
            resetItem.setVisible(visible);
        }
    }
}
