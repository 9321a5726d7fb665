/*
 * Robolectric tests that drive the bag screen of a started WLMainActivity through its views and
 * check both what it shows and what the server then holds. Each test creates a shopper, puts
 * entries in the server-side bag with inBag, and opens the bag with openBag, which keeps the
 * activity in the field main for later lookups. Helpers find rows by position or title, pick
 * spinner labels, confirm alerts and read the topmost alert's message. The waits pair a view
 * condition with !bagBusy() so assertions run after the bag has finished repricing. quantities()
 * reads the server's bag back, so removals and quantity changes are checked where they are stored.
 */
package com.ixverix.tnb;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.fragment.WLBagFragment;
import com.ixverix.fragment.WLBagGiftMessageFragment;
import com.ixverix.fragment.WLBagPickupLocationInfoDialogFragment;
import com.ixverix.fragment.WLBagPickupLocationsDialogFragment;
import com.ixverix.fragment.WLBagSelectWindowFragment;
import com.ixverix.fragment.WLDiscoverFragment;
import com.ixverix.fragment.WLPdpFragment;
import com.ixverix.preference.IxverixPref;
import com.ixverix.utilities.IxverixAppDialog;
import com.roughike.bottombar.BottomBar;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static com.ixverix.tnb.DiscoverTest.texts;
import static com.ixverix.tnb.DiscoverTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The bag: a guest of store 101 opens the bag tab, and the bag lists their entries,
 * asks the replacement server to price the order, and takes a delivery method, a promo code and a
 * gift message.
 */
public class BagTest extends ShopperTest {

    /**
     * The activity the current test started, set by openBag or startMain; windowPage, checkedPage
     * and the top(main) lookups read it, so they only work after one of those has run.
     */
    private WLMainActivity main;

    @Test
    public void bagListsThisStoresEntriesChangesQuantityRemovesAndLeadsToDiscover() throws Exception {
        // Entries of store 102 go in too, but the bag of store 101 lists two rows and quantities()
        // counts only store 101, so the 102 entry never shows here.
        newShopper();
        inBag("50031", 1, "101");
        inBag("50051", 2, "101");
        inBag("50081", 1, "102");
        View bag = openBag(2);
        RecyclerView items = list(bag, R.id.listItem);
        assertEquals("Maison Clairet Cotes du Rhone", text(row(items, 0), R.id.textTitle));
        // Row 1 holds two of 50051, so its line price is 2 x $16.99 = $33.98; picking 3 below
        // gives 3 x $16.99 = $50.97.
        assertEquals("$33.98", text(row(items, 1), R.id.textPrice));

        choose(row(items, 1), "3");
        waitFor(() -> "$50.97".equals(text(row(items, 1), R.id.textPrice)) && !bagBusy());
        // The server now holds quantity 1 for 50031 and 3 for 50051, in that order, read back as
        // "1,3".
        assertEquals("1,3", quantities());

        // The spinner's Remove option goes through remove(), which climbs to the row and confirms
        // the alert before waiting for a new adapter.
        remove(bag, row(items, 0).findViewById(R.id.spinnerQuantityBag));
        assertEquals("3", quantities());
        // The list is looked up again because remove() waits for the bag to install a new adapter,
        // so the earlier row views belong to the old one.
        remove(bag, row(list(bag, R.id.listItem), 0).findViewById(R.id.spinnerQuantityBag));
        assertEquals(View.VISIBLE, bag.findViewById(R.id.containerBagEmpty).getVisibility());
        assertEquals("", quantities());

        bag.findViewById(R.id.buttonDiscover).performClick();
        waitFor(() -> top(main) instanceof WLDiscoverFragment);
    }

    @Test
    public void serverQuoteShowsMethodsAmountsAndTotal() throws Exception {
        newShopper();
        inBag("50031", 1, "101");
        inBag("50051", 2, "101");
        View bag = openBag(2);
        // Waits until the server's quote has filled in the three methods, with Ship It as the
        // first row, before all texts are read.
        waitFor(() -> list(bag, R.id.listDeliveryMethod).getAdapter().getItemCount() == 3
                && texts(row(list(bag, R.id.listDeliveryMethod), 0)).contains("Ship It"));
        List<String> shown = texts(bag);
        // The subtotal is $14.99 + $33.98 = $48.97, and with $3.06 tax the total is $52.03, which
        // the checkout button repeats.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Ship It", "Ships to your address", "$14.99",
                "Local Delivery", "From Belmont Wine Cellar", "Pickup", "58 Leonard Street, Belmont", "FREE",
                "Subtotal", "$48.97", "Tax", "$3.06", "$52.03", "Continue to checkout ($52.03)")));
    }

    @Test
    public void localDeliveryTakesAddressAndWindowThenShipItAndPickupReplaceIt() throws Exception {
        newShopper();
        // Local Delivery and Ship It need an address, so one is saved first; checkedPage then
        // expects it checked as the first row of the address list.
        saveAddressOnServer();
        inBag("50031", 1, "101");
        inBag("50051", 2, "101");
        View bag = openBag(2);
        WLBagSelectWindowFragment page = checkedPage(bag, "Local Delivery");
        assertEquals("Local delivery", ((Toolbar) page.getView().findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(page.getView().findViewById(R.id.buttonSaveWindow).isEnabled());
        RecyclerView windows = list(page.getView(), R.id.listWindow);
        // The server offers six delivery windows; row 1, the second window, is the one picked and
        // later expected to still be picked.
        assertEquals(6, windows.getAdapter().getItemCount());
        row(windows, 1).performClick();
        assertEquals(View.VISIBLE, row(windows, 1).findViewById(R.id.checkBoxSelected).getVisibility());
        page.getView().findViewById(R.id.buttonSaveWindow).performClick();
        // Once saved, the bag shows a "Delivery" line with a $5.99 fee in the repriced order.
        waitFor(() -> texts(bag).contains("Delivery") && !bagBusy());
        assertTrue(checked(bag, "Local Delivery"));
        assertTrue(texts(bag).toString(), texts(bag).containsAll(Arrays.asList("Delivery", "$5.99")));
        // Opened again, the page keeps the window chosen.
        WLBagSelectWindowFragment again = checkedPage(bag, "Local Delivery");
        assertEquals(View.VISIBLE, row(list(again.getView(), R.id.listWindow), 1).findViewById(R.id.checkBoxSelected).getVisibility());
        again.getView().findViewById(R.id.buttonSaveWindow).performClick();
        // Saving the unchanged page closes it; the test waits for the fragment to be detached and
        // the bag idle before the next tap.
        waitFor(() -> !again.isAdded() && !bagBusy());

        tapMethod(bag, "Ship It");
        WLBagSelectWindowFragment shipTo = windowPage();
        // The address chosen for delivery stays chosen.
        assertTrue(((CheckBox) row(list(shipTo.getView(), R.id.listAddress), 0).findViewById(R.id.checkBoxSelected)).isChecked());
        // Ship It reuses the same page but hides the window section, so only the address is
        // chosen.
        assertEquals(View.GONE, shipTo.getView().findViewById(R.id.layoutWindow).getVisibility());
        shipTo.getView().findViewById(R.id.buttonSaveWindow).performClick();
        waitFor(() -> texts(bag).contains("Shipping") && !bagBusy());
        assertTrue(checked(bag, "Ship It"));
        assertFalse(checked(bag, "Local Delivery"));

        tapMethod(bag, "Pickup");
        // Pickup for store 101 needs no location page, and the total returns to the $52.03 quoted
        // before any delivery fee.
        waitFor(() -> texts(bag).contains("Continue to checkout ($52.03)") && !bagBusy());
        assertTrue(checked(bag, "Pickup"));
    }

    @Test
    public void pickupWhereTheStoreNeedsALocationListsLocationsByZipWithTheirInfo() throws Exception {
        newShopper();
        // Switches the shopper to store 102 so that pickup needs a chosen location.
        storeIs("102", "02110");
        inBag("50031", 1, "102");
        View bag = openBag(1);
        // This store doesn't ship: the server allows delivery and pickup only.
        assertEquals(2, list(bag, R.id.listDeliveryMethod).getAdapter().getItemCount());
        tapMethod(bag, "Pickup");
        // Tapping Pickup here opens the location picker as a dialog fragment of the activity
        // instead of choosing the method at once.
        WLBagPickupLocationsDialogFragment picker = find(main.getSupportFragmentManager(), WLBagPickupLocationsDialogFragment.class);
        RecyclerView places = list(picker.getView(), R.id.listStore);
        // The first search uses the shopper's own zip, hence the "near you" text; a typed zip
        // replaces it with "near 02138".
        waitFor(() -> places.getAdapter().getItemCount() > 0 && !bagBusy());
        assertEquals("Showing pickup locations near you.", text(picker.getView(), R.id.pickupSearchInfo));
        assertEquals("Seaport Pickup Point", text(row(places, 0), R.id.textStoreName));

        ((SearchView) picker.getView().findViewById(R.id.searchView)).setQuery("02138", false);
        waitFor(() -> "Cambridge Market Pickup".equals(text(row(places, 0), R.id.textStoreName)));
        assertEquals("Showing pickup locations near 02138", text(picker.getView(), R.id.pickupSearchInfo));
        // The info icon opens a second dialog from the picker's own fragment manager, which is why
        // it is looked up there and not in the activity's.
        row(places, 0).findViewById(R.id.imageI).performClick();
        waitFor(() -> true);
        WLBagPickupLocationInfoDialogFragment info = find(picker.getFragmentManager(), WLBagPickupLocationInfoDialogFragment.class);
        assertEquals("Cambridge Market Pickup", text(info.getView(), R.id.textStoreTitle));
        assertEquals("14 Brattle Street", text(info.getView(), R.id.textStoreAddress));
        info.dismiss();

        // Tapping a location row chooses it, closes the picker and checks Pickup; the order then
        // totals $15.93.
        row(places, 0).performClick();
        waitFor(() -> checked(bag, "Pickup") && !bagBusy());
        assertFalse(picker.isAdded());
        assertTrue(texts(bag).toString(), texts(bag).contains("Continue to checkout ($15.93)"));
    }

    @Test
    public void promoCodeFromTheDialogTakesItsDiscount() throws Exception {
        newShopper();
        inBag("50031", 1, "101");
        inBag("50051", 2, "101");
        View bag = openBag(2);
        // promoDialog returns the dialog still open; success is seen when the dialog closes and
        // the bag is idle again.
        AlertDialog dialog = promoDialog(bag, "WELCOME10");
        waitFor(() -> !dialog.isShowing() && !bagBusy());
        assertEquals("WELCOME10", text(bag, R.id.textPromoCodeCaption));
        // The caption turns from the placeholder into the applied code, and the discount line
        // shows the amount the server allowed.
        assertEquals("-$4.89", text(bag, R.id.textPromoDiscount));
        assertTrue(texts(bag).toString(), texts(bag).containsAll(Arrays.asList("Discount", "Continue to checkout ($46.84)")));
    }

    @Test
    public void giftSwitchOpensTheMessagePageWhichCountsAndNeedsAMessage() throws Exception {
        newShopper();
        inBag("50031", 1, "101");
        View bag = openBag(1);
        // The message row stays hidden until the gift switch is on.
        assertEquals(View.GONE, bag.findViewById(R.id.layoutGiftMessage).getVisibility());
        bag.findViewById(R.id.switchGift).performClick();
        assertEquals(View.VISIBLE, bag.findViewById(R.id.layoutGiftMessage).getVisibility());
        bag.findViewById(R.id.layoutGiftMessage).performClick();
        waitFor(() -> top(main) instanceof WLBagGiftMessageFragment && top(main).getView() != null);
        View page = top(main).getView();
        assertEquals("250 characters left", text(page, R.id.textRemainingCharacter));
        // Tapping continue with no message shows an alert and stays on the page.
        page.findViewById(R.id.checkoutButton).performClick();
        assertEquals("Please enter a recipient name and gift message to continue", alertMessage());

        String message = "Happy birthday, Sam! Love, Robin";
        ((EditText) page.findViewById(R.id.editGiftMessage)).setText(message);
        // The count drops by one per character: the 32-character message leaves 250 - 32 = 218
        // characters.
        assertEquals((250 - message.length()) + " characters left", text(page, R.id.textRemainingCharacter));
        page.findViewById(R.id.checkoutButton).performClick();
        // The bag shows the message once it has had the order checked again.
        waitFor(() -> top(main) instanceof WLBagFragment && top(main).getView() != null
                && message.equals(text(top(main).getView(), R.id.textGiftMessage)));
        // Back on the bag, the switch is still on and the row shows the saved message.
        assertTrue(((Switch) top(main).getView().findViewById(R.id.switchGift)).isChecked());
    }

    @Test
    public void linkedPromoCodeIsAppliedWhenTheBagOpens() throws Exception {
        newShopper();
        inBag("50051", 2, "101");
        main = startMain();
        // A deep link with a promo_code parameter is delivered as a new intent; the bag it opens
        // applies SAVE5 without the dialog.
        main.onNewIntent(new Intent(main, WLMainActivity.class).putExtra("ll_deep_link_url", "ixverix://cart?promo_code=SAVE5"));
        waitFor(() -> top(main) instanceof WLBagFragment && top(main).getView() != null);
        View bag = top(main).getView();
        waitFor(() -> texts(bag).contains("Discount") && !bagBusy());
        assertEquals("SAVE5", text(bag, R.id.textPromoCodeCaption));
        // Two of 50051 make a $33.98 subtotal, over SAVE5's $30.00 minimum, so the full $5.00
        // comes off.
        assertEquals("-$5.00", text(bag, R.id.textPromoDiscount));
    }

    @Test
    public void rejectedPromoCodeShowsItsErrorAndIsCleared() throws Exception {
        newShopper();
        inBag("50031", 1, "101");
        View bag = openBag(1);
        AlertDialog dialog = promoDialog(bag, "SAVE5");
        EditText field = (EditText) dialog.findViewById(R.id.editPromoCode);
        // With one 50051 gone and only 50031 at $14.99 in the bag, SAVE5's $30.00 minimum fails
        // and the server's reason lands on the field as its error.
        waitFor(() -> field.getError() != null && !bagBusy());
        assertEquals("Promo code SAVE5 needs a subtotal of $30.00", field.getError().toString());
        // After a refusal the field is emptied and the dialog stays open; nothing is stored in
        // IxverixPref and no Discount line appears.
        assertEquals("", field.getText().toString());
        assertTrue(dialog.isShowing());
        assertEquals("Promo code", text(bag, R.id.textPromoCodeCaption));
        assertNull(new IxverixPref(context).getPromoCode());
        assertFalse(texts(bag).contains("Discount"));
    }

    @Test
    @Config(shadows = GivenGeocoder.class) // the address form that opens for a first address looks up the zip
    public void checkoutWithoutMethodShowsOverlayAndShipItNeedsAnAddress() throws Exception {
        newShopper();
        inBag("50031", 1, "101");
        View bag = openBag(1);
        // Checkout with no method chosen shows an overlay instead of leaving the bag; tapping the
        // overlay hides it again.
        bag.findViewById(R.id.checkoutButton).performClick();
        assertEquals(View.VISIBLE, bag.findViewById(R.id.overlaySelectDelivery).getVisibility());
        bag.findViewById(R.id.overlaySelectDelivery).performClick();
        assertEquals(View.GONE, bag.findViewById(R.id.overlaySelectDelivery).getVisibility());

        tapMethod(bag, "Ship It");
        // With no saved address, saving the Ship It page is refused with an alert.
        windowPage().getView().findViewById(R.id.buttonSaveWindow).performClick();
        assertEquals("Please select an address to continue", alertMessage());
    }

    @Test
    public void deliveryRefusedOnceTheOrderFallsUnderTheStoresMinimum() throws Exception {
        newShopper();
        saveAddressOnServer();
        inBag("50031", 1, "101");
        inBag("50051", 2, "101");
        View bag = openBag(2);
        // Chooses Local Delivery with the saved address and the default window, at a $48.97
        // subtotal.
        checkedPage(bag, "Local Delivery").getView().findViewById(R.id.buttonSaveWindow).performClick();
        waitFor(() -> checked(bag, "Local Delivery") && !bagBusy());

        // Without the second entry the order is under the store's delivery minimum.
        choose(row(list(bag, R.id.listItem), 1), "Remove from cart");
        // Confirms the removal; $14.99 is left, below the store's $25.00 delivery minimum, so the
        // server refuses delivery.
        button(DialogInterface.BUTTON_POSITIVE);
        // The alert comes after a server round trip, so the test waits for its text before
        // comparing the whole message, then expects Local Delivery unchecked.
        waitFor(() -> alertMessage() != null && alertMessage().startsWith("Delivery is not available"));
        assertEquals("Delivery is not available for this order. Delivery needs a subtotal of $25.00", alertMessage());
        assertFalse(checked(bag, "Local Delivery"));
    }

    @Test
    public void entryTheStoreCannotSellIsFlaggedUnderTheServersBannerAndRemoved() throws Exception {
        newShopper();
        inBag("50031", 1, "101");
        // 50081 is put in store 101's bag here, and the server marks it as one the store cannot
        // sell.
        inBag("50081", 1, "101");
        View bag = openBag(2);
        waitFor(() -> bag.findViewById(R.id.containerIneligibleShipping).getVisibility() == View.VISIBLE);
        assertEquals("Some items are not available at Belmont Wine Cellar", text(bag, R.id.textIneligibleShipping));
        assertEquals("Remove them or lower the quantity", text(bag, R.id.labelRemoveOrSelectType));
        View unavailable = row(list(bag, R.id.listItem), 1);
        assertEquals("Sold out at Belmont Wine Cellar", text(unavailable, R.id.textAvailable));
        // Only the flagged row gets the remove icon; the sellable row 0 keeps it hidden.
        assertEquals(View.GONE, row(list(bag, R.id.listItem), 0).findViewById(R.id.imageItemRemove).getVisibility());

        remove(bag, unavailable.findViewById(R.id.imageItemRemove));
        assertEquals("1", quantities());
        assertEquals(1, list(bag, R.id.listItem).getAdapter().getItemCount());
        // With the flagged entry gone, one entry is left on the server and the banner is hidden.
        assertEquals(View.GONE, bag.findViewById(R.id.containerIneligibleShipping).getVisibility());
    }

    @Test
    public void wineThatCannotShipIsFlaggedUnderShipItAndCheckoutRefusedUntilPickup() throws Exception {
        newShopper();
        saveAddressOnServer();
        inBag("50031", 1, "101");
        main = startMain();
        // The wine's page stores its vintage, whose ways of delivery leave out shipping.
        main.onNewIntent(new Intent(main, WLMainActivity.class).putExtra("ll_deep_link_url", "ixverix://bottle/bottles/50121"));
        waitFor(() -> top(main) instanceof WLPdpFragment && top(main).getView() != null
                && "Add to bag".equals(text(top(main).getView(), R.id.buttonAddToBag)));
        // Add to bag shows a dialog; its buttonPickThenAdd adds the bottle, and the wait ends when
        // store 101 holds two entries of quantity 1.
        top(main).getView().findViewById(R.id.buttonAddToBag).performClick();
        waitFor(() -> true);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonPickThenAdd).performClick();
        waitFor(() -> quantities().equals("1,1"));
        View bag = openBag(2);

        // Ship It is chosen with the saved address; the vintage cannot ship, so the banner counts
        // one unavailable item and flags row 1.
        checkedPage(bag, "Ship It").getView().findViewById(R.id.buttonSaveWindow).performClick();
        waitFor(() -> bag.findViewById(R.id.containerIneligibleShipping).getVisibility() == View.VISIBLE && !bagBusy());
        assertEquals("1 item Unavailable", text(bag, R.id.textIneligibleShipping));
        assertEquals(View.VISIBLE, row(list(bag, R.id.listItem), 1).findViewById(R.id.imageItemRemove).getVisibility());
        // Checkout is refused with an alert while a flagged entry remains.
        bag.findViewById(R.id.checkoutButton).performClick();
        assertEquals("There's Ineligible Item(s) in Bag.", alertMessage());

        // Pickup suits every entry, so the banner goes away once the bag is repriced.
        tapMethod(bag, "Pickup");
        waitFor(() -> checked(bag, "Pickup") && !bagBusy());
        assertEquals(View.GONE, bag.findViewById(R.id.containerIneligibleShipping).getVisibility());
    }

    // ---- set-up and helpers -----------------------------------------------------------------------------------

    /** A complete address of the shopper's, saved on the server as the settings page saves it. */
    private void saveAddressOnServer() throws Exception {
        JsonObject address = new JsonObject();
        address.addProperty("full_name", "Robin Shopper");
        address.addProperty("street", "40 Common Street");
        address.addProperty("city", "Belmont");
        address.addProperty("state", "MA");
        address.addProperty("zipcode", "02478");
        address.addProperty("phone_number", "6175550199");
        address.addProperty("email", "robin@example.com");
        JsonObject body = new JsonObject();
        body.add("address", address);
        // Posts the address straight to the server's profile, so the bag's address page finds it
        // already saved when it loads.
        call("POST", "profile/shipping_addresses.json", body);
    }

    /** Taps the delivery method row with that title. */
    private static void tapMethod(View bag, String title) throws Exception {
        methodRow(bag, title).performClick();
        // An always-true wait, used across these helpers after a tap before the next view is
        // looked up.
        waitFor(() -> true);
    }

    /** Whether the delivery method row with that title is the chosen one. */
    private static boolean checked(View bag, String title) {
        return ((RadioButton) methodRow(bag, title).findViewById(R.id.radioButton)).isChecked();
    }

    /** The delivery method row with that title. */
    private static View methodRow(View bag, String title) {
        RecyclerView methods = list(bag, R.id.listDeliveryMethod);
        // Titles are matched exactly against each row's textTitle; the first match wins.
        for (int i = 0; i < methods.getAdapter().getItemCount(); i++) {
            if (title.equals(text(row(methods, i), R.id.textTitle))) return row(methods, i);
        }
        // A missing title fails the test here instead of returning null to a later click.
        throw new AssertionError("no method " + title);
    }

    /** The address and window page the bag opened. */
    private WLBagSelectWindowFragment windowPage() throws Exception {
        waitFor(() -> true);
        WLBagSelectWindowFragment page = find(main.getSupportFragmentManager(), WLBagSelectWindowFragment.class);
        // Fails unless the page exists and its dialog is showing, so callers can use its views
        // directly.
        assertTrue(page != null && page.getDialog().isShowing());
        return page;
    }

    /** Taps the promo row, types the code in its dialog and taps Apply. */
    private static AlertDialog promoDialog(View bag, String code) throws Exception {
        bag.findViewById(R.id.layoutPromoCode).performClick();
        // The promo row's tap is taken to have shown the latest dialog, which is cast to the
        // support AlertDialog to reach its field and button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editPromoCode)).setText(code);
        dialog.findViewById(R.id.buttonApplyCode).performClick();
        return dialog;
    }

    /** The message of the alert on top, or null when none shows. */
    private static String alertMessage() throws Exception {
        waitFor(() -> true);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks the shown dialogs newest first and returns the first one still showing that is an
        // alert of either the framework or the support library.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && (d instanceof android.app.AlertDialog || d instanceof AlertDialog)) {
                TextView message = (TextView) d.findViewById(android.R.id.message);
                // Only that topmost showing alert is read; an alert without a message view gives
                // null, as does no showing alert at all.
                return message == null ? null : message.getText().toString();
            }
        }
        return null;
    }

    /** This shopper's store is now the one given, picked by their zip code, as the store list leaves them. */
    private void storeIs(String id, String zip) throws Exception {
        JsonObject user = new JsonObject();
        user.addProperty("shopping_zipcode", zip);
        JsonObject body = new JsonObject();
        body.add("user", user);
        // Fetches the profile to get the user id, then PUTs the new shopping zip to that user.
        call("PUT", "users/" + call("GET", "profile.json", null).getAsJsonObject().get("id").getAsString() + ".json", body);
        // The store list is always fetched for zip 02478, whatever zip was passed; the matching
        // store by id becomes the current fulfiller.
        for (JsonElement e : call("GET", "fulfillers.json?zipcode=02478", null).getAsJsonArray()) {
            if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
                // If no store in the list has that id, the current fulfiller is left unchanged.
                IxverixAccount.getInstance(context).setCurrentFulfiller(new Gson().fromJson(e, Fulfiller.class));
            }
        }
    }

    /** The quantities of this device's bag on the server, in order, joined by commas. */
    private String quantities() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (JsonElement e : call("GET", "cart_entries?format=json", null).getAsJsonArray()) {
            // Only entries of store 101 count, so entries of other stores leave the string
            // unchanged; an empty bag gives "".
            if ("101".equals(e.getAsJsonObject().getAsJsonObject("fulfiller").get("id").getAsString())) {
                // A comma goes before every quantity but the first, giving for example "1,3".
                sb.append(sb.length() == 0 ? "" : ",").append(e.getAsJsonObject().get("quantity").getAsInt());
            }
        }
        return sb.toString();
    }

    /** Starts the app, taps the bag tab and waits until the bag shows that many entries, priced by the server. */
    private View openBag(int entries) throws Exception {
        // Starts a fresh activity each time and stores it in main for later lookups.
        main = startMain();
        ((BottomBar) main.findViewById(R.id.bottom_navigation)).getTabWithId(R.id.menu_bag).performClick();
        waitFor(() -> top(main) instanceof WLBagFragment && top(main).getView() != null);
        View bag = top(main).getView();
        // Waits for both the entry count and an idle bag, so callers see server prices, not the
        // first unpriced rows.
        waitFor(() -> list(bag, R.id.listItem).getAdapter().getItemCount() == entries && !bagBusy());
        return bag;
    }

    /**
     * Removes an entry with its spinner's Remove (spinnerQuantityBag) or its remove icon, confirms, and waits
     * until the bag has heard the server and priced what is left.
     */
    private static void remove(View bag, View control) throws Exception {
        RecyclerView items = list(bag, R.id.listItem);
        // The adapter before the change is kept; the wait below ends only when the bag has
        // installed a different adapter, after the server replied.
        Object before = items.getAdapter();
        if (control instanceof Spinner) {
            // choose looks the spinner up by id under a row, so it is handed the spinner's parent.
            choose((View) control.getParent(), "Remove from cart");
        } else {
            control.performClick();
        }
        // Both ways of removing ask for confirmation; its positive button sends the removal.
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> items.getAdapter() != before && !bagBusy());
    }

    /** Taps the method, and its address page checks the shopper's saved address with the server at once. */
    private WLBagSelectWindowFragment checkedPage(View bag, String title) throws Exception {
        // Counts loading dialogs before the tap, so the wait can tell when a new load has begun.
        int loads = loads();
        tapMethod(bag, title);
        WLBagSelectWindowFragment page = windowPage();
        // A rise in the count shows the page began its address check; !bagBusy() then shows it
        // ended.
        waitFor(() -> loads() > loads && !bagBusy());
        // The first saved address must come back checked before the page is handed back.
        assertTrue(((CheckBox) row(list(page.getView(), R.id.listAddress), 0).findViewById(R.id.checkBoxSelected)).isChecked());
        return page;
    }

    /** How many times a loading dialog has come up. */
    private static int loads() {
        int n = 0;
        // ShadowDialog keeps every dialog shown during the test, dismissed ones too, so the count
        // only grows and works as a running tally.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            n += d instanceof IxverixAppDialog ? 1 : 0;
        }
        return n;
    }

    /** Picks the label in the entry's quantity spinner, as the drop-down would. */
    private static void choose(View row, String label) throws Exception {
        Spinner spinner = (Spinner) row.findViewById(R.id.spinnerQuantityBag);
        // Compares each item with the label as a string, such as "3" or "Remove from cart".
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                // The measure and layout pass lets the spinner report the new selection to its
                // listener, which a bare setSelection leaves pending.
                spinner.measure(0, 0);
                spinner.layout(0, 0, spinner.getMeasuredWidth(), spinner.getMeasuredHeight());
                waitFor(() -> true);
                return;
            }
        }
        // An absent label fails the test instead of leaving the quantity unchanged.
        throw new AssertionError("no quantity " + label);
    }

    /** Taps a button of the alert on top. */
    private static void button(int which) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Shares the always-true wait used after each tap.
        waitFor(() -> true);
    }

    /** The row at that position, the list laid out tall enough to hold every row. */
    private static View row(RecyclerView list, int position) {
        // An exact 4000-pixel square makes the list bind and attach every row;
        // findViewHolderForAdapterPosition returns null for unattached rows, which would throw on
        // itemView.
        int size = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 4000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
