/*
 * Lets the user pick a replacement wine from a sectioned list. onActivityCreated reads winery_url
 * and current_bottle from the host activity's intent, shows a progress dialog and asks
 * BottlesPresenter for candidate bottles. Results reach setBottles directly or arrive as a local
 * broadcast handled by receiver. Without a shipping state the list is shown at once; otherwise
 * BottleAPI fetches prices, and the PriceView callbacks regroup the bottles on a worker thread.
 * Every path stores bottlePair and posts to handler, which builds the adapters; a chosen bottle
 * goes on to ChooseVintageActivity, and the host finishes with one of the two result codes.
 */
package com.ixverix.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixverix.activity.ChooseVintageActivity;
import com.ixverix.adapter.ChangeWineRecyclerAdapter;
import com.ixverix.adapter.SectionedAdapter;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.presenter.BottlesPresenter;
import com.ixverix.services.utils.BottleAPI;
import com.ixverix.services.utils.IxverixApi;
import com.ixverix.tnb.R;
import com.ixverix.utilities.Data;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.Utils;
import com.ixverix.views.BottlesView;
import com.ixverix.views.PriceView;
import com.orhanobut.hawk.Hawk;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ChangeWineViewFragment extends BaseFragment implements PriceView, DialogInterface.OnCancelListener, Serializable, BottlesView {
    /**
     * Result codes handed to the host activity's caller: 301 after a vintage is chosen, 302 when
     * the user reports that the wine is not listed.
     */
    public static final int RESULT_CHANGE_WINTAGE = 301;
    public static final int RESULT_WRONG_WINE = 302;
    private Context mContext;
    /**
     * Holds the last list received; the price callbacks read it to build bottlePair, so it must be
     * set before fetchPriceForBottles starts.
     */
    private ArrayList<Bottle> allBottles;
    private IxverixAppDialog prgBar;

    private Bottle currentBottle;
    private String from;
    private RecyclerView m_recyclerview;

    private String winery_url;
    private BottlesPresenter presenter;
    /**
     * Prevents double registration, because onResume runs on every return to the screen while the
     * receiver is removed only in onDestroy.
     */
    private boolean isReceiverRegistered;
    private IntentFilter intentFilter = new IntentFilter();
    /**
     * Section titles paired with their bottles. The receiver, setBottles or a worker thread writes
     * it, and handler reads it after the message is posted.
     */
    List<Pair<String, List<Bottle>>> bottlePair;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_changewineview, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on mContext and the filter action set in onActivityCreated, which the lifecycle
        // runs before onResume.
        registerReceiver();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        presenter = new BottlesPresenter(getContext(), this);
        mContext = getActivity();
        // The dialog must exist before startLoading, which sets its message and shows it.
        showProgess();
        initScreen();
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {

            winery_url = bundle.getString("winery_url");
            currentBottle = (Bottle) bundle.getSerializable("current_bottle");

        }
        // The filter is filled here but registered in onResume, so the action is already present
        // at the first registration.
        intentFilter.addAction("com.ixverix.webservices.rsqwrongwine");

        startLoading();
    }

    private void initScreen() {
        m_recyclerview = (RecyclerView) getView()
                .findViewById(R.id.list_change_view);

        m_recyclerview.setLayoutManager(new LinearLayoutManager(mContext));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);


        m_recyclerview.addItemDecoration(dividerItemDecoration);


    }

    private void startLoading() {
        // stateParams is the query fragment for the logged URL, and stateParam2 is the bare state
        // code for the presenter; both stay empty when the account has no shipping state.
        String stateParams = "";
        String seperator = "&";
        String stateParam2 = "";

        if (!IxverixAccount.getInstance(getActivity()).noShippingState()) {
            stateParams = "&state=" + IxverixAccount.getInstance(getActivity()).getShippingAddress().getCodeStateStr();
            stateParam2=IxverixAccount.getInstance(getActivity()).getShippingAddress().getCodeStateStr();
        }

        // Picks the separator for the paging parameters: a URL that already has a query gets "&",
        // and one without a query gets "?".
        if (winery_url != null && winery_url.equals("") == false) {
            URL url = null;
            try {
                url = new URL(winery_url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            String query = url.getQuery();
            if (query != null && query.length() > 0) {
                seperator = "&";
            } else {
                seperator = "?";
            }
        }
        int limit = 15;

        // Splits the last path segment into ids. For a segment "123.json?cork=456", splitting on
        // "=" gives corkId "456", and splitting the left part on "." gives id "123". With no "="
        // in the segment, corkId is the whole segment, e.g. "123.json", while id is still "123".
        String[] separated = winery_url.split("/");
        String[] lastSeparated = separated[separated.length -1].split("=");
        String[] lastSeparated2 = lastSeparated[0].split("\\.");
        String corkId= lastSeparated[lastSeparated.length-1];

        String id= lastSeparated2[0];
        // Built with limit 15 and page 1 only for the log line; the request itself passes the
        // parsed ids, the same limit and page, and the state code to the presenter.
        String url = winery_url + seperator + "limit=" + limit + "&page=" + 1 + stateParams;

        if (Utils.checkInternet(getActivity())) {
            prgBar.setMessage(getActivity().getResources().getString(R.string.dryncing));

            prgBar.show();
            IxverixApi ixverixApi = new IxverixApi();
            Utils.log("url = " + url);
            presenter.reqWrongWine(id,corkId,15,1,stateParam2);

        } else if (getActivity() != null) {
            if (prgBar != null && prgBar.isShowing()) {
                prgBar.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Connection Issue").setMessage("The Internet connection appears to be offline.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.create();
            builder.show();
        }
    }


    private void registerReceiver() {
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, intentFilter);
            isReceiverRegistered = true;
        }
    }

    private void unRegisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
            isReceiverRegistered = false;
        }
    }

    @Override
    public void onDestroy() {
        unRegisterReceiver();
        super.onDestroy();
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Compares the action before reading the "wrong_wine" list from the "data" bundle.
            if (intent.getAction().equals("com.ixverix.webservices.rsqwrongwine")) {
                Bundle bundle = intent.getBundleExtra("data");
                if (bundle != null) {
                    allBottles = (ArrayList<Bottle>) bundle.getSerializable("wrong_wine");

                    if (allBottles != null && allBottles.size() > 0) {
                        // Same branching as setBottles: without a shipping state the bottles go
                        // straight into an empty "Wines for Sale" section plus "All wines".
                        // Otherwise prices are fetched first, and the dialog stays up until
                        // handler dismisses it.
                        if (IxverixAccount.getInstance(getActivity()).noShippingState()) {
                            bottlePair = new ArrayList<>();
                            bottlePair.add(new Pair("Wines for Sale", new ArrayList<Bottle>()));
                            bottlePair.add(new Pair("All wines", allBottles));
                            handler.sendEmptyMessage(0);

                        } else {
                            prgBar.setMessage("Fetching prices...");
                            prgBar.show();

                            fetchPriceForBottles(allBottles);

                        }
                    } else {
                        // An empty or missing list only hides the dialog, which leaves the
                        // RecyclerView without an adapter.
                        if (prgBar != null && prgBar.isShowing()) {
                            prgBar.dismiss();
                        }
                    }
                } else {

                    if (prgBar != null && prgBar.isShowing()) {
                        prgBar.dismiss();
                    }
                }
            }

        }
    };

    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Skips the work once the host is gone or the view was never set up; the progress
            // dialog is then left as it is.
            if (getActivity() == null || getActivity().isFinishing() || m_recyclerview == null)
                return;


            ChangeWineRecyclerAdapter m_recycler_adapter = new ChangeWineRecyclerAdapter(getActivity(), bottlePair, new ChangeWineRecyclerAdapter.OnItemClickListener() {

                @Override
                public void onItemClick(Bottle bottle) {

                    Intent intent = new Intent(getActivity(), ChooseVintageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The bottle travels through Hawk under "bottle", where ChooseVintageFragment
                    // reads it, and not inside the intent.
                    Hawk.put("bottle", bottle);
                    intent.putExtra("isFromChangeWine", true);
                    // Request code 100 is matched in onActivityResult.
                    startActivityForResult(intent, 100);

                }

                @Override
                public void onItemClick() {
                    wineNotHereTapped();
                }

            });

            List<SectionedAdapter.Section> sections = new ArrayList<>();


            // Places headers at the adapter position where each section's bottles start. Pairs
            // with no bottles, or whose first bottle is labelled "Footer", get no header and do
            // not advance the count. For example, sections of 3 and 10 bottles yield headers at 0
            // and 3, while an empty "Wines for Sale" yields a single header at 0.
            int count = 0;
            for (Pair<String, List<Bottle>> pair : bottlePair) {
                if (!pair.second.isEmpty() && !pair.second.get(0).getLabel().equals("Footer")) {
                    sections.add(new SectionedAdapter.Section(count, pair.first));
                    count += pair.second.size();
                }
            }

            //Sections
            SectionedAdapter.Section[] dummy = new SectionedAdapter.Section[sections.size()];
            SectionedAdapter mSectionedAdapter = new
                    SectionedAdapter(mContext, bottlePair, m_recycler_adapter);


            mSectionedAdapter.setSections(sections.toArray(dummy));

            m_recyclerview.setAdapter(mSectionedAdapter);


            if (prgBar != null && prgBar.isShowing()) {
                prgBar.dismiss();
            }
        }
    };

    private void wineNotHereTapped() {
        // Returns 302 to whoever launched the host activity, with no data.
        getActivity().setResult(RESULT_WRONG_WINE);

        getActivity().finish();
    }

    private void fetchPriceForBottles(ArrayList<Bottle> bottles) {
        BottleAPI api = new BottleAPI(mContext);

        api.fetchPricesForBottles(bottles, "", this, true);

    }

    @Override
    public void priceFetchFinished() {

        // Regrouping runs off the main thread; the result goes back through handler, and no views
        // are touched here.
        new Thread() {

            public void run() {
                // Builds the section pairs from the priced bottles held in allBottles.
                bottlePair = Data.getAllData(getActivity(), allBottles);

                handler.sendEmptyMessage(0);


            }
        }.start();
    }

    @Override
    public void priceFetchFailed() {


        // Failure takes the same path as success, so the list is still shown with whatever price
        // data the bottles carry.
        new Thread() {

            public void run() {
                bottlePair = Data.getAllData(getActivity(), allBottles);

                handler.sendEmptyMessage(0);
            }
        }.start();

    }

    /**
     * Per-bottle updates are ignored; the list is rebuilt only once the whole fetch ends.
     */
    @Override
    public void priceFetchUpdated(Bottle bottle) {


    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed choice from ChooseVintageActivity is forwarded; its data intent,
        // holding vintage, bottle and year, is passed on unchanged with code 301.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {

            getActivity().setResult(RESULT_CHANGE_WINTAGE, data);
            getActivity().finish();

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only closes the dialog; a request already sent is not stopped here.
        dialog.cancel();

    }

    private void showProgess() {
        prgBar = IxverixAppDialog.show(getActivity(), "", true, false, this);
    }
    /**
     * Prefers the winery name and falls back to the wine name when that is null or empty; with no
     * current bottle the result is "".
     */
    public String getSearchText() {
        String textSearch;
        if (currentBottle == null) {
            textSearch = "";

        } else {
            textSearch = currentBottle.getWinery_name();

            if (textSearch == null || textSearch.length() <= 0)
                textSearch = currentBottle.getWine_name();
        }

        return textSearch;
    }

    @Override
    public void onFailure(String message) {

    }

    @Override
    public void setBottles(List<Bottle> bottles) {
        // Dismissed first and shown again with a new message if prices must be fetched, so the
        // dialog is visible only while work remains.
        prgBar.dismiss();

        // The cast requires the presenter to deliver an ArrayList; any other List type would throw
        // ClassCastException.
        allBottles = (ArrayList<Bottle>) bottles;

        if (allBottles != null && allBottles.size() > 0) {
            if (IxverixAccount.getInstance(getActivity()).noShippingState()) {
                bottlePair = new ArrayList<>();
                bottlePair.add(new Pair("Wines for Sale", new ArrayList<Bottle>()));
                bottlePair.add(new Pair("All wines", allBottles));
                handler.sendEmptyMessage(0);

            } else {
                prgBar.setMessage("Fetching prices...");
                prgBar.show();
                for (int i = 0; i < allBottles.size(); i++) {
                    Utils.logBottle(allBottles.get(i));
                }
                fetchPriceForBottles(allBottles);

            }
        } else {

            if (prgBar != null && prgBar.isShowing()) {
                prgBar.dismiss();
            }
        }
    }

}
