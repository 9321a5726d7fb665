/*
 * Drives WLMainActivity under Robolectric with deep links and page extras. Each test checks which
 * fragment ends up on top of the current container, which dialogs appear and what the preferences
 * and account hold afterwards. open() sets up a returning guest whose current store has id 101 and
 * then builds the activity, so the start page and the store checks behave the same every run.
 * follow() delivers later intents to the running activity. Bottle, collection and search pages
 * load their contents from the server at server.baseUrl(), so several checks wait for a name to
 * appear before asserting.
 */
package com.ixverix.tnb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.ixverix.activity.WLMainActivity;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.fragment.WLBagFragment;
import com.ixverix.fragment.WLDiscoverFragment;
import com.ixverix.fragment.WLFeaturedWinesFragment;
import com.ixverix.fragment.WLMeFragment;
import com.ixverix.fragment.WLPdpFragment;
import com.ixverix.fragment.WLScanResultSuggestionFragment;
import com.ixverix.fragment.WLSearchFragment;
import com.ixverix.fragment.WLSearchResultFragment;
import com.ixverix.preference.IxverixPref;
import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Deep links into WLMainActivity, from a push's ll_deep_link_url extra, from Branch's "url"
 * for the data URI the app is opened with, and from the other extras the app's own screens send.
 * The user is a returning guest whose store is Belmont Wine Cellar (101).
 */
public class DeepLinkTest extends AppTest {

    /**
     * This application context is shared by every helper; the account and preferences are read
     * back through it after the activity has acted.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private ActivityController<WLMainActivity> open(Intent intent) {
        // The skip record and notification flags are set before the activity is built, because
        // setup() runs it all the way to resumed at once and it reads the account then.
        IxverixAccount account = IxverixAccount.getInstance(context);
        account.setIsHasSkipRecord(true);
        account.setHasNotificationPermissionRecord(true);
        account.setNotificationAllowed(true);
        Fulfiller store = new Fulfiller();
        store.setId("101");
        store.setName("Belmont Wine Cellar");
        // Store 101 is what later links are compared against: a link naming 102 has to ask before
        // switching.
        account.setCurrentFulfiller(store);
        new IxverixPref(context).setIsGuest(true);
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // intent given here is handled as the launch intent.
        return Robolectric.buildActivity(WLMainActivity.class, intent).setup();
    }

    private Intent pushLink(String url) {
        // The link string travels as the ll_deep_link_url extra on an explicit intent for the main
        // activity.
        return new Intent(context, WLMainActivity.class).putExtra("ll_deep_link_url", url);
    }

    /**
     * A link opened while the app is in front: WLMainActivity is singleTask, so Android pauses it,
     * hands it the intent and resumes it.
     */
    private static void follow(ActivityController<WLMainActivity> main, Intent intent) throws Exception {
        main.pause().newIntent(intent).resume();
        waitFor(() -> true);
    }

    private static Fragment top(WLMainActivity main) {
        // The top fragment of the current container is the page the user sees; tests assert on its
        // class.
        return main.getCurrentFragmentContainer().getTopFragment();
    }

    @Test
    public void pushLinkOpensBottleAndKeepsPromoCode() throws Exception {
        // The link carries a bottle id and a promo_code parameter, so one launch must open the
        // product page and also store the code.
        WLMainActivity main = open(pushLink("ixverix://bottle/bottles/50011?promo_code=WELCOME10")).get();

        // The wine's name appears only after the bottle has been fetched, so the wait comes before
        // the class check.
        waitFor(() -> shows(main, "Cedar Ridge Cabernet Sauvignon"));
        assertTrue(top(main) instanceof WLPdpFragment);
        assertEquals("WELCOME10", new IxverixPref(context).getPromoCode());
    }

    @Test
    public void branchUrlOfTheDataUriOpensWineList() throws Exception {
        // Uri.encode escapes the inner link's ':' and '/' so it reaches the app as one value of
        // the url query parameter.
        Intent view = new Intent(Intent.ACTION_VIEW,
                Uri.parse("ixverix://open?url=" + Uri.encode("ixverix://wine_list/collections/628")));
        WLMainActivity main = open(view).get();

        waitFor(() -> shows(main, "Vigna Alta Chianti Classico"));
        assertTrue(top(main) instanceof WLFeaturedWinesFragment);
    }

    @Test
    public void linkToAnotherStoreAsksFirstThenReplays() throws Exception {
        ActivityController<WLMainActivity> controller = open(new Intent(context, WLMainActivity.class));
        WLMainActivity main = controller.get();

        // Store 102 is not the current store 101, so the cart link must wait on a confirmation
        // dialog instead of opening the bag.
        follow(controller, pushLink("ixverix://cart?fulfiller_id=102"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to open Harbor Street Wines?", shadowOf(ask).getMessage().toString());
        // Choosing the negative button keeps store 101 and leaves the bag unopened; the link is
        // dropped.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertEquals("101", IxverixAccount.getInstance(context).getCurrentFulfiller().getId());
        assertFalse(top(main) instanceof WLBagFragment);

        // Clearing the recorded dialog makes the next wait see only a newly shown prompt, not the
        // one already answered.
        ShadowAlertDialog.reset();
        follow(controller, pushLink("ixverix://cart?fulfiller_id=102"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Accepting switches the current store to 102 and then replays the cart link, so the bag
        // opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> top(main) instanceof WLBagFragment);
        assertEquals("102", IxverixAccount.getInstance(context).getCurrentFulfiller().getId());

        // A link for the store already chosen runs without asking.
        ShadowAlertDialog.reset();
        follow(controller, pushLink("ixverix://wine_list/collections/627?fulfiller_id=102"));
        waitFor(() -> top(main) instanceof WLFeaturedWinesFragment);
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        // Some other dialog may still be recorded; the check fails only if it is a store prompt.
        assertFalse(after != null && shadowOf(after).getMessage().toString().startsWith("Do you want to open"));
    }

    @Test
    public void eachActionOpensItsPage() throws Exception {
        ActivityController<WLMainActivity> controller = open(new Intent(context, WLMainActivity.class));
        WLMainActivity main = controller.get();

        follow(controller, pushLink("ixverix://cart"));
        assertTrue(top(main) instanceof WLBagFragment);

        follow(controller, pushLink("ixverix://storefront"));
        assertTrue(top(main) instanceof WLDiscoverFragment);

        // The path after storefront/ is a full collection JSON URL on the test server; it opens
        // the collection page, whose wine names arrive later.
        follow(controller, pushLink("ixverix://storefront/" + server.baseUrl() + "collections/629.json"));
        assertTrue(top(main) instanceof WLFeaturedWinesFragment);
        waitFor(() -> shows(main, "Casa Stella Prosecco"));

        follow(controller, pushLink("ixverix://search"));
        assertTrue(top(main) instanceof WLSearchFragment);

        // A term opens the results page for it, and the results load in the background, so both
        // the page and a wine are waited for.
        follow(controller, pushLink("ixverix://search?term=zinfandel"));
        waitFor(() -> top(main) instanceof WLSearchResultFragment);
        waitFor(() -> shows(main, "Bluestone Old Vine Zinfandel"));

        // A parameter without a value reads as empty.
        follow(controller, pushLink("ixverix://cart?promo_code="));
        assertTrue(top(main) instanceof WLBagFragment);
        // The empty promo_code still opens the bag, but no code is stored, so the preference stays
        // null.
        assertNull(new IxverixPref(context).getPromoCode());
    }

    @Test
    public void linkWithAnotherSchemeIsIgnored() throws Exception {
        ActivityController<WLMainActivity> controller = open(new Intent(context, WLMainActivity.class));

        follow(controller, pushLink("otherapp://cart?promo_code=WELCOME10"));

        // The storefront stays on top and no promo code is saved, so neither the page nor the
        // parameter of a link with another scheme is acted on.
        assertTrue(top(controller.get()) instanceof WLDiscoverFragment);
        assertNull(new IxverixPref(context).getPromoCode());
    }

    @Test
    public void extrasOpenTabScanResultsAndBottle() throws Exception {
        ActivityController<WLMainActivity> controller = open(new Intent(context, WLMainActivity.class));
        WLMainActivity main = controller.get();

        // EXTRA_PAGE picks a tab by index: 2 opens the Me page and 1 the search page.
        follow(controller, new Intent(context, WLMainActivity.class).putExtra("EXTRA_PAGE", 2));
        assertTrue(top(main) instanceof WLMeFragment);
        follow(controller, new Intent(context, WLMainActivity.class).putExtra("EXTRA_PAGE", 1));
        assertTrue(top(main) instanceof WLSearchFragment);

        Bottle scanned = new Bottle();
        scanned.setWine_name("Costa Brava Albarino");
        ArrayList<Bottle> results = new ArrayList<>();
        results.add(scanned);
        // The scan results are read from Hawk under bottle_scan_result. They must be stored before
        // the intent whose EXTRA_SCAN_RESULT value opens the suggestion page listing them.
        Hawk.put("bottle_scan_result", results);
        follow(controller, new Intent(context, WLMainActivity.class).putExtra("EXTRA_SCAN_RESULT", "found"));
        assertTrue(top(main) instanceof WLScanResultSuggestionFragment);
        waitFor(() -> shows(main, "Costa Brava Albarino"));

        Bottle bottle = new Bottle();
        // The bottle carries only a URL on the test server; the product page fetches the details,
        // so the name is waited for after the class check.
        bottle.setBottle_url(server.baseUrl() + "bottles/50071");
        // The "from" value "search", together with the serialized bottle, opens the product page
        // for that bottle.
        follow(controller, new Intent(context, WLMainActivity.class).putExtra("from", "search").putExtra("bottle", bottle));
        assertTrue(top(main) instanceof WLPdpFragment);
        waitFor(() -> shows(main, "Riverbend Dry Riesling"));
    }
}
