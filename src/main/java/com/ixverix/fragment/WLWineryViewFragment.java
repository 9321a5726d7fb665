/*
 * Shows the wines of one winery as an auto-fitting card grid and opens a wine's detail when a card
 * is tapped. The caller supplies the winery URL and name through the setters before the view is
 * created. Once the view exists, the grid is built over the shared wineryWines list, and a fetch
 * is started if a URL is set and the list is empty. setBottles refills that list in place and then
 * starts a price lookup over it. Each price update redraws the whole grid, and a progress dialog
 * covers the fetch.
 */
package com.ixverix.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.adapter.WLWineCardAdapter;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.interfaces.OnItemClickListener;
import com.ixverix.presenter.BottlesPresenter;
import com.ixverix.presenter.PricePresenter;
import com.ixverix.tnb.R;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.views.BottlesView;
import com.ixverix.views.PriceView;
import com.ixverix.views.WLAutofitColumnGridLayoutManager;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.List;

public class WLWineryViewFragment extends BaseFragment implements BottlesView, PriceView, OnItemClickListener{
    private WLMainActivity mainActivity;
    private Context mContext;
    private String state;
    /**
     * Mutated in place rather than replaced, because the same instance is given to the adapter and
     * the price presenter.
     */
    private List<Bottle> wineryWines = new ArrayList<>();
    private WLWineCardAdapter mListAdapter;
    private BottlesPresenter bottlesPresenter;
    private IxverixAppDialog mProgressDialog;

    private String wineryUrl;
    private String wineryName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = FacebookSdk.getApplicationContext();
        // Assumes the host activity is WLMainActivity; onResume uses it for the action bar.
        mainActivity = (WLMainActivity)getActivity();
        IxverixAccount account = IxverixAccount.getInstance(mContext);
        bottlesPresenter = new BottlesPresenter(mContext, this);
        // The state code is read once here and used for both the winery fetch and the price
        // lookup.
        state = account.currentStateCode();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.s_wl_winery_view, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setUpGrid();

        // The list outlives the view, so a recreated view with wines already loaded does not
        // refetch.
        if(!StringUtils.isBlank(wineryUrl) && wineryWines.isEmpty()){
            getWineryWines();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = mainActivity.getSupportActionBar();
        // The title is left unchanged when no winery name was set.
        if(actionBar != null && !StringUtils.isBlank(wineryName)){
            actionBar.setTitle(wineryName);
        }
    }

    @Override
    public void priceFetchFinished() {

    }

    @Override
    public void priceFetchFailed() {

    }

    @Override
    public void priceFetchUpdated(Bottle wine) {
        int index = wineryWines.indexOf(wine);
        // The whole grid is refreshed for a single wine; the null check covers updates arriving
        // before setUpGrid built the adapter.
        if(mListAdapter != null){
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setBottles(List<Bottle> wines) {
        hideProgress();
        reloadWinesList(wines);
        if(!isEmptyList()){
            // Prices are only requested when wines came back; the cast holds because wineryWines
            // is only ever assigned new ArrayLists.
            PricePresenter pricePresenter = PricePresenter.getOperationWithBottles(mContext, state, (ArrayList<Bottle>) wineryWines, this);
            pricePresenter.getWinePrices(wineryWines);
        }
    }

    @Override
    public void onFailure(String message) {
        hideProgress();
        Utils.log("[WLWineryView#fechBottles] "+message);
    }

    /**
     * Requires setUpGrid to have run, since mListAdapter is dereferenced without a check.
     */
    private void reloadWinesList(List<Bottle> wines) {
        clearList();
        wineryWines.addAll(wines);
        mListAdapter.notifyDataSetChanged();
    }

    private boolean isEmptyList(){
        // Recreates the list if it is null, so every caller can use it right after this check.
        if(wineryWines == null) wineryWines = new ArrayList<>();
        return wineryWines.isEmpty();
    }

    private void clearList() {
        if(!isEmptyList()) wineryWines.clear();
    }

    private String[] getWineIds(){
        // Starts as an empty array, and when wines exist it is sized to the whole list; only wines
        // with neither a retail nor a display price fill slots, so with three wines and one priced
        // the result is two ids followed by a null.
        String[] ids = new String[] {};
        if(!isEmptyList()){
            ids = new String[wineryWines.size()];
            int index = 0;
            for(Bottle wine : wineryWines){
                if(!wine.hasRetailPrice(mContext) && !wine.hasDisplayPrice()){
                    ids[index] = wine.getWine_id();
                    index++;
                }
            }
        }
        return ids;
    }

    private void setUpGrid() {
        if(getView() != null){
            RecyclerView mList = (RecyclerView)getView().findViewById(R.id.listWineryWines);
            // Zero change duration keeps the frequent whole-list refreshes from price updates from
            // animating.
            mList.getItemAnimator().setChangeDuration(0);
            mListAdapter = new WLWineCardAdapter(Glide.with(this), wineryWines, R.layout.wl_card_wine, this);
            mListAdapter.setFooterEnabled(false);
            // The column count is derived from the card width dimension, so the grid adapts to
            // screen width.
            WLAutofitColumnGridLayoutManager layoutManager = new WLAutofitColumnGridLayoutManager(getContext(),
                    getResources().getDimensionPixelSize(R.dimen.wl_card_wine_width),
                    mListAdapter);

            mList.setAdapter(mListAdapter);
            mList.setLayoutManager(layoutManager);
        }
    }

    @Override
    public void onItemClick(int position) {

        // The tapped position is used directly as the list index.
        Bottle wine = wineryWines.get(position);
        if(getActivity() != null) {
            ((WLMainActivity)getActivity()).showBottleDetail(wine, "winery");
        }

    }

    private void getWineryWines(){
        showProgress(getString(R.string.button_loading_state));
        // The result arrives in setBottles or onFailure, and either one dismisses the dialog.
        bottlesPresenter.getWinery(wineryUrl, state, 30, 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                if(getActivity() != null){
                    getActivity().onBackPressed();
                }
                // Home is reported as handled even when no activity is attached.
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void showProgress(String message) {
        // Dismissing any dialog first keeps repeated calls from stacking dialogs.
        hideProgress();
        mProgressDialog = IxverixAppDialog.show(getContext(), message, true, false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        // Touches outside the dialog do not close it, so it stays until hideProgress or
        // cancellation.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    private void hideProgress(){
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
    }

    public void setWineryUrl(String wineryUrl) {
        // Must be set before onViewCreated, which reads it to decide whether to fetch.
        this.wineryUrl = wineryUrl;
    }

    public void setWineryName(String wineryName) {
        this.wineryName = wineryName;
    }
}
