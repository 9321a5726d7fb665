/*
 * Exercises the Discover tab under Robolectric. It covers the storefront's components, the
 * category filter, collections and their wine lists, pull-to-refresh, a change of store and the
 * fallback to the cached page when offline. It also checks how a store's prices are written to the
 * vintages table, and how the older BottleAPI path writes them to the prices table for the
 * shipping state. Several tests send the app's traffic through a Door that a test can shut, reopen
 * or block by path, and whose request counts and lines the tests read. The app is pointed at the
 * door with a presto host command, and the @After step points it back. Screens are read and tapped
 * through the visible view tree with texts, find and tapText.
 */
package com.ixverix.tnb;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixverix.activity.WLIntroActivity;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.PriceBean;
import com.ixverix.bean.State;
import com.ixverix.database.PriceDatabaseUtils;
import com.ixverix.database.VintageDbUtils;
import com.ixverix.fragment.WLDiscoverFragment;
import com.ixverix.fragment.WLFeaturedWinesFragment;
import com.ixverix.fragment.WLPdpFragment;
import com.ixverix.fragment.WLSearchFilterValueDialog;
import com.ixverix.fragment.WLSearchResultFragment;
import com.ixverix.model.WLVintage;
import com.ixverix.presenter.BottlesPresenter;
import com.ixverix.presenter.FulfillerPresenter;
import com.ixverix.services.utils.BottleAPI;
import com.ixverix.utilities.FragmentContainer;
import com.ixverix.utilities.WLPrestoCommand;
import com.ixverix.views.BottlesView;
import com.ixverix.views.PriceView;
import com.orhanobut.hawk.Hawk;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Discover: the storefront, its collections and the prices on them.
 */
public class DiscoverTest extends AppTest {

    /**
     * Set only by tests that route traffic through a door; while it is null the cleanup below does
     * nothing.
     */
    private Door door;

    @After
    public void backToServer() throws Exception {
        if (door != null) {
            // The host command with no address is sent before the door closes, so the next test
            // does not start aimed at a port that is gone.
            WLPrestoCommand.execute(RuntimeEnvironment.getApplication(), "presto host");
            door.close();
        }
    }

    @Test
    public void storefrontShowsEachComponentAndLeadsFromACategoryToResults() throws Exception {
        WLMainActivity main = MainShellTest.openMainAsGuest("101");
        View page = storefront(main);
        // The featured wine's price comes with the store's prices, which may arrive after the page.
        waitFor(() -> texts(page).contains("$49.99"));

        // The welcome banner is HTML handed to the WebView through loadDataWithBaseURL, so it is
        // read from the WebView's shadow rather than from the text views.
        String html = shadowOf((WebView) page.findViewById(R.id.webMain)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Welcome to Belmont Wine Cellar"));
        List<String> texts = texts(page);
        for (String seen : new String[]{"Red", "Rose", "Sparkling", "White", "Pop the Cork", "Chateau Lumiere Brut", "$49.99", "Cedar Ridge Cabernet Sauvignon",
                "Spring Wine Values", "Big Reds for Grilling", "Bubbles & Celebrations", "Top rated in Belmont Wine Cellar"}) {
            assertTrue(seen + " in " + texts, texts.contains(seen));
        }
        // Loading the storefront must also leave a copy in Hawk; the offline refresh test relies
        // on a cached page.
        assertNotNull(Hawk.get("spirited_belmont_discover_page"));

        // Tapping a category opens the filter dialog, whose style values load before they are
        // listed.
        tapText(page, "Red");
        waitFor(() -> top(main) instanceof WLSearchFilterValueDialog && texts(top(main).getView()).size() > 0);
        List<String> styles = texts(top(main).getView());
        assertTrue(styles.toString(), styles.contains("Full-bodied"));
        tapText(top(main).getView(), "Full-bodied");
        // Picking a style opens results that must include a matching wine and leave out a white
        // that does not fit the filter.
        waitFor(() -> top(main) instanceof WLSearchResultFragment && texts(top(main).getView()).contains("Cedar Ridge Cabernet Sauvignon"));
        assertFalse(texts(top(main).getView()).contains("Sandpiper Sauvignon Blanc"));
        // The first back press closes the results and the second closes the dialog; idle gives the
        // fragment transactions time before the storefront is expected on top.
        main.onBackPressed();
        main.onBackPressed();
        idle(50);
        assertTrue(top(main) instanceof WLDiscoverFragment);
    }

    @Test
    public void storefrontReloadsOnSwipeAndForAnotherStoreAndFallsBackToItsCacheOffline() throws Exception {
        WLMainActivity main = behindDoor("101");
        View page = storefront(main);
        // Opening the app fetches the storefront exactly once; the swipe must add a second
        // request.
        assertEquals(1, door.count("/storefronts/main.json"));

        swipe(page);
        waitFor(() -> door.count("/storefronts/main.json") == 2 && texts(storefront(main)).contains("Rose"));

        // With the door shut the refresh fails. The cached components must stay on screen and no
        // error dialog may appear.
        door.shut();
        swipe(storefront(main));
        waitFor(() -> !refreshing(main));
        assertTrue(texts(storefront(main)).contains("Pop the Cork"));
        assertNull(ShadowDialog.getLatestDialog());

        door.reopen();
        // Changing to store 102 reloads the storefront for that store: the banner names the new
        // store and the first store's Rose category is gone.
        new FulfillerPresenter(main, null).changeStore(MainShellTest.store("102"));
        waitFor(() -> shadowOf((WebView) storefront(main).findViewById(R.id.webMain)).getLastLoadDataWithBaseURL().data.contains("Harbor Street Wines"));
        assertFalse(texts(storefront(main)).contains("Rose"));
    }

    @Test
    public void storefrontFailureWithoutCacheOffersRetryAndNoStoreLogsOut() throws Exception {
        // The door is made and the app pointed at it before the guest is set up, then shut before
        // launch, so the very first storefront load fails with nothing cached.
        door = new Door(server.port());
        WLPrestoCommand.execute(RuntimeEnvironment.getApplication(), "presto host " + door.url());
        MainShellTest.guestAt("101");
        door.shut();
        WLMainActivity main = MainShellTest.launchMain();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The error dialog's message is the error_connection string, and the page shows a retry
        // button.
        assertEquals(main.getString(R.string.error_connection), message.getText().toString());
        View retry = top(main).getView().findViewById(R.id.buttonRefresh);
        assertTrue(retry.isShown());

        door.reopen();
        // After the door reopens, the retry button alone must load the page.
        retry.performClick();
        waitFor(() -> texts(top(main).getView()).contains("Pop the Cork"));

        // With no current store, launching the main screen starts the intro screen and finishes
        // itself.
        IxverixAccount.getInstance(main).setCurrentFulfiller(null);
        WLMainActivity again = MainShellTest.launchMain();
        assertEquals(WLIntroActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void collectionListsItsWinesWithPricesAndOpensOne() throws Exception {
        WLMainActivity main = MainShellTest.openMainAsGuest("101");
        openCollection(main, "Spring Wine Values");
        // Prices load after the wine list, so the wait covers all three prices.
        waitFor(() -> texts(top(main).getView()).containsAll(Arrays.asList("$14.99", "$15.99", "$16.99")));
        List<String> texts = texts(top(main).getView());
        for (String seen : new String[]{"Spring Wine Values", "By Cellar Team", "Maison Clairet Cotes du Rhone", "$14.99",
                "Sandpiper Sauvignon Blanc", "Casa Stella Prosecco", "$15.99", "Domaine de Sable Rose", "Riverbend Dry Riesling"}) {
            assertTrue(seen + " in " + texts, texts.contains(seen));
        }
        // The cabernet belongs to another collection, so it must not show here.
        assertFalse(texts.contains("Cedar Ridge Cabernet Sauvignon"));

        tapText(top(main).getView(), "Sandpiper Sauvignon Blanc");
        assertTrue(top(main) instanceof WLPdpFragment);
        // The product page receives the tapped bottle as the serializable "bottle" argument.
        assertEquals("Sandpiper Sauvignon Blanc", ((Bottle) top(main).getArguments().getSerializable("bottle")).getWine_name());
        main.onBackPressed();
        main.onBackPressed();
        idle(50);
        assertTrue(top(main) instanceof WLDiscoverFragment);
    }

    @Test
    public void collectionOfflineOffersRetry() throws Exception {
        WLMainActivity main = behindDoor("101");
        // The storefront is loaded while the door is open so the collection's card exists; only
        // the collection's own request then fails.
        storefront(main);
        door.shut();
        openCollection(main, "Big Reds for Grilling");
        View retry = top(main).getView().findViewById(R.id.buttonRefresh);
        // The retry button shows once the collection's load has failed.
        waitFor(retry::isShown);

        door.reopen();
        retry.performClick();
        waitFor(() -> texts(top(main).getView()).contains("Vigna Alta Chianti Classico"));
    }

    @Test
    public void pricesOfTheStoreAreStoredAsVintagesAndShownOnTheStorefront() throws Exception {
        WLMainActivity main = behindDoor("102");
        // Wine 5003 holding one vintage marks that the price lookup has been stored.
        waitFor(() -> VintageDbUtils.getVintagesForWine(main, "5003").size() == 1);
        assertTrue(door.count("/wines/prices.json?") > 0);
        for (String line : door.lines()) {
            // Every price request must carry the current store's id, 102.
            if (line.contains("/wines/prices.json?")) assertTrue(line, line.contains("fulfiller_id=102"));
        }
        List<WLVintage> cabernet = VintageDbUtils.getVintagesForWine(main, "5001");
        // Cabernet 5001 has two vintages in stored order: 2016 out of stock, then one at 32.99 in
        // stock. Stock is kept as the strings "false" and "true".
        assertEquals("2016", cabernet.get(0).getBottleYear());
        assertEquals("false", cabernet.get(0).getInStock());
        assertEquals("32.99", cabernet.get(1).getPrice());
        assertEquals("true", cabernet.get(1).getInStock());
        assertEquals("16.99", VintageDbUtils.getVintagesForWine(main, "5005").get(0).getPrice());
        waitFor(() -> texts(storefront(main)).contains("$49.99"));
    }

    @Test
    public void aFailedPriceLookupShowsTheFeaturedWineSoldOut() throws Exception {
        // The door is created before behindDoor, which reuses it, so the block is in place from
        // the first request.
        door = new Door(server.port());
        door.block("/wines/prices.json");
        WLMainActivity main = behindDoor("101");
        // When the price lookup fails, the featured wine shows the sold-out label instead of its
        // price, and nothing is stored for wine 5009.
        waitFor(() -> texts(storefront(main)).contains(main.getString(R.string.label_sold_out)));
        assertFalse(texts(storefront(main)).contains("$49.99"));
        assertTrue(VintageDbUtils.getVintagesForWine(main, "5009").isEmpty());
    }

    /**
     * The older screens (venue lists, old search, bottle details, cart) price their bottles through
     * BottleAPI; here a venue's list is priced as its grid does, without the screen.
     */
    @Test
    public void theOlderPathPricesBottlesIntoThePricesTableForTheShippingState() throws Exception {
        MainShellTest.guestAt("101");
        Application app = RuntimeEnvironment.getApplication();
        final List<Bottle> list = new ArrayList<>();
        // The presenter loads the venue's XML wine list and hands the bottles to this view, which
        // only collects them.
        new BottlesPresenter(app, new BottlesView() {
            @Override public void setBottles(List<Bottle> bottles) { list.addAll(bottles); }
            @Override public void onFailure(String message) { }
        }).getWines(server.baseUrl() + "venues/1/wine_list.xml");
        waitFor(() -> !list.isEmpty());
        final List<String> heard = new ArrayList<>();
        PriceView view = new PriceView() {
            @Override public void priceFetchUpdated(Bottle bottle) { }
            @Override public void priceFetchFinished() { heard.add("finished"); }
            @Override public void priceFetchFailed() { heard.add("failed"); }
        };

        // No shipping state is set yet. The result is checked without waiting, so the failure is
        // reported before fetchPricesForBottles returns.
        new BottleAPI(app).fetchPricesForBottles(new ArrayList<>(list), "", view, true);
        assertEquals("[failed]", heard.toString());

        // With Massachusetts as the shipping state, the same call succeeds in the background, and
        // its "finished" is the second entry heard.
        IxverixAccount.getInstance(app).setShippingState(new State("Massachusetts", "MA"));
        new BottleAPI(app).fetchPricesForBottles(new ArrayList<>(list), "", view, true);
        waitFor(() -> heard.size() == 2);
        assertEquals("finished", heard.get(1));
        PriceDatabaseUtils prices = new PriceDatabaseUtils(app);
        // Each listed bottle gets one price row; bottle 50031 in MA has a retail price of 14.99
        // and the quantity list "1,2,3,4,5,6,12".
        assertEquals(list.size(), prices.getAllPrices().size());
        PriceBean rhone = prices.getAllPriceForBottleAndState("50031", "MA").get(0);
        assertEquals("14.99", rhone.getIxverixRetailPrice());
        assertEquals("1,2,3,4,5,6,12", rhone.getQuantities());
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** The app as a guest of the store, talking to the server through a door the test can shut. */
    private WLMainActivity behindDoor(String storeId) throws Exception {
        // An existing door is reused so a test can block paths on it before the app starts.
        if (door == null) door = new Door(server.port());
        Application app = RuntimeEnvironment.getApplication();
        WLPrestoCommand.execute(app, "presto host " + door.url());
        return MainShellTest.openMainAsGuest(storeId);
    }

    static void openCollection(WLMainActivity main, String name) throws Exception {
        View card = find(storefront(main), name);
        // Climbs from the title to the first CardView or RelativeLayout, which is the card that
        // holds its detail button.
        while (!(card instanceof CardView) && !(card instanceof RelativeLayout)) {
            card = (View) card.getParent();
        }
        // A CardView holds buttonDetail and a RelativeLayout holds buttonDetailBasic.
        View more = card.findViewById(card instanceof CardView ? R.id.buttonDetail : R.id.buttonDetailBasic);
        more.performClick();
        idle(50);
        assertTrue(top(main) instanceof WLFeaturedWinesFragment);
    }

    /** The storefront once its components are shown. */
    static View storefront(WLMainActivity main) throws Exception {
        // Waits until the storefront is on top and its "Pop the Cork" component is shown, then
        // idles 100 so the other components can settle.
        waitFor(() -> top(main) instanceof WLDiscoverFragment && texts(top(main).getView()).contains("Pop the Cork"));
        idle(100);
        return top(main).getView();
    }

    /** A pull on the storefront: the spinner shows and the layout tells its refresh listener, as at the end of a drag. */
    private static void swipe(View page) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) page.findViewById(R.id.containerSwipe);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) getField(swipe, "mListener")).onRefresh();
    }

    private static boolean refreshing(WLMainActivity main) {
        return ((SwipeRefreshLayout) top(main).getView().findViewById(R.id.containerSwipe)).isRefreshing();
    }

    static Fragment top(WLMainActivity main) {
        // The container is looked up by the main_container id in the fragment manager, and its top
        // fragment is the page in front.
        return ((FragmentContainer) main.getSupportFragmentManager().findFragmentById(R.id.main_container)).getTopFragment();
    }

    /** The texts a person sees under the view. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A null view or one not shown yields an empty list, so a hidden page reads as having no
        // text.
        if (view != null && view.isShown()) collect(view, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Invisible or gone views are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        // TextViews with empty text are left out; children are read depth-first, in layout order.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Taps the row or tile that shows the text, as a finger would. */
    static void tapText(View root, String text) {
        View hit = find(root, text);
        assertNotNull(text, hit);
        View v = hit;
        while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        assertNotNull("nothing tappable at " + text, v);
        v.performClick();
        idle(50);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares against any CharSequence, including styled text; the first match
        // in depth-first order wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    static Object getField(Object o, String name) throws Exception {
        Class<?> type = o.getClass();
        while (!Arrays.asList(type.getDeclaredFields()).stream().anyMatch(f -> f.getName().equals(name))) type = type.getSuperclass();
        java.lang.reflect.Field f = type.getDeclaredField(name);
        // setAccessible lets a private field such as mListener be read.
        f.setAccessible(true);
        return f.get(o);
    }
}
