package com.drasarex.breakingbelizenews;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookmarksTest extends AppTestBase {
    @Test
    public void aBookmarkedStoryIsListedUntilAllBookmarksAreDeleted() throws Exception {
        MainNews mainNews = launch(MainNews.class);
        waitFor(() -> shown(mainNews.rView));
        StoryRowItem story = mainNews.listItems.get(1);
        RecyclerView.Adapter adapter = mainNews.rView.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(mainNews.rView, 1);
        adapter.bindViewHolder(row, 1);
        row.itemView.findViewById(R.id.iBookmark).performClick();
        waitFor(() -> "Bookmark added".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(story.hasBeenBookmarked);

        mainNews.nView.getMenu().performIdentifierAction(R.id.nav_bookmark, 0);
        waitFor(() -> "Bookmarked News".contentEquals(mainNews.getTitle()) && shown(mainNews.rView));
        assertEquals(story.storyid, mainNews.listItems.get(0).storyid);
        assertEquals(mainNews.lLoadNoMore, mainNews.listItems.get(1));

        shadowOf(mainNews).clickMenuItem(R.id.action_delete);
        assertEquals("Are you sure you want to delete all your bookmarks?", mainNews.tanaDialog.text.getText().toString());
        mainNews.tanaDialog.button1.performClick();
        waitFor(() -> "Your 1 bookmark was deleted.".contentEquals(mainNews.tanaDialog.text.getText()));
        assertTrue(shown(mainNews.tMessage));
        assertFalse(shown(mainNews.rView));

        mainNews.onRetryPressed(null);
        waitFor(() -> shown(mainNews.tMessage) && !shown(mainNews.pLoading));
        assertTrue(mainNews.tMessage.getText().toString().startsWith("You do not have any bookmarks."));
    }
}
