/*
 * Robolectric tests that drive the main activity's search tab through its views, as a user would,
 * and assert on shown text, the action bar and the fragment stack. Each test starts from
 * startOnSearchTab, which seeds a guest account with a chosen store before the activity is built.
 * The helpers find views by exact text across all shown windows, searching the topmost first so
 * dialogs and popups win. They tap the clickable ancestor of the text, and after every action they
 * run the main looper for a short slice so posted work lands. Checks that depend on server replies
 * go through the inherited waitFor instead.
 */
package com.ixverix.tnb;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixverix.activity.WLMainActivity;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.fragment.WLPdpFragment;
import com.ixverix.fragment.WLSearchResultFragment;
import com.ixverix.preference.IxverixPref;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search tab: categories, styles, typed queries with suggestions from the native
 * word list, and the result page with paging, sort and filters, against the replacement server.
 */
public class SearchTest extends AppTest {

    @Test
    public void categoryThenStyleShowsWinesAndTypingSuggestsWords() throws Exception {
        WLMainActivity main = openSearchTab();
        // The categories arrive from a load, so the test waits for the last of the four before it
        // checks their pictures.
        waitFor(() -> shown("Sparkling") != null);
        for (String category : new String[]{"Red", "White", "Rose", "Sparkling"}) {
            // rowOf climbs from the label to its row, so the picture is looked up inside that
            // category's own row.
            View row = rowOf(shown(category));
            assertNotNull(category + " has its picture", ((ImageView) row.findViewById(R.id.imageFilter)).getDrawable());
        }

        // Picking a category leads to the style step, titled "Style". Picking a style then lists
        // only wines of both, so a red of another style must be absent.
        click("Red");
        waitFor(() -> shown("Full-bodied") != null);
        assertEquals("Style", main.getSupportActionBar().getTitle());
        click("Full-bodied");
        waitFor(() -> shown("Cedar Ridge Cabernet Sauvignon") != null);
        assertNotNull(shown("Bluestone Old Vine Zinfandel"));
        assertEquals(null, shown("Bluestone Pinot Noir"));

        // The two backs leave the wine list and the style list, returning to the categories where
        // a query can be typed.
        main.onBackPressed();
        main.onBackPressed();
        settle();
        // "cab" is expected to offer the word "Cabernet", and tapping it runs the search and
        // pushes a result page.
        type("cab");
        click("Cabernet");
        waitFor(() -> shown("Cedar Ridge Cabernet Sauvignon") != null);
        assertTrue(main.getCurrentFragmentContainer().getTopFragment() instanceof WLSearchResultFragment);
    }

    @Test
    public void suggestionsCompleteTheLastWordAndABlankQueryStaysPut() throws Exception {
        WLMainActivity main = openSearchTab();
        waitFor(() -> shown("Red") != null);

        // Suggestions keep the earlier words and complete only the last one, so "pinot n" yields
        // "pinot Napa" and "pinot Noir". The category list is hidden while they show.
        type("pinot n");
        assertNotNull(shown("pinot Napa"));
        assertNotNull(shown("pinot Noir"));
        assertEquals(null, shown("Red"));

        // A query no word matches shows no suggestions, and the categories come back.
        type("qqq");
        assertEquals(null, shown("pinot Noir"));
        assertNotNull(shown("Red"));

        // A query of only spaces is not searched, so the stack still holds just the search page.
        submit("   ");
        assertEquals(1, main.getCurrentFragmentContainer().getFragmentSize());
    }

    @Test
    public void resultsPageOnThroughTheNextLinkAndOpenAWine() throws Exception {
        WLMainActivity main = openSearchTab();
        // "a" is expected to match 12 wines, with 10 on the first page as the subtitle reports.
        // The title carries the query.
        submit("a");
        waitFor(() -> "Showing 10 of 12".contentEquals(String.valueOf(subtitle(main))));
        assertEquals("a", main.getSupportActionBar().getTitle());

        // The "More" link sits after the last card, so the grid is scrolled to lay it out before
        // it is looked for.
        scrollToEnd(main);
        click("More");
        // The second page brings the count to 12 of 12, and with nothing left the link is gone.
        waitFor(() -> "Showing 12 of 12".contentEquals(String.valueOf(subtitle(main))));
        scrollToEnd(main);
        assertEquals(null, shown("More"));

        // Tapping the first card's name opens the product page, which is told it came from
        // "search_result".
        click(cards(main).get(0));
        assertTrue(main.getCurrentFragmentContainer().getTopFragment() instanceof WLPdpFragment);
        assertEquals("search_result", main.getCurrentFragmentContainer().getTopFragment().getArguments().getString("from"));
    }

    @Test
    public void sortAndFiltersReloadTheResults() throws Exception {
        WLMainActivity main = openSearchTab();
        submit("a");
        waitFor(() -> "Showing 10 of 12".contentEquals(String.valueOf(subtitle(main))));

        // Each row holds a sort option's label, then the three card names expected first, in
        // order, after it is picked.
        String[][] sorts = {
                {"Price: low to high", "Maison Clairet Cotes du Rhone", "Casa Stella Prosecco", "Sandpiper Sauvignon Blanc"},
                {"Price: high to low", "Chateau Lumiere Brut", "Cedar Ridge Cabernet Sauvignon", "Golden Hill Chardonnay"},
                {"Name", "Bluestone Old Vine Zinfandel", "Bluestone Pinot Noir", "Casa Stella Prosecco"},
                {"Rating", "Chateau Lumiere Brut", "Cedar Ridge Cabernet Sauvignon", "Vigna Alta Chianti Classico"},
                {"Relevance", "Chateau Lumiere Brut", "Golden Hill Chardonnay", "Casa Stella Prosecco"}};
        for (String[] sort : sorts) {
            main.findViewById(R.id.buttonSort).performClick();
            click(sort[0]);
            // subList(1, 4) takes elements 1 to 3 of the row, the three names, leaving out the
            // label.
            List<String> firstCards = Arrays.asList(sort).subList(1, 4);
            // The size check guards subList, which would throw while fewer than three cards are
            // laid out. The count stays at 10 of 12 because sorting reorders the same results.
            waitFor(() -> cards(main).size() >= 3 && cards(main).subList(0, 3).equals(firstCards));
            assertEquals("Showing 10 of 12", String.valueOf(subtitle(main)));
        }

        // The Rose category leaves one wine, and the filter button's label switches to "Filters
        // on" while any filter is set.
        filter(main, "Category", "Rose");
        waitFor(() -> "Showing 1 of 1".contentEquals(String.valueOf(subtitle(main))));
        assertEquals(Arrays.asList("Domaine de Sable Rose"), cards(main));
        assertEquals("Filters on", ((TextView) main.findViewById(R.id.buttonFilter)).getText().toString());

        // "No filter" clears the segment, restoring the full count and the button's plain "Filter"
        // label.
        filter(main, "Category", "No filter");
        waitFor(() -> "Showing 10 of 12".contentEquals(String.valueOf(subtitle(main))));
        assertEquals("Filter", ((TextView) main.findViewById(R.id.buttonFilter)).getText().toString());

        filter(main, "Grape", "Chardonnay");
        waitFor(() -> "Showing 1 of 1".contentEquals(String.valueOf(subtitle(main))));
        // Reset clears the grape filter the same way "No filter" cleared the category.
        click("Reset");
        waitFor(() -> "Showing 10 of 12".contentEquals(String.valueOf(subtitle(main))));
    }

    @Test
    public void queryWithoutWinesSaysSo() throws Exception {
        WLMainActivity main = openSearchTab();
        submit("zzz");
        // The empty message repeats the query, and the grid lays out no cards.
        waitFor(() -> shown("No results for zzz") != null);
        assertEquals(0, cards(main).size());
    }

    /** Opens the filter dialog, the segment's values, and picks one. */
    private static void filter(WLMainActivity main, String segment, String value) throws Exception {
        // The looper is run so the filter dialog is on screen before its segment is searched for.
        main.findViewById(R.id.buttonFilter).performClick();
        settle();
        click(segment);
        // A segment's values appear only after it is tapped, hence the wait.
        waitFor(() -> shown(value) != null);
        click(value);
    }

    // ---- helpers ----------------------------------------------------------------------------------------------

    static WLMainActivity openSearchTab() {
        // Only the activity is returned; callers that need the lifecycle controller use
        // startOnSearchTab.
        return startOnSearchTab().get();
    }

    /** A guest who chose the first store, as onboarding leaves them, on the main screen's search tab. */
    static ActivityController<WLMainActivity> startOnSearchTab() {
        // The account and preference values are set before buildActivity, so the activity sees
        // them from its first lifecycle call.
        Context app = RuntimeEnvironment.getApplication();
        IxverixAccount account = IxverixAccount.getInstance(app);
        account.setIsHasSkipRecord(true);
        account.setHasNotificationPermissionRecord(true);
        new IxverixPref(app).setIsGuest(true);
        Fulfiller store = new Fulfiller();
        store.setId("101");
        store.setName("Belmont Wine Cellar");
        account.setCurrentFulfiller(store);
        // setup runs the activity to resumed, and visible attaches its window, so its views report
        // isShown, which find and shown require.
        ActivityController<WLMainActivity> main = Robolectric.buildActivity(WLMainActivity.class).setup().visible();
        // The bottom menu's search item switches tabs. settle lets the resulting fragment work run
        // before the tab is used.
        main.get().findViewById(R.id.menu_search).performClick();
        settle();
        return main;
    }

    /** Lets the main looper run through the frames and posted work of the next moments. */
    static void settle() {
        // idleFor advances the paused main looper 300 ms and runs everything due in that span,
        // delayed posts included. Work due later stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The shown search field, typed into as the keyboard does. */
    static void type(String text) {
        // find looks in the topmost window first, so a search field in a dialog would be found
        // before one underneath.
        SearchView searchView = find(SearchView.class);
        assertNotNull("a search field is shown", searchView);
        ((TextView) searchView.findViewById(com.facebook.R.id.search_src_text)).setText(text);
        // setText runs the field's text listeners at once; settle then runs whatever work they
        // posted, such as suggestion updates.
        settle();
    }

    /** Types the query and presses the keyboard's search key. */
    static void submit(String query) {
        type(query);
        SearchView searchView = find(SearchView.class);
        ((TextView) searchView.findViewById(com.facebook.R.id.search_src_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    /** The shown window roots, topmost first, after the next frame has laid them out. */
    private static List<View> windows() {
        // The short idle runs pending layout, so isShown and child lists are current before the
        // roots are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            // Roots that are not shown, such as dismissed dialogs, are skipped.
            if (root.isShown()) {
                // Inserting at the front reverses the window manager's list, so its last-listed
                // root is searched first.
                roots.add(0, root);
            }
        }
        return roots;
    }

    /**
     * Returns the first shown view of that type, depth first, from the first window that has one,
     * or null when no window does.
     */
    static <T> T find(Class<T> type) {
        for (View root : windows()) {
            T found = find(root, type, null);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown text view that says exactly this, in the topmost window that has one. */
    static TextView shown(String text) {
        for (View root : windows()) {
            TextView found = find(root, TextView.class, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The search is depth-first pre-order: a view is tested before its children, so an outer match
     * wins over a nested one. A non-null text casts the view to TextView, so callers pass text
     * only with TextView types. The comparison is exact and case-sensitive, so "Red" does not
     * match "red".
     */
    private static <T> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && view.isShown()
                && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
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
        // The climb stops at the first view with its own click listener, or at a list item whose
        // parent is an AdapterView. It returns null once it passes the root.
        while (v != null && !v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v;
    }

    /** Taps the shown text's row, button or list item. */
    static void click(String text) {
        TextView shown = shown(text);
        assertNotNull("shown: " + text, shown);
        View row = rowOf(shown);
        assertNotNull("can be tapped: " + text, row);
        // A list item without its own listener is tapped through performItemClick, so the list's
        // item listener runs. That call returns true only when such a listener handled it.
        if (row.getParent() instanceof AdapterView && !row.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            assertTrue(list.performItemClick(row, position, list.getItemIdAtPosition(position)));
        } else {
            // performClick returns true only when a click listener ran, so a row with none fails
            // here.
            assertTrue(row.performClick());
        }
        settle();
    }

    /** Scrolls the result grid to its last item, as a swipe would. */
    static void scrollToEnd(WLMainActivity main) {
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.listSearchResult);
        // The last adapter position is count minus one, which brings the footer after the last
        // card into layout.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        settle();
    }

    static CharSequence subtitle(WLMainActivity main) {
        // Callers wrap this in String.valueOf, so a missing subtitle compares as "null" and keeps
        // waitFor polling instead of throwing.
        return main.getSupportActionBar().getSubtitle();
    }

    /** The wine names on the result cards, in grid order. */
    static List<String> cards(WLMainActivity main) {
        return cards((RecyclerView) main.findViewById(R.id.listSearchResult));
    }

    /** The wine names on a list's shown cards, in order. */
    static List<String> cards(RecyclerView list) {
        // windows() is called only for its short idle, which lays out the grid's children before
        // they are read.
        windows();
        List<String> names = new ArrayList<>();
        // Only the attached children are read, so this gives the cards now laid out, not every
        // item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.textWineCardTitle);
            // Children without a card title, such as the "More" footer, are skipped.
            if (title != null) {
                names.add(title.getText().toString());
            }
        }
        return names;
    }
}
