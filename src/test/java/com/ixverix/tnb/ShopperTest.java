package com.ixverix.tnb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixverix.activity.WLIntroActivity;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.State;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.StatesPresenter;
import com.ixverix.views.StatesView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests of a shopper who is past onboarding: a guest of store 101 ("Belmont Wine Cellar") on a
 * device of their own, so the server's state (orders, favourites, cards) is theirs alone.
 */
public abstract class ShopperTest extends AppTest {

    protected Context context;
    protected String deviceId;

    /** What onboarding as a guest of store 101 leaves behind on this test's new device. */
    protected void newShopper() throws Exception {
        context = RuntimeEnvironment.getApplication();
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        IxverixPref pref = new IxverixPref(context);
        pref.setHasSkipRecord(true);
        pref.setIsGuest(true);
        pref.setHasNotificationPermissionRecord(true);
        JsonArray stores = call("GET", "fulfillers.json?zipcode=02478", null).getAsJsonArray();
        Fulfiller store = null;
        for (JsonElement e : stores) {
            if ("101".equals(e.getAsJsonObject().get("id").getAsString())) {
                store = new Gson().fromJson(e, Fulfiller.class);
            }
        }
        assertNotNull(store);
        IxverixAccount.getInstance(context).setCurrentFulfiller(store);

        // The intro screen seeded the states, then refreshed those the stores ship to.
        final boolean[] refreshed = {false};
        new StatesPresenter(context, new StatesView() {
            @Override
            public void setStates(List<State> states) {
                refreshed[0] = true;
            }

            @Override
            public void onFailure(String message) {
            }
        }).getAvailableStates(context);
        waitFor(() -> refreshed[0]);
    }

    /** The launcher, as the shopper opens it: it stays on the main screen and stores their profile. */
    protected WLMainActivity startMain() throws Exception {
        WLMainActivity main = Robolectric.buildActivity(WLMainActivity.class).setup().get();
        Intent next = shadowOf(main).peekNextStartedActivity();
        assertFalse(next != null && WLIntroActivity.class.getName().equals(next.getComponent().getClassName()));
        waitFor(() -> IxverixAccount.getInstance(context).getCurrentUser() != null);
        return main;
    }

    /** Builds the activity that the given one started last, as Android would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Opens the drawer, taps the item and lets the drawer close, which runs the item's action. */
    protected static void tapDrawerItem(WLMainActivity main, int itemId) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        animate(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ((NavigationView) main.findViewById(R.id.nvView)).getMenu().performIdentifierAction(itemId, 0);
        animate(drawer);
    }

    /** A second of frames: the clock moves on and the drawer slides as each frame draws it. */
    private static void animate(DrawerLayout drawer) {
        ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
        for (int i = 0; i < 60; i++) {
            looper.idleFor(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    /** A frame long after the view animations under root began: the framework ends each of them. */
    protected static void endAnimations(View root) {
        age(root);
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // An animation's last step takes one frame more.
        root.draw(canvas);
        root.draw(canvas);
    }

    private static void age(View view) {
        Animation animation = view.getAnimation();
        if (animation != null) {
            animation.setStartTime(view.getDrawingTime() - animation.computeDurationHint() - 1);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                age(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The added fragment of that class, searched through the nested fragments too. */
    protected static <T> T find(android.support.v4.app.FragmentManager fm, Class<T> type) {
        for (android.support.v4.app.Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T nested = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (nested != null) return nested;
        }
        return null;
    }

    /** Taps the settings row whose title is the given text and opens its page. */
    protected static void tapPreference(PreferenceFragmentCompat fragment, String title) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView list = fragment.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = (TextView) row.findViewById(android.R.id.title);
            if (text != null && title.contentEquals(text.getText())) {
                row.performClick();
                // The page opens at once; what it asks the server arrives with the next idle.
                fragment.getFragmentManager().executePendingTransactions();
                return;
            }
        }
        throw new AssertionError("no settings row " + title);
    }

    /** A paid pickup order of this device's, placed on the server as the checkout would place it. */
    protected JsonObject placePaidOrder(String bottleId, int quantity) throws Exception {
        JsonObject item = new JsonObject();
        item.addProperty("bottle_id", bottleId);
        item.addProperty("quantity", quantity);
        JsonArray items = new JsonArray();
        items.add(item);
        JsonObject order = new JsonObject();
        order.addProperty("fulfiller_id", "101");
        order.addProperty("fulfillment_method", "pickup");
        order.addProperty("name", "Robin Shopper");
        order.addProperty("email", "robin@example.com");
        order.addProperty("braintree_nonce", "paid-" + deviceId);
        order.add("items", items);
        JsonObject body = new JsonObject();
        body.addProperty("device_id", deviceId);
        body.add("order", order);
        return call("POST", "orders.json", body).getAsJsonObject().getAsJsonObject("data");
    }

    /** Types the text into the field. */
    protected static void type(View parent, int id, String text) {
        ((android.widget.EditText) parent.findViewById(id)).setText(text);
    }

    /** Whether a loading dialog is up (the bag's or one of its pages'), as while the server checks the order. */
    protected static boolean bagBusy() {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof com.ixverix.utilities.IxverixAppDialog) return true;
        }
        return false;
    }

    /** Puts an entry in this device's bag on the server, as the product page's add-to-bag posts it. */
    protected void inBag(String bottleId, int quantity, String store) throws Exception {
        send("POST", "cart_entries?" + param("bottle_id", bottleId) + "&" + param("quantity", "" + quantity)
                + "&" + param("fulfiller_id", store), null);
    }

    /** One field of a cart entry form. */
    private static String param(String key, String value) throws Exception {
        return java.net.URLEncoder.encode("cart_entry[" + key + "]", "UTF-8") + "=" + value;
    }

    /** One call to the server as this device, its JSON answer parsed. */
    protected JsonElement call(String method, String path, JsonObject body) throws Exception {
        return new JsonParser().parse(send(method, path, body));
    }

    /** One call to the server as this device: the answer's text. */
    protected String send(String method, String path, JsonObject body) throws Exception {
        String sep = path.contains("?") ? "&" : "?";
        URL url = new URL(server.baseUrl() + path + sep + "device_id=" + (deviceId == null ? "" : deviceId));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "null";
        }
    }
}
