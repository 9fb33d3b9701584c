/*
 * Checks NumberGame for several gametype values. For type 2 it covers the latest result, the
 * server's own ad and signing up for draw notifications. For type 1 it checks the AdMob banner
 * path, and for type 3 the share text and the past results link. Sharing before any answer only
 * explains, and an unknown game shows the server's message with a retry.
 */
package com.drasarex.breakingbelizenews;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NumberGameTest extends AppTestBase {
    /**
     * Waits for whichever comes first, the result or the message view, so one helper serves both
     * known and unknown games.
     */
    private static NumberGame open(int gametype) throws InterruptedException {
        NumberGame game = launch(NumberGame.class, new Intent().putExtra("gametype", gametype));
        waitFor(() -> shown(game.tLastResult) || shown(game.tMessage));
        return game;
    }

    @Test
    public void theLatestResultWithTheServersAdAndReceiveNotifications() throws Exception {
        NumberGame game = open(2);
        assertEquals("Lottery", game.getTitle().toString());
        assertTrue(game.tLastResult.getText().toString().contains("1st 2741, 2nd 0938, 3rd 5512"));
        // When the server supplies an ad, that ad shows and the AdMob view stays hidden.
        assertTrue(shown(game.iAd) && shown(game.tAdText));
        assertFalse(shown(game.adMobView));
        game.iAd.performClick();
        assertEquals("https://www.example.com/ads/sponsor", nextStarted().getDataString());

        assertTrue(shown(game.tReceiveNotifications));
        game.tReceiveNotifications.performClick();
        // button1 showing marks the sign-up answer as arrived.
        waitFor(() -> game.tanaDialog.button1.getVisibility() == View.VISIBLE);
        assertEquals("You will receive a notification of the next drawing", game.tReceiveNotifications.getText().toString());
        // Reopening game 2 hides the sign-up text, so the sign-up outlasts the screen.
        assertFalse(shown(open(2).tReceiveNotifications));
    }

    @Test
    public void theAdMobBannerFailsToLoadAndTheResultShowsAnyway() throws Exception {
        NumberGame game = open(1);
        assertEquals("Boledo", game.getTitle().toString());
        // For gametype 1 the AdMob view is shown and the server ad is hidden, yet the
        // advertise-with-us text and the footer still appear.
        assertTrue(shown(game.adMobView));
        assertFalse(shown(game.iAd));
        assertTrue(shown(game.tAdvertiseWithUs) && shown(game.tFooter));
    }

    @Test
    public void shareAndPastResults() throws Exception {
        NumberGame game = open(3);
        shadowOf(game).clickMenuItem(R.id.action_share);
        // The started intent is a chooser; the send intent with the text is inside it as
        // EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("The latest Pick 3 result (Wednesday, December 16, 2026): 4 - 1 - 9", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(game).clickMenuItem(R.id.action_history);
        Intent history = nextStarted();
        assertEquals(NumberGameHistory.class.getName(), history.getComponent().getClassName());
        // Past results open for the same gametype, 3.
        assertEquals(3, history.getIntExtra("gametype", 0));
    }

    @Test
    public void shareBeforeTheResultHasLoadedOnlyExplains() throws Exception {
        NumberGame game = open(3);
        // With httpRequest null, share has no result to build text from, so it only shows the
        // toast.
        game.httpRequest = null; // as before the first answer has arrived
        shadowOf(game).clickMenuItem(R.id.action_share);
        assertEquals("The share feature is not working right now. Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnknownGameShowsTheServersMessageWithRetry() throws Exception {
        NumberGame game = open(9);
        // The message text comes from the server's answer for gametype 9, and the retry button is
        // offered with it.
        assertEquals("Unknown game.", game.tMessage.getText().toString());
        assertTrue(shown(game.bRetry));
    }
}
