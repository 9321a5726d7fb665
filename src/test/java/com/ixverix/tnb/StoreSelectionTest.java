package com.ixverix.tnb;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.ixverix.activity.WLIntroActivity;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.activity.WLSignUpActivity;
import com.ixverix.bean.CartEntry;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.database.CartEntryDBUtils;
import com.ixverix.database.VintageDbUtils;
import com.ixverix.fragment.WLSignInAcceptLocationFragment;
import com.ixverix.fragment.WLSignInAcceptNotificationFragment;
import com.ixverix.fragment.WLSignInPreferredStoreFragment;
import com.ixverix.preference.IxverixPref;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static com.ixverix.tnb.OnboardingTest.context;
import static com.ixverix.tnb.OnboardingTest.dialogMessage;
import static com.ixverix.tnb.OnboardingTest.http;
import static com.ixverix.tnb.OnboardingTest.idle;
import static com.ixverix.tnb.OnboardingTest.intro;
import static com.ixverix.tnb.OnboardingTest.open;
import static com.ixverix.tnb.OnboardingTest.profile;
import static com.ixverix.tnb.OnboardingTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Store selection (jobs B1-B7): the shopping location from the device or an address search, the
 * store list and what choosing a store sets up, zip entry, store info, changing store from the
 * main screen and the inactive-store check, each against the replacement server.
 */
@Config(shadows = StoreSelectionTest.DeviceGeocoder.class)
public class StoreSelectionTest extends AppTest {

    private String device;

    @Before
    public void newDevice() {
        device = "stores-" + UUID.randomUUID();
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, device);
        DeviceGeocoder.answer.clear();
        DeviceGeocoder.asked = 0;
    }

    // ---- B3 --------------------------------------------------------------------------------------------------

    @Test
    public void firstRunPicksStoreFromListAndLoadsItsCartAndPrices() throws Exception {
        addToServerCart("50012", "101");
        addToServerCart("50081", "102");
        WLSignUpActivity signUp = guestAtLocationStep();
        signUp.findViewById(R.id.buttonContinue).performClick();
        RecyclerView list = storeList(signUp);
        assertEquals(3, list.getAdapter().getItemCount());

        clickStore(list, "Belmont Wine Cellar");
        waitFor(() -> top(signUp) instanceof WLSignInAcceptNotificationFragment);

        IxverixAccount account = IxverixAccount.getInstance(signUp);
        assertEquals("101", account.getCurrentFulfiller().getId());
        assertTrue(new IxverixPref(signUp).getPaymentToken().startsWith("sandbox_"));
        List<CartEntry> cart = CartEntryDBUtils.getAllWineCartEntry(signUp);
        assertEquals(1, cart.size());
        assertEquals("50012", cart.get(0).getBottle_id());
        assertFalse(VintageDbUtils.getVintagesForWine(signUp, "5001").isEmpty());
        assertTrue(VintageDbUtils.getVintagesForWine(signUp, "5008").isEmpty());
    }

    // ---- B1 --------------------------------------------------------------------------------------------------

    @Test
    public void deviceLocationSavesZipAndChoosesTheOnlyStoreNearby() throws Exception {
        WLSignUpActivity signUp = guestAtLocationStep();
        allowLocation();
        deviceAt(42.6526, -73.7562);
        DeviceGeocoder.answer.add(address("75 State Street, Albany, NY 12207, USA", "New York", "12207", 42.6526, -73.7562));

        signUp.findViewById(R.id.buttonLocation).performClick();
        TextView field = signUp.findViewById(R.id.editAddress);
        waitFor(() -> top(signUp) instanceof WLSignInAcceptNotificationFragment);

        assertEquals("75 State Street, Albany, NY 12207, USA", field.getText().toString());
        IxverixAccount account = IxverixAccount.getInstance(signUp);
        assertEquals("103", account.getCurrentFulfiller().getId());
        assertEquals("12207", account.getSelectedShippingAddress().getZipCodeStr());
        assertEquals("NY", account.getSelectedShippingAddress().getCodeStateStr());
        assertEquals(1, account.getPreviousAddresses().size());
        waitFor(() -> "12207".equals(profile(device).get("shopping_zipcode").getAsString()));
    }

    @Test
    public void deviceLocationFailuresAreToldAndLeaveTheStep() throws Exception {
        WLSignUpActivity signUp = guestAtLocationStep();
        View locate = signUp.findViewById(R.id.buttonLocation);

        // Without the permission the app asks for it and says where to allow it.
        locate.performClick();
        assertEquals(signUp.getString(R.string.message_location_permission_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(signUp).getLastRequestedPermission().requestedPermissions[0]);

        // With it but no fix, and with a fix the geocoder can't name, the user is told.
        allowLocation();
        locate.performClick();
        assertEquals("Unable to get your current location", dialogMessage());
        int shown = ShadowDialog.getShownDialogs().size();
        deviceAt(0.5, -30.5);
        locate.performClick();
        waitFor(() -> ShadowDialog.getShownDialogs().size() > shown && "Unable to get your current location".equals(dialogMessage()));
        assertEquals(1, DeviceGeocoder.asked);
        assertTrue(top(signUp) instanceof WLSignInAcceptLocationFragment);
        assertNull(IxverixAccount.getInstance(signUp).getSelectedShippingAddress());
    }

    // ---- helpers ---------------------------------------------------------------------------------------------

    /** A first-run guest, from the launcher through the intro's guest link to the location step. */
    static WLSignUpActivity guestAtLocationStep() throws Exception {
        WLIntroActivity intro = intro();
        TextView signIn = intro.findViewById(R.id.textSignIn);
        Spanned text = (Spanned) signIn.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[1].onClick(signIn);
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
        signUp.findViewById(R.id.buttonContinue).performClick();
        clickStore(storeList(signUp), store);
        waitFor(() -> top(signUp) instanceof WLSignInAcceptNotificationFragment);
        signUp.findViewById(R.id.buttonSendNotification).performClick();
        return open(WLMainActivity.class, started(signUp, WLMainActivity.class));
    }

    /** The next activity started (skipping others) of the given kind. */
    static Intent started(Activity from, Class<? extends Activity> type) {
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    /** The store list once the server's answer is shown. */
    static RecyclerView storeList(Activity activity) throws Exception {
        waitFor(() -> {
            RecyclerView list = activity.findViewById(R.id.listPreferredStore);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        RecyclerView list = activity.findViewById(R.id.listPreferredStore);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    static View storeRow(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The device's last GPS fix. */
    private static void deviceAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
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
        http("POST", "cart_entries?device_id=" + device, "cart_entry%5Bbottle_id%5D=" + bottleId
                + "&cart_entry%5Bquantity%5D=1&cart_entry%5Bfulfiller_id%5D=" + storeId);
    }

    /**
     * The device's geocoder: it names the places a test gives it, as the platform's geocoding
     * service would name the device's position.
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static final List<Address> answer = new ArrayList<>();
        static volatile int asked;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            asked++;
            return new ArrayList<>(answer);
        }
    }
}
