/*
 * Drives MainNews against the server's story pages. The tests cover paging to the end of all news,
 * drawer topics loading only their own stories, and a failed page turning into a row that retries.
 * They also check that the weather row, ad row and unread-message text each start their target.
 */
package com.drasarex.breakingbelizenews;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainNewsTest extends AppTestBase {
    private MainNews start() throws InterruptedException {
        MainNews mainNews = launch(MainNews.class);
        waitFor(() -> shown(mainNews.rView));
        return mainNews;
    }

    private static StoryRowItem last(MainNews mainNews) {
        // The last item is the list's footer, which tells the state of paging: lLoading,
        // lLoadNoMore or lLoadAgain.
        return mainNews.listItems.get(mainNews.listItems.size() - 1);
    }

    @Test
    public void allNewsPagesWhileThereAreMoreRecords() throws Exception {
        MainNews mainNews = start();
        // weather row, ten stories with one ad among them, and the loading footer
        assertEquals(5, mainNews.listItems.get(0).type);
        assertEquals(7, mainNews.listItems.get(4).type);
        // 1 leading row + 10 stories + 1 ad + 1 footer = 13.
        assertEquals(13, mainNews.listItems.size());
        assertEquals(mainNews.lLoading, last(mainNews));

        // Bringing the footer at position 12 into view starts loading the next page.
        mainNews.rView.scrollToPosition(12);
        waitFor(() -> last(mainNews) == mainNews.lLoadNoMore);
        // 12 rows kept, 4 new rows, then the lLoadNoMore end row, for 17 in all.
        assertEquals(17, mainNews.listItems.size());
        assertEquals("End of news", ((TextView) row(mainNews.rView, 16).itemView.findViewById(R.id.tText)).getText().toString());
    }

    @Test
    public void drawerTopicsLoadTheirOwnStories() throws Exception {
        MainNews mainNews = start();
        mainNews.nView.getMenu().performIdentifierAction(R.id.nav_sports, 0);
        waitFor(() -> "Sports News".contentEquals(mainNews.getTitle()) && last(mainNews) == mainNews.lLoadNoMore);
        // Three sports stories plus the end row; categoryId 5 on each is what this test expects of
        // sports stories.
        assertEquals(4, mainNews.listItems.size());
        for (StoryRowItem item : mainNews.listItems.subList(0, 3)) assertEquals(5, item.categoryId);
        assertTrue(mainNews.nView.getMenu().findItem(R.id.nav_sports).isChecked());

        mainNews.nView.getMenu().performIdentifierAction(R.id.nav_trending, 0);
        waitFor(() -> "Trending News".contentEquals(mainNews.getTitle()) && shown(mainNews.rView));
        assertEquals("Garifuna drummers draw a crowd in Dangriga", mainNews.listItems.get(0).headline);
    }

    @Test
    public void aTopicChosenWhileAnotherLoadsShowsOnlyItsOwnStories() throws Exception {
        MainNews mainNews = start();
        // Both topics are chosen before the looper runs, and both workers finish before either
        // result is delivered. The sports list must still hold only category 5 stories, so the
        // crime result is dropped.
        awaitWorkers(() -> {
            mainNews.nView.getMenu().performIdentifierAction(R.id.nav_crime, 0);
            mainNews.nView.getMenu().performIdentifierAction(R.id.nav_sports, 0);
        });
        waitFor(() -> last(mainNews) == mainNews.lLoadNoMore);
        assertEquals(4, mainNews.listItems.size());
        for (StoryRowItem item : mainNews.listItems.subList(0, 3)) assertEquals(5, item.categoryId);
    }

    @Test
    public void aFailedPageLeavesATapToTryAgainRow() throws Exception {
        MainNews mainNews = start();
        String server = app.serverIp;
        // The next page request goes to a path the server does not answer, so the page load fails.
        app.serverIp = server + "missing/";
        mainNews.rView.scrollToPosition(12);
        waitFor(() -> last(mainNews) == mainNews.lLoadAgain);
        TextView retry = row(mainNews.rView, mainNews.listItems.size() - 1).itemView.findViewById(R.id.tText);
        // The error code in the text is 3 for this failure.
        assertEquals("We encountered an error while trying to load the news. Error code 3. Tap to try again.", retry.getText().toString());

        app.serverIp = server;
        ((MainNews.MyRecycleAdapter.MyViewHolder) row(mainNews.rView, mainNews.listItems.size() - 1)).onClick(retry.getRootView().findViewById(R.id.rTextRow));
        waitFor(() -> last(mainNews) == mainNews.lLoadNoMore);
        // The retried page gives the same 17 rows as paging without a failure.
        assertEquals(17, mainNews.listItems.size());
    }

    @Test
    public void rowsOpenTheWeatherTheAdAndTheMessages() throws Exception {
        MainNews mainNews = start();
        row(mainNews.rView, 0).itemView.performClick();
        assertEquals(Weather.class.getName(), nextStarted().getComponent().getClassName());

        // Position 4 is the ad row; its click opens the ad's link with ACTION_VIEW.
        row(mainNews.rView, 4).itemView.performClick();
        Intent ad = nextStarted();
        assertEquals(Intent.ACTION_VIEW, ad.getAction());
        assertEquals("https://www.example.com/ads/fruit", ad.getDataString());

        // a new user has the newsroom's welcome message unread
        assertEquals("You have 1 unread message. Tap here to read.", mainNews.tUnreadText.getText().toString());
        // Tapping the unread-message text starts Messages.
        mainNews.tUnreadText.performClick();
        assertEquals(Messages.class.getName(), nextStarted().getComponent().getClassName());
    }
}
