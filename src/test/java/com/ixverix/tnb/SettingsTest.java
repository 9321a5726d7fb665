/*
 * Robolectric tests for the account settings pages. Each test creates a fresh shopper, opens
 * settings from the main drawer, and works the forms through their views. Results are checked
 * where the page draws them, in the account singleton or local stores, and on the server through
 * call(). Street lookups are answered by registering a place with GivenGeocoder and returning a
 * result to the started activity. Card scans are answered the same way. The payment outcome
 * follows a static paid flag, which an @After clears. The dialog helpers read the latest dialog
 * the shadows recorded, so each must run right after the tap that opened it.
 */
package com.ixverix.tnb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.activity.WLSettingsActivity;
import com.braintreepayments.api.BraintreeFragment;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.State;
import com.ixverix.database.UserDbUtils;
import com.ixverix.fragment.WLBagContactInfoFragment;
import com.ixverix.fragment.WLSettingsAddAddressFragment;
import com.ixverix.fragment.WLSettingsPaymentInfoFragment;
import com.ixverix.preference.IxverixPref;
import com.ixverix.utilities.AndroidPayUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import io.card.payment.CardIOActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account settings' addresses, contact info, cards and loyalty card.
 */
@Config(shadows = GivenGeocoder.class)
public class SettingsTest extends ShopperTest {

    @Test
    public void addAddressThroughPlaceLookup() throws Exception {
        newShopper();
        WLSettingsActivity settings = openSettings(startMain());
        openPage(settings, "Shipping address");

        // The add-address form is looked up through the fragment manager so its own view tree is
        // searched, not the whole activity.
        View page = find(settings.getSupportFragmentManager(), WLSettingsAddAddressFragment.class).getView();
        // Besides returning the place, this registers it with the geocoder, from which the form is
        // expected to take the city and zip.
        lookUpStreet(settings, page, "40 Common Street, Belmont, MA 02478, USA", "Belmont", "Massachusetts", "02478");
        assertEquals("Belmont", text(page, R.id.editCity));
        assertEquals("02478", text(page, R.id.editZipCode));
        type(page, R.id.editName, "Robin Shopper");
        type(page, R.id.editMobileNumber, "6175550199");
        type(page, R.id.editEmail, "robin@example.com");
        page.findViewById(R.id.buttonSave).performClick();
        // Running the looper lets the save's posted work finish before the address list is read.
        shadowOf(Looper.getMainLooper()).idle();

        final RecyclerView list = (RecyclerView) settings.findViewById(R.id.listAddress);
        // The new row is drawn at once, while the server copy arrives later, hence the wait that
        // follows.
        assertEquals("Robin Shopper", text(list.getChildAt(0), R.id.textName));
        waitFor(() -> call("GET", "profile.json", null).getAsJsonObject().getAsJsonArray("shipping_addresses").size() == 1);
        JsonObject saved = call("GET", "profile.json", null).getAsJsonObject().getAsJsonArray("shipping_addresses").get(0).getAsJsonObject();
        assertEquals("40 Common Street", saved.get("street").getAsString());
        // The geocoder answered "Massachusetts", but the server stores the two-letter code "MA".
        assertEquals("MA", saved.get("state").getAsString());
    }

    @Test
    public void addressFormRefusesIncompleteAddresses() throws Exception {
        newShopper();
        WLSettingsActivity settings = openSettings(startMain());
        openPage(settings, "Shipping address");
        View page = find(settings.getSupportFragmentManager(), WLSettingsAddAddressFragment.class).getView();
        // Clearing these fields starts the checks from an empty form.
        type(page, R.id.editName, "");
        type(page, R.id.editMobileNumber, "");
        type(page, R.id.editEmail, "");

        // Each save() returns the first check that fails. The test fixes one field at a time,
        // which walks the checks in their order.
        assertEquals("Please enter your Shipping information", save(page));
        type(page, R.id.editName, "Robin Shopper");
        assertEquals("Please enter your Street Address", save(page));
        // With the geocoder emptied, and no answer registered because city is null, the place's
        // details cannot be fetched.
        GivenGeocoder.reset();
        lookUpStreet(settings, page, "1 Nowhere Road, Nowhere", null, null, null);
        assertEquals("Failed to fetch address detail, please try again", save(page));
        // A place whose address has no comma is taken whole.
        lookUpStreet(settings, page, "1 Nowhere Road", null, null, null);
        assertEquals("1 Nowhere Road", text(page, R.id.editStreet));
        assertEquals("Failed to fetch address detail, please try again", save(page));
        // The 7-digit "555-0100" fails the 10-digit phone check, and "robin@" without a domain
        // fails the email check.
        lookUpStreet(settings, page, "40 Common Street, Belmont, MA 02478, USA", "Belmont", "Massachusetts", "02478");
        type(page, R.id.editMobileNumber, "555-0100");
        assertEquals("Please enter your 10-digit phone number including area code", save(page));
        type(page, R.id.editMobileNumber, "6175550199");
        type(page, R.id.editEmail, "robin@");
        assertEquals("Please enter your valid Email id", save(page));
        // None of the refused saves stored an address on the account.
        assertEquals(0, IxverixAccount.getInstance(context).getShippingAddresses().size());
    }

    @Test
    public void savedAddressesSelectEditDeleteAndSync() throws Exception {
        newShopper();
        // With no phone, the helper also sends a null email, so this address is incomplete.
        saveAddressOnServer("Pat Partial", "12 Pleasant Street", null);
        saveAddressOnServer("Robin Shopper", "40 Common Street", "6175550199");
        WLSettingsActivity settings = openSettings(startMain());
        openPage(settings, "Shipping address");
        final RecyclerView list = (RecyclerView) settings.findViewById(R.id.listAddress);
        assertEquals(2, list.getChildCount());

        // An address without a phone number can't be chosen.
        addressAction(list, "Pat Partial", 0);
        // Select (0) on the incomplete address shows this message instead of choosing it.
        assertEquals("The Shipping Address is not complete.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Delete (2) drops the row from the list at once, before anything reaches the server.
        addressAction(list, "Robin Shopper", 2);
        assertEquals(1, list.getChildCount());

        // Edit (1) opens the same form, filled with the address, so only the missing fields are
        // typed.
        addressAction(list, "Pat Partial", 1);
        View page = find(settings.getSupportFragmentManager(), WLSettingsAddAddressFragment.class).getView();
        type(page, R.id.editMobileNumber, "6175550123");
        type(page, R.id.editEmail, "pat@example.com");
        page.findViewById(R.id.buttonSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView edited = (RecyclerView) settings.findViewById(R.id.listAddress);
        // Once completed, the address can be selected and becomes the account's current shipping
        // address.
        addressAction(edited, "Pat Partial", 0);
        assertEquals("6175550123", IxverixAccount.getInstance(context).getShippingAddress().getPhoneNo());

        // Leaving the list sends the changes to the server.
        settings.onBackPressed();
        waitFor(() -> {
            JsonArray saved = call("GET", "profile.json", null).getAsJsonObject().getAsJsonArray("shipping_addresses");
            // String.valueOf of a Gson element prints JSON, so a string field keeps its quotes and
            // is compared with them. A JSON null prints null and fails the check.
            return saved.size() == 1 && "\"6175550123\"".equals(String.valueOf(saved.get(0).getAsJsonObject().get("phone_number")));
        });
    }

    @Test
    public void contactInfoSavedToAccount() throws Exception {
        newShopper();
        WLSettingsActivity settings = openSettings(startMain());
        openPage(settings, "Contact info");
        final WLBagContactInfoFragment contact = find(settings.getSupportFragmentManager(), WLBagContactInfoFragment.class);
        View page = contact.getView();

        // Another account's email is refused by the server and the page stays open.
        fillContact(page, "Robin", "Shopper", "6175550199", "demo@example.com");
        page.findViewById(R.id.buttonSave).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Email has already been taken".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // After the refusal the contact page is still attached, so the shopper can correct it.
        assertTrue(contact.isAdded());

        // The email is built from deviceId, so it differs from the address the server refuses as
        // taken.
        String email = deviceId + "@example.com";
        fillContact(page, "Robin", "Shopper", "6175550199", email);
        page.findViewById(R.id.buttonSave).performClick();
        // A successful save removes the page.
        waitFor(() -> !contact.isAdded());
        JsonObject profile = call("GET", "profile.json", null).getAsJsonObject();
        assertEquals("Robin", profile.get("first_name").getAsString());
        assertEquals(email, profile.get("email").getAsString());
        // The phone also lands in the local user store, and the save ends guest mode.
        assertEquals("6175550199", new UserDbUtils(context).getUser().getPhone_number());
        assertFalse(new IxverixPref(context).getIsGuest());
    }

    @Test
    public void addCardThroughGateway() throws Exception {
        newShopper();
        // The paid flag makes the payment step accept cards. The @After method clears it for later
        // tests.
        BraintreeFragment.sPaid = true;
        final WLSettingsActivity settings = openSettings(startMain());
        openPage(settings, "Payment info");
        settings.findViewById(R.id.buttonAddCreditCard).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View page = find(settings.getSupportFragmentManager(), WLSettingsPaymentInfoFragment.class).getView();
        // Two years ahead keeps the expiry in the future. Calendar months start at 0, so JUNE is 5
        // and is drawn as "06".
        int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
        fillCard(settings, page, "4111111111111111", "123", year, Calendar.JUNE);
        fillBilling(page, "Robin Shopper", "40 Common Street", "Belmont", "MA", "02478");
        page.findViewById(R.id.buttonSave).performClick();

        waitFor(() -> settings.findViewById(R.id.listCreditCard) != null
                && ((RecyclerView) settings.findViewById(R.id.listCreditCard)).getChildCount() == 1);
        RecyclerView cards = (RecyclerView) settings.findViewById(R.id.listCreditCard);
        // The list masks all but the last four digits and appends month/year, here "06/" plus the
        // chosen year.
        assertEquals("************1111 - 06/" + year, text(cards.getChildAt(0), R.id.textCreditCard));
        JsonObject saved = call("GET", "credit_cards.json", null).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("1111", saved.get("last_4_digit").getAsString());
        assertEquals("Belmont", saved.getAsJsonObject("billing_address_attributes").get("city").getAsString());
    }

    @Test
    public void cardFormChecksInOrderAndDeclinedCard() throws Exception {
        newShopper();
        WLSettingsActivity settings = openSettings(startMain());
        openPage(settings, "Payment info");
        settings.findViewById(R.id.buttonAddCreditCard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View page = find(settings.getSupportFragmentManager(), WLSettingsPaymentInfoFragment.class).getView();

        // The messages show the order of checks: number present, CVV present, expiry, CVV length,
        // card number, then street, city, zip and state.
        assertEquals("Please enter Credit Card number", save(page));
        type(page, R.id.editCardNumber, "4111111111111112");
        assertEquals("Please provide CVV number", save(page));
        // A two-digit CVV passes the presence check and is refused only once the expiry is set.
        type(page, R.id.editCvv, "12");
        assertEquals("Please check your card's expiration date.", save(page));
        fillCard(settings, page, "4111111111111112", "12", Calendar.getInstance().get(Calendar.YEAR) + 1, Calendar.MARCH);
        assertEquals("Invalid CVV number, please re-enter", save(page));
        type(page, R.id.editCvv, "123");
        // This number differs from the accepted 4111111111111111 only in its last digit, and is
        // refused as invalid.
        assertEquals("Invalid Credit Card Number, please re-enter", save(page));
        type(page, R.id.editCardNumber, "4111111111111111");
        type(page, R.id.editName, "Robin Shopper");
        assertEquals("Please enter your Street Address", save(page));
        type(page, R.id.editStreet, "40 Common Street");
        assertEquals("Please enter your City", save(page));
        type(page, R.id.editCity, "Belmont");
        assertEquals("Please enter your Zipcode", save(page));
        type(page, R.id.editZipCode, "02478");
        assertEquals("Please enter your State", save(page));
        pickState(page, "MA");

        // The scanner fills the card in; the gateway, unpaid, declines it and nothing is saved.
        page.findViewById(R.id.buttonScan).performClick();
        // The scan button starts an activity for a result. Answering it with a scanned card fills
        // the number field.
        ShadowActivity.IntentForResult scan = shadowOf(settings).getNextStartedActivityForResult();
        Intent scanned = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new io.card.payment.CreditCard("4012888888881881", 6, Calendar.getInstance().get(Calendar.YEAR) + 3, "456", null, null));
        shadowOf(settings).receiveResult(scan.intent, Activity.RESULT_OK, scanned);
        assertEquals("4012888888881881", text(page, R.id.editCardNumber));
        // The flag is unset here, so the gateway declines the card and the message is shown.
        assertEquals("The card was declined.", save(page));
        // A declined card is not stored on the server.
        assertEquals(0, call("GET", "credit_cards.json", null).getAsJsonArray().size());
    }

    @Test
    public void cardListExpiredSelectDeleteAndGooglePay() throws Exception {
        newShopper();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Three cards are stored on the server directly. The test later finds them by the digits
        // 2222, 4444 and 1111, and expects the one dated last year to be expired.
        saveCardOnServer("paid-2222-09-" + (year + 1) + "-spare");
        saveCardOnServer("paid-4444-12-" + (year - 1) + "-expired");
        saveCardOnServer("paid-1111-06-" + (year + 2) + "-current");
        BraintreeFragment.sPaid = true;
        // Installing a package under the wallet app's package name lets the app find it on the
        // device.
        PackageInfo googlePay = new PackageInfo();
        googlePay.packageName = AndroidPayUtils.ANDROID_PAY_APP_PACKAGE_NAME;
        shadowOf(context.getPackageManager()).installPackage(googlePay);
        final WLSettingsActivity settings = openSettings(startMain());
        openPage(settings, "Payment info");
        final RecyclerView cards = (RecyclerView) settings.findViewById(R.id.listCreditCard);
        // Google Pay, found ready, joins the list when it next loads (at once, if it is found ready first).
        waitFor(() -> cards.getChildCount() >= 3 && new IxverixPref(context).getAndroidPayReady());

        // An expired card can only be removed.
        cardRow(cards, "4444").performClick();
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your card has expired. Remove card?", shadowOf(expired).getMessage().toString());
        // Confirming removes the card on the server. The list then keeps the two valid cards with
        // the wallet row first.
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> call("GET", "credit_cards.json", null).getAsJsonArray().size() == 2 && cards.getChildCount() == 3
                && "Google Pay".equals(text(cards.getChildAt(0), R.id.textCreditCard)));

        cardRow(cards, "2222").performClick();
        // Item 0 of the card's menu selects it as the account's card.
        chooseInList(0);
        assertEquals("2222", IxverixAccount.getInstance(context).getCreditCard().getLastFourDigit());
        // The ticks are set off the main thread and drawn when that task is done.
        waitFor(() -> ((CheckBox) cardRow(cards, "2222").findViewById(R.id.checkBoxCreditCard)).isChecked()
                && !((CheckBox) cardRow(cards, "1111").findViewById(R.id.checkBoxCreditCard)).isChecked());

        cardRow(cards, "2222").performClick();
        // Item 1 is expected to delete the card: one card is left on the server and two rows in
        // the list.
        chooseInList(1);
        waitFor(() -> call("GET", "credit_cards.json", null).getAsJsonArray().size() == 1 && cards.getChildCount() == 2);
    }

    /** Picks an item of the list dialog on screen. */
    private static void chooseInList(int item) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // A fresh item view is built from the adapter and passed with its position as both
        // position and id, which runs the list's item listener as a tap would.
        dialog.getListView().performItemClick(dialog.getListView().getAdapter().getView(item, null, null), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void saveCardOnServer(String nonce) throws Exception {
        JsonObject card = new JsonObject();
        card.addProperty("nonce", nonce);
        // Posting straight to the server creates the card without going through the form.
        call("POST", "credit_cards.json", card);
    }

    private static View cardRow(RecyclerView cards, String lastFour) {
        // Running the looper first lets the rows reflect the latest data. A row matches on text
        // like "************1111 - 06/…", and an AssertionError follows when none does.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (text(cards.getChildAt(i), R.id.textCreditCard).contains(lastFour + " - ")) return cards.getChildAt(i);
        }
        throw new AssertionError("no card " + lastFour);
    }

    /** Types the card, and picks its expiry in the month and year pickers. */
    private static void fillCard(Activity activity, View page, String number, String cvv, int year, int month) {
        type(page, R.id.editCardNumber, number);
        type(page, R.id.editCvv, cvv);
        page.findViewById(R.id.editExpiration).performClick();
        // The expiry field opens a date picker. The day is set to 1 because only month and year
        // are checked.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, 1);
        // Pressing the positive button hands the chosen date to the form. The idle then lets the
        // field update.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fillBilling(View page, String name, String street, String city, String state, String zip) {
        type(page, R.id.editName, name);
        type(page, R.id.editStreet, street);
        type(page, R.id.editCity, city);
        pickState(page, state);
        type(page, R.id.editZipCode, zip);
    }

    /** Picks the state in the form's state spinner. */
    private static void pickState(View page, String code) {
        Spinner states = (Spinner) page.findViewById(R.id.spinnerState);
        for (int i = 0; i < states.getCount(); i++) {
            // The loop does not break, so the last matching state is selected. When none matches,
            // the selection stays as it was.
            if (code.equals(((State) states.getItemAtPosition(i)).getStateCode())) states.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void unpaid() {
        // The paid flag is static, so without this reset one test's accepting gateway would carry
        // into the next.
        BraintreeFragment.sPaid = false;
    }

    @Test
    public void loyaltyCardSavedFromSettings() throws Exception {
        newShopper();
        WLMainActivity main = startMain();
        // Settings opens only after the preference reports loyalty support.
        waitFor(() -> new IxverixPref(context).isLoyaltyCardSupported());
        WLSettingsActivity settings = openSettings(main);

        // Too short for the store's program: refused, nothing kept.
        openPage(settings, "Add your Cellar Club card");
        // A four-digit number is refused: the app shows a connection error and the server keeps no
        // number.
        enterLoyaltyNumber("1234");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Connection error. Please try again.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(call("GET", "loyalty_card", null).getAsJsonObject().has("number"));

        openPage(settings, "Add your Cellar Club card");
        enterLoyaltyNumber("12345678");
        // A valid number becomes the summary of the loyalty_card preference, and the main screen
        // shows it after the program's name.
        waitFor(() -> "12345678".equals(String.valueOf(settingsFragment(settings).findPreference("loyalty_card").getSummary())));
        assertEquals("12345678", call("GET", "loyalty_card", null).getAsJsonObject().get("number").getAsString());
        assertEquals("Cellar Club: 12345678", text(main.getWindow().getDecorView(), R.id.textLoyaltyCard));
    }

    /** Types the number in the loyalty card dialog and applies it. */
    private static void enterLoyaltyNumber(String number) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editPromoCode)).setText(number);
        dialog.findViewById(R.id.buttonApplyCode).performClick();
    }

    private static void fillContact(View page, String first, String last, String mobile, String email) {
        type(page, R.id.editFirstName, first);
        type(page, R.id.editLastName, last);
        type(page, R.id.editMobileNumber, mobile);
        type(page, R.id.editEmail, email);
    }

    private void saveAddressOnServer(String name, String street, String phone) throws Exception {
        JsonObject address = new JsonObject();
        address.addProperty("full_name", name);
        address.addProperty("street", street);
        address.addProperty("city", "Belmont");
        address.addProperty("state", "MA");
        address.addProperty("zipcode", "02478");
        address.addProperty("phone_number", phone);
        // A null phone also leaves the email null; Gson's addProperty stores both as JSON null.
        address.addProperty("email", phone == null ? null : "robin@example.com");
        JsonObject body = new JsonObject();
        body.add("address", address);
        call("POST", "profile/shipping_addresses.json", body);
    }

    /** Taps the address row of that name and picks Select (0), Edit (1) or Delete (2). */
    private static void addressAction(RecyclerView list, String name, int item) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.textName))) {
                list.getChildAt(i).performClick();
                // The row's tap opens a list dialog; clickOnItem picks the entry at that index.
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no address " + name);
    }

    /** Taps Save and reads the message it shows. */
    private static String save(View page) {
        page.findViewById(R.id.buttonSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The alert is dismissed after reading, so the form is back on top for the next step.
        String message = shadowOf(alert).getMessage().toString();
        alert.dismiss();
        return message;
    }

    /** Taps the street field, and the place lookup hands back the place the shopper picked. */
    private static void lookUpStreet(Activity activity, View page, String place, String city, String state, String zip) {
        if (city != null) {
            // The answer is keyed on the part before the first comma, the street, with the same
            // coordinates the picked result carries. It runs only when a city is given; a place
            // without a comma would make indexOf return -1 here.
            GivenGeocoder.answer(place.substring(0, place.indexOf(',')), city, state, zip, 42.3951, -71.1772);
        }
        View street = page.findViewById(R.id.editStreet);
        long t = SystemClock.uptimeMillis();
        // A down and up touch pair is dispatched, and the place lookup is expected to start from
        // it.
        street.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        street.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // The lookup started for a result is taken and answered with RESULT_OK, carrying the place
        // text and its coordinates.
        ShadowActivity.IntentForResult lookup = shadowOf(activity).getNextStartedActivityForResult();
        Intent picked = new Intent().putExtra("address", place).putExtra("latitude", 42.3951).putExtra("longitude", -71.1772);
        shadowOf(activity).receiveResult(lookup.intent, Activity.RESULT_OK, picked);
    }

    /** Opens the settings page of that title, drawn as the shopper sees it. */
    private static void openPage(WLSettingsActivity settings, String title) {
        // The preference is tapped in the settings fragment, and the looper runs so the page it
        // opens is drawn.
        tapPreference(settingsFragment(settings), title);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WLSettingsActivity openSettings(WLMainActivity main) {
        tapDrawerItem(main, R.id.navAccountSettings);
        // follow returns the settings activity the drawer tap started.
        return follow(main, WLSettingsActivity.class);
    }

    private static PreferenceFragmentCompat settingsFragment(WLSettingsActivity settings) {
        // The settings list is the fragment held in containerSettings.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.containerSettings);
    }
}
