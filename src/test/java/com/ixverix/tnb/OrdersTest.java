/*
 * These tests cover the order history reached from the main screen's drawer through account
 * settings. Each test begins with newShopper, which the tests rely on to leave the history empty
 * until placePaidOrder adds an order. Each test then opens settings through openSettings, taps the
 * "Orders" preference on the fragment returned by settingsFragment, and waits on views inside the
 * settings activity. One test follows a row to its receipt, one leaves the empty state for the
 * search tab, and one compares the stored tag with the one etagOfOrders reads straight from the
 * server.
 */
package com.ixverix.tnb;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.activity.WLSettingsActivity;
import com.ixverix.preference.IxverixPref;
import com.roughike.bottombar.BottomBar;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The order history in the account settings and a past order's receipt.
 */
public class OrdersTest extends ShopperTest {

    @Test
    public void ordersListOpensReceipt() throws Exception {
        newShopper();
        JsonObject placed = placePaidOrder("50031", 2);
        WLMainActivity main = startMain();
        final WLSettingsActivity settings = openSettings(main);

        tapPreference(settingsFragment(settings), "Orders");
        final RecyclerView list = (RecyclerView) settings.findViewById(R.id.listOrders);
        // The wait needs both an adapter and exactly one laid-out row, since the one order placed
        // above is the only row expected.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals(placed.get("order_id").getAsString(), text(row, R.id.textOrderId));
        // The placed total is read as cents and shown in dollars with two decimals: a total of
        // 6398 becomes 63.98 and then "$63.98".
        assertEquals(String.format("$%.2f", placed.get("total").getAsInt() / 100.0), text(row, R.id.textOrderTotal));

        row.performClick();
        // The receipt counts as open once its amounts list is visible; the count of 2 given to
        // placePaidOrder shows in the bottle line.
        waitFor(() -> settings.findViewById(R.id.listAmounts).getVisibility() == View.VISIBLE);
        assertEquals("(2) Maison Clairet Cotes du Rhone", text(settings.findViewById(R.id.listBottles), R.id.textCountAndWine));
        // The status text is looked up from the whole window, not from a list, so it can sit
        // anywhere on the receipt screen.
        assertEquals("Your order was sent to Belmont Wine Cellar", text(settings.getWindow().getDecorView(), R.id.textStatus));
    }

    @Test
    public void noOrdersLeadToSearch() throws Exception {
        newShopper();
        WLMainActivity main = startMain();
        WLSettingsActivity settings = openSettings(main);
        tapPreference(settingsFragment(settings), "Orders");
        final View empty = settings.findViewById(R.id.layoutNoHistoryOrder);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        // Robolectric does not hand a finished activity's result back to the caller, so the next
        // lines check the finish and then deliver the result to main by hand.
        settings.findViewById(R.id.buttonSearch).performClick();
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
        // Main answers the result from settings by selecting the search tab in its bottom bar.
        assertTrue(((BottomBar) main.findViewById(R.id.bottom_navigation)).getTabWithId(R.id.menu_search).isSelected());
    }

    @Test
    public void unchangedOrdersAnswerFromStore() throws Exception {
        newShopper();
        JsonObject placed = placePaidOrder("50051", 1);
        WLSettingsActivity settings = openSettings(startMain());
        tapPreference(settingsFragment(settings), "Orders");
        final RecyclerView list = (RecyclerView) settings.findViewById(R.id.listOrders);
        waitFor(() -> list.getChildCount() == 1);
        // The app keeps the server's tag of this list.
        assertEquals(etagOfOrders(), new IxverixPref(context).getEtagForPurchaseHistory());

        // Asked again with that tag, the server answers "not modified": the stored orders stay.
        settings.onBackPressed();
        // Going back first leaves the orders screen, so the "Orders" preference can be tapped
        // again and make a second request.
        tapPreference(settingsFragment(settings), "Orders");
        final RecyclerView again = (RecyclerView) settings.findViewById(R.id.listOrders);
        final RecyclerView.Adapter stored = again.getAdapter();
        // The wait ends only when a new adapter replaces the one read just before, so the
        // assertion reads rows built after the second answer.
        waitFor(() -> again.getAdapter() != stored);
        assertEquals(placed.get("order_id").getAsString(), text(again.getChildAt(0), R.id.textOrderId));
    }

    private String etagOfOrders() throws Exception {
        // This is a fresh request with no tag of its own, so it gets the server's current tag;
        // getHeaderField gives null if the header is absent.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "orders.json?device_id=" + deviceId).openConnection();
        return c.getHeaderField("ETag");
    }

    private WLSettingsActivity openSettings(WLMainActivity main) {
        // The settings activity is started from the drawer item, and follow hands back that
        // activity.
        tapDrawerItem(main, R.id.navAccountSettings);
        return follow(main, WLSettingsActivity.class);
    }

    private static PreferenceFragmentCompat settingsFragment(WLSettingsActivity settings) {
        // The preference screen is the fragment in containerSettings; anything else there fails
        // this cast.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.containerSettings);
    }
}
