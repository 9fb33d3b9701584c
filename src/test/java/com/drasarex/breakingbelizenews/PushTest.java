/*
 * Drives the push messaging service directly through Robolectric and checks what each input leads
 * to. A new token cancels the pending token-retry work, and data messages become notifications
 * whose tap intents open the matching screen. A message carrying an id sends back an acknowledging
 * broadcast, and incomplete or unrecognised messages post nothing. Messages are built as flat
 * key/value data, and results are read back from the shadowed NotificationManager, each
 * notification's content intent, the application's sent broadcasts, and WorkManager's unique work
 * named "1".
 */
package com.drasarex.breakingbelizenews;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {
    /**
     * Pairs consecutive arguments as key then value, so the count must be even; an odd count makes
     * keysAndValues[i + 1] run past the end and throw. For example, ("category", "1", "title",
     * "t") adds two data entries.
     */
    private static RemoteMessage message(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@gcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        return builder.build();
    }

    /**
     * Returns null when nothing was posted under that id, which the last test relies on.
     */
    private Notification notification(int notificationId) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(notificationId);
    }

    /**
     * Reads the Intent saved inside the notification's PendingIntent, that is, what tapping it
     * would start; if no notification exists under the id, reading contentIntent throws a
     * NullPointerException.
     */
    private Intent opens(int notificationId) {
        Notification notification = notification(notificationId);
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * Blocks on the future for the work registered under the unique name "1", the same name
     * StartTest reads for the token retry.
     */
    private List<WorkInfo> tokenRetry() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("1").get();
    }

    @Test
    public void aNewTokenIsUploadedAndTheRetryCancelled() throws Exception {
        app.checkInitVars();
        // Waits until the retry work exists before delivering a token; otherwise onNewToken would
        // have nothing to cancel and get(0) below would be out of range. Checked exceptions from
        // the future are rethrown as AssertionError because the lambda cannot throw them.
        waitFor(() -> { try { return !tokenRetry().isEmpty(); } catch (Exception e) { throw new AssertionError(e); } });
        TanaFirebaseMessagingService service = Robolectric.setupService(TanaFirebaseMessagingService.class);
        service.onNewToken("device-token-1");
        // Only the first WorkInfo is checked, and it must reach CANCELLED rather than just stay
        // enqueued.
        waitFor(() -> { try { return tokenRetry().get(0).getState() == WorkInfo.State.CANCELLED; } catch (Exception e) { throw new AssertionError(e); } });
    }

    @Test
    public void dataMessagesShowNotificationsThatOpenTheirScreen() throws Exception {
        TanaFirebaseMessagingService service = Robolectric.setupService(TanaFirebaseMessagingService.class);
        // Category decides the screen: 1 opens Story with storyid, 2 opens Messages, and 3 opens
        // NumberGame with gametype. The notificationid becomes the notification's id, which is why
        // 101, 2 and 103 are looked up below.
        service.onMessageReceived(message("category", "1", "title", "Breaking", "text", "Budget passed", "notificationid", "101", "storyid", "101"));
        service.onMessageReceived(message("category", "2", "title", "Messages", "text", "A reply", "notificationid", "2"));
        service.onMessageReceived(message("category", "3", "title", "Results", "text", "Pick 3", "notificationid", "103", "gametype", "3"));

        assertEquals(Story.class.getName(), opens(101).getComponent().getClassName());
        assertEquals(101, opens(101).getIntExtra("storyid", 0));
        // The visible content text is the message's "text" value.
        assertEquals("Budget passed", shadowOf(notification(101)).getContentText().toString());
        assertEquals(Messages.class.getName(), opens(2).getComponent().getClassName());
        assertEquals(NumberGame.class.getName(), opens(103).getComponent().getClassName());
        assertEquals(3, opens(103).getIntExtra("gametype", 0));

        // a later message with the same notificationid opens its own story
        service.onMessageReceived(message("category", "1", "title", "Breaking", "text", "Budget signed", "notificationid", "101", "storyid", "102"));
        // Reposting under id 101 replaces the earlier notification, and its intent now reads
        // storyid 102 rather than 101, so extras attached at the first post must not survive.
        assertEquals(102, opens(101).getIntExtra("storyid", 0));
    }

    @Test
    public void aMessageWithAnIdIsAcknowledged() throws Exception {
        TanaFirebaseMessagingService service = Robolectric.setupService(TanaFirebaseMessagingService.class);
        // The test scans every broadcast and keeps the last one with the GCM send action, then
        // reads its message id and data extras.
        service.onMessageReceived(message("fcmmessageid", "m-42", "category", "2", "title", "t", "text", "x", "notificationid", "5"));
        Intent sent = null;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("com.google.android.gcm.intent.SEND".equals(broadcast.getAction())) sent = broadcast;
        }
        // sent stays null if no such broadcast went out, and this line then fails with a
        // NullPointerException instead of an assertion message.
        assertEquals("m-42", sent.getStringExtra("google.message_id"));
        // The data extra is only checked to contain "fcmmessageid=m-42", so its overall format and
        // other keys are left open.
        assertTrue(sent.getStringExtra("data").contains("fcmmessageid=m-42"));
    }

    @Test
    public void incompleteOrUnknownMessagesShowNothing() throws Exception {
        TanaFirebaseMessagingService service = Robolectric.setupService(TanaFirebaseMessagingService.class);
        // Each message lacks one thing: 11 is category 1 without storyid, 12 has the unknown
        // category 4, 13 has no text, and 14 is category 3 without gametype.
        service.onMessageReceived(message("category", "1", "title", "t", "text", "x", "notificationid", "11"));
        service.onMessageReceived(message("category", "4", "title", "t", "text", "x", "notificationid", "12"));
        service.onMessageReceived(message("category", "2", "title", "t", "notificationid", "13"));
        service.onMessageReceived(message("category", "3", "title", "t", "text", "x", "notificationid", "14"));
        assertNull(notification(11));
        assertNull(notification(12));
        assertNull(notification(13));
        assertNull(notification(14));
    }
}
