/*
 * Shows one recommendation row: a description above a horizontal list of bottle cards whose prices
 * are fetched once the view exists. setRecommendation has to be called before the view is created,
 * because onViewCreated reads description and bottles and builds the adapter from the list held at
 * that moment. PricePresenter reports back through the PriceView callbacks, and each one redraws
 * the whole list.
 */
package com.ixverix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.List;

public class WLDiscoverRecommendFragment extends Fragment implements PriceView {
    private WLWineCardAdapter adapter;
    private String description = "";
    /**
     * Defaults to empty values, so a row never given a recommendation shows blank text and no
     * cards.
     */
    private List<Bottle> bottles = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_wl_discover_row_recommend, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView descriptionText = (TextView) view.findViewById(R.id.textDescription);
        RecyclerView mainList = (RecyclerView) view.findViewById(R.id.listMain);

        // Recycler view set up
        final LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getActivity());
        horizontalLayoutManager.setAutoMeasureEnabled(true);
        horizontalLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mainList.setLayoutManager(horizontalLayoutManager);
        mainList.getItemAnimator().setChangeDuration(0);

        adapter = new WLWineCardAdapter(Glide.with(this), bottles, R.layout.wl_card_wine, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // A click after the fragment has been detached does nothing. Otherwise the host
                // activity opens the bottle at the clicked position, tagged with "discover".
                if (getActivity() != null) {
                    ((WLMainActivity) getActivity()).showBottleDetail(bottles.get(position), "discover");
                }
            }
        });
        adapter.setFooterEnabled(false);
        mainList.setAdapter(adapter);

        // Called after the adapter exists, so the price callbacks find it and can redraw the
        // cards.
        fetchPrices();

        descriptionText.setText(description);
    }

    public void setRecommendation(String description, List<Bottle> bottles) {
        this.description = description;
        this.bottles = bottles;
    }

    private void fetchPrices() {
        String stateCode = IxverixAccount.getInstance(getActivity()).currentStateCode();
        // Prices are requested for the account's current state code. The ArrayList cast requires
        // the list given to setRecommendation to be an ArrayList at runtime.
        PricePresenter operation = PricePresenter.getOperationWithBottles(getContext(), stateCode, (ArrayList) bottles, this);
        operation.getWinePrices(bottles);
    }

    @Override
    public void priceFetchFinished() {
        // The adapter is null until onViewCreated, so a callback that arrives earlier is ignored.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void priceFetchFailed() {
        // A failure is only logged; the cards keep whatever prices they already show.
        Utils.log("==== Fetch Price FAILED ====");
    }

    @Override
    public void priceFetchUpdated(Bottle bottle) {
        bottles.indexOf(bottle);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
