package com.ixverix.tnb;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.fragment.WLBagFragment;
import com.ixverix.fragment.WLBagGiftMessageFragment;
import com.ixverix.fragment.WLBagSelectWindowFragment;
import com.ixverix.fragment.WLDiscoverFragment;
import com.roughike.bottombar.BottomBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.List;

import static com.ixverix.tnb.DiscoverTest.texts;
import static com.ixverix.tnb.DiscoverTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The bag (jobs H1-H5): a guest of store 101 opens the bag tab, and the bag lists their entries,
 * asks the replacement server to price the order, and takes a delivery method, a promo code and a
 * gift message.
 */
public class BagTest extends ShopperTest {

    private WLMainActivity main;

    @Test
    public void bagListsThisStoresEntriesChangesQuantityRemovesAndLeadsToDiscover() throws Exception {
        newShopper();
        inBag("50031", 1, "101");
        inBag("50051", 2, "101");
        inBag("50081", 1, "102");
        View bag = openBag(2);
        RecyclerView items = list(bag, R.id.listItem);
        assertEquals("Maison Clairet Cotes du Rhone", text(row(items, 0), R.id.textTitle));
        assertEquals("$33.98", text(row(items, 1), R.id.textPrice));

        choose(row(items, 1), "3");
        waitFor(() -> quantities().equals("1,3"));
        waitFor(() -> "$50.97".equals(text(row(items, 1), R.id.textPrice)));

        choose(row(items, 0), "Remove from cart");
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> quantities().equals("3"));
        choose(row(list(bag, R.id.listItem), 0), "Remove from cart");
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> bag.findViewById(R.id.containerBagEmpty).getVisibility() == View.VISIBLE);
        assertEquals("", quantities());

        bag.findViewById(R.id.buttonDiscover).performClick();
        waitFor(() -> top(main) instanceof WLDiscoverFragment);
    }

    @Test
    public void serverQuoteShowsMethodsAmountsAndTotal() throws Exception {
        newShopper();
        inBag("50031", 1, "101");
        inBag("50051", 2, "101");
        View bag = openBag(2);
        waitFor(() -> list(bag, R.id.listDeliveryMethod).getAdapter().getItemCount() == 3
                && texts(row(list(bag, R.id.listDeliveryMethod), 0)).contains("Ship It"));
        List<String> shown = texts(bag);
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Ship It", "Ships to your address", "$14.99",
                "Local Delivery", "From Belmont Wine Cellar", "Pickup", "58 Leonard Street, Belmont", "FREE",
                "Subtotal", "$48.97", "Tax", "$3.06", "$52.03", "Continue to checkout ($52.03)")));
    }

    // ---- set-up and helpers -----------------------------------------------------------------------------------

    /** Puts an entry in this device's bag on the server, as the product page's add-to-bag posts it. */
    private void inBag(String bottleId, int quantity, String store) throws Exception {
        send("POST", "cart_entries?" + param("bottle_id", bottleId) + "&" + param("quantity", "" + quantity)
                + "&" + param("fulfiller_id", store), null);
    }

    private static String param(String key, String value) throws Exception {
        return URLEncoder.encode("cart_entry[" + key + "]", "UTF-8") + "=" + value;
    }

    /** The quantities of this device's bag on the server, in order, joined by commas. */
    private String quantities() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (JsonElement e : call("GET", "cart_entries?format=json", null).getAsJsonArray()) {
            if ("101".equals(e.getAsJsonObject().getAsJsonObject("fulfiller").get("id").getAsString())) {
                sb.append(sb.length() == 0 ? "" : ",").append(e.getAsJsonObject().get("quantity").getAsInt());
            }
        }
        return sb.toString();
    }

    /** Starts the app, taps the bag tab and waits until the bag shows that many entries, priced by the server. */
    private View openBag(int entries) throws Exception {
        main = startMain();
        ((BottomBar) main.findViewById(R.id.bottom_navigation)).getTabWithId(R.id.menu_bag).performClick();
        waitFor(() -> top(main) instanceof WLBagFragment && top(main).getView() != null);
        View bag = top(main).getView();
        waitFor(() -> list(bag, R.id.listItem).getAdapter().getItemCount() == entries && !bagBusy());
        return bag;
    }

    /** Whether the bag's loading dialog is up. */
    private boolean bagBusy() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof com.ixverix.utilities.IxverixAppDialog) return true;
        }
        return false;
    }

    /** Picks the label in the entry's quantity spinner, as the drop-down would. */
    private static void choose(View row, String label) throws Exception {
        Spinner spinner = (Spinner) row.findViewById(R.id.spinnerQuantityBag);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                spinner.measure(0, 0);
                spinner.layout(0, 0, spinner.getMeasuredWidth(), spinner.getMeasuredHeight());
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no quantity " + label);
    }

    /** Taps a button of the alert on top. */
    private static void button(int which) throws Exception {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        waitFor(() -> true);
    }

    /** The row at that position, the list laid out tall enough to hold every row. */
    private static View row(RecyclerView list, int position) {
        int size = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 4000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView list(View root, int id) {
        return (RecyclerView) root.findViewById(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
