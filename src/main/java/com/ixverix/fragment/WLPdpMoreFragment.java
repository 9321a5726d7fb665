/*
 * Shows a full-screen list of either expert reviews or community notes for one bottle, chosen by
 * the "More" string argument. onCreate reads the mode and the serialized Bottle from the
 * arguments, and onCreateView builds the fragment's own toolbar with back navigation, sets a title
 * for the mode and fills the RecyclerView through loadList. While resumed it hides the host
 * activity's toolbar and moves its own toolbar below the status bar, then shows the host toolbar
 * again in onDestroyView. The host must be a WLMainActivity, because onCreate casts it without a
 * check.
 */
package com.ixverix.fragment;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.adapter.WLPdpNoteAdapter;
import com.ixverix.adapter.WLPdpReviewAdapter;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.ReviewBean;
import com.ixverix.bean.UserReview;
import com.ixverix.tnb.R;

import java.util.List;

public class WLPdpMoreFragment extends BaseFragment {

    private WLMainActivity mActivity;
    /**
     * Default bottle used only when the fragment has no arguments; otherwise it is replaced by the
     * "bottle" argument.
     */
    private Bottle bottle = new Bottle();
    private RecyclerView listMore;
    /**
     * Index 0 selects expert reviews and index 1 selects community notes; getTitle and loadList
     * compare these ignoring case.
     */
    private static final String[] MORE_LIST = new String[]{"review", "note"};
    /**
     * Set only from the "More" argument in onCreate and never changed, so one instance always
     * lists the same kind; getTitle and loadList call methods on it, so the argument must be
     * supplied.
     */
    private String whatToList;
    private Toolbar toolbar;

    public WLPdpMoreFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (WLMainActivity) getActivity();
        mActivity.getApplicationContext();
        Bundle args = getArguments();
        if (args != null) {
            whatToList = args.getString("More");
            bottle = (Bottle) args.getSerializable("bottle");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            // Clears any views still held by the container before this fragment's layout is
            // inflated for it.
            container.removeAllViewsInLayout();
        }
        View view = inflater.inflate(R.layout.f_wl_pdp_review_note_more, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(com.facebook.R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Runs after onCreate has read whatToList, which getTitle needs.
        toolbar.setTitle(getTitle());

        listMore = (RecyclerView) view.findViewById(R.id.listMore);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setAutoMeasureEnabled(true);
        listMore.setLayoutManager(layoutManager);
        loadList();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && getActivity() instanceof WLMainActivity) {
            ((WLMainActivity) getActivity()).hideToolbar();
            // The cast requires the toolbar to sit inside an AppBarLayout; the top margin equal to
            // the status bar height keeps it from being drawn under the status bar.
            AppBarLayout.LayoutParams param = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            param.setMargins(0, ((WLMainActivity) getActivity()).getStatusBarHeight(), 0, 0);
        }
    }

    private String getTitle() {
        int stringID;
        // For example "Review" matches MORE_LIST[0] and gives the expert reviews title; a value
        // matching neither entry falls back to the generic more string.
        if (whatToList.equalsIgnoreCase(MORE_LIST[0])) {
            stringID = R.string.expert_reviews_toolbar;
        } else if (whatToList.equalsIgnoreCase(MORE_LIST[1])) {
            stringID = R.string.community_notes_toolbar;
        } else {
            stringID = R.string.more;
        }

        return getString(stringID);
    }

    private void loadList() {
        listMore.invalidate();
        // A mode matching neither entry loads nothing, so the list stays empty.
        if (whatToList.equalsIgnoreCase(MORE_LIST[0])) {
            loadExpertReview(bottle.getFilteredExpertReview());
        } else if (whatToList.equalsIgnoreCase(MORE_LIST[1])) {
            loadCommunityNotes(bottle.getUserReviewList());
        }
    }

    private void loadExpertReview(List<ReviewBean> reviewList) {
        // Returning here leaves listMore with no adapter, so an empty or null list shows a blank
        // screen.
        if (reviewList == null || reviewList.isEmpty()) {
            return;
        }

        // The cast holds because an instance only ever loads one kind; a recreated view has a new
        // RecyclerView with no adapter, so a new one is built.
        WLPdpReviewAdapter adapter = (WLPdpReviewAdapter) listMore.getAdapter();
        if (adapter == null) {
            adapter = new WLPdpReviewAdapter(reviewList);
            listMore.setAdapter(adapter);
        }

        adapter.notifyDataSetChanged();
    }

    private void loadCommunityNotes(List<UserReview> userReviewList) {
        if (userReviewList == null || userReviewList.isEmpty()) {
            return;
        }

        WLPdpNoteAdapter adapter = (WLPdpNoteAdapter) listMore.getAdapter();
        if (adapter == null) {
            // The Glide request manager is bound to this fragment so note images follow its
            // lifecycle.
            adapter = new WLPdpNoteAdapter(Glide.with(this), userReviewList);
            listMore.setAdapter(adapter);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clears the options-menu flag each time the menu is prepared.
        setHasOptionsMenu(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Restores the host toolbar hidden in onResume, before the view is torn down.
        if (getActivity() != null && getActivity() instanceof WLMainActivity) {
            ((WLMainActivity) getActivity()).showToolbar();
        }
        super.onDestroyView();
    }
}
