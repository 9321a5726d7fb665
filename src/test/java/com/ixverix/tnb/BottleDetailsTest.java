/*
 * Drives the older bottle details screen under Robolectric the way the app reaches it: from the
 * hub's wine-list tab through a venue's wine grid, or from the cellar tab, building each next
 * activity from the intent the previous one started. Tests set the shipping state on the account
 * singleton before opening the screen, because the bottom button's label and the price depend on
 * it. Most checks end by reading this device's cork XML from the server, so what the screen wrote
 * over the network is verified as well as its views. The static helpers (open, rate, follow,
 * returnResult, pick, addToCart, serverCellar) take no test state, so they can be called without
 * an instance of this class.
 */
package com.ixverix.tnb;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Button;
import android.widget.ImageView;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.app.AlertDialog;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ixverix.activity.AddLocationActivity;
import com.ixverix.activity.BottleDetailsActivity;
import com.ixverix.activity.ChangeWineView;
import com.ixverix.activity.ChooseVintageActivity;
import com.ixverix.activity.CustomLocationActivity;
import com.ixverix.activity.ListDialogActivity;
import com.ixverix.activity.MyWinesActivity;
import com.ixverix.activity.SignUpActivity;
import com.ixverix.activity.WineCartActivity;
import com.ixverix.activity.WineGridActivity;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.State;
import com.ixverix.database.BottleDBUtils;
import com.ixverix.database.CartDBUtils;
import com.ixverix.fragment.ChangeWineViewFragment;
import com.ixverix.utilities.CartAPI;
import com.ixverix.utilities.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import static com.ixverix.tnb.OlderScreensTest.startHub;
import static com.ixverix.tnb.OlderScreensTest.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older bottle details screen (BottleDetailsActivity), opened from a venue's wine list as the
 * app opens it, and what it does with the wine.
 */
public class BottleDetailsTest extends AppTest {

    /**
     * Set in setUp before each test; the account singleton and the bottle database helpers are
     * reached through it.
     */
    private Application app;

    @Before
    public void setUp() {
        // A fresh Robolectric application per test, so every test reads its own account and
        // database.
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes the shipping state on the account before a screen opens;
     * showPriceAsksForTheStateThenShowsThePrice leaves it unset to reach the ask-for-a-state case,
     * and Utah is used to reach the concierge case.
     */
    private void shipTo(String name, String code) {
        IxverixAccount.getInstance(app).setShippingState(new State(name, code));
    }

    /** The cellar as the server holds it for this device. */
    static String serverCellar() throws Exception {
        // The query limits the answer to corks of this device, the same id the app sends, so one
        // test's corks are the only ones read; the try-with-resources closes the stream even when
        // reading fails.
        try (InputStream in = new URL(server.baseUrl() + "corks?format=xml&device_id="
                + Utils.deviceId(RuntimeEnvironment.getApplication())).openStream()) {
            // The "\\A" delimiter makes the whole body a single token, so next() returns
            // everything at once; on an empty body Scanner.next() throws NoSuchElementException
            // instead of returning "".
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Wine lists tab, first venue, wine at position: the details screen the app opens for it. */
    static BottleDetailsActivity openFromWineList(int position) throws Exception {
        // Does not wait for a price, so it suits tests that never buy.
        return openFromWineList(position, false);
    }

    /** Opens it once the list shows its price when priced, as a shopper who buys it sees it. */
    static BottleDetailsActivity openFromWineList(int position, boolean priced) throws Exception {
        // Index 1 opens the hub on its wine lists tab, as the javadoc above states.
        MyWinesActivity hub = startHub(1);
        final ListView venues = (ListView) hub.findViewById(R.id.f_wine_venue_listview);
        // The adapter may be set after the hub starts, and the getView(0, …) call below needs at
        // least one row.
        waitFor(() -> venues.getAdapter() != null && venues.getAdapter().getCount() > 0);
        // A new row view is built from the adapter for position 0, not taken from the screen, and
        // its image is clicked; that click is what starts the wine grid.
        venues.getAdapter().getView(0, null, venues).findViewById(R.id.e_wine_venue_list_row_imageView).performClick();
        // Building the grid from the hub's started intent gives it the same extras Android would
        // deliver.
        Activity list = Robolectric.buildActivity(WineGridActivity.class, shadowOf(hub).getNextStartedActivity()).setup().visible().get();
        final AbsListView wines = (AbsListView) list.findViewById(R.id.f_wine_gridview);
        // The count must exceed position so the click below hits a real item; when priced, the
        // row's price text must also begin with "$" before it is opened.
        waitFor(() -> wines.getAdapter() != null && wines.getAdapter().getCount() > position && (!priced
                || ((TextView) wines.getAdapter().getView(position, null, wines).findViewById(R.id.e_wine_list_row_price)).getText().toString().startsWith("$")));
        // The view and id are passed as null and 0; the bottle reaches the details screen only
        // through the intent extras.
        wines.performItemClick(null, position, 0);
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // taken once.
        Intent details = shadowOf(list).getNextStartedActivity();
        // The screen's behaviour depends on this "from" extra; here it must be "winelist", which
        // openFromCellar does not check.
        assertEquals("winelist", details.getStringExtra("from"));
        final BottleDetailsActivity screen = Robolectric.buildActivity(BottleDetailsActivity.class, details).setup().visible().get();
        // The wait ends once the wine name from the intent's "bottle" extra appears anywhere on
        // the screen, so callers get a screen that has shown its bottle.
        waitFor(() -> textOf(screen.getWindow().getDecorView()).contains(
                ((com.ixverix.bean.Bottle) details.getSerializableExtra("bottle")).getWine_name()));
        return screen;
    }

    /** Taps the rating bar at the given fraction of its width and waits for the rating to settle. */
    static void rate(Activity screen, float fraction) {
        // The view bounds read below stay zero until layout, so the tap would land at the origin.
        OlderScreensTest.layout(screen);
        // Lets the bars' fades end: a bar takes no touch while it fades.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View bar = screen.findViewById(R.id.f_winedetails_customRatingBarMiddle);
        // Every event in this gesture is timed from t, with down and up 50 ms apart for a plain
        // tap.
        long t = android.os.SystemClock.uptimeMillis();
        if (bar.getVisibility() != View.VISIBLE) {
            // The rating shown under the label opens the bar for rating.
            View shown = screen.findViewById(R.id.ratingBarBottom);
            // A tap at (1, 1) in the shown rating's own coordinates, just inside its corner.
            shown.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            shown.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The bar was hidden, so it has no bounds until laid out again after it shows.
            OlderScreensTest.layout(screen);
        }
        // The stars' left and top are relative to the bar, and the events below are dispatched to
        // the bar, so both use the bar's coordinates.
        View stars = bar.findViewById(R.id.e_custom_ratinbar_layout);
        // For stars at left 10 and width 200, a fraction of 0.75 gives x = 10 + 150 = 160;
        // rateNotesAndWishlistReachTheServer expects 0.75 to end as a 4.0 rating on the server.
        float x = stars.getLeft() + stars.getWidth() * fraction;
        // Vertical centre of the stars, so the tap falls inside them whatever their height.
        float y = stars.getTop() + stars.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A tap on the label beside the bar settles the rating.
        View label = screen.findViewById(R.id.f_winedetails_input_rating_layout);
        // Timed 100 ms after the first gesture so it is a separate tap, not part of the bar's
        // touch.
        label.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 5, 5, 0));
        label.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, 5, 5, 0));
        // Main-looper time is advanced by 1.6 s so delayed work posted by the settle runs before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    }

    private static void note(Activity screen, String text) {
        // The same field takes both notes; which one it holds depends on whether the private-note
        // label was tapped first.
        EditText field = (EditText) screen.findViewById(R.id.f_winedetails_note_edittext);
        field.setText(text);
        // Firing IME_ACTION_DONE stands for pressing Done on the keyboard, which is what sends the
        // note on.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    // Rating, the tasting and private notes and the wishlist reach the server through the cork
    // requests. A wine from a list is not the user's, so it offers no removal.
    @Test
    public void rateNotesAndWishlistReachTheServer() throws Exception {
        shipTo("Massachusetts", "MA");
        // Runs the sign-up helper before the list screen opens.
        OlderScreensTest.signUp();
        BottleDetailsActivity screen = openFromWineList(0);
        // A bottle opened from a list must keep its remove button GONE.
        assertEquals(View.GONE, screen.findViewById(R.id.f_winedetails_remove_mywine).getVisibility());
        rate(screen, 0.75f);
        waitFor(() -> serverCellar().contains("<cork_rating>4.0</cork_rating>"));

        note(screen, "Bright and peppery");
        waitFor(() -> serverCellar().contains("<public_note>Bright and peppery</public_note>"));
        // Tapping the private-note label switches the shared field to the private note before the
        // second note() call.
        screen.findViewById(R.id.f_winedetails_private_note_textview).performClick();
        note(screen, "Bought for Sam");
        // Saving from the menu is what puts the wine on the wishlist, seen as cork_want true on
        // the server.
        shadowOf(screen).clickMenuItem(R.id.save_menu);
        waitFor(() -> serverCellar().contains("<cork_want>true</cork_want>"));
        // The private note is checked in the local copy of the first wine, not in the server XML.
        assertTrue(BottleDBUtils.getMyWines(app).get(0).toString().contains("Bought for Sam"));
    }

    /** The cellar's first wine, opened as the cellar opens it. */
    static BottleDetailsActivity openFromCellar() throws Exception {
        // Index 0 opens the cellar tab; the caller must have made a cork beforehand so the grid
        // has a first cell.
        MyWinesActivity hub = startHub(0);
        // Grid children exist only after layout, and getChildAt(0) below needs one.
        OlderScreensTest.layout(hub);
        ((AbsListView) hub.mFragList.get(0).getView().findViewById(R.id.grid_view)).getChildAt(0).performClick();
        // The intent the grid cell started carries the bottle whose name the wait below looks for.
        final Intent details = shadowOf(hub).getNextStartedActivity();
        final BottleDetailsActivity screen = Robolectric.buildActivity(BottleDetailsActivity.class, details).setup().visible().get();
        waitFor(() -> textOf(screen.getWindow().getDecorView()).contains(
                ((com.ixverix.bean.Bottle) details.getSerializableExtra("bottle")).getWine_name()));
        return screen;
    }

    // Removing one of the user's wines deletes its cork, after asking.
    @Test
    public void removeDeletesTheCork() throws Exception {
        shipTo("Massachusetts", "MA");
        // Creates an owned cork for bottle 50012 on the server before the hub starts, so the
        // cellar loads it and the screen offers removal.
        OlderScreensTest.serverCork("cork[bottle_id]=50012&cork[own]=true");
        BottleDetailsActivity screen = openFromCellar();
        // The remove button asks first; removal happens only after the dialog's positive button.
        screen.findViewById(R.id.f_winedetails_remove_mywine).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the confirm run, including the activity's finish.
        idle();
        assertTrue(screen.isFinishing());
        // The cellar XML has no cork_id left once the delete reached the server.
        waitFor(() -> !serverCellar().contains("<cork_id>"));
        // With no wines left, getMyWines returns null, not an empty list.
        assertEquals(null, BottleDBUtils.getMyWines(app));
    }

    /** Adds the wine at position of the first wine list to the cart, as a signed-in user does. */
    static void addToCart(int position) throws Exception {
        // Opened priced, so the buy button has a price behind it.
        final BottleDetailsActivity screen = openFromWineList(position, true);
        final View buy = screen.findViewById(R.id.f_winedetails_bottom_buy_now_btn);
        // The buy button is only clickable once it is shown.
        waitFor(buy::isShown);
        buy.performClick();
        // Continues the quantity and vintage sheet with its defaults.
        screen.findViewById(R.id.f_winedetails_qtt_year_view_continue_btn).performClick();
        waitFor(() -> {
            // Each check first runs 200 ms of main-looper work, so the cart write can finish
            // between polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return CartDBUtils.getCartItemCount(screen) > 0;
        });
    }

    // Buying without an account asks to sign in first (result 103 from the sign-in page);
    // then the quantity and vintage sheet adds the wine to the cart, and the cart opens.
    @Test
    public void buyNowAsksToSignInThenAddsToCart() throws Exception {
        // No sign-up here, so buying first asks the user to sign in.
        shipTo("Massachusetts", "MA");
        final BottleDetailsActivity screen = openFromWineList(0, true);
        final View buy = screen.findViewById(R.id.f_winedetails_bottom_buy_now_btn);
        waitFor(buy::isShown);
        buy.performClick();
        Intent prompt = shadowOf(screen).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), prompt.getComponent().getClassName());
        // The sign-in page receives "wine_details" as its source, and the result code asserted
        // below depends on it.
        assertEquals("wine_details", prompt.getStringExtra("from"));

        SignUpActivity signIn = Robolectric.buildActivity(SignUpActivity.class, prompt).setup().visible().get();
        // Page index 1 is the form that holds the sign-in button tapped below.
        View form = OlderScreensTest.signUpPage(signIn, 1);
        OlderScreensTest.fill(form, null, "demo@example.com", "secret1");
        form.findViewById(R.id.btnsignin).performClick();
        // Signing in finishes the page, and only then is its result code set.
        waitFor(signIn::isFinishing);
        assertEquals(SignUpActivity.RESULT_LOGIN_FROM_WINE_DETAILS, shadowOf(signIn).getResultCode());
        // Separately built Robolectric activities do not pass results to each other, so the result
        // is handed back by hand with the same intent.
        shadowOf(screen).receiveResult(prompt, SignUpActivity.RESULT_LOGIN_FROM_WINE_DETAILS, null);

        // The sheet is checked right after the result, with no wait, so it must open while the
        // result is handled.
        assertTrue(screen.findViewById(R.id.f_winedetails_qtt_year_view_layout).isShown());
        screen.findViewById(R.id.f_winedetails_qtt_year_view_continue_btn).performClick();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return CartDBUtils.getCartItemCount(screen) > 0;
        });
        // Position 0 of the first list is bottle 50031, and that is the id in the first cart row.
        assertEquals("50031", new CartAPI(screen).getWineCart().get(0).getBottleId());

        screen.findViewById(R.id.cart_icon).performClick();
        // The cart icon starts the cart screen.
        assertEquals(WineCartActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Starts the screen the tap started, as Android does. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Robolectric's queue gives the next started intent and drops it, so a second call sees
        // the one after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Built with the same intent, so it sees the extras exactly as Android would deliver them.
        return Robolectric.buildActivity(type, next).setup().visible().get();
    }

    /** Hands the finished screen's result back to the screen that started it for one. */
    static void returnResult(Activity from, Activity to) {
        // The request intent is the one `to` was built from, which follow took from `from`, so
        // Robolectric can match it to the request `from` made; the code and data are whatever `to`
        // set before finishing.
        shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    static void pick(Activity list, int listId, String text) {
        // The list must already have its adapter; no wait is done here.
        ListView items = (ListView) list.findViewById(listId);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter; the first whose text contains the string
            // wins, so a string found in several rows picks the earliest.
            if (textOf(items.getAdapter().getView(i, null, items)).contains(text)) {
                // A newly built row view is passed to the click, since the adapter row may not be
                // on screen.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, 0);
                idle();
                return;
            }
        }
        // Reached only when no row matches.
        throw new AssertionError(text + " not in the list");
    }

    // Another vintage of the wine becomes the wine of the cork.
    @Test
    public void changeVintageChangesTheCork() throws Exception {
        shipTo("Massachusetts", "MA");
        // Position 3 is a wine that has a 2015 vintage in the chooser.
        BottleDetailsActivity screen = openFromWineList(3);
        screen.findViewById(R.id.f_winedetails_change_vintage_textview).performClick();
        Activity vintages = follow(screen, ChooseVintageActivity.class);
        pick(vintages, R.id.f_choosevintage_listview, "2015");
        // Picking a vintage finishes the chooser, which must happen before its result can be
        // handed back.
        assertTrue(vintages.isFinishing());
        returnResult(screen, vintages);
        // The cork on the server now names bottle 50041, the chosen vintage.
        waitFor(() -> serverCellar().contains("<bottle_id>50041</bottle_id>"));
    }

    // The winery's wines are offered for a wrong wine; "not listed" files a wrong-wine request.
    @Test
    public void wrongWineListsTheWineryAndFilesARequest() throws Exception {
        shipTo("Massachusetts", "MA");
        BottleDetailsActivity screen = openFromWineList(0);
        screen.findViewById(R.id.f_winedetails_wrong_wine_textview).performClick();
        final Activity change = follow(screen, ChangeWineView.class);
        final RecyclerView wines = (RecyclerView) change.findViewById(R.id.list_change_view);
        // More than one item means the winery's wines have loaded beside the last row.
        waitFor(() -> wines.getAdapter() != null && wines.getAdapter().getItemCount() > 1);
        OlderScreensTest.layout(change);
        assertTrue(textOf(wines).contains("Maison Clairet"));
        // The last visible child is the not-listed row; it needs the layout above to exist.
        wines.getChildAt(wines.getChildCount() - 1).performClick();
        // That row finishes with RESULT_WRONG_WINE, not RESULT_OK.
        assertEquals(ChangeWineViewFragment.RESULT_WRONG_WINE, shadowOf(change).getResultCode());
        returnResult(screen, change);
        // Both the local curation state and the server's request are waited for, since they are
        // written at different times.
        waitFor(() -> BottleDBUtils.getMyWines(app) != null
                && BottleDBUtils.getMyWines(app).get(0).isCurationState_AwatingCuration());
        waitFor(() -> serverCellar().contains("<curation_request_type>wrong_wine</curation_request_type>"));
    }

    // Without a shipping state "Show Price" asks for one; a state shipped to shows the price.
    @Test
    public void showPriceAsksForTheStateThenShowsThePrice() throws Exception {
        // No shipping state is set, so the bottom button first reads "Show Price".
        BottleDetailsActivity screen = openFromWineList(0);
        final Button price = (Button) screen.findViewById(R.id.f_winedetails_bottom_request_price_btn);
        waitFor(() -> "Show Price".equals(price.getText().toString()));
        price.performClick();
        // The state chooser is a list dialog activity started by the button.
        Activity states = follow(screen, ListDialogActivity.class);
        pick(states, R.id.s_dialog_list, "Massachusetts");
        returnResult(screen, states);
        final TextView shown = (TextView) screen.findViewById(R.id.f_winedetails_bottom_ixverix_retail_price_textView);
        // After the state comes back, the retail price for this bottle is shown as $14.99.
        waitFor(() -> shown.isShown() && shown.getText().toString().equals("$14.99"));
        // The chosen state is saved to the account as its code, not its name.
        assertEquals("MA", IxverixAccount.getInstance(app).currentStateCode());
    }

    // A state not shipped to offers the concierge, whose request is then marked as sent.
    @Test
    public void conciergeForAStateNotShippedTo() throws Exception {
        // A state that is not shipped to turns the bottom button into the concierge offer.
        shipTo("Utah", "UT");
        BottleDetailsActivity screen = openFromWineList(0);
        final Button concierge = (Button) screen.findViewById(R.id.f_winedetails_bottom_request_price_btn);
        waitFor(() -> concierge.getText().toString().equals(app.getString(R.string.label_concierge)));
        concierge.performClick();
        // The label changes once the request has been made, before the server check below.
        waitFor(() -> concierge.getText().toString().equals(app.getString(R.string.label_requested)));
        waitFor(() -> serverCellar().contains("<curation_request_type>concierge</curation_request_type>"));
        // The cork's curation state is read from the same XML once the request type is there.
        assertTrue(serverCellar().contains("<curation_state>concierge_requested</curation_state>"));
        assertTrue(BottleDBUtils.getMyWines(app).get(0).isCurationState_ConciergeRequested());
    }

    // The location is picked among the venues near the device, which Foursquare (reached
    // through its setting) lists, or typed.
    @Test
    public void locationFromNearbyVenuesOrTyped() throws Exception {
        shipTo("Massachusetts", "MA");
        // The permission and an enabled GPS provider let the app read the simulated location.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.3941);
        here.setLongitude(-71.1768);
        // Robolectric hands this fix to the location manager, which is where the app's location
        // comes from.
        shadowOf(locations).simulateLocation(here);
        // The count before opening, so index asked below is the first request this screen caused.
        int asked = server.outsideRequests("foursquare").size();

        BottleDetailsActivity screen = openFromWineList(0);
        screen.findViewById(R.id.f_winedetails_location_textview_btn).performClick();
        final Activity place = follow(screen, AddLocationActivity.class);
        final ListView venues = (ListView) place.findViewById(R.id.list_location);
        waitFor(() -> venues.getAdapter() != null && venues.getAdapter().getCount() > 1);
        assertTrue(server.outsideRequests("foursquare").size() > asked);
        // The comma between latitude and longitude is URL-encoded as %2C in the request sent.
        assertTrue(server.outsideRequests("foursquare").get(asked).get("requests").contains("ll=42.3941%2C-71.1768"));
        // Row 1 is the first venue; row 0 is the row for typing a location, used later.
        String venue = ((TextView) venues.getAdapter().getView(1, null, venues).findViewById(R.id.text_location_name)).getText().toString();
        // Searching for the venue keeps the typed-location row first and the venue below it.
        ((TextView) place.findViewById(R.id.edt_location_search)).setText(venue);
        // Searching for that venue's name must keep it at row 1.
        assertEquals(venue, ((TextView) venues.getAdapter().getView(1, null, venues).findViewById(R.id.text_location_name)).getText().toString());
        // Clicking a venue row ends the picker with that venue as its result.
        venues.getAdapter().getView(1, null, venues).performClick();
        returnResult(screen, place);
        waitFor(() -> serverCellar().contains("<location>" + venue + "</location>"));

        screen.findViewById(R.id.f_winedetails_location_textview_btn).performClick();
        Activity again = follow(screen, AddLocationActivity.class);
        final ListView rows = (ListView) again.findViewById(R.id.list_location);
        waitFor(() -> rows.getAdapter() != null);
        // Row 0 opens the typed-location screen instead of returning a venue.
        rows.getAdapter().getView(0, null, rows).performClick();
        Activity typed = follow(again, CustomLocationActivity.class);
        ((TextView) typed.findViewById(R.id.s_old_custom_location_text)).setText("Grandma's porch");
        typed.findViewById(R.id.s_old_custom_location_done).performClick();
        // Results go up in two steps: the typed screen to the picker, which then finishes and
        // hands its own result to the details screen.
        returnResult(again, typed);
        assertTrue(again.isFinishing());
        returnResult(screen, again);
        waitFor(() -> serverCellar().contains("<location>Grandma's porch</location>"));
    }

    // The promotional image for the shipping state is shown; share sends the wine's text.
    @Test
    public void promotionalImageAndShare() throws Exception {
        shipTo("Massachusetts", "MA");
        BottleDetailsActivity screen = openFromWineList(0);
        final ImageView promo = (ImageView) screen.findViewById(R.id.f_wine_details_promotional_imageView);
        // The image for the shipping state loads later, so only a set drawable proves it came.
        waitFor(() -> promo.getDrawable() != null);

        shadowOf(screen).clickMenuItem(R.id.share_main_menu);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The subject is "Checkout this " followed by the wine's name.
        assertEquals("Checkout this Maison Clairet Cotes du Rhone", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
    }
}
