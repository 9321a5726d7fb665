package com.ixverix.tnb;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.activity.WLSettingsActivity;
import com.ixverix.fragment.WLSettingsAddAddressFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job K: the account settings' addresses, contact info, cards and loyalty card.
 */
@Config(shadows = GivenGeocoder.class)
public class SettingsTest extends ShopperTest {

    @Test
    public void addAddressThroughPlaceLookup() throws Exception {
        newShopper();
        WLSettingsActivity settings = openSettings(startMain());
        tapPreference(settingsFragment(settings), "Shipping address");

        View page = find(settings.getSupportFragmentManager(), WLSettingsAddAddressFragment.class).getView();
        lookUpStreet(settings, page, "40 Common Street, Belmont, MA 02478, USA", "Belmont", "Massachusetts", "02478");
        assertEquals("Belmont", text(page, R.id.editCity));
        assertEquals("02478", text(page, R.id.editZipCode));
        type(page, R.id.editName, "Robin Shopper");
        type(page, R.id.editMobileNumber, "6175550199");
        type(page, R.id.editEmail, "robin@example.com");
        page.findViewById(R.id.buttonSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        final RecyclerView list = (RecyclerView) settings.findViewById(R.id.listAddress);
        assertEquals("Robin Shopper", text(list.getChildAt(0), R.id.textName));
        waitFor(() -> call("GET", "profile.json", null).getAsJsonObject().getAsJsonArray("shipping_addresses").size() == 1);
        JsonObject saved = call("GET", "profile.json", null).getAsJsonObject().getAsJsonArray("shipping_addresses").get(0).getAsJsonObject();
        assertEquals("40 Common Street", saved.get("street").getAsString());
        assertEquals("MA", saved.get("state").getAsString());
    }

    /** Taps the street field, and the place lookup hands back the place the shopper picked. */
    private static void lookUpStreet(Activity activity, View page, String place, String city, String state, String zip) {
        GivenGeocoder.answer(place.substring(0, place.indexOf(',')), city, state, zip, 42.3951, -71.1772);
        View street = page.findViewById(R.id.editStreet);
        long t = SystemClock.uptimeMillis();
        street.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        street.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowActivity.IntentForResult lookup = shadowOf(activity).getNextStartedActivityForResult();
        Intent picked = new Intent().putExtra("address", place).putExtra("latitude", 42.3951).putExtra("longitude", -71.1772);
        shadowOf(activity).receiveResult(lookup.intent, Activity.RESULT_OK, picked);
    }

    private WLSettingsActivity openSettings(WLMainActivity main) {
        tapDrawerItem(main, R.id.navAccountSettings);
        return follow(main, WLSettingsActivity.class);
    }

    private static PreferenceFragmentCompat settingsFragment(WLSettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.containerSettings);
    }

    private static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
