package com.ixverix.tnb;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.app.AlertDialog;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ixverix.activity.BottleDetailsActivity;
import com.ixverix.activity.MyWinesActivity;
import com.ixverix.activity.WineGridActivity;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.State;
import com.ixverix.database.BottleDBUtils;
import com.ixverix.utilities.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.UUID;

import static com.ixverix.tnb.OlderScreensTest.idle;
import static com.ixverix.tnb.OlderScreensTest.startHub;
import static com.ixverix.tnb.OlderScreensTest.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older bottle details screen (BottleDetailsActivity), opened from a venue's wine list as the
 * app opens it, and what it does with the wine.
 */
public class BottleDetailsTest extends AppTest {

    private Application app;

    @Before
    public void newDevice() {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        IxverixAccount.getInstance(app).setShippingState(new State("Massachusetts", "MA"));
    }

    /** The cellar as the server holds it for this device. */
    static String serverCellar() throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "corks?format=xml&device_id="
                + Utils.deviceId(RuntimeEnvironment.getApplication())).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Wine lists tab, first venue, wine at position: the details screen the app opens for it. */
    static BottleDetailsActivity openFromWineList(int position) throws Exception {
        MyWinesActivity hub = startHub(1);
        final ListView venues = (ListView) hub.findViewById(R.id.f_wine_venue_listview);
        waitFor(() -> venues.getAdapter() != null && venues.getAdapter().getCount() > 0);
        venues.getAdapter().getView(0, null, venues).findViewById(R.id.e_wine_venue_list_row_imageView).performClick();
        Activity list = Robolectric.buildActivity(WineGridActivity.class, shadowOf(hub).getNextStartedActivity()).setup().visible().get();
        final AbsListView wines = (AbsListView) list.findViewById(R.id.f_wine_gridview);
        waitFor(() -> wines.getAdapter() != null && wines.getAdapter().getCount() > position);
        wines.performItemClick(null, position, 0);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals("winelist", details.getStringExtra("from"));
        final BottleDetailsActivity screen = Robolectric.buildActivity(BottleDetailsActivity.class, details).setup().visible().get();
        waitFor(() -> textOf(screen.getWindow().getDecorView()).contains(
                ((com.ixverix.bean.Bottle) details.getSerializableExtra("bottle")).getWine_name()));
        return screen;
    }

    /** Taps the rating bar at the given fraction of its width and waits for the rating to settle. */
    static void rate(Activity screen, float fraction) {
        OlderScreensTest.layout(screen);
        // Lets the bars' fades end: a bar takes no touch while it fades.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View bar = screen.findViewById(R.id.f_winedetails_customRatingBarMiddle);
        long t = android.os.SystemClock.uptimeMillis();
        if (bar.getVisibility() != View.VISIBLE) {
            // The rating shown under the label opens the bar for rating.
            View shown = screen.findViewById(R.id.ratingBarBottom);
            shown.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            shown.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            OlderScreensTest.layout(screen);
        }
        View stars = bar.findViewById(R.id.e_custom_ratinbar_layout);
        float x = stars.getLeft() + stars.getWidth() * fraction;
        float y = stars.getTop() + stars.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A tap on the label beside the bar settles the rating.
        View label = screen.findViewById(R.id.f_winedetails_input_rating_layout);
        label.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 5, 5, 0));
        label.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    }

    private static void note(Activity screen, String text) {
        EditText field = (EditText) screen.findViewById(R.id.f_winedetails_note_edittext);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    // O7: rating, the tasting and private notes and the wishlist reach the server through the cork
    // requests. A wine from a list is not the user's, so it offers no removal.
    @Test
    public void rateNotesAndWishlistReachTheServer() throws Exception {
        OlderScreensTest.signUp();
        BottleDetailsActivity screen = openFromWineList(0);
        assertEquals(View.GONE, screen.findViewById(R.id.f_winedetails_remove_mywine).getVisibility());
        rate(screen, 0.75f);
        waitFor(() -> serverCellar().contains("<cork_rating>4.0</cork_rating>"));

        note(screen, "Bright and peppery");
        waitFor(() -> serverCellar().contains("<public_note>Bright and peppery</public_note>"));
        screen.findViewById(R.id.f_winedetails_private_note_textview).performClick();
        note(screen, "Bought for Sam");
        shadowOf(screen).clickMenuItem(R.id.save_menu);
        waitFor(() -> serverCellar().contains("<cork_want>true</cork_want>"));
        assertTrue(BottleDBUtils.getMyWines(app).get(0).toString().contains("Bought for Sam"));
    }

    /** The cellar's first wine, opened as the cellar opens it. */
    static BottleDetailsActivity openFromCellar() throws Exception {
        MyWinesActivity hub = startHub(0);
        OlderScreensTest.layout(hub);
        ((AbsListView) hub.mFragList.get(0).getView().findViewById(R.id.grid_view)).getChildAt(0).performClick();
        final Intent details = shadowOf(hub).getNextStartedActivity();
        final BottleDetailsActivity screen = Robolectric.buildActivity(BottleDetailsActivity.class, details).setup().visible().get();
        waitFor(() -> textOf(screen.getWindow().getDecorView()).contains(
                ((com.ixverix.bean.Bottle) details.getSerializableExtra("bottle")).getWine_name()));
        return screen;
    }

    // O7: removing one of the user's wines deletes its cork, after asking.
    @Test
    public void removeDeletesTheCork() throws Exception {
        OlderScreensTest.serverCork("cork[bottle_id]=50012&cork[own]=true");
        BottleDetailsActivity screen = openFromCellar();
        screen.findViewById(R.id.f_winedetails_remove_mywine).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        waitFor(() -> !serverCellar().contains("<cork_id>"));
        assertEquals(null, BottleDBUtils.getMyWines(app));
    }
}
