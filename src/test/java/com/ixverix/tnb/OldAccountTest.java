/*
 * Robolectric tests drive the older account screens, the shipping-state prompt, the invite screen
 * and push routing against the test server. Most tests sign up with OlderScreensTest.signUp and
 * open the hub with startHub(4), then step through child screens. follow(parent, class) yields the
 * child Activity, and returnResult(parent, child) is called once the child is done. Results are
 * checked in three places: the hub's views, the local IxverixAccount and preferences, and the
 * server profile read by serverProfile(). Slow effects are polled with waitFor. The push tests
 * call the notification receiver directly and inspect the intent it starts.
 */
package com.ixverix.tnb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.braintreepayments.api.BraintreeFragment;
import com.facebook.login.LoginManager;
import com.ixverix.activity.IntroActivity;
import com.ixverix.activity.ListDialogActivity;
import com.ixverix.activity.LocationActivity;
import com.ixverix.activity.MyWinesActivity;
import com.ixverix.activity.PaymentInfoActivity;
import com.ixverix.activity.PurchaseHistoryActivity;
import com.ixverix.activity.ScanActivity;
import com.ixverix.activity.ShareWineActivity;
import com.ixverix.activity.ShippingAddressActivity;
import com.ixverix.activity.WebViewActivity;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.State;
import com.ixverix.database.UserDbUtils;
import com.ixverix.fragment.ShippingAddressFragment;
import com.ixverix.preference.IxverixPref;
import com.ixverix.services.utils.IntentReceiver;
import com.ixverix.utilities.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;

import static com.ixverix.tnb.BottleDetailsTest.follow;
import static com.ixverix.tnb.BottleDetailsTest.pick;
import static com.ixverix.tnb.BottleDetailsTest.returnResult;
import static com.ixverix.tnb.OlderScreensTest.dialogText;
import static com.ixverix.tnb.OlderScreensTest.startHub;
import static com.ixverix.tnb.OlderScreensTest.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older account tab (AccountFragment) and the screens it opens, the shipping-state prompt
 * (LocationActivity), the invite screen (ShareWineActivity) and push routing (PushUtils).
 */
public class OldAccountTest extends AppTest {

    /**
     * The application is looked up again before each test in setUp, so the tests can read
     * IxverixAccount, IxverixPref and strings from it.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The server profile is fetched for this device's id. Its whole body comes back as one string,
     * which tests search with contains.
     */
    static String serverProfile() throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "profile.json?device_id="
                + Utils.deviceId(RuntimeEnvironment.getApplication())).openStream()) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // stream. On an empty body it throws NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    // The account shows the user; the shipping address (with its state picker) is saved on
    // the server and the card locally; the policies, rating and feedback open.
    @Test
    public void accountEditsAddressAndCardAndOpensPolicies() throws Exception {
        // signUp returns the address used, which the form's email field reuses below.
        String mail = OlderScreensTest.signUp();
        MyWinesActivity hub = startHub(4);
        assertTrue(textOf(hub.findViewById(R.id.f_account_username_textview)).contains("Robin"));

        hub.findViewById(R.id.f_account_shipping_address_layout).performClick();
        // Tapping the address row must start ShippingAddressActivity. The state field in turn
        // opens the ListDialogActivity of states.
        Activity form = follow(hub, ShippingAddressActivity.class);
        form.findViewById(R.id.f_shipping_address_state_edittext).performClick();
        Activity states = follow(form, ListDialogActivity.class);
        pick(states, R.id.s_dialog_list, "Massachusetts");
        // Handing the picked state back to the form fills its state field before the other fields
        // are typed in.
        returnResult(form, states);
        ((TextView) form.findViewById(R.id.f_shipping_address_fullname_edittext)).setText("Robin Park");
        ((TextView) form.findViewById(R.id.f_shipping_address_street_edittext)).setText("40 Common Street");
        ((TextView) form.findViewById(R.id.f_shipping_address_city_edittext)).setText("Belmont");
        ((TextView) form.findViewById(R.id.f_shipping_address_zipcode_edittext)).setText("02478");
        ((TextView) form.findViewById(R.id.f_shipping_address_phoneno_edittext)).setText("6175550199");
        ((TextView) form.findViewById(R.id.f_shipping_address_emailid_edittext)).setText(mail);
        // Saving hands the form's result to the hub. The street shows there at once, but reaching
        // the server is asynchronous, so the profile is polled.
        form.findViewById(R.id.f_shipping_address_save_button).performClick();
        returnResult(hub, form);
        assertEquals("40 Common Street", ((TextView) hub.findViewById(R.id.f_account_shipping_address_street)).getText().toString());
        waitFor(() -> serverProfile().contains("40 Common Street"));

        hub.findViewById(R.id.f_account_payment_info_layout).performClick();
        Activity card = follow(hub, PaymentInfoActivity.class);
        ((TextView) card.findViewById(R.id.payment_info_cardnumber_edittext)).setText("4111111111111112");
        // This number differs from the accepted one only in its last digit. The error dialog shows
        // it is rejected before any save.
        card.findViewById(R.id.payment_info_save_button).performClick();
        assertTrue(dialogText().contains("Invalid Credit Card Number, please re-enter"));
        ((TextView) card.findViewById(R.id.payment_info_cardnumber_edittext)).setText("4111111111111111");
        ((TextView) card.findViewById(R.id.payment_info_cvv_edittext)).setText("123");
        card.findViewById(R.id.payment_info_save_button).performClick();
        returnResult(hub, card);
        // The accepted card is only checked in the local account, not on the server.
        assertEquals("4111111111111111", IxverixAccount.getInstance(app).getCreditCard().getCardNumber());

        hub.findViewById(R.id.f_account_shipping_policy_textview).performClick();
        // getNextStartedActivity takes started intents one at a time in order. So each click below
        // is paired with the single intent it started.
        Intent policy = shadowOf(hub).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), policy.getComponent().getClassName());
        assertEquals(app.getString(R.string.account_shipping_policy), policy.getStringExtra("title"));
        hub.findViewById(R.id.f_account_rate_textview).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(hub).getNextStartedActivity().getAction());
        hub.findViewById(R.id.f_account_send_feedback_textview).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(hub).getNextStartedActivity().getAction());
    }

    // A state the shop doesn't ship to is taken, with a warning.
    @Test
    public void addressInAStateNotShippedToWarns() throws Exception {
        OlderScreensTest.signUp();
        MyWinesActivity hub = startHub(4);
        hub.findViewById(R.id.f_account_shipping_address_layout).performClick();
        Activity form = follow(hub, ShippingAddressActivity.class);
        // The first list is the states shipped to; the next one holds them all.
        form.findViewById(R.id.f_shipping_address_state_edittext).performClick();
        // The first pick of Massachusetts, from the shipped-to list, leaves the form ready to
        // offer the full list on the next tap.
        Activity first = follow(form, ListDialogActivity.class);
        pick(first, R.id.s_dialog_list, "Massachusetts");
        returnResult(form, first);
        form.findViewById(R.id.f_shipping_address_state_edittext).performClick();
        Activity states = follow(form, ListDialogActivity.class);
        pick(states, R.id.s_dialog_list, "Utah");
        // Picking a state outside the shipped-to list returns RESULT_CHANGE_STATE_DIALOG instead
        // of a plain result.
        assertEquals(ShippingAddressFragment.RESULT_CHANGE_STATE_DIALOG, shadowOf(states).getResultCode());
        returnResult(form, states);
        assertTrue(dialogText().contains("We can not ship directly to your state"));
        // The warning does not reject the pick: the field still shows Utah.
        assertEquals("Utah", ((TextView) form.findViewById(R.id.f_shipping_address_state_edittext)).getText().toString());
    }

    // The Facebook auto-share switch logs in with Facebook and turns auto-share on.
    @Test
    public void facebookAutoShareLogsInWithFacebook() throws Exception {
        OlderScreensTest.signUp();
        MyWinesActivity hub = startHub(4);
        CompoundButton autoShare = (CompoundButton) hub.findViewById(R.id.f_account_switch);
        // Checking the switch is what starts the Facebook login. The intent it started is read
        // next.
        autoShare.setChecked(true);
        Intent login = shadowOf(hub).getNextStartedActivity();
        assertEquals(LoginManager.ACTION_LOGIN, login.getAction());
        // A fake login result is fed back. The random user id gives each run a distinct Facebook
        // user.
        shadowOf(hub).receiveResult(login, Activity.RESULT_OK, new Intent()
                .putExtra("token", "fb-token").putExtra("userId", "fb-" + UUID.randomUUID()).putExtra("email", "fb@example.com"));
        // The flag is kept in the user database as the string "true", and it is written
        // asynchronously, hence the poll.
        waitFor(() -> "true".equals(new UserDbUtils(app).getUser().isFacebookAutoShare()));
        assertTrue(IxverixAccount.getInstance(app).isFacebookAutoShareEnabled());
        // The switch shows the setting, and turning it off turns auto-share off.
        assertTrue(autoShare.isChecked());
        // Turning the switch off must take effect at once, since the flag is asserted right after
        // with no wait.
        autoShare.setChecked(false);
        assertFalse(IxverixAccount.getInstance(app).isFacebookAutoShareEnabled());
    }

    // Logging out asks first, clears the account and returns to the intro, where the skip
    // path is offered again.
    @Test
    public void logoutReturnsToTheIntro() throws Exception {
        OlderScreensTest.signUp();
        MyWinesActivity hub = startHub(4);
        // The account page's profile answer arrives first: a later one would store the user again.
        letAnswersArrive();
        hub.findViewById(R.id.f_account_logout_btn).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The intro must be started from the hub before the account state is checked.
        Intent intro = OlderScreensTest.waitForStart(hub, IntroActivity.class);
        assertFalse(IxverixAccount.getInstance(app).isHasAccount());
        assertTrue(new IxverixPref(app).getHasLogoutRecord());
        // The skip record is cleared, so the intro offers the skip path again.
        assertFalse(IxverixAccount.getInstance(app).isHasSkipRecord());
        assertTrue(hub.isFinishing());
    }

    // The shipping-state prompt, as the location screens open it: "Yes" keeps the state
    // found; "Choose state" picks one.
    @Test
    public void shippingStatePromptKeepsOrPicksTheState() throws Exception {
        // The extras mirror what the location screens pass. Here a "state" is given, so the
        // positive ("Yes") button keeps Massachusetts.
        Intent found = new Intent(app, LocationActivity.class).putExtra("title", "Shipping Location")
                .putExtra("body", "Your shipping location is set to Massachusetts. Is that correct?")
                .putExtra("cancelButtonTitle", "Change").putExtra("otherButtonTitle", "Yes").putExtra("state", "Massachusetts");
        Activity prompt = Robolectric.buildActivity(LocationActivity.class, found).setup().get();
        assertTrue(dialogText().contains("Is that correct?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The full name given in the extras ends up stored as its code, MA.
        assertEquals("MA", IxverixAccount.getInstance(app).currentStateCode());
        assertTrue(prompt.isFinishing());

        Intent outside = new Intent(app, LocationActivity.class).putExtra("title", "Shipping Location")
                .putExtra("body", "It looks like you are outside the US.").putExtra("cancelButtonTitle", "No thanks")
                .putExtra("otherButtonTitle", "Choose state");
        // This prompt carries no "state" extra. Its positive ("Choose state") button opens the
        // state list instead.
        Activity again = Robolectric.buildActivity(LocationActivity.class, outside).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Activity states = follow(again, ListDialogActivity.class);
        pick(states, R.id.s_dialog_list, "New York");
        returnResult(again, states);
        // The picked New York is stored as code NY once the list's result reaches the prompt.
        assertEquals("NY", IxverixAccount.getInstance(app).currentStateCode());
    }

    // The drawer's invite opens the share screen for the app; a message carries the invite.
    @Test
    public void inviteFriendsByMessageOrMail() throws Exception {
        // startHub(0) is used because the invite button lives in the drawer, not on the account
        // page.
        MyWinesActivity hub = startHub(0);
        hub.findViewById(R.id.drawer_btn_invite).performClick();
        Activity share = follow(hub, ShareWineActivity.class);
        assertEquals("Invite Friends via", ((TextView) share.findViewById(R.id.txt_header)).getText().toString());
        share.findViewById(R.id.btn_msg).performClick();
        Intent sms = shadowOf(share).getNextStartedActivity();
        // The message intent carries the invite text in its sms_body extra. Sending it finishes
        // the share screen.
        assertTrue(sms.getStringExtra("sms_body").contains("wine app"));
        assertTrue(share.isFinishing());

        // A second share screen is built straight from an intent with from=mywine, to test the
        // mail button apart from the drawer path.
        Activity mail = Robolectric.buildActivity(ShareWineActivity.class,
                new Intent(app, ShareWineActivity.class).putExtra("from", "mywine")).setup().get();
        mail.findViewById(R.id.btn_mail).performClick();
        Intent email = shadowOf(mail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("I think you'll love this wine app", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** Opens a push with that url, as Urban Airship hands it on; gives the screen it starts. */
    static Intent push(String url) {
        // The receiver is called directly with the opened-push action and the url. Whatever it
        // starts is then read from the application's shadow, which is null when nothing was
        // started.
        Application app = RuntimeEnvironment.getApplication();
        new IntentReceiver().onReceive(app, new Intent("com.urbanairship.push.NOTIFICATION_OPENED").putExtra("url", url));
        return shadowOf(app).getNextStartedActivity();
    }

    // An opened push is routed by its type: cart, wine lists, camera, cellar, a bottle (with
    // its promo code) and a wine list; pushes needing a sign-in are dropped for a first-run user.
    @Test
    public void pushesOpenTheirScreens() throws Exception {
        // Before the skip record is set, the user counts as first-run, so this bottle push starts
        // nothing.
        assertNull(push("dryncdirect://bottle/bottles/50031"));
        IxverixAccount.getInstance(app).setIsHasSkipRecord(true);

        Intent cart = push("dryncdirect://cart");
        assertEquals(MyWinesActivity.class.getName(), cart.getComponent().getClassName());
        // The cart and wine-list pushes both open MyWinesActivity, told apart only by their
        // "index" extras, 3 and 1.
        assertEquals(3, cart.getIntExtra("index", -1));
        assertEquals(1, push("dryncdirect://wine_lists").getIntExtra("index", -1));
        assertEquals("push_To_cellar", push("dryncdirect://cellar").getStringExtra("from"));
        Intent bottle = push("dryncdirect://bottle/bottles/promo_code=SAVE5");
        assertEquals("push", bottle.getStringExtra("from"));
        // The promo code inside the bottle url is saved to preferences as the email promo code.
        assertEquals("SAVE5", new IxverixPref(app).getEmailPromoCode());
        assertEquals("push_to_list", push("dryncdirect://wine_list/venues/1").getStringExtra("from"));

        Intent camera = push("dryncdirect://camera");
        assertEquals("push_to_camera", camera.getStringExtra("from"));
        // Building the hub from the cart push's intent must show WineCartFragment in the old
        // container.
        MyWinesActivity hub = Robolectric.buildActivity(MyWinesActivity.class, cart).setup().get();
        assertTrue(hub.getSupportFragmentManager().findFragmentById(R.id.s_old_container) instanceof com.ixverix.fragment.WineCartFragment);
        // The camera push's intent makes the hub start ScanActivity as soon as it is set up.
        ActivityController<MyWinesActivity> scanning = Robolectric.buildActivity(MyWinesActivity.class, camera).setup();
        assertEquals(ScanActivity.class.getName(), shadowOf(scanning.get()).getNextStartedActivity().getComponent().getClassName());
        // Turning the device keeps the chosen tab and opens the scanner no second time.
        scanning.get().findViewById(R.id.s_old_tab_cart).performClick();
        // The cart tab is chosen before recreating. The rebuilt hub must start no scanner again
        // and must keep the cart fragment.
        scanning.recreate();
        assertNull(shadowOf(scanning.get()).getNextStartedActivity());
        assertTrue(scanning.get().getSupportFragmentManager().findFragmentById(R.id.s_old_container) instanceof com.ixverix.fragment.WineCartFragment);
    }

    // The purchase history lists the orders by date, with their result.
    @Test
    public void purchaseHistoryListsOrdersByDate() throws Exception {
        // The shipping state is set before signUp, so the checkout below runs for Massachusetts.
        IxverixAccount.getInstance(app).setShippingState(new State("Massachusetts", "MA"));
        OlderScreensTest.signUp();
        BottleDetailsTest.addToCart(0);
        // sPaid is a static flag on BraintreeFragment. It is reset in finally so that a failure
        // here can't leak it into later tests.
        BraintreeFragment.sPaid = true;
        try {
            Activity checkout = OldCartCheckoutTest.openCheckout();
            OldCartCheckoutTest.enterAddress(checkout);
            OldCartCheckoutTest.enterCard(checkout, "4111111111111111");
            ((CompoundButton) checkout.findViewById(R.id.f_checkout_age_checkbox)).setChecked(true);
            EditText promo = (EditText) checkout.findViewById(R.id.f_checkout_promocode_edittext);
            promo.setText("WELCOME10");
            // The promo code is applied through the Done editor action, not just by setting the
            // text.
            promo.onEditorAction(EditorInfo.IME_ACTION_DONE);
            checkout.findViewById(R.id.f_checkout_place_order_button).performClick();
            OlderScreensTest.waitForStart(checkout, com.ixverix.activity.ReceiptActivity.class);
            // The checkout asks for the purchase history once the order is placed.
            waitFor(() -> com.ixverix.database.OrderDBUtils.getAllOrders(app) != null);
        } finally {
            BraintreeFragment.sPaid = false;
        }

        MyWinesActivity hub = startHub(4);
        final TextView receipts = (TextView) hub.findViewById(R.id.f_account_purchase_history_textview);
        // The account page's receipt count is loaded asynchronously. It must read as the
        // one-receipt label before the history is opened.
        waitFor(() -> receipts.getText().toString().equals(app.getString(R.string.label_1_receipt)));
        hub.findViewById(R.id.f_account_purchase_history_layout).performClick();
        Activity history = follow(hub, PurchaseHistoryActivity.class);
        final ExpandableListView orders = (ExpandableListView) history.findViewById(R.id.order_list);
        waitFor(() -> orders.getExpandableListAdapter() != null && orders.getExpandableListAdapter().getGroupCount() == 1);
        String header = textOf(orders.getExpandableListAdapter().getGroupView(0, false, null, orders));
        // (?s) lets . match newlines. The header must be two digits, a word, four digits, then
        // "-authorized", with anything after.
        assertTrue(header, header.matches("(?s)\\d\\d \\w+ \\d{4}-authorized.*"));
        // The order's promo row shows its discount in dollars, as the rows beside it.
        View receipt = orders.getExpandableListAdapter().getChildView(0, 0, true, null, orders);
        // The discount comes from the WELCOME10 code applied at checkout, and it is shown in
        // dollars.
        assertEquals("$1.49", ((TextView) receipt.findViewById(R.id.txt_promo_discount_value)).getText().toString());
    }
}
