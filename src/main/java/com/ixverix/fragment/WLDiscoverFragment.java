/*
 * Builds a pull-to-refresh discover screen out of child fragments that a DiscoverPresenter derives
 * from a fetched DiscoverPage. loadData either asks the presenter for a page or re-adds the cached
 * discoverFragments list. onResponse hands that list and the page to the presenter, and
 * addDiscoverComponents swaps the list into the container; onFailure reports the error instead.
 * Whether the list is empty decides which ViewAnimator child is shown. Between onCreate and
 * onDestroy the fragment also listens for store-change events on the EventBus, sets the toolbar
 * title from the selected shipping address, and wires an Intercom conversations menu item.
 */
package com.ixverix.fragment;

import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.ixverix.activity.WLMainActivity;
import com.ixverix.bean.AppAddress;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Fulfiller;
import com.ixverix.event.ChangeStoreEvent;
import com.ixverix.presenter.DiscoverPresenter;
import com.ixverix.services.object.DiscoverPage;
import com.ixverix.tnb.R;
import com.ixverix.utilities.Utils;
import com.ixverix.views.DiscoverView;

import io.branch.referral.Branch;
import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class WLDiscoverFragment extends BaseFragment implements DiscoverView {

    private LinearLayout container;
    private DiscoverPresenter discoverPresenter;
    private SwipeRefreshLayout swipeContainer;
    private ViewAnimator mainAnimator;
    private ImageButton button;
    private TextView textMessengerCount;
    /**
     * Children from the last page, reused as a cache: loadData re-adds them without a request when
     * any exist. Its emptiness also picks the animator child in showProgress and hideProgress.
     */
    private final List<Fragment> discoverFragments = new ArrayList<>();
    /**
     * One-shot request for an update load; onResume consumes it and then clears it.
     */
    private boolean refreshDataOnResume;
    /**
     * True while a page request is outstanding, which blocks a second update request in loadData.
     * It is cleared by onResponse, onFailure and onPause.
     */
    private boolean fetching;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the Branch instance
        Branch.getAutoInstance(context);

        discoverPresenter = new DiscoverPresenter(context, this);
        // Registered here and unregistered in onDestroy, so onStoreChanged receives events for the
        // whole fragment lifetime, even while no view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        if (viewGroup != null) {
            viewGroup.removeAllViews();
        }
        setHasOptionsMenu(true);
        // A retained instance keeps discoverFragments and the presenter across configuration
        // changes, so the next loadData can re-add the cached children instead of fetching again.
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.f_wl_discover, viewGroup, false);
        initViews(view);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the conversations menu in place of whatever items the menu
        // held before.
        menu.clear();
        inflater.inflate(R.menu.wl_discover_conversations, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem item = menu.findItem(R.id.action_conversations);
        // textMessengerCount is only assigned when this item exists, and updateMessageCount does
        // nothing while it is null.
        if (menu.hasVisibleItems() && item != null) {
            item.getIcon().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            final View itemView = item.getActionView();
            textMessengerCount = (TextView) itemView.findViewById(R.id.textMessengerCount);

            // The constructor registers the instance as both click and long-click listener on the
            // action view, so creating it is enough. A tap opens the Intercom conversation list,
            // and a long press shows the item title as a tooltip.
            new MessengerClickListener(itemView, item.getTitle().toString()) {
                @Override
                public void onClick(View v) {
                    Intercom.client().displayConversationsList();
                }
            };

            if ("".isEmpty()) {
                item.setVisible(false);
                updateMessageCount(0);
            } else {
                item.setVisible(true);
                updateMessageCount(Intercom.client().getUnreadConversationCount());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_conversations:
                Intercom.client().displayConversationsList();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        //hide change store button
        if (button != null) {
            button.setVisibility(View.GONE);
        }
    }

    private void initViews(View view) {
        container = (LinearLayout) view.findViewById(R.id.containerDiscover);
        mainAnimator = (ViewAnimator) view.findViewById(R.id.animatorMain);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.containerSwipe);
        // Pull-to-refresh asks for an update load. The refresh button below asks for a plain load,
        // which only re-adds the cached children when any exist.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true);
            }
        });
        swipeContainer.setColorSchemeColors(ContextCompat.getColor(context, R.color.colorAccent));


        View refreshButton = view.findViewById(R.id.buttonRefresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
    }

    private void loadData() {
        loadData(false);
    }

    /**
     * Without a current fulfiller the host activity logs out. Otherwise a request is made when
     * nothing is cached, or when an update is asked for and none is in flight. Example: with three
     * cached children and a fetch pending, loadData(true) takes the else branch and just re-adds
     * those three.
     */
    public void loadData(boolean withUpdate) {
        Fulfiller fulfiller = IxverixAccount.getInstance(context).getCurrentFulfiller();
        if (fulfiller == null) {
            ((WLMainActivity) context).logout();
        } else {
            Utils.log("***>>> load data");
            if (discoverFragments.isEmpty() || (withUpdate && !fetching)) {
                fetching = true;
                showProgress();
                discoverPresenter.getPage(withUpdate);
            } else {
                addDiscoverComponents(discoverFragments);
            }
        }
    }

    private void setToolbarTitle() {
        AppAddress shippingAddress = IxverixAccount.getInstance(context).getSelectedShippingAddress();
        Toolbar actionBar = ((WLMainActivity) context).getToolbar();
        if (actionBar != null) {
            // Falls back to the select-a-store string when no shipping address is selected.
            actionBar.setTitle(shippingAddress != null ? shippingAddress.getStreetAddress1Str() : getString(R.string.title_select_a_store));
            button = (ImageButton) actionBar.findViewById(R.id.changeStoreButton);
            if (button != null) {
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showProgress() {
        // Shows child 1 only when nothing is cached; with cached children, child 0 stays up while
        // the swipe spinner runs.
        mainAnimator.setDisplayedChild(discoverFragments.isEmpty() ? 1 : 0);
    }

    private void hideProgress() {
        // Stops the swipe spinner, then shows child 2 if the load left nothing cached, else child
        // 0.
        swipeContainer.setRefreshing(false);
        mainAnimator.setDisplayedChild(discoverFragments.isEmpty() ? 2 : 0);
    }

    private void updateMessageCount(final int newMessengerCount) {
        if (textMessengerCount != null) {
            // Posting to the UI thread lets any thread call this. A count of zero hides the badge
            // rather than showing 0.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (newMessengerCount == 0) {
                        textMessengerCount.setVisibility(View.INVISIBLE);
                    } else {
                        textMessengerCount.setVisibility(View.VISIBLE);
                        textMessengerCount.setText(String.valueOf(newMessengerCount));
                    }
                }
            });
        }
    }

    public void refreshDataOnResume() {
        refreshDataOnResume = true;
    }

    @Override
    public void onResponse(DiscoverPage page, boolean withUpdate) {
        // Cleared before the isAdded check, so a response that arrives after detachment still
        // releases the in-flight guard.
        fetching = false;
        if (isAdded()) {
            int backStackEntryTotal = getChildFragmentManager().getBackStackEntryCount();
            // A non-update response is dropped while the child manager has back-stack entries.
            // This matters because addDiscoverComponents removes every child fragment, including
            // ones pushed onto that stack.
            if (withUpdate || backStackEntryTotal <= 0) {
                discoverPresenter.setFragmentsFromPage(discoverFragments, page);
                addDiscoverComponents(discoverFragments);
            }
        }
    }

    /**
     * Reads the fragment manager and container id on the calling thread, then swaps the fragments
     * on the UI thread. It removes every fragment the child manager holds and adds each listed
     * fragment to the container. commitNow makes each removal finish before the same instances are
     * added again. An IllegalStateException is only logged, which leaves the progress state
     * unchanged.
     */
    private void addDiscoverComponents(final List<Fragment> discoverFragments) {
        if (context != null) {
            Utils.log("adding discover");
            final FragmentManager fragmentManager = getChildFragmentManager();
            final int containerId = container.getId();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<Fragment> fragments = new ArrayList<>();

                        if (fragmentManager.getFragments() != null) {
                            // Walking a copy keeps the removals below from changing the list being
                            // iterated.
                            fragments.addAll(fragmentManager.getFragments());
                        }

                        for (Fragment frag : fragments) {
                            if (frag != null) {
                                Utils.log("remove fragment: " + frag.getTag());
                                fragmentManager.beginTransaction().remove(frag).commitNow();
                            }
                        }

                        for (Fragment frag : discoverFragments) {
                            Utils.log("add fragment: " + frag.getTag());
                            fragmentManager.beginTransaction().add(containerId, frag).commitNow();
                        }

                        hideProgress();
                    } catch (IllegalStateException ignored) {
                        Utils.log(ignored.getMessage());
                    }
                }
            });

        }
    }

    @Override
    public void onFailure(String message) {
        fetching = false;
        hideProgress();
        // Progress is reset in every case, but the error is shown only while the activity is alive
        // and not finishing.
        if (activity != null && !activity.isFinishing()) {
            Utils.displayErrorMessage(context, message, "");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Utils.log("IsStoreFrontShouldRefresh(): " + IxverixAccount.getInstance(context).getIsStoreFrontShouldRefresh());
        // The account's refresh flag becomes withUpdate. A start therefore either fetches or
        // re-adds the cached children into a freshly created container.
        loadData(IxverixAccount.getInstance(context).getIsStoreFrontShouldRefresh());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Intercom launcher is made visible only while this fragment is visible.
        if (isVisible()) {
            Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE);
        }
        setToolbarTitle();
        // Clears any spinner left running before the fragment was paused.
        swipeContainer.setRefreshing(false);

        if (refreshDataOnResume) {
            loadData(true);
            // Cleared after the call, so the forced update happens once per refreshDataOnResume
            // request.
            refreshDataOnResume = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (swipeContainer != null) {
            // Resetting here means a later update load may send a new request even if an earlier
            // one has not answered yet.
            fetching = false;
            swipeContainer.setRefreshing(false);
            swipeContainer.destroyDrawingCache();
            swipeContainer.clearAnimation();
        }
    }

    @Subscribe
    public void onStoreChanged(ChangeStoreEvent event) {
        setToolbarTitle();
        Utils.log("onStoreChanged IsStoreFrontShouldRefresh(): " + IxverixAccount.getInstance(context).getIsStoreFrontShouldRefresh());
        loadData(IxverixAccount.getInstance(context).getIsStoreFrontShouldRefresh());
    }

    /**
     * Base for toolbar action views that open something on tap and show their hint as a Toast
     * tooltip on long press. Subclasses supply only onClick.
     */
    abstract class MessengerClickListener implements View.OnClickListener, View.OnLongClickListener {
        private final View view;
        private final String hint;

        MessengerClickListener(View view, String hint) {
            this.view = view;
            this.hint = hint;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            int[] screenPos = new int[2];
            Rect displayFrame = new Rect();
            view.getLocationOnScreen(screenPos);
            view.getWindowVisibleDisplayFrame(displayFrame);

            int width = view.getWidth();
            int height = view.getHeight();
            // The view's vertical centre decides placement. Example: a 96 px view at x=900, y=40
            // on a 1080 px wide screen gives midY 88. That is above the frame height, so the toast
            // sits at the top-right, 132 px (1080-900-48) from the right edge and 96 px down.
            int midY = screenPos[1] + height / 2;
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

            Toast tooltip = Toast.makeText(context, hint, Toast.LENGTH_SHORT);
            if (midY < displayFrame.height()) {
                tooltip.setGravity(Gravity.TOP | Gravity.END,
                        screenWidth - screenPos[0] - width / 2, height);
            } else {
                // Views in the lower part of the window get a bottom-centred toast lifted by the
                // view height.
                tooltip.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, height);
            }
            tooltip.show();
            // Returning true marks the long press as handled.
            return true;
        }

        @Override
        public abstract void onClick(View v);
    }
}
