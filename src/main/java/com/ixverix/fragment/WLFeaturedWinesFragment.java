/*
 * Shows one featured wine collection: a collapsing header with the collection's image, name,
 * author and description above a list of its wines. The collection must be passed to setCollection
 * before the view is created, because onViewCreated reads it without a null check. onViewCreated
 * binds the views, builds the adapter over the shared bottles list, fills the header and asks
 * BottlesPresenter for the collection's wines. The presenter answers through setBottles or
 * onFailure, and setBottles then starts a PricePresenter. Its price callbacks rebind the same
 * list, and a ViewAnimator switches between the list and the loading, error and empty states.
 */
package com.ixverix.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.adapter.WLDiscoverFeaturedAdapter;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.interfaces.OnItemClickListener;
import com.ixverix.presenter.BottlesPresenter;
import com.ixverix.presenter.PricePresenter;
import com.ixverix.services.object.DiscoverCollection;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppURLs;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WLCollectionViewTagger;
import com.ixverix.views.BottlesView;
import com.ixverix.views.PriceView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.fabric.sdk.android.Fabric;
import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.List;

public class WLFeaturedWinesFragment extends BaseFragment implements BottlesView, PriceView {
    private DiscoverCollection collection;

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private RecyclerView listFeaturedWine;
    private AppCompatImageView imageWineToolbar;
    private AppCompatTextView titleText;
    private AppCompatTextView merchantText;
    private AppCompatTextView descriptionText;
    private ViewAnimator animatorMain;
    private WLDiscoverFeaturedAdapter adapter;
    private CircleImageView imageMerchant;
    /**
     * Shared with the adapter by reference, so it is refilled in place rather than replaced; it is
     * always an ArrayList, which fetchPrice relies on when it casts it.
     */
    private List<Bottle> bottles = new ArrayList<>();
    private BottlesPresenter bottlesPresenter;

    private WLCollectionViewTagger mEventTagger;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bottlesPresenter = new BottlesPresenter(getContext(), this);

        // Crash reporting is set up only when the build flag in AppURLs is on.
        if (AppURLs.CRASHLYTICS)
            Fabric.with(getContext(), new Crashlytics());

        mEventTagger = new WLCollectionViewTagger(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.f_wl_discover_featured_list, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hides the Intercom chat launcher while this screen is shown.
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbarTitle);

        AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.appBarLayout);

        imageWineToolbar = (AppCompatImageView) view.findViewById(R.id.imageWineToolbar);
        animatorMain = (ViewAnimator) view.findViewById(R.id.animatorMain);
        titleText = (AppCompatTextView) view.findViewById(R.id.textTitle);
        merchantText = (AppCompatTextView) view.findViewById(R.id.textByMerchant);
        descriptionText = (AppCompatTextView) view.findViewById(R.id.textDescription);
        imageMerchant = (CircleImageView) view.findViewById(R.id.imageMerchantLogo);

        listFeaturedWine = (RecyclerView) view.findViewById(R.id.listFeaturedWine);

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        Drawable navigationIcon = toolbar.getNavigationIcon();
        if (navigationIcon != null) {
            int color = ContextCompat.getColor(getContext(), R.color.white);
            navigationIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        // Fades the toolbar title in and the author logo out as the header collapses, and tints
        // the toolbar icons from white (expanded) to black (collapsed).
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            private int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange <= 0) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // The fraction collapsed; for example, an offset of -150 with a range of 300 gives
                // 0.5, so both alphas become 0.5 and colorScale becomes 127, a mid grey.
                float percentage = (float) Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();
                toolbarTitle.setAlpha(percentage);
                imageMerchant.setAlpha(1 - percentage);

                int colorScale = (int) (255 * (1 - percentage));

                final int color = Color.rgb(colorScale, colorScale, colorScale);

                toolbar.getNavigationIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                toolbar.getOverflowIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        listFeaturedWine.setLayoutManager(layoutManager);
        // Turns off the list's own nested scrolling so it moves with the collapsing header instead
        // of scrolling separately.
        listFeaturedWine.setNestedScrollingEnabled(false);

        View refreshButton = view.findViewById(R.id.buttonRefresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchData();
            }
        });

        // The adapter must exist before fetchData so that setBottles has something to notify.
        setupAdapter();

        refreshLayout();

        fetchData();

        // The analytics tagger records the collection name and the time the screen opened.
        mEventTagger.setCollectionName(collection.getName());
        mEventTagger.onStart(System.currentTimeMillis());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the activity's own toolbar while this screen is shown, and pushes this screen's
        // toolbar down by the status bar height so it is not drawn under the status bar.
        if (getActivity() != null && getActivity() instanceof WLMainActivity) {
            ((WLMainActivity) getActivity()).hideToolbar();
            CollapsingToolbarLayout.LayoutParams param = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
            param.setMargins(0, ((WLMainActivity) getActivity()).getStatusBarHeight(), 0, 0);
        }
    }

    @Override
    public void onDestroyView() {
        // Brings back the activity toolbar that onResume hid.
        if (getActivity() != null && getActivity() instanceof WLMainActivity)
            ((WLMainActivity) getActivity()).showToolbar();

        super.onDestroyView();
    }


    /**
     * Shows the loading state, then asks the presenter for the wines at the collection's URL; the
     * answer comes back through setBottles or onFailure.
     */
    private void fetchData() {
       showProgress();
        bottlesPresenter.getWines(collection.getWineListUrl());
    }

    private void showProgress() {
        // Child 1 is shown only while nothing has loaded yet; once bottles exist the list (child
        // 0) stays visible during a reload.
        animatorMain.setDisplayedChild(bottles.isEmpty() ? 1 : 0);
    }

    private void hideProgress() {
        hideProgress(false);
    }

    private void hideProgress(boolean failed) {
        if (isAdded()) {
            // With an empty list, child 2 is shown after a failure and child 3 after a successful
            // but empty result; otherwise the list (child 0) is shown.
            animatorMain.setDisplayedChild(bottles.isEmpty() ? (failed ? 2 : 3) : 0);
        }
    }

    private void refreshLayout() {
        // Skipped until the fragment is visible and its views are bound; setBottles calls this
        // again once data arrives.
        if (!isVisible() || titleText == null)
            return;

        if (collection == null) {
            showProgress();
        } else {
            toolbarTitle.setText(collection.getName());
            titleText.setText(collection.getName());
            // The author line and the HTML description are filled only when the collection has
            // them, so the layout's own defaults stay otherwise.
            if (collection.getAuthor() != null)
                merchantText.setText(getString(R.string.text_collection_author, collection.getAuthor().getUserName()));

            if (collection.getWineListComment() != null)
                descriptionText.setText(StringUtils.fromHtml(collection.getWineListComment()));

            Glide.with(this)
                    .load(collection.getListImage())
                    .dontAnimate()
                    .placeholder(R.drawable.default_wine_image)
                    .into(imageWineToolbar);

            if (collection.getAuthor() != null) {
                Glide.with(this)
                        .load(collection.getAuthor().getAvatarUrl())
                        .dontAnimate()
                        .placeholder(R.color.transparent)
                        .into(imageMerchant);
            }
            refreshBottles();
        }
    }

    /**
     * Rebinds the whole list.
     */
    private void refreshBottles() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void setupAdapter() {
        // The click listener maps the adapter position back into the shared list and asks the host
        // activity, which must be a WLMainActivity, to open that bottle's detail with the
        // "discover" source tag.
        adapter = new WLDiscoverFeaturedAdapter(getContext(), bottles, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Bottle bottle = bottles.get(position);
                if (getActivity() != null) {
                    ((WLMainActivity) getActivity()).showBottleDetail(bottle, "discover");
                }
            }
        });

        listFeaturedWine.setAdapter(adapter);
    }

    private void fetchPrice(){
        // Prices depend on the account's current state code; the presenter reports back through
        // the price callbacks below.
        String stateCode = IxverixAccount.getInstance(getActivity()).currentStateCode();
        final PricePresenter op = PricePresenter.getOperationWithBottles(getContext(), stateCode,
                (ArrayList<Bottle>) bottles, this);
        op.getWinePrices(bottles);
    }

    @Override
    public void setBottles(List<Bottle> bottles) {
        // Ignored once the fragment is detached, or when the presenter returns null.
        if (!isAdded() || bottles == null)
            return;

        // If the list were ever missing, a fresh one is created and the adapter is rebuilt so that
        // it binds to the new list.
        if (this.bottles == null) {
            this.bottles = new ArrayList<>();
            setupAdapter();
        }

        // Clear and addAll keep the same list instance the adapter already holds, so one notify is
        // enough to show the new wines.
        this.bottles.clear();
        this.bottles.addAll(bottles);
        refreshBottles();
        fetchPrice();

        // Runs after the list is filled so that hideProgress picks the list, or the empty state,
        // from the new contents.
        hideProgress();
        refreshLayout();
    }

    @Override
    public void onFailure(String error) {
        // Shows the error state only if nothing was loaded before; otherwise the old list stays
        // visible.
        hideProgress(true);
    }

    @Override
    public void priceFetchFinished() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void priceFetchFailed() {
        Utils.loge("==== Fetch Price FAILED ====");
    }

    @Override
    public void priceFetchUpdated(Bottle bottle) {
        bottles.indexOf(bottle);
        // Each priced bottle rebinds the whole list.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void setCollection(DiscoverCollection collection) {
        this.collection = collection;
    }
}
