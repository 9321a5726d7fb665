/*
 * Robolectric tests that drive the hub's older cart tab, the card checkout, the wallet checkout
 * and the receipt through their real views. Every test starts with a signed-up user, Massachusetts
 * as the ship-to state and one wine in the cart, all arranged by setUp. A test opens the hub on
 * tab 3 and clicks its views. It turns each started intent into the next activity with follow, and
 * hands results back with returnResult. It then checks the cart through CartAPI and the orders the
 * test server recorded. openCheckout has to run before enterAddress and enterCard, and those two
 * are what enable the place-order button.
 */
package com.ixverix.tnb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braintreepayments.api.BraintreeFragment;
import com.google.android.gms.identity.intents.model.UserAddress;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.ProxyCard;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.ixverix.activity.CheckoutActivity;
import com.ixverix.activity.ListDialogActivity;
import com.ixverix.activity.MyWinesActivity;
import com.ixverix.activity.PaymentInfoActivity;
import com.ixverix.activity.ReceiptActivity;
import com.ixverix.activity.ShippingAddressActivity;
import com.ixverix.activity.WalletCheckoutActivity;
import com.ixverix.activity.WineListWebViewActivity;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.State;
import com.ixverix.database.OrderDBUtils;
import com.ixverix.utilities.AppURLs;
import com.ixverix.utilities.CartAPI;
import com.ixverix.utilities.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static com.ixverix.tnb.BottleDetailsTest.follow;
import static com.ixverix.tnb.BottleDetailsTest.pick;
import static com.ixverix.tnb.BottleDetailsTest.returnResult;
import static com.ixverix.tnb.OlderScreensTest.dialogText;
import static com.ixverix.tnb.OlderScreensTest.startHub;
import static com.ixverix.tnb.OlderScreensTest.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older cart (WineCartFragment), card checkout (CheckoutActivity), Google Wallet checkout
 * (WalletCheckoutActivity) and receipt (ReceiptActivity), reached from the hub's cart tab.
 */
public class OldCartCheckoutTest extends AppTest {

    /**
     * Set in setUp before any test body runs. CartAPI, IxverixAccount and OrderDBUtils are all
     * read through it.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The state is set before the sign-up and the add-to-cart, so the single cart line is
        // priced for MA. cartFetchesPricesForANewShippingState depends on this when it switches to
        // NY and expects exactly one invalidated line.
        IxverixAccount.getInstance(app).setShippingState(new State("Massachusetts", "MA"));
        // The order matters: a user is signed up first, then the first wine of BottleDetailsTest's
        // list is added, so each test begins with one cart line.
        OlderScreensTest.signUp();
        BottleDetailsTest.addToCart(0);
    }

    @After
    public void unpaid() {
        // Both switches are static and outlive a test. Clearing them after each test keeps a paid
        // or wallet-ready state from carrying into the next one. The declined-card test depends on
        // sPaid being false.
        BraintreeFragment.sPaid = false;
        Wallet.readyForTests = false;
    }

    /**
     * Returns everything the test server recorded for this device as one string, because the \A
     * delimiter makes Scanner's next() take the whole stream as one token. An empty body would
     * make next() throw NoSuchElementException. Callers only search it with contains.
     */
    static String serverOrders() throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "orders.json?device_id="
                + Utils.deviceId(RuntimeEnvironment.getApplication())).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /**
     * Asks the adapter for a new view of position 0 instead of reading a laid-out child, so it
     * works before the list has been measured. Each call returns a separate view.
     */
    private static View cartRow(MyWinesActivity hub) {
        ListView rows = (ListView) hub.findViewById(R.id.f_winecart_listview);
        return rows.getAdapter().getView(0, null, rows);
    }

    // The cart lists the wine with its price; the quantity changes through the picker; the
    // policies open; the vintage substitution choice goes to checkout.
    @Test
    public void cartChangesQuantityAndStartsCheckout() throws Exception {
        MyWinesActivity hub = startHub(3);
        assertTrue(textOf(cartRow(hub)).contains("Maison Clairet"));
        assertEquals("$14.99", ((TextView) hub.findViewById(R.id.f_wine_cart_subtotal_value_textview)).getText().toString());
        final ImageView promo = (ImageView) hub.findViewById(R.id.f_winecart_main_promotional_image);
        // Waits until the promotional image has a drawable before going on to the quantity picker.
        waitFor(() -> promo.getDrawable() != null);

        cartRow(hub).findViewById(R.id.e_wine_cart_bottle_quantity_textview).performClick();
        Activity quantity = follow(hub, ListDialogActivity.class);
        // Picking 12 Bottles and returning the picker's result to the hub updates the stored cart
        // and the subtotal: 12 × $14.99 = $179.88.
        pick(quantity, R.id.s_dialog_list, "12 Bottles");
        returnResult(hub, quantity);
        assertEquals(12, new CartAPI(app).getWineCart().get(0).getQuantity());
        assertEquals("$179.88", ((TextView) hub.findViewById(R.id.f_wine_cart_subtotal_value_textview)).getText().toString());

        // This click goes to the label beside the vintage switch, not the switch itself. It opens
        // the order policies page under the base URL in the web view screen.
        hub.findViewById(R.id.f_wine_cart_allow_wintage_textview).performClick();
        Intent policies = shadowOf(hub).getNextStartedActivity();
        assertEquals(WineListWebViewActivity.class.getName(), policies.getComponent().getClassName());
        assertEquals(AppURLs.BASE_URL + "/order_policies", policies.getStringExtra("url"));

        ((CompoundButton) hub.findViewById(R.id.f_wine_cart_allow_vintage_switch)).setChecked(false);
        // The switch is turned off before checkout and must arrive as allowVintage=false. Because
        // the default passed to getBooleanExtra is true, a missing extra fails the assertion.
        hub.findViewById(R.id.f_wine_cart_checkout_button).performClick();
        Intent checkout = shadowOf(hub).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        assertFalse(checkout.getBooleanExtra("allowVintage", true));
    }

    // After the ship-to state changes, the cart fetches its wines' prices for the new state.
    @Test
    public void cartFetchesPricesForANewShippingState() throws Exception {
        // Changing the state from MA to NY marks the one cart line priced for MA as invalidated.
        // Opening the cart tab then fetches NY prices, and the wait ends only when no invalidated
        // line remains. The test server prices the wine at $14.99 in both states.
        IxverixAccount.getInstance(app).setShippingState(new State("New York", "NY"));
        assertEquals(1, new CartAPI(app).getInvalidatedCartItems().size());
        MyWinesActivity hub = startHub(3);
        waitFor(() -> new CartAPI(app).getInvalidatedCartItems().isEmpty());
        assertEquals("$14.99", ((TextView) hub.findViewById(R.id.f_wine_cart_subtotal_value_textview)).getText().toString());
    }

    // A wine is removed after confirming.
    @Test
    public void cartRemovesAWineAfterAsking() throws Exception {
        MyWinesActivity hub = startHub(3);
        cartRow(hub).findViewById(R.id.e_wine_cart_bottle_quantity_textview).performClick();
        Activity quantity = follow(hub, ListDialogActivity.class);
        pick(quantity, R.id.s_dialog_list, "Remove from Cart");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        returnResult(hub, quantity);
        assertEquals(0, new CartAPI(app).getWineCartCount());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.f_winecart_empty_wine_layout).getVisibility());
    }

    /** The cart tab's checkout screen. */
    static Activity openCheckout() throws Exception {
        MyWinesActivity hub = startHub(3);
        hub.findViewById(R.id.f_wine_cart_checkout_button).performClick();
        Intent next = shadowOf(hub).getNextStartedActivity();
        // Robolectric only records startActivity, so the recorded intent is built into a real
        // CheckoutActivity and taken through create, start, resume and onto a visible window.
        Activity checkout = Robolectric.buildActivity(CheckoutActivity.class, next).setup().visible().get();
        final TextView total = (TextView) checkout.findViewById(R.id.f_checkout_total_textview);
        // The totals come from the server. The wait holds until the total shows a dollar amount
        // and the tax text is no longer $0.00, so callers always get a priced order.
        waitFor(() -> total.getText().toString().startsWith("$") && !checkout.findViewById(R.id.f_checkout_tax_textview)
                .toString().isEmpty() && !"$0.00".equals(((TextView) checkout.findViewById(R.id.f_checkout_tax_textview)).getText().toString()));
        return checkout;
    }

    /**
     * Fills every address field except the state, which enterAddress picks from a list dialog. The
     * name and phone are parameters so the refusal test can leave the name empty or give a
     * five-digit phone.
     */
    private static void fillAddress(Activity form, String name, String phone) {
        ((TextView) form.findViewById(R.id.f_shipping_address_fullname_edittext)).setText(name);
        ((TextView) form.findViewById(R.id.f_shipping_address_street_edittext)).setText("40 Common Street");
        ((TextView) form.findViewById(R.id.f_shipping_address_city_edittext)).setText("Belmont");
        ((TextView) form.findViewById(R.id.f_shipping_address_zipcode_edittext)).setText("02478");
        ((TextView) form.findViewById(R.id.f_shipping_address_phoneno_edittext)).setText(phone);
        ((TextView) form.findViewById(R.id.f_shipping_address_emailid_edittext)).setText("robin@example.com");
    }

    /**
     * Opens the address form from checkout and picks Massachusetts in a ListDialogActivity,
     * returning that choice to the form. It then fills the form and saves. The isFinishing
     * assertion fails at once if the form refused the data. Only after that is the form's result
     * handed to checkout.
     */
    static void enterAddress(Activity checkout) {
        checkout.findViewById(R.id.f_checkout_shipping_address_layout).performClick();
        Activity form = follow(checkout, ShippingAddressActivity.class);
        form.findViewById(R.id.f_shipping_address_state_edittext).performClick();
        Activity states = follow(form, ListDialogActivity.class);
        pick(states, R.id.s_dialog_list, "Massachusetts");
        returnResult(form, states);
        fillAddress(form, "Robin Park", "6175550199");
        form.findViewById(R.id.f_shipping_address_save_button).performClick();
        assertTrue(form.isFinishing());
        returnResult(checkout, form);
    }

    /**
     * The card form finishes only when it accepts the card. When it refuses, it stays open with a
     * dialog and no result is returned, so checkout keeps its earlier payment state. The refusal
     * test relies on that to find the place button still disabled.
     */
    static void enterCard(Activity checkout, String number) {
        checkout.findViewById(R.id.f_checkout_payment_method_layout).performClick();
        Activity card = follow(checkout, PaymentInfoActivity.class);
        ((TextView) card.findViewById(R.id.payment_info_cardnumber_edittext)).setText(number);
        ((TextView) card.findViewById(R.id.payment_info_cvv_edittext)).setText("123");
        ((TextView) card.findViewById(R.id.payment_info_zipcode_edittext)).setText("02478");
        card.findViewById(R.id.payment_info_save_button).performClick();
        if (card.isFinishing()) {
            returnResult(checkout, card);
        }
    }

    // The card checkout checks the order, places it with the encrypted card, polls it
    // and shows the receipt, which keeps the order and empties the cart.
    @Test
    public void cardCheckoutPlacesTheOrderAndShowsTheReceipt() throws Exception {
        // With this switch on, the payment step succeeds and the server records the order as
        // authorized.
        BraintreeFragment.sPaid = true;
        Activity checkout = openCheckout();
        View place = checkout.findViewById(R.id.f_checkout_place_order_button);
        // The button is disabled at first and becomes enabled once the address, the card and the
        // age box are all set.
        assertFalse(place.isEnabled());
        enterAddress(checkout);
        enterCard(checkout, "4111111111111111");
        ((CompoundButton) checkout.findViewById(R.id.f_checkout_age_checkbox)).setChecked(true);
        assertTrue(place.isEnabled());
        place.performClick();

        // By the time the receipt is started, the server must already hold an authorized order.
        Intent next = OlderScreensTest.waitForStart(checkout, ReceiptActivity.class);
        assertTrue(serverOrders().contains("\"result\":\"authorized\""));
        // Building the receipt shows the completion dialog. Afterwards the cart has zero lines and
        // exactly one order is stored on the device.
        Activity receipt = Robolectric.buildActivity(ReceiptActivity.class, next).setup().visible().get();
        assertTrue(dialogText().contains("Your order has been completed."));
        assertEquals(0, new CartAPI(app).getWineCartCount());
        assertEquals(1, OrderDBUtils.getAllOrders(app).size());
        receipt.findViewById(R.id.f_receipt_close_button).performClick();
        // Closing the receipt finishes it with RESULT_OK for the screen that started it.
        assertEquals(Activity.RESULT_OK, shadowOf(receipt).getResultCode());
    }

    // The address and card forms refuse what is missing or malformed; a declined card and an
    // unknown promo code are reported and place no order.
    @Test
    public void checkoutRefusesBadAddressCardAndDeclinedPayment() throws Exception {
        Activity checkout = openCheckout();
        checkout.findViewById(R.id.f_checkout_shipping_address_layout).performClick();
        Activity form = follow(checkout, ShippingAddressActivity.class);
        // An empty name is refused first. Then, with a name, a five-digit phone is refused for not
        // having ten digits. The form stays open both times.
        fillAddress(form, "", "6175550199");
        form.findViewById(R.id.f_shipping_address_save_button).performClick();
        assertTrue(dialogText().contains("Please enter your Full Name"));
        fillAddress(form, "Robin Park", "12345");
        form.findViewById(R.id.f_shipping_address_save_button).performClick();
        assertTrue(dialogText().contains("Please enter your 10-digit phone number including area code"));
        assertFalse(form.isFinishing());
        // The refused form is finished by hand, so the next enterAddress opens a fresh one.
        form.finish();

        enterAddress(checkout);
        // This number differs from the accepted one only in its last digit. It is refused as
        // invalid, so no card reaches checkout and place order stays disabled.
        enterCard(checkout, "4111111111111112");
        assertTrue(dialogText().contains("Invalid Credit Card Number, please re-enter"));
        assertFalse(checkout.findViewById(R.id.f_checkout_place_order_button).isEnabled());

        enterCard(checkout, "4111111111111111");
        ((CompoundButton) checkout.findViewById(R.id.f_checkout_age_checkbox)).setChecked(true);
        EditText promo = (EditText) checkout.findViewById(R.id.f_checkout_promocode_edittext);
        // An unknown code submitted with the Done action is checked against the server, and the
        // field's text turning red is how the refusal shows.
        promo.setText("NOPE");
        promo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> promo.getCurrentTextColor() == Color.RED);

        // Clearing the code and submitting again means the order below is placed with no promo
        // code.
        promo.setText("");
        promo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        checkout.findViewById(R.id.f_checkout_place_order_button).performClick();
        // sPaid is false here, cleared by @After, so the payment is declined. The dialog appears,
        // the server records a declined result and the cart keeps its one line.
        waitFor(() -> dialogText().contains("Could not authorized your credit card."));
        assertTrue(serverOrders().contains("\"result\":\"declined\""));
        assertEquals(1, new CartAPI(app).getWineCartCount());
    }

    // Google Wallet: the masked wallet's address checks the order, the full wallet's proxy
    // card pays it, and the receipt follows.
    @Test
    public void walletCheckoutPlacesTheOrder() throws Exception {
        // readyForTests lets the wallet button show in the cart, and sPaid lets the later payment
        // succeed. @After resets both.
        Wallet.readyForTests = true;
        BraintreeFragment.sPaid = true;
        MyWinesActivity hub = startHub(3);
        ViewGroup holder = (ViewGroup) hub.findViewById(R.id.dynamic_wallet_button_fragment);
        // The wallet button is the first child of its holder layout. Clicking it starts the masked
        // wallet load, and the action string proves this.
        holder.getChildAt(0).performClick();
        Intent load = shadowOf(hub).getNextStartedActivity();
        assertEquals("com.google.android.gms.wallet.ACTION_LOAD_MASKED_WALLET", load.getAction());
        // The hub receives a masked wallet with an MA address, which it hands to
        // WalletCheckoutActivity.
        MaskedWallet masked = new MaskedWallet("tx-1", "robin@example.com", new UserAddress("Robin Park",
                "40 Common Street", "", "", "Belmont", "MA", "02478", "US", "6175550199", "robin@example.com"));
        shadowOf(hub).receiveResult(load, Activity.RESULT_OK, new Intent().putExtra(WalletConstants.EXTRA_MASKED_WALLET, masked));

        final WalletCheckoutActivity first = follow(hub, WalletCheckoutActivity.class);
        // A wallet answering with a changed masked wallet only starts checkout again around it.
        MaskedWallet changed = new MaskedWallet("tx-2", "robin@example.com", new UserAddress("Robin Park",
                "12 Pleasant Street", "", "", "Belmont", "MA", "02478", "US", "6175550199", "robin@example.com"));
        first.onActivityResult(WalletCheckoutActivity.REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET, Activity.RESULT_OK,
                new Intent().putExtra(WalletConstants.EXTRA_MASKED_WALLET, changed));
        // Only this second screen is driven on. The final check that the server order holds 12
        // Pleasant Street proves it used the changed wallet.
        final WalletCheckoutActivity checkout = follow(first, WalletCheckoutActivity.class);
        final View place = checkout.findViewById(R.id.f_checkout_place_order_button);
        ((CompoundButton) checkout.findViewById(R.id.f_checkout_age_checkbox)).setChecked(true);
        // Place order becomes enabled once the masked address has priced the order and the age box
        // is ticked.
        waitFor(place::isEnabled);
        place.performClick();
        // After the click, the tax turning non-zero shows that the order check answered.
        waitFor(() -> !((TextView) checkout.findViewById(R.id.f_checkout_tax_textview)).getText().toString().equals("$0.00"));
        // Once the order is verified the full wallet is asked for, behind a progress that can't be cancelled.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && !shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        // The wallet answers the full wallet request with the proxy card.
        checkout.onActivityResult(WalletCheckoutActivity.REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET, Activity.RESULT_OK,
                new Intent().putExtra(WalletConstants.EXTRA_FULL_WALLET, new FullWallet(new ProxyCard("4111111111111111", "123", 12, 2030))));
        // Once the proxy card has paid, the receipt starts. The server order is authorized and
        // carries the changed street.
        OlderScreensTest.waitForStart(checkout, ReceiptActivity.class);
        assertTrue(serverOrders().contains("\"result\":\"authorized\""));
        assertTrue(serverOrders().contains("12 Pleasant Street"));
    }
}
