/*
 * Shows one venue's wine list as a staggered grid of bottles, with a header banner, a cart badge
 * and a scan button. onActivityCreated picks the venue, either a single one from a push bundle or
 * a list plus index from the intent, and doRequest shows any bottles already stored for that
 * venue's wine list URL before asking BottlesPresenter for fresh ones. Results come back through
 * setBottles or the local broadcast receiver; both re-read bottles from BottleDBUtils, create or
 * refresh CustomAdapter and start a price fetch. Price callbacks run refreshPrices, which fills
 * display prices on a background thread and posts to priceUpdateHandler so the grid redraws on the
 * main thread.
 */
package com.ixverix.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ixverix.activity.BottleDetailsActivity;
import com.ixverix.activity.ScanActivity;
import com.ixverix.activity.WineListWebViewActivity;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.BottleList;
import com.ixverix.bean.PriceBean;
import com.ixverix.bean.Vintage;
import com.ixverix.bean.WineVenue;
import com.ixverix.components.TintableImageView;
import com.ixverix.database.BottleDBUtils;
import com.ixverix.database.CartDBUtils;
import com.ixverix.database.PriceDatabaseUtils;
import com.ixverix.database.VenueDBUtils;
import com.ixverix.presenter.BottlesPresenter;
import com.ixverix.services.utils.BottleAPI;
import com.ixverix.services.utils.IxverixApi;
import com.ixverix.tnb.R;
import com.ixverix.utilities.CallBackListener;
import com.ixverix.utilities.Utils;
import com.ixverix.views.BottlesView;
import com.ixverix.views.PriceView;
import com.etsy.android.grid.StaggeredGridView;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own grid click and scroll listener, fade-out animation listener, dialog
 * cancel listener, and the price and bottle view that BottleAPI and BottlesPresenter report to.
 */
public class WineGridFragment extends BaseFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
        Animation.AnimationListener, PriceView, DialogInterface.OnCancelListener, BottlesView {

    /**
     * Holds the "from" extra; "from_push" switches on single-venue mode, where the venue's banner,
     * label and images are filled in from the loaded bottle list. It stays "" without extras and
     * becomes null if the bundle has no "from" key.
     */
    private String from = "";
    /**
     * Together with index this selects the current venue; almost every method calls
     * mVenueList.get(index), so both must be set by onActivityCreated before doRequest or onResume
     * run.
     */
    private ArrayList<WineVenue> mVenueList;
    private TintableImageView mHeaderImageView;
    private int index;
    private Button mCartBtn;
    private View mCartLayout;
    private Context mContext;
    protected Activity mActivity;
    /**
     * Latest bottle list read from BottleDBUtils for the current venue; CustomAdapter and
     * refreshPrices read this field directly, so each replacement needs a notifyDataSetChanged or
     * a new adapter.
     */
    private BottleList mBottleList;
    private StaggeredGridView mGridView;
    private CustomAdapter adapter;
    private Animation cartRotateAnimation;
    private Animation openCartAnimation;
    private Animation mFadeIn;
    private Animation mFadeOut;
    private RelativeLayout mButtonLayout;
    /**
     * True between the start and end of mFadeOut, the only animation that reports to this
     * fragment, so a fling does not restart a fade-out already running.
     */
    private boolean isAnimating;
    /**
     * Set only once Glide delivers the banner, so header taps in normal mode do nothing until an
     * image is showing.
     */
    private boolean isHeaderImgLoaded = false;
    /**
     * Two decimals with a dot separator whatever the device locale and no grouping: 12.5 gives
     * "12.50", 1234.5 gives "1234.50", and 0.5 gives ".50" because the integer digits are
     * optional.
     */
    private DecimalFormat f = new DecimalFormat("##.00", new DecimalFormatSymbols(Locale.US));
    /**
     * Receives its single action in onActivityCreated, before registerReceiver uses it.
     */
    private IntentFilter intentFilter = new IntentFilter();
    private ProgressBar mProgressDialog;
    /**
     * Request code matched in onRequestPermissionsResult for the camera and storage request.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 31;
    private static final int REQUEST_GPS_PERMISSION = 30;
    /**
     * Guards registration because onActivityCreated and onResume both call registerReceiver.
     */
    private boolean isReceiverRegistered;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; views are looked up later through getView() in
        // onActivityCreated.
        return inflater.inflate(R.layout.f_wine_grid, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The presenter must exist before doRequest at the end of this method calls
        // presenter.getWines.
        presenter = new BottlesPresenter(getContext(), this);
        // mContext has to be set before registerReceiver, which passes it to
        // LocalBroadcastManager.getInstance.
        mContext = getActivity();
        mActivity = getActivity();
        // Added before registration; the receiver only hears broadcasts with this action.
        intentFilter.addAction("com.ixverix.webservices.rspWineGrid");

        registerReceiver();
        // Builds cartRotateAnimation, used a few lines below, and openCartAnimation, used by
        // onResume.
        initAnimation();

        mProgressDialog = (ProgressBar) getView().findViewById(R.id.progressbar);
        Button mScanBtn = (Button) getView().findViewById(R.id.btnscan);

        mCartBtn = (Button) getView().findViewById(R.id.btncart);
        View mCartBg = getView().findViewById(R.id.cart_bg);
        mCartLayout = getView().findViewById(R.id.cart_layout);
        mGridView = (StaggeredGridView) getView().findViewById(R.id.f_wine_gridview);
        mFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
        mFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
        // Only the fade-out has a listener, so onAnimationStart and onAnimationEnd track it alone
        // and hide the button bar when it finishes.
        mFadeOut.setAnimationListener(this);
        mButtonLayout = (RelativeLayout) getView().findViewById(R.id.button_layout);

        mGridView.setOnItemClickListener(this);

        mHeaderImageView = (TintableImageView) getView().findViewById(R.id.f_wine_grid_header_imageview);
        mGridView.setOnScrollListener(this);

        // load header image
        Bundle bundle = getActivity().getIntent().getExtras();
        // With extras present, push mode is assumed first: a one-element list from the "venue"
        // extra at index 0.
        if (bundle != null) {
            WineVenue wineVenue = (WineVenue) bundle.getSerializable("venue");
            from = bundle.getString("from");
            mVenueList = new ArrayList<>();
            mVenueList.add(wineVenue);
            index = 0;
            loadHeaderImage();
        }
        // For any source other than a push, including no extras where from stays "", the
        // "venueList" and "index" extras replace what the block above set, and the banner is
        // loaded again for that venue.
        if (from == null || !from.equals("from_push")) {
            mVenueList = (ArrayList<WineVenue>) getActivity().getIntent().getSerializableExtra("venueList");
            index = getActivity().getIntent().getIntExtra("index", 0);
            loadHeaderImage();
            if (mHeaderImageView != null && mVenueList != null) {
                // The header becomes tappable only when the banner URL is non-empty and not the
                // literal text "null".
                if (mVenueList.get(index).getBannerUrl() != null && mVenueList.get(index).getBannerUrl().length() > 0
                        && !mVenueList.get(index).getBannerUrl().equalsIgnoreCase("null")) {
                    mHeaderImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps before the banner image has arrived are ignored.
                            if (isHeaderImgLoaded) {
                                Intent intent = new Intent(mContext, WineListWebViewActivity.class);
                                if (mVenueList.get(index).getLabel() != null) {
                                    intent.putExtra("title", mVenueList.get(index)
                                            .getLabel());
                                }
                                intent.putExtra("url", mVenueList.get(index).getBannerUrl());
                                startActivity(intent);
                            }
                        }
                    });
                }
            }
        }
        // Runs in both modes; in push mode the list holds only the venue from the "venue" extra,
        // so index 0 is used.
        doRequest();
        mCartBg.startAnimation(cartRotateAnimation);

        mScanBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // ScanActivity opens at once if both permissions are held, otherwise after the
                // permission result.
                requestCameraPermission();
           }
        });

    }

    /**
     * Builds each animation once and reuses it on later calls.
     */
    private void initAnimation() {
        if (cartRotateAnimation == null) {
            cartRotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.left_rotate_animation);
        }

        if (openCartAnimation == null) {
            // Pixel offsets: starts 150 px to the right, ends at its normal place, no vertical
            // move; fillAfter keeps it there and the bounce makes it settle over 1500 ms.
            openCartAnimation = new TranslateAnimation(150, 0, 0, 0);
            openCartAnimation.setDuration(1500);
            openCartAnimation.setFillAfter(true);

            BounceInterpolator interpolator = new BounceInterpolator();
            openCartAnimation.setInterpolator(interpolator);
        }
    }

    /**
     * Does nothing unless the list, the index, the venue, its banner image and the header view are
     * all present.
     */
    private void loadHeaderImage() {
        if (mVenueList != null && index < mVenueList.size() && mVenueList.get(index) != null &&
                mVenueList.get(index).getBannerImage() != null && mHeaderImageView != null) {
            Glide.with(this).load(mVenueList.get(index).getBannerImage())
                    .listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean
                        isFirstResource) {
                    // Returning false lets Glide carry on with its own failure handling.
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable>
                        target, boolean isFromMemoryCache, boolean isFirstResource) {
                    // Enables the header tap in normal mode; returning false lets Glide set the
                    // image on the view.
                    isHeaderImgLoaded = true;
                    return false;
                }
            }).into(mHeaderImageView);
        }
    }

    /**
     * Idempotent through isReceiverRegistered, so repeated calls register once.
     */
    private void registerReceiver() {
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver,intentFilter);
            isReceiverRegistered = true;
        }
    }

    /**
     * Idempotent, so it is harmless if the receiver was never registered.
     */
    private void unRegisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
            isReceiverRegistered = false;
        }
    }

    /**
     * Scanning needs both camera and external storage write access; if either is missing a toast
     * explains why and both are asked for in one request with REQUEST_CAMERA_PERMISSION.
     */
    public void requestCameraPermission(){
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager
                .PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ){

            Toast.makeText(getActivity(), R.string.camera_permission, Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE }, REQUEST_CAMERA_PERMISSION);
        } else {
            Intent mIntent = new Intent(getActivity(), ScanActivity.class);
            // With CLEAR_TOP, a ScanActivity already in the task has the activities above it
            // finished instead of a second copy being stacked on top.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mIntent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A no-op after the registration in onActivityCreated, because the receiver is only
        // unregistered in onDestroy.
        registerReceiver();
        if (mVenueList.get(index).getLabel() != null) {
            // The label is wrapped in a font tag so the action bar shows it in white; it passes
            // through Html.fromHtml, so markup inside the label is interpreted as well.
            getActivity().getActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + mVenueList.get(index)
                    .getLabel() + "</font>"));
        }

        int itemsCount = CartDBUtils.getCartItemCount(getActivity());

        // With items in the cart the badge slides in; otherwise the animation is cleared so its
        // kept end state does not linger, and INVISIBLE keeps the layout's space.
        if (itemsCount > 0) {
            mCartLayout.setVisibility(View.VISIBLE);
            mCartLayout.startAnimation(openCartAnimation);
        } else {
            mCartLayout.clearAnimation();
            mCartLayout.setVisibility(View.INVISIBLE);
        }
        // Leading space before the count, e.g. 3 items shows " 3".
        mCartBtn.setText(" " + itemsCount);

        // Recomputes display prices on every resume so prices stored while the fragment was away
        // show up.
        refreshPrices();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when
                // camera and storage are both granted; granted plus denied gives -1 and shows the
                // denial toast.
                if (grantResults.length > 0 && grantResults[0] + grantResults[1] == 0) {
                    Intent mIntent = new Intent(getActivity(), ScanActivity.class);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mIntent);
                } else {
                    Toast.makeText(getActivity(), R.string.camera_denied, Toast.LENGTH_LONG).show();
                }
                return;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with registerReceiver; the receiver stays registered while the fragment is paused
        // or stopped, so broadcasts can still update the grid in the background.
        unRegisterReceiver();
    }

    /**
     * Reads mBottleList on every call rather than a copy, so notifyDataSetChanged after replacing
     * the field is enough; getItem and getItemId return fixed values and onItemClick reads the
     * list itself.
     */
    private class CustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Missing list or missing bottles count as zero rows, giving an empty grid.
            return mBottleList != null && mBottleList.getBottels() != null ? mBottleList.getBottels().size() : 0;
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
        public View getView(int position, View converView, ViewGroup parent) {
            View view;
            Holder holder;
            // A new row finds its child views once and keeps them in a Holder in its tag; a
            // recycled row reuses that Holder.
            if (converView == null) {
                holder = new Holder();
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.e_wine_list_row, null);
                holder.bottleImage = (ImageView) view.findViewById(R.id.e_wine_list_row_imageview);
                holder.wineName = (TextView) view.findViewById(R.id.e_wine_list_row_text1);
                holder.locationText = (TextView) view.findViewById(R.id.e_wine_list_row_locationtext);
                holder.priceText = (TextView) view.findViewById(R.id.e_wine_list_row_price);
                holder.ratinBar = (RatingBar) view.findViewById(R.id.e_wine_list_row_ratingbar);
                holder.txttime = (TextView) view.findViewById(R.id.e_wine_list_row_time_text);
                holder.txtratingbar = (TextView) view.findViewById(R.id.e_wine_list_row_ratingbar_text);
                view.setTag(holder);
            } else {
                view = converView;
            }

            holder = (Holder) view.getTag();

            // The bottle image is requested only when the label URL is non-empty. The default
            // image shows while it loads, and alone without a label URL, so a recycled row drops
            // the previous bottle's image.
            if (mBottleList.getBottels().get(position).getLabel() != null && mBottleList.getBottels().get(position)
                    .getLabel().length() > 0) {
                Glide.with(WineGridFragment.this.getContext()).load(mBottleList.getBottels().get(position).getLabel()
                ).placeholder(R.drawable.default_wine_image).into(holder.bottleImage);
            } else {
                Glide.with(WineGridFragment.this.getContext()).load((String) null)
                        .placeholder(R.drawable.default_wine_image).into(holder.bottleImage);
            }

            // Utils.setBottleTextData also receives priceText, so anything it writes there comes
            // after this value.
            holder.priceText.setText(mBottleList.getBottels().get(position).getDisplayPrice());
            Utils.setBottleTextData(mContext, mBottleList.getBottels().get(position), holder.wineName, holder
                    .locationText, holder.priceText, holder.txttime, true);
            Utils.setBottleRating(mBottleList.getBottels().get(position).getAverage_user_ratings(), false, holder
                    .txtratingbar, holder.ratinBar);


            return view;
        }

    }

    /**
     * Handles the rspWineGrid broadcast: hides the progress bar, lets Utils.isError check the
     * bundle with a retry callback, and on success repeats the steps of setBottles.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            showProgess(false);
            Bundle bundle = intent.getBundleExtra("data");
            // The callback reloads the banner when the header has no drawable, then repeats
            // doRequest.
            if (!Utils.isError(mContext, bundle, new CallBackListener() {
                @Override
                public void callBack() {
                    if(mHeaderImageView.getDrawable() == null){
                        loadHeaderImage();
                    }
                    doRequest();
                }
            })) {
                // The broadcast only signals completion; bottles are read from the database for
                // the current venue's wine list URL.
                mBottleList = BottleDBUtils.getVenueBottles(mContext, mVenueList.get(index).getWineListUrl());

                // In push mode the venue carried only what the push supplied, so banner image,
                // banner URL, label and list image are copied from the loaded list; clear and add
                // keep the same object as the sole entry, so index 0 still fits.
                if (from != null && from.equals("from_push")) {
                    WineVenue venue = mVenueList.get(0);
                    venue.setBannerImage(mBottleList.getBannerImage());
                    venue.setBannerUrl(mBottleList.getBannerUrl());
                    venue.setLabel(mBottleList.getVenueName());
                    venue.setVenueImage(mBottleList.getListImage());

                    mVenueList.clear();
                    mVenueList.add(venue);

                    // Loaded without a listener, so isHeaderImgLoaded is not set here, and the
                    // click listener below does not check it.
                    Glide.with(getContext()).load(mVenueList.get(0).getBannerImage()).into(mHeaderImageView);

                    if (mVenueList.get(0).getBannerUrl() != null && mVenueList.get(0).getBannerUrl().length() > 0
                            && !mVenueList.get(0).getBannerUrl().equalsIgnoreCase("null")) {
                        mHeaderImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(mContext, WineListWebViewActivity.class);
                                if (mVenueList.get(0).getLabel() != null) {
                                    intent.putExtra("title", mVenueList.get(0).getLabel());
                                }
                                intent.putExtra("url", mVenueList.get(0).getBannerUrl());
                                startActivity(intent);
                            }
                        });
                    }
                    // In push mode index is 0, so this is the same venue as get(0).
                    if (mVenueList.get(index).getLabel() != null) {
                        getActivity().getActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + mVenueList.get
                                (index).getLabel() + "</font>"));
                    }
                    try {
                        // Stores the filled-in venue; failures are only printed and the grid still
                        // updates.
                        VenueDBUtils.saveVenues(getActivity(), mVenueList);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }
                }
                // The first result creates and attaches the adapter; later results just refresh
                // it.
                if (adapter == null) {
                    adapter = new CustomAdapter();
                    if (mGridView != null) {
                        mGridView.setAdapter(adapter);
                    }
                } else {
                    adapter.notifyDataSetChanged();
                }
                if (mBottleList != null) {
                    // fetchPricesForBottles returns early when the list has no bottles.
                    fetchPricesForBottles(mBottleList.getBottels());
                }
            }
        }
    };

    /**
     * Cache first: stored bottles are shown at once and priced, otherwise the progress bar shows
     * until a result arrives. A fresh list for the venue's wine list URL is then always requested
     * from the presenter; each call with stored bottles replaces the adapter.
     */
    private void doRequest() {
        mBottleList = BottleDBUtils.getVenueBottles(mContext, mVenueList.get(index).getWineListUrl());
        if (mBottleList != null && mBottleList.getBottels() != null && mBottleList.getBottels().size() > 0) {
            adapter = new CustomAdapter();
            mGridView.setAdapter(adapter);
            fetchPricesForBottles(mBottleList.getBottels());
        } else {
            showProgess(true);
        }
        new IxverixApi();
        String url = mVenueList.get(index).getWineListUrl();
        presenter.getWines(url);
    }

    @Override
    public void setBottles(List<Bottle> items) {
        showProgess(false);
        mBottleList = BottleDBUtils.getVenueBottles(mContext, mVenueList.get(index).getWineListUrl());
        if (from != null && from.equals("from_push")) {
            WineVenue venue = mVenueList.get(0);
            venue.setBannerImage(mBottleList.getBannerImage());
            venue.setBannerUrl(mBottleList.getBannerUrl());
            venue.setLabel(mBottleList.getVenueName());
            venue.setVenueImage(mBottleList.getListImage());

            mVenueList.clear();
            mVenueList.add(venue);

            Glide.with(getContext()).load(mVenueList.get(0).getBannerImage()).into(mHeaderImageView);

            if (mVenueList.get(0).getBannerUrl() != null && mVenueList.get(0).getBannerUrl().length() > 0
                    && !mVenueList.get(0).getBannerUrl().equalsIgnoreCase("null")) {
                mHeaderImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, WineListWebViewActivity.class);
                        if (mVenueList.get(0).getLabel() != null) {
                            intent.putExtra("title", mVenueList.get(0).getLabel());
                        }
                        intent.putExtra("url", mVenueList.get(0).getBannerUrl());
                        startActivity(intent);
                    }
                });
            }
            if (mVenueList.get(index).getLabel() != null) {
                getActivity().getActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + mVenueList.get
                        (index).getLabel() + "</font>"));
            }
            try {
                VenueDBUtils.saveVenues(getActivity(), mVenueList);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
        if (adapter == null) {
            adapter = new CustomAdapter();
            if (mGridView != null) {
                mGridView.setAdapter(adapter);
            }
        } else {
            adapter.notifyDataSetChanged();
        }
        if (mBottleList != null) {
            fetchPricesForBottles(mBottleList.getBottels());
        }
    }

    @Override
    public void onFailure(String message) {
    }

    /**
     * Created in onActivityCreated and used by doRequest.
     */
    private BottlesPresenter presenter;
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle mbundle = new Bundle();
        mbundle.putSerializable("bottle", (Serializable) mBottleList.getBottels().get(position));
        mbundle.putString("from", "winelist");
        mbundle.putInt("index", position);
        Intent mIntent = new Intent(mContext, BottleDetailsActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.putExtras(mbundle);
        startActivity(mIntent);
    }

    /**
     * Row view cache kept in each row's tag by CustomAdapter.getView.
     */
    class Holder {
        ImageView bottleImage;
        TextView locationText;
        TextView wineName;
        TextView priceText;
        RatingBar ratinBar;
        TextView txttime;
        TextView txtratingbar;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Idle shows the button bar and fades it in; a fling fades it out if it is visible and not
     * already fading; touch scrolling shows it at once, cancels both fades and resets isAnimating.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            mButtonLayout.setVisibility(View.VISIBLE);
            mButtonLayout.startAnimation(mFadeIn);
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            if (mButtonLayout.getVisibility() == View.VISIBLE && !isAnimating) {
                mButtonLayout.startAnimation(mFadeOut);
            }
        } else {
            mButtonLayout.setVisibility(View.VISIBLE);
            mFadeIn.cancel();
            mFadeOut.cancel();
            isAnimating = false;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        isAnimating = true;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE after the fade so the bar takes no space and gets no taps until the next scroll
        // state change makes it visible.
        isAnimating = false;
        mButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Null or empty lists are skipped; BottleAPI reports back through this fragment's PriceView
     * callbacks.
     */
    public void fetchPricesForBottles(ArrayList<Bottle> bottles) {
        if (bottles == null || bottles.size() == 0) {
            return;
        }

        BottleAPI api = new BottleAPI(getActivity());
        api.fetchPricesForBottles(bottles, "", this, true);
    }

    ///////////////////////////////////////
    /////// Price view implementation/////
    //////////////////////////////////////

    @Override
    public void priceFetchFinished() {
        // The fetched prices become the bottles' display prices; refreshPrices redraws the grid.
        refreshPrices();
    }

    @Override
    public void priceFetchFailed() {
    }

    @Override
    public void priceFetchUpdated(Bottle bottle) {
        // A single bottle's update still recomputes every display price.
        refreshPrices();
    }

    /**
     * On a background thread, every stored price is read, each bottle's display price is cleared,
     * and each price with a non-zero value is matched against every bottle and vintage by bottle
     * id; the handler then redraws the grid. E.g. a price for bottle "A" of "12.5" makes A show
     * "$12.50", or "" if A's curation is unresolved.
     */
    private void refreshPrices() {
        if (mBottleList == null) {
            return;
        }

        final ArrayList<Bottle> bottles = mBottleList.getBottels();

        if (bottles == null || bottles.size() == 0) {
            return;
        }

        new Thread() {
            @Override public void run() {
                try {
                    // If the fragment is detached, getActivity() returns null and the resulting
                    // exception ends the run without a redraw.
                    PriceDatabaseUtils pricedb = new PriceDatabaseUtils(getActivity()
                            .getApplicationContext());
                    ArrayList<PriceBean> cellerPrices = (ArrayList<PriceBean>) pricedb.getAllPrices();
                    // Normal price: cleared once, then set from the price that matches.
                    for (Bottle bottle : bottles) {
                        bottle.setDisplayPrice("");
                    }
                    for (PriceBean price : cellerPrices) {

                        // Zero means missing, non-numeric or a zero price, and such entries are
                        // skipped.
                        float bottlePrice = convertToFloat(price.getIxverixRetailPrice());
                        if (bottlePrice == 0) {
                            continue;
                        }

                        for (Bottle bottle : bottles) {
                            if (price.getBottleId().equals(bottle.getBottle_id())) {
                                // If several prices share a bottle id, the last one read wins.
                                bottle.setDisplayPrice("$" + f.format(bottlePrice));
                            }
                            ArrayList<Vintage> vintageList = (ArrayList<Vintage>) bottle.getVintageList();
                            if (vintageList != null && vintageList.size() != 0) {
                                // vintage price
                                for (int i = 0; i < vintageList.size(); i++) {
                                    if (price.getBottleId().equals(vintageList.get(i).getBottleId())) {
                                        vintageList.get(i).setDisplayPrice("$" + f.format(bottlePrice));
                                    }
                                }
                            }
                            // Runs for every bottle on each non-zero price, so an unresolved
                            // bottle ends with an empty price while its vintage prices stay set.
                            if (!bottle.isCurationState_Resolved()) {
                                bottle.setDisplayPrice("");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends the run without a redraw, so cleared or partly set prices
                    // show only at the next notifyDataSetChanged.
                    return;
                }

                // Now send message to update views on main thread
                priceUpdateHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    // Price update handler to handle price updates on the main thread
    Handler priceUpdateHandler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that constructs the fragment,
        // so grid refreshes run there rather than on the pricing thread.
        @Override public void handleMessage(Message msg) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    private float convertToFloat(String priceStr) {
        // Returns 0 for missing text or text that is not a number, which callers treat as no price.
        float price = 0;
        try {
            // E.g. "12.5" gives 12.5, while "$12" throws and leaves 0.
            price = Float.parseFloat(priceStr);
        } catch (NumberFormatException | NullPointerException e) {
            e.printStackTrace();
        }

        return price;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.cancel();
    }

    /**
     * GONE also removes the progress bar from layout, not just from view.
     */
    private void showProgess(boolean status) {
        if (status) {
            mProgressDialog.setVisibility(View.VISIBLE);
        } else {
            mProgressDialog.setVisibility(View.GONE);
        }
    }

}
