/*
 * Robolectric tests for the app's start screens and the hub's cellar, wine lists, pushes and
 * search. The start screens covered are the intro walkthrough with its skip, Facebook, Google and
 * email choices, the first-run session and next-start fetch, the location-based state prompt, and
 * email sign-up, sign-in and password reset. Tests build each activity from the intent the
 * previous screen started. They simulate connectivity, permissions, location fixes and activity
 * results through shadows, and wait for answers from the test server. Static helpers such as
 * dialogText, textOf, waitForStart, signUp and startHub are also imported by OldCartCheckoutTest.
 * Every test makes a fresh random email so its server account cannot clash with an earlier one.
 */
package com.ixverix.tnb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.ixverix.activity.BottleDetailsActivity;
import com.ixverix.activity.ChooseVintageActivity;
import com.ixverix.activity.IntroActivity;
import com.ixverix.activity.ListDialogActivity;
import com.ixverix.activity.LocationActivity;
import com.ixverix.activity.MyWinesActivity;
import com.ixverix.activity.SignUpActivity;
import com.ixverix.activity.WineGridActivity;
import com.ixverix.activity.WineListWebViewActivity;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.BottleList;
import com.ixverix.bean.PriceBean;
import com.ixverix.bean.State;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.database.PriceDatabaseUtils;
import com.ixverix.database.SessionDBUtils;
import com.ixverix.database.StateDBUtils;
import com.ixverix.database.UserDbUtils;
import com.ixverix.preference.IxverixPref;
import com.ixverix.utilities.AppDelegate;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.fragment.IntroViewFragment;
import com.ixverix.fragment.LoginFragment;
import com.ixverix.fragment.MyWineFragment;
import com.ixverix.fragment.SearchFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older screens' start (IntroActivity, opened by an explicit intent as Android opens a declared
 * activity), its login choices and first-run fetch, the email sign-up screen, and the hub's cellar,
 * wine lists and search.
 */
public class OlderScreensTest extends AppTest {

    /**
     * Set in setUp. getApplication is called per test.
     */
    private Application app;
    private String email;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /**
     * Returns the visible text of the latest dialog, or an empty string when there is none or it
     * is no longer showing. This makes contains checks fail instead of throw, and a dismissed
     * dialog reads as empty.
     */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : textOf(dialog.getWindow().getDecorView());
    }

    /**
     * Collects text depth-first, one line per visible TextView. Buttons and EditTexts count
     * because they extend TextView. Only each view's own visibility is checked, so a visible child
     * of a hidden parent still adds its text. For example, a row with a visible name and a GONE
     * price yields just the name followed by a newline.
     */
    static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /**
     * peek leaves the intent queued and get removes it, so the intent is consumed exactly once,
     * after something has been started. Only the first queued start is checked, so an earlier
     * unrelated start fails the assertion.
     */
    static Intent waitForStart(final Activity activity, Class<?> screen) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * An explicit intent, as Android would send for a declared activity, taken through create,
     * start and resume onto a visible window.
     */
    private IntroActivity startIntro() {
        Intent intent = new Intent(app, IntroActivity.class);
        return Robolectric.buildActivity(IntroActivity.class, intent).setup().visible().get();
    }

    /**
     * Returns the first fragment of the type that the intro's fragment manager holds. A drawable
     * of 0 matches any such fragment. Otherwise the fragment's resId argument must equal the
     * drawable, which tells the walkthrough pages apart. Returns null when nothing matches.
     */
    private static <T extends Fragment> T page(IntroActivity intro, Class<T> type, int drawable) {
        for (Fragment f : intro.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && (drawable == 0 || f.getArguments().getInt("resId") == drawable)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Swipes to the walkthrough's last page, which carries the login choices. */
    private static View enjoyPage(IntroActivity intro) {
        // Jumping without the smooth scroll and then idling lets the pager create the last page's
        // fragment before it is searched.
        intro.mIntroViewPager.setCurrentItem(4, false);
        idle();
        return page(intro, IntroViewFragment.class, R.drawable.enjoy).getView();
    }

    /**
     * Only the offline case changes anything: a null active network means no connection. Passing
     * true leaves Robolectric's default network in place.
     */
    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        if (!online) {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    // A first run without a connection shows the choices at once; the tour's last page skips
    // into the cellar.
    @Test
    public void skipPathReachesCellar() throws Exception {
        // Offline, the login fragment shows its choices at once instead of waiting for a session.
        // Its skip moves the pager to page 1 rather than leaving the intro.
        setOnline(false);
        IntroActivity intro = startIntro();
        View login = page(intro, LoginFragment.class, 0).getView();
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnemaillogin).getVisibility());
        login.findViewById(R.id.btnskip).performClick();
        assertEquals(1, intro.mIntroViewPager.getCurrentItem());

        // Skip on the last page finishes the intro, records the skip and starts the hub. The hub's
        // container then holds the cellar fragment.
        View skip = enjoyPage(intro).findViewById(R.id.btnskip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();

        Intent next = waitForStart(intro, MyWinesActivity.class);
        assertTrue(intro.isFinishing());
        assertTrue(IxverixAccount.getInstance(app).isHasSkipRecord());
        MyWinesActivity hub = Robolectric.buildActivity(MyWinesActivity.class, next).setup().visible().get();
        assertTrue(hub.getSupportFragmentManager().findFragmentById(R.id.s_old_container) instanceof MyWineFragment);
    }

    // Without a connection the Google choice says so instead of signing in.
    @Test
    public void googleChoiceOfflineShowsOfflineDialog() throws Exception {
        setOnline(false);
        IntroActivity intro = startIntro();
        page(intro, LoginFragment.class, 0).getView().findViewById(R.id.btngpluslogin).performClick();
        assertTrue(dialogText().contains("The Internet connection appears to be offline."));
        // No activity is started, so the offline dialog is the whole response.
        assertEquals(null, shadowOf(intro).getNextStartedActivity());
    }

    /** Online first run: waits for the app session to answer and the choices to show. */
    private IntroActivity introAfterSession() throws Exception {
        final IntroActivity intro = startIntro();
        final View login = page(intro, LoginFragment.class, 0).getView();
        // The email button becoming visible is the sign that the session request has answered.
        waitFor(() -> login.findViewById(R.id.btnemaillogin).getVisibility() == View.VISIBLE);
        return intro;
    }

    // Facebook on the last page: the log-in screen's token is bound to an account on the server.
    @Test
    public void facebookChoiceSignsInAndOpensCellar() throws Exception {
        IntroActivity intro = introAfterSession();
        enjoyPage(intro).findViewById(R.id.btnfblogin).performClick();
        // The Facebook choice starts LoginManager's login action. The test returns the token, user
        // id and email extras that the login screen's answer carries.
        Intent login = shadowOf(intro).getNextStartedActivity();
        assertEquals(LoginManager.ACTION_LOGIN, login.getAction());
        shadowOf(intro).receiveResult(login, Activity.RESULT_OK, new Intent()
                .putExtra("token", "fb-token").putExtra("userId", "fb-" + email).putExtra("email", email));

        // The hub opens only after the server has answered, and the user is then stored on the
        // device with this email and flagged as having an account.
        waitForStart(intro, MyWinesActivity.class);
        assertEquals(email, new UserDbUtils(app).getUser().getEmail());
        assertTrue(IxverixAccount.getInstance(app).isHasAccount());
    }

    // Google on the last page.
    @Test
    public void googleChoiceSignsInAndOpensCellar() throws Exception {
        // GET_ACCOUNTS is granted before the intro starts, so the click goes straight to the
        // Google sign-in intent.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        IntroActivity intro = introAfterSession();
        enjoyPage(intro).findViewById(R.id.btngpluslogin).performClick();
        Intent signIn = shadowOf(intro).getNextStartedActivity();
        assertEquals(Auth.ACTION_SIGN_IN, signIn.getAction());
        shadowOf(intro).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra("email", email).putExtra("id", "g-" + email).putExtra("idToken", "g-token"));

        waitForStart(intro, MyWinesActivity.class);
        assertEquals(email, new UserDbUtils(app).getUser().getEmail());
    }

    /**
     * Set by openSignUp. emailSignUpReturnsToIntroAndOpensCellar passes the same intent back with
     * receiveResult, so the intro can match the result to its request.
     */
    private Intent signUpIntent;

    /** Opens the email choice's sign-up screen from the intro's last page. */
    private SignUpActivity openSignUp(IntroActivity intro) {
        // The email choice on the last page must start SignUpActivity, and the same intent is then
        // built into that screen.
        enjoyPage(intro).findViewById(R.id.btnemaillogin).performClick();
        signUpIntent = shadowOf(intro).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), signUpIntent.getComponent().getClassName());
        return Robolectric.buildActivity(SignUpActivity.class, signUpIntent).setup().visible().get();
    }

    /**
     * A null name leaves the name field untouched, for the sign-in and password pages where only
     * the email and password are filled. An empty password is set as given.
     */
    static void fill(View form, String name, String mail, String password) {
        if (name != null) {
            ((TextView) form.findViewById(R.id.edtuname)).setText(name);
        }
        ((TextView) form.findViewById(R.id.edtmail)).setText(mail);
        ((TextView) form.findViewById(R.id.edtpwd)).setText(password);
    }

    /**
     * Switches the pager to the page and idles so its fragment has a view. Index 0 returns the
     * SignUpFragment's view. Any other index returns the first view of a fragment of another type.
     * Returns null when no fragment has a view.
     */
    static View signUpPage(SignUpActivity screen, int index) {
        ((android.support.v4.view.ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(index, false);
        idle();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && (index == 0) == (f instanceof com.ixverix.fragment.SignUpFragment)) {
                return f.getView();
            }
        }
        return null;
    }


    // The first run opens an app session; the next start fetches the ship-to states, the
    // Braintree key and the orders, asks for the location and opens the cellar of the user the
    // session recorded.
    @Test
    public void firstRunSessionThenNextStartFetchesAndOpensCellar() throws Exception {
        introAfterSession();
        // The first run records an app session and a skip record before any choice is made.
        assertNotNull(SessionDBUtils.getAppSession(app));
        assertTrue(IxverixAccount.getInstance(app).isHasSkipRecord());

        // The second start goes straight to the hub, then fetches the Braintree key and the
        // shippable states. The server's list makes MA shippable and TX not.
        IntroActivity again = startIntro();
        waitForStart(again, MyWinesActivity.class);
        final IxverixPref pref = new IxverixPref(app);
        waitFor(() -> !StringUtils.isBlank(pref.getBraintreeKey())
                && StateDBUtils.checkIsShippableState(app, "Massachusetts", "MA"));
        assertFalse(StateDBUtils.checkIsShippableState(app, "Texas", "TX"));
        // The location permission is asked for on this start.
        assertTrue(Arrays.asList(shadowOf(again).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    /**
     * A later start on a device at that place: the location the start asks for is granted and a fix
     * comes. Gives the shipping-state prompt that opens over the hub.
     */
    private Intent promptOnStartAt(double latitude, double longitude) throws Exception {
        introAfterSession();
        IntroActivity again = startIntro();
        waitForStart(again, MyWinesActivity.class);
        // The permission request is the next started intent after the hub. Consuming it here
        // leaves the LocationActivity start as the next one in the queue.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(again).getNextStartedActivity().getAction());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The device knows where it is; once the location is granted, a fix comes.
        LocationManager locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // A fix is simulated before the grant and again after the permission result is handled, so
        // the start gets one whether it reads the last known location or listens for updates.
        shadowOf(locations).simulateLocation(here);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowActivity.PermissionsRequest asked = shadowOf(again).getLastRequestedPermission();
        // Both permissions are reported granted under the request code the start used, and 0 is
        // PackageManager.PERMISSION_GRANTED.
        again.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        shadowOf(locations).simulateLocation(here);
        return waitForStart(again, LocationActivity.class);
    }

    // Granted the location in Vermont, the start asks whether Vermont is the shipping state:
    // Yes keeps it, Change opens the state list.
    @Test
    @Config(shadows = GivenGeocoder.class)
    public void grantedLocationInVermontAsksToConfirmTheState() throws Exception {
        // GivenGeocoder stands in for the Geocoder and is primed with an address in Montpelier,
        // Vermont at the same coordinates passed to promptOnStartAt.
        GivenGeocoder.answer("109 State St", "Montpelier", "Vermont", "05609", 44.2623, -72.5808);
        Intent prompt = promptOnStartAt(44.2623, -72.5808);
        Activity yes = Robolectric.buildActivity(LocationActivity.class, prompt).setup().get();
        assertTrue(dialogText().contains("Your shipping location is set to Vermont. Is that correct?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Yes finishes the prompt and stores VT as the current state.
        assertTrue(yes.isFinishing());
        assertEquals("VT", IxverixAccount.getInstance(app).currentStateCode());

        // The same prompt intent builds a second LocationActivity, and its negative button,
        // Change, opens the state list marked by its for extra.
        Activity change = Robolectric.buildActivity(LocationActivity.class, prompt).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("states", waitForStart(change, ListDialogActivity.class).getStringExtra("for"));
    }

    // Granted the location outside the US, the start asks for a valid US state.
    @Test
    @Config(shadows = GivenGeocoder.class)
    public void grantedLocationAbroadAsksForAUsState() throws Exception {
        Address abroad = GivenGeocoder.answer("275 Rue Notre-Dame E", "Montreal", "Quebec", "H2Y 1C6", 45.5088, -73.5540);
        // Setting the country to Canada makes the prompt ask for a US state. Its positive button
        // is Choose state instead of a confirmation.
        abroad.setCountryName("Canada");
        abroad.setCountryCode("CA");
        Robolectric.buildActivity(LocationActivity.class, promptOnStartAt(45.5088, -73.5540)).setup().get();
        assertTrue(dialogText().contains("To see wine prices, you must choose a valid US state."));
        assertEquals("Choose state", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    // Sign up from the intro's email choice: result 121 takes the intro to the cellar.
    @Test
    public void emailSignUpReturnsToIntroAndOpensCellar() throws Exception {
        IntroActivity intro = introAfterSession();
        SignUpActivity signUp = openSignUp(intro);
        View form = signUpPage(signUp, 0);
        fill(form, "Robin", email, "secret9");
        form.findViewById(R.id.btnsignup).performClick();
        // The sign-up screen finishes with result 121 once the server accepts the account.
        waitFor(signUp::isFinishing);
        assertEquals(121, shadowOf(signUp).getResultCode());

        // Returning 121 on the captured request makes the intro start the hub. The new user is
        // then stored on the device.
        shadowOf(intro).receiveResult(signUpIntent, 121, null);
        waitForStart(intro, MyWinesActivity.class);
        assertEquals(email, new UserDbUtils(app).getUser().getEmail());
    }

    // What the sign-up page refuses before asking the server, and what the server refuses.
    @Test
    public void signUpRefusesMissingFieldsBadEmailShortPasswordAndTakenEmail() throws Exception {
        SignUpActivity signUp = openSignUp(introAfterSession());
        View form = signUpPage(signUp, 0);
        // Each case holds an email, a password and the expected message's resource id written as a
        // string so it fits the String[][]. The id is parsed back to look the message up. Checks
        // run in this order: empty email, malformed email, then a five-character password.
        String[][] cases = {
                {"", "secret9", R.string.entermail + ""},
                {"not-an-email", "secret9", R.string.invalidmailinsignup + ""},
                {email, "12345", R.string.passvalid + ""}};
        for (String[] c : cases) {
            fill(form, "Robin", c[0], c[1]);
            form.findViewById(R.id.btnsignup).performClick();
            idle();
            // The email is the assertion message, so a failure names its case.
            assertTrue(c[0], dialogText().contains(app.getString(Integer.parseInt(c[2]))));
            // Dismissing the dialog makes the next dialogText read the new dialog instead of this
            // one.
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertFalse(signUp.isFinishing());

        fill(form, "Robin", "demo@example.com", "secret9");
        form.findViewById(R.id.btnsignup).performClick();
        waitFor(() -> dialogText().contains("Email has already been taken"));
        assertFalse(signUp.isFinishing());
    }

    // Sign in: result 101, the cellar opens and the user is signed in (not a guest).
    @Test
    public void emailSignInOpensCellarWithResult101() throws Exception {
        SignUpActivity signUp = openSignUp(introAfterSession());
        // Page 1 is the sign-in form. A wrong password is refused by the server, and the dialog is
        // dismissed before the retry.
        View form = signUpPage(signUp, 1);
        fill(form, null, "demo@example.com", "wrong-password");
        form.findViewById(R.id.btnsignin).performClick();
        waitFor(() -> dialogText().contains("Invalid email or password"));
        ShadowDialog.getLatestDialog().dismiss();

        fill(form, null, "demo@example.com", "secret1");
        form.findViewById(R.id.btnsignin).performClick();
        // A right password starts the hub and finishes the sign-up screen with
        // RESULT_SIGNUP_ACTIVITY. The user then has an account rather than a skip.
        waitForStart(signUp, MyWinesActivity.class);
        assertTrue(signUp.isFinishing());
        assertEquals(SignUpActivity.RESULT_SIGNUP_ACTIVITY, shadowOf(signUp).getResultCode());
        assertTrue(IxverixAccount.getInstance(app).isHasAccount());
    }

    // Forgot password: a malformed address is refused on the screen, an unknown one by the
    // server, a known one gets the email.
    @Test
    public void forgotPasswordChecksTheAddress() throws Exception {
        SignUpActivity signUp = openSignUp(introAfterSession());
        View form = signUpPage(signUp, 1);
        // A malformed address is refused on the screen without a server call, so idle is enough
        // before reading the dialog.
        fill(form, null, "not-an-email", "");
        form.findViewById(R.id.textforgotpwd).performClick();
        idle();
        assertTrue(dialogText().contains(app.getString(R.string.invalidmail)));
        ShadowDialog.getLatestDialog().dismiss();

        // The random address is unknown to the server, which refuses it. The registered demo
        // address then gets the reset email message.
        fill(form, null, email, "");
        form.findViewById(R.id.textforgotpwd).performClick();
        waitFor(() -> dialogText().contains(app.getString(R.string.message_email_incorrect)));
        ShadowDialog.getLatestDialog().dismiss();

        fill(form, null, "demo@example.com", "");
        form.findViewById(R.id.textforgotpwd).performClick();
        waitFor(() -> dialogText().contains(app.getString(R.string.message_email_forgot_password_sent)));
    }

    /** Adds a wine to this device's cellar on the server, as an earlier run of the app would have. */
    static void serverCork(String params) throws Exception {
        // Posts the form-encoded parameters, followed by this device's id, to the test server's
        // corks endpoint. params are appended as given, so callers must encode them. Any status
        // below 300 passes.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "corks").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write((params + "&device_id=" + Utils.deviceId(RuntimeEnvironment.getApplication())).getBytes("UTF-8"));
        assertTrue(c.getResponseCode() < 300);
    }

    /** Lays the window out again, as the next frame would after lists and menus change. */
    static void layout(Activity activity) {
        // Runs pending tasks, then measures the decor view with exact specs at its current size
        // and lays it out. Afterwards list and grid children exist for getChildAt and clicks.
        idle();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
    }

    /** Signs up a new user on the sign-up screen, as the intro's email choice opens it. */
    static String signUp() throws Exception {
        // Opens the sign-up screen directly rather than through the intro. It signs up a fresh
        // random email with the name and password the other tests use, and waits until the screen
        // finishes, which it does once the server accepts the account. Returns that email.
        String mail = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        SignUpActivity screen = Robolectric.buildActivity(SignUpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SignUpActivity.class)).setup().visible().get();
        View form = signUpPage(screen, 0);
        fill(form, "Robin", mail, "secret9");
        form.findViewById(R.id.btnsignup).performClick();
        waitFor(screen::isFinishing);
        return mail;
    }

    static MyWinesActivity startHub(int tab) throws Exception {
        // index picks the hub's tab, and the tests use 0 for the cellar, 1 for wine lists, 2 for
        // search and 3 for the cart.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyWinesActivity.class).putExtra("index", tab);
        MyWinesActivity hub = Robolectric.buildActivity(MyWinesActivity.class, intent).setup().visible().get();
        // Waits until the cellar service flag is clear before idling, so assertions see the
        // fetched cellar.
        waitFor(() -> !MyWinesActivity.isMyWineServiceRunning);
        idle();
        return hub;
    }

    /**
     * Returns the grid of the given cellar page from the hub's fragment list. That page's fragment
     * must already have a view.
     */
    private static AbsListView grid(MyWinesActivity hub, int page) {
        return (AbsListView) hub.mFragList.get(page).getView().findViewById(R.id.grid_view);
    }

    // The cellar's tabs list the user's wines from the server; a wine opens its details.
    @Test
    public void cellarTabsListWinesAndOpenDetails() throws Exception {
        // The first cork marks a wine as wanted. The second rates another wine 4 and marks it
        // owned.
        serverCork("cork[bottle_id]=50012&cork[want]=true");
        serverCork("cork[bottle_id]=50022&cork[cork_rating]=4&cork[own]=true");
        MyWinesActivity hub = startHub(0);
        // Page 0 lists both corks and page 1 only one. The wanted wine lands in wishList, the
        // rated one in ratedList, and there are no purchases.
        assertEquals(2, grid(hub, 0).getAdapter().getCount());
        ViewPager pager = (ViewPager) hub.findViewById(R.id.f_mywine_view_pager);
        pager.setCurrentItem(1, false);
        idle();
        assertEquals(1, grid(hub, 1).getAdapter().getCount());
        assertEquals("50012", hub.wishList.get(0).getBottle_id());
        assertEquals("50022", hub.ratedList.get(0).getBottle_id());
        assertTrue(hub.purchasedList == null || hub.purchasedList.isEmpty());

        pager.setCurrentItem(0, false);
        // Without this layout the grid has no children to click after the pager moves back.
        layout(hub);
        grid(hub, 0).getChildAt(0).performClick();
        Intent details = shadowOf(hub).getNextStartedActivity();
        assertEquals(BottleDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details intent is marked as coming from the cellar. The details screen built from it
        // shows the wine's name from the bottle extra.
        assertEquals("mywine", details.getStringExtra("from"));
        Activity screen = Robolectric.buildActivity(BottleDetailsActivity.class, details).setup().visible().get();
        assertTrue(textOf(screen.getWindow().getDecorView()).contains(((Bottle) details.getSerializableExtra("bottle")).getWine_name()));
    }

    // The cellar's XML service hands a text answer back as the server sent it, as the JSON one does.
    @Test
    public void xmlServiceGivesTextAnswersAsSent() throws Exception {
        AppDelegate delegate = (AppDelegate) app;
        // Both services are asked for the Braintree key, and the XML service must return the same
        // non-blank text as the JSON service.
        String key = delegate.getService().getBraintreeKey().execute().body();
        assertFalse(StringUtils.isBlank(key));
        assertEquals(key, delegate.getXmlService().getBraintreeKey().execute().body());
    }

    /** The wine lists tab's first venue, opened from the hub, once its four wines are listed. */
    private static Activity openWineList() throws Exception {
        MyWinesActivity hub = startHub(1);
        final ListView venues = (ListView) hub.findViewById(R.id.f_wine_venue_listview);
        // The test server lists two venues. Clicking the image in the first venue row's view
        // starts WineGridActivity, which is built and waited on until its four wines are listed.
        waitFor(() -> venues.getAdapter() != null && venues.getAdapter().getCount() == 2);
        venues.getAdapter().getView(0, null, venues).findViewById(R.id.e_wine_venue_list_row_imageView).performClick();
        Activity list = Robolectric.buildActivity(WineGridActivity.class, shadowOf(hub).getNextStartedActivity()).setup().visible().get();
        final AbsListView wines = (AbsListView) list.findViewById(R.id.f_wine_gridview);
        waitFor(() -> wines.getAdapter() != null && wines.getAdapter().getCount() == 4);
        return list;
    }

    /** The search tab's results for the query, once the two wines are listed. */
    private static ListView searchResults(MyWinesActivity hub, String query) throws Exception {
        layout(hub);
        SearchView search = (SearchView) ((Toolbar) hub.findViewById(R.id.s_old_toolbar)).getMenu().getItem(0).getActionView();
        assertTrue(search.requestFocus());
        shadowOf(hub).setCurrentFocus(search.findFocus());
        search.setQuery(query, true);
        final ListView results = (ListView) hub.findViewById(R.id.f_search_listview);
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 2
                && results.getAdapter().getItem(0) instanceof Bottle);
        return results;
    }

    // A stored price that has no retail price is skipped: the wine list and the search still
    // show the prices of the wines they list.
    @Test
    public void aStoredPriceWithoutRetailPriceLeavesTheOtherPricesShown() throws Exception {
        IxverixAccount.getInstance(app).setShippingState(new State("Massachusetts", "MA"));
        // This price has a bottle id and a state but no retail price, and it is saved directly to
        // the price store.
        PriceBean unpriced = new PriceBean();
        unpriced.setBottleId("50011");
        unpriced.setStateCode("MA");
        new PriceDatabaseUtils(app).savePrices(new ArrayList<>(Arrays.asList(unpriced)));

        final AbsListView wines = (AbsListView) openWineList().findViewById(R.id.f_wine_gridview);
        // The first wine in the list still shows a dollar price although an unpriced row is
        // stored.
        waitFor(() -> textOf(wines.getAdapter().getView(0, null, wines)).contains("$"));

        // The search shows its stored prices when it comes back to the front.
        ActivityController<MyWinesActivity> hub = Robolectric.buildActivity(MyWinesActivity.class,
                new Intent(app, MyWinesActivity.class).putExtra("index", 2)).setup().visible();
        final ListView results = searchResults(hub.get(), "bluestone");
        final Bottle first = (Bottle) results.getAdapter().getItem(0), second = (Bottle) results.getAdapter().getItem(1);
        waitFor(() -> new PriceDatabaseUtils(app).getAllPrices().stream().anyMatch(p -> !StringUtils.isBlank(p.getIxverixRetailPrice())
                && (p.getBottleId().equals(first.getBottle_id()) || p.getBottleId().equals(second.getBottle_id()))));
        // Pausing and resuming brings the search back to the front, which makes it show the stored
        // prices. At least one of its two rows must show a dollar sign.
        hub.pause().resume();
        waitFor(() -> textOf(results.getAdapter().getView(0, null, results)).contains("$")
                || textOf(results.getAdapter().getView(1, null, results)).contains("$"));
    }

    // A row that a wine without a label takes over shows the default image, not the label of
    // the wine it showed before.
    @Test
    public void wineListRowOfAWineWithoutLabelShowsTheDefaultImage() throws Exception {
        FragmentActivity list = (FragmentActivity) openWineList();
        AbsListView wines = (AbsListView) list.findViewById(R.id.f_wine_gridview);
        // layout creates the grid's children, so the first row view exists. The test waits until
        // it has loaded a label other than the default image.
        layout(list);
        View row = wines.getChildAt(0);
        final ImageView image = (ImageView) row.findViewById(R.id.e_wine_list_row_imageview);
        waitFor(() -> image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.default_wine_image);

        // A wine with only a name, and so no label, replaces position 1 in the fragment's bottle
        // list, read by reflection through DiscoverTest.getField.
        Bottle unlabelled = new Bottle();
        unlabelled.setWine_name("House Red");
        Fragment grid = list.getSupportFragmentManager().findFragmentById(R.id.s_old_container);
        ((BottleList) DiscoverTest.getField(grid, "mBottleList")).getBottels().set(1, unlabelled);
        // Rebinding position 1 into the row that already shows a label must reset the image to the
        // default instead of keeping the old label.
        wines.getAdapter().getView(1, row, wines);
        assertEquals(R.drawable.default_wine_image, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    // The same for a row of the search's results.
    @Test
    public void searchRowOfAWineWithoutLabelShowsTheDefaultImage() throws Exception {
        MyWinesActivity hub = startHub(2);
        ListView results = searchResults(hub, "bluestone");
        layout(hub);
        View row = results.getChildAt(0);
        final ImageView image = (ImageView) row.findViewById(R.id.e_search_list_wine_row_imageview);
        waitFor(() -> image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.default_wine_image);

        Bottle unlabelled = new Bottle();
        unlabelled.setWine_name("House Red");
        // The search's bottles are held by its SearchFragment. Position 1 is replaced there, then
        // rebound into the laid-out first row.
        for (Fragment f : hub.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchFragment) ((ArrayList<Bottle>) DiscoverTest.getField(f, "mBottles")).set(1, unlabelled);
        }
        results.getAdapter().getView(1, row, results);
        assertEquals(R.drawable.default_wine_image, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    // A wine of the list goes to its details with its expert rating, and no price in its place.
    @Test
    public void wineListPassesTheExpertRatingOn() throws Exception {
        Activity list = openWineList();
        ((AbsListView) list.findViewById(R.id.f_wine_gridview)).performItemClick(null, 0, 0);
        Bottle wine = (Bottle) shadowOf(list).getNextStartedActivity().getSerializableExtra("bottle");
        assertEquals("Maison Clairet Cotes du Rhone", wine.getWine_name());
        assertEquals("89", wine.getAverage_expert_rating());
        assertNull(wine.getAverage_retail_price());
    }

    // The wine lists tab lists the venues; a venue opens its list of wines with prices.
    @Test
    public void wineListsShowVenuesAndTheirWines() throws Exception {
        IxverixAccount.getInstance(app).setShippingState(new State("Massachusetts", "MA"));
        MyWinesActivity hub = startHub(1);
        final ListView venues = (ListView) hub.findViewById(R.id.f_wine_venue_listview);
        // The venues come from the test server. The first row is checked by its visible text, and
        // its image opens that venue's wine grid.
        waitFor(() -> venues.getAdapter() != null && venues.getAdapter().getCount() == 2);
        View row = venues.getAdapter().getView(0, null, venues);
        assertTrue(textOf(row).contains("The Corner Bistro"));
        row.findViewById(R.id.e_wine_venue_list_row_imageView).performClick();

        Intent next = shadowOf(hub).getNextStartedActivity();
        assertEquals(WineGridActivity.class.getName(), next.getComponent().getClassName());
        final Activity list = Robolectric.buildActivity(WineGridActivity.class, next).setup().visible().get();
        final AbsListView wines = (AbsListView) list.findViewById(R.id.f_wine_gridview);
        // The wait holds until all four wines are listed and the first row shows a dollar price.
        waitFor(() -> wines.getAdapter() != null && wines.getAdapter().getCount() == 4
                && textOf(wines.getAdapter().getView(0, null, wines)).contains("$"));
        assertTrue(textOf(wines.getAdapter().getView(0, null, wines)).contains("Maison Clairet"));

        // The venue's banner opens its page once it has loaded.
        final ImageView banner = (ImageView) list.findViewById(R.id.f_wine_grid_header_imageview);
        // The banner acts only after it has loaded. It then opens the venue's wine_list.xml from
        // the test server in the web view screen.
        waitFor(() -> banner.getDrawable() != null);
        banner.performClick();
        Intent page = shadowOf(list).getNextStartedActivity();
        assertEquals(WineListWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.baseUrl() + "venues/1/wine_list.xml", page.getStringExtra("url"));
    }

    // After the skip path, a push that names a venue's wine list, a wine or a cork opens it
    // from the hub.
    @Test
    public void pushesOpenTheWineListTheWineAndTheCork() throws Exception {
        // A skip record lets the hub open on a push without sending the user back to the intro.
        IxverixAccount.getInstance(app).setIsHasSkipRecord(true);
        // A wine list push opens the grid for venue 2, which lists four wines under that venue's
        // title.
        MyWinesActivity hub = Robolectric.buildActivity(MyWinesActivity.class, OldAccountTest.push("dryncdirect://wine_list/venues/2")).setup().get();
        Activity list = BottleDetailsTest.follow(hub, WineGridActivity.class);
        final AbsListView wines = (AbsListView) list.findViewById(R.id.f_wine_gridview);
        waitFor(() -> wines.getAdapter() != null && wines.getAdapter().getCount() == 4);
        assertEquals("Harbor Oyster Bar", list.getActionBar().getTitle().toString());

        // A bottle push opens details, which fetches the wine named by the push and shows its
        // name.
        hub = Robolectric.buildActivity(MyWinesActivity.class, OldAccountTest.push("dryncdirect://bottle/bottles/50081")).setup().get();
        Activity wine = Robolectric.buildActivity(BottleDetailsActivity.class, waitForStart(hub, BottleDetailsActivity.class)).setup().visible().get();
        waitFor(() -> textOf(wine.getWindow().getDecorView()).contains("Costa Brava Albarino"));

        // The cork is first put on the server with a known uuid. The cork push then opens details
        // for its wine, with that uuid carried in the bottle extra.
        serverCork("cork[bottle_id]=50012&cork[uuid]=pushed-cork&cork[want]=true");
        hub = Robolectric.buildActivity(MyWinesActivity.class, OldAccountTest.push("dryncdirect://cork/corks/pushed-cork")).setup().get();
        Bottle corked = (Bottle) waitForStart(hub, BottleDetailsActivity.class).getSerializableExtra("bottle");
        assertEquals("50012", corked.getBottle_id());
        assertEquals("pushed-cork", corked.getCork_uuid());
    }

    // The search tab suggests words, searches the catalogue and opens the vintage choice.
    @Test
    public void searchSuggestsFindsAndChoosesVintage() throws Exception {
        MyWinesActivity hub = startHub(2);
        layout(hub);
        SearchView search = (SearchView) ((Toolbar) hub.findViewById(R.id.s_old_toolbar)).getMenu().getItem(0).getActionView();
        assertTrue(search.requestFocus());
        // Robolectric's activity reports the focused view only when told.
        shadowOf(hub).setCurrentFocus(search.findFocus());
        // Without submitting, the partial query shows word suggestions, and the first one contains
        // Bluestone.
        search.setQuery("bluest", false);
        ListView results = (ListView) hub.findViewById(R.id.f_search_listview);
        assertTrue(textOf(results.getAdapter().getView(0, null, results)).contains("Bluestone"));

        // Submitting runs the catalogue search. The wait holds until two results are listed and
        // the first is a Bottle rather than a suggestion.
        search.setQuery("bluestone", true);
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 2
                && results.getAdapter().getItem(0) instanceof Bottle);
        // The first result opens the vintage choice, marked as coming from search. The vintage
        // screen built from it lists 2017.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        Intent next = shadowOf(hub).getNextStartedActivity();
        assertEquals(ChooseVintageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isFromSearchWine", false));
        Activity vintages = Robolectric.buildActivity(ChooseVintageActivity.class, next).setup().visible().get();
        assertTrue(textOf(vintages.getWindow().getDecorView()).contains("2017"));
    }
}
