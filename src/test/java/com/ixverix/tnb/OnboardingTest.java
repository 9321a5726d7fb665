/*
 * Drives the app's onboarding screens under Robolectric and checks two things: what the user sees,
 * and what the server records for the device. The user-facing checks cover the fragment in
 * signupContainer, the latest dialog, enabled buttons, finishing activities and result codes. The
 * server-side checks read profile.json directly. Every scenario starts from the launcher intent
 * through intro(). The chain emailPage, signInPage and googleSignIn then leads deeper, and the
 * StoreSelectionTest helpers carry a user on to the main screen. The device field, set before each
 * test, ties the app's ANDROID_ID to the server profile that profile(device) reads back.
 */
package com.ixverix.tnb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixverix.activity.WLIntroActivity;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.activity.WLSignUpActivity;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.fragment.WLSignInAcceptLocationFragment;
import com.ixverix.fragment.WLSignInAcceptNotificationFragment;
import com.ixverix.fragment.WLSignInFragment;
import com.ixverix.fragment.WLSignUpEnterEmailFragment;
import com.ixverix.fragment.WLSignUpEnterNameFragment;
import com.ixverix.preference.IxverixPref;
import com.localytics.android.Localytics;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Onboarding: the intro's ways in, email sign-up and sign-in, Google and Facebook
 * through their stand-ins, guest access, the notification choice and logging out, each from the
 * app's start against the replacement server.
 */
public class OnboardingTest extends AppTest {

    /**
     * Per-test device id. The app runs with it as ANDROID_ID, and the server profile checks query
     * with the same value.
     */
    private String device;

    /**
     * Runs before every test, so no test sees accounts or guest records left on the server by
     * another.
     */
    @Before
    public void newDevice() {
        device = "onboarding-" + UUID.randomUUID();
        // Written into the secure settings before any activity is built, so the app reads this id
        // from its first screen on.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, device);
    }

    @Test
    public void introOffersSignUpSignInAndGuest() throws Exception {
        // Comes from intro(), which already asserts the launcher forwarded a first-run user here.
        WLIntroActivity intro = intro();
        TextView signIn = intro.findViewById(R.id.textSignIn);
        Spanned text = (Spanned) signIn.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("Sign in or continue as guest", text.toString());
        assertEquals(2, links.length);
        // Index 1 is the guest link. continueAsGuest relies on this span order when it clicks
        // links[1].
        assertEquals("continue as guest", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());

        links[0].onClick(signIn);
        // Started for result, which is why the intro reacts to the result codes replayed below.
        ShadowActivity.IntentForResult started = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(WLSignUpActivity.class.getName(), started.intent.getComponent().getClassName());
        // Sign-up opened from the intro carries no "to" extra, while the location step opened
        // after guest or social sign-in carries an empty one (see assertLocationStep).
        assertNull(started.intent.getStringExtra("to"));
        // Robolectric only records the started intent, so the sign-up activity is built from it by
        // hand.
        WLSignUpActivity signUp = Robolectric.buildActivity(WLSignUpActivity.class, started.intent).setup().get();
        assertTrue(top(signUp) instanceof WLSignUpEnterEmailFragment);

        // Cancel on the email page comes back as RESULT_CANCELED and leaves the intro open.
        signUp.findViewById(R.id.buttonCancelSignUpEnterEmail).performClick();
        assertTrue(signUp.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signUp).getResultCode());
        // The same recorded intent is replayed twice. The first, RESULT_CANCELED, must leave the
        // intro open. The second, RESULT_OK, must close it.
        shadowOf(intro).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertFalse(intro.isFinishing());
        // A finished sign-up (RESULT_OK) closes the intro.
        shadowOf(intro).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void socialSignInWithoutNetworkSaysSo() throws Exception {
        WLIntroActivity intro = intro();
        ConnectivityManager cm = (ConnectivityManager) intro.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes any connectivity check report offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        intro.findViewById(R.id.buttonSignInGoogle).performClick();
        assertEquals(intro.getString(R.string.netcheck_msg), dialogMessage());
        // No Google sign-in intent may be started when the network check fails.
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void emailSignUpOfNewUserAsksNameThenLocation() throws Exception {
        // A random address guarantees the server has never seen it, so it takes the new-user
        // branch.
        WLSignUpActivity signUp = emailPage(intro());
        String email = "new-" + UUID.randomUUID() + "@example.com";
        signUp.<TextView>findViewById(R.id.editEmailEnterEmail).setText(email);
        signUp.findViewById(R.id.buttonContinueEmail).performClick();
        // The email is checked with the server, so the switch to the name page arrives later, not
        // on the click itself.
        waitFor(() -> top(signUp) instanceof WLSignUpEnterNameFragment);

        View next = signUp.findViewById(R.id.buttonContinueSignUp);
        // The name page is prefilled with the email entered on the previous page.
        assertEquals(email, signUp.<TextView>findViewById(R.id.editEmailSignUp).getText().toString());
        signUp.<TextView>findViewById(R.id.editFirstNameSignUp).setText("Ada");
        signUp.<TextView>findViewById(R.id.editLastNameSignUp).setText("Lovelace");
        next.performClick();
        waitFor(() -> top(signUp) instanceof WLSignInAcceptLocationFragment);

        JsonObject profile = profile(device);
        assertEquals(email, profile.get("email").getAsString());
        assertEquals("Ada", profile.get("first_name").getAsString());
        assertEquals("Lovelace", profile.get("last_name").getAsString());
        // The username the account got at sign-up stays; only a user without one takes the first name.
        assertEquals(email.substring(0, email.indexOf('@')), profile.get("user_name").getAsString());
        assertFalse(profile.get("guest").getAsBoolean());
        assertEquals(email, IxverixAccount.getInstance(signUp).getCurrentUser().getEmail());
        assertFalse(new IxverixPref(signUp).getIsGuest());
        String id = profile.get("id").getAsString();
        // The install event reaches the outside "nanigans" service asynchronously. The test waits
        // for a request whose user_id matches the new profile id and whose type is "install".
        waitFor(() -> server.outsideRequests("nanigans").stream()
                .anyMatch(q -> id.equals(q.get("user_id")) && "install".equals(q.get("type"))));
    }

    @Test
    public void emailOfExistingUserSignsInWithPassword() throws Exception {
        String email = "known-" + UUID.randomUUID() + "@example.com";
        // signInPage registers the email from another device first, so the email page routes to
        // sign-in instead of name entry.
        WLSignUpActivity signUp = signInPage(email);
        idle();

        TextView password = signUp.findViewById(R.id.editPasswordSignIn);
        View next = signUp.findViewById(R.id.buttonContinueSignIn);
        assertEquals(email, signUp.<TextView>findViewById(R.id.editEmailSignIn).getText().toString());
        // Continue starts disabled because the password field is empty.
        assertFalse(next.isEnabled());

        // A wrong password is refused: the server's message shows and the page can be tried again.
        password.setText("wrong-one");
        next.performClick();
        // The button is disabled while the request runs, so its re-enabling signals that the
        // server's refusal has arrived.
        waitFor(() -> next.isEnabled());
        assertEquals("Invalid email or password", dialogMessage());
        assertTrue(password.isEnabled());

        // "secret12" is the password signInPage registered for this email.
        password.setText("secret12");
        next.performClick();
        waitFor(() -> top(signUp) instanceof WLSignInAcceptLocationFragment);
        assertEquals(email, profile(device).get("email").getAsString());
        assertEquals(email, IxverixAccount.getInstance(signUp).getCurrentUser().getEmail());
    }

    @Test
    public void forgotPasswordSendsInstructions() throws Exception {
        String email = "forgetful-" + UUID.randomUUID() + "@example.com";
        WLSignUpActivity signUp = signInPage(email);
        idle();

        signUp.findViewById(R.id.textForgotPassword).performClick();
        // The dialog's message matching the expected text is itself the wait condition, since the
        // reset request is answered asynchronously.
        waitFor(() -> signUp.getString(R.string.message_email_forgot_password_sent).equals(dialogMessage()));
        assertEquals("Password Reset Instructions Sent", dialogTitle());
    }

    // Going back from the sign-in page sends its Sign In event with the page as the previous view.
    @Test
    public void leavingSignInTagsItAsThePreviousView() throws Exception {
        String email = "returning-" + UUID.randomUUID() + "@example.com";
        WLSignUpActivity signUp = signInPage(email);
        // Count of events before going back, so only events logged by the back press are
        // considered.
        int before = Localytics.EVENTS.size();

        signUp.onBackPressed();
        assertTrue(top(signUp) instanceof WLSignUpEnterEmailFragment);
        // lastIndexOf picks the newest "Sign In" event. EVENT_ATTRIBUTES is read at the same index
        // as EVENTS.
        int sent = Localytics.EVENTS.lastIndexOf("Sign In");
        assertTrue(sent >= before);
        // The previous view is the fragment class's simple name.
        assertEquals("WLSignInFragment", Localytics.EVENT_ATTRIBUTES.get(sent).get("PreviousView"));
    }

    @Test
    public void emailAndNameChecksKeepContinueOff() throws Exception {
        WLSignUpActivity signUp = emailPage(intro());
        TextView email = signUp.findViewById(R.id.editEmailEnterEmail);
        View next = signUp.findViewById(R.id.buttonContinueEmail);
        // Continue is disabled while the email field is empty.
        assertFalse(next.isEnabled());

        // A malformed address is caught before any request.
        email.setText("not-an-email");
        // Any non-empty text enables Continue. The format is checked only on click.
        assertTrue(next.isEnabled());
        next.performClick();
        assertEquals(signUp.getString(R.string.invalid_email_format), email.getError().toString());
        // The format error is shown both on the field and in a dialog, and the page stays on email
        // entry.
        assertEquals(signUp.getString(R.string.invalid_email_format), dialogMessage());
        assertTrue(top(signUp) instanceof WLSignUpEnterEmailFragment);

        email.setText("");
        assertFalse(next.isEnabled());

        email.setText("names-" + UUID.randomUUID() + "@example.com");
        next.performClick();
        waitFor(() -> top(signUp) instanceof WLSignUpEnterNameFragment);
        // Lets the name page settle after the switch before its fields and button are read.
        idle();
        View nameNext = signUp.findViewById(R.id.buttonContinueSignUp);
        TextView first = signUp.findViewById(R.id.editFirstNameSignUp);
        TextView last = signUp.findViewById(R.id.editLastNameSignUp);
        // The name page's Continue needs both first and last name non-empty. Clearing either turns
        // it off again, as the last steps show.
        assertFalse(nameNext.isEnabled());
        first.setText("Ada");
        assertFalse(nameNext.isEnabled());
        last.setText("Lovelace");
        assertTrue(nameNext.isEnabled());
        first.setText("");
        assertFalse(nameNext.isEnabled());
    }

    @Test
    public void googleSignInBindsTheAccount() throws Exception {
        WLIntroActivity intro = intro();
        intro.findViewById(R.id.buttonSignInGoogle).performClick();
        ShadowActivity.IntentForResult started = shadowOf(intro).getNextStartedActivityForResult();
        // The click starts the Google sign-in intent for result. Its result carries the account
        // data the app sends to the server.
        assertEquals(Auth.ACTION_SIGN_IN, started.intent.getAction());

        String email = "google-" + UUID.randomUUID() + "@example.com";
        Intent account = new Intent()
                .putExtra(Auth.EXTRA_EMAIL, email)
                .putExtra(Auth.EXTRA_ID, "g-" + UUID.randomUUID())
                .putExtra(Auth.EXTRA_ID_TOKEN, "token-" + UUID.randomUUID());
        // Email, account id and id token come back as extras of the result intent.
        shadowOf(intro).receiveResult(started.intent, Activity.RESULT_OK, account);
        // The intro finishes only after the account is bound, so this wait also covers the server
        // round trip.
        waitFor(intro::isFinishing);

        assertLocationStep(shadowOf(intro).getNextStartedActivity());
        JsonObject profile = profile(device);
        assertEquals(email, profile.get("email").getAsString());
        // The profile reports the Google link as the string "true", not a JSON boolean.
        assertEquals("true", profile.get("has_google_plus").getAsString());
        assertFalse(new IxverixPref(intro).getIsGuest());
        // The Google email is also kept in preferences as the wallet account name.
        assertEquals(email, new IxverixPref(intro).getGoogleWalletAccountName());
    }

    @Test
    public void cancelledGoogleSignInShowsItsError() throws Exception {
        WLIntroActivity intro = intro();
        intro.findViewById(R.id.buttonSignInGoogle).performClick();
        ShadowActivity.IntentForResult started = shadowOf(intro).getNextStartedActivityForResult();
        // A cancelled Google sign-in with an empty data intent ends in the Google error dialog,
        // and the intro stays open.
        shadowOf(intro).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
        idle();
        assertEquals(intro.getString(R.string.error_google_plus), dialogMessage());
        assertFalse(intro.isFinishing());
    }

    @Test
    public void facebookSignInBindsTheAccount() throws Exception {
        WLIntroActivity intro = intro();
        intro.findViewById(R.id.buttonSignInFacebook).performClick();
        ShadowActivity.IntentForResult started = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, started.intent.getAction());
        // The Facebook login must request the "email" permission. The returned email arrives as a
        // plain "email" extra.
        assertTrue(started.intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS).contains("email"));

        String email = "facebook-" + UUID.randomUUID() + "@example.com";
        Intent login = new Intent()
                .putExtra(LoginManager.EXTRA_TOKEN, "fb-token-" + UUID.randomUUID())
                .putExtra(LoginManager.EXTRA_USER_ID, "fb-" + UUID.randomUUID())
                .putExtra("email", email);
        shadowOf(intro).receiveResult(started.intent, Activity.RESULT_OK, login);
        waitFor(intro::isFinishing);

        assertLocationStep(shadowOf(intro).getNextStartedActivity());
        JsonObject profile = profile(device);
        assertEquals(email, profile.get("email").getAsString());
        // As with Google, the link is reported as the string "true".
        assertEquals("true", profile.get("has_facebook_connect").getAsString());
        assertFalse(new IxverixPref(intro).getIsGuest());
    }

    @Test
    public void cancelledFacebookLoginShowsItsMessage() throws Exception {
        WLIntroActivity intro = intro();
        intro.findViewById(R.id.buttonSignInFacebook).performClick();
        ShadowActivity.IntentForResult started = shadowOf(intro).getNextStartedActivityForResult();
        // A cancelled Facebook login arrives with null data and shows the Facebook cancel message
        // instead of the Google error.
        shadowOf(intro).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(intro.getString(R.string.cancel_login_facebook), dialogMessage());
        assertFalse(intro.isFinishing());
    }

    @Test
    public void continueAsGuest() throws Exception {
        WLIntroActivity intro = intro();
        TextView signIn = intro.findViewById(R.id.textSignIn);
        Spanned text = (Spanned) signIn.getText();
        // Span 1 is the "continue as guest" link verified in introOffersSignUpSignInAndGuest.
        text.getSpans(0, text.length(), ClickableSpan.class)[1].onClick(signIn);
        waitFor(intro::isFinishing);

        assertLocationStep(shadowOf(intro).getNextStartedActivity());
        IxverixPref pref = new IxverixPref(intro);
        assertTrue(pref.getIsGuest());
        IxverixAccount account = IxverixAccount.getInstance(intro);
        // A guest has a skip record but no account.
        assertTrue(account.isHasSkipRecord());
        assertFalse(account.isHasAccount());
        // The guest's user id in the app matches the server profile id for this device, and that
        // profile is flagged guest.
        assertEquals(profile(device).get("id").getAsString(), account.getCurrentUser().get_id());
        assertTrue(profile(device).get("guest").getAsBoolean());
    }

    @Test
    public void skippingNotificationsIsRecordedAndOpensMain() throws Exception {
        // Reaches the location step as a guest through the StoreSelectionTest helpers. Choosing a
        // store then leads to the notification page.
        WLSignUpActivity signUp = StoreSelectionTest.guestAtLocationStep();
        signUp.findViewById(R.id.buttonContinue).performClick();
        StoreSelectionTest.clickStore(StoreSelectionTest.storeList(signUp), "Belmont Wine Cellar");
        waitFor(() -> top(signUp) instanceof WLSignInAcceptNotificationFragment);

        signUp.findViewById(R.id.textSkipNotification).performClick();
        IxverixAccount account = IxverixAccount.getInstance(signUp);
        assertTrue(account.isHasNotificationPermissionRecord());
        // Skipping still writes a permission record, with notifications marked not allowed. That
        // record is what separates a finished first run from the unfinished one in
        // unfinishedFirstRunGoesBackToIntro.
        assertFalse(account.isNotificationAllowed());
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertTrue(signUp.isFinishing());
        // The main screen now opens for this user instead of sending them back to the intro.
        WLMainActivity main = open(WLMainActivity.class, StoreSelectionTest.started(signUp, WLMainActivity.class));
        assertFalse(main.isFinishing());
    }

    @Test
    public void guestLogsOutFromTheDrawer() throws Exception {
        WLMainActivity main = StoreSelectionTest.finishOnboarding(StoreSelectionTest.guestAtLocationStep(), "Belmont Wine Cellar");
        NavigationView nav = main.findViewById(R.id.nvView);
        // For a guest the logout item is titled as sign up or sign in. For a signed-in user it
        // reads logout.
        assertEquals(main.getString(R.string.menu_signup_or_signin), nav.getMenu().findItem(R.id.navLogout).getTitle().toString());

        drawerItem(main, R.id.navLogout);
        // A guest is sent to the intro without a confirmation dialog, and the main screen
        // finishes.
        assertEquals(WLIntroActivity.class.getName(), StoreSelectionTest.started(main, WLIntroActivity.class).getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertSignedOut(main);
    }

    @Test
    public void signedInUserConfirmsLogout() throws Exception {
        WLIntroActivity intro = intro();
        // Signs in through Google first. The intro then starts the location step, which is opened
        // from its recorded intent.
        String email = googleSignIn(intro);
        WLSignUpActivity signUp = open(WLSignUpActivity.class, shadowOf(intro).getNextStartedActivity());
        WLMainActivity main = StoreSelectionTest.finishOnboarding(signUp, "Belmont Wine Cellar");
        NavigationView nav = main.findViewById(R.id.nvView);
        assertEquals(main.getString(R.string.button_logout), nav.getMenu().findItem(R.id.navLogout).getTitle().toString());

        // Offline the user is told and stays signed in.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be restored after the offline attempt.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        drawerItem(main, R.id.navLogout);
        assertEquals(main.getString(R.string.netcheck_msg), dialogMessage());
        assertFalse(main.isFinishing());
        // The offline attempt leaves the server profile still tied to the Google email.
        assertEquals(email, profile(device).get("email").getAsString());

        shadowOf(cm).setActiveNetworkInfo(online);
        drawerItem(main, R.id.navLogout);
        // Online, a confirmation dialog appears first. Its positive button performs the logout.
        assertEquals(main.getString(R.string.confirm_logout), dialogMessage());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout completes asynchronously. The current user becoming null marks its end.
        waitFor(() -> IxverixAccount.getInstance(main).getCurrentUser() == null);
        // The intro opens in a new task, which closes the main screen.
        Intent next = StoreSelectionTest.started(main, WLIntroActivity.class);
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertSignedOut(main);
        // The server no longer knows this device as the user: it is a new guest.
        JsonObject now = profile(device);
        assertTrue(now.get("guest").getAsBoolean());
        // After logout the device's profile carries no email: either the key is absent or its
        // value is JSON null.
        assertTrue(!now.has("email") || now.get("email").isJsonNull());
    }

    @Test
    public void unfinishedFirstRunGoesBackToIntro() throws Exception {
        // A guest who left before choosing notifications has no permission record yet.
        StoreSelectionTest.guestAtLocationStep();
        assertTrue(IxverixAccount.getInstance(context()).isHasSkipRecord());
        assertFalse(IxverixAccount.getInstance(context()).isHasNotificationPermissionRecord());
        // intro() itself asserts that the launcher finishes main and forwards to the intro; the
        // null check only gives that call a place in the test.
        assertTrue(intro() != null);
    }

    // ---- helpers ---------------------------------------------------------------------------------------------

    /** Google sign-in on the intro, through its stand-in, for a new account; gives the email. */
    static String googleSignIn(WLIntroActivity intro) throws Exception {
        // A fresh random email makes the server create a new account, not reuse one.
        return googleSignIn(intro, "google-" + UUID.randomUUID() + "@example.com");
    }

    /** Google sign-in on the intro with the Google account of this email; gives the email. */
    static String googleSignIn(WLIntroActivity intro, String email) throws Exception {
        intro.findViewById(R.id.buttonSignInGoogle).performClick();
        ShadowActivity.IntentForResult started = shadowOf(intro).getNextStartedActivityForResult();
        Intent account = new Intent()
                .putExtra(Auth.EXTRA_EMAIL, email)
                .putExtra(Auth.EXTRA_ID, "g-" + UUID.randomUUID())
                .putExtra(Auth.EXTRA_ID_TOKEN, "token-" + UUID.randomUUID());
        shadowOf(intro).receiveResult(started.intent, Activity.RESULT_OK, account);
        // Returns only after the intro finishes. Callers then read the next started activity,
        // which is the location step.
        waitFor(intro::isFinishing);
        return email;
    }

    /** Opens the drawer, taps an item and lets the drawer close, as a person would. */
    static void drawerItem(Activity main, int item) {
        // Opens, settles, acts, settles. Each settle lets the slide animation finish, so the open
        // and closed assertions see the drawer's final state.
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        NavigationView nav = main.findViewById(R.id.nvView);
        // Runs the menu item as if tapped. The activity's listener is expected to close the
        // drawer, as the final assertion checks.
        nav.getMenu().performIdentifierAction(item, 0);
        settle(drawer);
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
    }

    /** Runs the drawer's slide frame by frame, as the screen's drawing does on a device. */
    private static void settle(DrawerLayout drawer) {
        // 120 frames of 16 ms advance about 1920 ms of main-looper time. Each computeScroll moves
        // the drawer one step, as a frame draw would.
        for (int i = 0; i < 120; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        // Runs whatever the finished slide posted, such as drawer listeners.
        idle();
    }

    /**
     * Signed out means no user, no fulfiller, no skip record, not a guest, and an empty stored
     * user id. Both logout tests require all of these.
     */
    private static void assertSignedOut(Context context) {
        IxverixAccount account = IxverixAccount.getInstance(context);
        assertNull(account.getCurrentUser());
        assertNull(account.getCurrentFulfiller());
        assertFalse(account.isHasSkipRecord());
        assertFalse(new IxverixPref(context).getIsGuest());
        assertEquals("", new IxverixPref(context).getUserId());
    }

    static Context context() {
        // The Robolectric application that every helper here uses as its context.
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher as Android opens it; a first-run user lands on the intro. */
    static WLIntroActivity intro() {
        // The same launch intent the home screen would use, so the app's real entry activity is
        // exercised.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // For a first-run user main finishes in onCreate, so open() goes no further than create.
        Activity main = open(WLMainActivity.class, launch);
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WLIntroActivity.class.getName(), next.getComponent().getClassName());
        // Built fully and made visible, so clicks and span callbacks behave as on screen.
        return Robolectric.buildActivity(WLIntroActivity.class, next).setup().visible().get();
    }

    /** Starts an activity as Android does: one that finishes in onCreate goes no further. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Only create runs first. Later lifecycle steps are skipped when the activity already
        // finished in onCreate.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** The intro's Sign up button, followed to the email page. */
    /** The sign-in page that the email of an account made on another device leads to. */
    static WLSignUpActivity signInPage(String email) throws Exception {
        // Registering from a different device makes the email known to the server without tying it
        // to this test's device.
        register("elsewhere-" + UUID.randomUUID(), email, "secret12");
        WLSignUpActivity signUp = emailPage(intro());
        signUp.<TextView>findViewById(R.id.editEmailEnterEmail).setText(email);
        signUp.findViewById(R.id.buttonContinueEmail).performClick();
        // A known email leads to the sign-in page, not the name page.
        waitFor(() -> top(signUp) instanceof WLSignInFragment);
        return signUp;
    }

    static WLSignUpActivity emailPage(WLIntroActivity intro) {
        intro.findViewById(R.id.buttonSignUp).performClick();
        // Sign-up is started for result, and its recorded intent is used to build the email page.
        Intent next = shadowOf(intro).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(WLSignUpActivity.class, next).setup().visible().get();
    }

    /** After guest or social sign-in the location step comes next. */
    static void assertLocationStep(Intent next) {
        assertEquals(WLSignUpActivity.class.getName(), next.getComponent().getClassName());
        // The location step is reached with an empty "to" extra, unlike the null one on the
        // intro's sign-up path.
        assertEquals("", next.getStringExtra("to"));
        WLSignUpActivity signUp = Robolectric.buildActivity(WLSignUpActivity.class, next).setup().get();
        assertTrue(top(signUp) instanceof WLSignInAcceptLocationFragment);
    }

    static Fragment top(FragmentActivity activity) {
        // Runs pending main-looper work first, so committed fragment transactions are applied
        // before the container is read.
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.signupContainer);
    }

    static String dialogMessage() {
        return dialogText(android.R.id.message);
    }

    static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while no dialog is showing. Equality checks used as wait conditions then
        // simply fail until one appears.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // Tries the AppCompat title id first, then the framework's "alertTitle" id found by name,
        // so both kinds of alert dialog are covered.
        View title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        if (title == null) {
            title = dialog.findViewById(context().getResources().getIdentifier("alertTitle", "id", "android"));
        }
        return title == null ? null : ((TextView) title).getText().toString();
    }

    static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // Null when the latest dialog has no view with that id.
        TextView view = dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The server's profile of a device, as the app reads it. */
    static JsonObject profile(String device) throws Exception {
        // Reads the profile the server holds for the given device id and parses it as a JSON
        // object.
        return new JsonParser().parse(http("GET", "profile.json?device_id=" + device, null)).getAsJsonObject();
    }

    /** An account made on another device, as someone who signed up before; gives its id. */
    static String register(String otherDevice, String email, String password) throws Exception {
        // Creates the account with its password given twice, as password and confirmation.
        String answer = http("POST", "users.json", "{\"device_id\":\"" + otherDevice + "\",\"user\":{\"email\":\"" + email
                + "\",\"password\":\"" + password + "\",\"password_confirmation\":\"" + password + "\"}}");
        // The new account's id is read from the "data" object of the reply.
        return new JsonParser().parse(answer).getAsJsonObject().getAsJsonObject("data").get("id").getAsString();
    }

    /** A call to the server as another client would make it; a body is JSON or, otherwise, a form. */
    static String http(String method, String path, String body) throws Exception {
        // server comes from AppTest; paths here are relative to its base URL.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            // A body starting with "{" is sent as JSON; any other body is sent as a form.
            c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws here for error statuses, so a failed call surfaces as an
        // exception and not as a returned body.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until read stops returning data; -1 marks the end of the
            // stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // The reply body is decoded as UTF-8, matching how the request body was encoded.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
