/*
 * Shows the bottles matched by a scan: the first as a highlighted suggestion card and the rest in
 * a grid, or a no-result page with buttons to scan again or search by text. setBottles may run
 * before or after the view exists; it splits the list and calls refreshLayout, which pushes the
 * current state to the action bar title, the grid adapter, the card and the animator, skipping
 * whatever is not created yet. onViewCreated refreshes again and starts a price fetch for the grid
 * bottles through PricePresenter, which reports back through the PriceView callbacks and triggers
 * grid redraws. Navigation casts the host to WLMainActivity.
 */
package com.ixverix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ViewAnimator;

import com.bumptech.glide.Glide;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.adapter.WLWineCardAdapter;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.interfaces.OnItemClickListener;
import com.ixverix.presenter.PricePresenter;
import com.ixverix.tnb.R;
import com.ixverix.utilities.Utils;
import com.ixverix.views.PriceView;
import com.ixverix.views.WLAutofitColumnGridLayoutManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to showing a scan result suggestion of bottles.
 */
public class WLScanResultSuggestionFragment extends Fragment implements View.OnClickListener, PriceView {

    /**
     * Child indices of the ViewAnimator: the results page and the no-result page.
     */
    private static final int LAYOUT_MAIN = 0;
    private static final int LAYOUT_NO_RESULT = 1;

    /**
     * Holds only the grid bottles, without the suggestion; the same list instance is given to the
     * adapter, so refilling it in setBottles is seen after notifyDataSetChanged.
     */
    private final List<Bottle> bottles = new ArrayList<>();
    /**
     * First entry of the last list passed to setBottles, or null when that list was empty or
     * setBottles was never called.
     */
    private Bottle suggestedBottle;

    private ViewAnimator mainAnimator;
    private LinearLayout allResultContainer;
    private RecyclerView wineList;
    private AppCompatTextView titleText;
    private AppCompatTextView oldPriceText;
    private RatingBar rating;
    private AppCompatTextView descriptionText;
    private ImageView wineImage;

    /**
     * Counts all results including the suggestion; setBottles with 4 bottles gives bottleSize 4,
     * one suggestion and 3 grid bottles.
     */
    private int bottleSize = 0;

    private WLWineCardAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_wl_scan_result_suggestion, container, false);

        // Recomputed from the fields: 3 grid bottles plus a non-null suggestion give 4, the same
        // total setBottles stored.
        bottleSize = bottles.size();
        bottleSize += suggestedBottle != null ? 1 : 0;
        mainAnimator = (ViewAnimator) view.findViewById(R.id.animatorSuggestion);
        AppCompatButton buttonTryAgain = (AppCompatButton) view.findViewById(R.id.buttonTryAgainSearch);
        AppCompatButton buttonTextSearch = (AppCompatButton) view.findViewById(R.id.buttonTextSearch);
        allResultContainer = (LinearLayout) view.findViewById(R.id.containerAllResult);
        wineList = (RecyclerView) view.findViewById(R.id.listWine);
        CardView cardSuggestion = (CardView) view.findViewById(R.id.containerHighlight);
        AppCompatTextView headlineText = (AppCompatTextView) view.findViewById(R.id.textHeadline);
        titleText = (AppCompatTextView) view.findViewById(R.id.textWineTitle);
        AppCompatTextView priceText = (AppCompatTextView) view.findViewById(R.id.textWinePrice);
        oldPriceText = (AppCompatTextView) view.findViewById(R.id.textWineOldPrice);
        rating = (RatingBar) view.findViewById(R.id.ratingWine);
        descriptionText = (AppCompatTextView) view.findViewById(R.id.textWineDescription);
        wineImage = (ImageView) view.findViewById(R.id.imageWine);

        buttonTryAgain.setOnClickListener(this);
        buttonTextSearch.setOnClickListener(this);
        cardSuggestion.setOnClickListener(this);

        // The card's price is shown through oldPriceText in refreshSuggestedBottle, so this view
        // stays hidden.
        priceText.setVisibility(View.GONE);

        // Needs wineList, which is looked up above.
        setupAdapter();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            String title;
            // The total count is passed as the format argument; with no results the plain scan
            // results title is used.
            if (bottleSize > 0) {
                title = MessageFormat.format(getString(R.string.title_showing_result), bottleSize);
            } else {
                title = getString(R.string.title_scan_results);
            }
            actionBar.setTitle(title);

            // The subtitle is cleared only when the plain scan results title is shown, found by
            // comparing the title text.
            if (title.equalsIgnoreCase(getString(R.string.title_scan_results))) {
                actionBar.setSubtitle(null);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setBottles may have run before the views existed, when refreshLayout skipped the view
        // updates, so the state is applied again here.
        refreshLayout();
        // Starts a fresh price request each time the view is created.
        fetchPrice();
    }

    private void refreshSuggestedBottle(Bottle bottle) {
        // A null titleText means the view has not been created; isAdded guards the getString and
        // getContext calls below.
        if (bottle == null || titleText == null || !isAdded()) {
            return;
        }

        String description = MessageFormat.format(
                getString(R.string.message_suggested_wine_description),
                bottle.getRegion(),
                bottle.getStyle()
        );

        titleText.setText(bottle.getWine_name());

        boolean showOldPrice = false;
        String displayPrice = bottle.getDisplayPrice();
        // Requires a non-null display price; an empty one hides the old price text.
        if (!displayPrice.isEmpty()) {
            oldPriceText.setText(displayPrice);
            showOldPrice = true;
        }

        oldPriceText.setVisibility(showOldPrice ? View.VISIBLE : View.GONE);

        boolean showRating = false;
        if (bottle.getAverage_user_rating() != null) {
            // The rating string is parsed as a float, so "4.5" shows four and a half stars and
            // text that is not a number throws NumberFormatException.
            rating.setRating(Float.parseFloat(bottle.getAverage_user_rating()));
            showRating = true;
        }

        rating.setVisibility(showRating ? View.VISIBLE : View.GONE);

        descriptionText.setText(description);

        // The placeholder shows until the label loads, and dontAnimate skips Glide's default
        // transition.
        Glide.with(getContext())
                .load(bottle.getLabel())
                .dontAnimate()
                .placeholder(R.drawable.default_wine_image)
                .into(wineImage);
    }

    /**
     * Setup adapter and initialize wine list
     */
    private void setupAdapter() {
        adapter = new WLWineCardAdapter(Glide.with(this), bottles, R.layout.wl_card_wine, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Positions index the grid list, which excludes the suggestion, so position 0 is
                // the second result overall.
                Bottle selectedBottle = bottles.get(position);
                showBottleDetail(selectedBottle);
            }
        });

        wineList.setAdapter(adapter);
        adapter.setFullWidthItem();

        //create layout manager
        WLAutofitColumnGridLayoutManager layoutManager = new WLAutofitColumnGridLayoutManager(
                getContext(),
                getResources().getDimensionPixelSize(R.dimen.wl_card_wine_width),
                adapter
        );

        wineList.setLayoutManager(layoutManager);
    }

    private void showBottleDetail(Bottle bottle) {
        if (bottle == null) {
            return;
        }

        // Returns quietly when the fragment is no longer attached to an activity.
        if (getActivity() != null) {
            ((WLMainActivity) getActivity()).showBottleDetail(bottle, "scanbottle");
        }
    }

    private void showScanPage() {
        ((WLMainActivity) getActivity()).showScanPage(true);
    }

    private void showSearchPage() {
        // The back press runs before the search page is shown, so this screen is popped first.
        getActivity().onBackPressed();
        ((WLMainActivity) getActivity()).showSearchPage(true);
    }

    public void setBottles(List<Bottle> suggestedBottles) {
        // Counts the whole list, including the entry that becomes the suggestion.
        bottleSize = suggestedBottles.size();
        // Reset so an empty list leaves no earlier suggestion behind.
        suggestedBottle = null;
        bottles.clear();
        bottles.addAll(suggestedBottles);

        if (!suggestedBottles.isEmpty()) {
            suggestedBottle = suggestedBottles.get(0);
            // Removes the suggestion from the copied list only; [A, B, C] gives suggestion A, grid
            // [B, C] and bottleSize 3.
            bottles.remove(0);
        }

        refreshLayout();
    }

    /**
     * Reload current content shown on the layout.
     */
    private void refreshLayout() {
        // Skipped when not attached, so setBottles can be called before the fragment is added.
        if (getActivity() != null) {
            ActionBar actionBar = ((WLMainActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                String title;
                if (bottleSize > 0) {
                    title = MessageFormat.format(getString(R.string.title_showing_result), bottleSize);
                } else {
                    title = getString(R.string.title_scan_results);
                }
                actionBar.setTitle(title);
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        refreshSuggestedBottle(suggestedBottle);

        if (mainAnimator != null) {
            // A lone suggestion still shows the results page; with one bottle, bottleSize is 1, so
            // the main page shows but the grid container is hidden because bottles is empty.
            mainAnimator.setDisplayedChild(bottleSize > 0 ? LAYOUT_MAIN : LAYOUT_NO_RESULT);
            // allResultContainer is set in onCreateView together with mainAnimator, so it is
            // non-null here.
            allResultContainer.setVisibility(bottles.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.containerHighlight:
                showBottleDetail(suggestedBottle);
                break;
            case R.id.buttonTryAgainSearch:
                showScanPage();
                break;
            case R.id.buttonTextSearch:
                showSearchPage();
                break;
            default:
                break;
        }
    }

    private void fetchPrice(){
        // The account's current state code is passed to the price request.
        String stateCode = IxverixAccount.getInstance(getActivity()).currentStateCode();
        PricePresenter operation = PricePresenter.getOperationWithBottles(getContext(), stateCode,
                (ArrayList<Bottle>) bottles, this);
        operation.getWinePrices(bottles);
    }

    @Override
    public void priceFetchFinished() {
        Utils.log("==== Fetch Price FINISH ====");
    }

    @Override
    public void priceFetchFailed() {
        Utils.log("==== Fetch Price FAILED ====");
    }

    @Override
    public void priceFetchUpdated(Bottle bottle) {
        int idx = bottles.indexOf(bottle);
        // Marks prices as fetched and redraws the whole grid, not only the updated bottle's row.
        if (adapter != null) {
            adapter.setPriceFetchFinished(true);
            adapter.notifyDataSetChanged();
        }
    }
}
