/*
 * Opens the About, Changelog and Help activities directly with explicit intents and checks what
 * they show and what they start. About's rows are read as AboutItem objects from the list adapter,
 * and a row touch is a single down event sent to a row view that the adapter builds apart from the
 * list. One test launches the whole app with a purchase registered before it opens About.
 */
package ch.eldeza.intervalmusiccompositor.about;

import static ch.eldeza.intervalmusiccompositor.Fixtures.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;

import ch.eldeza.intervalmusiccompositor.AppHost;
import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.help.HelpActivity;
import ch.eldeza.intervalmusiccompositor.upgrade.UpgradeTier;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The About, Changelog and Help screens, opened as the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private static <T extends Activity> T open(Class<T> type) {
        // setup takes the activity through to resume, and settle then lets background loading
        // finish before the screen is read.
        T activity = Robolectric.buildActivity(type, new Intent(app(), type)).setup().get();
        AppHost.settle();
        return activity;
    }

    private static AboutItem row(AboutActivity about, int position) {
        return (AboutItem) ((ListView) about.findViewById(R.id.about_list)).getAdapter().getItem(position);
    }

    private static void touch(AboutActivity about, int position) {
        ListView list = about.findViewById(R.id.about_list);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, to a freshly made row view rather than the one on screen, so
        // the assertions rely on the row acting on the down event alone.
        list.getAdapter().getView(position, null, list)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    @Test
    public void aboutShowsItsRowsAndOpensTheStorePageAndTheChangelog() {
        AboutActivity about = open(AboutActivity.class);

        assertEquals(5, ((ListView) about.findViewById(R.id.about_list)).getAdapter().getCount());
        assertEquals(app().getString(R.string.app_name), row(about, 0).getTitle());
        assertEquals(app().getString(R.string.maker_name), row(about, 0).getText());
        assertEquals("BASIC", row(about, 1).getText());
        assertEquals("1.0.0", row(about, 2).getText());
        // Rows 3 and 4 are checked only by pattern: row 3 by its prefix, row 4 by a date followed
        // by hours and minutes.
        assertTrue(row(about, 3).getText().startsWith("2022-12-2"));
        assertTrue(row(about, 4).getText().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        touch(about, 0);
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app().getString(R.string.appUrl), store.getDataString());
        touch(about, 2);
        assertEquals(ChangelogActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsPremiumWithItsSourceAfterAPurchase() throws Exception {
        BillingClient.registerPurchase(UpgradeTier.PREMIUM.getKey(), "order-1");
        // The launch with the purchase lets the app take up PREMIUM; the purchase registry is
        // reset before About opens, so the tier and order id shown come from what the app kept.
        AppHost.launch().pause().stop().destroy();
        BillingClient.reset();

        assertEquals("PREMIUM (order-1)", row(open(AboutActivity.class), 1).getText());
    }

    @Test
    public void changelogIsRenderedFromMarkdown() {
        WebView webView = open(ChangelogActivity.class).findViewById(R.id.change_log_web_view);

        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        // The HTML doubles as the failure message, so a failing run shows what was rendered.
        assertTrue(html, html.contains("<h1>Changelog</h1>") && html.contains("<li>"));
    }

    @Test
    public void helpLoadsTheHelpPage() {
        WebView webView = open(HelpActivity.class).findViewById(R.id.helpWebView);

        assertEquals(app().getString(R.string.helpUrl), shadowOf(webView).getLastLoadedUrl());
    }
}
