/*
 * Checks the Compose screen. A message is sent, reaches the server and closes the screen once
 * acknowledged, while a blank message is refused before anything is sent.
 */
package com.drasarex.breakingbelizenews;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ComposeTest extends AppTestBase {
    /**
     * Loops with no upper bound. If no entry has type 1, getJSONObject throws JSONException at the
     * end of the array, and the test fails.
     */
    private String newestMessage() throws Exception {
        JSONArray messages = new JSONArray(call("load-messages", "pointer", "0").parseJsonString("messagesarray"));
        for (int i = 0; ; i++) {
            if (messages.getJSONObject(i).optInt("type") == 1) return messages.getJSONObject(i).optString("text");
        }
    }

    @Test
    public void aMessageIsSentAndTheScreenCloses() throws Exception {
        Compose compose = launch(Compose.class);
        compose.eText.setText("Is the bridge open?");
        shadowOf(compose).clickMenuItem(R.id.action_send);
        waitFor(() -> compose.tanaDialog.button1.getVisibility() == android.view.View.VISIBLE);
        assertEquals("Your message was sent. We will reply as soon as we can.", compose.tanaDialog.text.getText().toString());
        assertEquals("Is the bridge open?", newestMessage());
        compose.tanaDialog.button1.performClick();
        // Tapping the acknowledgement's button1 finishes the screen.
        assertTrue(compose.isFinishing());
    }

    @Test
    public void anEmptyMessageIsRefused() throws Exception {
        Compose compose = launch(Compose.class);
        // Whitespace-only text counts as empty. The refusal is checked right after the click, with
        // no waiting for the server.
        compose.eText.setText("   ");
        shadowOf(compose).clickMenuItem(R.id.action_send);
        assertEquals("No message was entered.", compose.tanaDialog.text.getText().toString());
        // The welcome message is still the newest, so nothing was sent.
        assertEquals("Welcome! Send us your news tips and questions here.", newestMessage());
    }
}
