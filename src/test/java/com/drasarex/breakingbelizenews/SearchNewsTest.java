/*
 * Runs searches launched from the news list against the test server and checks the results screen.
 * It covers the title and category a search carries, paging until the end marker, bookmarking and
 * opening a row, dropping answers from a superseded search, and the error view when nothing
 * matches. Each search is started the way the news list starts it, and the test waits for either
 * the list or the message view to show before asserting.
 */
package com.drasarex.breakingbelizenews;

import android.app.SearchManager;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SearchNewsTest extends AppTestBase {
    /**
     * The last entry is the footer item, either lLoading while more pages remain or lLoadNoMore at
     * the end; callers compare it by identity.
     */
    private static StoryRowItem last(SearchNews search) {
        return search.listItems.get(search.listItems.size() - 1);
    }

    /** A search started from the news list, as its SearchView starts it. */
    private SearchNews searchFrom(MainNews mainNews, String query) throws InterruptedException {
        // The intent goes through MainNews.startActivity, so SearchNews is launched with the
        // intent MainNews actually sends, including anything it adds.
        mainNews.startActivity(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        SearchNews search = launch(SearchNews.class, nextStarted());
        // Either view may appear, so searches that end in an error still return.
        waitFor(() -> shown(search.rView) || shown(search.tMessage));
        return search;
    }

    @Test
    public void aSearchKeepsTheCategoryItCameFrom() throws Exception {
        MainNews mainNews = launch(MainNews.class);
        waitFor(() -> shown(mainNews.rView));
        // Switches the drawer to economy first, and the search below is expected to carry category
        // 1.
        mainNews.nView.getMenu().performIdentifierAction(R.id.nav_economy, 0);
        waitFor(() -> "Economy News".contentEquals(mainNews.getTitle()) && shown(mainNews.rView));

        // The trailing space in "rates " survives into the title, so the query is not trimmed for
        // display.
        SearchNews search = searchFrom(mainNews, "rates ");
        assertEquals("Search results for rates ", search.getTitle().toString());
        assertEquals(1, (int) search.category);
        // The two entries are one result plus the end marker.
        assertEquals(2, search.listItems.size());
        assertEquals("Central bank keeps interest rates steady", search.listItems.get(0).headline);
        assertEquals(search.lLoadNoMore, last(search));
    }

    @Test
    public void resultsPageBookmarkAndOpen() throws Exception {
        MainNews mainNews = launch(MainNews.class);
        waitFor(() -> shown(mainNews.rView));
        SearchNews search = searchFrom(mainNews, "the");
        // Eleven entries make up the first page: ten results followed by the lLoading footer.
        assertEquals(11, search.listItems.size());
        assertEquals(search.lLoading, last(search));
        // Scrolling to the footer's position brings in the next page, after which the footer
        // becomes lLoadNoMore.
        search.rView.scrollToPosition(10);
        waitFor(() -> last(search) == search.lLoadNoMore);
        assertTrue(search.listItems.size() > 11);

        RecyclerView.ViewHolder row = row(search.rView, 0);
        // Bookmarking sets hasBeenBookmarked on the same StoryRowItem that row 0 shows.
        row.itemView.findViewById(R.id.iBookmark).performClick();
        waitFor(() -> "Bookmark added".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(search.listItems.get(0).hasBeenBookmarked);

        // A click on the row itself opens Story with that item's storyid.
        row.itemView.performClick();
        Intent story = nextStarted();
        assertEquals(Story.class.getName(), story.getComponent().getClassName());
        assertEquals(search.listItems.get(0).storyid, story.getIntExtra("storyid", 0));
    }

    @Test
    public void answersReachTheListOnTheUiThreadAndOnlyForTheCurrentSearch() throws Exception {
        MainNews mainNews = launch(MainNews.class);
        waitFor(() -> shown(mainNews.rView));
        SearchNews search = searchFrom(mainNews, "the");
        // The adapter count is checked as soon as the worker finishes: still reading 11 means the
        // loaded page was not applied from the worker thread.
        awaitWorkers(() -> search.scrolllistener.onLoadMore(1, 11, search.rView));
        assertEquals(11, search.rView.getAdapter().getItemCount());
        waitFor(() -> last(search) == search.lLoadNoMore);

        awaitWorkers(() -> {
            // Two searches back to back: the answer for "the" belongs to a superseded search and
            // must be dropped, leaving only the two entries for "rates" in category 1.
            search.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "the"));
            search.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "rates").putExtra("category", 1));
        });
        waitFor(() -> last(search) == search.lLoadNoMore);
        assertEquals(2, search.listItems.size());
        assertEquals("Central bank keeps interest rates steady", search.listItems.get(0).headline);
    }

    @Test
    public void noResultsShowTheErrorWithRetry() throws Exception {
        MainNews mainNews = launch(MainNews.class);
        waitFor(() -> shown(mainNews.rView));
        SearchNews search = searchFrom(mainNews, "nothing matches this");
        // The server's error for this query carries code 2, the message ends with the retry
        // prompt, and bRetry is shown.
        assertEquals("Our server encountered an error when trying to load the news. Error code 2. Please try again.",
                search.tMessage.getText().toString());
        assertTrue(shown(search.bRetry));
    }
}
