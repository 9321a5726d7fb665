/*
 * Drives checkout in the main screen's bag tab, from the checkout button through card, contact and
 * review pages to the order confirmation, against the server the tests call directly. Each test
 * first sets up the shopper on that server with call(...) (cards by nonce, contact info,
 * addresses) and fills the bag with inBag, then starts the main screen, which loads all of it.
 * Which page follows the checkout button depends on that setup: with no card the card page comes
 * first, then contact info; with a saved card, the choose-card page; with Google Pay installed and
 * no contact info, the contact page, then the review. openBag, chooseMethod and checkout wait
 * until bagBusy() is false so taps reach a bag the server has answered, and tap idles the main
 * looper after each click. Results are read back from the server (orders, cards, cart entries,
 * profile) and from the app's preferences.
 */
package com.ixverix.tnb;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;

import com.braintreepayments.api.BraintreeFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.activity.WLOrderConfirmationActivity;
import com.ixverix.database.CartEntryDBUtils;
import com.ixverix.bean.State;
import com.ixverix.fragment.WLBagContactInfoFragment;
import com.ixverix.fragment.WLBagFragment;
import com.ixverix.fragment.WLBagGiftMessageFragment;
import com.ixverix.fragment.WLBagReviewFragment;
import com.ixverix.fragment.WLBagSelectWindowFragment;
import com.ixverix.fragment.WLSettingsPaymentInfoFragment;
import com.ixverix.preference.IxverixPref;
import com.ixverix.utilities.AndroidPayUtils;
import com.roughike.bottombar.BottomBar;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import static com.ixverix.tnb.DiscoverTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checkout: from the bag's checkout button through payment, contact info and review to the
 * placed order's confirmation, against the replacement server.
 */
@Config(shadows = GivenGeocoder.class)
public class CheckoutTest extends ShopperTest {

    @Test
    public void gateAsksForCardThenContactInfoAndRegistersGuest() throws Exception {
        newShopper();
        // Two bottles of 50031 in the bag before the main screen starts, so the bag loads them.
        inBag("50031", 2, "101");
        WLMainActivity main = startMain();
        WLBagFragment bag = openBag(main);
        chooseMethod(bag, "Pickup");
        // Set before checkout so the payment gateway pays when the order is placed.
        BraintreeFragment.sPaid = true;
        // The token before checkout; the card page is ready only once a different token has been
        // stored.
        String storeToken = new IxverixPref(main).getPaymentToken();
        checkout(bag);
        waitFor(() -> find(main.getSupportFragmentManager(), WLSettingsPaymentInfoFragment.class) != null);
        View card = find(main.getSupportFragmentManager(), WLSettingsPaymentInfoFragment.class).getView();
        // The card page takes cards once the gateway's token it asked for has come.
        waitFor(() -> !new IxverixPref(main).getPaymentToken().equals(storeToken));
        // Two years ahead, so the expiry is in the future; fillCard picks June, so with year 2030
        // the review shows "06/2030".
        int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
        fillCard(card, year);
        tap(card, R.id.buttonSave);
        waitFor(() -> find(main.getSupportFragmentManager(), WLBagContactInfoFragment.class) != null);
        View contact = find(main.getSupportFragmentManager(), WLBagContactInfoFragment.class).getView();
        type(contact, R.id.editFirstName, "Robin");
        type(contact, R.id.editLastName, "Shopper");
        type(contact, R.id.editMobileNumber, "6175550199");
        // The device id makes the email unique to this shopper on the server.
        type(contact, R.id.editEmail, deviceId + "@example.com");
        tap(contact, R.id.buttonSave);
        View page = review(main).getView();
        // Twelve asterisks and the last four digits of 4111111111111111, then the expiry month and
        // year.
        assertEquals("************1111 - 06/" + year, text(page, R.id.textCreditCard));
        // The contact saved from the page reached the server profile, and the shopper is no longer
        // a guest.
        JsonObject profile = call("GET", "profile.json", null).getAsJsonObject();
        assertEquals("Robin", profile.get("first_name").getAsString());
        assertFalse(new IxverixPref(context).getIsGuest());

        // The typed card is charged through the gateway when the order is placed, and kept on file.
        tap(page, R.id.buttonBagPlaceOrder);
        // peekNextStartedActivity leaves the intent queued, unlike follow, which takes it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // orders() is newest first, so index 0 is the order just placed.
        assertEquals("authorized", orders().get(0).getAsJsonObject().get("status").getAsString());
        // The card typed during checkout is now listed on the server with its last four digits.
        assertEquals("1111", call("GET", "credit_cards.json", null).getAsJsonArray().get(0).getAsJsonObject().get("last_4_digit").getAsString());
    }

    @Test
    public void reviewShowsOrderAndPlacesSavedCardOrder() throws Exception {
        newShopper();
        int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
        // The review below expects the same last four and month that appear in this nonce.
        saveCard("paid-1111-06-" + year + "-kept");
        giveContactInfo();
        inBag("50031", 2, "101");
        WLMainActivity main = startMain();
        WLBagFragment bag = openBag(main);
        chooseMethod(bag, "Pickup");
        checkout(bag);

        // Cards but none chosen yet: the choose-card page, where a tap chooses.
        chooseOnlyCard(main);
        View page = review(main).getView();
        assertEquals("Pick-up location", text(page, R.id.textShippingTo));
        assertEquals("58 Leonard Street", text(page, R.id.textShipToStreet));
        assertEquals("************1111 - 06/" + year, text(page, R.id.textCreditCard));
        // Two bottles at $14.99 each give $29.98.
        assertEquals("$29.98", amount(page, "Subtotal"));
        // Kept to compare with the total the server records for the order.
        String total = text(page, R.id.textOrderTotal);
        tap(page, R.id.textDeliveryPolicy);
        // The policy link starts a page whose title is the order policy string.
        assertEquals(main.getString(R.string.account_order_policy), shadowOf(main).getNextStartedActivity().getStringExtra("title"));

        tap(page, R.id.buttonBagPlaceOrder);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        JsonObject order = orders().get(0).getAsJsonObject();
        assertEquals("authorized", order.get("status").getAsString());
        // The server keeps the total in cents; for example 3215 / 100.0 formats as "$32.15", which
        // must equal the review's total.
        assertEquals(total, String.format("$%.2f", order.get("total").getAsInt() / 100.0));
        // The card used is stored in preferences as the last one paid with.
        assertEquals("1111", new IxverixPref(context).getLastUserPaymentCardNumber().getLastFourDigit());
    }

    @Test
    public void googlePayOrderConfirmedAndBagEmptied() throws Exception {
        newShopper();
        giveContactInfo();
        inBag("50031", 1, "101");
        inBag("50051", 1, "101");
        installGooglePay();
        WLMainActivity main = startMain();
        WLBagFragment bag = openBag(main);
        // Google Pay must be reported ready before the bag decides which payment it offers.
        waitFor(() -> new IxverixPref(context).getAndroidPayReady());
        chooseMethod(bag, "Pickup");
        // A gift, with its message written on the gift page.
        ((Switch) bag.getView().findViewById(R.id.switchGift)).setChecked(true);
        tap(bag.getView(), R.id.layoutGiftMessage);
        View gift = find(main.getSupportFragmentManager(), WLBagGiftMessageFragment.class).getView();
        type(gift, R.id.editGiftMessage, "Happy birthday, Sam!");
        // On the gift page this id is the button that saves the message, not the bag's checkout.
        tap(gift, R.id.checkoutButton);
        checkout(bag);
        View page = review(main).getView();
        // Paying by Google Pay shows its own payment detail in place of a card.
        assertEquals(View.VISIBLE, page.findViewById(R.id.androidPayPaymentDetail).getVisibility());
        assertEquals("Happy birthday, Sam!", text(page, R.id.textGiftMessage));

        // Google Pay's button on the review places the order.
        tap(page, R.id.androidPayButtonReview);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Takes the queued confirmation intent that the wait above only peeked at.
        WLOrderConfirmationActivity done = follow(main, WLOrderConfirmationActivity.class);
        JsonObject order = orders().get(0).getAsJsonObject();
        assertEquals(order.get("order_id").getAsString(), text(done.getWindow().getDecorView(), R.id.textOrderId));
        assertEquals("We are preparing your order. A confirmation will be sent to " + deviceId + "@example.com.",
                text(done.getWindow().getDecorView(), R.id.textOrderProcessing));
        assertEquals("58 Leonard Street", text(done.getWindow().getDecorView(), R.id.textShipToStreet));
        assertEquals(View.VISIBLE, done.findViewById(R.id.containerGiftMessage).getVisibility());
        assertEquals(View.VISIBLE, done.findViewById(R.id.containerSecuredByAndroidPay).getVisibility());
        // The bag is emptied on the server after the order, and the local entries at once as well.
        waitFor(() -> call("GET", "cart_entries", null).getAsJsonArray().size() == 0);
        assertEquals(0, CartEntryDBUtils.getAllWineCartEntry(context).size());
        done.onBackPressed();
        // Back on the confirmation screen does not finish it.
        assertFalse(done.isFinishing());
    }

    @Test
    public void declinedCardAndSoldOutOrderStayOnReview() throws Exception {
        newShopper();
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // The device id in the nonce keeps this card apart from other tests' cards.
        saveCard("paid-4444-09-" + year + "-" + deviceId);
        // The card on file no longer pays: the gateway declines what is charged to it.
        JsonObject renewed = new JsonObject();
        // Reposting the existing card's uuid with a new nonce replaces what that card pays with.
        renewed.addProperty("uuid", call("GET", "credit_cards.json", null).getAsJsonArray().get(0).getAsJsonObject().get("uuid").getAsString());
        renewed.addProperty("nonce", "declined-" + deviceId);
        call("POST", "credit_cards.json", renewed);
        giveContactInfo();
        // Three bottles, one more than the store has left once the other shopper buys one.
        inBag("50021", 3, "101");
        WLMainActivity main = startMain();
        WLBagFragment bag = openBag(main);
        chooseMethod(bag, "Pickup");
        checkout(bag);
        chooseOnlyCard(main);
        View page = review(main).getView();

        tap(page, R.id.buttonBagPlaceOrder);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Your credit card payment was declined.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("Your card was declined. Please try another card.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Dismissed so the next tap starts from the review without a dialog on top.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Meanwhile another shopper buys one of the three bottles: the server refuses the order.
        String me = deviceId;
        // The device id is swapped for a new one so placePaidOrder buys as another device; it is
        // put back right after.
        deviceId = "device-" + java.util.UUID.randomUUID();
        placePaidOrder("50021", 1);
        deviceId = me;
        // Tapping again with the card still on file places the order a second time.
        tap(page, R.id.buttonBagPlaceOrder);
        waitFor(() -> DiscoverTest.texts(main.getWindow().getDecorView()).contains("Only 2 left at Belmont Wine Cellar"));
        // A refused order leaves the review on top.
        assertTrue(top(main) instanceof WLBagReviewFragment);
        JsonArray orders = orders();
        // Only this device's orders are listed, so the other device's order is not counted; the
        // only order is the declined one.
        assertEquals(1, orders.size());
        assertEquals("declined", orders.get(0).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void contactInfoChecksBeforeGooglePayReview() throws Exception {
        newShopper();
        inBag("50051", 1, "101");
        installGooglePay();
        WLMainActivity main = startMain();
        WLBagFragment bag = openBag(main);
        waitFor(() -> new IxverixPref(context).getAndroidPayReady());
        chooseMethod(bag, "Pickup");
        checkout(bag);
        waitFor(() -> find(main.getSupportFragmentManager(), WLBagContactInfoFragment.class) != null);
        View contact = find(main.getSupportFragmentManager(), WLBagContactInfoFragment.class).getView();
        // Nothing entered: the message names all four fields.
        assertEquals("Please enter a first name, last name, mobile number, and email to continue.", save(contact));
        type(contact, R.id.editFirstName, "Robin");
        type(contact, R.id.editLastName, "Shopper");
        // The names are in, so only the missing fields are listed.
        assertEquals("Please enter a mobile number, and email to continue.", save(contact));
        // A nine-digit number, checked only after the email.
        type(contact, R.id.editMobileNumber, "617555019");
        type(contact, R.id.editEmail, "robin@example");
        // The email is checked before the phone, though both are wrong here.
        assertEquals("Please enter a valid email address.", save(contact));
        type(contact, R.id.editEmail, deviceId + "@example.com");
        // Once the email is right, the short number is reported.
        assertEquals("Please enter a valid phone number.", save(contact));
        // Failed saves leave the shopper a guest.
        assertTrue(new IxverixPref(context).getIsGuest());
        // Parentheses, a space and a dash are accepted around ten digits.
        type(contact, R.id.editMobileNumber, "(617) 555-0199");
        tap(contact, R.id.buttonSave);
        View page = review(main).getView();
        // Contact info is the last step before the Google Pay review.
        assertEquals(View.VISIBLE, page.findViewById(R.id.androidPayPaymentDetail).getVisibility());
    }

    @Test
    public void storeNotServingTheShopperStopsCheckoutBeforePayment() throws Exception {
        newShopper();
        // A New York address with its coordinates, from which no store serving the shopper is the
        // bag's store.
        saveAddress("350 Fifth Avenue", "New York", "NY", "10001", 40.7484, -73.9857);
        inBag("50031", 1, "101");
        WLMainActivity main = startMain();
        WLBagFragment bag = openBag(main);
        WLBagSelectWindowFragment window = chooseAddress(main, bag, "Ship It");
        // The save button is enabled only once the address tap has taken effect.
        waitFor(() -> window.getView().findViewById(R.id.buttonSaveWindow).isEnabled());
        tap(window.getView(), R.id.buttonSaveWindow);
        waitFor(() -> !window.isAdded());

        // From a New York address, the Belmont store is not among the stores serving the shopper.
        assertFalse("Select a store".equals(OnboardingTest.dialogTitle()));
        checkout(bag);
        waitFor(() -> "Select a store".equals(OnboardingTest.dialogTitle()));
        // Checkout stops at the store choice, so the card page is never added.
        assertEquals(null, find(main.getSupportFragmentManager(), WLSettingsPaymentInfoFragment.class));
    }

    @Test
    public void deliveryTipFromServerOptionsOrCustomAmountInRange() throws Exception {
        newShopper();
        // A saved card two years from expiry, so checkout goes to the choose-card page.
        saveCard("paid-1111-06-" + (Calendar.getInstance().get(Calendar.YEAR) + 2) + "-kept");
        giveContactInfo();
        saveAddress("40 Common Street", "Belmont", "MA", "02478", 42.3951, -71.1772);
        inBag("50031", 2, "101");
        WLMainActivity main = startMain();
        WLBagFragment bag = openBag(main);

        // Local delivery: the address and the first window.
        WLBagSelectWindowFragment window = chooseAddress(main, bag, "Local Delivery");
        RecyclerView windows = (RecyclerView) window.getView().findViewById(R.id.listWindow);
        waitFor(() -> windows.getChildCount() > 0);
        // The first window's date text, which the review must show.
        String slot = text(windows.getChildAt(0), R.id.textDate);
        windows.getChildAt(0).performClick();
        tap(window.getView(), R.id.buttonSaveWindow);
        waitFor(() -> !window.isAdded());
        checkout(bag);
        chooseOnlyCard(main);
        View page = review(main).getView();
        assertEquals(slot, text(page, R.id.textWindow));
        // Not a pickup: the complete contact info was saved at once, and the guest is now registered.
        assertFalse(new IxverixPref(context).getIsGuest());

        // The custom amount first, then the server's options; its default (15%) is chosen.
        RadioGroup tips = (RadioGroup) page.findViewById(R.id.segmentedTip);
        // One custom-amount button and three of the server's options.
        assertEquals(4, tips.getChildCount());
        // Index 2 is the second server option, the default.
        assertTrue(((RadioButton) tips.getChildAt(2)).isChecked());
        tips.getChildAt(0).performClick();
        android.support.v7.app.AlertDialog custom = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        custom.findViewById(R.id.buttonSave).performClick();
        // Saving with no amount shows this error instead of setting a tip.
        assertEquals("Please enter a valid tip amount.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // A lone decimal point is no amount yet, and the field takes it.
        ((EditText) custom.findViewById(R.id.editAmount)).append(".");
        // The field holds "." without reporting an error.
        assertEquals(".", ((EditText) custom.findViewById(R.id.editAmount)).getText().toString());
        ((EditText) custom.findViewById(R.id.editAmount)).setText("");
        // Digits come in from the right, one key at a time: 5, 0, 0 make $5.00.
        for (String key : new String[]{"5", "0", "0"}) ((EditText) custom.findViewById(R.id.editAmount)).append(key);
        custom.findViewById(R.id.buttonSave).performClick();
        // The tip row changes once the custom amount is applied.
        waitFor(() -> "$5.00".equals(amount(page, "Tip")));
    }

    /** An address of this shopper's on the server, which the app loads with the profile. */
    private void saveAddress(String street, String city, String state, String zip, double lat, double lng) throws Exception {
        JsonObject address = new JsonObject();
        // Plain text fields are set in one loop; the coordinates are added after it because they
        // are numbers.
        for (String[] kv : new String[][]{{"full_name", "Robin Shopper"}, {"street", street}, {"city", city},
                {"state", state}, {"zipcode", zip}, {"phone_number", "6175550199"}, {"email", "robin@example.com"}}) {
            address.addProperty(kv[0], kv[1]);
        }
        address.addProperty("latitude", lat);
        address.addProperty("longitude", lng);
        JsonObject body = new JsonObject();
        body.add("address", address);
        // The server expects the fields wrapped in an "address" object.
        call("POST", "profile/shipping_addresses.json", body);
    }

    /** Taps the method (delivery or Ship It), whose page opens, and taps the one saved address there. */
    private static WLBagSelectWindowFragment chooseAddress(WLMainActivity main, WLBagFragment bag, String method) throws Exception {
        // Tapping Local Delivery or Ship It opens the page that picks an address and window.
        chooseMethod(bag, method);
        waitFor(() -> find(main.getSupportFragmentManager(), WLBagSelectWindowFragment.class) != null);
        WLBagSelectWindowFragment window = find(main.getSupportFragmentManager(), WLBagSelectWindowFragment.class);
        RecyclerView addresses = (RecyclerView) window.getView().findViewById(R.id.listAddress);
        // Exactly one address row: the one this test saved.
        waitFor(() -> addresses.getChildCount() == 1);
        addresses.getChildAt(0).performClick();
        return window;
    }

    /** The amount the review lists beside that title. */
    private static String amount(View page, String title) {
        // The list's texts come in order, so a title is followed by its amount.
        List<String> amounts = DiscoverTest.texts(page.findViewById(R.id.orderAmountsList));
        // The entry after the title is returned; if the title is missing, indexOf gives -1 and the
        // first text comes back.
        return amounts.get(amounts.indexOf(title) + 1);
    }

    /** Taps Save on the contact page and reads the message it shows. */
    private static String save(View page) {
        tap(page, R.id.buttonSave);
        // The newest alert is read, so the tap must open one for the message to be this save's.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        // Dismissed so the next save's alert becomes the latest.
        alert.dismiss();
        return message;
    }

    /** The shopper's names, phone and email on the server, which the app loads with the profile. */
    private void giveContactInfo() throws Exception {
        JsonObject user = new JsonObject();
        user.addProperty("first_name", "Robin");
        user.addProperty("last_name", "Shopper");
        user.addProperty("phone_number", "6175550199");
        user.addProperty("email", deviceId + "@example.com");
        JsonObject body = new JsonObject();
        body.add("user", user);
        // The user id comes from the profile, since the update is made by id.
        String id = call("GET", "profile.json", null).getAsJsonObject().get("id").getAsString();
        call("PUT", "users/" + id + ".json", body);
    }

    /** This device's orders on the server, newest first. */
    private JsonArray orders() throws Exception {
        // The orders array sits under "data" in the answer.
        return call("GET", "orders.json", null).getAsJsonObject().getAsJsonArray("data");
    }

    /** Google Pay installed, and the gateway stand-in ready to pay (only a test may set it so). */
    private void installGooglePay() {
        // Set before the bag loads, as for a card, so the gateway pays.
        BraintreeFragment.sPaid = true;
        PackageInfo googlePay = new PackageInfo();
        // The package name the app checks for, taken from the app's own constant, so the check
        // finds it installed.
        googlePay.packageName = AndroidPayUtils.ANDROID_PAY_APP_PACKAGE_NAME;
        shadowOf(context.getPackageManager()).installPackage(googlePay);
    }

    /** On the choose-card page that checkout opened, taps the one card, which chooses it. */
    private static void chooseOnlyCard(WLMainActivity main) throws Exception {
        // Waits until the list exists and shows exactly one card, the only one saved.
        waitFor(() -> main.findViewById(R.id.listCreditCard) != null
                && ((RecyclerView) main.findViewById(R.id.listCreditCard)).getChildCount() == 1);
        ((RecyclerView) main.findViewById(R.id.listCreditCard)).getChildAt(0).performClick();
    }

    /** A card the gateway vaulted for this device, named by its nonce. */
    private void saveCard(String nonce) throws Exception {
        JsonObject card = new JsonObject();
        card.addProperty("nonce", nonce);
        // The server turns the nonce into a card on file for this device.
        call("POST", "credit_cards.json", card);
    }

    /** The review page once it has asked the server to check the order. */
    private static WLBagReviewFragment review(WLMainActivity main) throws Exception {
        // Resumed, not just on top, so the page has started checking the order.
        waitFor(() -> top(main) instanceof WLBagReviewFragment && top(main).isResumed());
        // The check's progress dialog closes when the server has answered.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return (WLBagReviewFragment) top(main);
    }

    /** Taps the bag tab and waits for the bag to load its entries and the server's quote. */
    private static WLBagFragment openBag(WLMainActivity main) throws Exception {
        ((BottomBar) main.findViewById(R.id.bottom_navigation)).getTabWithId(R.id.menu_bag).performClick();
        // The bag tab is on top once the tap has taken effect.
        waitFor(() -> top(main) instanceof WLBagFragment);
        WLBagFragment bag = (WLBagFragment) top(main);
        RecyclerView items = (RecyclerView) bag.getView().findViewById(R.id.listItem);
        // Items shown, a total filled in and no pending check together mean the bag and its quote
        // have loaded.
        waitFor(() -> items.getChildCount() > 0 && !text(bag.getView(), R.id.textOrderTotal).isEmpty() && !bagBusy());
        return bag;
    }

    /** Taps checkout once the server has answered the bag's last check, as a shopper can only then. */
    private static void checkout(WLBagFragment bag) throws Exception {
        // The button is tapped only after the bag's last check has come back.
        waitFor(() -> !bagBusy());
        tap(bag.getView(), R.id.checkoutButton);
    }

    /** Taps the delivery method row of that title. */
    private static void chooseMethod(WLBagFragment bag, String title) throws Exception {
        RecyclerView rows = (RecyclerView) bag.getView().findViewById(R.id.listDeliveryMethod);
        // Waits for a row with that title, since the methods load after the bag.
        waitFor(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (text(rows.getChildAt(i), R.id.textTitle).startsWith(title)) return true;
            }
            return false;
        });
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Every row whose title starts with the given text is clicked, so a title that begins
            // another would click both.
            if (text(rows.getChildAt(i), R.id.textTitle).startsWith(title)) rows.getChildAt(i).performClick();
        }
        // Choosing a method makes the bag check again; the wait lets that finish.
        waitFor(() -> !bagBusy());
    }

    /** Types a card the gateway knows and its billing address into the add-card page. */
    private static void fillCard(View page, int year) {
        // A card number the gateway accepts, with a CVV.
        type(page, R.id.editCardNumber, "4111111111111111");
        type(page, R.id.editCvv, "123");
        tap(page, R.id.editExpiration);
        // Tapping the expiry opens a date picker; only its month and year show on the review.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // June, so the card's expiry reads "06/" with the given year.
        picker.updateDate(year, Calendar.JUNE, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        type(page, R.id.editName, "Robin Shopper");
        type(page, R.id.editStreet, "40 Common Street");
        type(page, R.id.editCity, "Belmont");
        type(page, R.id.editZipCode, "02478");
        Spinner states = (Spinner) page.findViewById(R.id.spinnerState);
        for (int i = 0; i < states.getCount(); i++) {
            // Each state in the spinner is compared by code, and the one for Massachusetts is
            // selected.
            if ("MA".equals(((State) states.getItemAtPosition(i)).getStateCode())) states.setSelection(i);
        }
        // Lets the spinner selection and the other posted updates run before saving.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view and lets what it starts on the main looper run. */
    private static void tap(View parent, int id) {
        parent.findViewById(id).performClick();
        // Lets the work the click posts run before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
