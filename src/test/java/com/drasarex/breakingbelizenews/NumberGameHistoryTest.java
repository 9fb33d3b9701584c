/*
 * Checks NumberGameHistory for gametype 1. Past results page newest first, five per page, with a
 * load-more row that becomes an end row once no more results remain.
 */
package com.drasarex.breakingbelizenews;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NumberGameHistoryTest extends AppTestBase {
    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void pastResultsPageNewestFirst() throws Exception {
        NumberGameHistory history = launch(NumberGameHistory.class, new Intent().putExtra("gametype", 1));
        ListView list = history.lView;
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("Boledo Past Results", history.getTitle().toString());
        // Five results plus the load-more row at position 5.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("27", text(list, 0, R.id.tResult));
        // The date is shown with the full weekday and month names.
        assertEquals("Sunday, December 13, 2026", text(list, 0, R.id.tGameDate));
        assertEquals("Click to load more results", text(list, 5, R.id.tText));

        shadowOf(list).performItemClick(5);
        // After the item click the list grows to 8. Position 6 holds the older result "70" and
        // position 7 the end row.
        waitFor(() -> list.getAdapter().getCount() == 8);
        assertEquals("70", text(list, 6, R.id.tResult));
        assertEquals("There are no more results available", text(list, 7, R.id.tText));
    }
}
