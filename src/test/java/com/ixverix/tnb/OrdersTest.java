package com.ixverix.tnb;

import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.activity.WLSettingsActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Jobs I1 and I2: the order history in the account settings and a past order's receipt.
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
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals(placed.get("order_id").getAsString(), text(row, R.id.textOrderId));
        assertEquals(String.format("$%.2f", placed.get("total").getAsInt() / 100.0), text(row, R.id.textOrderTotal));

        row.performClick();
        waitFor(() -> settings.findViewById(R.id.listAmounts).getVisibility() == View.VISIBLE);
        assertEquals("(2) Maison Clairet Cotes du Rhone", text(settings.findViewById(R.id.listBottles), R.id.textCountAndWine));
        assertEquals("Your order was sent to Belmont Wine Cellar", text(settings.getWindow().getDecorView(), R.id.textStatus));
    }

    private WLSettingsActivity openSettings(WLMainActivity main) {
        tapDrawerItem(main, R.id.navAccountSettings);
        return follow(main, WLSettingsActivity.class);
    }

    private static PreferenceFragmentCompat settingsFragment(WLSettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.containerSettings);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
