package com.ixverix.tnb;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixverix.activity.WLMainActivity;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.fragment.WLSearchResultFragment;
import com.ixverix.preference.IxverixPref;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search tab (jobs E1, E2): categories, styles, typed queries with suggestions from the native
 * word list, and the result page with paging, sort and filters, against the replacement server.
 */
public class SearchTest extends AppTest {

    @Test
    public void categoryThenStyleShowsWinesAndTypingSuggestsWords() throws Exception {
        WLMainActivity main = openSearchTab();
        waitFor(() -> shownText(main, "Sparkling") != null);
        for (String category : new String[]{"Red", "White", "Rose", "Sparkling"}) {
            View row = rowOf(shownText(main, category));
            assertNotNull(category + " has its picture", ((android.widget.ImageView) row.findViewById(R.id.imageFilter)).getDrawable());
        }

        click(main, "Red");
        waitFor(() -> shownText(main, "Full-bodied") != null);
        assertEquals("Style", main.getSupportActionBar().getTitle());
        click(main, "Full-bodied");
        waitFor(() -> shownText(main, "Cedar Ridge Cabernet Sauvignon") != null);
        assertNotNull(shownText(main, "Bluestone Old Vine Zinfandel"));
        assertEquals(null, shownText(main, "Bluestone Pinot Noir"));

        main.onBackPressed();
        main.onBackPressed();
        settle();
        type(main, "cab");
        click(main, "Cabernet");
        waitFor(() -> shownText(main, "Cedar Ridge Cabernet Sauvignon") != null);
        assertTrue(main.getCurrentFragmentContainer().getTopFragment() instanceof WLSearchResultFragment);
    }

    // ---- helpers ----------------------------------------------------------------------------------------------

    /** A guest who chose the first store, as onboarding leaves them, on the main screen's search tab. */
    private static WLMainActivity openSearchTab() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        IxverixAccount account = IxverixAccount.getInstance(app);
        account.setIsHasSkipRecord(true);
        account.setHasNotificationPermissionRecord(true);
        new IxverixPref(app).setIsGuest(true);
        Fulfiller store = new Fulfiller();
        store.setId("101");
        store.setName("Belmont Wine Cellar");
        account.setCurrentFulfiller(store);
        WLMainActivity main = Robolectric.buildActivity(WLMainActivity.class).setup().visible().get();
        main.findViewById(R.id.menu_search).performClick();
        settle();
        return main;
    }

    static void settle() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Types into the search field of the current screen, as the keyboard does. */
    static void type(Activity activity, String text) {
        SearchView searchView = find(activity.getWindow().getDecorView(), SearchView.class);
        TextView field = (TextView) searchView.findViewById(com.facebook.R.id.search_src_text);
        field.setText(text);
        settle();
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown text view that says exactly this, laying the window out first as a frame would. */
    static TextView shownText(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() > 0 ? root.getWidth() : 720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight() > 0 ? root.getHeight() : 1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        return shownText(root, text);
    }

    private static TextView shownText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shownText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The clickable row (or button) that holds the view. */
    static View rowOf(View view) {
        View v = view;
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v;
    }

    static void click(Activity activity, String text) {
        TextView shown = shownText(activity, text);
        assertNotNull("shown: " + text, shown);
        assertTrue(rowOf(shown).performClick());
        settle();
    }
}
