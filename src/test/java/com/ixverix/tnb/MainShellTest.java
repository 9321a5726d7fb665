/*
 * Drives the main activity's shell the way a user would: bottom tabs with their own back stacks,
 * the drawer and its entries, the header photo taken by camera or picked from a gallery, the
 * loyalty card and the readability of tool bar text. Each test first seeds a guest with guestAt,
 * which gives the device a fresh id and sets a store fetched from the test server. It then opens
 * the launcher activity with launchMain. The tab, back, drawerItem and animate helpers advance the
 * main looper after every action, so views have settled before they are checked. serverPost and
 * serverGet call the same server under this device's id, both to prepare data before launch and to
 * confirm what the app sent.
 */
package com.ixverix.tnb;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixverix.activity.WLIntroActivity;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.activity.WLSettingsActivity;
import com.ixverix.activity.WLSignUpActivity;
import com.ixverix.activity.WebViewActivity;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.database.CartEntryDBUtils;
import com.ixverix.fragment.WLBagFragment;
import com.ixverix.fragment.WLDiscoverFragment;
import com.ixverix.fragment.WLFeaturedWinesFragment;
import com.ixverix.fragment.WLMeFragment;
import com.ixverix.fragment.WLSearchFragment;
import com.ixverix.fragment.WLSignInStoreInfoDialogFragment;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.FulfillerPresenter;
import com.ixverix.utilities.Utils;
import com.ixverix.views.FulfillerView;
import com.orhanobut.hawk.Hawk;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.ixverix.tnb.DiscoverTest.texts;
import static com.ixverix.tnb.DiscoverTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main shell: tabs, drawer, profile photo and loyalty card.
 */
public class MainShellTest extends AppTest {

    @Test
    public void tabsKeepTheirOwnStacksAndTheBagBadgeCountsThisStoresEntries() throws Exception {
        guestAt("101");
        // Two entries go to store 101 and one to store 102 before launch. The badge later reads
        // "2", so only the current store's entries are counted.
        serverPost("cart_entries", "cart_entry[bottle_id]", "50031", "cart_entry[fulfiller_id]", "101");
        serverPost("cart_entries", "cart_entry[bottle_id]", "50051", "cart_entry[fulfiller_id]", "101");
        serverPost("cart_entries", "cart_entry[bottle_id]", "50081", "cart_entry[fulfiller_id]", "102");
        WLMainActivity main = launchMain();
        // Opening a collection leaves two fragments on the Discover tab's stack, which the back
        // steps below rely on.
        DiscoverTest.openCollection(main, "Spring Wine Values");

        tab(main, R.id.menu_search);
        assertTrue(top(main) instanceof WLSearchFragment);
        // Coming back to Discover finds the featured-wines fragment still on top, so the tab kept
        // its own stack while Search was shown. One back then pops it to the Discover root.
        tab(main, R.id.menu_discover);
        assertTrue(top(main) instanceof WLFeaturedWinesFragment);
        back(main);
        assertTrue(top(main) instanceof WLDiscoverFragment);

        tab(main, R.id.menu_bag);
        assertTrue(top(main) instanceof WLBagFragment);
        // The badge is read only after the local cart table holds exactly the two entries for this
        // store.
        waitFor(() -> CartEntryDBUtils.getAllWineCartEntry(main).size() == 2);
        tab(main, R.id.menu_me);
        assertTrue(top(main) instanceof WLMeFragment);
        assertEquals("2", badge(main, R.id.menu_bag));

        // Back from the Me tab returns to the Discover tab's root. A second back, with nothing
        // left to pop, finishes the activity.
        back(main);
        assertTrue(top(main) instanceof WLDiscoverFragment);
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerItemsOpenWhatTheyName() throws Exception {
        WLMainActivity main = openMainAsGuest("101");
        NavigationView drawerView = (NavigationView) main.findViewById(R.id.nvView);
        View header = drawerView.getHeaderView(0);
        // For a guest, the header's email line and the logout item both show the
        // sign-up-or-sign-in text, and the conversations item is hidden.
        assertEquals(main.getString(R.string.menu_signup_or_signin), ((TextView) header.findViewById(R.id.navDrawerEmail)).getText().toString());
        assertEquals("My store: Belmont Wine Cellar, 58 Leonard Street", ((TextView) header.findViewById(R.id.navDrawerStore)).getText().toString());
        assertFalse(drawerView.getMenu().findItem(R.id.nav_conversations).isVisible());
        assertEquals(main.getString(R.string.menu_signup_or_signin), drawerView.getMenu().findItem(R.id.navLogout).getTitle().toString());

        drawerItem(main, R.id.nav_store_info);
        // The store info dialog is found by its fragment tag, "StoreInfo", and dismissed so it
        // does not cover the later drawer taps.
        WLSignInStoreInfoDialogFragment info = (WLSignInStoreInfoDialogFragment) main.getSupportFragmentManager().findFragmentByTag("StoreInfo");
        assertTrue(texts(info.getView()).contains("Belmont Wine Cellar"));
        info.dismiss();

        drawerItem(main, R.id.navChangeStore);
        Intent storeList = shadowOf(main).getNextStartedActivity();
        assertEquals(WLSignUpActivity.class.getName(), storeList.getComponent().getClassName());
        assertEquals("TO_STORE_LIST", storeList.getStringExtra("to"));
        // The store list's answer is faked with a "fulfiller" extra naming the new store. animate
        // then lets frames pass so the confirmation message is in the view tree when the texts are
        // read.
        shadowOf(main).receiveResult(storeList, Activity.RESULT_OK, new Intent().putExtra("fulfiller", "Harbor Street Wines"));
        animate(main);
        assertTrue(texts(main.getWindow().getDecorView()).contains("Your store is now Harbor Street Wines"));

        drawerItem(main, R.id.navAccountSettings);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(WLSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // A settings result of OK with no data leaves the Search fragment on top after the looper
        // has run.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        idle(50);
        assertTrue(top(main) instanceof WLSearchFragment);

        drawerItem(main, R.id.nav_invite);
        Intent invite = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, invite.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) invite.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        drawerItem(main, R.id.nav_feedback);
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:hello@belmont-cellar.test", feedback.getData().toString());

        drawerItem(main, R.id.nav_rate);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getData().toString().startsWith("https://play.google.com/store/apps/details?id="));

        drawerItem(main, R.id.nav_tou);
        Intent terms = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(main.getString(R.string.account_terms_of_use), terms.getStringExtra("title"));

        // Logging out starts the intro, finishes the main activity and clears both the skip record
        // and the current store.
        drawerItem(main, R.id.navLogout);
        Intent intro = shadowOf(main).getNextStartedActivity();
        assertEquals(WLIntroActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(IxverixAccount.getInstance(main).isHasSkipRecord());
        assertNull(IxverixAccount.getInstance(main).getCurrentFulfiller());
    }

    @Test
    public void aPhotoFromTheCameraIsScaledTurnedUprightAndSentAsTheAvatar() throws Exception {
        WLMainActivity main = openMainAsGuest("101");
        waitFor(() -> IxverixAccount.getInstance(main).getCurrentUser() != null);
        String userId = IxverixAccount.getInstance(main).getCurrentUser().get_id();
        // Grants camera and storage, and registers camera and gallery apps, so the camera item
        // goes straight to the capture intent.
        cameraAndPermissions(main, true);

        pictureMenu(main).performIdentifierAction(R.id.action_camera, 0);
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app keeps the capture file in Hawk under "EXTRA_FILE". EXTRA_OUTPUT must be the file
        // provider's URI for that file's name, so the camera writes where the app will read.
        File shot = Hawk.get("EXTRA_FILE");
        assertEquals(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Uri.parse("content://com.ixverix.tnb.provider/pictures/" + shot.getName()));
        // The photo is 1200×600 and tagged as rotated 90°. Turned upright it is 600×1200, and the
        // 125×250 avatar on the server keeps that 1:2 shape, scaled down.
        writePhoto(shot, 1200, 600, ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);

        waitFor(() -> IxverixAccount.getInstance(main).getCurrentUser().getAvatar_url() != null);
        Bitmap avatar = serverAvatar(userId);
        assertEquals(125, avatar.getWidth());
        assertEquals(250, avatar.getHeight());
        android.widget.ImageView headerPicture = (android.widget.ImageView) ((NavigationView) main.findViewById(R.id.nvView)).getHeaderView(0).findViewById(R.id.navDrawerUserPicture);
        // Glide loads the header picture asynchronously, so the pixel is read only once its
        // drawable holds a decoded bitmap.
        waitFor(() -> headerPicture.getDrawable().getCurrent() instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable);
        Bitmap shown = ((com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) headerPicture.getDrawable().getCurrent()).getBitmap();
        // The centre pixel must lie within 12 of each channel of rgb(120, 30, 60), the colour
        // writePhoto paints, allowing for JPEG loss.
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 120) < 12 && Math.abs(Color.green(pixel) - 30) < 12 && Math.abs(Color.blue(pixel) - 60) < 12);
    }

    @Test
    public void aPhotoFromTheGalleryIsSentAndItsFailuresAreShown() throws Exception {
        WLMainActivity main = openMainAsGuest("101");
        waitFor(() -> IxverixAccount.getInstance(main).getCurrentUser() != null);
        String userId = IxverixAccount.getInstance(main).getCurrentUser().get_id();
        cameraAndPermissions(main, true);

        pictureMenu(main).performIdentifierAction(R.id.action_gallery, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The gallery request also comes wrapped in a chooser; the PICK intent inside it is the
        // one to check.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = new File(main.getCacheDir(), "picked.jpg");
        writePhoto(picture, 200, 100, ExifInterface.ORIENTATION_NORMAL);
        // A 200×100 picture with normal orientation reaches the server at the same size, so a
        // picture this small is neither scaled nor turned.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(() -> IxverixAccount.getInstance(main).getCurrentUser().getAvatar_url() != null);
        Bitmap avatar = serverAvatar(userId);
        assertEquals(200, avatar.getWidth());
        assertEquals(100, avatar.getHeight());

        // The same chooser result now points at a file that was never written, which must end in a
        // dialog showing the common error message.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(main.getCacheDir(), "gone.jpg"))));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.common_error_msg), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void thePhotoMenuSaysWhenThereIsNoCameraOrNoPermission() throws Exception {
        WLMainActivity main = openMainAsGuest("101");
        // With no camera feature, the camera item shows the no-camera toast and starts no
        // activity.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        pictureMenu(main).performIdentifierAction(R.id.action_camera, 0);
        assertEquals(main.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The permissions are denied, so the camera item must first request permissions, with
        // CAMERA as the first one asked for.
        cameraAndPermissions(main, false);
        pictureMenu(main).performIdentifierAction(R.id.action_camera, 0);
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Drains whatever the request itself started, so the null check below sees only what
        // follows the answer.
        shadowOf(main).getNextStartedActivity();
        // CAMERA is granted but storage is denied, so the answer is only partly a grant. It must
        // still give the camera-denied toast and start no capture.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.camera_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theLoyaltyCardIsShownFromTheServerAndSaved() throws Exception {
        guestAt("101");
        // The card is stored on the server before launch, so the app must fetch it and save it in
        // its preferences on its own.
        serverPost("loyalty_card", "number", "4000123412");
        WLMainActivity main = launchMain();
        waitFor(() -> "4000123412".equals(new IxverixPref(main).getLoyaltyCardNumber()));
        tab(main, R.id.menu_me);
        TextView card = (TextView) main.findViewById(R.id.textLoyaltyCard);
        assertEquals("Cellar Club: 4000123412", card.getText().toString());

        card.performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        EditText number = (EditText) dialog.findViewById(R.id.editPromoCode);
        assertEquals("4000123412", number.getText().toString());
        // "12" is refused: after half a second the label still shows the old number.
        number.setText("12");
        dialog.findViewById(R.id.buttonApplyCode).performClick();
        idle(500);
        assertEquals("Cellar Club: 4000123412", card.getText().toString());

        // A full ten-digit number closes the dialog and updates the label, the saved preference
        // and the server's copy.
        number.setText("7777888899");
        dialog.findViewById(R.id.buttonApplyCode).performClick();
        waitFor(() -> "Cellar Club: 7777888899".equals(card.getText().toString()));
        assertFalse(dialog.isShowing());
        assertEquals("7777888899", new IxverixPref(main).getLoyaltyCardNumber());
        assertTrue(serverGet("loyalty_card").contains("7777888899"));
    }

    @Test
    public void toolBarTitlesAreWholeAndReadableOnTheBar() throws Exception {
        WLMainActivity main = openMainAsGuest("102");
        // The bar colour is read from the app bar's ColorDrawable background, so that background
        // must be a plain colour or the cast fails.
        int bar = ((ColorDrawable) main.findViewById(R.id.appBarLayoutMain).getBackground()).getColor();
        assertTrue(readable(((DrawerArrowDrawable) main.getToolbar().getNavigationIcon()).getColor(), bar));
        ColorStateList arrow = ((ImageView) main.findViewById(R.id.changeStoreButton)).getImageTintList();
        assertTrue(arrow != null && readable(arrow.getDefaultColor(), bar));
        wholeAndReadable(main.getToolbar(), main.getToolbar().getTitle(), bar);
        saveScreen(main, "toolbar-discover");
        tab(main, R.id.menu_bag);
        wholeAndReadable(main.getToolbar(), "Bag", bar);
        saveScreen(main, "toolbar-bag");
        tab(main, R.id.menu_search);
        // In Search the tool bar holds a search field, whose text colour is checked against the
        // same bar colour.
        EditText query = main.getToolbar().findViewById(R.id.search_src_text);
        assertTrue("the search field is hard to read", readable(query.getCurrentTextColor(), bar));
        saveScreen(main, "toolbar-search");
        tab(main, R.id.menu_me);
        assertTrue("the Me header is hard to read", readable(((TextView) main.findViewById(R.id.textStoreFavorites)).getCurrentTextColor(), bar));
        saveScreen(main, "toolbar-me");

        // The store info page: its name and tagline lie inside its bar, above the map.
        drawerItem(main, R.id.nav_store_info);
        WLSignInStoreInfoDialogFragment info = (WLSignInStoreInfoDialogFragment) main.getSupportFragmentManager().findFragmentByTag("StoreInfo");
        // The store info dialog is checked against its window's background colour, not the main
        // bar's.
        View window = info.getDialog().getWindow().getDecorView();
        Toolbar infoBar = (Toolbar) info.getView().findViewById(R.id.toolbar);
        int page = ((ColorDrawable) window.getBackground()).getColor();
        wholeAndReadable(infoBar, "Harbor Street Wines", page);
        wholeAndReadable(infoBar, "Downtown bottles, delivered fast", page);
        // saveScreen receives the dialog's own decor view, since the dialog window is separate
        // from the activity's window.
        saveScreen(window, "toolbar-store-info");
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** The bar's text is whole (its lines fit its view, which lies inside the bar) and contrasts with the bar's colour. */
    private static void wholeAndReadable(Toolbar bar, CharSequence text, int barColour) {
        // Checks only the first TextView child whose text equals the given text. It must start at
        // or below the bar's top and end at or above its bottom, and its laid-out lines plus
        // padding must fit its own height, so no line is clipped.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof TextView && text.toString().equals(((TextView) bar.getChildAt(i)).getText().toString())) {
                TextView view = (TextView) bar.getChildAt(i);
                assertTrue(text + " is cut", view.getTop() >= 0 && view.getBottom() <= bar.getHeight()
                        && view.getLayout().getHeight() + view.getTotalPaddingTop() + view.getTotalPaddingBottom() <= view.getHeight());
                assertTrue(text + " is hard to read", readable(view.getCurrentTextColor(), barColour));
                return;
            }
        }
        // Reached when no direct TextView child of the bar shows the text.
        throw new AssertionError("no " + text + " on the tool bar");
    }

    private static boolean readable(int colour, int background) {
        // The text colour is first blended over the background, so a translucent colour is judged
        // as it appears on screen. The contrast ratio must reach 4.5: white on black gives 21,
        // while #777777 on white gives about 4.48 and fails.
        return ColorUtils.calculateContrast(ColorUtils.compositeColors(colour, background), background) >= 4.5;
    }

    /** A guest (as "continue as guest" leaves one) who picked the store and answered the notification question. */
    static WLMainActivity openMainAsGuest(String storeId) throws Exception {
        // Setting up the guest fetches the store from the server, so it must finish before launch.
        guestAt(storeId);
        return launchMain();
    }

    static void guestAt(String storeId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ANDROID_ID becomes "t" plus the first 15 hex digits of a random UUID, 16 characters in
        // all, so each call starts a new device for the server.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 15));
        IxverixAccount account = IxverixAccount.getInstance(app);
        account.setIsHasSkipRecord(true);
        new IxverixPref(app).setIsGuest(true);
        // The store object comes from the server's own listing, so it matches what the app would
        // have picked from the store list.
        account.setCurrentFulfiller(store(storeId));
        account.setHasNotificationPermissionRecord(true);
        account.setNotificationAllowed(false);
    }

    /** The launcher, opened as Android opens it. */
    static WLMainActivity launchMain() {
        Application app = RuntimeEnvironment.getApplication();
        // Opening through the package's launch intent starts WLMainActivity the way the home
        // screen would, with the launcher's action and category.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (WLMainActivity) Robolectric.buildActivity(WLMainActivity.class, launch).setup().get();
    }

    /** The store as the server lists it to the app. */
    static Fulfiller store(String storeId) throws Exception {
        final List<Fulfiller> stores = new ArrayList<>();
        // The presenter is called with true and its results are collected into the list. onFailure
        // does nothing, so a failed fetch leaves the list empty and the outcome is left to
        // waitFor.
        new FulfillerPresenter(RuntimeEnvironment.getApplication(), new FulfillerView() {
            @Override public void setFulfillers(List<Fulfiller> list) { stores.addAll(list); }
            @Override public void onFailure(String message) { }
        }).getFulfillers(true);
        waitFor(() -> !stores.isEmpty());
        for (Fulfiller f : stores) {
            // Stores are matched by id with equals, so the id must be passed exactly as the server
            // lists it, for example "101".
            if (f.getId().equals(storeId)) return f;
        }
        throw new AssertionError("no store " + storeId);
    }

    private static void back(WLMainActivity main) {
        main.onBackPressed();
        // Fifty milliseconds of looper time let the fragment transaction that back posts take
        // effect before the caller checks the top fragment.
        idle(50);
    }

    private static void tab(WLMainActivity main, int id) {
        ((BottomBar) main.findViewById(R.id.bottom_navigation)).getTabWithId(id).performClick();
        idle(50);
    }

    /** The count a tab's badge shows, "" when it shows none. */
    private static String badge(WLMainActivity main, int id) {
        BottomBarTab tab = ((BottomBar) main.findViewById(R.id.bottom_navigation)).getTabWithId(id);
        // The badge is taken to be the tab's second child. A badge that is not VISIBLE counts as
        // "", even if it still holds text.
        TextView badge = (TextView) tab.getChildAt(1);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** Opens the drawer, taps the item and lets the drawer close, as a finger would. */
    private static void drawerItem(WLMainActivity main, int id) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The drawer really slides while frames are drawn, so each move is followed by animate and
        // a check of its state: open before the tap, closed after it.
        drawer.openDrawer(GravityCompat.START);
        animate(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ((NavigationView) main.findViewById(R.id.nvView)).getMenu().performIdentifierAction(id, 0);
        animate(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Lets a second of frames pass, drawn as the screen would draw them (sliding views move as they are drawn). */
    private static void animate(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since a bitmap cannot be created with a width
        // or height of 0. Sixty frames of 17 ms add up to about 1020 ms of looper time.
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            idle(17);
            decor.draw(new Canvas(frame));
        }
    }

    /** Taps the drawer header's picture and returns the menu it pops up. */
    private static android.view.Menu pictureMenu(WLMainActivity main) throws Exception {
        ((NavigationView) main.findViewById(R.id.nvView)).getHeaderView(0).findViewById(R.id.navDrawerUserPicture).performClick();
        // The popup is read from the activity's private "popup" field. If it is null, the tap
        // opened no menu.
        PopupMenu popup = (PopupMenu) DiscoverTest.getField(main, "popup");
        assertNotNull(popup);
        return popup.getMenu();
    }

    /** A phone with a camera and a camera app, and the user's answer to the permission requests. */
    private static void cameraAndPermissions(WLMainActivity main, boolean granted) {
        // Both camera features are set, so the app finds a camera whichever of the two it checks
        // for.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // A camera and a gallery component, each with a matching intent filter, give the capture
        // and pick intents an app to resolve to.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, capture);
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            pick.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(gallery, pick);
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (granted) {
            // The three permissions are granted or denied together; mixed answers come only
            // through onRequestPermissionsResult, as in the permission test.
            shadowOf(main.getApplication()).grantPermissions(permissions);
        } else {
            shadowOf(main.getApplication()).denyPermissions(permissions);
        }
    }

    /** What a camera app writes: a JPEG of the size with its EXIF orientation. */
    private static void writePhoto(File file, int width, int height, int orientation) throws Exception {
        // Creates the parent folder, because the capture file may sit in a folder that does not
        // exist yet.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(120, 30, 60));
        try (OutputStream out = new FileOutputStream(file)) {
            // The JPEG is written first and the orientation tag added afterwards. Bitmap.compress
            // writes no EXIF, so the tag is what marks the photo as rotated.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }

    private static Bitmap serverAvatar(String userId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "avatars/" + userId + ".jpg").openConnection();
        // The avatar must be served with a 200 status at avatars/<user id>.jpg before its bitmap
        // is decoded.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A call to the server as this device, as the app's other sessions make them. */
    static String serverPost(String path, String... params) throws Exception {
        // The body always begins with device_id and then adds the name and value pairs in order.
        // For example, ("loyalty_card", "number", "4000123412") posts
        // "device_id=…&number=4000123412" to loyalty_card. An odd number of params throws
        // ArrayIndexOutOfBoundsException.
        StringBuilder body = new StringBuilder("device_id=" + URLEncoder.encode(Utils.deviceId(RuntimeEnvironment.getApplication()), "UTF-8"));
        for (int i = 0; i < params.length; i += 2) {
            body.append('&').append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Writing the body sends the POST; the status is read only when read calls
        // getResponseCode.
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return read(c);
    }

    static String serverGet(String path) throws Exception {
        String device = URLEncoder.encode(Utils.deviceId(RuntimeEnvironment.getApplication()), "UTF-8");
        // For a GET the device id goes into the query string, so the path must not carry a query
        // of its own.
        return read((HttpURLConnection) new URL(server.baseUrl() + path + "?device_id=" + device).openConnection());
    }

    private static String read(HttpURLConnection c) throws Exception {
        // Any status of 300 or above fails the test before the body is read.
        assertTrue(c.getResponseCode() < 300);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            return out.toString("UTF-8");
        }
    }
}
