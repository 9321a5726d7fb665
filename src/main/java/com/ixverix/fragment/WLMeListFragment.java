/*
 * Shows one of two personal wine lists, favorites or past orders, chosen by the "type" argument
 * that getType reads back. onActivityCreated first loads cached bottles through
 * GetBottlesFromDbTask. A refresh from the parent asks a presenter for fresh data: for favorites
 * the bottles go straight to doUpdateList, while past orders fetch purchase history, then
 * purchased wines, then reload from the database. doUpdateList runs UpdateBottlesListTask, whose
 * result replaces mWinesList and the adapter rows and can start price fetching in pages of
 * MAX_WINE_TO_FETCH. The fragment registers on the EventBus in onCreate and unregisters in
 * onDestroy, so store changes refresh the special-order flag.
 */
package com.ixverix.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.adapter.WLMeWineAdapter;
import com.ixverix.asynctask.ChangeBottleRatingTask;
import com.ixverix.asynctask.DeleteBottleFromFavoritesTask;
import com.ixverix.asynctask.GetBottlesFromDbTask;
import com.ixverix.asynctask.UpdateBottlesListTask;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.Order;
import com.ixverix.database.VintageDbUtils;
import com.ixverix.event.ChangeStoreEvent;
import com.ixverix.interfaces.FulfillerStatusListener;
import com.ixverix.interfaces.QuantityPickListener;
import com.ixverix.model.WLVintage;
import com.ixverix.presenter.BottlePresenter;
import com.ixverix.presenter.BottlesPresenter;
import com.ixverix.presenter.FulfillerPresenter;
import com.ixverix.presenter.OrderPresenter;
import com.ixverix.presenter.PricePresenter;
import com.ixverix.services.response.ResponseWLOrder;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.views.BottleView;
import com.ixverix.views.BottlesView;
import com.ixverix.views.OrderView;
import com.ixverix.views.PriceView;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class WLMeListFragment extends Fragment
        implements BottleView, WLMeWineAdapter.OnItemClickListener,
        WLMeWineAdapter.OnRatingBarChangeListener, QuantityPickListener, UpdateBottlesListTask.Callback,
        GetBottlesFromDbTask.Callback, DeleteBottleFromFavoritesTask.Callback,
        ChangeBottleRatingTask.Callback, PriceView, BottlesView, OrderView {

    /**
     * Index 0 selects favorites and index 1 past orders; getType is compared against these to pick
     * the presenter, row layout, empty text and swipe listener.
     */
    public static final String[] ME_LIST_TAGS = {"FAVORITES", "PAST_ORDERS"};
    /**
     * Page size for price requests: fetchPrice(int) sends at most this many bottles per call, so
     * 23 bottles go out as 10, 10 and 3.
     */
    public static final int MAX_WINE_TO_FETCH = 10;
    /**
     * Compared in onItemClick(Bottle, String): indices 0 and 2 open the quantity picker when a
     * vintage is cached, 1 starts a special order, 3 removes a favorite.
     */
    private final static String ACTIONS[] = {"AddToBag", "SpecialOrder", "ReOrder", "RemoveFromFavorites"};
    private BottlesPresenter bottlesPresenter;
    private boolean asyncTaskRunning; // used to check if an Async Task is running
    private BottlePresenter bottlePresenter;
    private OrderPresenter orderPresenter;
    private Fulfiller currentFulfiller;
    /**
     * String flag handed to the adapter; stays null until the fulfiller check reports an active
     * store, and becomes "true" when no current fulfiller exists.
     */
    private String allowsSpecialOrder;
    private WLMeFragment parentFragment;
    /**
     * Backing rows; onUpdateListComplete replaces the whole list object rather than editing it in
     * place.
     */
    private List<Bottle> mWinesList = new ArrayList<>();
    private RecyclerView mListView;
    private WLMeWineAdapter mListAdapter;
    private Context mContext;
    private View mView;
    private LinearLayout emptyContainer;
    private TextView textEmpty;
    private Button searchWine;
    /**
     * Task references are kept so cancelAllRunningTask and cancelAsyncTask can stop them before
     * results arrive.
     */
    private GetBottlesFromDbTask getBottlesFromDbTask;
    private UpdateBottlesListTask updateBottlesListTask;
    /**
     * Start index of the next price page; advanced past each page sent and reset to 0 once it
     * reaches the end of mWinesList.
     */
    private int currentFetchIndex = 0;
    private FulfillerPresenter fulfillerPresenter;


    public WLMeListFragment() {

    }

    /**
     * Stores the application context for presenters and places the list type in the arguments
     * bundle, where getType reads it.
     */
    public WLMeListFragment(Context context, String tag){
        mContext = context.getApplicationContext();

        Bundle args = new Bundle();
        args.putString("type", tag);
        setArguments(args);
    }

    public static WLMeListFragment newInstance(Context context, String tag){
        return new WLMeListFragment(context, tag);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Registration happens before anything else so onStoreChanged can receive ChangeStoreEvent
        // for the whole life until onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);

        // initPresenter must run first because refreshAllowsSpecialOrder calls into
        // fulfillerPresenter, which initPresenter builds.
        initPresenter();
        refreshAllowsSpecialOrder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.f_wl_me_favorites, container, false);

        mListView = (RecyclerView) mView.findViewById(R.id.listFavorites);
        emptyContainer = (LinearLayout) mView.findViewById(R.id.meEmptyListContainer);
        textEmpty = (TextView) mView.findViewById(R.id.textEmptyListPlaceholder);
        searchWine = (Button) mView.findViewById(R.id.buttonSearchWine);

        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views from onCreateView exist by now; the list starts empty, so toggleListView shows the
        // placeholder until the database read completes.
        initEmptyView();

        setListAdapter();

        toggleListView(isEmptyList());

        // Reads cached bottles without fetching prices; fresh data and prices come later through
        // refresh.
        getBottlesFromDatabase(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both cancel methods run so no task callback touches the list while the fragment is
        // paused.
        cancelAllRunningTask();
        cancelAsyncTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Falls back to the host's application context; without any context it returns before building
     * a presenter. A past-orders list gets the shared OrderPresenter with this fragment as its
     * view, built once; any other case, including a later call for past orders once orderPresenter
     * exists, builds a BottlesPresenter.
     */
    private void initPresenter(){
        if(mContext == null) {
            if (getContext() != null)
                mContext = getContext().getApplicationContext();
        }

        if(mContext == null) return;

        fulfillerPresenter = new FulfillerPresenter(mContext, null);

        bottlePresenter = new BottlePresenter(mContext, this);

        if(getType().equals(ME_LIST_TAGS[1]) && orderPresenter == null){
            orderPresenter = OrderPresenter.getInstance(mContext);
            orderPresenter.setView(this);
        }else{
            bottlesPresenter = new BottlesPresenter(mContext, this);
        }
    }

    private void initEmptyView() {

        textEmpty.setText(getEmptyMessage());

        searchWine.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Assumes the host activity is WLMainActivity; the cast fails for any other host.
                WLMainActivity activity = (WLMainActivity) getActivity();
                activity.showSearchPage();
            }
        });
    }

    private void setListAdapter() {
        if(mListView != null) {
            mListView.setLayoutManager(new LinearLayoutManager(mListView.getContext()));
            // Re-enables the parent's pull-to-refresh only when scrolling stops with the first row
            // fully visible, i.e. the list is at its top.
            mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();

                    int pos = layout.findFirstCompletelyVisibleItemPosition();
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && pos == 0) {
                        ((WLMeFragment) getParentFragment()).setRefreshEnabled();
                    }
                }
            });
            // An existing adapter field is swapped for whatever the list view currently holds;
            // when that yields null, a new adapter is built over mWinesList with this fragment as
            // click and rating listener.
            mListAdapter = mListAdapter != null ? (WLMeWineAdapter) mListView.getAdapter(): null;

            if(mListAdapter == null){
                mListAdapter = new WLMeWineAdapter(allowsSpecialOrder, mWinesList, getRowLayoutId(),
                        Glide.with(this), this, this,
                        getRowSwipeListener());
            }

            mListView.setAdapter(mListAdapter);
        }
    }

    /**
     * Cancels any pending load or update, then runs only while the fragment is visible; otherwise
     * the incoming bottles are dropped. The task receives the current rows as varargs plus the new
     * bottles and reports back through onUpdateListComplete.
     */
    public void doUpdateList(List<Bottle> bottles, boolean withFetchPrice) {
        cancelAllRunningTask();

        if (isVisible()) {
            toggleListView(isEmptyList());
            updateBottlesListTask = new UpdateBottlesListTask(WLMeListFragment.this, bottles, withFetchPrice);
            updateBottlesListTask.execute(mWinesList.toArray(new Bottle[mWinesList.size()]));
        }
    }

    public boolean isEmptyList() {
        return mWinesList == null || mWinesList.isEmpty();
    }


    /**
     * Only FAVORITES uses the favorite row layout; every other type, including a blank one, gets
     * the purchased layout.
     */
    private int getRowLayoutId() {
        return getType().equals(ME_LIST_TAGS[0]) ? R.layout.wl_favorite_wine : R.layout.wl_purchased_wine;
    }


    private int getEmptyMessage() {
        return getType().equals(ME_LIST_TAGS[0]) ? R.string.empty_favorites_placeholder : R.string.empty_past_orders_placeholder;
    }


    /**
     * Only favorites rows get a listener, and every callback in it is empty; other list types pass
     * null to the adapter.
     */
    @Nullable
    private SwipeLayout.SwipeListener getRowSwipeListener() {
        return !getType().equals(ME_LIST_TAGS[0]) ? null :
                new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {
                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                    }
                };
    }


    /**
     * Missing arguments or a blank value both yield an empty string, so callers can call equals on
     * the result without a null check.
     */
    private String getType() {
        String type;
        Bundle arg = getArguments();

        if (arg == null) {
            type = "";
        } else {
            type = (String) arg.get("type");
            if (StringUtils.isBlank(type)) {
                type = "";
            }
        }

        return type;
    }


    public void doRemoveWineFromFavorites(Bottle meWine) {
        // Ensures mContext is set, since the deletion task below needs it.
        initPresenter();

        // The adapter gets a trimmed copy first and mWinesList is trimmed separately; remove drops
        // only the first element equal to meWine.
        List<Bottle> newBottles = new ArrayList<>();
        newBottles.addAll(mWinesList);
        newBottles.remove(meWine);

        mListAdapter.setBottles(newBottles);

        mWinesList.remove(meWine);
        toggleListView(isEmptyList());

        // Deletion runs in the background and reports through onDeleteBottleComplete.
        DeleteBottleFromFavoritesTask deletionTask = new DeleteBottleFromFavoritesTask(mContext, this);
        deletionTask.execute(meWine);
    }

    private void toggleListView(boolean isEmpty){
        if(emptyContainer != null) {
            emptyContainer.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }

        if(mListView != null) {
            mListView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Pages through mWinesList: with 23 bottles, fetchPrice(0) sends items 0 to 9 and sets
     * currentFetchIndex to 10; priceFetchFinished then sends 10 to 19, then 20 to 22 with the
     * index at 23, and the next call finds 23 >= 23, resets to 0 and stops.
     */
    private void fetchPrice(int startIndex){
        Utils.log("/// mWinesList.size() " + mWinesList.size());

        if(startIndex >= mWinesList.size()){
            currentFetchIndex = 0;
        }else{
            ArrayList<Bottle> bottlesToFetch = new ArrayList<>();

            int i;

            for(i = startIndex; i < startIndex+MAX_WINE_TO_FETCH && i < mWinesList.size(); i++){
                bottlesToFetch.add(mWinesList.get(i));
            }

            currentFetchIndex = i;
            fetchPrice(bottlesToFetch);
        }
    }

    /**
     * Fetches prices for the given bottles
     */
    private void fetchPrice(List<Bottle> bottlesToFetch) {
        Utils.log("=== FETCH Price from WL ME ===");
        // Guards against a fragment that never received a context.
        if(mContext == null) {
            Utils.log("Fetch canceled, activity destroyed");
            return;
        }

        // Prices are requested for the account's current state code.
        String stateCode = IxverixAccount.getInstance(mContext).currentStateCode();

        PricePresenter operation = PricePresenter.getOperationWithBottles(mContext, stateCode, bottlesToFetch, this);
        operation.getWinePrices(bottlesToFetch);
    }

    /**
     * Unlike cancelAsyncTask, this stops the database read regardless of asyncTaskRunning, and
     * also stops the list update task.
     */
    private void cancelAllRunningTask() {
        if (updateBottlesListTask != null) {
            updateBottlesListTask.cancel(true);
            updateBottlesListTask = null;
        }
        if (getBottlesFromDbTask != null) {
            getBottlesFromDbTask.cancel(true);
            getBottlesFromDbTask = null;
        }
    }

    /**
     * Remembers the parent because setBottles and onFailure call stopRefreshing and hideProgress
     * on it, so refresh must come before those callbacks.
     */
    public void refresh(WLMeFragment wlMeFragment){
        parentFragment = wlMeFragment;
        if(getType().equals(ME_LIST_TAGS[1])){
            if(orderPresenter == null) initPresenter();

            orderPresenter.getPurchaseHistory();
        }else{
            if(bottlesPresenter == null) initPresenter();

            bottlesPresenter.getMyWines();
        }
    }

    /**
     * When the store is active, re-reads the current fulfiller and pushes its special-order flag
     * into the adapter, redrawing all rows; when inactive, shows the inactive-store alert if a
     * main activity can be found.
     */
    private void refreshAllowsSpecialOrder() {
        fulfillerPresenter.isFulfillerActive(new FulfillerStatusListener() {
            @Override
            public void onFulfillerActive() {
                currentFulfiller = IxverixAccount.getInstance(mContext).getCurrentFulfiller();

                allowsSpecialOrder = currentFulfiller == null ? "true" : currentFulfiller.getAllowsSpecialOrder();
                if(mListAdapter != null) {
                    mListAdapter.setAllowsSpecialOrder(allowsSpecialOrder);
                    mListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFulfillerInactive() {
                if (getMainActivity() != null) {
                    getMainActivity().showInactiveStoreAlert();
                }
            }
        });
    }

    /**
     * Replaces any database read still marked running with a new one; if creating or starting it
     * throws, an empty bottle list is passed to doUpdateList instead.
     */
    public void getBottlesFromDatabase(boolean withFetchPrice) {
        try {
            cancelAsyncTask();
            asyncTaskRunning = true;

            getBottlesFromDbTask = new GetBottlesFromDbTask(mContext, this, withFetchPrice);
            // The list type is passed so the task reads the rows belonging to this list.
            getBottlesFromDbTask.execute(getType());
        } catch (Exception e) {
            e.printStackTrace();
            doUpdateList(new ArrayList<Bottle>(), withFetchPrice);
        }
    }

    /**
     * Acts only while asyncTaskRunning is set; onGetBottlesComplete clears that flag, so a
     * finished read is left alone.
     */
    private void cancelAsyncTask() {
        if (getBottlesFromDbTask != null && asyncTaskRunning) {
            getBottlesFromDbTask.cancel(true);
            asyncTaskRunning = false;
            getBottlesFromDbTask = null;
        }
    }

    @Override
    public void onFailureGetBottle(String message) {
        Utils.log("#me "+getType()+" failed: "+message);
    }

    @Override
    public void setBottle(Bottle bottle) { }

    @Override
    public void onItemClick(Bottle mWine) {
        if (getActivity() != null) {
            ((WLMainActivity) getActivity()).showBottleDetail(mWine, getType());
        }
    }

    @Override
    public void onItemClick(final Bottle mWine, String action) {
        // A cached vintage is required for the quantity picker, which receives it below.
        WLVintage wineVintage = VintageDbUtils.getVintage(getActivity(), mWine.getWine_id(), mWine.getBottle_id(), null);
        // The picker opens only for AddToBag or ReOrder with a vintage found; those two actions
        // without a vintage fall through to the final branch and show the not-available snackbar.
        if(!(action.equals(ACTIONS[0]) || action.equals(ACTIONS[2])) || wineVintage == null){
            if(action.equals(ACTIONS[1])){
                // The request text lists name, style, region and grape so the recipient can
                // identify the bottle.
                String message = "Can you help me find the following product? \n\nName: "+mWine.getName()+"\nStyle: "+mWine.getStyle()+"\nRegion: "+mWine.getRegion()+"\nGrape: "+mWine.getGrape();

                if (!"".isEmpty()) {
                    Intercom.client().displayMessageComposer(message);
                }else{
                    String ixverixEmail = "support@wineshop.example";
                    IxverixAccount ixverixAccount = IxverixAccount.getInstance(mContext);
                    // Addresses the current fulfiller's contact email when it is set and not
                    // blank, otherwise the fixed support address.
                    String email = ixverixAccount.getCurrentFulfiller() != null && !StringUtils.isBlank(ixverixAccount.getCurrentFulfiller().getContactEmail()) ? ixverixAccount.getCurrentFulfiller().getContactEmail(): ixverixEmail;

                    message = "Dear "+getString(R.string.merchant_name)+": \n\n"+ message +"\n\n";

                    String subject = "SPECIAL ORDER: "+mWine.getWine_name();
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(Intent.EXTRA_TEXT, message);

                    startActivity(Intent.createChooser(intent, "Send Email"));
                }


            }else if(action.equals(ACTIONS[3])){
                // The bottle is marked unwanted and pending delete before the dialog opens;
                // pressing cancel leaves these values set on the in-memory bottle.
                mWine.setCork_want("false");
                mWine.setSynchronization_status(Bottle.SYNCHRONIZATION_STATUS_PENDING_DELETE);
                final Bottle fMeWine = mWine;
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.title_remove_item)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Utils.log("#me "+getType()+" delete favorite");
                                doRemoveWineFromFavorites(fMeWine);
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, null).show();
            }else{
                String snackText = "Currently is not available";
                SpannableStringBuilder snackBarText = new SpannableStringBuilder().append(snackText);
                snackBarText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, snackText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                Snackbar.make(mView, snackBarText, Snackbar.LENGTH_SHORT).show();
            }
        }else{
            // The dialog reports back through onQuantityPicked or onCancel.
            WLBottleQtyPickerDialogFragment dialogFragment = new WLBottleQtyPickerDialogFragment(getActivity(), mWine, wineVintage, this);
            dialogFragment.show(getFragmentManager(), "quantity_picker");
        }
    }




    @Override
    public void onRatingBarChange(Bottle mWine, float newRating) {
        mWine.getCork_uuid();
        mWine.getUUID();
        // Records the new rating, marks the bottle as saved and pending upload, then persists it
        // in the background; the outcome arrives in onRatingChangeComplete.
        mWine.addUserRating(newRating);
        mWine.setSavedToCellar(true);
        mWine.setSynchronization_status(Bottle.SYNCHRONIZATION_STATUS_PENDING_PUT);

        ChangeBottleRatingTask task = new ChangeBottleRatingTask(mContext, this);
        task.execute(mWine);
    }

    @Override
    public void onQuantityPicked(int quantity) {
        // Only a positive quantity changes the bag, so only then is the badge refreshed.
        if(quantity > 0) {
            WLMainActivity activity = (WLMainActivity) getActivity();
            activity.setBagCountIcon();
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void priceFetchFinished() {
        // Redraws rows with the prices just received, then requests the next page; the chain ends
        // when fetchPrice(int) finds currentFetchIndex past the end.
        if(mListAdapter != null) mListAdapter.notifyDataSetChanged();

        fetchPrice(currentFetchIndex);
    }

    @Override
    public void priceFetchFailed() {
        // Do nothing
    }

    @Override
    public void priceFetchUpdated(Bottle bottle) {
    }


    @Override
    public void setBottles(List<Bottle> bottles) {
        // Favorites data from the presenter is shown directly and prices are fetched afterwards.
        parentFragment.stopRefreshing();
        doUpdateList(bottles, true);
    }

    @Override
    public void onFailure(String error) {
        parentFragment.hideProgress();
        parentFragment.stopRefreshing();
    }

    @Override
    public void setOrders(List<Order> orders) {
        // The orders themselves are not used here; the purchased wines request follows, and its
        // response reloads the list from the database.
        orderPresenter.getPurchasedWines();
    }

    @Override
    public void onResponsePurchasedWines() {
        // Reload with prices, since this path follows a network refresh.
        getBottlesFromDatabase(true);
    }

    @Override
    public void onResponseOrderSuccess(String merchantOrderId) {

    }

    @Override
    public void onResponseOrderValidation(ResponseWLOrder response) {

    }

    @Override
    public void onResponseOrderValidationSuccess(ResponseWLOrder response) {

    }

    @Override
    public void onResponsePaymentToken() {

    }

    @Override
    public void onUpdateListComplete(List<Bottle> updatedBottles, boolean withFetchPrice) {
        Utils.log("/// onUpdateListComplete");
        // Adopts the task's list object and hands it to the adapter; price paging restarts at 0
        // only when rows exist and prices were requested.
        mWinesList = updatedBottles;
        mListAdapter.setBottles(mWinesList);

        toggleListView(isEmptyList());

        if(!isEmptyList() && withFetchPrice) {
            fetchPrice(0);
        }
    }

    @Override
    public void onGetBottlesComplete(List<Bottle> result, boolean withFetchPrice) {
        // Cleared first so the read counts as finished; doUpdateList then cancels and drops the
        // task reference.
        asyncTaskRunning = false;
        doUpdateList(result, withFetchPrice);
    }

    @Override
    public void onDeleteBottleComplete(boolean result, Bottle bottle) {
        Utils.log("/// onDeleteBottleComplete called");
        // A successful delete shows the removed message and queues the bottle on the bottle
        // presenter; a failed one shows the connection error.
        int resID = result ? R.string.removed_from_favorites : R.string.error_connection;
        String message = mContext.getString(resID);

        if(result){
            bottlePresenter.addBottleToQueue(bottle);
        }

        // The snackbar is shown only while the view exists and is visible.
        if(getView() != null && isVisible()) {
            SpannableStringBuilder snackBarText = new SpannableStringBuilder().append(message);
            snackBarText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Snackbar.make(mView, snackBarText, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRatingChangeComplete(boolean result, Bottle fBottle) {
        // Only a successful local rating change queues the bottle on the bottle presenter.
        if(result){
            bottlePresenter.addBottleToQueue(fBottle);
            Utils.log("/// WLMeListFragment::onRatingChangeComplete OK");
        }else {
            Utils.log("/// WLMeListFragment::onRatingChangeComplete failed: result is false");
        }
    }

    @Subscribe
    public void onStoreChanged(ChangeStoreEvent event){
        Utils.log("/// onStoreChanged() MeListFragment");
        refreshAllowsSpecialOrder();
    }


    /**
     * Prefers the host activity and falls back to AppConstants.mCurrentActivity; returns null when
     * neither is a WLMainActivity.
     */
    private WLMainActivity getMainActivity(){
        WLMainActivity activity = null;
        if(getActivity() != null && getActivity() instanceof WLMainActivity){
            activity = (WLMainActivity) getActivity();
        }
        if(activity == null && AppConstants.mCurrentActivity instanceof WLMainActivity){
            activity = (WLMainActivity)AppConstants.mCurrentActivity;
        }

        return activity;
    }
}
