/*
 * Drives the sign-up, store-choice and main screens through Robolectric against the test server,
 * then checks what each choice leaves in the account singleton, the preferences, the local
 * database and the device's server profile. Each test gets a new random ANDROID_ID in newDevice,
 * so the carts and profiles it touches on the shared server belong to it alone. The DeviceGeocoder
 * shadow, installed by the class's Config, answers reverse geocoding from a static list that tests
 * fill. The helpers chain together: guestAtLocationStep reaches the location step, storeList,
 * storeRow and clickStore pick a store, and onboardedMainIntent, started and open carry on to the
 * main screen. Location permission, the last GPS fix and the geocoder's answer must all be set
 * before the location button is clicked.
 */
package com.ixverix.tnb;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ViewFlipper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.ixverix.activity.WLIntroActivity;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.activity.WLSignUpActivity;
import com.ixverix.bean.AppAddress;
import com.ixverix.bean.CartEntry;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.database.CartEntryDBUtils;
import com.ixverix.database.VintageDbUtils;
import com.ixverix.fragment.WLSignInAcceptLocationFragment;
import com.ixverix.fragment.WLSignInAcceptNotificationFragment;
import com.ixverix.bean.Fulfiller;
import com.ixverix.fragment.WLBagChangeStoreDialogFragment;
import com.ixverix.fragment.WLSignInPickAddressFragment;
import com.ixverix.fragment.WLSignInStoreInfoDialogFragment;
import com.ixverix.fragment.WLSignInZipCodeFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.ixverix.preference.IxverixPref;
import com.ixverix.utilities.IxverixAppDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static com.ixverix.tnb.OnboardingTest.context;
import static com.ixverix.tnb.OnboardingTest.dialogMessage;
import static com.ixverix.tnb.OnboardingTest.http;
import static com.ixverix.tnb.OnboardingTest.intro;
import static com.ixverix.tnb.OnboardingTest.open;
import static com.ixverix.tnb.OnboardingTest.profile;
import static com.ixverix.tnb.OnboardingTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Store selection: the shopping location from the device or an address search, the
 * store list and what choosing a store sets up, zip entry, store info, changing store from the
 * main screen and the inactive-store check, each against the replacement server.
 */
@Config(shadows = StoreSelectionTest.DeviceGeocoder.class)
public class StoreSelectionTest extends AppTest {

    /**
     * This test's device id, also written as the emulated ANDROID_ID, so the app's calls and the
     * test's own server calls refer to the same device.
     */
    private String device;

    @Before
    public void newDevice() {
        // A fresh random id per test means cart entries and profile fields left by earlier tests
        // on the shared server never match this one.
        device = "stores-" + UUID.randomUUID();
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, device);
        // The shadow's fields are static and outlive each test, so queued addresses and the call
        // count are reset here to keep one test's answers out of the next.
        DeviceGeocoder.answer.clear();
        DeviceGeocoder.asked = 0;
    }

    @Test
    public void firstRunPicksStoreFromListAndLoadsItsCartAndPrices() throws Exception {
        // Entries are posted before the app starts, as an earlier session would leave them: one at
        // store 101 and one at store 102, so the test can see that only the chosen store's entry
        // comes down.
        addToServerCart("50012", "101");
        addToServerCart("50081", "102");
        WLSignUpActivity signUp = guestAtLocationStep();
        signUp.findViewById(R.id.buttonContinue).performClick();
        RecyclerView list = storeList(signUp);
        // storeList has already waited for a non-empty adapter and laid the list out, so the count
        // is final here and rows exist to click.
        assertEquals(3, list.getAdapter().getItemCount());

        clickStore(list, "Belmont Wine Cellar");
        // Choosing a store loads the cart, payment token and prices asynchronously; reaching the
        // notification step marks the point where the assertions below can be made.
        waitFor(() -> top(signUp) instanceof WLSignInAcceptNotificationFragment);

        IxverixAccount account = IxverixAccount.getInstance(signUp);
        assertEquals("101", account.getCurrentFulfiller().getId());
        // Only the prefix is checked, because the token's value comes from the server.
        assertTrue(new IxverixPref(signUp).getPaymentToken().startsWith("sandbox_"));
        List<CartEntry> cart = CartEntryDBUtils.getAllWineCartEntry(signUp);
        assertEquals(1, cart.size());
        assertEquals("50012", cart.get(0).getBottle_id());
        // The local vintage table must hold wine 5001 and not wine 5008, so price data is loaded
        // for the chosen store only.
        assertFalse(VintageDbUtils.getVintagesForWine(signUp, "5001").isEmpty());
        assertTrue(VintageDbUtils.getVintagesForWine(signUp, "5008").isEmpty());
    }

    @Test
    public void deviceLocationSavesZipAndChoosesTheOnlyStoreNearby() throws Exception {
        WLSignUpActivity signUp = guestAtLocationStep();
        // Permission, fix and geocoder answer all have to be in place before the click, because
        // the button reads them when it runs.
        allowLocation();
        deviceAt(42.6526, -73.7562);
        DeviceGeocoder.answer.add(address("75 State Street, Albany, NY 12207, USA", "New York", "12207", 42.6526, -73.7562));

        signUp.findViewById(R.id.buttonLocation).performClick();
        TextView field = signUp.findViewById(R.id.editAddress);
        waitFor(() -> top(signUp) instanceof WLSignInAcceptNotificationFragment);

        assertEquals("75 State Street, Albany, NY 12207, USA", field.getText().toString());
        IxverixAccount account = IxverixAccount.getInstance(signUp);
        // Store 103 is chosen without the list being shown, since the flow goes straight on to the
        // notification step.
        assertEquals("103", account.getCurrentFulfiller().getId());
        assertEquals("12207", account.getSelectedShippingAddress().getZipCodeStr());
        // The geocoder gave the full state name as the admin area, yet the account holds the
        // two-letter code, so the app converts it.
        assertEquals("NY", account.getSelectedShippingAddress().getCodeStateStr());
        assertEquals(1, account.getPreviousAddresses().size());
        // The profile update reaches the server asynchronously, so the server is polled until it
        // shows the new zip.
        waitFor(() -> "12207".equals(profile(device).get("shopping_zipcode").getAsString()));
    }

    @Test
    public void deviceLocationFailuresAreToldAndLeaveTheStep() throws Exception {
        WLSignUpActivity signUp = guestAtLocationStep();
        View locate = signUp.findViewById(R.id.buttonLocation);

        // Without the permission the app asks for it and says where to allow it.
        locate.performClick();
        // The first click has no permission: the app shows a toast and requests fine location, the
        // only permission this asserts.
        assertEquals(signUp.getString(R.string.message_location_permission_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(signUp).getLastRequestedPermission().requestedPermissions[0]);

        // With it but no fix, and with a fix the geocoder can't name, the user is told.
        allowLocation();
        // With permission granted but no fix set yet, the click cannot find the device.
        locate.performClick();
        assertEquals("Unable to get your current location", dialogMessage());
        // The loading dialog, which can't be cancelled, is gone so the step can go on.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d instanceof IxverixAppDialog));
        // The count of dialogs shown so far lets the next wait tell a new dialog apart from the
        // one that already shows the same message.
        int shown = ShadowDialog.getShownDialogs().size();
        // A fix for which no address is queued: the shadow returns an empty list, so the app
        // cannot name the place.
        deviceAt(0.5, -30.5);
        locate.performClick();
        waitFor(() -> ShadowDialog.getShownDialogs().size() > shown && "Unable to get your current location".equals(dialogMessage()));
        // Across the three clicks the geocoder was asked exactly once.
        assertEquals(1, DeviceGeocoder.asked);
        // A failure keeps the user on the location step with no address selected.
        assertTrue(top(signUp) instanceof WLSignInAcceptLocationFragment);
        assertNull(IxverixAccount.getInstance(signUp).getSelectedShippingAddress());
    }

    @Test
    public void savedAddressPickedFromSearchSetsLocationAndStores() throws Exception {
        // The account is given a saved shipping address on the server before the sign-in, so the
        // address search has something to offer.
        WLSignUpActivity signUp = googleSignedIn("{\"shipping_address_attributes\":{\"full_name\":\"Dana Reyes\",\"street\":\"40 Common Street\","
                + "\"city\":\"Belmont\",\"state\":\"MA\",\"zipcode\":\"02478\"}}");
        assertTrue(top(signUp) instanceof WLSignInAcceptLocationFragment);
        TextView field = signUp.findViewById(R.id.editAddress);
        // A lone ACTION_UP at the origin is what opens the address search from the field, as the
        // next assertion shows.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(top(signUp) instanceof WLSignInPickAddressFragment);
        RecyclerView found = addresses(signUp);

        // A search that matches nothing shows the empty view; one that matches lists the address again.
        ViewFlipper flipper = signUp.findViewById(R.id.viewFlipper);
        SearchView search = signUp.findViewById(R.id.sv_main);
        search.setQuery("zzz", false);
        // Child 1 of the flipper is the empty view and child 0 is the list; both waits depend on
        // this order.
        waitFor(() -> flipper.getDisplayedChild() == 1);
        search.setQuery("common st", false);
        waitFor(() -> flipper.getDisplayedChild() == 0 && found.getAdapter().getItemCount() == 1);
        // RecyclerView creates row views only when measured and laid out, so it is laid out again
        // after filtering, before row() reads its children.
        layOut(found);

        row(found, "40 Common Street").performClick();
        waitFor(() -> top(signUp) instanceof WLSignInAcceptLocationFragment);
        field = signUp.findViewById(R.id.editAddress);
        // The picked address is written into the field as street, city, state and zip joined by ",
        // ".
        assertEquals("40 Common Street, Belmont, MA, 02478", field.getText().toString());
        IxverixAccount account = IxverixAccount.getInstance(signUp);
        assertEquals("02478", account.getSelectedShippingAddress().getZipCodeStr());
        waitFor(() -> "02478".equals(profile(device).get("shopping_zipcode").getAsString()));

        signUp.findViewById(R.id.buttonContinue).performClick();
        RecyclerView stores = storeList(signUp);
        // Two stores come back for 02478, and each row says whether it delivers to that address.
        assertEquals(2, stores.getAdapter().getItemCount());
        // 02478 is one of Belmont's delivery zips and lies outside Harbor's delivery radius.
        assertEquals("Delivers to your address", text(storeRow(stores, "Belmont Wine Cellar"), R.id.textDeliverToYourAddress));
        assertEquals("Delivery unavailable to address", text(storeRow(stores, "Harbor Street Wines"), R.id.textDeliverToYourAddress));
    }

    // Emptying the search lists every saved and used address again, and the list is told of each.
    @Test
    public void emptiedAddressSearchTellsTheListOfEveryAddress() throws Exception {
        WLSignUpActivity signUp = googleSignedIn("{\"shipping_address_attributes\":{\"full_name\":\"Dana Reyes\",\"street\":\"40 Common Street\","
                + "\"city\":\"Belmont\",\"state\":\"MA\",\"zipcode\":\"02478\"}}");
        // A used address is added locally beside the saved one, so the unfiltered list holds two
        // entries.
        IxverixAccount.getInstance(signUp).addPreviousAddress(
                new AppAddress(null, "12 Pleasant Street, Belmont, MA", "12 Pleasant Street", "Belmont, MA"));
        signUp.findViewById(R.id.editAddress).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        RecyclerView found = addresses(signUp);
        SearchView search = signUp.findViewById(R.id.sv_main);
        search.setQuery("common", false);
        // Only the saved address matches this query, which leaves one row.
        waitFor(() -> found.getAdapter().getItemCount() == 1);

        // A one-element array lets the anonymous observer add to the count.
        int[] inserted = {0};
        // The observer is registered after filtering, so it counts only the insertions caused by
        // clearing the query.
        found.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] += itemCount;
            }
        });
        // No wait follows the empty query, so the list must be refilled at once; two rows
        // inserted, whether as one range of two or two ranges of one, sum to 2.
        search.setQuery("", false);
        assertEquals(2, found.getAdapter().getItemCount());
        assertEquals(2, inserted[0]);
    }

    @Test
    public void zipEntrySavesTheShoppingZip() throws Exception {
        WLSignUpActivity signUp = guestAtLocationStep();
        // commitNow adds the zip fragment right away, so the views looked up next already exist.
        signUp.getSupportFragmentManager().beginTransaction()
                .replace(R.id.signupContainer, new WLSignInZipCodeFragment()).commitNow();
        TextView zip = signUp.findViewById(R.id.editZipCode);
        View next = signUp.findViewById(R.id.buttonContinueZipCode);

        // A zip the server can't use is refused and the button comes back.
        zip.setText("123");
        next.performClick();
        // The button is disabled while the server checks the zip; once it is enabled again the
        // answer has arrived and its error dialog can be read.
        waitFor(next::isEnabled);
        assertEquals("Zip code is invalid", dialogMessage());

        zip.setText("02478");
        next.performClick();
        // Both the server profile and the local user are updated asynchronously, so each is polled
        // on its own.
        waitFor(() -> "02478".equals(profile(device).get("shopping_zipcode").getAsString()));
        waitFor(() -> "02478".equals(IxverixAccount.getInstance(signUp).getCurrentUser().getShopping_zipcode()));
        // Saving the zip leaves the user on the zip screen.
        assertTrue(top(signUp) instanceof WLSignInZipCodeFragment);
    }

    @Test
    public void storeInfoShowsTheStoreWithDirectionsAndCall() throws Exception {
        WLSignUpActivity signUp = guestAtLocationStep();
        signUp.findViewById(R.id.buttonContinue).performClick();
        // The row's info icon opens the store info dialog under the tag "StoreInfo"; idle runs the
        // pending fragment transaction so the lookup below finds it.
        storeRow(storeList(signUp), "Belmont Wine Cellar").findViewById(R.id.imageI).performClick();
        idle();
        WLSignInStoreInfoDialogFragment info = (WLSignInStoreInfoDialogFragment)
                signUp.getSupportFragmentManager().findFragmentByTag("StoreInfo");
        View screen = info.getView();
        assertEquals("Belmont Wine Cellar", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Neighborhood wines since 1987", ((Toolbar) screen.findViewById(R.id.toolbar)).getSubtitle().toString());
        assertEquals("58 Leonard Street", text(screen, R.id.textStreet));
        assertEquals("Belmont, MA 02478", text(screen, R.id.textCityStateZipCode));
        assertEquals("(617) 555-0148", text(screen, R.id.textPhone));
        // The map fragment is looked up through the activity's fragment manager by its view id.
        SupportMapFragment map = (SupportMapFragment) signUp.getSupportFragmentManager().findFragmentById(R.id.map);
        List<Marker> markers = new ArrayList<>();
        // The map callback is posted to the main looper; the idle below runs it before the markers
        // are read.
        map.getMapAsync(googleMap -> markers.addAll(googleMap.getMarkers()));
        idle();
        assertEquals("Belmont Wine Cellar", markers.get(0).getTitle());

        screen.findViewById(R.id.buttonMaps).performClick();
        Intent directions = shadowOf(signUp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The directions intent is a geo URI: latitude and longitude to six decimal places, then
        // the store name in parentheses.
        assertEquals("geo:?q=42.395900,-71.178700(Belmont Wine Cellar)", directions.getData().toString());

        // Without a dialer on the device Call does nothing; with one it dials the store.
        screen.findViewById(R.id.buttonPhone).performClick();
        // With nothing able to handle a dial intent, Call starts no activity.
        assertNull(shadowOf(signUp).getNextStartedActivity());
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "(617) 555-0148", null));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "Dialer";
        // A ResolveInfo registered for this exact dial intent makes the package manager find a
        // handler, so the second tap can start it.
        shadowOf(signUp.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        screen.findViewById(R.id.buttonPhone).performClick();
        Intent dialed = shadowOf(signUp).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dialed.getAction());
        // The data string holds the number in encoded form, so it is decoded before the
        // comparison.
        assertEquals("tel:(617) 555-0148", Uri.decode(dialed.getData().toString()));
    }

    @Test
    public void changeStoreFromDrawerAndToolbar() throws Exception {
        WLMainActivity main = mainAfterDeviceLocation();
        assertEquals("103", IxverixAccount.getInstance(main).getCurrentFulfiller().getId());

        // The drawer's store info shows the current store.
        OnboardingTest.drawerItem(main, R.id.nav_store_info);
        WLSignInStoreInfoDialogFragment info = (WLSignInStoreInfoDialogFragment) main.getSupportFragmentManager().findFragmentByTag("StoreInfo");
        assertEquals("Hudson Valley Spirits", ((Toolbar) info.getView().findViewById(R.id.toolbar)).getTitle().toString());
        // The info dialog is dismissed and the looper run, so it is gone before the drawer is used
        // again.
        info.dismiss();
        idle();

        // Drawer: the list is shown even with the one store nearby, and the choice comes back.
        OnboardingTest.drawerItem(main, R.id.navChangeStore);
        ShadowActivity.IntentForResult change = shadowOf(main).getNextStartedActivityForResult();
        // Change Store from the drawer starts the sign-up screen for a result, with extra "to"
        // naming the store list.
        assertEquals(WLSignUpActivity.TO_STORE_LIST, change.intent.getStringExtra("to"));
        WLSignUpActivity signUp = open(WLSignUpActivity.class, change.intent);
        RecyclerView stores = storeList(signUp);
        // The list shows one store, and it is shown even though no choice is left to make.
        assertEquals(1, stores.getAdapter().getItemCount());
        clickStore(stores, "Hudson Valley Spirits");
        waitFor(signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        // Robolectric does not pass the result between the two activities by itself, so the
        // sign-up screen's result is handed to main explicitly.
        shadowOf(main).receiveResult(change.intent, Activity.RESULT_OK, shadowOf(signUp).getResultIntent());
        assertEquals(main.getString(R.string.snackbar_selected_store, "Hudson Valley Spirits"), snackbar(main));

        // Toolbar: the address search, where the address used before is offered; its one store is
        // chosen directly.
        main.findViewById(R.id.changeStoreButton).performClick();
        change = shadowOf(main).getNextStartedActivityForResult();
        // The toolbar button opens the same screen with "to" naming address collection instead.
        assertEquals(WLSignUpActivity.TO_ADDRESS_COLLECTION, change.intent.getStringExtra("to"));
        WLSignUpActivity search = open(WLSignUpActivity.class, change.intent);
        assertTrue(top(search) instanceof WLSignInPickAddressFragment);
        RecyclerView found = addresses(search);
        // The Albany address from the onboarding location step is offered as a previous address.
        row(found, "75 State Street").performClick();
        waitFor(search::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The result names the chosen store in the "fulfiller" extra.
        assertEquals("Hudson Valley Spirits", shadowOf(search).getResultIntent().getStringExtra("fulfiller"));
    }

    @Test
    public void deepLinkToAnotherStoreAsksFirst() throws Exception {
        WLSignUpActivity signUp = guestAtLocationStep();
        // The controller is kept, not just the activity, because the later links have to be
        // delivered through its newIntent.
        ActivityController<WLMainActivity> running = Robolectric.buildActivity(WLMainActivity.class,
                onboardedMainIntent(signUp, "Belmont Wine Cellar")).setup().visible();
        WLMainActivity main = running.get();
        // Twenty idles with 25 ms sleeps give about half a second for background work started by
        // the main screen to post back and be run; no condition exists to poll here.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(25);
        }
        // The app is running (singleTask), so a link reaches it as a new intent.
        Intent link = new Intent(main, WLMainActivity.class).putExtra("ll_deep_link_url", "ixverix://storefront?fulfiller_id=102");
        String question = main.getString(R.string.message_open_store, "Harbor Street Wines");

        // No keeps the store.
        running.newIntent(link);
        waitFor(() -> question.equals(dialogMessage()));
        button(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Answering No leaves store 101 in place.
        assertEquals("101", IxverixAccount.getInstance(main).getCurrentFulfiller().getId());

        // The next link asks again, and Yes changes the store.
        running.newIntent(link);
        waitFor(() -> question.equals(dialogMessage()));
        button(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Answering Yes to the second link's question makes store 102 current.
        assertEquals("102", IxverixAccount.getInstance(main).getCurrentFulfiller().getId());
    }

    @Test
    public void bagChangeStoreDialogSearchesStoresByZip() throws Exception {
        WLMainActivity main = mainAfterDeviceLocation();
        // The bag opens this dialog from its unavailable-items alert (Change), with this listener role.
        WLBagChangeStoreDialogFragment dialog = WLBagChangeStoreDialogFragment.newInstance();
        List<Fulfiller> chosen = new ArrayList<>();
        // Each store the dialog reports is appended, so chosen.get(0) is the first choice.
        dialog.setListener(chosen::add);
        dialog.show(main.getSupportFragmentManager(), "ChangeStore");
        idle();
        View screen = dialog.getView();
        SearchView search = screen.findViewById(R.id.searchView);
        RecyclerView stores = screen.findViewById(R.id.listStore);

        // It starts with the user's shopping zip and its stores.
        assertEquals("12207", search.getQuery().toString());
        waitFor(() -> stores.getAdapter().getItemCount() == 1);
        assertEquals(main.getString(R.string.change_store_message_available_stores), text(screen, R.id.textAvailableStores));

        // Four digits don't search yet; the fifth does.
        search.setQuery("0211", false);
        // A fixed wait is used instead of waitFor because the test checks that something does not
        // happen: after about half a second the list still holds one store.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(25);
        }
        assertEquals(1, stores.getAdapter().getItemCount());
        search.setQuery("02110", false);
        // The five-digit zip starts a search that returns two stores.
        waitFor(() -> stores.getAdapter().getItemCount() == 2);
        // The adapter changed, so the list is laid out again before a row is clicked.
        layOut(stores);
        clickStore(stores, "Harbor Street Wines");
        assertEquals("102", chosen.get(0).getId());
    }

    @Test
    public void storeOutsideTheUsersAreaAsksToSelectAStore() throws Exception {
        // The account's profile zip is 02478, while the device location below picks Albany's store
        // 103, so the two do not match.
        WLSignUpActivity signUp = googleSignedIn("{\"zipcode\":\"02478\"}");
        WLMainActivity main = mainAfterDeviceLocation(signUp);
        assertEquals("103", IxverixAccount.getInstance(main).getCurrentFulfiller().getId());

        waitFor(() -> main.getString(R.string.title_select_a_store).equals(OnboardingTest.dialogTitle()));
        // The positive button of the select-a-store dialog leads to the store list.
        button(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult change = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WLSignUpActivity.TO_STORE_LIST, change.intent.getStringExtra("to"));
    }

    // ---- helpers ---------------------------------------------------------------------------------------------

    /** A first-run guest, from the launcher through the intro's guest link to the location step. */
    static WLSignUpActivity guestAtLocationStep() throws Exception {
        WLIntroActivity intro = intro();
        TextView signIn = intro.findViewById(R.id.textSignIn);
        Spanned text = (Spanned) signIn.getText();
        // Span index 1 of the sign-in text is the guest link; a change in the order of the text's
        // clickable spans would make this tap the wrong one.
        text.getSpans(0, text.length(), ClickableSpan.class)[1].onClick(signIn);
        // The intro finishes once it hands over to sign-up, so its started intent can then be
        // read.
        waitFor(intro::isFinishing);
        WLSignUpActivity signUp = open(WLSignUpActivity.class, shadowOf(intro).getNextStartedActivity());
        assertTrue(top(signUp) instanceof WLSignInAcceptLocationFragment);
        return signUp;
    }

    /**
     * The rest of a first run from the location step: Continue, the store list, the store, then
     * allowing notifications, which opens the main screen.
     */
    static WLMainActivity finishOnboarding(WLSignUpActivity signUp, String store) throws Exception {
        // Opens the main screen from the intent that the first run leads to.
        return open(WLMainActivity.class, onboardedMainIntent(signUp, store));
    }

    /** The same first run, giving the intent that opens the main screen. */
    static Intent onboardedMainIntent(WLSignUpActivity signUp, String store) throws Exception {
        signUp.findViewById(R.id.buttonContinue).performClick();
        clickStore(storeList(signUp), store);
        waitFor(() -> top(signUp) instanceof WLSignInAcceptNotificationFragment);
        signUp.findViewById(R.id.buttonSendNotification).performClick();
        // Accepting notifications must mark them allowed in the account before the main screen is
        // started.
        assertTrue(IxverixAccount.getInstance(signUp).isNotificationAllowed());
        return started(signUp, WLMainActivity.class);
    }

    /** The next activity started (skipping others) of the given kind. */
    static Intent started(Activity from, Class<? extends Activity> type) {
        // Drains the shadow's queue of started intents, discarding those of other kinds or with no
        // component; they are consumed, so later calls cannot see them, and an empty queue ends in
        // an AssertionError.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    /** A guest's first run with the device's location (Albany, one store nearby) up to the main screen. */
    private WLMainActivity mainAfterDeviceLocation() throws Exception {
        return mainAfterDeviceLocation(guestAtLocationStep());
    }

    /**
     * Takes the sign-up screen so a Google-signed-in one can be passed; it repeats the Albany
     * location setup, then accepts notifications.
     */
    private WLMainActivity mainAfterDeviceLocation(WLSignUpActivity signUp) throws Exception {
        allowLocation();
        deviceAt(42.6526, -73.7562);
        DeviceGeocoder.answer.add(address("75 State Street, Albany, NY 12207, USA", "New York", "12207", 42.6526, -73.7562));
        signUp.findViewById(R.id.buttonLocation).performClick();
        waitFor(() -> top(signUp) instanceof WLSignInAcceptNotificationFragment);
        signUp.findViewById(R.id.buttonSendNotification).performClick();
        return open(WLMainActivity.class, started(signUp, WLMainActivity.class));
    }

    /** An account (made on another device) with these profile fields; gives its email. */
    private static String accountWith(String userFields) throws Exception {
        // The account is registered and edited under another device id, so this test's device id
        // is never used to make it.
        String elsewhere = "elsewhere-" + UUID.randomUUID();
        String email = "stores-" + UUID.randomUUID() + "@example.com";
        String id = OnboardingTest.register(elsewhere, email, "secret12");
        // userFields must be JSON object text; it is placed under "user" next to the other
        // device's id.
        http("PUT", "users/" + id + ".json", "{\"device_id\":\"" + elsewhere + "\",\"user\":" + userFields + "}");
        return email;
    }

    /** The sign-up screen that a Google sign-in of an account with these profile fields opens. */
    private static WLSignUpActivity googleSignedIn(String userFields) throws Exception {
        String email = accountWith(userFields);
        WLIntroActivity intro = intro();
        OnboardingTest.googleSignIn(intro, email);
        return open(WLSignUpActivity.class, shadowOf(intro).getNextStartedActivity());
    }

    /** The address search's list once it shows what the account offers. */
    private static RecyclerView addresses(Activity activity) throws Exception {
        // The list may not exist or have an adapter yet, so all three conditions are polled until
        // the account's entries are shown.
        waitFor(() -> {
            RecyclerView list = activity.findViewById(R.id.listStore);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        RecyclerView list = activity.findViewById(R.id.listStore);
        // Laid out so its rows exist as child views for row().
        layOut(list);
        return list;
    }

    private static View row(RecyclerView list, String street) {
        // Only child views are searched, and RecyclerView creates children only for rows that fit
        // the 1080 by 4000 layout.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (street.equals(text(row, R.id.textStreet))) {
                return row;
            }
        }
        throw new AssertionError("no address row " + street);
    }

    private static void layOut(View view) {
        // A fixed 1080 by 4000 box, measured exactly, gives the list a size without a window.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    private static Button button(int which) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be a platform or a support AlertDialog; both expose their buttons
        // with the same DialogInterface constants.
        return dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
    }

    /** The text of the Snackbar showing on the activity. */
    private static String snackbar(Activity activity) {
        // Runs the looper so a Snackbar posted just before is showing; gives null when no Snackbar
        // text view is found.
        idle();
        View text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    /** The store list once the server's answer is shown. */
    static RecyclerView storeList(Activity activity) throws Exception {
        waitFor(() -> {
            // Polls until the store list exists and its adapter holds at least one store from the
            // server.
            RecyclerView list = activity.findViewById(R.id.listPreferredStore);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        RecyclerView list = activity.findViewById(R.id.listPreferredStore);
        layOut(list);
        return list;
    }

    static View storeRow(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The title must match the store name exactly.
            if (name.equals(((TextView) row.findViewById(R.id.textStoreTitle)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no store row " + name);
    }

    static void clickStore(RecyclerView list, String name) {
        storeRow(list, name).performClick();
    }

    private static void allowLocation() {
        // Grants both fine and coarse location to the application, so permission checks from any
        // of its activities pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The device's last GPS fix. */
    private static void deviceAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current time, so it is a recent last-known location.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // The shadow makes this the GPS provider's last-known fix.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private static Address address(String line, String state, String zip, double latitude, double longitude) {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, line);
        a.setAdminArea(state);
        a.setPostalCode(zip);
        a.setCountryCode("US");
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        return a;
    }

    /** A bottle put in this device's bag at a store earlier (as another session of the app would have). */
    private void addToServerCart(String bottleId, String storeId) throws Exception {
        // A form body whose bracketed field names are percent-encoded (%5B, %5D), with quantity 1
        // and the device id in the query.
        http("POST", "cart_entries?device_id=" + device, "cart_entry%5Bbottle_id%5D=" + bottleId
                + "&cart_entry%5Bquantity%5D=1&cart_entry%5Bfulfiller_id%5D=" + storeId);
    }

    /**
     * The device's geocoder: it names the places a test gives it, as the platform's geocoding
     * service would name the device's position.
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Addresses queued by a test; each lookup returns a copy of them, whatever the
         * coordinates.
         */
        static final List<Address> answer = new ArrayList<>();
        /**
         * Read by the test after the app's lookups, to count how often the geocoder was asked.
         */
        static volatile int asked;

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, so the app goes on to ask it.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // maxResults is ignored; every queued address is returned, and an empty list when
            // nothing is queued.
            asked++;
            return new ArrayList<>(answer);
        }
    }
}
