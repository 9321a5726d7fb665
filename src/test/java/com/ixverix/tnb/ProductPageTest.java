/*
 * These tests drive the product page (WLPdpFragment) inside WLMainActivity against the replacement
 * server. openMain sets up a guest account with a random device id, an address, a store and a
 * settled notification answer, and then builds the activity. openPage sends a deep link to the
 * running activity and waits until the page's stock label has left "Loading…". The tests then tap
 * views, menus and dialogs and check the texts, toasts, started intents and the server's own
 * records, which serverGet reads under the same device id. Only the first openPage in a test
 * builds the screen, so its store id holds for the rest of that test.
 */
package com.ixverix.tnb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.bean.AppAddress;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.database.BottleDBUtils;
import com.ixverix.fragment.WLPdpFragment;
import com.ixverix.fragment.WLPdpMoreFragment;
import com.ixverix.fragment.WLSearchResultFragment;
import com.ixverix.fragment.WLWineryViewFragment;
import com.ixverix.preference.IxverixPref;
import com.roughike.bottombar.BottomBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The product page: a guest who has picked a store opens a wine's page in the main
 * screen and sees it, filters by its properties, buys it, asks the store for it, saves it and
 * shares it, against the replacement server.
 */
public class ProductPageTest extends AppTest {

    /**
     * Random for each openMain; it is written as ANDROID_ID, and the server checks filter by it as
     * device_id.
     */
    private String device;
    /**
     * Null until openMain runs; openPage tests it to decide whether to build the screen.
     */
    private WLMainActivity main;
    /** The apps the last share dialog offered. */
    private final Set<String> offered = new HashSet<>();

    @Test
    public void deepLinkShowsWineWithVintagesPricesReviewsNotesAndRecommendations() throws Exception {
        View page = openPage("101", "50012");

        assertEquals("In stock", text(page, R.id.textStockLabel));
        assertEquals("Cedar Ridge Cabernet Sauvignon", text(page, R.id.textWineTitle));
        assertTrue(text(page, R.id.textWineDescription).startsWith("Blackcurrant, cedar"));
        assertEquals(5, list(page, R.id.listPdpFilter).getAdapter().getItemCount());
        assertEquals(3, list(page, R.id.listWineExpertReviews).getAdapter().getItemCount());
        assertEquals(3, list(page, R.id.listWineCommunityNotes).getAdapter().getItemCount());
        assertEquals("4.3", text(page, R.id.textRatingLabel));
        assertEquals("(4 ratings)", text(page, R.id.textWineRatingCount));
        assertTrue(list(page, R.id.listWineMore).getAdapter().getItemCount() > 2); // hidden header and footer rows

        Spinner vintages = (Spinner) page.findViewById(R.id.spinnerWineOptions);
        assertEquals(2, vintages.getAdapter().getCount());
        // Picking the second vintage and letting the looper idle lets the selection handler
        // reprice the page: 37.99 before the discount, 32.99 after, hence "Save $5".
        vintages.setSelection(1);
        idle();
        assertEquals("$32.99", text(page, R.id.textWinePrice));
        assertEquals("37.99", text(page, R.id.textWinePriceOld));
        assertEquals("Save $5 this week", text(page, R.id.textWineDiscount));

        page.findViewById(R.id.textMoreReviews).performClick();
        WLPdpMoreFragment more = waitForTop(WLPdpMoreFragment.class);
        // The more screen lists 4 reviews where the page shows 3.
        assertEquals(4, list(more.getView(), R.id.listMore).getAdapter().getItemCount());

        main.onBackPressed();
        // The page view is fetched again after going back, since the view read earlier may no
        // longer be the one on screen.
        page = waitForTop(WLPdpFragment.class).getView();
        // Position 1 is the first real card, because position 0 is the list's hidden header row.
        View card = row(list(page, R.id.listWineMore), 1);
        String recommended = text(card, R.id.textWineCardTitle);
        card.performClick();
        final WLPdpFragment next = waitForTop(WLPdpFragment.class);
        // waitForTop can return at once while the old page of the same class is still on top, so
        // the test also waits for the title to change.
        waitFor(() -> !"Cedar Ridge Cabernet Sauvignon".equals(text(next.getView(), R.id.textWineTitle)));
        assertEquals(recommended, text(next.getView(), R.id.textWineTitle));
    }

    @Test
    public void offlinePageShowsTheWineItWasOpenedWith() throws Exception {
        openMain("101");
        Bottle bottle = new Bottle();
        bottle.setBottle_id("50051");
        bottle.setWine_id("5005");
        bottle.setWine_name("Sandpiper Sauvignon Blanc");
        bottle.setBottle_url(server.baseUrl() + "bottles/50051");
        Bundle extras = new Bundle();
        extras.putSerializable("bottle", bottle);
        extras.putString("from", "search_result");
        // With no active network, the page falls back to the bottle passed in the extras and shows
        // the connection toast.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.onNewIntent(new Intent(main, WLMainActivity.class).putExtras(extras));
        WLPdpFragment pdp = waitForTop(WLPdpFragment.class);
        assertEquals("Sandpiper Sauvignon Blanc", text(pdp.getView(), R.id.textWineTitle));
        assertEquals("Connection error. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownWineClosesThePage() throws Exception {
        openMain("101");
        // The server has no bottle 99999, so the page shows an error toast and is removed; idle
        // lets the removal finish before the check.
        link("ixverix://bottle/bottles/99999");
        waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        idle();
        assertFalse(main.getCurrentFragmentContainer().getTopFragment() instanceof WLPdpFragment);
    }

    @Test
    public void propertyOpensFilteredResultsAndProducerOpensWinery() throws Exception {
        View page = openPage("101", "50012");
        // Row 0 of the property list opens the search results for that property; the subtitle is
        // set later, so it is waited for.
        clickRow(list(page, R.id.listPdpFilter), 0);
        waitForTop(WLSearchResultFragment.class);
        waitFor(() -> main.getSupportActionBar().getSubtitle() != null);
        assertEquals("Showing 1 of 1", main.getSupportActionBar().getSubtitle().toString());

        main.onBackPressed();
        page = waitForTop(WLPdpFragment.class).getView();
        // Row 4 is the producer, which opens the winery page instead of a search.
        clickRow(list(page, R.id.listPdpFilter), 4);
        WLWineryViewFragment winery = waitForTop(WLWineryViewFragment.class);
        final RecyclerView wines = list(winery.getView(), R.id.listWineryWines);
        waitFor(() -> wines.getAdapter().getItemCount() == 2 + 4); // its hidden header and footer rows, and 4 bottles
        assertEquals("Cedar Ridge Vineyards", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void addToBagPostsNewEntryThenMergesAndPutsTheNext() throws Exception {
        View page = openPage("101", "50012");
        assertEquals("Add to bag", text(page, R.id.buttonAddToBag));
        // An empty string means the badge is hidden.
        assertEquals("", badge());

        Dialog picker = openPicker(page);
        assertEquals("1", text(picker, R.id.editQty));
        picker.findViewById(R.id.buttonIncreaseQty).performClick();
        assertEquals("2", text(picker, R.id.editQty));
        // The picker starts at 1 and one press raises it to 2, so the first add creates a cart
        // entry with quantity 2 and the badge shows 1.
        picker.findViewById(R.id.buttonPickThenAdd).performClick();
        assertEquals("Added to bag", ShadowToast.getTextOfLatestToast());
        waitFor(() -> serverGet("cart_entries?format=json&device_id=" + device).contains("\"quantity\":2"));
        assertEquals("1", badge());

        picker = openPicker(page);
        // A second add at quantity 1 merges into the same entry, giving 2 + 1 = 3 on the server;
        // the badge stays 1 because it counts entries, not bottles.
        picker.findViewById(R.id.buttonPickThenAdd).performClick();
        waitFor(() -> serverGet("cart_entries?format=json&device_id=" + device).contains("\"quantity\":3"));
        assertEquals("1", badge());
    }

    @Test
    public void addToBagOnlyForOrderableWinesAndOnlyAllowedQuantities() throws Exception {
        View page = openPage("101", "50081");
        assertEquals("Unavailable", text(page, R.id.textStockLabel));
        assertEquals(View.GONE, page.findViewById(R.id.textWinePrice).getVisibility());
        // An unavailable wine hides its price and does not offer "Add to bag".
        assertFalse("Add to bag".equals(text(page, R.id.buttonAddToBag)));

        page = openPage("101", "50061"); // 2 left at this store
        Dialog picker = openPicker(page);
        // Three presses from 1 would reach 4, but the quantity stops at 2, the number left at this
        // store.
        for (int i = 0; i < 3; i++) {
            picker.findViewById(R.id.buttonIncreaseQty).performClick();
        }
        assertEquals("2", text(picker, R.id.editQty));
    }

    @Test
    public void specialOrderMailsTheStoreWhenItAllowsIt() throws Exception {
        View page = openPage("101", "50081");
        // The label is waited for rather than read at once, since it may still change after
        // openPage returns.
        waitFor(() -> "Special order".equals(text(page, R.id.buttonAddToBag)));
        page.findViewById(R.id.buttonAddToBag).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The special order goes out through a chooser, which wraps the mail intent in
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("hello@belmont-cellar.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("SPECIAL ORDER: Costa Brava Albarino", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Region: Rias Baixas"));
    }

    @Test
    public void noSpecialOrderWhereTheStoreRefusesIt() throws Exception {
        // Store 102 does not allow special orders, so this unavailable wine has no button at all.
        final View page = openPage("102", "50071");
        assertEquals("Unavailable", text(page, R.id.textStockLabel));
        waitFor(() -> page.findViewById(R.id.buttonAddToBag).getVisibility() == View.GONE);
    }

    @Test
    public void favouriteIsPostedSurvivesARefreshAndIsDeleted() throws Exception {
        final View page = openPage("101", "50051");
        page.findViewById(R.id.buttonSaveToFavorite).performClick();
        waitFor(() -> shows(page, "Saved to favorites"));
        assertEquals("Remove from favorites", text(page, R.id.buttonSaveToFavorite));
        // Saving writes to the local My Wines list at once, while the server's favourite cork is
        // waited for separately.
        assertEquals(1, myWines().size());
        waitFor(() -> wanted() == 1);

        // The Me tab's favourites come from the server and replace the local ones.
        ((BottomBar) main.findViewById(R.id.bottom_navigation)).selectTabWithId(R.id.menu_me);
        // A non-null cork id shows that the local row was replaced by the server's copy.
        waitFor(() -> myWines().size() == 1 && myWines().get(0).getCork_id() != null);
        final View again = openPage("101", "50051");
        assertEquals("Remove from favorites", text(again, R.id.buttonSaveToFavorite));

        again.findViewById(R.id.buttonSaveToFavorite).performClick();
        waitFor(() -> shows(again, "Removed from favorites"));
        assertEquals(0, myWines().size());
        // Removal is checked on the server too: no bottle is left in this device's corks.
        waitFor(() -> !serverGet("corks?format=xml&device_id=" + device).contains("<bottle>"));
    }

    @Test
    public void favouriteUndoneAtOnceIsRemovedLocallyAndPutBack() throws Exception {
        final View page = openPage("101", "50051");
        page.findViewById(R.id.buttonSaveToFavorite).performClick();
        waitFor(() -> wanted() == 1);
        // A second tap right after the save removes the favourite both locally and on the server,
        // and a third tap saves it again.
        page.findViewById(R.id.buttonSaveToFavorite).performClick();
        waitFor(() -> shows(page, "Removed from favorites"));
        assertEquals(0, myWines().size());
        waitFor(() -> wanted() == 0);

        page.findViewById(R.id.buttonSaveToFavorite).performClick();
        waitFor(() -> wanted() == 1);
        assertEquals(1, myWines().size());
    }

    @Test
    public void shareOffersTheTargetsWithTheTextForEach() throws Exception {
        // Five share apps are registered with the package manager before the page opens, so the
        // share dialog can list them.
        shareTarget("com.google.android.gm", "Gmail");
        shareTarget("com.facebook.katana", "Facebook");
        shareTarget("com.twitter.android", "Twitter");
        shareTarget("com.android.mms", "Messaging");
        shareTarget("com.example.notes", "Notes");
        View page = openPage("101", "50051");
        String link = "ixverix://bottle/bottles/50051?feature=sharing";
        String app = main.getString(R.string.app_name);

        Intent facebook = share(page, "Facebook");
        // offered holds the labels of the dialog used by the latest pick, here the first share.
        assertEquals(new HashSet<>(Arrays.asList("Gmail", "Facebook", "Twitter", "Messaging", "Notes")), offered);
        // Facebook gets the bottle's web address, while the other targets get the deep link.
        assertEquals("Check out Sandpiper Sauvignon Blanc on " + app + ": " + server.baseUrl() + "bottles/50051",
                facebook.getStringExtra(Intent.EXTRA_TEXT));

        Intent mms = share(page, "Messaging");
        assertEquals("Check out Sandpiper Sauvignon Blanc: " + link + " (via " + app + ")", mms.getStringExtra(Intent.EXTRA_TEXT));

        Intent twitter = share(page, "Twitter");
        // Twitter gets a direct ACTION_SEND aimed at its package, not a chooser.
        assertEquals(Intent.ACTION_SEND, twitter.getAction());
        assertEquals("com.twitter.android", twitter.getPackage());
        assertEquals("Check out Sandpiper Sauvignon Blanc " + link, twitter.getStringExtra(Intent.EXTRA_TEXT));

        Intent notes = share(page, "Notes");
        assertEquals("Check out Sandpiper Sauvignon Blanc on " + app + ", via the ixverix app: " + link,
                notes.getStringExtra(Intent.EXTRA_TEXT));

        // Gmail's share is a chooser holding a mail intent with a subject and the deep link in its
        // text.
        Intent mail = share(page, "Gmail").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Check out Sandpiper Sauvignon Blanc", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(link));

        // The main screen's menu keeps its share dialog: a text share after an email one goes out as text.
        assertEquals("text/html", shareFromMenu("Gmail").<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        // After the HTML mail share, this plain text share must carry no subject and no HTML text.
        Intent notesAfterMail = shareFromMenu("Notes");
        assertEquals("text/plain", notesAfterMail.getType());
        assertNull(notesAfterMail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNull(notesAfterMail.getCharSequenceExtra(Intent.EXTRA_HTML_TEXT));
    }

    // ---- set-up and helpers -----------------------------------------------------------------------------------

    /**
     * A guest on a new device who has picked the store and answered the notification question,
     * as the sign-in flow leaves them, at the main screen.
     */
    private void openMain(String storeId) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        device = "pdp-" + UUID.randomUUID();
        // The random id becomes the device's ANDROID_ID, so this test's server records do not mix
        // with other tests'.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        IxverixAccount account = IxverixAccount.getInstance(app);
        account.setIsHasSkipRecord(true);
        new IxverixPref(app).setIsGuest(true);
        AppAddress address = new AppAddress();
        address.setCodeStateStr("MA");
        address.setZipCodeStr("02478");
        account.setSelectedShippingAddress(address);
        // The store is looked up on the server by id, so the account holds the same store the
        // server knows.
        account.setCurrentFulfiller(store(storeId));
        account.setHasNotificationPermissionRecord(true);
        account.setNotificationAllowed(false);
        // setup() takes the activity through create, start and resume; the wait after it lets the
        // account's current user arrive before any test acts.
        main = Robolectric.buildActivity(WLMainActivity.class, new Intent(app, WLMainActivity.class)).setup().get();
        waitFor(() -> IxverixAccount.getInstance(app).getCurrentUser() != null);
    }

    /** A link opened while the main screen is up, as Android hands it to the running activity. */
    private void link(String url) {
        // The deep link rides in the "ll_deep_link_url" extra of a new intent to the activity
        // already running.
        main.onNewIntent(new Intent(main, WLMainActivity.class).putExtra("ll_deep_link_url", url));
    }

    /** The page of one bottle, opened by its link, once its prices and sale state are in. */
    private View openPage(String storeId, String bottleId) throws Exception {
        if (main == null) {
            openMain(storeId);
        }
        link("ixverix://bottle/bottles/" + bottleId);
        // The page must be on top, have a view, and have a stock label other than "Loading…",
        // which is the sign that prices and sale state have arrived.
        waitFor(() -> main.getCurrentFragmentContainer().getTopFragment() instanceof WLPdpFragment
                && main.getCurrentFragmentContainer().getTopFragment().getView() != null
                && !"Loading…".equals(text(main.getCurrentFragmentContainer().getTopFragment().getView(), R.id.textStockLabel)));
        return main.getCurrentFragmentContainer().getTopFragment().getView();
    }

    private static Fulfiller store(String id) throws Exception {
        // The store list comes from the server for the same zip code that openMain sets; an
        // unknown id fails the test with an AssertionError.
        for (Fulfiller f : new Gson().fromJson(serverGet("fulfillers.json?zipcode=02478"), Fulfiller[].class)) {
            if (f.getId().equals(id)) {
                return f;
            }
        }
        throw new AssertionError("no store " + id);
    }

    private <T extends Fragment> T waitForTop(final Class<T> type) throws Exception {
        // The view must also exist, so callers can read from it straight away.
        waitFor(() -> type.isInstance(main.getCurrentFragmentContainer().getTopFragment())
                && main.getCurrentFragmentContainer().getTopFragment().getView() != null);
        return type.cast(main.getCurrentFragmentContainer().getTopFragment());
    }

    private Dialog openPicker(View page) throws Exception {
        page.findViewById(R.id.buttonAddToBag).performClick();
        // Idling lets the quantity picker appear before the latest dialog is read.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private Intent share(View page, String target) throws Exception {
        ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
        return pick(target);
    }

    /** Shares through the main screen's own menu, which reuses the share dialog it made before. */
    private Intent shareFromMenu(String target) throws Exception {
        // The activity's options menu reuses its earlier share dialog, which is why the last test
        // checks that an email share does not leak into a text share.
        shadowOf(main).clickMenuItem(R.id.action_share);
        return pick(target);
    }

    private Intent pick(String target) throws Exception {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // offered is cleared and refilled from this dialog, so it always reflects the last dialog
        // picked from.
        offered.clear();
        int position = -1;
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            offered.add((String) dialog.getListView().getAdapter().getItem(i));
            if (target.equals(dialog.getListView().getAdapter().getItem(i))) {
                position = i;
            }
        }
        // After the click, the test waits until the activity has started something and then takes
        // that intent off the queue.
        shadowOf(dialog).clickOnItem(position);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    private static void shareTarget(String packageName, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Each fake app gets one activity named after its package, with the label the dialog shows
        // and a filter for ACTION_SEND with text/plain.
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        ActivityInfo info = pm.addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        pm.addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType declares a checked exception; "text/plain" is a well-formed type, so it
            // is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        pm.addIntentFilterForActivity(component, filter);
    }

    private String badge() {
        ViewGroup bag = ((BottomBar) main.findViewById(R.id.bottom_navigation)).getTabWithId(R.id.menu_bag);
        // The tab's second child is taken as the badge text view, and a hidden badge reads as "".
        TextView badge = (TextView) bag.getChildAt(1);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private List<Bottle> myWines() {
        List<Bottle> wines = BottleDBUtils.getMyWines(main);
        // A null result from the database helper is treated as no favourites.
        return wines == null ? new ArrayList<Bottle>() : wines;
    }

    /** How many of this device's corks on the server are favourites. */
    private int wanted() throws Exception {
        // With limit -1 the trailing empty piece is kept, so pieces minus one equals the matches:
        // "a<t>b<t>" splits into "a", "b", "" for 3 - 1 = 2.
        return serverGet("corks?format=xml&device_id=" + device).split("<cork_want>true</cork_want>", -1).length - 1;
    }

    /** Whether a shown text view under root (a snackbar's too) says this. */
    private static boolean shows(View root, String text) {
        // isShown is true only when the view and all its ancestors are visible, so hidden text
        // does not count; the search goes depth first through every child.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void clickRow(RecyclerView list, int position) throws Exception {
        row(list, position).performClick();
        idle();
    }

    private static View row(RecyclerView list, int position) {
        // Measuring and laying out the list at 4000 by 4000 pixels makes it bind rows; a row
        // outside that space has no holder, and itemView then throws.
        int size = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 4000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String serverGet(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        // Status 400 and above reads the error stream, so a failing request still returns its body
        // as text.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read gives -1 at the end of the stream, which ends the loop; the bytes are decoded
            // as UTF-8.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String text(Dialog dialog, int id) {
        // A dialog version of text, for views that live in a dialog's window rather than under a
        // page view.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
