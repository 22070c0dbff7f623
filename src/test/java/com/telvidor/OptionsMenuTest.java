/*
 * Checks the toolbar overflow actions: share, rate, request by mail and more apps. The first test
 * records every started intent; the second enforces activity resolution, so a missing handler
 * leads to a fallback or a toast.
 */
package com.telvidor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.tamil.statusvideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {
    /**
     * The store listing and the publisher search as web addresses, which the share text, the rate
     * fallback and the more-apps intent must match.
     */
    private static final String LISTING = "https://play.google.com/store/apps/details?id=com.tamil.statusvideo";
    private static final String PUBLISHER = "https://play.google.com/store/search?q=pub:Sample+Publisher&c=apps";

    private static Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static Intent tap(MainActivity activity, int item) {
        // Runs the item's handler as a tap would; the result is the intent it started, or null
        // when none was started.
        menu(activity).performIdentifierAction(item, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareRateRequestAndMoreApps() throws Exception {
        TestSupport.connect();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent share = tap(activity, R.id.action_share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The share text must end with the arrow marker followed by the listing address.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("==> " + LISTING));

        Intent rate = tap(activity, R.id.action_review);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating first targets the store app through the market scheme.
        assertEquals("market://details?id=com.tamil.statusvideo", rate.getDataString());

        Intent chooser = tap(activity, R.id.action_request);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent sits inside the chooser under EXTRA_INTENT, typed message/rfc822 with
        // one recipient.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"feedback@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        assertEquals(PUBLISHER, tap(activity, R.id.action_more).getDataString());
    }

    @Test
    public void withoutStoreAppRateFallsBackToWebAndWithoutBrowserMoreAppsSaysSo() throws Exception {
        TestSupport.connect();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // From here on, startActivity fails for intents that no registered activity handles, which
        // is how a missing store app and a missing browser are simulated.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // With no browser, more apps starts nothing and shows the Activity not found toast.
        assertNull(tap(activity, R.id.action_more));
        assertEquals("Activity not found", ShadowToast.getTextOfLatestToast());

        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // Once a browser handles https, rating falls back from the unresolvable market intent to
        // the web listing, and more apps opens the publisher page.
        assertEquals(LISTING, tap(activity, R.id.action_review).getDataString());
        assertEquals(PUBLISHER, tap(activity, R.id.action_more).getDataString());
    }
}
