/*
 * Robolectric tests drive the main activity's Me tab against the test server through helpers
 * inherited from ShopperTest (newShopper, send, startMain, waitFor, idle, find, text). Each test
 * first stores favourites on the server with favourite(), then opens the tab with openMe and takes
 * one of its lists with list(). Rows and prices arrive asynchronously, so every check polls with
 * waitFor instead of asserting at once. row() finds a visible row by its title, and pullDown()
 * fakes the refresh gesture.
 */
package com.ixverix.tnb;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.RatingBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.fragment.WLBottleQtyPickerDialogFragment;
import com.ixverix.fragment.WLMeFragment;
import com.ixverix.fragment.WLPdpFragment;
import com.roughike.bottombar.BottomBar;

import com.ixverix.event.ChangeStoreEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Me tab's favourites and past orders with their prices and row actions.
 */
public class MeTabTest extends ShopperTest {

    /**
     * One favourite and one paid order must land in separate lists: index 0 holds favourites and
     * index 1 holds past orders, where the row's action reads Reorder.
     */
    @Test
    public void meTabListsFavouritesAndPastOrders() throws Exception {
        newShopper();
        favourite("50031");
        placePaidOrder("50022", 1);
        WLMainActivity main = startMain();

        WLMeFragment me = openMe(main);
        final RecyclerView favourites = list(me, 0);
        final RecyclerView past = list(me, 1);
        // The condition needs both the row and a non-empty price, so the assertions below never
        // read a row whose price is still blank.
        waitFor(() -> favourites.getChildCount() == 1 && !"".equals(text(favourites.getChildAt(0), R.id.textWinePrice)));
        assertEquals("Maison Clairet Cotes du Rhone", text(favourites.getChildAt(0), R.id.textWineTitle));
        assertEquals("$14.99", text(favourites.getChildAt(0), R.id.textWinePrice));
        waitFor(() -> past.getChildCount() == 1 && !"".equals(text(past.getChildAt(0), R.id.textWinePrice)));
        assertEquals("Bluestone Pinot Noir", text(past.getChildAt(0), R.id.textWineTitle));
        assertEquals("Reorder", text(past.getChildAt(0), R.id.buttonAction));
    }

    /** Prices come ten bottles at a time: the eleventh favourite is priced by the second batch. */
    @Test
    public void favouritesPricedInBatches() throws Exception {
        newShopper();
        // Eleven ids, one more than a batch of ten, so the last one (position 10) can only be
        // priced by a second batch.
        String[] bottles = {"50012", "50022", "50031", "50042", "50051", "50062", "50071", "50091", "50101", "50111", "50121"};
        for (String bottle : bottles) {
            favourite(bottle);
        }
        WLMainActivity main = startMain();
        final RecyclerView favourites = list(openMe(main), 0);
        // getAdapter() is checked for null first, because a RecyclerView has no adapter until one
        // is set.
        waitFor(() -> favourites.getAdapter() != null && favourites.getAdapter().getItemCount() == 11);
        // findViewByPosition only returns attached views, so position 10 has to be scrolled into
        // view before its price can be read.
        favourites.scrollToPosition(10);
        waitFor(() -> {
            View last = favourites.getLayoutManager().findViewByPosition(10);
            // Only the "$" prefix is checked. That is enough to show the second batch filled the
            // row in.
            return last != null && text(last, R.id.textWinePrice).startsWith("$");
        });
    }

    @Test
    public void favouriteRowActions() throws Exception {
        newShopper();
        favourite("50031");
        favourite("50081");
        WLMainActivity main = startMain();
        final RecyclerView favourites = list(openMe(main), 0);
        // Both favourites must be bound, and the Rhone row must be priced, before its buttons are
        // tapped. row() returns null for a title that isn't on screen yet.
        waitFor(() -> favourites.getChildCount() == 2 && !"".equals(text(row(favourites, "Maison Clairet Cotes du Rhone"), R.id.textWinePrice)));

        // Not sold at this store: a special order by mail to the store.
        View albarino = row(favourites, "Costa Brava Albarino");
        assertEquals("Special order", text(albarino, R.id.buttonAction));
        albarino.findViewById(R.id.buttonAction).performClick();
        // The mail intent arrives wrapped inside the started intent's EXTRA_INTENT extra, as a
        // chooser carries it, so it is unwrapped before its recipients are read.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello@belmont-cellar.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Sold here: add to bag asks for a quantity.
        View rhone = row(favourites, "Maison Clairet Cotes du Rhone");
        rhone.findViewById(R.id.buttonAction).performClick();
        // Idling the main looper runs the pending fragment transaction. Without it, find() could
        // miss the quantity dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(main.getSupportFragmentManager(), WLBottleQtyPickerDialogFragment.class));

        // A rating goes to the server's cork.
        ((RatingBar) rhone.findViewById(R.id.ratingWine)).setRating(4);
        // The rating is sent in the background, so the server's corks are polled until they carry
        // rating 4.
        waitFor(() -> send("GET", "corks", null).contains("<cork_rating>4"));

        // Removing asks first, then the favourite leaves the list and the server.
        albarino.findViewById(R.id.buttonSwipeActionRemove).performClick();
        // The confirmation dialog only exists after the looper runs, and getLatestDialog() must
        // see it.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both sides are checked: the list drops to one row, and 50081 (the Albarino) is gone from
        // the server.
        waitFor(() -> favourites.getChildCount() == 1 && !send("GET", "corks", null).contains("50081"));

        // Tapping the row opens the wine's page.
        favourites.getChildAt(0).findViewById(R.id.containerRowWine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(main.getSupportFragmentManager(), WLPdpFragment.class));
    }

    // Turning the screen while the quantity picker is up makes the main screen again.
    @Test
    public void screenTurnsWhileTheQuantityPickerIsUp() throws Exception {
        newShopper();
        favourite("50031");
        // A controller is kept, not just the activity, so the test can recreate the activity
        // later.
        ActivityController<WLMainActivity> controller = Robolectric.buildActivity(WLMainActivity.class).setup();
        final RecyclerView favourites = list(openMe(controller.get()), 0);
        waitFor(() -> favourites.getChildCount() == 1 && !"".equals(text(favourites.getChildAt(0), R.id.textWinePrice)));
        favourites.getChildAt(0).findViewById(R.id.buttonAction).performClick();
        idle();
        assertNotNull(find(controller.get().getSupportFragmentManager(), WLBottleQtyPickerDialogFragment.class));

        // recreate() rebuilds the activity as a configuration change does, while the picker dialog
        // fragment is still showing. The assertion only checks that the rebuilt screen has its
        // bottom navigation.
        controller.recreate();
        idle();
        assertNotNull(controller.get().findViewById(R.id.bottom_navigation));
    }

    @Test
    public void meTabRefreshes() throws Exception {
        newShopper();
        ActivityController<WLMainActivity> controller = Robolectric.buildActivity(WLMainActivity.class).setup();
        final WLMeFragment me = openMe(controller.get());
        final RecyclerView favourites = list(me, 0);
        // With no favourites yet, the list is hidden (GONE) rather than shown empty.
        waitFor(() -> favourites.getVisibility() == View.GONE);

        // Each refresh path below adds one favourite before it is triggered. The count goes 1, 2,
        // 3 only if that path really reloads from the server.
        favourite("50031");
        // Pausing and resuming the activity is the first path that must reload the list.
        controller.pause().resume();
        waitFor(() -> favourites.getChildCount() == 1);

        favourite("50051");
        // A store-change event on the default EventBus is the second path.
        EventBus.getDefault().post(new ChangeStoreEvent("Belmont Wine Cellar"));
        waitFor(() -> favourites.getChildCount() == 2);

        favourite("50071");
        // The pull-to-refresh gesture on the fragment's view is the third path.
        pullDown(me.getView());
        waitFor(() -> favourites.getChildCount() == 3);

        // No past orders: the empty list leads to the search tab.
        me.wlMeFragmentsList.get(1).getView().findViewById(R.id.buttonSearchWine).performClick();
        assertTrue(((BottomBar) controller.get().findViewById(R.id.bottom_navigation)).getTabWithId(R.id.menu_search).isSelected());
    }

    /** A store that takes no special orders offers none for a favourite it doesn't sell. */
    @Test
    public void storeWithoutSpecialOrdersHidesTheButton() throws Exception {
        newShopper();
        favourite("50071");
        WLMainActivity main = startMain();
        final RecyclerView favourites = list(openMe(main), 0);
        waitFor(() -> favourites.getChildCount() == 1 && !"".equals(text(favourites.getChildAt(0), R.id.textWinePrice)));

        // The current store is switched to "102", and the event is posted so the list rebinds for
        // that store.
        IxverixAccount.getInstance(context).setCurrentFulfiller(MainShellTest.store("102"));
        EventBus.getDefault().post(new ChangeStoreEvent("Harbor Street Wines"));
        // The button keeps its "Special order" text but must be GONE, which shows the row was
        // rebound for the new store.
        waitFor(() -> favourites.getChildCount() == 1
                && "Special order".equals(text(favourites.getChildAt(0), R.id.buttonAction))
                && favourites.getChildAt(0).findViewById(R.id.buttonAction).getVisibility() == View.GONE);
    }

    /** A finger pulling the list down from its top, then letting go; the spinner's animation runs. */
    private static void pullDown(View view) {
        // Every event shares the same down time t. Each event time is t plus its y, so time grows
        // with distance pulled.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // The press starts near the top (y 50), where the list can't scroll further up, so a drag
        // turns into a pull.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
        // The drag runs from y 90 to 850 in steps of 40, which makes 20 move events.
        for (int y = 90; y <= 850; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The lift comes at t + 900, after the last move at t + 850, and at the same point.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, 850, 0));
        // The spinner's animations are run to their end, so the refresh they lead to is not left
        // waiting.
        endAnimations(view);
    }

    /**
     * Only children that are currently attached are searched. It returns null when no visible row
     * has that exact title.
     */
    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(text(list.getChildAt(i), R.id.textWineTitle))) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * The tab is selected through the BottomBar as a tap would do it. Idling then lets the
     * fragment be added before find() looks for it.
     */
    private WLMeFragment openMe(WLMainActivity main) {
        ((BottomBar) main.findViewById(R.id.bottom_navigation)).selectTabWithId(R.id.menu_me);
        idle();
        return find(main.getSupportFragmentManager(), WLMeFragment.class);
    }

    /**
     * Both lists use the same view id, listFavorites. The index picks the fragment from
     * wlMeFragmentsList: 0 for favourites, 1 for past orders.
     */
    private static RecyclerView list(WLMeFragment me, int index) {
        return (RecyclerView) me.wlMeFragmentsList.get(index).getView().findViewById(R.id.listFavorites);
    }

    /**
     * The cork is posted with form-style keys, and want=true marks the bottle as a favourite. The
     * server answer is ignored.
     */
    private void favourite(String bottleId) throws Exception {
        JsonObject cork = new JsonObject();
        cork.addProperty("cork[bottle_id]", bottleId);
        cork.addProperty("cork[want]", "true");
        send("POST", "corks", cork);
    }
}
