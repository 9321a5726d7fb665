/*
 * Drives the app's main screen. A bottom bar switches among four fragment stacks (discover,
 * search, me, bag), while a drawer and a Me header show the user and the store. On create and on
 * each resume it checks the saved account, and either logs out or fills the profile, registers the
 * user with Intercom and checks that the store is active. Deep links from intent extras, Branch
 * sessions and new intents all go through doDeeplinkAction, which first confirms a store change
 * when the link names a fulfiller. Presenter callbacks and EventBus events push user, cart,
 * loyalty card and store updates into the views.
 */
package com.ixverix.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.ixverix.bean.AppAddress;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.CartEntry;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.LoyaltyCard;
import com.ixverix.bean.UserBean;
import com.ixverix.database.CartEntryDBUtils;
import com.ixverix.event.AddFragmentEvent;
import com.ixverix.event.AddToBagEvent;
import com.ixverix.event.BottleUpdatedEvent;
import com.ixverix.event.ChangeStoreEvent;
import com.ixverix.event.ContactInfoUpdatedEvent;
import com.ixverix.event.PermissionDeniedEvent;
import com.ixverix.event.RefreshDiscoverEvent;
import com.ixverix.event.UpdateProfileEvent;
import com.ixverix.fragment.WLBagFragment;
import com.ixverix.fragment.WLDiscoverFragment;
import com.ixverix.fragment.WLFeaturedWinesFragment;
import com.ixverix.fragment.WLMeFragment;
import com.ixverix.fragment.WLPdpFragment;
import com.ixverix.fragment.WLScanResultSuggestionFragment;
import com.ixverix.fragment.WLSearchFragment;
import com.ixverix.fragment.WLSignInStoreInfoDialogFragment;
import com.ixverix.interfaces.ChangeStoreFromDeepLinkListener;
import com.ixverix.interfaces.FulfillerStatusListener;
import com.ixverix.model.WLDeeplink;
import com.ixverix.presenter.FulfillerPresenter;
import com.ixverix.presenter.LoyaltyCardPresenter;
import com.ixverix.presenter.PaymentInfoPresenter;
import com.ixverix.presenter.SessionPresenter;
import com.ixverix.presenter.UserPresenter;
import com.ixverix.services.object.DiscoverCollection;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.AppURLs;
import com.ixverix.utilities.BitmapHelper;
import com.ixverix.utilities.Copier;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.HardwareUtils;
import com.ixverix.utilities.KeyboardUtil;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WLAppTagger;
import com.ixverix.utilities.WLUserTagger;
import com.ixverix.views.CartView;
import com.ixverix.views.FulfillerView;
import com.ixverix.views.LoyaltyCardView;
import com.ixverix.views.UserView;
import com.ixverix.views.WLCalligraphyDefaultTabLayout;
import com.localytics.android.Localytics;
import com.orhanobut.hawk.Hawk;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;

import de.hdodenhof.circleimageview.CircleImageView;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;
import io.fabric.sdk.android.Fabric;
import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen: hosts the bottom tab navigation, the navigation drawer and the Me header,
 * and handles deep links.
 */
public class WLMainActivity extends BaseNavigationActivity implements
        FulfillerView,
        UserView,
        CartView,
        LoyaltyCardView,
        OnTabSelectListener,
        OnTabReselectListener {

    /**
     * Constants
     */
    private static final int REQUEST_PICTURE_CAMERA = 5;
    /**
     * Request codes for startActivityForResult; camera, gallery, store change and settings results
     * are handled in onActivityResult. The runtime permission requests use the literal codes 3
     * (camera) and 4 (gallery), so these values must stay distinct from those two.
     */
    private static final int REQUEST_PICTURE_GALLERY = 6;
    private static final int REQUEST_CHANGE_STORE = 7;
    private static final int REQUEST_SETTINGS = 8;
    private static final int REQUEST_SEARCH_BY_LABEL = 9;

    /**
     * Variables
     */
    private CircleImageView meUserPicture, headerUserPicture;
    private CoordinatorLayout coordinatorLayout;
    private BottomBar bottomNavigationView;
    private DrawerLayout drawer;
    private NavigationView nvDrawer;
    /**
     * Refreshed from the account by checkFulfiller, which setBagCountIcon calls on every resume.
     * It is null until a store is saved; in that case the bag badge is removed and the Intercom
     * store attributes are skipped.
     */
    private Fulfiller currentFulfiller;
    /**
     * Reloaded from the account or replaced by profile-update responses. onActivityResult can also
     * restore it from Hawk after the activity was recreated during a camera or gallery round trip.
     */
    private UserBean currentUser;
    /**
     * At most one picture menu exists at a time: a new one dismisses the old one, and the dismiss
     * listener clears this field.
     */
    private PopupMenu popup;
    private IxverixAccount ixverixAccount;
    private TextView headerUserEmail, headerStoreName;
    private TextView meUserName;
    private TextView meLoyaltyCard;
    private TextView meStoreName;
    /**
     * The last store-change confirmation, kept so its No button can dismiss it.
     */
    private AlertDialog alertDialog;
    private WLUserTagger mEventTagger;
    private WLAppTagger mAppTagger;
    private RelativeLayout meHeader;
    /**
     * Set by the first initMeHeader call, so the status bar margin is added only once and
     * selectFragment builds the header only on the first visit to the Me tab.
     */
    private boolean meHeaderInited;
    /**
     * profileBitmap caches the loaded avatar so it can serve as the next placeholder;
     * headerBackgroundBitmap holds the last blurred header image.
     */
    private Bitmap profileBitmap, headerBackgroundBitmap;
    /**
     * The old background view keeps the previous blurred image underneath the new one while the
     * new one fades in.
     */
    private ImageView meHeaderBackgroundPicture, meHeaderOldBackgroundPicture;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    /**
     * App bar height saved by the first hideToolbar call and restored by showToolbar; it stays 0
     * until a hide happens.
     */
    private int toolbarHeight;
    private FulfillerPresenter fulfillerPresenter;
    private UserPresenter userPresenter;
    private LoyaltyCardPresenter loyaltyCardPresenter;
    private WLCalligraphyDefaultTabLayout tabLayout;
    private KeyboardUtil keyboardUtil;
    private RelativeLayout containerMainLayout;
    private ProgressDialog progressDialog;
    /**
     * Bottle last opened through showBottleDetail(Bottle, String); BottleUpdatedEvent copies
     * matching updates into it.
     */
    private Bottle currentBottle;
    private android.support.v7.app.AlertDialog loyaltyCardDialog;
    private EditText editTextLoyaltyCardDialog;
    private SmoothActionBarDrawerToggle drawerToggle;
    /**
     * Whether the toolbar shows the back arrow instead of the drawer icon.
     * setDisplayHomeAsUpEnabled compares against it, so repeated calls with the same value do
     * nothing.
     */
    private boolean displayingHomeButton;
    /**
     * Bottom bar tab id last passed to selectFragment; it is restored from the saved bundle under
     * SELECTED_MENU.
     */
    private int selectedMenu;
    /**
     * uriFile and file describe the camera output. They are also written to Hawk, because these
     * fields are lost if the activity is recreated while the camera app runs.
     */
    private Uri uriFile;
    private File file;
    private Bundle savedInstanceState;
    /**
     * searchFragment and discoverFragment are created once by getInitialFragments and kept, so
     * later calls such as showSearchPage and onRefreshDiscover reach the same instances.
     */
    private WLSearchFragment searchFragment;
    /**
     * Created lazily on the first scan result and reused for later scans.
     */
    private WLScanResultSuggestionFragment suggestionFragment;
    private static final String SELECTED_MENU = "arg_selected_menu";
    private WLDiscoverFragment discoverFragment;
    /**
     * Invite link from Branch. It is empty until the callback in generateGeneralSharingURL fires,
     * and it is regenerated on each resume while it is blank.
     */
    private String sharingUrl = "";
    /**
     * True between the first pass of a deep link carrying fulfiller_id, which starts the store
     * check, and its replay, which resets the flag and runs the link's action.
     */
    private boolean storeChecked;
    /**
     * Set when a deep link starts a store change, so the next checkActiveFulfiller call skips the
     * inactive-store check once and clears the flag.
     */
    private boolean hasChangeStoreDeepLink;
    /**
     * Height in pixels, computed once by getStatusBarHeight; 0 means it has not been measured yet.
     */
    private int statusBarHeight = 0;

    static {
        // Loads a native library when the class is first used. Utils.isLoadLibrary records whether
        // this succeeded, and catching Throwable also covers UnsatisfiedLinkError, so a missing
        // library does not stop the class from loading.
        try {
            System.loadLibrary("hello-jni");
            Utils.isLoadLibrary = true;
        } catch (Throwable e) {
            Utils.isLoadLibrary = false;
            e.printStackTrace();
        }
    }

    /**
     * Resource ids that the base navigation activity uses for the layout, the fragment container
     * and the bottom bar.
     */
    @Override
    protected int getLayourResId() {
        return R.layout.s_wl_main;
    }

    @Override
    protected int getContainerResId() {
        return R.id.main_container;
    }

    @Override
    protected int getBottomNavigationResId() {
        return R.id.bottom_navigation;
    }

    /**
     * Tab roots in bottom bar order: index 0 discover, 1 search, 2 me, 3 bag, matching the indices
     * selectFragment passes to selectTab. Discover and search reuse existing instances when
     * present; me and bag are new on each call.
     */
    @Override
    protected Fragment[] getInitialFragments() {
        if (discoverFragment == null) {
            discoverFragment = new WLDiscoverFragment();
        }

        if (searchFragment == null) {
            searchFragment = new WLSearchFragment();
        }

        WLMeFragment meFragment = new WLMeFragment();
        WLBagFragment bagFragment = new WLBagFragment();

        return new Fragment[]{discoverFragment, searchFragment, meFragment, bagFragment};
    }

    /**
     * Registers on the EventBus before the base onCreate runs. It then builds the presenters,
     * loads the account and loyalty card, binds the views, sets up the toolbar and drawer, checks
     * the store and user, and finally picks the starting tab.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        AppConstants.mCurrentActivity = this;
        this.savedInstanceState = savedInstanceState;
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);

        if (statusBarHeight == 0) {
            statusBarHeight = getStatusBarHeight();
        }

        // Tagging
        mEventTagger = new WLUserTagger(getApplicationContext());
        mAppTagger = new WLAppTagger(getApplicationContext());
        // Both taggers start with the launch time and the referrer of the calling app.
        mAppTagger.onStartFrom(System.currentTimeMillis(), ActivityCompat.getReferrer(this));
        mAppDelegate.getAnalytics().onResume(ActivityCompat.getReferrer(this));
        fulfillerPresenter = new FulfillerPresenter(this, this);
        userPresenter = new UserPresenter(this, this);
        loyaltyCardPresenter = new LoyaltyCardPresenter(this, this);
        sessionPresenter = new SessionPresenter(this, this);
        getAccount();

        // onLoyaltyCardSet writes into editTextLoyaltyCardDialog, which initLoyaltyCardDialog
        // creates right after this fetch is started.
        loyaltyCardPresenter.getLoyaltyCard();
        initLoyaltyCardDialog();

        // By Java precedence this reads (address present and without uuid) or (multiple-address
        // support flag false). For example, a saved address with a uuid still triggers the profile
        // fetch when the flag is false, and a null address triggers it only when the flag is
        // false.
        AppAddress tempAddress = Hawk.get("EXTRA_ADDRESS_DEFAULT", new AppAddress());
        if (tempAddress != null && tempAddress.getUuid() == null
                || !Hawk.get("EXTRA_ADDRESS_MULTIPLE_SUPPORT", false)) {
            sessionPresenter.getProfile();
        }

        // Crash reporting starts only when the build's CRASHLYTICS switch is on.
        if (AppURLs.CRASHLYTICS) {
            Fabric.with(this, new Crashlytics());
        }

        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayoutMain);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        containerMainLayout = (RelativeLayout) findViewById(R.id.containerMain);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbar);
        meHeader = (RelativeLayout) findViewById(R.id.meHeader);
        meHeaderBackgroundPicture = (ImageView) findViewById(R.id.imageMeBackground);
        meHeaderOldBackgroundPicture = (ImageView) findViewById(R.id.imageMeOldBackground);

        meUserPicture = (CircleImageView) findViewById(R.id.profileImageFavorites);
        meUserName = (TextView) findViewById(R.id.textUserFavorites);
        meStoreName = (TextView) findViewById(R.id.textStoreFavorites);
        meLoyaltyCard = (TextView) findViewById(R.id.textLoyaltyCard);
        bottomNavigationView = (BottomBar) findViewById(R.id.bottom_navigation);

        tabLayout = (WLCalligraphyDefaultTabLayout) findViewById(R.id.tabs);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        nvDrawer = (NavigationView) findViewById(R.id.nvView);
        // These views live inside the drawer's first header view, not in the activity layout.
        headerUserEmail = (TextView) nvDrawer.getHeaderView(0).findViewById(R.id.navDrawerEmail);
        headerStoreName = (TextView) nvDrawer.getHeaderView(0).findViewById(R.id.navDrawerStore);
        headerUserPicture = (CircleImageView) nvDrawer.getHeaderView(0).findViewById(R.id.navDrawerUserPicture);


        setSupportActionBar(toolbar);
        setupToolbarSubtitle(toolbar);
        // The change-store button may be absent from the toolbar layout, hence the null check. It
        // opens address collection, not the store list.
        ImageButton button = (ImageButton) toolbar.findViewById(R.id.changeStoreButton);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeAddressFromOnboarding();
                }
            });
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        collapsingToolbarLayout.setTitleEnabled(false);
        // Adds the status bar height to the existing top padding; running this again would add the
        // height twice.
        toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + statusBarHeight, toolbar
                .getPaddingRight(), toolbar.getPaddingBottom());

        // The Me header and the tabs start hidden; selectFragment builds the Me header on demand.
        meHeaderInited = false;
        hideMeHeader();
        hideTabLayout();

        drawerToggle = setupDrawerToggle();
        // This click listener handles the back arrow, which is shown while a tab's stack holds
        // more than one fragment.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        drawer.addDrawerListener(drawerToggle);
        setupDrawerContent();

        headerUserPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createUserPicturePopup(headerUserPicture);
            }
        });

        // The store is loaded before the user check because fillDrawerProfile and
        // updateIntercomUser read currentFulfiller.
        checkFulfiller();
        checkCurrentUser();
        updateIntercomUser();

        bottomNavigationView.setOnTabSelectListener(this);
        bottomNavigationView.setOnTabReselectListener(this);

        keyboardUtil = new KeyboardUtil(this, containerMainLayout);


        // getUrlScheme returns the encoded path of the intent's data URI, so any intent with a
        // data URI overrides the saved tab and starts on discover.
        String scheme = getUrlScheme(getIntent());
        int selectedTab;
        // A saved bundle without SELECTED_MENU yields 0, which the branch below maps back to
        // discover.
        if (savedInstanceState != null && scheme == null) {
            selectedMenu = savedInstanceState.getInt(SELECTED_MENU, 0);
            selectedTab = selectedMenu;
        } else {
            selectedTab = R.id.menu_discover;
        }


        Intent intent = getIntent();
        // With extras, the intent is treated as a possible deep link and no tab is selected here;
        // the link handler chooses the page.
        if (intent.getExtras() != null) {
            handleDeeplinkAction(intent.getExtras());
        } else {
            if (selectedTab == 0) {
                selectedTab = R.id.menu_discover;
            }
            bottomNavigationView.selectTabWithId(selectedTab);
        }
        this.savedInstanceState = null;
	}

    /**
     * Tags the Intercom user with the store's id, name and short name. It is skipped until both a
     * store and a user are loaded, and it also runs after each ChangeStoreEvent.
     */
    private void updateIntercomUser() {
        if (currentFulfiller != null && currentUser != null) {
            UserAttributes userAttributes = new UserAttributes.Builder()
                    .withCustomAttribute("fulfiller_id", currentFulfiller.getId())
                    .withCustomAttribute("fulfiller_name", currentFulfiller.getName())
                    .withCustomAttribute("fulfiller_short_name", currentFulfiller.getShortName())
                    .build();

            Intercom.client().updateUser(userAttributes);
        }
    }

    /**
     * Sets the Avenir font on the toolbar subtitle by reading the toolbar's private subtitle view
     * through reflection. If the field is missing or inaccessible, the exceptions are swallowed
     * and the default font stays.
     */
    private void setupToolbarSubtitle(Toolbar toolbar) {
        try {
            Field f = toolbar.getClass().getDeclaredField("mSubtitleTextView");
            f.setAccessible(true);
            TextView subtitleTextView = (TextView) f.get(toolbar);
            Typeface customTypeface = Typeface.createFromAsset(getAssets(), "fonts/AvenirLTStd-Roman.otf");
            subtitleTextView.setTypeface(customTypeface);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * The Branch session starts on every start, so links delivered to an already running activity
     * are also processed; doDeeplinkAction ignores a session that carries no url.
     */
    @Override
    protected void onStart() {
        super.onStart();
        setupBranchIO();
        mEventTagger.onStart(System.currentTimeMillis());
        mAppTagger.onStartFrom(System.currentTimeMillis(), ActivityCompat.getReferrer(this));
    }

    /**
     * Rechecks the bag badge and the user every time the screen returns, so a logout or cart
     * change made elsewhere shows up here; checkCurrentUser may log the user out.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with disable in onPause.
        keyboardUtil.enable();

        ensureBranchIOUrlForInvitation();
        setBagCountIcon();
        checkCurrentUser();

        // Tagging
        if (mAppTagger != null)
            mAppTagger.onResume(System.currentTimeMillis(), ActivityCompat.getReferrer(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        keyboardUtil.disable();
    }

    /**
     * Clears the stored promo code and the locally kept payment cards, then unregisters from the
     * EventBus to match the registration in onCreate.
     */
    @Override
    protected void onDestroy() {
        Hawk.delete("EXTRA_PROMO_CODE");
        PaymentInfoPresenter.clearLocalCards();
        EventBus.getDefault().unregister(this);
        mEventTagger.onDestroy(System.currentTimeMillis());
        super.onDestroy();
    }

    /**
     * Refreshes the fulfiller list and loads the saved fulfiller.
     */
    private void checkFulfiller() {

        fulfillerPresenter.getFulfillers(false);

        // Reloads the saved store into the account before reading it; currentFulfiller is null
        // when no store is saved.
        getAccount().loadCurrentFulfiller();
        currentFulfiller = getAccount().getCurrentFulfiller();
    }

    /**
     * Logs out when there is no account and the user either never skipped sign-in or has logged
     * out, or when no notification permission record exists. Example: no account, with a skip
     * record and no logout record, keeps the guest session; a missing notification record logs out
     * whatever the account state.
     */
    private void checkCurrentUser() {
        getAccount();
        boolean hasAccount = ixverixAccount.isHasAccount();
        boolean hasSkipRecord = ixverixAccount.isHasSkipRecord();
        boolean hasLogoutRecord = ixverixAccount.isHasLogoutRecord();
        boolean hasNotificationPermissionRecord = ixverixAccount.isHasNotificationPermissionRecord();

        if ((!hasAccount && (!hasSkipRecord || hasLogoutRecord))
            || (!hasNotificationPermissionRecord)
                ) {
            logout();
        } else {
            Utils.log("Have account");
            loadCurrentUserData();
            registerIntercomWithCurrentUser();
            fillDrawerProfile();
            // Asks whether the saved store is still active; an inactive store triggers the
            // select-store alert.
            checkActiveFulfiller();
        }
    }

    /**
     * Skips the check exactly once after a deep link has started a store change. Otherwise it asks
     * the presenter and shows the alert only for an inactive store.
     */
    private void checkActiveFulfiller() {
        if (hasChangeStoreDeepLink) {
            hasChangeStoreDeepLink = false;
        } else {
            fulfillerPresenter.isFulfillerActive(new FulfillerStatusListener() {
                @Override
                public void onFulfillerActive() {
                }

                @Override
                public void onFulfillerInactive() {
                    showInactiveStoreAlert();
                }
            });
        }
    }

    /**
     * Treats the user as a guest when no user is loaded, the email is blank, or the guest
     * preference is set; any one of these is enough.
     */
    private boolean checkGuest() {
        getAccount();
        UserBean user = ixverixAccount.getCurrentUser();
        return user == null || StringUtils.isBlank(user.getEmail()) || getPref().getIsGuest();
    }

    private void loadCurrentUserData() {
        getAccount().loadCurrentUser();
        currentUser = getAccount().getCurrentUser();
    }

    /**
     * Identified users register with id and email and also set the Branch identity; guests
     * register with the id only. Intercom then handles any pending push message.
     */
    private void registerIntercomWithCurrentUser() {
        if (currentUser != null) {
            Registration registration;
            if (!checkGuest()) {
                Branch.getInstance(getApplicationContext()).setIdentity(currentUser.getId());
                registration = Registration.create().withUserId(currentUser.getId()).withEmail(currentUser.getEmail());
                Utils.log("/// Intercom registration: identified user");
            } else {
                registration = Registration.create().withUserId(currentUser.getId());
                Utils.log("/// Intercom registration: guest");
            }
            Intercom.client().registerIdentifiedUser(registration);
            Intercom.client().handlePushMessage();
        }
    }

    /**
     * Used after logout so Intercom keeps working without a user id.
     */
    private void registerIntercomWithUnidentifiedUser() {
        Intercom.client().registerUnidentifiedUser();
        Intercom.client().handlePushMessage();
    }

    /**
     * Fills the Me header and the drawer header with the store name, the picture and the user
     * text. The store text and the drawer menu are refreshed only when a store is loaded. Guest
     * mode uses fixed placeholder texts. Otherwise the email falls back to the sign-in text, and
     * the user name falls back first to the full name, then to the guest placeholder. A non-guest
     * state with no loaded user triggers session logout.
     */
    private void fillDrawerProfile() {
        Utils.log("===> Filling drawer profile");
        boolean isGuestMode = getPref().getIsGuest();
        if (currentFulfiller != null) {
            Utils.log("===> Fulfiller exists");
            meStoreName.setText(fromHtml(getString(R.string.my_store, currentFulfiller.getName(), currentFulfiller.getStreet())));
            ViewTreeObserver vto = meStoreName.getViewTreeObserver();
            // Waits for layout to learn whether the store text was ellipsized. If its last line is
            // cut, an 8 dp left padding is added; otherwise the padding is cleared. The listener
            // removes itself only once a layout exists, so it keeps waiting through passes where
            // getLayout returns null.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    Layout l = meStoreName.getLayout();

                    if (l != null) {
                        int lines = l.getLineCount();

                        if (lines > 0) {
                            if (l.getEllipsisCount(lines - 1) > 0) {
                                meStoreName.setPadding(Utils.convertDpToPx(8, WLMainActivity.this), 0, 0, 0);
                            } else {
                                meStoreName.setPadding(0, 0, 0, 0);
                            }
                        }
                        meStoreName.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });

            headerStoreName.setText(fromHtml(getString(R.string.my_store, currentFulfiller.getName(), currentFulfiller.getStreet())));
            // Reruns drawer setup so the logout item's title matches the current guest state.
            setupDrawerContent();
        }
        fillUserPicture();

        if (isGuestMode) {
            meUserPicture.setBorderColor(ContextCompat.getColor(this, R.color.transparent));
            headerUserEmail.setText(R.string.menu_signup_or_signin);
            meUserName.setText(R.string.placeholder_guest);
        } else {
            String email = null;
            String username = null;

            if (currentUser != null) {
                email = currentUser.getEmail();
                username = currentUser.getUser_name();

                if (StringUtils.isBlank(username)) username = currentUser.getFullName();
            } else {
                showLogoutPrompt();
            }

            headerUserEmail.setText(StringUtils.isBlank(email) ? getString(R.string.menu_signup_or_signin) : email);
            meUserName.setText(StringUtils.isBlank(username) ? getString(R.string.placeholder_guest) : username);
        }
    }

    /**
     * Loads the avatar URL twice with Glide. The drawer header picture uses the cached bitmap or
     * the default avatar as placeholder; the Me picture uses the cached bitmap or an empty photo.
     * The Me load's listener caches the result in profileBitmap and blurs it into the header
     * background. The method returns early once the activity is destroyed, because Glide.with
     * rejects destroyed activities.
     */
    private void fillUserPicture() {
        if (isDestroyed()) return;
        if (currentUser == null) {
            loadCurrentUserData();
        }

        if (currentUser != null) {
            String url = currentUser.getAvatar_url();

            Drawable headerUserPictureDrawable;
            if (profileBitmap != null) {
                headerUserPictureDrawable = new BitmapDrawable(getResources(), profileBitmap);
            } else {
                headerUserPictureDrawable = ContextCompat.getDrawable(this, R.drawable.avatar);
            }

            Glide.with(this).load(url).dontAnimate()
                    .placeholder(headerUserPictureDrawable)
                    .into(headerUserPicture);

            // Only the Me picture swaps the default avatar for the empty-photo placeholder; the
            // header load above has already captured its own placeholder.
            if (profileBitmap == null) {
                headerUserPictureDrawable = ContextCompat.getDrawable(this, R.drawable.photo_empty);
            }
            Glide.with(this).load(url).dontAnimate()
                    .placeholder(headerUserPictureDrawable)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean
                                isFirstResource) {
                            // Returning false leaves failure handling to Glide's default
                            // behaviour.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model,
                                                       Target<GlideDrawable> target, boolean
                                                               isFromMemoryCache, boolean isFirstResource) {
                            // Returning false below still lets Glide set the drawable into
                            // meUserPicture; this callback only adds the caching and the blurred
                            // background.
                            profileBitmap = BitmapHelper.drawableToBitmap(resource.getCurrent());
                            fadeInAndShowBlurredImage(profileBitmap, meHeaderBackgroundPicture);
                            return false;
                        }
                    }).into(meUserPicture);
        }
    }

    /**
     * On Android N and later this uses FROM_HTML_MODE_LEGACY, which matches the one-argument
     * parsing used on older versions.
     */
    @SuppressWarnings("deprecation")
    private static Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

    /**
     * The drawer toggle gets the item first. Only when the toggle does not consume it does the
     * home arrow act as back, and any other item goes to the base class.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (!drawerToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    onBackPressed();
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // After the base class pops a fragment, the toolbar icon is recomputed for the new stack
        // size.
        super.onBackPressed();
        refreshNavigationState();
    }

    public void resetHamburgerIcon() {
        setDrawerIndicatorEnabled();
    }

    /**
     * Builds the Me header: it adds the status bar margin once, wires the picture menu, loads a
     * blurred background from the avatar, and shows the loyalty card line when cards are
     * supported. onContactInfoUpdated also reruns it, and the margin guard then keeps the margin
     * from growing again.
     */
    private void initMeHeader() {
        CollapsingToolbarLayout.LayoutParams param = (CollapsingToolbarLayout.LayoutParams) meHeader.getLayoutParams();
        // The top margin grows by the status bar height on the first call only.
        if (!meHeaderInited) {
            param.setMargins(param.leftMargin, param.topMargin + statusBarHeight, param.rightMargin, param.bottomMargin);
        }

        meHeaderInited = true;

        meUserPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createUserPicturePopup(meUserPicture);
            }
        });

        // Without a current user, the URL stays a drawable reference to the sample bottle photo. A
        // user with a null or empty avatar URL gets a transparent picture border and no background
        // load instead.
        String avatarUrl = "drawable://" + R.drawable.bottle_sample_photo;
        if (currentUser != null) avatarUrl = currentUser.getAvatar_url();

        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            Glide.with(this)
                    .load(avatarUrl)
                    .asBitmap()
                    .centerCrop()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            fadeInAndShowBlurredImage(resource, meHeaderBackgroundPicture);
                        }
                    });
        } else {
            meUserPicture.setBorderColor(ContextCompat.getColor(this, R.color.transparent));
        }

        // A blank card number shows the add-card text with the card name; otherwise both name and
        // number are shown. Tapping the line opens the dialog built in onCreate.
        if (getPref().isLoyaltyCardSupported()) {
            if (StringUtils.isBlank(getPref().getLoyaltyCardNumber())) {
                meLoyaltyCard.setText(getString(R.string.settings_loyalty_card, getPref().getLoyaltyCardName()));
            } else {
                meLoyaltyCard.setText(getString(R.string.placeholder_loyalty_card, getPref().getLoyaltyCardName(), getPref().getLoyaltyCardNumber()));
            }
            meLoyaltyCard.setVisibility(View.VISIBLE);
            meLoyaltyCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loyaltyCardDialog.show();
                }
            });
        } else {
            meLoyaltyCard.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the camera and gallery menu anchored to the tapped picture. The user is reloaded first
     * so the value saved to Hawk is current.
     */
    private void createUserPicturePopup(CircleImageView userPicture) {
        if (popup != null) {
            popup.dismiss();
        }

        popup = new PopupMenu(this, userPicture);
        popup.getMenuInflater().inflate(R.menu.wl_nav_header_menu, popup.getMenu());

        loadCurrentUserData();

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                popup = null;
            }
        });

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                switch (id) {
                    case R.id.action_camera:
                        //if phone does not support the camera
                        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                            showToast(R.string.no_camera);
                            return true;
                        }

                        // RECEIVE THE OUTPUT MEDIA FILE
                        file = UserPresenter.getOutputMediaFile(WLMainActivity.this);
                        // A null output file aborts with a generic error, and no permission is
                        // requested.
                        if (file == null) {
                            showToast(R.string.common_error_msg);
                            return true;
                        }
                        // The authority is the package name plus .provider, which must match the
                        // FileProvider the app declares; the camera app receives this content URI
                        // rather than a file path.
                        uriFile = FileProvider.getUriForFile(WLMainActivity.this, getApplicationContext().getPackageName() + ".provider", file);

                        // Saved so onActivityResult can recover the file, URI and user when these
                        // fields were lost with a recreated activity.
                        Hawk.put("EXTRA_FILE", file);
                        Hawk.put("EXTRA_URI_FILE", uriFile);
                        Hawk.put("EXTRA_USER", currentUser);

                        // Without camera permission, camera and storage access are requested with
                        // code 3, and onRequestPermissionsResult starts the capture once both are
                        // granted.
                        if (ContextCompat.checkSelfPermission(WLMainActivity.this, Manifest.permission.CAMERA) != PackageManager
                                .PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(WLMainActivity.this,
                                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    3);
                            break;
                        } else {
                            if (!HardwareUtils.hasCamera(WLMainActivity.this)) {
                                showToast(R.string.no_camera);
                                return true;
                            }
                            //RECEIVE THE CAMERA INTENT
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriFile);
                            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            // Every activity that can take the picture gets read and write access
                            // to the output URI.
                            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                grantUriPermission(packageName, uriFile, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }

                            //make sure there is an activity to handle the intent
                            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                // if it succeeds, start the camera intent
                                startActivityForResult(takePictureIntent, REQUEST_PICTURE_CAMERA);
                            } else {
                                Toast.makeText(WLMainActivity.this, "No camera app found to perform this action", Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case R.id.action_gallery:
                        // The gallery uses code 4 and asks for read and write storage access
                        // together.
                        if (ContextCompat.checkSelfPermission(WLMainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(WLMainActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    4);
                        } else {
                            Intent pictureIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media
                                    .EXTERNAL_CONTENT_URI);
                            pictureIntent.setType("image/*");
                            if (pictureIntent.resolveActivity(getPackageManager()) != null) {
                                // start chooser intent

                                startActivityForResult(
                                        Intent.createChooser(pictureIntent,
                                                getString(R.string.select_picture)),
                                        REQUEST_PICTURE_GALLERY);
                            } else {
                                Toast.makeText(WLMainActivity.this, "No app found to select a picture", Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                }

                // The menu closes after any choice; its dismiss listener then clears the popup
                // field.
                if (popup != null) popup.dismiss();
                return true;
            }
        });

        popup.show();
    }

    /**
     * Blurs the bitmap asynchronously with radius 10 and a black tint of alpha 40 out of 255, and
     * fades the target view from 0 to 1 over 1000 ms. When the fade ends, the view's bitmap is
     * copied into the old background view, so the next fade starts over the current image rather
     * than over a blank area.
     */
    private void fadeInAndShowBlurredImage(Bitmap profileBitmap, final ImageView img) {
        Blurry.with(this).radius(10).color(Color.argb(40, 0, 0, 0)).async().from(profileBitmap).into(img);
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        fadeIn.setDuration(1000);

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                img.setVisibility(View.VISIBLE);
                if (img.getDrawable() != null) {
                    headerBackgroundBitmap = ((BitmapDrawable) img.getDrawable()).getBitmap();
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), headerBackgroundBitmap);
                    meHeaderOldBackgroundPicture.setImageDrawable(bitmapDrawable);
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        img.startAnimation(fadeIn);
    }

    private void syncDrawerState() {
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    public void showMeHeader() {
        meHeader.setVisibility(View.VISIBLE);
    }

    /**
     * Reapplies the toolbar as the action bar and resyncs the drawer icon after hiding the header.
     */
    public void hideMeHeader() {
        meHeader.setVisibility(View.GONE);

        setSupportActionBar(toolbar);
        syncDrawerState();
    }

    public void showTabLayout() {
        tabLayout.setVisibility(View.VISIBLE);
    }

    public void hideTabLayout() {
        tabLayout.setVisibility(View.GONE);
    }

    /**
     * Restores the height saved by hideToolbar. Called before any hide, it sets the app bar height
     * to 0.
     */
    public void showToolbar() {
        ViewGroup.LayoutParams param = appBarLayout.getLayoutParams();
        param.height = toolbarHeight;
        toolbar.setVisibility(View.VISIBLE);
    }

    public void hideToolbar() {
        ViewGroup.LayoutParams param = appBarLayout.getLayoutParams();

        // The original height is saved only once, so repeated hides do not overwrite it with 0.
        if (toolbarHeight == 0) {
            toolbarHeight = param.height;
        }
        param.height = 0;
        toolbar.setVisibility(View.INVISIBLE);
    }

    public WLCalligraphyDefaultTabLayout getTabLayout() {
        return tabLayout;
    }

    /**
     * Shows the drawer icon and turns off the up arrow; it does not update displayingHomeButton.
     */
    private void setDrawerIndicatorEnabled() {
        drawerToggle.setDrawerIndicatorEnabled(true);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        syncDrawerState();
    }

    @Override
    public void addFragment(Fragment fragment) {
        super.addFragment(fragment);
        refreshNavigationState();
    }

    @Override
    public void selectTab(int index) {
        super.selectTab(index);
        refreshNavigationState();
    }

    /**
     * Shows the back arrow when the current tab's stack holds more than one fragment, otherwise
     * the drawer icon. Example: the discover root plus a bottle page gives a size of 2, so the
     * arrow shows.
     */
    public void refreshNavigationState() {
        setDisplayHomeAsUpEnabled(fragmentContainers[currentTabIndex].getFragmentSize() > 1);
    }

    /**
     * Acts only when the state changes. When the arrow is hidden, syncState redraws the drawer
     * icon; when it is shown, the toolbar icon is set to the back drawable explicitly.
     */
    private void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        if (drawerToggle != null && displayingHomeButton != showHomeAsUp) {
            displayingHomeButton = showHomeAsUp;

            drawerToggle.setDrawerIndicatorEnabled(!showHomeAsUp);
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(showHomeAsUp);
            if (!showHomeAsUp) {
                syncDrawerState();
            } else {
                toolbar.setNavigationIcon(com.facebook.R.drawable.abc_ic_ab_back_material);
            }
        }
    }

    private SmoothActionBarDrawerToggle setupDrawerToggle() {
        return new SmoothActionBarDrawerToggle(this, drawer, toolbar, R.string.wl_drawer_open, R.string.wl_drawer_close);
    }

    /**
     * Drawer toggle that can defer one action until the drawer has settled. runWhenIdle stores a
     * single runnable and replaces any earlier one, and onDrawerStateChanged runs and clears it at
     * the next idle state. Opening and closing the drawer also invalidate the options menu.
     */
    private class SmoothActionBarDrawerToggle extends ActionBarDrawerToggle {
        private Runnable runnable;

        SmoothActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            invalidateOptionsMenu();
        }

        @Override
        public void onDrawerClosed(View view) {
            super.onDrawerClosed(view);
            invalidateOptionsMenu();
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            super.onDrawerStateChanged(newState);
            if (runnable != null && newState == DrawerLayout.STATE_IDLE) {
                runnable.run();
                runnable = null;
            }
        }

        void runWhenIdle(Runnable runnable) {
            this.runnable = runnable;
        }
    }

    /**
     * Titles the logout item sign up or sign in for guests and log out otherwise, and routes item
     * taps through selectDrawerItem after closing the drawer.
     */
    private void setupDrawerContent() {
        // Find menu items
        if ("".isEmpty()) {
            nvDrawer.getMenu().findItem(R.id.nav_conversations).setVisible(false);
        }
        nvDrawer.getMenu().findItem(R.id.navLogout).setTitle(checkGuest() ? R.string.menu_signup_or_signin : R.string.button_logout);

        nvDrawer.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // Closing first lets selectDrawerItem queue actions that run once the drawer
                // reaches idle.
                drawer.closeDrawers();
                return selectDrawerItem(menuItem);
            }
        });
    }

    /**
     * Most items queue their action with runWhenIdle, so screens and dialogs open after the drawer
     * finishes closing; invite, feedback and the terms tag act immediately. It returns false for
     * every item, so no item stays checked in the drawer.
     */
    private boolean selectDrawerItem(MenuItem menuItem) {
        boolean result = false;
        switch (menuItem.getItemId()) {
            case R.id.nav_store_info:
                drawerToggle.runWhenIdle(new Runnable() {
                    @Override
                    public void run() {
                        // Looks up an existing StoreInfo dialog by tag and shows it only when it
                        // is not already added, so repeated taps do not stack dialogs.
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        WLSignInStoreInfoDialogFragment fragment =
                                (WLSignInStoreInfoDialogFragment) fragmentManager.findFragmentByTag("StoreInfo");
                        if (fragment == null) {
                            fragment = WLSignInStoreInfoDialogFragment.newInstance(currentFulfiller);
                            fragment.setStyle(WLSignInStoreInfoDialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
                        }
                        if (!fragment.isAdded() && !fragment.isVisible()) {
                            fragment.show(fragmentManager, "StoreInfo");
                        }
                    }
                });
                break;
            case R.id.navChangeStore:
                drawerToggle.runWhenIdle(new Runnable() {
                    @Override
                    public void run() {
                        changeStoreFromOnboarding();
                    }
                });
                break;
            case R.id.nav_conversations:
                drawerToggle.runWhenIdle(new Runnable() {
                    @Override
                    public void run() {
                        Intercom.client().displayConversationsList();
                    }
                });
                break;
            case R.id.navAccountSettings:
                drawerToggle.runWhenIdle(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(WLMainActivity.this, WLSettingsActivity.class);
                        startActivityForResult(intent, REQUEST_SETTINGS);
                        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
                    }
                });
                break;
            case R.id.nav_invite:
                // Uses sharingUrl as it stands; before Branch returns a link, it is still the
                // initial empty string.
                Utils.inviteFriend(this, sharingUrl);
                break;
            case R.id.nav_feedback:
                if ("".isEmpty()) {
                    Utils.sendFeedback(this);
                } else {
                    Intercom.client().displayMessageComposer();
                }
                break;
            case R.id.nav_rate:
                drawerToggle.runWhenIdle(new Runnable() {
                    @Override
                    public void run() {
                        mEventTagger.onRatingApp();

                        String url = "https://play.google.com/store/apps/details?id=com.example.storeapp";
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                });
                break;
            case R.id.nav_tou:
                mEventTagger.onViewingTOS();

                drawerToggle.runWhenIdle(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(WLMainActivity.this, WebViewActivity.class);
                        intent.putExtra("title", getResources().getString(R.string.account_terms_of_use));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
                    }
                });
                break;
            case R.id.navLogout:
                drawerToggle.runWhenIdle(new Runnable() {
                    @Override
                    public void run() {
                        // Guests are logged out at once. Signed-in users must confirm, and are
                        // offered this only when the network is reachable; offline, they see a
                        // network message and stay signed in.
                        if (checkGuest()) {
                            Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
                            Utils.logoutWL(WLMainActivity.this);
                        } else {
                            if (Utils.checkInternet(WLMainActivity.this)) {
                                new android.support.v7.app.AlertDialog.Builder(WLMainActivity.this)
                                        .setTitle(R.string.title_logout)
                                        .setMessage(R.string.confirm_logout)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
                                                showLogoutPrompt();
                                            }
                                        })
                                        .setNegativeButton(R.string.button_cancel, null)
                                        .show();
                            } else {
                                new android.support.v7.app.AlertDialog.Builder(WLMainActivity.this)
                                        .setTitle(getString(R.string.netcheck_title))
                                        .setMessage(getString(R.string.netcheck_msg))
                                        .setPositiveButton(R.string.ok, null).show();
                            }
                        }
                    }
                });
                break;
        }
        return result;
    }

    /**
     * Both change flows open the sign-up activity at a different step but share
     * REQUEST_CHANGE_STORE, so their results are handled the same way.
     */
    private void changeStoreFromOnboarding() {
        Intent intent = new Intent(this, WLSignUpActivity.class);
        intent.putExtra("to", "TO_STORE_LIST");
        startActivityForResult(intent, REQUEST_CHANGE_STORE);
    }

    private void changeAddressFromOnboarding() {
        Intent intent = new Intent(this, WLSignUpActivity.class);
        intent.putExtra("to", "TO_ADDRESS_COLLECTION");
        startActivityForResult(intent, REQUEST_CHANGE_STORE);
    }

    /**
     * Replaces sessionPresenter with one built by the single-argument constructor, then calls
     * logout on it.
     */
    private void showLogoutPrompt() {
        sessionPresenter = new SessionPresenter(WLMainActivity.this);
        sessionPresenter.logout();
    }

    /**
     * Runs the full first-run logout, then hides Intercom and switches it to an anonymous user.
     */
    public void logout() {
        Utils.log("Don't Have account");
        Utils.logoutWLFirstRun(this);
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
        registerIntercomWithUnidentifiedUser();
    }

    /**
     * Maps a bottom bar id to its stack index (discover 0, search 1, me 2, bag 3), sets the
     * Intercom launcher visibility for that tab, builds the Me header on the first visit, and
     * switches stacks. An unknown id keeps index 0.
     */
    private void selectFragment(int itemId) {
        selectedMenu = itemId;
        FragmentManager fm = getSupportFragmentManager();
        int index = 0;

        switch (selectedMenu) {
            case R.id.menu_discover:
                index = 0;
                // For discover, the launcher is shown only when the stack at currentTabIndex,
                // which is still the tab being left, has the discover fragment on top; otherwise
                // its visibility is left unchanged.
                if (fragmentContainers[currentTabIndex].getTopFragment() instanceof WLDiscoverFragment) {
                    Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE);
                }
                break;
            case R.id.menu_search:
                index = 1;
                Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE);
                break;
            case R.id.menu_me:
                index = 2;
                Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
                if (!meHeaderInited) initMeHeader();
                break;
            case R.id.menu_bag:
                index = 3;
                Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
                break;
        }

        // For every tab except the bag, the activity's FragmentManager back stack is cleared
        // immediately. The hamburger reset reads the stack at currentTabIndex before selectTab
        // changes it, and selectTab then refreshes the icon for the new tab.
        if (selectedMenu != R.id.menu_bag) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            if (fragmentContainers[currentTabIndex].getFragmentSize() == 1) {
                resetHamburgerIcon();
            }
        }

        selectTab(index);
    }

    /**
     * Acts only on RESULT_OK; a cancelled camera, gallery, store or settings screen changes
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PICTURE_CAMERA:
                    // A null file means the activity was recreated while the camera ran. The
                    // values saved in Hawk are restored and then removed, so a later result cannot
                    // reuse them.
                    if (file == null) {
                        file = (File) Hawk.get("EXTRA_FILE");
                        uriFile = Hawk.get("EXTRA_URI_FILE");
                        currentUser = Hawk.get("EXTRA_USER");
                        Hawk.delete("EXTRA_FILE");
                        Hawk.delete("EXTRA_URI_FILE");
                        Hawk.delete("EXTRA_USER");
                    }
                    if (file == null) {
                        showFailedUpdateProfileDialog();
                    } else {
                        // The camera path passes both the URI and the file with true; the gallery
                        // path below passes no file and false.
                        userPresenter.updateUserProfile(currentUser, uriFile, file, true);
                    }
                    break;

                case REQUEST_PICTURE_GALLERY:
                    Uri photoUri;

                    // Uses the picker's result URI, or the saved camera URI when the picker
                    // returned no data.
                    if (data != null) {
                        photoUri = data.getData();
                    } else {
                        photoUri = Hawk.get("EXTRA_URI_FILE");
                    }

                    // Restores the user from Hawk when the field was lost, and shows the tab
                    // layout in that case.
                    if (currentUser == null) {
                        currentUser = Hawk.get("EXTRA_USER");
                        Hawk.delete("EXTRA_USER");
                        showTabLayout();
                    }

                    if (currentUser == null || photoUri == null) {
                        showFailedUpdateProfileDialog();
                    } else {
                        userPresenter.updateUserProfile(currentUser, photoUri, null, false);
                    }
                    break;

                case REQUEST_CHANGE_STORE:
                    // A blank store name falls back to a fixed message. The text is coloured white
                    // over its full length, and a ChangeStoreEvent is posted, which this activity
                    // also receives in order to update Intercom.
                    String fulfillerName = data.getStringExtra("fulfiller");
                    String message = getResources().getString(R.string.snackbar_selected_store, fulfillerName);
                    if (StringUtils.isBlank(fulfillerName)) {
                        message = "Store changed";
                    }
                    SpannableStringBuilder snackbarText = new SpannableStringBuilder().append(message);
                    snackbarText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Snackbar.make(tabLayout, snackbarText, Snackbar.LENGTH_SHORT).show();
                    ChangeStoreEvent changeStoreEvent = new ChangeStoreEvent(fulfillerName);
                    EventBus.getDefault().post(changeStoreEvent);
                    break;
                case REQUEST_SETTINGS:
                    // After settings, position 1 (search) is selected.
                    bottomNavigationView.selectTabAtPosition(1);
                    break;
            }
        }
    }

    private void showFailedUpdateProfileDialog() {
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
        dialog.setMessage(R.string.common_error_msg);
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.show();
    }

    /**
     * Code 3 comes from the camera menu and code 4 from the gallery menu. Each result is 0 when
     * granted and -1 when denied, so the sum of the first two is 0 only when both permissions were
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 3: {
                if (grantResults.length > 0
                        && (grantResults[0] + grantResults[1]) == PackageManager.PERMISSION_GRANTED) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriFile);
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(takePictureIntent, REQUEST_PICTURE_CAMERA);
                    } else {
                        Toast.makeText(this, "No camera app found to perform this action", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, R.string.camera_denied, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 4:
                Intent pictureIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pictureIntent.setType("image/*");
                // The gallery starts only when both permissions are granted and a picker exists;
                // either failure shows the same denial toast.
                if (grantResults.length > 0
                        && (grantResults[0] + grantResults[1]) == PackageManager.PERMISSION_GRANTED
                        && pictureIntent.resolveActivity(getPackageManager()) != null) {
                    // start chooser intent
                    startActivityForResult(
                            Intent.createChooser(pictureIntent,
                                    getString(R.string.select_picture)),
                            REQUEST_PICTURE_GALLERY);
                } else {
                    Toast.makeText(this, R.string.camera_denied, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Replaces the activity intent, so getIntent and the Branch session see the new one, and
     * passes it to Localytics. Extras with a from key open a bottle page, and other extras go to
     * the deep link handler. EXTRA_PAGE selects a bottom bar position, EXTRA_SCAN_RESULT opens the
     * scan suggestions, and a data URI switches to discover.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Localytics.onNewIntent(this, intent);

        Bundle arguments = intent.getExtras();

        if (arguments != null) {
            String from = arguments.getString("from");
            if (from != null) {
                showBottleDetail(arguments);
            } else {
                handleDeeplinkAction(arguments);
            }
        }

        // savedInstanceState is the bundle kept from onCreate. It is cleared at the end of
        // onCreate, so a later intent does not restore the saved tab.
        if (savedInstanceState != null) {
            selectedMenu = savedInstanceState.getInt(SELECTED_MENU, 0);
            bottomNavigationView.selectTabWithId(selectedMenu);
            selectFragment(selectedMenu);
        }

        int page = intent.getIntExtra("EXTRA_PAGE", -1);
        if (page > -1) {
            bottomNavigationView.selectTabAtPosition(page);
        }

        String scanResult = intent.getStringExtra("EXTRA_SCAN_RESULT");
        if (scanResult != null) {
            // Switches to the search stack and pops it back to its root before adding the
            // suggestions page.
            selectTab(1);

            // Relies on onBackPressed popping the search stack; each call also refreshes the
            // toolbar icon.
            while (fragmentContainers[1].getFragmentSize() > 1) {
                onBackPressed();
            }

            if (suggestionFragment == null) {
                searchFragment = (WLSearchFragment) fragmentContainers[1].getTopFragment();
                suggestionFragment = new WLScanResultSuggestionFragment();
            }

            // Scan results are handed over through Hawk. A missing list becomes empty, and the key
            // is deleted so the same results are not shown again.
            List<Bottle> bottleList = Hawk.get("bottle_scan_result");

            if (bottleList == null) {
                bottleList = new ArrayList<>();
            }

            Hawk.delete("bottle_scan_result");

            // The bottles are set after the fragment has been added to the stack.
            addFragment(suggestionFragment);
            suggestionFragment.setBottles(bottleList);
        }


        String scheme = getUrlScheme(intent);
        if (scheme != null && bottomNavigationView != null) {
            bottomNavigationView.selectTabWithId(R.id.menu_discover);
        }
    }

    /**
     * Returns the encoded path of the intent's data URI, or null when the intent carries no data.
     */
    private String getUrlScheme(Intent intent) {
        Uri data = intent.getData();
        return data != null ? data.getEncodedPath() : null;
    }

    @Override
    public void setFulfillers(List<Fulfiller> fulfillerModels) {

    }

    /**
     * Skipped while the activity is finishing; above API 19 the app dialog style is used. Any
     * dismissal, including the OK button, opens the store list.
     */
    public void showInactiveStoreAlert() {
        if (!isFinishing()) {
            AlertDialog.Builder dialog;
            if (android.os.Build.VERSION.SDK_INT > 19) {
                dialog = new AlertDialog.Builder(this, R.style.AppAlertDialog);
            } else {
                dialog = new AlertDialog.Builder(this);
            }

            dialog.setTitle(R.string.title_select_a_store);
            dialog.setMessage(R.string.message_select_a_store);
            dialog.setPositiveButton(R.string.ok, null);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    changeStoreFromOnboarding();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onFailure(String message) {
    }

    public void showSearchPage() {
        showSearchPage(false);
    }

    /**
     * Sets the search field's focus flag, clears the search stack to its root, and selects the tab
     * both in the bottom bar and in the container.
     */
    public void showSearchPage(boolean focus) {
        searchFragment.setTextFocused(focus);
        fragmentContainers[1].clearStackExceptRootFragment();
        bottomNavigationView.selectTabAtPosition(1);
        selectTab(1);
    }

    public void showDiscoverPage() {
        fragmentContainers[0].clearStackExceptRootFragment();
        bottomNavigationView.selectTabAtPosition(0);
        selectTab(0);
    }

    /**
     * Replaces the user with the presenter's result and reloads the pictures.
     */
    @Override
    public void onResponseUserUpdated(UserBean data) {
        currentUser = data;
        fillUserPicture();
    }

    /**
     * Skipped after destroy, since a dialog cannot be shown on a destroyed activity.
     */
    @Override
    public void onFailureUpdateUser(String message) {
        if (!isDestroyed()) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog
                    .Builder(this);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void showScanPage() {
        showScanPage(false);
    }

    /**
     * Goes straight to the scanner when returning via back, below API 21, or from API 23 on. On
     * API 21 and 22 it first opens and closes the first Camera2 device, and only a successful open
     * continues to the scanner. Disconnect or error just closes the camera, and any exception,
     * such as a missing permission or an empty camera list, shows the denial toast.
     */
    @SuppressLint("MissingPermission")
    public void showScanPage(boolean onBack) {
        if (onBack || android.os.Build.VERSION.SDK_INT < 21 || android.os.Build.VERSION.SDK_INT >= 23) {
            processShowScanPage(onBack);
        } else {
            // Opens the camera once before showing the scanner
            CameraManager mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            try {
                CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(@NonNull CameraDevice camera) {
                        camera.close();
                        processShowScanPage(false);
                    }

                    @Override
                    public void onDisconnected(@NonNull CameraDevice camera) {
                        camera.close();
                    }

                    @Override
                    public void onError(@NonNull CameraDevice camera, int error) {
                        camera.close();
                    }
                };

                if (mCameraManager != null) {
                    // A null handler makes the camera callbacks arrive on the current thread's
                    // looper.
                    mCameraManager.openCamera(mCameraManager.getCameraIdList()[0], mStateCallback, null);
                }

            } catch (Exception e) {
                Toast.makeText(this, R.string.camera_denied, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starts the scanner; when onBack is set, the current page is also popped.
     */
    private void processShowScanPage(boolean onBack) {
        Intent mIntent = new Intent(this, ScanActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(mIntent, REQUEST_SEARCH_BY_LABEL);
        if (onBack)
            onBackPressed();
    }

    /**
     * Kept in currentBottle so later BottleUpdatedEvents update the same object.
     */
    public void showBottleDetail(Bottle bottle, String from) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("bottle", bottle);
        bundle.putString("from", from);
        showBottleDetail(bundle);
        currentBottle = bottle;
    }

    /**
     * A blank query opens search with the field focused; otherwise search opens unfocused and
     * shows results built from the link's parameters.
     */
    private void showSearchPageWithQuery(String query, HashMap<String, String> extraParams) {
        if (StringUtils.isBlank(query)) {
            showSearchPage(true);
        } else {
            showSearchPage();
            searchFragment.showSearchResultFromDeeplink(extraParams);
        }
    }

    /**
     * Selects bag position 3 in the bottom bar and the matching stack.
     */
    private void showBag() {
        bottomNavigationView.selectTabAtPosition(3);
        selectTab(3);
    }

    /**
     * The url goes into the EXTRA_URL argument of the product page.
     */
    private void showBottleDetail(String url) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("EXTRA_URL", url);
        showBottleDetail(bundle);
    }

    /**
     * Every bottle page is a new fragment pushed onto the current tab's stack, so the back arrow
     * appears.
     */
    private void showBottleDetail(Bundle bundle) {
        WLPdpFragment wlPdpFragment = new WLPdpFragment();
        wlPdpFragment.setArguments(bundle);
        addFragment(wlPdpFragment);
    }

    @Override
    public void onTabSelected(@IdRes int tabId) {
        selectFragment(tabId);
        Utils.log("===onTabSelected");
    }

    /**
     * Reselecting a tab runs the same path as selecting it, including the back stack reset in
     * selectFragment.
     */
    @Override
    public void onTabReSelected(@IdRes int tabId) {
        selectFragment(tabId);
        Utils.log("===onTabReSelected");
    }

    /**
     * Refreshes the dialog field from preferences and the Me line from the card, then closes the
     * progress and card dialogs if they are showing. A blank number shows the add-card text.
     */
    @Override
    public void onLoyaltyCardSet(LoyaltyCard loyaltyCard) {
        editTextLoyaltyCardDialog.setText(getPref().getLoyaltyCardNumber());
        if (!StringUtils.isBlank(loyaltyCard.getNumber())) {
            meLoyaltyCard.setText(getString(R.string.placeholder_loyalty_card, loyaltyCard.getName(), loyaltyCard.getNumber()));
        } else {
            meLoyaltyCard.setText(getString(R.string.settings_loyalty_card, loyaltyCard.getName()));
        }
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (loyaltyCardDialog != null && loyaltyCardDialog.isShowing())
            loyaltyCardDialog.dismiss();
    }

    /**
     * Reloads the store, then counts that store's cart entries in the local database; a positive
     * count sets the badge and zero removes it. With no store loaded, the id lookup throws
     * NullPointerException, which is caught and also removes the badge.
     */
    public void setBagCountIcon() {
        BottomBarTab bag = bottomNavigationView.getTabWithId(R.id.menu_bag);
        checkFulfiller();
        try {
            int itemsCount = CartEntryDBUtils.getCartEntryCountFromCurrentFulfiller(getApplicationContext(),
                    currentFulfiller.getId());
            if (itemsCount > 0) {
                bag.setBadgeCount(itemsCount);
                bottomNavigationView.setTabBadgeTypeface("fonts/AvenirLTStd-Roman.otf");
            } else {
                bag.removeBadge();
            }
        } catch (NullPointerException npe) {
            bag.removeBadge();
        }
    }

    /**
     * Saves only the entries whose vintage resolves, then refreshes the badge from the database.
     */
    @Override
    public void onResponseGetCartItems(List<CartEntry> list) {
        for (CartEntry entry : list) {
            if (entry.getWlVintage(getApplicationContext()) != null) {
                Utils.log("adding cart item");
                CartEntryDBUtils.saveCartEntry(getApplicationContext(), entry);
            }
        }
        setBagCountIcon();
    }

    @Override
    public void onResponseSuccess() {

    }

    @Override
    public void onResponseDeleteSuccess(CartEntry deletedCartEntry) {

    }

    /**
     * Starts a Branch session with the intent's data URI. On success, the referring url parameter
     * goes to doDeeplinkAction; a missing url leaves the empty string, which that method ignores.
     * Errors are only logged.
     */
    private void setupBranchIO() {
        Utils.log("***** setupBranchIO *****");
        Branch branch = Branch.getInstance(this.getApplicationContext());
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    String deeplinkUrl = "";
                    try {
                        deeplinkUrl = referringParams.getString("url");
                    } catch (JSONException e) {
                        Utils.loge("error " + e.getMessage());
                    }
                    doDeeplinkAction(deeplinkUrl);
                    Utils.log("deep Link data : " + referringParams.toString());
                } else {
                    Utils.loge("error: " + error.getMessage());
                }
            }
        }, this.getIntent().getData(), this);
    }

    /**
     * Opens a featured list page whose collection holds only the list URL.
     */
    private void showCollectionList(String url) {
        WLFeaturedWinesFragment wlFeaturedWinesFragment = new WLFeaturedWinesFragment();
        DiscoverCollection collection = new DiscoverCollection();
        collection.setWineListUrl(url);
        wlFeaturedWinesFragment.setCollection(collection);
        addFragment(wlFeaturedWinesFragment);
    }

    /**
     * Requests an invite link with default properties; sharingUrl is set later, in the callback.
     */
    private void generateGeneralSharingURL() {
        BranchUniversalObject universalObject = new BranchUniversalObject();
        LinkProperties linkProperties = new LinkProperties();

        universalObject.generateShortUrl(getApplicationContext(), linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                sharingUrl = url;
            }
        });
    }

    private IxverixAccount getAccount() {
        // Cached on first use. Several methods read the ixverixAccount field directly and rely on
        // this having run first.
        if (ixverixAccount == null) {
            ixverixAccount = IxverixAccount.getInstance(getApplicationContext());
        }
        return ixverixAccount;
    }

    /**
     * Copies the event data into currentBottle when the wine ids match, so pages holding that
     * object see the change.
     */
    @Subscribe
    public void onBottleUpdated(BottleUpdatedEvent event) {
        if (currentBottle != null && currentBottle.getWine_id().equals(event.bottle.getWine_id()))
            Copier.copy(event.bottle, currentBottle);
    }

    @Subscribe
    public void onBagUpdated(AddToBagEvent event) {
        // Any add-to-bag event recounts the badge from the database.
        setBagCountIcon();
    }

    @Subscribe
    public void onPermissionDenied(PermissionDeniedEvent event) {
    }

    /**
     * Lets other components push a fragment onto the current tab's stack.
     */
    @Subscribe
    public void onAddFragment(AddFragmentEvent event) {
        addFragment(event.getFragment());
    }

    /**
     * Ignored after destroy; otherwise handled like a presenter update.
     */
    @Subscribe
    public void onProfileUpdated(UpdateProfileEvent event) {
        if (!isDestroyed()) {
            onResponseUserUpdated(event.getUser());
        }
    }

    /**
     * Reloads the user from the cached account, rebuilds the Me header and refills the drawer.
     */
    @Subscribe
    public void onContactInfoUpdated(ContactInfoUpdatedEvent event) {
        currentUser = ixverixAccount.getCurrentUser();
        initMeHeader();
        fillDrawerProfile();
    }

    @Subscribe
    public void onStoreChanged(ChangeStoreEvent event) {
        updateIntercomUser();
    }

    /**
     * Measured once and cached. From API 19 it is the top of the window's visible frame; below
     * that, the system status_bar_height dimension. If both give 0, it falls back to 25 dp rounded
     * up: at density 2.625 that is ceil(65.625) = 66 px.
     */
    public int getStatusBarHeight() {
        if (statusBarHeight == 0) {
            if (Build.VERSION.SDK_INT >= 19) {
                Rect rect = new Rect();
                Window window = getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rect);
                statusBarHeight = rect.top;
            } else {
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
            }

            if (statusBarHeight == 0) {
                statusBarHeight = (int) Math.ceil(25 * getResources().getDisplayMetrics().density);
            }
        }

        return statusBarHeight;
    }

    /**
     * Builds the loyalty card dialog from the promo code layout, titled with the card name and
     * prefilled with the saved number. Apply shows a progress dialog that touches outside cannot
     * close, then saves the number through the presenter; onLoyaltyCardSet later closes both
     * dialogs.
     */
    private void initLoyaltyCardDialog() {
        View mView = LayoutInflater.from(this).inflate(R.layout.f_wl_bag_promo_code, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog
                .Builder(this);
        builder.setTitle(getPref().getLoyaltyCardName());
        builder.setView(mView);
        loyaltyCardDialog = builder.create();

        editTextLoyaltyCardDialog = (EditText) mView.findViewById(R.id.editPromoCode);
        Button buttonApplyLoyaltyCardDialog = (Button) mView.findViewById(R.id.buttonApplyCode);

        editTextLoyaltyCardDialog.setHint(R.string.hint_loyalty_card_number);
        editTextLoyaltyCardDialog.setText(getPref().getLoyaltyCardNumber());

        buttonApplyLoyaltyCardDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String loyaltyCardNumber = editTextLoyaltyCardDialog.getText().toString();

                // The cancel listener only dismisses the progress dialog; the save request keeps
                // running.
                progressDialog = IxverixAppDialog.show(WLMainActivity.this, "Please wait...", true, false, new ProgressDialog
                        .OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                loyaltyCardPresenter.saveLoyaltyCard(loyaltyCardNumber);
            }
        });
    }

    /**
     * A card posted on the EventBus gets the same handling as the presenter callback.
     */
    @Subscribe
    public void onEvent(LoyaltyCard loyaltyCard) {
        onLoyaltyCardSet(loyaltyCard);
    }

    /**
     * Reads the link from the ll_deep_link_url extra; when it is absent or blank, nothing happens.
     */
    private void handleDeeplinkAction(Bundle arg) {
        if (arg != null) {
            String deeplink = arg.getString("ll_deep_link_url");
            Utils.log(String.format("#DEBUG deeplink %s", deeplink));
            if (!StringUtils.isBlank(deeplink)) {
                doDeeplinkAction(deeplink);
            }
        }
    }

    /**
     * Parses the link against the app's scheme and ignores links for other brands. A link with
     * fulfiller_id runs in two passes: the first sets storeChecked and starts the store check, and
     * the store flow calls back here with the same URL; the second clears storeChecked and
     * performs the action. Example: a bottle link with fulfiller_id first asks to change store,
     * and after Yes it shows the bottle page.
     */
    private void doDeeplinkAction(String deeplinkUrl) {
        if (StringUtils.isBlank(deeplinkUrl)) {
            return;
        }
        Utils.log("#DEBUG deeplink URL " + deeplinkUrl);

        WLDeeplink deeplink = new WLDeeplink(deeplinkUrl, getString(R.string.scheme_url));
        boolean isCorrectDeeplinkForBrand = deeplink.isCorrectForDefinedBrand();
        if (isCorrectDeeplinkForBrand) {
            String fulfillerId;
            if (deeplink.isParamsContain("fulfiller_id")) {
                fulfillerId = deeplink.getParam("fulfiller_id");
            } else {
                fulfillerId = null;
            }
            if (fulfillerId != null && !storeChecked) {
                storeChecked = true;
                changeStore(deeplink);
            } else {
                storeChecked = false;

                // A promo code in the link is saved to preferences before the action runs.
                if (deeplink.isParamsContain("promo_code")) {
                    getPref().setPromoCode(deeplink.getParam("promo_code"));
                }
                // storefront opens a list when the path is an http URL, and the discover page
                // otherwise.
                if (deeplink.getAction().equalsIgnoreCase("storefront")) {
                    if (deeplink.hasHttpURLOnPath()) {
                        showCollectionList(deeplink.getPath());
                    } else {
                        showDiscoverPage();
                    }
                } else if (deeplink.getAction().equalsIgnoreCase("bottle")) {
                    // A bottle path that is not a full URL is joined to BASE_URL with a slash, so
                    // a path p loads BASE_URL/p.
                    String path = deeplink.getPathWithoutParams();
                    if (!deeplink.hasHttpURLOnPath()) {
                        path = TextUtils.join("/", new String[]{AppURLs.BASE_URL, deeplink.getPathWithoutParams()});
                    }
                    showBottleDetail(path);
                } else if (deeplink.getAction().equalsIgnoreCase("wine_list")) {
                    // wine_list paths get the same join plus .json, so p becomes BASE_URL/p.json.
                    String path = deeplink.getPathWithoutParams();
                    if (!deeplink.hasHttpURLOnPath()) {
                        path = TextUtils.join("/", new String[]{AppURLs.BASE_URL, deeplink.getPathWithoutParams()}) + ".json";
                    }
                    showCollectionList(path);
                } else if (deeplink.getAction().equalsIgnoreCase("cart")) {
                    showBag();
                } else if (deeplink.getAction().equalsIgnoreCase("search")) {
                    showSearchPageWithQuery(deeplink.getQuery(), deeplink.getParams());
                }
            }
        } else {
            Utils.log("#deeplink invalid URI " + deeplinkUrl);
        }
    }

    /**
     * Marks a change-store link so the next active check is skipped, then asks the presenter
     * whether the linked store can be used.
     */
    private void changeStore(WLDeeplink deeplink) {
        hasChangeStoreDeepLink = true;
        fulfillerPresenter.checkFulfillerBeforeChangeStore(currentFulfiller, deeplink,
                new ChangeStoreFromDeepLinkListener() {
                    @Override
                    public void onDeepLinkFulfillerActive(Fulfiller fulfiller, WLDeeplink deeplink) {
                        // A null fulfiller from the presenter falls back to the current store.
                        fulfiller = fulfiller == null ? currentFulfiller : fulfiller;
                        showChangeStoreAlert(fulfiller, deeplink);
                    }

                    @Override
                    public void onFulfillerInactive() {
                        // Because hasChangeStoreDeepLink was just set, this call only clears that
                        // flag; storeChecked is reset so a later link starts fresh.
                        checkActiveFulfiller();
                        storeChecked = false;
                    }
                });
    }

    /**
     * Returns early while finishing or when there is no fulfiller. If the linked store is already
     * current, the link is replayed at once; otherwise the user confirms, and Yes changes the
     * store and replays the link. Each replay reaches doDeeplinkAction with storeChecked still
     * true, so it runs the action instead of checking again.
     */
    private void showChangeStoreAlert(final Fulfiller fulfiller, final WLDeeplink deeplink) {
        if (isFinishing() || fulfiller == null) {
            return;
        }

        // if current store and choose store are the same -> do not show dialog
        if (currentFulfiller != null && !StringUtils.isBlank(currentFulfiller.getId()) &&
                currentFulfiller.getId().equals(fulfiller.getId())) {
            doDeeplinkAction(deeplink.getUrl());
        } else {
            AlertDialog.Builder dialog;
            if (android.os.Build.VERSION.SDK_INT > 19) {
                dialog = new AlertDialog.Builder(this, R.style.AppAlertDialog);
            } else {
                dialog = new AlertDialog.Builder(this);
            }

            dialog.setMessage(getString(R.string.message_open_store, fulfiller.getName()));
            dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    fulfillerPresenter.changeStore(fulfiller);
                    doDeeplinkAction(deeplink.getUrl());
                }
            });
            dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    // The link is dropped, so a later link with fulfiller_id gets a new store check.
                    storeChecked = false;
                }
            });
            alertDialog = dialog.show();
        }
    }

    private void redirectToNextPathAfterChangeStore(WLDeeplink deeplink) {
        if (deeplink != null) {
            String[] urlWithoutParams = deeplink.getUrl().split("//")[1].split("\\?");
            String path;
            if (urlWithoutParams.length > 1) {
                path = urlWithoutParams[0];
            } else {
                path = deeplink.getUrl();
            }

            if (path != null) {
                if (path.contains("bottles")) {
                    showBottleDetail(AppURLs.BASE_URL + path);
                } else if (path.contains("wine_list")) {
                    path = path.replace("wine_list", "");
                    showCollectionList(AppURLs.BASE_URL + path + ".json");
                }
            }
        }
    }

    /**
     * Called on each resume; a new link is requested only while none has arrived.
     */
    private void ensureBranchIOUrlForInvitation() {
        if (StringUtils.isBlank(sharingUrl)) {
            generateGeneralSharingURL();
        }
    }

    /**
     * Sticky main-thread handler: a refresh posted before registration is still delivered, and
     * removing the sticky event afterwards keeps it from being delivered again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onRefreshDiscover(RefreshDiscoverEvent event) {
        if (discoverFragment != null) {
            discoverFragment.refreshDataOnResume();
        }
        EventBus.getDefault().removeStickyEvent(event);
    }
}
