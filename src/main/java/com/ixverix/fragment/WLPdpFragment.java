/*
 * Shows the detail page for one wine bottle and keeps it in step with server data, local database
 * records, prices and the user's cellar. onCreate takes the bottle from the fragment arguments or
 * the scanning intent, merges cellar fields from the database and requests the full detail.
 * setBottle fills the views and asks for recommendations, and setBottles lists them and starts a
 * price pass for the current bottle. The first priceFetchFinished starts a second pass for the
 * recommended bottles, and the end of that pass fills in price, vintages and sale state.
 * currentBottle is shared, mutated state: vintage choices, favorite toggles and the server copy
 * all write into it, while onResume and onPause redraw the page, restore the scroll position and
 * bracket an analytics session.
 */
package com.ixverix.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.adapter.WLPdpNoteAdapter;
import com.ixverix.adapter.WLPdpReviewAdapter;
import com.ixverix.adapter.WLSearchFilterAdapter;
import com.ixverix.adapter.WLWineCardAdapter;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.BottleList;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.Property;
import com.ixverix.bean.ReviewBean;
import com.ixverix.bean.UserReview;
import com.ixverix.database.BottleDBUtils;
import com.ixverix.database.VintageDbUtils;
import com.ixverix.event.BottleUpdatedEvent;
import com.ixverix.interfaces.FulfillerStatusListener;
import com.ixverix.interfaces.OnItemClickListener;
import com.ixverix.interfaces.QuantityPickListener;
import com.ixverix.model.WLSearchFilter;
import com.ixverix.model.WLVintage;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.BottlePresenter;
import com.ixverix.presenter.BottlesPresenter;
import com.ixverix.presenter.FulfillerPresenter;
import com.ixverix.presenter.PricePresenter;
import com.ixverix.presenter.SearchPresenter;
import com.ixverix.services.object.SearchPreference;
import com.ixverix.services.response.Segment;
import com.ixverix.social.WLShareDialog;
import com.ixverix.tnb.R;
import com.ixverix.utilities.Copier;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WLPdpTagger;
import com.ixverix.views.BottleView;
import com.ixverix.views.BottlesView;
import com.ixverix.views.PriceView;
import com.facebook.shimmer.ShimmerFrameLayout;

import io.branch.referral.Branch;
import io.intercom.android.sdk.Intercom;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as the view for the bottle, price and recommendation presenters and as the listener of
 * the quantity picker. Most of the callbacks below check isAdded before touching views, because
 * results can arrive after the fragment has left the screen.
 */
public class WLPdpFragment extends BaseAuthFragment
        implements BottleView, PriceView, BottlesView, QuantityPickListener {
    /**
     * Argument key for where the bottle came from. The value "scan" makes onCreate read the bottle
     * from the activity intent's "scanbottle" extra instead of from the "bottle" argument.
     */
    public static final String BOTTLE_DATA_ORIGIN = "from";
    /**
     * Placeholder whose #RATING token updateBottleRating replaces with the plural rating count, so
     * the count is shown inside parentheses.
     */
    public static final String RATING_COUNT_TEMPLATE = "(#RATING)";
    /**
     * Parallel to SEGMENT_IMAGES: a property name that matches the name at index i, ignoring case,
     * gets the icon at index i. Both arrays must keep the same order and length.
     */
    public static final String[] SEGMENT_NAMES = new String[] {"category", "grape", "price_range", "producer", "region", "style"};
    public static final int[] SEGMENT_IMAGES = new int[] {R.drawable.filter_icon_category, R.drawable.filter_icon_grape, R.drawable.filter_icon_price_range, R.drawable.filter_icon_producer, R.drawable.filter_icon_region, R.drawable.icon_wine_bottle};
    /**
     * Operation key handed to PricePresenter for both price passes of this page.
     */
    private static final String WINE_DETAIL_PRICE_CHECK_KEY = "wine_detail_price_refresh";
    private AppBarLayout appBarLayout;
    private NestedScrollView nestedScrollView;
    private CardView containerRatingLabel;
    private ImageView imageBottleLabel;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private AppCompatTextView textWineTitle;
    private AppCompatTextView textWinePrice;
    private AppCompatTextView textWinePriceOld;
    private AppCompatTextView textWineDiscount;
    private AppCompatTextView textWineRatingCount;
    private AppCompatTextView textWineDesc;
    private RatingBar widgetWineRatingBar;
    private TextView textStockLabel;
    private ShimmerFrameLayout loadingPrice;
    private ShimmerFrameLayout loadingVintage;
    private Spinner spinnerOtherVintages;
    private TextView textCurrentVintage;
    private Button buttonFavorite;
    private Button buttonAddToBag;
    private LinearLayout layoutWineDesc;
    private RecyclerView filtersList;
    private RecyclerView recommendationList;
    private TextView textNoRecommendations;
    private RecyclerView expertReviewsList;

    private WLMainActivity mActivity;
    private Bottle currentBottle;
    /**
     * Bottle as received from the arguments or the intent, or a blank one that carries only a URL.
     * Its URL keys both the detail request and the recommendation request.
     */
    private Bottle unsyncedBottle;
    /**
     * Vintage read from the vintage table for the current wine and bottle id. It decides in
     * toggleSaleDisplay whether the bottle can be added to the bag.
     */
    private WLVintage currentVintage;
    /**
     * Vintage last picked in the spinner, handed to the quantity picker. It stays null until the
     * spinner reports a selection.
     */
    private WLVintage orderedVintage;
    /**
     * Set once setBottle has merged the server detail. After that, onResume redraws the page from
     * memory instead of fetching the bottle again.
     */
    private boolean isBottleSynced;

    private View mView;
    private View mDescriptionView;
    private View mExpertReviewView;
    private View mCommunityNoteView;

    private Fulfiller currentFulfiller;
    private int currentFulfillerId;
    private String currentState;
    private String currentZipcode;

    /**
     * True while a detail request is outstanding, so that onResume doesn't start a second one.
     */
    private boolean isFetchingBottle;

    private BottlePresenter bottlePresenter;
    private BottlesPresenter bottlesPresenter;
    private FulfillerPresenter fulfillerPresenter;
    private IxverixPref ixverixPref;
    private Segment segment;
    private WLPdpTagger mEventTagger;
    private SearchPreference preference;
    private WLShareDialog shareDialog;
    private DialogInterface.OnClickListener shareDialogClickListener;

    private List<Property> bottleProperties;
    private List<WLSearchFilter> filters;
    private WLSearchFilterAdapter adapter;
    private List<ReviewBean> reviews;
    private List<UserReview> userReviews;
    private CardView cardStockLabel;
    private String[] ratingScores;
    private WLWineCardAdapter wineCardAdapter;

    private List<Bottle> recommendationItems = new ArrayList<>();
    /**
     * Cellar and favorites read from the database on a background thread. The favorite save uses
     * this cache to choose between updating and inserting a row.
     */
    private BottleList myCellar = new BottleList();
    private WLPdpMoreFragment pdpMoreFragment;
    private List<WLVintage> availableVintages = new ArrayList<>();
    private WLBottleQtyPickerDialogFragment qtyPickerFragment;
    private Resources mResource;
    /**
     * False during the first price pass, which covers the current bottle only. priceFetchFinished
     * sets it and then starts the pass for the recommended bottles.
     */
    private boolean recommendationBottlesFetched;
    /**
     * Scroll offset saved in onPause and restored in onResume.
     */
    private int lastScroll;
    private IxverixAccount mAccount;
    /**
     * Reused list handed to the price presenter. It is cleared and refilled before each pass.
     */
    private List<Bottle> bottlesToFetch = new ArrayList<>();

    /**
     * Sets up presenters and the account context, loads the bottle passed in and starts the detail
     * request. No views exist yet, so anything drawn here waits for onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails for any host other than the main activity, so this fragment must be
        // attached to it.
        mActivity = (WLMainActivity) activity;
        mResource = context.getResources();
        ixverixPref  = new IxverixPref(context);

        // Without this, onCreateOptionsMenu is never called and the favorite and share actions
        // don't appear.
        setHasOptionsMenu(true);

        bottlePresenter = new BottlePresenter(context, this);
        bottlesPresenter = new BottlesPresenter(context, this);
        // The fulfiller presenter gets no view because it is only used for the active-store check
        // in refreshAllowsSpecialOrder.
        fulfillerPresenter = new FulfillerPresenter(context, null);

        mAccount = IxverixAccount.getInstance(context);
        currentFulfiller = mAccount.getCurrentFulfiller();

        // The fulfiller context is loaded only while the id is still zero. A null anywhere in the
        // chain throws NullPointerException, which is caught. Fields assigned before the failure
        // keep their values and later ones stay null; for example, a missing shipping address
        // leaves only the zip code null.
        if (currentFulfillerId == 0) {
            currentState = null;
            currentZipcode = null;

            try {
                mAccount.loadCurrentFulfiller();
                currentFulfiller = mAccount.getCurrentFulfiller();
                currentFulfillerId = Integer.valueOf(currentFulfiller.getId());
                currentState = mAccount.currentStateCode();
                currentZipcode  = mAccount.getShippingAddress().getZipCodeStr();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        // The cellar cache fills on a background thread. The favorite save re-reads the database
        // itself before deciding between update and insert, so it doesn't depend on this read
        // finishing first.
        loadMyCellar();

        Bundle arg = getArguments();
        Intent intent = activity.getIntent();

        if (arg != null) {

            String bottleOrigin = arg.getString(WLPdpFragment.BOTTLE_DATA_ORIGIN);
            // Scanned bottles travel in the activity intent rather than in the fragment arguments.
            if (!StringUtils.isBlank(bottleOrigin) && bottleOrigin.equalsIgnoreCase("scan")) {
                unsyncedBottle = (Bottle) intent.getSerializableExtra("scanbottle");
            } else {
                unsyncedBottle = (Bottle) arg.getSerializable("bottle");
            }
        }

        if (!isBottleSynced) { // Bottle is not yet synced with the server
            // A bottle that was passed in gets its cellar fields merged at once, so the title and
            // image can show before the server answers. Without one, a blank bottle that carries
            // only EXTRA_URL is requested.
            if (unsyncedBottle != null) {
                currentBottle = setUpBottleForView(unsyncedBottle);
            } else {
                unsyncedBottle = new Bottle();
                if (arg != null) {
                    unsyncedBottle.setBottle_url(arg.getString("EXTRA_URL"));
                }
            }

            syncBottleDetail(unsyncedBottle);
        } else {
            // On the synced path nothing is fetched; only a missing current bottle is filled in.
            preventNullSyncedBottle();
        }

        // Initializes the Branch SDK instance for this context.
        Branch.getAutoInstance(context);
    }

    /**
     * Makes sure a current bottle exists whenever an unsynced one does, and never replaces an
     * existing current bottle. Once synced, the bottle goes through setUpBottleForView to pick up
     * cellar fields; before that it is used as is.
     */
    private void preventNullSyncedBottle() {
        // set up synced bottle as current
        if (currentBottle == null && isBottleSynced && unsyncedBottle != null) {
            currentBottle = setUpBottleForView(unsyncedBottle);
        }
        // else just treat the unsynced bottle as current
        else if (currentBottle == null && unsyncedBottle != null) {
            currentBottle = unsyncedBottle;
        }
    }

    /**
     * Inflates the page and its four sections and binds the fields that the rest of the class
     * draws into. A bottle already known from onCreate is drawn right away.
     */
    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Counts each creation of the page view in preferences.
        ixverixPref.setPDPViewCount();

        mView = inflater.inflate(R.layout.f_wl_pdp, container, false);

        appBarLayout                   = (AppBarLayout) mView.findViewById(R.id.appBarLayout);
        toolbar                        = (Toolbar)      mView.findViewById(R.id.toolbar);
        toolbarTitle                   = (TextView)     mView.findViewById(R.id.toolbarTitle);
        cardStockLabel                 = (CardView)     mView.findViewById(R.id.cardStockLabel);

        // Runs before the detail views are bound because it needs appBarLayout, toolbar,
        // toolbarTitle and cardStockLabel, which are all found just above.
        setupToolbar();

        textStockLabel                 = (TextView)     mView.findViewById(R.id.textStockLabel);
        imageBottleLabel               = (ImageView)    mView.findViewById(R.id.imageWineToolbar);
        recommendationList             = (RecyclerView) mView.findViewById(R.id.listWineMore);
        textNoRecommendations          = (TextView)     mView.findViewById(R.id.textNoRecommendations);

        nestedScrollView               = (NestedScrollView) mView.findViewById(R.id.nestedScrollView);

        // Setup all tab views
        FrameLayout containerDetail = (FrameLayout) mView.findViewById(R.id.containerDetail);
        FrameLayout containerDescription = (FrameLayout) mView.findViewById(R.id.containerDescription);
        FrameLayout containerReview = (FrameLayout) mView.findViewById(R.id.containerReview);
        FrameLayout containerNote = (FrameLayout) mView.findViewById(R.id.containerNote);
        // Each section is inflated into its own container. The detail section binds the price,
        // vintage, favorite and add-to-bag views used throughout the class.
        View detailView = inflater.inflate(R.layout.f_wl_pdp_detail, containerDetail, false);
        setUpBottleDetailView(detailView);

        mDescriptionView = inflater.inflate(R.layout.f_wl_pdp_description,containerDescription,false);
        setUpBottleDescriptionView(mDescriptionView);

        mExpertReviewView = inflater.inflate(R.layout.f_wl_pdp_review, containerReview,false);
        mCommunityNoteView = inflater.inflate(R.layout.f_wl_pdp_note, containerNote,false);

        containerDetail.addView(detailView);
        containerDescription.addView(mDescriptionView);
        containerReview.addView(mExpertReviewView);
        containerNote.addView(mCommunityNoteView);

        // A bottle passed in the arguments is drawn at once from local data. For a blank bottle
        // the drawing waits for setBottle.
        if (currentBottle != null) {
            refreshDetail(currentBottle);
        }

        // handle visibility of all sub views
        mDescriptionView.setVisibility(View.GONE);
        mExpertReviewView.setVisibility(View.GONE);
        mCommunityNoteView.setVisibility(View.GONE);

        return mView;
    }

    /**
     * Puts the price area and the add-to-bag button into their loading state, and hides the rating
     * bar until reloadBottleView shows it.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setUpFetchingPriceView();
        toggleRatingView(false);
    }

    /**
     * Adds the page actions to both the options menu and the page's own toolbar. The toolbar
     * items, their favorite title and their click listener are set up only on the first pass,
     * while the menu is empty.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflating only into an empty menu keeps repeated calls, such as those after
        // invalidateOptionsMenu, from adding the same items twice.
        if (menu.size() == 0) {
            inflater.inflate(R.menu.wl_pdp_menu, menu);

            // add menu options to the toolbar as well, since they don't show up there otherwise
            if (toolbar.getMenu().size() == 0) {
                toolbar.getMenu().add(Menu.NONE, R.id.action_save_to_favorites, Menu.NONE, R.string.menu_save_to_favorites);
                toolbar.getMenu().add(Menu.NONE, R.id.action_share, Menu.NONE, R.string.menu_share);
            }

            toolbar.getMenu().findItem(R.id.action_save_to_favorites)
                    .setTitle(getAddToFavoriteActionString());

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_save_to_favorites:
                            onFavoriteActionClicked();
                            break;

                        case R.id.action_share:
                            // From the toolbar, a new share dialog is built on every tap, while
                            // onOptionsItemSelected builds one only when none exists.
                            initShareDialog();
                            shareDialog.showDialog(shareDialogClickListener);
                            break;

                        default:
                            break;
                    }

                    // Every toolbar item click is reported as handled, including ids not listed
                    // above.
                    return true;
                }
            });
        }
    }

    /**
     * The listener shares the current bottle through the app picked by index and records which app
     * was used. mEventTagger is created in onResume, so sharing expects the page to have resumed.
     */
    private void initShareDialog() {
        shareDialog = new WLShareDialog(context, context.getPackageManager());

        shareDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                shareDialog.shareBottle(currentBottle, which);
                mEventTagger.onItemShared(shareDialog.getSharerApp());
            }
        };
    }

    /**
     * Handles the same two actions as the toolbar listener when they come through the options
     * menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save_to_favorites:
                onFavoriteActionClicked();
                break;

            case R.id.action_share:
                if (shareDialog == null || shareDialogClickListener == null) {
                    initShareDialog();
                }

                shareDialog.showDialog(shareDialogClickListener);
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs once at the end of each price pass. The first call ends the current-bottle pass: it
     * sets the flag and sends the recommended bottles for pricing, then returns before any view is
     * touched. The next call, which ends the recommendation pass, reloads the current vintage,
     * rebuilds the vintage options when a display price exists, tells the card adapter that prices
     * are ready, redraws the sale state and logs the product view.
     */
    @Override
    public void priceFetchFinished() {
        if (!recommendationBottlesFetched) {
            recommendationBottlesFetched = true;
            bottlesToFetch.clear();
            bottlesToFetch.addAll(recommendationItems);
            fetchPricesForBottles(bottlesToFetch);
            return;
        }

        // The guard drops late results that arrive after the fragment is detached.
        if (isAdded() && context != null) {
            refreshBottlesPrice();

            if (!StringUtils.isBlank(currentBottle.getDisplayPrice()))
                reloadVintageOptions(currentBottle); // sync price vintages

            WLWineCardAdapter adapter = (WLWineCardAdapter)
                    recommendationList.getAdapter();

            if (adapter != null) {
                adapter.setPriceFetchFinished(true);
                adapter.notifyDataSetChanged();
            }

            toggleSaleDisplay();
            ixverixAnalytics.onProductClicked(currentBottle, currentVintage); // bottle viewed post price fetch
        }
    }

    /**
     * Also called directly from setBottles when there is no connection. Without fresh prices,
     * toggleSaleDisplay decides from whatever price and vintage the bottle already holds, and the
     * product view is still logged.
     */
    @Override
    public void priceFetchFailed() {
        if (isAdded()) {
            toggleSaleDisplay();
            ixverixAnalytics.onProductClicked(currentBottle, currentVintage); // bottle viewed post price fetch
        }
    }

    /**
     * Updates for a single bottle are ignored; the page redraws only when a whole pass finishes.
     */
    @Override
    public void priceFetchUpdated(Bottle bottle) {
    }

    /**
     * A failed detail request shows the message and leaves the page, but only while the page is
     * still attached and visible.
     */
    @Override
    public void onFailureGetBottle(String message) {
        showToast(message);

        if (activity != null && isAdded() && isVisible()) {
            activity.onBackPressed();
        }
    }

    /**
     * Receives the result of the detail request. On the first call, the server bottle gets cellar
     * fields merged and is copied into the existing current bottle, so currentBottle keeps its
     * identity and only its fields change. Errors from the copy are ignored.
     */
    @Override
    public void setBottle(Bottle bottle) {
        if (isAdded() && context != null) {

            // set up bottle with my taste data if available
            if (!isBottleSynced) {
                isFetchingBottle = false; // prevent the call to set up bottle from being called again
                Bottle fetchedBottle = setUpBottleForView(bottle);
                preventNullSyncedBottle();

                try {

                    Copier.copy(fetchedBottle, currentBottle);

                } catch (Exception e) {
                   // do nothing
                }
            }

            // The properties and both review lists are copied on every call, since they feed the
            // description, review and note sections that are redrawn next.
            currentBottle.setProperties(bottle.getProperties());
            currentBottle.setUserReviewList((ArrayList) bottle.getUserReviewList());
            currentBottle.setReviewBeanList((ArrayList) bottle.getReviewBeanList());

            isBottleSynced = true;

            reloadBottleView();

            refreshBottlesPrice();

            // Asked for only now: their answer starts the price pass for this bottle, which needs
            // the bottle's wine id from this answer.
            bottlesPresenter.getWineRecommendation(unsyncedBottle.getBottle_url(), currentState, currentFulfillerId, currentZipcode);
        }
    }

    /**
     * Receives the recommendations. Each one is marked with the current bottle's URL as referee,
     * the list is shown, and the first price pass starts with the current bottle only. Without a
     * connection it goes straight to priceFetchFailed.
     */
    @Override
    public void setBottles(List<Bottle> bottles) {
        if (isAdded() && context != null) {
            for (Bottle bottle : bottles) {
                if (currentBottle != null) {
                    bottle.setReferee(currentBottle.getBottle_url());
                }
            }

            reloadRecommendationItems(bottles);

            bottlesToFetch.clear();
            bottlesToFetch.add(currentBottle); // also tag current bottle to fetch price
            if (Utils.checkInternet(context)) {
                fetchPricesForBottles(bottlesToFetch);
            } else {
                priceFetchFailed();
            }
        }
    }

    /**
     * Failures reported through this callback are dropped without any change to the views.
     */
    @Override
    public void onFailure(String message) {
    }

    /**
     * Mutates and returns the same bottle. A null id becomes "0" so the database lookup has a key.
     * When the cellar table holds the bottle, its cork id, uuid, want flag and creation date are
     * copied over and it is marked as saved to the cellar, which later decides between PUT and
     * POST when it is favorited.
     */
    public Bottle setUpBottleForView(Bottle bottle) {
        if (bottle.getBottle_id() == null) {
            bottle.setBottle_id("0");
        }

        // check for saved bottle in db
        Bottle myBottle = BottleDBUtils.findBottle(context, bottle.getBottle_id());
        if (myBottle != null) {
            bottle.setCork_id(myBottle.getCork_id());
            bottle.setCork_uuid(myBottle.getCork_uuid());
            bottle.setCork_want(myBottle.getCork_want());
            bottle.setCork_created_at(myBottle.getCork_created_at());
            bottle.setSavedToCellar(true);
        }

        return bottle;
    }

    /**
     * The back arrow pops the page. The offset listener fades the stock card and the title and
     * tints the icons as the app bar collapses.
     */
    private void setupToolbar() {
        toolbar.setNavigationIcon(com.facebook.R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            // Cached from the first positive total scroll range; it drives the icon tint below.
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange <= 0) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset runs from 0 when expanded to minus the total range when
                // collapsed. With a range of 600, the divisor is 600 / 6 = 100 in integer math, so
                // an offset of -50 gives the stock card an alpha of 0.5 and -100 fades it out,
                // while the title's alpha at -50 is 50 / 600.
                float percentage = (float) Math.abs(verticalOffset) / (appBarLayout.getTotalScrollRange() / 6);
                cardStockLabel.setAlpha(1 - percentage);

                float percentageTitle = (float) Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();
                toolbarTitle.setAlpha(percentageTitle);

                // The icon tint goes from white when expanded to black when collapsed. With a
                // range of 600 and an offset of -150, alpha is 450 / 600 = 0.75 and each color
                // channel is 191.
                float scale = (scrollRange + verticalOffset);
                float alpha = scale / scrollRange;

                int maxScale = 255;
                int colorScale = (int) (maxScale * alpha);
                int color = Color.rgb(colorScale, colorScale, colorScale);

                if (toolbar != null) {
                    if (toolbar.getNavigationIcon() != null) {
                        toolbar.getNavigationIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    }

                    if (toolbar.getOverflowIcon() != null) {
                        toolbar.getOverflowIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
        });

        // adjust toolbar layout to whitespace
        if (mActivity != null && context instanceof WLMainActivity) {
            mActivity.hideToolbar();

            CollapsingToolbarLayout.LayoutParams param = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
            param.setMargins(0, mActivity.getStatusBarHeight(), 0, 0);
        }
    }

    /**
     * Price and vintage start behind shimmer placeholders, which toggleSaleDisplay and
     * displayVintagesOption later remove.
     */
    private void setUpBottleDetailView(View view) {
        textWineTitle = (AppCompatTextView) view.findViewById(R.id.textWineTitle);
        textWinePrice = (AppCompatTextView) view.findViewById(R.id.textWinePrice);
        textWinePriceOld = (AppCompatTextView) view.findViewById(R.id.textWinePriceOld);
        textWineDiscount = (AppCompatTextView) view.findViewById(R.id.textWineDiscount);
        widgetWineRatingBar = (RatingBar) view.findViewById(R.id.ratingWine);
        textWineRatingCount = (AppCompatTextView) view.findViewById(R.id.textWineRatingCount);

        loadingPrice = (ShimmerFrameLayout) view.findViewById(R.id.loadingPrice);
        loadingVintage = (ShimmerFrameLayout) view.findViewById(R.id.loadingVintage);
        spinnerOtherVintages = (Spinner)      view.findViewById(R.id.spinnerWineOptions);
        textCurrentVintage   = (TextView)     view.findViewById(R.id.textCurrentVintage);
        buttonFavorite       = (Button)       view.findViewById(R.id.buttonSaveToFavorite);
        buttonAddToBag       = (Button)       view.findViewById(R.id.buttonAddToBag);

        textWinePrice.setVisibility(View.GONE);
        spinnerOtherVintages.setVisibility(View.GONE);
        loadingPrice.setVisibility(View.VISIBLE);
        loadingVintage.setVisibility(View.VISIBLE);

        // The button runs the same favorite toggle as the menu action.
        buttonFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFavoriteActionClicked();
            }
        });
    }

    /**
     * Binds the description text and the list of property filters. The list gets its adapter
     * later, in reloadFilters.
     */
    private void setUpBottleDescriptionView(View view) {
        layoutWineDesc = (LinearLayout) view.findViewById(R.id.wineDescriptionWrapper);
        textWineDesc = (AppCompatTextView) view.findViewById(R.id.textWineDescription);

        filtersList = (RecyclerView) view.findViewById(R.id.listPdpFilter);
        // Attach the layout manager to the recycler view
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        DividerItemDecoration dividerDecorator = new DividerItemDecoration(context, linearLayoutManager.getOrientation());

        filtersList.setLayoutManager(linearLayoutManager);
        filtersList.addItemDecoration(dividerDecorator);
        // With nested scrolling off, the list moves with the page's NestedScrollView instead of
        // scrolling on its own.
        filtersList.setNestedScrollingEnabled(false);
    }


    /**
     * When the list already has an adapter, that adapter is reused and the filters passed in are
     * not used. A new adapter is built with them only when the list has none.
     */
    private WLSearchFilterAdapter getFiltersListAdapter(List<WLSearchFilter> filters) {
        if (filtersList.getAdapter() != null) {
            adapter = (WLSearchFilterAdapter) filtersList.getAdapter();
        } else {
            adapter = new WLSearchFilterAdapter(context, filters, R.layout.wl_row_search_filter, getFilterOnClickListener());
        }

        return adapter;
    }

    /**
     * Turns a tapped property into a navigation step. A segment is always built from the property:
     * its lower-cased name, its shown name and its value.
     */
    private WLSearchFilterAdapter.OnItemClickListener getFilterOnClickListener() {
        return new WLSearchFilterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(WLSearchFilter searchFilter) {
                Property prop = searchFilter.getProperty();

                // we'll initialize the segment here so we can pick and reuse by the wine result fragment later..
                segment = new Segment();
                segment.setName(prop.getName().toLowerCase());
                segment.setDisplayName(prop.getName());
                segment.setSelectedValue(prop.getValue());

                // if filter is a directly clickable item, which means
                // you can directly query from server if user clicks on this item
                if (searchFilter.getFilter() != null) {
                    preference = new SearchPreference("");

                    for (Map.Entry<String, String> entry : searchFilter.getSearchParams().entrySet()) {
                        SearchPresenter.addSegmentPreference(preference, entry.getKey(), entry.getValue());
                    }

                    if (context != null && context instanceof WLMainActivity) {
                        WLSearchResultFragment searchResultFragment = new WLSearchResultFragment();
                        searchResultFragment.setFilteredSegment(segment);
                        searchResultFragment.setPreference(preference);

                        // Fragments are added only while this page is attached. Null-pointer and
                        // illegal-argument failures from the activity are logged and swallowed.
                        if (isAdded()) {
                            try {
                                mActivity.addFragment(searchResultFragment);
                            } catch (NullPointerException|IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // "winery" property has no filter, manually call winery view layout
                else if (prop.getKey().equalsIgnoreCase("winery") && context != null) {
                    WLWineryViewFragment wineryViewFragment = new WLWineryViewFragment();
                    wineryViewFragment.setWineryUrl(currentBottle.getWinery_url());
                    wineryViewFragment.setWineryName(currentBottle.getWinery_name());

                    if (isAdded()) {
                        try {
                            mActivity.addFragment(wineryViewFragment);
                        } catch (NullPointerException|IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
    }

    /**
     * Attaches the adapter the first time and then notifies it.
     */
    private void reloadFilters(List<WLSearchFilter> filters) {
        adapter = getFiltersListAdapter(filters);

        if (filtersList.getAdapter() == null) {
            filtersList.setAdapter(adapter);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Builds a filter row for each property that has a value. For example, a property named
     * "Grape" gets the grape icon, while one named "Winery" matches no segment name and keeps the
     * transparent default.
     */
    private void displayBottleProperties(Bottle bottle) {
        bottleProperties = bottle.getProperties();
        filters = new ArrayList<>();

        // A bottle without properties leaves the earlier list and adapter untouched.
        if (bottleProperties == null || bottleProperties.isEmpty())
            return;

        int iconId;

        for (Property property : bottleProperties) {
            iconId = R.color.transparent; // default

            if (!StringUtils.isBlank(property.getValue())) { // property has value, display it
                for (int i = 0, len = SEGMENT_NAMES.length; i < len; i++) {
                    // look for a matching name on our list of segment names
                    if (property.getName().equalsIgnoreCase(SEGMENT_NAMES[i])) {
                        iconId = SEGMENT_IMAGES[i];
                        break;
                    }
                }

                filters.add(new WLSearchFilter(iconId, property));
            }
        }

        reloadFilters(filters);
    }

    /**
     * Draws the title, the label image and the description from the bottle. The wine name is
     * preferred, and the plain bottle name is used when the wine name is blank.
     */
    private void refreshDetail(Bottle bottle) {
        // display wine title
        String bottleName;
        if (!StringUtils.isBlank(bottle.getWine_name())) {
            bottleName = bottle.getWine_name();
        } else {
            bottleName = bottle.getName();
        }
        toolbarTitle.setText(bottleName);
        textWineTitle.setText(bottleName);
        if (imageBottleLabel == null) {
            textStockLabel.setText(R.string.loading);
        }

        // display bottle link with default image
        if (!StringUtils.isBlank(bottle.getLabel()) && imageBottleLabel != null) {
            Glide
                    .with(this)
                    .load(bottle.getLabel())
                    .dontAnimate()
                    .placeholder(R.drawable.default_wine_image)
                    .into(imageBottleLabel);
        }

        List<Property> bottleProperties = bottle.getProperties();
        boolean hasBottleProperties = bottleProperties != null && !bottleProperties.isEmpty();
        boolean hasBottleDescription = !StringUtils.isBlank(bottle.getBottle_description());

        // display bottle description and other properties if available
        mDescriptionView.setVisibility(hasBottleProperties || hasBottleDescription ? View.VISIBLE : View.GONE);

        if (hasBottleDescription) {
            layoutWineDesc.setVisibility(View.VISIBLE);
            // The description is rendered as HTML.
            textWineDesc.setText(StringUtils.fromHtml(bottle.getBottle_description()));
        } else {
            layoutWineDesc.setVisibility(View.GONE);
        }
    }

    /**
     * Re-reads the current vintage from the vintage table by wine id and bottle id, replacing
     * whatever vintage was set before. It also redraws the recommendation cards.
     */
    private void refreshBottlesPrice() {
        preventNullSyncedBottle();

        if (currentBottle != null) {
            currentVintage = VintageDbUtils.getVintage(context, currentBottle.getWine_id(),
                    currentBottle.getBottle_id(), null);

            if (wineCardAdapter != null) {
                wineCardAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the bottle as in stock, with price, old price, discount and an add-to-bag action, or
     * as unavailable with a possible special order. Then it re-enables the button, posts the
     * updated bottle and draws its rating.
     */
    private void toggleSaleDisplay() {
        // The old click handler is cleared first, so neither branch leaves a stale action behind.
        // The unavailable branch installs a new handler only if the store allows special orders.
        buttonAddToBag.setOnClickListener(null);

        boolean isOrderable = currentBottle != null && !StringUtils.isBlank(currentBottle.getIxverix_retail_price(context));

        // All four must hold to count as in stock: a non-blank retail price, a current vintage,
        // that vintage being orderable and for_sale equal to "true". If any one fails, the
        // unavailable branch runs.
        if (isOrderable && currentVintage != null && currentVintage.isOrderable() &&
                currentBottle != null && currentBottle.getFor_sale() != null && currentBottle.getFor_sale().equals("true")) {

            textStockLabel.setText(R.string.sale_in_stock);

            // Colors need an activity. Without one, only the label text is set and everything
            // after it is skipped, including enabling the button.
            if (activity == null) return;

            cardStockLabel.setBackgroundColor(ContextCompat.getColor(activity, R.color.darkPurple));
            loadingPrice.setVisibility(View.GONE);
            textWinePrice.setVisibility(View.VISIBLE);
            textWinePriceOld.setVisibility(View.VISIBLE);
            textWineDiscount.setVisibility(View.VISIBLE);
            textWinePrice.setText(currentBottle.getDisplayPrice());
            String previousPrice = currentVintage.getPreviousPrice();
            textWinePriceOld.setText(previousPrice);
            // The old price is struck through. The discount message shows only when an old price
            // exists.
            textWinePriceOld.setPaintFlags(textWinePriceOld.getPaintFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG);

            if (!StringUtils.isBlank(previousPrice)) {
                textWineDiscount.setText(currentVintage.getDiscountMessage());
            } else {
                textWineDiscount.setVisibility(View.GONE);
            }

            buttonAddToBag.setText(R.string.button_add_to_bag);
            buttonAddToBag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showQuantityPicker();
                }
            });
        } else {
            textStockLabel.setText(R.string.sale_unavailable);

            if (activity == null) return;

            cardStockLabel.setBackgroundColor(ContextCompat.getColor(activity, R.color.grey));
            loadingPrice.setVisibility(View.GONE);
            loadingVintage.setVisibility(View.GONE);
            textWinePrice.setVisibility(View.GONE);
            textWinePriceOld.setVisibility(View.GONE);
            textWineDiscount.setVisibility(View.GONE);

            // With a single vintage, the vintage label is hidden in the unavailable state.
            if (availableVintages != null && availableVintages.size() == 1) {
                textCurrentVintage.setVisibility(View.GONE);
            }

            refreshAllowsSpecialOrder();
        }

        // Re-enables the button that setUpFetchingPriceView or the quantity picker disabled.
        buttonAddToBag.setEnabled(true);

        // Posted to any registered EventBus subscribers with the bottle's new price and sale
        // state.
        EventBus.getDefault().post(new BottleUpdatedEvent(currentBottle));

        updateBottleRating(currentBottle);
    }

    /**
     * Asks the presenter whether the current fulfiller is active, and turns the button into a
     * special-order request or hides it based on the result.
     */
    private void refreshAllowsSpecialOrder() {
        fulfillerPresenter.isFulfillerActive(new FulfillerStatusListener() {
            @Override
            public void onFulfillerActive() {
                String allowsSpecialOrder = currentFulfiller.getAllowsSpecialOrder();

                // A null flag counts as allowed; only the text "false", in any case, hides the
                // button.
                if (allowsSpecialOrder == null || !allowsSpecialOrder.equalsIgnoreCase("false")) {
                    buttonAddToBag.setVisibility(View.VISIBLE);
                    buttonAddToBag.setText(R.string.button_special_order);
                    buttonAddToBag.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The request lists the wine's name, style, region and grape, so the
                            // store can identify the product.
                            String message = "Can you help me find the following product? \n\n"
                                    + "Name: " + currentBottle.getWine_name() + "\n"
                                    + "Style: " + currentBottle.getStyle() + "\n"
                                    + "Region: " + currentBottle.getRegion() + "\n"
                                    + "Grape: " + currentBottle.getGrape();

                            // display intercom UI if they have intercom access
                            String hasIntercom = "";

                            if (!hasIntercom.isEmpty()) {
                                Intercom.client().
                                        displayMessageComposer(message);
                                mEventTagger.onSpecialOrderTriggered();
                            } else {
                                String email = "support@store.example";
                                String body = "Dear " + getString(R.string.merchant_name) + ": " + "\n\n" + message + "\n\n";
                                String subject = "SPECIAL ORDER: " + currentBottle.getWine_name();

                                // The default recipient is replaced by the current fulfiller's
                                // contact email when one is set.
                                IxverixAccount ixverixAccount = IxverixAccount.getInstance(context);
                                if (ixverixAccount.getCurrentFulfiller() != null && !StringUtils.isBlank(ixverixAccount.getCurrentFulfiller().getContactEmail())) {
                                    email = ixverixAccount.getCurrentFulfiller().getContactEmail();
                                }

                                // prompt to send through email

                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                // ACTION_SENDTO with a mailto: URI limits the chooser to email
                                // apps, which get the recipient, subject and body as extras.
                                intent.setData(Uri.parse("mailto:"));
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
                                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                intent.putExtra(Intent.EXTRA_TEXT, body);
                                startActivity(Intent.createChooser(intent, "Send Email"));
                            }
                        }
                    });

                } else {
                    buttonAddToBag.setVisibility(View.GONE);
                }
            }

            // An inactive store makes the activity show its alert, but only when the context is
            // the main activity.
            @Override
            public void onFulfillerInactive() {

                if (mActivity != null && context instanceof WLMainActivity) {
                    mActivity.showInactiveStoreAlert();
                }
            }
        });
    }

    /**
     * With more than one option the spinner is shown. Otherwise the current vintage's bottle name
     * is shown as plain text, or nothing when there is no current vintage. The vintage shimmer is
     * removed either way.
     */
    private void displayVintagesOption(boolean isChoosable) {
        spinnerOtherVintages.setVisibility(isChoosable ? View.VISIBLE : View.GONE);

        if (!isChoosable && currentVintage != null) {
            textCurrentVintage.setText(currentVintage.getBottleName());
            textCurrentVintage.setVisibility(View.VISIBLE);
        } else {
            textCurrentVintage.setVisibility(View.GONE);
        }
        loadingVintage.setVisibility(View.GONE);
    }

    /**
     * Only vintages with a local retail price are offered. If none has one and a current vintage
     * exists, that vintage alone is offered. An existing spinner adapter is refilled with the
     * options list.
     */
    private void reloadVintageOptions(Bottle bottle) {
        // options and availableVintages are filled in the same order, so a spinner position is
        // also an index into availableVintages. The fallback adds its single vintage to both
        // lists, which keeps them aligned.
        List<String> options = new ArrayList<>();
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinnerOtherVintages.getAdapter();

        availableVintages.clear();
        List<WLVintage> vintages = VintageDbUtils.getVintagesForWine(context, bottle.getWine_id());
        WLVintage vintage;

        if (vintages == null) vintages = new ArrayList<>();

        for (int i = 0; i < vintages.size(); i++) {
            vintage = vintages.get(i);

            if (vintage.hasLocalRetailPrice()) {
                availableVintages.add(vintage);
                options.add(vintage.getBottleName());
            }
        }

        if (currentVintage != null && availableVintages.isEmpty()) {
            availableVintages.add(currentVintage);
            options.add(0, currentVintage.getBottleName());
        }

        // When there is no current vintage, the first priced vintage is taken. When there is one,
        // it is read again from the table by the bottle's wine and bottle id, so a choice made
        // through updateBottleByVintage is resolved against the stored data.
        if (!availableVintages.isEmpty() && currentVintage == null) {
            currentVintage = availableVintages.get(0);
        } else {
            currentVintage = VintageDbUtils.getVintage(context, currentBottle.getWine_id(), currentBottle.getBottle_id(), null);
        }

        if (currentVintage != null) {
            // Writes the vintage's bottle id, price, display price and year into the current
            // bottle.
            updateBottleByVintage(currentVintage);
        }

        if (adapter == null) {
            // The closed spinner's text loses its right padding so it sits tight against the
            // arrow, while the dropdown rows use the standard layout.
            adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, options) {
                @NonNull
                @Override
                public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), 0, view.getPaddingBottom());
                    return view;
                }
            };
            adapter.setDropDownViewResource(com.facebook.R.layout.support_simple_spinner_dropdown_item);
        } else {
            adapter.clear();
            adapter.addAll(options);
        }

        spinnerOtherVintages.setAdapter(adapter);

        // The selection listener is attached only when there is something to select.
        if (adapter.getCount() > 0) {
            spinnerOtherVintages.setOnItemSelectedListener(getOnVintageOptionSelectedListener());
        }

        adapter.notifyDataSetChanged();

        // For example, three stored vintages of which two have a local retail price give two
        // options, so the spinner shows. No priced vintage plus a current vintage gives one
        // option, so the plain label shows instead.
        displayVintagesOption(adapter.getCount() > 1);
    }

    /**
     * The platform's Spinner also reports its first selection, so this runs once after the adapter
     * is set and makes position 0 the ordered vintage.
     */
    private AdapterView.OnItemSelectedListener getOnVintageOptionSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                orderedVintage = availableVintages.get(position);

                // Analytics logs a product view only when the picked vintage has a different
                // bottle id from the current one.
                if (currentVintage != null && !orderedVintage.getBottleId().equals(currentVintage.getBottleId())) {
                    // selected vintage is different than current, tag it
                    ixverixAnalytics.onProductClicked(currentBottle, orderedVintage);
                }

                updateBottleByVintage(orderedVintage);

                toggleSaleDisplay();

                // currentVintage here is already the picked vintage, because updateBottleByVintage
                // has just replaced it.
                Utils.log("#pdp vintage choosed : " + currentVintage.getBottleName()
                        + " $" + currentBottle.getIxverix_retail_price(context));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    /**
     * Chooses the remove title for a favorited bottle and the save title otherwise, including when
     * there is no bottle yet.
     */
    private int getAddToFavoriteActionString() {
        return currentBottle != null && currentBottle.isFavorited()
                ? R.string.remove_from_favorites : R.string.button_save_to_favorites;
    }

    /**
     * The list is refilled in place rather than replaced, because the card adapter was built
     * around this same list object.
     */
    private void reloadRecommendationItems(List<Bottle> bottles) {
        // null check for recommendation items
        if (recommendationItems == null) {
            recommendationItems = new ArrayList<>();
        }

        recommendationItems.clear();
        recommendationItems.addAll(bottles);

        displayRecommendationItems(recommendationItems);
    }

    private OnItemClickListener getRecommendationItemClickListener() {
        return new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // A tap whose position is outside the current list is logged and ignored.
                try {
                    goToRecommendationDetail(recommendationItems.get(position));
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private void goToRecommendationDetail(Bottle bottle) {
        if (mActivity != null) {
            // Opens the tapped bottle in a new detail page, with "recommendation" as its origin.
            mActivity.showBottleDetail(bottle, "recommendation");
        }
    }

    /**
     * On the first pass the presenter is told not to read prices from the database. The
     * recommendation pass runs with the flag already set, so database prices are allowed there.
     */
    private void fetchPricesForBottles(List<Bottle> bottles) {
        PricePresenter pricePresenter = PricePresenter.getOperationWithBottles(context, WINE_DETAIL_PRICE_CHECK_KEY,
                currentState, (ArrayList) bottles, this);

        pricePresenter.setNoFetchFromDatabase(!recommendationBottlesFetched);
        pricePresenter.getWinePrices(bottles);
    }

    /**
     * Shows the loading text on the stock label and the button and disables the button until
     * toggleSaleDisplay runs.
     */
    private void setUpFetchingPriceView() {
        textWinePrice.setVisibility(View.GONE);
        spinnerOtherVintages.setVisibility(View.GONE);
        textStockLabel.setText(R.string.button_loading_state);
        buttonAddToBag.setText(R.string.button_loading_state);
        buttonAddToBag.setEnabled(false);
    }

    /**
     * Shows up to the preview of expert reviews, or hides the whole section when there are none.
     * The adapter is created once, with the preview list of that call, and later calls only notify
     * it.
     */
    private void setUpExpertReviewsView(View view, Bottle bottle) {
        expertReviewsList = (RecyclerView) view.findViewById(R.id.listWineExpertReviews);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);

        reviews = bottle.getPreviewOfExpertReview();

        if (reviews==null || reviews.isEmpty()) {
            view.setVisibility(View.GONE);
            return;
        }

        view.setVisibility(View.VISIBLE);

        WLPdpReviewAdapter pdpReviewAdapter = (WLPdpReviewAdapter) expertReviewsList.getAdapter();
        linearLayoutManager.setAutoMeasureEnabled(true);
        expertReviewsList.setLayoutManager(linearLayoutManager);
        expertReviewsList.setNestedScrollingEnabled(false);

        TextView textMoreReviews = (TextView) view.findViewById(R.id.textMoreReviews);

        if (pdpReviewAdapter == null) {
            pdpReviewAdapter = new WLPdpReviewAdapter(reviews);
            expertReviewsList.setAdapter(pdpReviewAdapter);
        }

        pdpReviewAdapter.notifyDataSetChanged();

        // offer the full list of expert reviews when there are more than the preview shows
        if (bottle.getFilteredExpertReview().size()>3) {
            textMoreReviews.setVisibility(View.VISIBLE);
            setMoreButtonAction(textMoreReviews, "review");
        }
        else {
            textMoreReviews.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as the expert reviews, for community notes. It also shows a text description of
     * the average rating and the rating itself.
     */
    private void setUpCommunityNotesView(View view, Bottle bottle) {
        RecyclerView communityNotesList = (RecyclerView) view.findViewById(R.id.listWineCommunityNotes);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);

        userReviews = bottle.getPreviewOfCommunityNotes();
        if (userReviews==null || userReviews.isEmpty()) {
            view.setVisibility(View.GONE);
            return;
        }

        view.setVisibility(View.VISIBLE);

        WLPdpNoteAdapter pdpNoteAdapter = (WLPdpNoteAdapter) communityNotesList.getAdapter();
        linearLayoutManager.setAutoMeasureEnabled(true);
        communityNotesList.setLayoutManager(linearLayoutManager);
        communityNotesList.setNestedScrollingEnabled(false);

        TextView textMoreNotes = (TextView) view.findViewById(R.id.textMoreNotes);

        if (pdpNoteAdapter == null) {
            pdpNoteAdapter = new WLPdpNoteAdapter(Glide.with(this), userReviews);
            communityNotesList.setAdapter(pdpNoteAdapter);
        }

        pdpNoteAdapter.notifyDataSetChanged();

        /* set note adapter to display community notes per wine*/
        if (bottle.getUserReviewList().size()>3){
            textMoreNotes.setVisibility(View.VISIBLE);
            setMoreButtonAction(textMoreNotes, "note");
        } else{
            textMoreNotes.setVisibility(View.GONE);
        }

        // set up average community rating per wine
        ratingScores = mResource.getStringArray(R.array.rating_scores);
        TextView textCommunityRatingDesc = (TextView) view.findViewById(R.id.textRatingDescription);
        TextView textCommunityRating = (TextView) view.findViewById(R.id.textRatingLabel);
        containerRatingLabel = (CardView) view.findViewById(R.id.containerRatingLabel);

        // define community rating description, and bottle rating if exists
        textCommunityRatingDesc.setText(ratingScores[bottle.roundAverageUserRating()]);

        if (bottle.getAverage_user_rating() != null) {
            containerRatingLabel.setVisibility(View.VISIBLE);
            // The rating is shown with one decimal in the US locale, so "4.16" is shown as 4.2.
            // Without an average rating, the card keeps its space but is invisible.
            textCommunityRating.setText(String.format(Locale.US, "%.1f", Float.parseFloat(bottle.getAverage_user_rating())));
        } else {
            containerRatingLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The key, "review" or "note", tells WLPdpMoreFragment which full list to show for the current
     * bottle.
     */
    private void setMoreButtonAction(TextView ref, String key ) {
        ref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show all reviews or notes of the wine using WLPdpMoreFragment
                Bundle args = new Bundle();

                args.putString("More", key);
                args.putSerializable("bottle",currentBottle);
                pdpMoreFragment = new WLPdpMoreFragment();
                pdpMoreFragment.setArguments(args);

                try {
                    mActivity.addFragment(pdpMoreFragment);
                } catch (NullPointerException|IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Toggles the favorite state in memory, saves it to the database on a background thread, then
     * queues the bottle for server sync and reports the outcome. The earlier state is kept so that
     * a failed write can be undone.
     */
    private void onFavoriteActionClicked() {
        showProgress(getString(R.string.loading));
        final boolean prevFavorited = currentBottle.isFavorited();
        final boolean prevSavedToCellar = currentBottle.isSavedToCellar();
        // Snapshot of the fields that a failed database write puts back.
        final String prevCreatedAt = currentBottle.getCork_created_at();

        if (currentBottle.isFavorited()) {
            currentBottle.setCork_want("false");
            currentBottle.setSynchronization_status(Bottle.SYNCHRONIZATION_STATUS_PENDING_DELETE);
        } else {
            currentBottle.setCork_want("true");
            // A bottle already in the cellar is sent as an update (PUT); a new one is sent as a
            // create (POST).
            String s = currentBottle.isSavedToCellar()
                    ? Bottle.SYNCHRONIZATION_STATUS_PENDING_PUT
                    : Bottle.SYNCHRONIZATION_STATUS_PENDING_POST;
            currentBottle.setSynchronization_status(s);

            // give a newly saved bottle an id and creation date
            if (!currentBottle.isSavedToCellar()) {
                // A bottle saved for the first time gets a unique id and a creation date in
                // US-English day-of-week, day, month, year, time and zone format.
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

                currentBottle.generateUniqueId();
                currentBottle.setCork_created_at(dateFormat.format(Calendar.getInstance().getTime()));
                currentBottle.setSavedToCellar(true);
            }

            // and let's record off the location as well
            if (!StringUtils.isBlank(ixverixPref.getClat()) && !StringUtils.isBlank(ixverixPref.getClong())) {
                currentBottle.setLatitude(ixverixPref.getClat());
                currentBottle.setLongitude(ixverixPref.getClong());
            }
        }

        // Removing is derived from the status set just above, so only the path that unfavorites a
        // bottle gives PENDING_DELETE.
        final boolean isRemoving =
                (currentBottle.getSynchronization_status().equals(Bottle.SYNCHRONIZATION_STATUS_PENDING_DELETE));

        final int actionMessageId = isRemoving ? R.string.removed_from_favorites : R.string.saved_to_favorites;

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    if (isRemoving) { // remove from database
                        if (!StringUtils.isBlank(currentBottle.getCork_id())) {
                            BottleDBUtils.deleteBottle(context, null, currentBottle.getCork_id(), currentBottle.getUUID());
                        } else {
                            BottleDBUtils.deleteFavoritedBottle(context, currentBottle.getBottle_id());
                        }

                    } else { // add to favorites in db
                        // set up database cache for cellar and favorites
                        myCellar.addBottles(BottleDBUtils.getMyWines(context));

                        // Update existing bottle...
                        if (myCellar.contains(currentBottle)) {
                            BottleDBUtils.updateBottle(context, null, currentBottle.getCork_id(),
                                    currentBottle.getUUID(), currentBottle);
                        } else { // insert new entry
                            BottleDBUtils.insertBottle(context, null, currentBottle.getCork_id(),
                                    currentBottle.getUUID(), currentBottle);
                        }
                    }

                    // Any exception from the database calls makes the task return false.
                    return true;

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // The server sync is queued whatever the database result was, except while the
                // bottle is in the scanning curation state. Failures in queueing or tagging are
                // ignored.
                if (!currentBottle.isCurationState_Scanning()) {
                    try {
                        bottlePresenter.addBottleToQueue(currentBottle); // queue for server sync
                        if (! currentBottle.isFavorited()){
                            mEventTagger.onItemRemovedFromFavorites();
                        }

                    } catch (Exception e) {
                       // do nothing
                    }
                }

                // On success the button title and the menu are refreshed; on failure the saved
                // flags, want value and creation date are put back.
                if (result) {
                    toggleButtonFavorite();
                    activity.invalidateOptionsMenu();
                } else { // reset to initial state
                    currentBottle.setSavedToCellar(prevSavedToCellar);
                    currentBottle.setCork_want(prevFavorited ? "true" : "false");
                    currentBottle.setCork_created_at(prevCreatedAt);
                }

                hideProgress();
                // The snackbar shows the saved or removed message on success and the connection
                // error otherwise.
                showProgressMessage(result ? actionMessageId : R.string.error_connection);
            }
        };

        task.execute();
    }

    /**
     * Sets the favorite button's title from the current favorite state.
     */
    private void toggleButtonFavorite() {
        buttonFavorite.setText(getAddToFavoriteActionString());
    }

    /**
     * Disables the button until onQuantityPicked or onCancel re-enables it. The picker is built
     * once per view and dropped in onDestroyView.
     */
    private void showQuantityPicker() {
        buttonAddToBag.setEnabled(false);

        if (qtyPickerFragment == null) {
            qtyPickerFragment = new WLBottleQtyPickerDialogFragment(context, currentBottle, orderedVintage, this);
        }

        // The picker is shown only when it isn't already on screen, and only while a fragment
        // manager is available.
        if (qtyPickerFragment.getDialog() == null || !qtyPickerFragment.getDialog().isShowing()) {
            if (getFragmentManager() != null) {
                qtyPickerFragment.show(getFragmentManager(), "quantity_picker");
                // The bottle and vintage are set again after showing, since the picker may have
                // been built for an earlier vintage.
                qtyPickerFragment.setBottleAndOrderedVintage(currentBottle, orderedVintage);
            }
        }
    }

    /**
     * Logs an add-to-bag event only for a positive quantity, and re-enables the button either way.
     */
    @Override
    public void onQuantityPicked(int pickedQuantity) {
        if (pickedQuantity > 0) {
            mEventTagger.onItemAddedToBag(); // tag if some bottle(s) have been added to shopping bag
        }
        buttonAddToBag.setEnabled(true);
    }

    /**
     * A dismissed picker only re-enables the button.
     */
    @Override
    public void onCancel() {
        buttonAddToBag.setEnabled(true);
    }

    /**
     * Hides the Intercom launcher, restores the scroll position, and then either redraws a synced
     * bottle or starts a fetch for an unsynced one. An analytics session opens that onPause
     * closes.
     */
    @Override
    public void onResume() {
        super.onResume();
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);

        preventNullSyncedBottle();

        // auto scroll to last pos
        if (lastScroll != 0) {
            // The scroll is posted so that it runs after the view has been laid out; before layout
            // there is no content height to scroll to.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (nestedScrollView != null) {
                        nestedScrollView.scrollTo(0, lastScroll);
                    }
                }
            });
        }

        // A synced bottle is redrawn entirely from memory and the database, without a network
        // call.
        if (isBottleSynced) {
            reloadVintageOptions(currentBottle);
            toggleSaleDisplay();
            reloadBottleView();
            displayRecommendationItems(recommendationItems);
        } else if (!isFetchingBottle) {
            currentBottle = setUpBottleForView(unsyncedBottle);
            syncBottleDetail(unsyncedBottle);
        }

        refreshBottlesPrice();

        // Starts a new timed analytics session; onPause ends it.
        mEventTagger = WLPdpTagger.start(context, System.currentTimeMillis());
    }

    /**
     * An empty or null list shows the no-recommendations message and leaves any earlier cards in
     * place. Otherwise a horizontal list shows the cards, with its adapter built only once.
     */
    private void displayRecommendationItems(List<Bottle> bottles) {
        if (bottles == null || bottles.isEmpty()) {
            textNoRecommendations.setVisibility(View.VISIBLE);
            return;
        }

        textNoRecommendations.setVisibility(View.INVISIBLE);

        // using Horizontal linear layout manager for recommendation
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(context);
        horizontalLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recommendationList.setLayoutManager(horizontalLayoutManager);

        wineCardAdapter = (WLWineCardAdapter) recommendationList.getAdapter();
        if (wineCardAdapter == null) {
            wineCardAdapter = new WLWineCardAdapter(Glide.with(this),
                    bottles, R.layout.wl_card_wine, getRecommendationItemClickListener());
            recommendationList.setAdapter(wineCardAdapter);
            recommendationList.setNestedScrollingEnabled(false);
        }

        wineCardAdapter.notifyDataSetChanged();
    }

    /**
     * Ends the analytics session, saves the scroll offset, and asks the JVM to run garbage
     * collection, which it may ignore.
     */
    @Override
    public void onPause() {
        // The flag is cleared so onResume starts a new sync if the response has not arrived. A
        // response arriving while paused is still merged in setBottle.
        this.isFetchingBottle = false;

        if (context != null) {
            mEventTagger.onDestroy(System.currentTimeMillis());
        }

        lastScroll = nestedScrollView.getScrollY(); // keep track of last scroll pos

        Runtime.getRuntime().gc();
        super.onPause();
    }

    /**
     * Shows the activity toolbar again, since setupToolbar hid it. It also detaches adapters and
     * images and drops view references so that the destroyed view can be released.
     */
    @Override
    public void onDestroyView() {
        if (context != null && context instanceof WLMainActivity) {
            mActivity.showToolbar();
        }

        if (imageBottleLabel != null) {
            imageBottleLabel.setImageDrawable(null);
        }

        if (recommendationList != null) {
            recommendationList.setAdapter(null);
        }

        if (expertReviewsList != null) {
            expertReviewsList.setAdapter(null);
        }

        shareDialog = null;
        shareDialogClickListener = null;
        adapter = null;
        containerRatingLabel = null;
        pdpMoreFragment = null;
        qtyPickerFragment = null;
        imageBottleLabel = null;

        appBarLayout = null;
        nestedScrollView = null;
        mView = null;

        super.onDestroyView();
    }

    /**
     * Drops the presenters, preferences and data lists once the fragment itself is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        bottlePresenter = null;
        bottlesPresenter = null;
        ixverixPref = null;

        segment = null;
        preference = null;

        bottleProperties = null;
        filters = null;
        reviews = null;
        userReviews = null;
        ratingScores = null;
        mResource = null;
        mAccount = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Both values are stored as text and parsed here: the average as a float for the stars, and
     * the count as an integer that selects the plural form.
     */
    private void updateBottleRating(Bottle bottle) {
        float ratingStars = Float.parseFloat(bottle.getAverage_user_ratings());
        widgetWineRatingBar.setRating(ratingStars);

        int ratingCount = Integer.parseInt(bottle.getUser_rating_count());
        String ratingDisplay = mResource.getQuantityString(R.plurals.ratings, ratingCount, ratingCount);
        textWineRatingCount.setText(RATING_COUNT_TEMPLATE.replaceAll("#RATING", ratingDisplay) );
    }

    /**
     * Shows or hides the stars and the rating count together.
     */
    private void toggleRatingView(boolean isShowing) {
        int visibility = isShowing ? View.VISIBLE : View.GONE;
        widgetWineRatingBar.setVisibility(visibility);
        textWineRatingCount.setVisibility(visibility);
    }

    /**
     * Moves the current bottle onto the given vintage: its bottle id, retail price, dollar display
     * price and year all come from the vintage, which also becomes the current vintage.
     */
    private void updateBottleByVintage(WLVintage vintage) {
        currentBottle.setBottle_id(vintage.getBottleId());
        currentBottle.setIxverix_retail_price(vintage.getPrice());
        currentBottle.setDisplayPrice(vintage.getDisplayPrice("$", false));
        currentBottle.setYear(vintage.getBottleYear());

        currentVintage = vintage;
    }

    /**
     * Online, the bottle detail is requested by bottle URL (the recommendations follow in
     * setBottle). Offline, the local bottle is used, merged with cellar data only when it has a
     * bottle id.
     */
    private void syncBottleDetail(Bottle bottle) {
        // The request asks for the "xml" format together with the current fulfiller id, and its
        // answer arrives in setBottle or onFailureGetBottle.
        String bottleUrl = bottle.getBottle_url();

        if (Utils.checkInternet(context)) {
            this.isFetchingBottle = true;

            bottlePresenter.getBottle(bottleUrl, "xml", currentFulfillerId);
        } else {
            this.isFetchingBottle = false;
            // Offline, a bottle without an id is used as it is, since the cellar lookup needs an
            // id.
            currentBottle = !StringUtils.isBlank(bottle.getBottle_id()) ? setUpBottleForView(bottle) : bottle;

            Toast.makeText(context, getString(R.string.error_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the message in a short snackbar on the page view with white text, only while the
     * fragment is attached.
     */
    private void showProgressMessage(int toastMessageId) {
        if (isAdded()) {
            String snackText = getString(toastMessageId);
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder().append(snackText);
            stringBuilder.setSpan(new ForegroundColorSpan(Color.WHITE),
                    0, snackText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Snackbar.make(mView, stringBuilder, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the user's cellar and favorites on a background thread into myCellar.
     */
    private void loadMyCellar() { // set up database cache for cellar and favorites
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                List<Bottle> bottles = BottleDBUtils.getMyWines(context);
                myCellar.addBottles(bottles);
                return true;
            }
        };

        task.execute();
    }

    /**
     * Redraws every bottle-driven section in order: title and description, property filters,
     * expert reviews, community notes, the rating bar (which becomes visible here) and the
     * favorite button title.
     */
    private void reloadBottleView() {
        refreshDetail(currentBottle);
        displayBottleProperties(currentBottle);
        setUpExpertReviewsView(mExpertReviewView, currentBottle);
        setUpCommunityNotesView(mCommunityNoteView, currentBottle);
        toggleRatingView(true);
        toggleButtonFavorite();
    }
}
