/*
 * Checks Messages paging and read markers. Five new messages fill the first page above a load-more
 * row. Loading more brings an unread marker, the welcome message and an end row. The compose menu
 * item starts Compose.
 */
package com.drasarex.breakingbelizenews;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTestBase {
    /**
     * Builds the row with a null convertView, so each call inflates a new view to read.
     */
    private static String text(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tText)).getText().toString();
    }

    @Test
    public void theHistoryPagesAndMarksTheUnreadMessages() throws Exception {
        // Status 1 is what each submit is expected to return here.
        for (int i = 1; i <= 5; i++) assertEquals(1, call("submit-message", "text", "Message " + i).status);
        Messages messages = launch(Messages.class);
        ListView list = messages.lView;
        waitFor(() -> list.getAdapter().getCount() > 0);
        // five newest messages and the load-more row; the welcome message is on the next page
        assertEquals(6, list.getAdapter().getCount());
        // Newest first: the last submitted message is at position 0.
        assertEquals("Message 5", text(list, 0));
        assertEquals("Click to load more messages", text(list, 5));

        shadowOf(list).performItemClick(5);
        // The load-more row at position 5 is replaced, bringing the list to 9 rows.
        waitFor(() -> list.getAdapter().getCount() == 9);
        // Position 5 becomes a "1 new message" marker with both down arrows shown, above the
        // welcome message at 6.
        assertEquals("1 new message", text(list, 5));
        View marker = list.getAdapter().getView(5, null, list);
        assertTrue(shown(marker.findViewById(R.id.iArrowDown1)) && shown(marker.findViewById(R.id.iArrowDown2)));
        assertEquals("Welcome! Send us your news tips and questions here.", text(list, 6));
        assertTrue(shown(list.getAdapter().getView(7, null, list).findViewById(R.id.iArrowUp2)));
        assertEquals("There are no more earlier messages", text(list, 8));

        shadowOf(messages).clickMenuItem(R.id.action_compose);
        assertEquals(Compose.class.getName(), nextStarted().getComponent().getClassName());
    }
}
