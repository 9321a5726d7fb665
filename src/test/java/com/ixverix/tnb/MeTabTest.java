package com.ixverix.tnb;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.fragment.WLMeFragment;
import com.roughike.bottombar.BottomBar;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Job J: the Me tab's favourites and past orders with their prices and row actions.
 */
public class MeTabTest extends ShopperTest {

    @Test
    public void meTabListsFavouritesAndPastOrders() throws Exception {
        newShopper();
        favourite("50031");
        placePaidOrder("50022", 1);
        WLMainActivity main = startMain();

        WLMeFragment me = openMe(main);
        final RecyclerView favourites = list(me, 0);
        final RecyclerView past = list(me, 1);
        waitFor(() -> favourites.getChildCount() == 1 && !"".equals(text(favourites.getChildAt(0), R.id.textWinePrice)));
        assertEquals("Maison Clairet Cotes du Rhone", text(favourites.getChildAt(0), R.id.textWineTitle));
        assertEquals("$14.99", text(favourites.getChildAt(0), R.id.textWinePrice));
        waitFor(() -> past.getChildCount() == 1 && !"".equals(text(past.getChildAt(0), R.id.textWinePrice)));
        assertEquals("Bluestone Pinot Noir", text(past.getChildAt(0), R.id.textWineTitle));
        assertEquals("Reorder", text(past.getChildAt(0), R.id.buttonAction));
    }

    private WLMeFragment openMe(WLMainActivity main) {
        ((BottomBar) main.findViewById(R.id.bottom_navigation)).selectTabWithId(R.id.menu_me);
        shadowOfLooperIdle();
        return find(main.getSupportFragmentManager(), WLMeFragment.class);
    }

    private static RecyclerView list(WLMeFragment me, int index) {
        return (RecyclerView) me.wlMeFragmentsList.get(index).getView().findViewById(R.id.listFavorites);
    }

    private void favourite(String bottleId) throws Exception {
        JsonObject cork = new JsonObject();
        cork.addProperty("cork[bottle_id]", bottleId);
        cork.addProperty("cork[want]", "true");
        send("POST", "corks", cork);
    }

    private static void shadowOfLooperIdle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
