/*
 * Checks the drawer's invite, feedback, rate and terms entries and the store policy pages. Each
 * drawer test starts the main activity as a new shopper, taps one entry and inspects the intent
 * the activity started next, or the web page the following activity loaded. Page content is
 * checked by taking the path from the URL the web view last loaded and fetching it from the test
 * server with send. Assertions therefore read the server's answer rather than anything the web
 * view rendered.
 */
package com.ixverix.tnb;

import android.content.Intent;
import android.webkit.WebView;

import com.ixverix.activity.WLMainActivity;
import com.ixverix.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer's invite, feedback, rate and terms entries, and the store policy pages.
 */
public class InviteFeedbackTest extends ShopperTest {

    @Test
    public void inviteSharesTheAppLink() throws Exception {
        newShopper();
        WLMainActivity main = startMain();
        tapDrawerItem(main, R.id.nav_invite);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The invite is wrapped in a chooser, so the SEND intent to check is the chooser's
        // EXTRA_INTENT extra, not the chooser itself.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the package name followed by "://open", so it changes with the
        // application id.
        assertEquals(context.getPackageName() + "://open", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void feedbackMailsTheStore() throws Exception {
        newShopper();
        WLMainActivity main = startMain();
        tapDrawerItem(main, R.id.nav_feedback);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:hello@belmont-cellar.test", mail.getDataString());
    }

    @Test
    public void rateOpensTheStoreListing() throws Exception {
        newShopper();
        WLMainActivity main = startMain();
        tapDrawerItem(main, R.id.nav_rate);
        Intent listing = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, listing.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.storeapp", listing.getDataString());
    }

    @Test
    public void termsShowTheStoresPage() throws Exception {
        newShopper();
        WLMainActivity main = startMain();
        tapDrawerItem(main, R.id.nav_tou);
        // follow moves on to the activity the tap started and returns it as a WebViewActivity, so
        // the title and page are read from that screen.
        WebViewActivity terms = follow(main, WebViewActivity.class);
        assertEquals("Terms of use", terms.getSupportActionBar().getTitle().toString());
        String page = pageOf(terms);
        assertTrue(page, page.contains("<h1>Terms of use</h1>") && page.contains("Belmont Wine Cellar")
                && page.contains("hello@belmont-cellar.test"));
    }

    /** The policy links of checkout open the shipping and order policies, each from the stores' terms. */
    @Test
    public void policyPagesByTitle() throws Exception {
        newShopper();
        // The policy pages are opened directly by title here, without going through checkout.
        String shipping = pageOf(policy("Shipping policy"));
        assertTrue(shipping, shipping.contains("We ship to Connecticut") && shipping.contains("free on orders of $150.00"));
        String order = pageOf(policy("Order policy"));
        assertTrue(order, order.contains("Delivery within 8 miles for $5.99") && order.contains("Orders over $5,000.00"));
    }

    private static WebViewActivity policy(String title) {
        // Only a "title" extra is passed; the activity is expected to choose the page from that
        // title alone.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("title", title);
        // setup carries the activity through create, start and resume, so its web view has been
        // asked to load a URL before pageOf reads it.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /** What the server answers for the page the web view loaded. */
    private String pageOf(WebViewActivity activity) throws Exception {
        String url = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl()));
        return send("GET", url.substring(server.baseUrl().length()), null);
    }
}
