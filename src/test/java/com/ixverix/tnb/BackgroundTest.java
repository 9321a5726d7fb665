/*
 * Drives the app's background work end to end against the replacement server and compares the
 * app's local tables with what the server holds. Each test sets up a returning guest of one store
 * under its own device id, so server-side favourites and sessions stay apart between tests.
 * Helpers open a bottle page by deep link, switch the reported connectivity, and read the server's
 * favourites or user ids over plain HTTP. Waits idle the main looper until the app's answers have
 * arrived.
 */
package com.ixverix.tnb;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.ixverix.activity.WLIntroActivity;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.activity.WebViewActivity;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.UserBean;
import com.ixverix.database.RequestQueueDBUtils;
import com.ixverix.database.SessionDBUtils;
import com.ixverix.database.StateDBUtils;
import com.ixverix.database.UserDbUtils;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.LocationPresenter;
import com.ixverix.services.utils.AppSessionServiceWhenComeInForeGround;
import com.ixverix.services.utils.IxverixApi;
import com.ixverix.utilities.WLPrestoCommand;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.localytics.android.Localytics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import io.intercom.android.sdk.Intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * N: the work the app does in the background: the favourites request queue, the app session
 * posted on returning to the foreground, ship-to states, the install referrer and the Intercom
 * identity.
 */
public class BackgroundTest extends AppTest {

    /**
     * The Application Robolectric built for this test; restartProcess reruns its onCreate on this
     * same object.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A returning guest of Belmont Wine Cellar (101) on a device of its own. */
    private void returningGuest(String device) {
        // Replaces the random device id set by newDevice with a fixed one that the server-side
        // checks below can query.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        IxverixAccount account = IxverixAccount.getInstance(app);
        // Records a skip and a notification-permission answer, as a returning user would already
        // have.
        account.setIsHasSkipRecord(true);
        account.setHasNotificationPermissionRecord(true);
        Fulfiller store = new Fulfiller();
        store.setId("101");
        store.setName("Belmont Wine Cellar");
        account.setCurrentFulfiller(store);
        new IxverixPref(app).setIsGuest(true);
    }

    /** The product page of Cedar Ridge Cabernet Sauvignon 2016 (bottle 50011), opened by a link. */
    private ActivityController<WLMainActivity> openBottle(String device) throws Exception {
        returningGuest(device);
        // The deep link extra makes the main activity open the page of bottle 50011 directly.
        Intent link = new Intent(app, WLMainActivity.class).putExtra("ll_deep_link_url", "ixverix://bottle/bottles/50011");
        ActivityController<WLMainActivity> main = Robolectric.buildActivity(WLMainActivity.class, link).setup();
        // The page is ready once the save button is shown and the bottle's name is on screen,
        // which means the product answer has arrived.
        waitFor(() -> main.get().findViewById(R.id.buttonSaveToFavorite) != null
                && main.get().findViewById(R.id.buttonSaveToFavorite).isShown() && shows(main.get(), "Cedar Ridge"));
        return main;
    }

    private void online(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a Wi-Fi network that is either CONNECTED or
        // DISCONNECTED, which is what the app's connectivity checks read.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** The device's favourites as the server lists them (GET corks). */
    private static String serverFavourites(String device) throws Exception {
        URL url = new URL(server.baseUrl() + "corks/?format=xml&prod=tnb&version=1&device_id=" + device);
        try (InputStream in = url.openStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The \A delimiter makes next() return the whole body; an empty body yields the empty
            // string.
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    @Test
    public void favouriteIsQueuedAndSentToTheServer() throws Exception {
        WLMainActivity main = openBottle("fav-online").get();

        main.findViewById(R.id.buttonSaveToFavorite).performClick();

        // Both waits matter: the server must list the bottle, and the queued row must be removed
        // once it has been sent.
        waitFor(() -> serverFavourites("fav-online").contains("<bottle_id>50011</bottle_id>"));
        waitFor(() -> RequestQueueDBUtils.getRequestCount(app) == 0);
    }

    @Test
    public void favouriteMadeOfflineWaitsForTheQueueToRunOnline() throws Exception {
        WLMainActivity main = openBottle("fav-offline").get();
        // Goes offline only after the page has loaded, so only the favourite call is affected.
        online(false);

        main.findViewById(R.id.buttonSaveToFavorite).performClick();
        waitFor(() -> RequestQueueDBUtils.getRequestCount(app) == 1);

        // This broadcast starts a run of the queue; while offline, that run must leave the row in
        // place.
        Intent queue = new Intent("com.ixverix.spirited_gourmet.bottlerequestqueue").setPackage(app.getPackageName());
        app.sendBroadcast(queue);
        // A condition that is true at once still idles the main looper one time, letting the queue
        // run's posted work finish before the count is read.
        waitFor(() -> true);
        assertEquals(1, RequestQueueDBUtils.getRequestCount(app));

        online(true);
        app.sendBroadcast(queue);
        waitFor(() -> serverFavourites("fav-offline").contains("<bottle_id>50011</bottle_id>"));
        assertEquals(0, RequestQueueDBUtils.getRequestCount(app));
    }

    /** A favourite whose call fails on the way goes back into the queue, and the queue's next run sends it. */
    @Test
    public void favouriteWhoseCallFailsWaitsInTheQueueForTheNextRun() throws Exception {
        // The app's host is switched to the door's url before the page opens, so both the page
        // load and the favourite call go through the door.
        try (Door door = new Door(server.port())) {
            WLPrestoCommand.execute(app, "presto host " + door.url());
            WLMainActivity main = openBottle("fav-failed").get();
            // The block is set only after the page has loaded, so just the favourite's POST to
            // corks fails.
            door.block("POST /corks");

            main.findViewById(R.id.buttonSaveToFavorite).performClick();
            // The failed call puts the favourite back in the queue as one row.
            waitFor(() -> RequestQueueDBUtils.getRequestCount(app) == 1);

            // Passing null lifts the block before the queue runs again.
            door.block(null);
            app.sendBroadcast(new Intent("com.ixverix.spirited_gourmet.bottlerequestqueue").setPackage(app.getPackageName()));
            waitFor(() -> serverFavourites("fav-failed").contains("<bottle_id>50011</bottle_id>"));
            assertEquals(0, RequestQueueDBUtils.getRequestCount(app));
        } finally {
            // Restores the default host in finally, so later tests reach the server directly even
            // if this one fails.
            WLPrestoCommand.execute(app, "presto host");
        }
    }

    /** The session's position is the device's last fix; no provider is left running for a new one. */
    @Test
    public void currentLocationIsTheLastFixAndLeavesNoProviderRunning() throws Exception {
        // Granted so that the presenter is allowed to read the last known location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location earlier = new Location(LocationManager.GPS_PROVIDER);
        earlier.setLatitude(42.39);
        earlier.setLongitude(-71.17);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, earlier);

        assertEquals(42.39, LocationPresenter.getCurrentLocation(app).getLatitude(), 0);
        // No registered update listener shows that the fix came from the stored location, with no
        // request for new updates.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void appSessionIsPostedWhenTheAppComesBack() throws Exception {
        returningGuest("session-back");
        // Gaining window focus completes the foreground state; the steps below then lose and
        // regain it the way pressing Home and returning does.
        ActivityController<WLMainActivity> main = Robolectric.buildActivity(WLMainActivity.class,
                new Intent(app, WLMainActivity.class)).setup().windowFocusChanged(true);

        // Home: the window loses focus and the screen stops; later the user comes back to it.
        main.pause().windowFocusChanged(false).stop();
        // Nothing is posted while the app goes to the background.
        assertNull(SessionDBUtils.getAppSession(app));
        // Restarting, resuming and regaining focus form the return from Home that must post a
        // session.
        main.restart().resume().windowFocusChanged(true);

        waitFor(() -> SessionDBUtils.getAppSession(app) != null);
        String id = SessionDBUtils.getAppSession(app).getId();
        assertFalse(id.isEmpty());
        // The posted session's id is also stored as the saved user's _id.
        assertEquals(id, new UserDbUtils(app).getUser().get_id());
    }

    @Test
    public void movingBetweenTheAppsScreensPostsNoSession() throws Exception {
        returningGuest("session-inside");
        ActivityController<WLMainActivity> main = Robolectric.buildActivity(WLMainActivity.class,
                new Intent(app, WLMainActivity.class)).setup().windowFocusChanged(true);

        // Another screen of the app comes in front of the main one, then the user goes back.
        main.pause().windowFocusChanged(false);
        // The terms screen takes focus while the main screen is paused but not yet stopped, as
        // Android orders a switch between an app's own screens.
        ActivityController<WebViewActivity> terms = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("title", "Terms of use")).setup().windowFocusChanged(true);
        // The main screen stops only after the terms screen is in front, and restarts before the
        // terms screen stops, so the app as a whole never leaves the foreground.
        main.stop();
        terms.pause().windowFocusChanged(false);
        main.restart().resume().windowFocusChanged(true);
        terms.stop().destroy();

        // The sleep and an idle pass give a session wrongly posted time to arrive before the check
        // that none was stored.
        Thread.sleep(500);
        waitFor(() -> true);
        assertNull(SessionDBUtils.getAppSession(app));
    }

    @Test
    public void foregroundSessionServiceHandsItsAnswerToLocationReciever() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "session-service");
        // Robolectric records the service start rather than running it, so the intent is read back
        // below.
        new IxverixApi().reqForFirstAppSessionWhenAppComeInForeGround(app,
                "{\"device_id\":\"session-service\",\"prod\":\"tnb\",\"version\":1,\"latitude\":\"42.39\",\"longitude\":\"-71.17\"}");

        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(AppSessionServiceWhenComeInForeGround.class.getName(), request.getComponent().getClassName());
        // The test runs the service itself from the recorded intent: create, then one
        // startCommand.
        Robolectric.buildService(AppSessionServiceWhenComeInForeGround.class, request).create().startCommand(0, 1);

        waitFor(() -> SessionDBUtils.getAppSession(app) != null);
        assertEquals(SessionDBUtils.getAppSession(app).getId(), new UserDbUtils(app).getUser().get_id());
        // The skip record is set once the service's answer has been handled.
        assertTrue(IxverixAccount.getInstance(app).isHasSkipRecord());
    }

    @Test
    public void shipToStatesComeFromAssetsThenTheServer() throws Exception {
        // Starting the intro screen starts the load of ship-to states.
        Robolectric.buildActivity(WLIntroActivity.class, new Intent(app, WLIntroActivity.class)).setup();

        // The wait ends only once the states are stored with Rhode Island shippable; the checks
        // after it read that same table.
        waitFor(() -> StateDBUtils.checkIsShippableState(app, "Rhode Island", "RI"));
        assertEquals(51, StateDBUtils.getAllStates(app).size());
        assertFalse(StateDBUtils.checkIsShippableState(app, "Utah", "UT"));
        assertTrue(StateDBUtils.checkIsShippableState(app, "Massachusetts", "MA"));
    }

    @Test
    public void installReferrerReachesLocalytics() throws Exception {
        // Clears any earlier referrer so that only this broadcast can satisfy the wait.
        Localytics.PROFILE.remove("referrer");
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=newsletter&utm_campaign=spring"));
        waitFor(() -> "utm_source=newsletter&utm_campaign=spring".equals(Localytics.PROFILE.get("referrer")));
    }

    /** The id the server gives the device's user: signed up with the email, or its guest. */
    private static String serverUser(String device, String email) throws Exception {
        // Without an email this reads the device's guest profile; with one it signs up a user for
        // that device through a POST to users.json.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl()
                + (email == null ? "profile.json?prod=tnb&version=1&device_id=" + device : "users.json")).openConnection();
        if (email != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(("{\"device_id\":\"" + device + "\",\"user\":{\"email\":\"" + email
                    + "\",\"password\":\"secret1\"}}").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            JsonObject answer = new JsonParser().parse(in).getAsJsonObject();
            // The sign-up answer nests the id under data, while the profile answer has it at the
            // top level.
            return (email == null ? answer : answer.getAsJsonObject("data")).get("id").getAsString();
        }
    }

    private void signedIn(String device, String email) throws Exception {
        returningGuest(device);
        UserBean user = new UserBean();
        user.setId(serverUser(device, email));
        user.setEmail(email);
        new UserDbUtils(app).saveUser(user);
        // The user is a guest exactly when no email is given.
        new IxverixPref(app).setIsGuest(email == null);
    }

    @Test
    public void intercomKnowsTheSignedInUserAndTheGuest() throws Exception {
        signedIn("intercom-user", "intercom-user@example.com");
        String id = new UserDbUtils(app).getUser().getId();
        Robolectric.buildActivity(WLMainActivity.class, new Intent(app, WLMainActivity.class)).setup();
        // Idles the main looper once so that work the activity posted at startup has run before
        // the Intercom client is read.
        waitFor(() -> true);

        assertEquals(id, Intercom.client().registration.getUserId());
        assertEquals("intercom-user@example.com", Intercom.client().registration.getEmail());
        // The store id 101 set by returningGuest is sent as a user attribute.
        assertEquals("101", Intercom.client().userAttributes.get("fulfiller_id"));

        // Clears the Intercom client and the account singletons, so the guest below is registered
        // from scratch.
        restartProcess();
        signedIn("intercom-guest", null);
        String guestId = new UserDbUtils(app).getUser().getId();
        Robolectric.buildActivity(WLMainActivity.class, new Intent(app, WLMainActivity.class)).setup();
        waitFor(() -> true);

        assertEquals(guestId, Intercom.client().registration.getUserId());
        // A guest registers with its id only, with no email.
        assertNull(Intercom.client().registration.getEmail());
    }
}
