/*
 * Uses the drawer's share and rate entries and checks the intents they start: a chooser wrapping
 * the share text, and a market URI for the app's store page.
 */
package com.drasarex.breakingbelizenews;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareAndRateTest extends AppTestBase {
    @Test
    public void theDrawerSharesAndRatesTheApp() throws Exception {
        MainNews mainNews = launch(MainNews.class);
        waitFor(() -> shown(mainNews.rView));
        mainNews.nView.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Get the latest Belize news on your phone with the Breaking Belize News app.", share.getStringExtra(Intent.EXTRA_TEXT));
        // The flag is checked right after the chooser starts, so it is set as part of the share
        // action itself.
        assertTrue(app.doNotLoadMainNews);

        mainNews.nView.getMenu().performIdentifierAction(R.id.nav_rate, 0);
        // The rate intent is waited for, unlike share, so it may be started after
        // performIdentifierAction returns.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // no app store here: the rating goes to the store's page
        assertEquals("market://details?id=com.drasarex.breakingbelizenews", nextStarted().getDataString());
    }
}
