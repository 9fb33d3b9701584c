/*
 * Covers bookmarking stories from the main list. The first test adds a bookmark, lists the
 * bookmarks, deletes them all after confirming, and reloads to an empty message. The second test
 * makes one bookmark call fail by pointing serverIp at a path the server does not serve. It then
 * restores the address, retries from the dialog, and confirms on the server that both bookmarks
 * exist.
 */
package com.drasarex.breakingbelizenews;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookmarksTest extends AppTestBase {
    private static void tapBookmark(MainNews mainNews, int position) {
        // row binds a new holder for the position, so the click reaches the handler the adapter
        // attaches for that item.
        row(mainNews.rView, position).itemView.findViewById(R.id.iBookmark).performClick();
    }

    private static MainNews start() throws InterruptedException {
        MainNews mainNews = launch(MainNews.class);
        waitFor(() -> shown(mainNews.rView));
        return mainNews;
    }

    @Test
    public void aBookmarkedStoryIsListedUntilAllBookmarksAreDeleted() throws Exception {
        MainNews mainNews = start();
        // The item is held before the tap, so its hasBeenBookmarked flag can be checked on the
        // same object later.
        StoryRowItem story = mainNews.listItems.get(1);
        tapBookmark(mainNews, 1);
        waitFor(() -> "Bookmark added".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(story.hasBeenBookmarked);

        mainNews.nView.getMenu().performIdentifierAction(R.id.nav_bookmark, 0);
        waitFor(() -> "Bookmarked News".contentEquals(mainNews.getTitle()) && shown(mainNews.rView));
        assertEquals(story.storyid, mainNews.listItems.get(0).storyid);
        // One bookmarked story plus the lLoadNoMore end row: the list holds exactly the one
        // bookmark.
        assertEquals(mainNews.lLoadNoMore, mainNews.listItems.get(1));

        shadowOf(mainNews).clickMenuItem(R.id.action_delete);
        assertEquals("Are you sure you want to delete all your bookmarks?", mainNews.tanaDialog.text.getText().toString());
        mainNews.tanaDialog.button1.performClick();
        // The count in the message is 1, matching the single bookmark added above.
        waitFor(() -> "Your 1 bookmark was deleted.".contentEquals(mainNews.tanaDialog.text.getText()));
        assertTrue(shown(mainNews.tMessage));
        assertFalse(shown(mainNews.rView));

        // A null view is passed because the reload does not use it. Waiting for pLoading to hide
        // ensures the message is the result of the new load.
        mainNews.onRetryPressed(null);
        waitFor(() -> shown(mainNews.tMessage) && !shown(mainNews.pLoading));
        assertTrue(mainNews.tMessage.getText().toString().startsWith("You do not have any bookmarks."));
    }

    @Test
    public void retryingAFailedBookmarkKeepsTheOtherBookmarks() throws Exception {
        MainNews mainNews = start();
        tapBookmark(mainNews, 1);
        waitFor(() -> "Bookmark added".equals(ShadowToast.getTextOfLatestToast()));
        String server = app.serverIp;
        // Appending "missing/" sends the next request to a path the server does not answer, so the
        // bookmark call fails.
        app.serverIp = server + "missing/";
        tapBookmark(mainNews, 2);
        waitFor(() -> mainNews.tanaDialog.dialog != null && mainNews.tanaDialog.dialog.isShowing());
        assertEquals("Retry", mainNews.tanaDialog.button1.getText().toString());
        // A failed bookmark leaves the item's flag unset.
        assertFalse(mainNews.listItems.get(2).hasBeenBookmarked);

        app.serverIp = server;
        mainNews.tanaDialog.button1.performClick();
        waitFor(() -> mainNews.listItems.get(2).hasBeenBookmarked);
        assertFalse(mainNews.tanaDialog.dialog.isShowing());
        // Two entries: the first bookmark survived and the retried one was added.
        assertEquals(2, new org.json.JSONArray(call("load-main-news", "pointer", "0", "searchterm", "", "category", "95")
                .parseJsonString("newsarray")).length());
    }
}
