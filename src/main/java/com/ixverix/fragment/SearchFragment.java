/*
 * Runs wine search for the user: suggests words as they type, sends a query, shows the results
 * list, then fills in prices and for-sale marks. Suggestions come synchronously from a native
 * lookup through getSuggestions and parseArrayFromSearchResult and are shown by
 * SearchResultAdapter. Search results arrive either through setBottles and onFailure, called by
 * BottlesPresenter, or through the local broadcast receiver. Both paths keep one bottle per wine,
 * show it with CustomWineAdapter, start a PricePresenter fetch for the current shipping state and
 * run checkHasRetailPrice. mBottles, mSearchKey, shouldFetchBottlePrices and priceFetchKey are
 * shared by all these paths, and refreshPrices later copies saved prices into the bottles from a
 * worker thread. onActivityCreated must run before any search call, because it creates the
 * progress dialog, the presenter and the list references.
 */
package com.ixverix.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixverix.activity.ChooseVintageActivity;
import com.ixverix.activity.MyWinesActivity;
import com.ixverix.activity.SearchActivity;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.BottleList;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.PriceBean;
import com.ixverix.bean.Vintage;
import com.ixverix.database.PriceDatabaseUtils;
import com.ixverix.presenter.BottlesPresenter;
import com.ixverix.presenter.PricePresenter;
import com.ixverix.services.utils.IxverixApi;
import com.ixverix.tnb.R;
import com.ixverix.utilities.CallBackListener;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.Utils;
import com.ixverix.views.BottlesView;
import com.ixverix.views.PriceView;
import com.orhanobut.hawk.Hawk;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends BaseFragment implements AdapterView.OnItemClickListener, PriceView, DialogInterface.OnCancelListener, BottlesView {

    // Native library providing the word suggestions for the search box
    static {
        // The outcome is stored in Utils.isLoadLibrary so getSuggestions can skip the native call
        // and return an empty list. Throwable is caught because a missing library raises an Error,
        // not an Exception.
        try {
            System.loadLibrary("hello-jni");
            Utils.isLoadLibrary = true;
        } catch (Throwable e) {
            Utils.isLoadLibrary = false;
            e.printStackTrace();
        }
    }

    /**
     * Set from getActivity in onActivityCreated and null before that; hideKeyboard checks it for
     * that reason.
     */
    private Context mContext;

    private ListView mListView;
    private LayoutInflater inflater;
    /**
     * The last query sent. A new query equal to it, with results still held, reuses mBottles
     * instead of searching again; it is also the query retried after a failure and the text shown
     * in the "No Results" message.
     */
    private String mSearchKey;
    /**
     * Prompt view shown while the search text is blank and hidden while suggestions or results are
     * listed.
     */
    private View mTextView;
    private TextView mEmptyTextView;

    private CustomWineAdapter mWineAdapter;
    private IxverixAppDialog mProgressDialog;
    /**
     * Static, so one list is shared by every instance of this fragment. It holds the results after
     * duplicates are removed and is read or replaced by setBottles, the receiver, refreshPrices
     * and checkHasRetailPrice.
     */
    private static ArrayList<Bottle> mBottles;
    private SearchView mSearchView;

    /**
     * The most recent retail check task, kept so killAsyncTask can cancel it.
     */
    private checkHasRetailPrice mCheckPrice;
    /**
     * Set true before each search or reuse of results and cleared in onPause. The reuse path sees
     * false only after a pause, and then starts a fresh price fetch.
     */
    private boolean shouldFetchBottlePrices;


    /**
     * Built lazily by getPriceFetchKey and reset to null in onPause, so the first fetch after a
     * pause uses a new key.
     */
    private String priceFetchKey;

    /**
     * US symbols keep the decimal point a dot whatever the device locale. The pattern always gives
     * two decimals and no grouping, e.g. 12.5 gives "12.50" and 1234.5 gives "1234.50".
     */
    private DecimalFormat priceFormat = new DecimalFormat("##.00", new DecimalFormatSymbols(Locale.US));

    /**
     * Request code used when onItemClick starts the vintage chooser for a result; onActivityResult
     * matches it.
     */
    private static int REQUEST_CHANGE_WINE = 15;

    /**
     * Receives its single action in onActivityCreated before registerReceiver uses it.
     */
    private IntentFilter intentFilter = new IntentFilter();
    /**
     * registerReceiver runs from both onActivityCreated and onResume; this flag keeps the receiver
     * from being registered twice or unregistered when it is not registered.
     */
    private boolean isReceiverRegistered;


    /**
     * Reports search results back to setBottles and errors to onFailure, because this fragment is
     * passed in as the BottlesView.
     */
    private BottlesPresenter bottlesPresenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Makes the host activity rebuild its options menu whenever this fragment's view is
        // created.
        getActivity().invalidateOptionsMenu();
        return inflater.inflate(R.layout.f_search, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bottlesPresenter = new BottlesPresenter(getContext(), this);

        // Creates mProgressDialog, which doRequestSearch later calls setMessage and show on
        // without a null check, so this must happen before any search.
        showProgess();

        // The views are looked up only when a root view exists; mListView is used right after, so
        // a missing view would fail there.
        if (getView() != null) {
            mListView = (ListView) getView().findViewById(R.id.f_search_listview);
            mTextView = getView().findViewById(R.id.l_search_view);
            mEmptyTextView = (TextView) getView().findViewById(R.id.f_search_empty_textview);
        }

        mListView.setOnItemClickListener(this);

        mContext = getActivity();

        // Results broadcast under this action reach the receiver field below.
        intentFilter.addAction("com.ixverix.webservices.rspSearchWines");
        // Kept for CustomWineAdapter.getView, which inflates wine rows with it.
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        registerReceiver();

    }

    /**
     * Called with the submitted search text. Blank text only drops focus and the keyboard. Text
     * equal to mSearchKey while results are held reattaches the wine list without a request. Any
     * other text becomes the new key and starts a search.
     */
    public void onSearchButtonClicked(String query) {

        if (Objects.equals(query, "") || query == null || query.length() == 0) {

            if (mSearchView != null) mSearchView.clearFocus();
            hideKeyboard();

        } else {
            hideSoftKeyboard(getActivity());
            // Example: submitting "merlot" twice in a row; the second time mBottles is non-empty
            // and the key matches, so no request is sent.
            if (mSearchKey != null && mSearchKey.equals(query) && (mBottles != null && mBottles.size() > 0)) {

                if (mSearchView != null) mSearchView.setQuery(mSearchKey, false);

                if (mWineAdapter != null) {
                    mListView.setAdapter(mWineAdapter);
                } else {
                    mWineAdapter = new CustomWineAdapter(mBottles);
                    mListView.setAdapter(mWineAdapter);
                }
                mListView.setDividerHeight(0);

                // The flag is false here only if onPause ran since the last search, so prices are
                // fetched once again after returning to the screen.
                if (!shouldFetchBottlePrices) {
                    shouldFetchBottlePrices = true;
                    fetchPriceForBottles(mBottles);
                }
            } else {
                mSearchKey = query;
                if (mSearchView != null)
                    mSearchView.setQuery(mSearchKey, false);


                // Marks that this new search should fetch prices; onPause clears it again.
                shouldFetchBottlePrices = true;

                doRequestSearch(query);
            }

        }
    }

    /**
     * Hides the soft keyboard using the window token of whichever view currently has focus in the
     * activity.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Called as the user types. It stores the search view for later calls, then shows the
     * suggestion list with one-pixel dividers for non-blank text or the prompt view for blank
     * text. Nothing changes while the fragment is not visible.
     */
    public void onSearchTextChanged(String text, SearchView searchView) {

        mSearchView = searchView;
        if (text != null && text.trim().length() > 0 && isVisible()) {

            // Suggestions are computed on the calling thread for each change of text, including
            // the native lookup.
            SearchResultAdapter mAdapter = new SearchResultAdapter(getSuggestions(getContext(), text));

            mListView.setVisibility(View.VISIBLE);
            mListView.setDividerHeight(1);
            mListView.setAdapter(mAdapter);

            mTextView.setVisibility(View.GONE);
            mEmptyTextView.setVisibility(View.GONE);

        } else if (isVisible()) {

            mListView.setVisibility(View.GONE);
            mTextView.setVisibility(View.VISIBLE);
            mEmptyTextView.setVisibility(View.GONE);

        }
    }

    /**
     * Only the last word goes to the native lookup and the earlier words are put back on each
     * result. Example: "red wi" gives index 4, looks up "wi" and prefixes results with "red ".
     * With no space, lastIndexOf gives -1, so index is 0 and the whole text is looked up with an
     * empty prefix. Any exception gives an empty list.
     */
    public static ArrayList<String> getSuggestions(Context context, String searchStr) {

        try {
            // Only the last word is completed; the words before it are kept as prefix
            int index = searchStr.lastIndexOf(" ") + 1;
            String search = searchStr.substring(index);

            if (Utils.isLoadLibrary) {
                // The word is lowercased with the US locale and passed together with the absolute
                // path of the suggestion words file.
                String result = stringFromJNI(search.toLowerCase(Locale.US), Utils.getSuggestionWordsFile(context).getAbsolutePath());
                return parseArrayFromSearchResult(result, searchStr.substring(0, index));
            }
            return new ArrayList<String>();
        } catch (Exception e) {
            return new ArrayList<String>();
        }
    }

    /**
     * Implemented in the library loaded by the static block; its result string is split by
     * parseArrayFromSearchResult.
     */
    public static native String stringFromJNI(String searchWord, String filename);

    @Override
    public void setBottles(List<Bottle> bottles) {
        hideProgress();
        mBottles = (ArrayList<Bottle>) bottles;
        if (mBottles != null && mBottles.size() > 0) {
            // Keep only the first bottle of each wine
            ArrayList<Bottle> g = new ArrayList<Bottle>();
            g.add(mBottles.get(0));
            for (Bottle bottle : mBottles) {
                boolean flag = true;
                for (Bottle gr : g) {
                    if (gr.getWine_id().equals(bottle.getWine_id())) {
                        flag = false;
                        break;
                    }
                }
                if (flag) {
                    g.add(bottle);
                }
            }

            mBottles = g;

            mWineAdapter = new CustomWineAdapter(mBottles);
            mListView.setAdapter(mWineAdapter);
            mListView.setDividerHeight(0);
            // Without a shipping state no prices are fetched and only the dialog is closed.
            // Otherwise PricePresenter reports back through priceFetchUpdated, priceFetchFinished
            // and priceFetchFailed.
            if (IxverixAccount.getInstance(mContext).noShippingState()) {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();

            } else {
                String currentStateCode = IxverixAccount.getInstance(mContext).currentStateCode();

                PricePresenter operation = PricePresenter.getOperationWithBottles(this.mContext, getPriceFetchKey(), currentStateCode, mBottles, this);
                operation.setSavePrice(true);
                operation.startFetching();

            }


        } else {

            // A null or empty result hides both the list and the prompt and shows the query in the
            // empty message.
            mListView.setVisibility(View.GONE);
            mTextView.setVisibility(View.GONE);

            mEmptyTextView.setVisibility(View.VISIBLE);
            mEmptyTextView.setText("No Results for \"" + mSearchKey + "\"");
        }

        hideKeyboard();

        if (mSearchView != null) mSearchView.clearFocus();

        // A new retail check runs after every result set, including an empty one, where its loop
        // does nothing.
        mCheckPrice = new checkHasRetailPrice();
        mCheckPrice.execute();
    }

    @Override
    public void onFailure(String message) {
        hideProgress();
        Utils.displayErrorMessage(getContext(), message, getString(R.string.common_error_title), new CallBackListener() {
            @Override
            public void callBack() {
                if (mSearchView != null) mSearchView.setQuery(mSearchKey, false);
                shouldFetchBottlePrices = true;
                doRequestSearch(mSearchKey);
            }
        });
    }

    private void hideProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();

        }
    }


    /**
     * Splits the native result into display strings. Example: "merlot;;;malbec" with prefix "red "
     * gives "red Merlot" and "red Malbec". Text after "::" in an entry is dropped. Null or empty
     * input gives an empty list.
     */
    public static ArrayList<String> parseArrayFromSearchResult(String str, String prefix) {

        ArrayList<String> array = new ArrayList<String>();

        if (str == null || str.length() == 0) {
            return array;
        }

        // Entries are separated by ";;;"; the word is the part before "::"
        String strArray[] = str.split(";;;");

        for (String element : strArray) {

            String[] str1 = element.split("::");
            String steStr = str1[0];

            // Only the first letter is uppercased; the rest of the word stays as returned.
            array.add(prefix + steStr.substring(0, 1).toUpperCase(Locale.US) + steStr.substring(1));

        }

        return array;
    }

    /**
     * Row view references stored in each row's tag, so recycled rows skip findViewById.
     */
    public static class ViewHolder {

        public TextView wineNameTextView;
        public TextView wineRegionTextView;
        public TextView winePriceTextView;

        public ImageView wineImageView;
        public ImageView forSaleIv;

    }

    /**
     * Shows result bottles with label image, name, region, display price and a for-sale icon. The
     * price comes from refreshPrices and the icon flag from checkHasRetailPrice; both are followed
     * by notifyDataSetChanged so rows pick up the new values.
     */
    public class CustomWineAdapter extends BaseAdapter {

        private ArrayList<Bottle> bottles;
        /**
         * Shared field, overwritten on each getView call and valid only within that call.
         */
        ViewHolder viewHolder;

        public CustomWineAdapter(ArrayList<Bottle> bottles) {
            this.bottles = bottles;

        }

        @Override
        public int getCount() {
            return bottles.size();
        }

        @Override
        public Object getItem(int position) {
            return bottles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the list cannot tell rows apart by id.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no view to recycle; otherwise its holder
            // comes from the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.e_search_list_wine_row, null);

                viewHolder.wineImageView = (ImageView) convertView.findViewById(R.id.e_search_list_wine_row_imageview);
                viewHolder.wineNameTextView = (TextView) convertView.findViewById(R.id.e_search_list_wine_row_name_textview);
                viewHolder.wineRegionTextView = (TextView) convertView.findViewById(R.id.e_search_list_wine_row_region_textview);
                viewHolder.winePriceTextView = (TextView) convertView.findViewById(R.id.e_search_list_wine_row_price_textview);
                viewHolder.forSaleIv = (ImageView) convertView.findViewById(R.id.e_forsale_imageview);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Loads the label URL with the default wine image shown until it arrives.
            if (bottles.get(position).getLabel() != null && bottles.get(position).getLabel().length() > 0) {
                Glide.with(getContext())
                        .load(bottles.get(position).getLabel())
                        .placeholder(R.drawable.default_wine_image)
                        .into(viewHolder.wineImageView);
            } else {
                // Without a label URL the placeholder is loaded, so a recycled row drops the old image.
                Glide.with(getContext())
                        .load((String) null)
                        .placeholder(R.drawable.default_wine_image)
                        .into(viewHolder.wineImageView);
            }

            viewHolder.wineNameTextView.setText(bottles.get(position).getWine_name());
            viewHolder.wineRegionTextView.setText(bottles.get(position).getRegion());

            // Set by refreshPrices; cleared to "" when no price applies, so a recycled row never
            // keeps another bottle's price.
            if (bottles.get(position).hasDisplayPrice()) {
                viewHolder.winePriceTextView.setText(bottles.get(position).getDisplayPrice());
            } else {
                viewHolder.winePriceTextView.setText("");
            }
            // The for-sale icon follows the flag set by checkHasRetailPrice; GONE also removes its
            // space in the row.
            if (bottles.get(position).getHasBottle_Retail_Price()) {
                viewHolder.forSaleIv.setVisibility(View.VISIBLE);
            } else {
                viewHolder.forSaleIv.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideKeyboard();
        if (mListView.getAdapter() instanceof CustomWineAdapter) {
            Intent intent = new Intent(mContext, ChooseVintageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The selected bottle is put into Hawk storage under "bottle" before the activity
            // starts, instead of travelling in the intent.
            Hawk.put("bottle", mListView.getAdapter().getItem(position));
            // Exactly one of the three mode extras is true. From MyWinesActivity it is a plain
            // search; from SearchActivity it is either the could-not-match flow, which forwards
            // the "image" extra, or a change of wine that waits for a result.
            if (getActivity() instanceof MyWinesActivity) {

                intent.putExtra("isFromSearchWine", true);
                intent.putExtra("isFromChangeWine", false);
                intent.putExtra("isFromCouldNotMatchView", false);
                startActivity(intent);
            } else if (getActivity() instanceof SearchActivity) {
                if (getActivity().getIntent().getBooleanExtra("isFromCouldNotMatchView", false)) {
                    intent.putExtra("isFromCouldNotMatchView", true);
                    intent.putExtra("isFromChangeWine", false);
                    intent.putExtra("isFromSearchWine", false);
                    intent.putExtra("image", getActivity().getIntent().getStringExtra("image"));
                    startActivity(intent);
                } else {
                    intent.putExtra("isFromChangeWine", true);
                    intent.putExtra("isFromSearchWine", false);
                    intent.putExtra("isFromCouldNotMatchView", false);
                    // The result comes back in onActivityResult, which passes an OK result on to
                    // the host activity.
                    startActivityForResult(intent, REQUEST_CHANGE_WINE);
                }
            }

        }
    }

    /**
     * Trims the query, then without internet offers a retry dialog; with internet shows the
     * progress dialog and asks bottlesPresenter to search. Results come back through setBottles or
     * onFailure.
     */
    private void doRequestSearch(String searchString) {

        Utils.becons("[Search Wine] Text Search");

        searchString = searchString.trim();

        IxverixApi webService = new IxverixApi();
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("query", searchString);
            parameters.put("format", "xml");
            parameters.put("device_id", Utils.deviceId(mContext));
            parameters.put("prod", "tnb");
            parameters.put("version", Utils.getDeviceVersion());

            if (!IxverixAccount.getInstance(mContext).noShippingState()) {

                parameters.put("ship_to_state", IxverixAccount.getInstance(mContext).currentStateCode());
            }
            if (Utils.checkInternet(mContext)) {

                // Closed again by hideProgress in setBottles or onFailure, or by the receiver.
                mProgressDialog.setMessage("Fetching wines...");
                mProgressDialog.show();

                bottlesPresenter.searchWines(searchString);
            } else {
                // Final copy so the Retry listener can resend the trimmed query.
                final String queryDialog = searchString;

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(mContext.getResources().getString(R.string.netcheck_title));
                builder.setMessage(mContext.getResources().getString(R.string.netcheck_msg));

                // Retry runs the whole method again, so it offers the dialog again until a
                // connection is found.
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doRequestSearch(queryDialog);

                    }
                });

                builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                });
                AlertDialog dialog = builder.create();

                builder.show();

            }
        } catch (JSONException e) {

            // Reached if building the parameters throws; the dialog is closed so it does not stay
            // on screen.
            e.printStackTrace();

            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();

        }
    }

    /**
     * Starts a price fetch for the given bottles only while shouldFetchBottlePrices is set and a
     * shipping state exists; otherwise it just closes the progress dialog.
     */
    private void fetchPriceForBottles(ArrayList<Bottle> bottles) {
        if (shouldFetchBottlePrices) {

            if (IxverixAccount.getInstance(mContext).noShippingState()) {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
            } else {
                String currentStateCode = IxverixAccount.getInstance(mContext).currentStateCode();

                PricePresenter operation = PricePresenter.getOperationWithBottles(this.mContext, getPriceFetchKey(), currentStateCode, bottles, this);
                operation.setSavePrice(true);
                operation.startFetching();
            }
        } else {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }

    }

    /**
     * Does nothing until a search view has been passed in through onSearchTextChanged and mContext
     * is set.
     */
    private void hideKeyboard() {
        if (mSearchView != null && mContext != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
    }


    /**
     * Idempotent thanks to isReceiverRegistered.
     */
    private void registerReceiver() {

        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, intentFilter);
            isReceiverRegistered = true;
        }

    }

    /**
     * Only unregisters when registered, so a second call is harmless.
     */
    private void unRegisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
            isReceiverRegistered = false;
        }
    }

    /**
     * Second path for search results, delivered by local broadcast under the filtered action.
     * Utils.isError inspects the "data" bundle and, on error, gets a retry callback for
     * mSearchKey. On success the BottleList under "response" goes through the same steps as
     * setBottles.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            Bundle data = intent.getBundleExtra("data");
            if (!Utils.isError(mContext, data, new CallBackListener() {
                @Override
                public void callBack() {
                    if (mSearchView != null) mSearchView.setQuery(mSearchKey, false);
                    shouldFetchBottlePrices = true;
                    doRequestSearch(mSearchKey);
                }
            })) {
                Bundle bundle = data;
                // Replaces the shared result list before duplicates are removed below.
                mBottles = ((BottleList) bundle.getSerializable("response")).getBottels();

                if (mBottles != null && mBottles.size() > 0) {
                    // Keep only the first bottle of each wine
                    ArrayList<Bottle> g = new ArrayList<Bottle>();
                    g.add(mBottles.get(0));
                    for (Bottle bottle : mBottles) {
                        boolean flag = true;
                        for (Bottle gr : g) {
                            if (gr.getWine_id().equals(bottle.getWine_id())) {
                                flag = false;
                                break;
                            }
                        }
                        if (flag) {
                            g.add(bottle);
                        }
                    }

                    // The deduplicated list replaces mBottles, so later price refreshes and retail
                    // checks work on the shown rows.
                    mBottles = g;

                    mWineAdapter = new CustomWineAdapter(mBottles);
                    mListView.setAdapter(mWineAdapter);
                    mListView.setDividerHeight(0);
                    if (IxverixAccount.getInstance(mContext).noShippingState()) {
                        if (mProgressDialog != null && mProgressDialog.isShowing())
                            mProgressDialog.dismiss();

                    } else {
                        String currentStateCode = IxverixAccount.getInstance(mContext).currentStateCode();

                        // SearchFragment.this is needed because this inside the anonymous receiver
                        // is the receiver itself.
                        PricePresenter operation = PricePresenter.getOperationWithBottles(mContext, getPriceFetchKey(), currentStateCode, mBottles, SearchFragment.this);
                        operation.setSavePrice(true);
                        operation.startFetching();

                    }


                } else {

                    mListView.setVisibility(View.GONE);
                    mTextView.setVisibility(View.GONE);

                    mEmptyTextView.setVisibility(View.VISIBLE);
                    mEmptyTextView.setText("No Results for \"" + mSearchKey + "\"");
                }
                hideKeyboard();

                if (mSearchView != null) mSearchView.clearFocus();

                // As in setBottles, the retail check runs after every delivered result set.
                mCheckPrice = new checkHasRetailPrice();
                mCheckPrice.execute();

            }
        }

    };

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
        refreshPrices();

        // Only MyWinesActivity is told to select entry 2; other hosts are left alone.
        if (getActivity() != null && getActivity() instanceof MyWinesActivity)
            ((MyWinesActivity)getActivity()).setSelected(2);


    }

    @Override
    public void onPause() {
        // Clearing the flag and key makes the next reuse of the same results start a new price
        // fetch under a new key.
        super.onPause();
        shouldFetchBottlePrices = false;
        priceFetchKey = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered only here, not in onPause, so results broadcast while paused still update
        // the list.
        unRegisterReceiver();
    }

    /**
     * Bound to the looper of the thread that creates the fragment. refreshPrices posts to it from
     * its worker thread, so notifyDataSetChanged runs there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mListView.getAdapter() != null && mListView.getAdapter() instanceof CustomWineAdapter) {
                ((CustomWineAdapter) mListView.getAdapter()).notifyDataSetChanged();
            }
        }
    };

    /**
     * Returns the same key for every fetch until onPause clears it; the next call then builds a
     * new key from the current time in milliseconds.
     */
    private String getPriceFetchKey() {
        if (priceFetchKey == null) {
            priceFetchKey = "kSearchWinesPriseFetch-" + System.currentTimeMillis();
        }
        return priceFetchKey;
    }

    @Override
    public void priceFetchUpdated(Bottle bottle) {
        if (bottle != null) {
            refreshPrices();

        }
    }

    /**
     * Works on a local reference to the current results. A worker thread reads all saved prices,
     * clears every bottle's display price, then writes "$" plus the formatted price into each
     * bottle and vintage with a matching bottle id. Example: a saved retail price "12.5" for a
     * bottle's id gives "$12.50". Any exception abandons the refresh without notifying the list.
     */
    private void refreshPrices() {
        final ArrayList<Bottle> bottles = mBottles;
        if (bottles != null && bottles.size() != 0) {
            Thread thread = new Thread() {
                public void run() {
                    try {
                        PriceDatabaseUtils pricedb = new PriceDatabaseUtils(getActivity().getApplicationContext());

                        ArrayList<PriceBean> cellerPrices = pricedb.getAllPrices();

                        for (Bottle bottle : bottles) {
                            bottle.setDisplayPrice("");
                        }

                        for (PriceBean price : cellerPrices) {
                            // Zero also stands for a missing or unparsable price, so such entries
                            // never set a display price.
                            float bottlePrice = convertToFloat(price.getIxverixRetailPrice());

                            if (bottlePrice != 0) {
                                for (Bottle bottle : bottles) {
                                    if (price.getBottleId().equals(bottle.getBottle_id())) {
                                        bottle.setDisplayPrice("$" + priceFormat.format(bottlePrice));
                                    }

                                    ArrayList<Vintage> vintages = (ArrayList<Vintage>) bottle.getVintageList();

                                    if (vintages != null && vintages.size() != 0) {
                                        for (int i = 0; i < vintages.size(); i++) {
                                            if (price.getBottleId().equals(vintages.get(i).getBottleId())) {
                                                vintages.get(i).setDisplayPrice("$" + priceFormat.format(bottlePrice));
                                            }
                                        }
                                    }
                                    // Runs for every bottle on every non-zero price, so a bottle
                                    // whose curation state is not resolved never keeps a display
                                    // price.
                                    if (!bottle.isCurationState_Resolved())
                                        bottle.setDisplayPrice("");
                                }
                            }
                        }

                    } catch (Exception e) {
                        return;
                    }

                    // Reached only when the loops finish without an exception.
                    handler.sendEmptyMessage(0);

                }
            };
            thread.start();
        }
    }

    /**
     * Parses a price string, e.g. "12.5" gives 12.5; null or non-numeric text gives 0, which
     * refreshPrices skips.
     */
    private float convertToFloat(String priceStr) {
        try {
            float bottlePrice = Float.parseFloat(priceStr);
            return bottlePrice;

        } catch (NumberFormatException | NullPointerException e) {
            e.printStackTrace();
            return 0;

        }
    }

    @Override
    public void priceFetchFinished() {
        mCheckPrice = new checkHasRetailPrice();
        mCheckPrice.execute();
    }

    @Override
    public void priceFetchFailed() {

    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {

        if (requestCode == REQUEST_CHANGE_WINE && resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    /**
     * Lists suggestion strings. getItem returns null, so rows handle taps themselves instead of
     * going through onItemClick.
     */
    private class SearchResultAdapter extends BaseAdapter {

        ArrayList<String> results;

        public SearchResultAdapter(ArrayList<String> result) {

            this.results = result;
        }

        @Override
        public int getCount() {
            // A null list shows no rows.
            return results != null ? results.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.e_search_list_textview, null);
            }

            TextView mTextView = (TextView) view.findViewById(R.id.e_searchlist_textview);
            mTextView.setText(results.get(position));

            // The arrow copies the suggestion into the search box to continue typing
            ImageView arrowImage = (ImageView) view.findViewById(R.id.e_searchlist_arrow_imageview);
            // The trailing space makes getSuggestions treat the whole suggestion as the prefix and
            // complete an empty next word; onSearchTextChanged is called directly to refresh the
            // list for the new text.
            arrowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String query = results.get(position);
                    if (mSearchView != null) mSearchView.setQuery(query + " ", false);
                    onSearchTextChanged(query + " ", mSearchView);
                }
            });

            // Tapping a row searches for that suggestion, with the same reuse and new-search logic
            // as onSearchButtonClicked but without the blank check.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {


                    if (mSearchView != null) {
                        Utils.hideKeyBoard(mSearchView, mContext);
                    }

                    String query = results.get(position);
                    // A suggestion equal to the last query, with results held, reattaches the wine
                    // list without a request.
                    if (mSearchKey != null && mSearchKey.equals(query) && (mBottles != null && mBottles.size() > 0)) {

                        if (mSearchView != null) mSearchView.setQuery(mSearchKey, false);

                        if (mWineAdapter != null) {
                            mListView.setAdapter(mWineAdapter);
                        } else {
                            mWineAdapter = new CustomWineAdapter(mBottles);
                            mListView.setAdapter(mWineAdapter);
                        }
                        mListView.setDividerHeight(0);

                        if (!shouldFetchBottlePrices) {
                            shouldFetchBottlePrices = true;
                            fetchPriceForBottles(mBottles);
                        }
                    } else {
                        mSearchKey = query;
                        if (mSearchView != null)
                            mSearchView.setQuery(mSearchKey, false);


                        shouldFetchBottlePrices = true;

                        doRequestSearch(query);
                    }


                }
            });
            return view;
        }

    }

    /**
     * Clears the query and collapses the search view when the drawer opens; onDrawerClosed only
     * collapses it.
     */
    public void onDrawerOpened() {

        if (mSearchView != null) {
            mSearchView.setQuery("", false);
            mSearchView.setIconified(true);
        }
    }

    public void onDrawerClosed() {

        if (mSearchView != null) {
            mSearchView.setIconified(true);
        }
    }

    /**
     * Creates the progress dialog with this fragment as its cancel listener; touches outside it do
     * not cancel it.
     */
    private void showProgess() {
        mProgressDialog = IxverixAppDialog.show(getActivity(), "", true, false, this);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog only closes it; any search already started still delivers its
        // results.
        dialog.cancel();
    }

    /**
     * For each held bottle, walks its vintages in order and sets the bottle's retail flag false
     * for each null vintage or vintage without a retail price, then true at the first vintage with
     * one and stops. Example: vintages null, no price, price leave it true; a bottle with none
     * priced ends false.
     */
    public class checkHasRetailPrice extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {


            if (mBottles != null) {
                for (int i = 0; i < mBottles.size(); i++) {

                    List<Vintage> vintages = mBottles.get(i).getVintageList();

                    for (Vintage vintage : vintages) {

                        if (vintage == null) {
                            if (mBottles != null) {
                                mBottles.get(i).setHasBottle_Retail_Price(false);
                            }
                        } else if (!vintage.hasRetailPrice(getActivity())) {

                            if (mBottles != null) {
                                mBottles.get(i).setHasBottle_Retail_Price(false);
                            }
                        } else if (mBottles != null) {
                            mBottles.get(i).setHasBottle_Retail_Price(true);
                            break;
                        }
                    }
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mWineAdapter != null) {
                mWineAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Cancels the retail check if it is waiting or running; cancel(true) interrupts the thread,
     * and a cancelled task skips onPostExecute, so the list is not refreshed by it.
     */
    public void killAsyncTask() {
        if (mCheckPrice != null && mCheckPrice.getStatus() == AsyncTask.Status.RUNNING) {
            mCheckPrice.cancel(true);
        }
        if (mCheckPrice != null && mCheckPrice.getStatus() == AsyncTask.Status.PENDING) {
            mCheckPrice.cancel(true);
        }
    }



}
