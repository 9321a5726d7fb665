/*
 * Hosts the "Me" screen: a pager of WLMeListFragment tabs, one for each entry in ME_LIST_TAGS,
 * under a swipe-to-refresh container. The tabs themselves are the activity's tab layout. The child
 * fragments are created once in onCreate and kept across configuration changes by
 * setRetainInstance. The view pager is wired up in onActivityCreated. Each resume, pull to
 * refresh, or store-change event on the EventBus asks the first two child lists to refresh. The
 * fragment is registered on the EventBus in onCreate and unregistered in onDestroy, so it receives
 * store changes for its whole lifetime.
 */
package com.ixverix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixverix.activity.WLMainActivity;
import com.ixverix.components.MeViewPagerAdapter;
import com.ixverix.event.ChangeStoreEvent;
import com.ixverix.tnb.R;
import com.ixverix.utilities.Utils;
import com.ixverix.views.WLCalligraphyDefaultTabLayout;
import com.ixverix.views.WLNoSwipeViewPager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class WLMeFragment extends BaseAuthFragment {

    private WLMainActivity mActivity;

    private MeViewPagerAdapter viewPagerAdapter;

    private WLNoSwipeViewPager viewPager;

    /**
     * Filled in ME_LIST_TAGS order; refresh reads indexes 0 and 1, so it needs at least two tags.
     */
    public List<WLMeListFragment> wlMeFragmentsList = new ArrayList<>(2);

    private SwipeRefreshLayout swipeContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);
        mActivity = getMainActivity();

        for (int position = 0; position < WLMeListFragment.ME_LIST_TAGS.length; position++) {
            WLMeListFragment fragmentItem = WLMeListFragment.newInstance(getContext(), WLMeListFragment.ME_LIST_TAGS[position]);
            wlMeFragmentsList.add(fragmentItem);

        }

        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Empties the container before inflating so that no views are left stacked there.
        if (container != null)
            container.removeAllViews();
        View mView = inflater.inflate(R.layout.f_wl_me, container, false);

        viewPager = (WLNoSwipeViewPager) mView.findViewById(R.id.viewpager);
        swipeContainer = (SwipeRefreshLayout) mView.findViewById(R.id.meSwipeContainer);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getMainActivity();

        setupViewPager(viewPager);

        // A pull refreshes only when the device has internet; otherwise the spinner is stopped at
        // once.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (Utils.checkInternet(getContext()))
                    refresh();
                else
                    stopRefreshing();
            }
        });
        swipeContainer.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.colorAccent));
        //force refresh
        swipeContainer.setRefreshing(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume sets the activity's toolbar title, tab bar and header for this screen, then
        // reloads the lists.
        hideProgress();
        mActivity.setBagCountIcon();
        Toolbar toolbar = mActivity.getToolbar();
        toolbar.setTitle(getString(R.string.me));
        mActivity.showTabLayout();
        mActivity.showMeHeader();

        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner and hides the shared header and tabs so they do not stay on other
        // screens.
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(false);
            swipeContainer.destroyDrawingCache();
            swipeContainer.clearAnimation();
        }

        if (getActivity() != null) {
            ((WLMainActivity) getActivity()).hideMeHeader();
            ((WLMainActivity) getActivity()).hideTabLayout();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu so no options items show while this screen is active.
        menu.clear();
    }

    @Override
    public void onDestroyView() {
        if (getActivity() != null) {
            ((WLMainActivity) getActivity()).hideMeHeader();
            ((WLMainActivity) getActivity()).hideTabLayout();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void setupViewPager(ViewPager viewPager) {

        // The adapter is built only the first time; later calls reuse the adapter in the retained
        // field. Tab titles are the tags with underscores turned into spaces, so "my_wines"
        // becomes "my wines".
        if (viewPager.getAdapter() == null) {
            viewPagerAdapter = new MeViewPagerAdapter(getChildFragmentManager());
            for (int pos = 0; pos < WLMeListFragment.ME_LIST_TAGS.length; pos++) {
                String fragmentTitle = WLMeListFragment.ME_LIST_TAGS[pos].replaceAll("_", " ");
                viewPagerAdapter.addFragment(wlMeFragmentsList.get(pos), fragmentTitle);
            }
        }

        WLCalligraphyDefaultTabLayout tabLayout = mActivity.getTabLayout();
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(viewPagerAdapter);
    }

    public void setRefreshEnabled() {
        swipeContainer.setEnabled(true);
    }

    private void refresh() {
        // Asks each of the first two lists to reload, passing this fragment.
        wlMeFragmentsList.get(0).refresh(this);
        wlMeFragmentsList.get(1).refresh(this);
    }

    private WLMainActivity getMainActivity() {
        return (WLMainActivity) getActivity();
    }

    public void stopRefreshing() {
        swipeContainer.setRefreshing(false);
    }

    @Subscribe
    public void onStoreChanged(ChangeStoreEvent event) {
        showProgress(getString(R.string.loading));
        refresh();
    }
}
