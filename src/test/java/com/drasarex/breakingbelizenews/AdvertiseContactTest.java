/*
 * Checks the advertising form's checks and its sending. Each missing field adds its own sentence
 * ending in ". ", name first and then contact. A complete form is sent as one message, which the
 * test reads back from the server as the same registered user.
 */
package com.drasarex.breakingbelizenews;

import android.view.View;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AdvertiseContactTest extends AppTestBase {
    @Test
    public void nameAndContactAreRequiredAndTheFieldsGoOutAsOneMessage() throws Exception {
        AdvertiseContact form = launch(AdvertiseContact.class);
        shadowOf(form).clickMenuItem(R.id.action_send);
        // Both problems are reported at once in a single dialog text, and nothing is sent.
        assertEquals("No name was entered. No contact information was entered. ", form.tanaDialog.text.getText().toString());

        // The padded name comes back as "Ana" in the sent message, so the name is trimmed before
        // it goes out.
        form.eName.setText(" Ana ");
        shadowOf(form).clickMenuItem(R.id.action_send);
        assertEquals("No contact information was entered. ", form.tanaDialog.text.getText().toString());

        form.eContact.setText("555-0199");
        form.eComment.setText("A banner, please");
        shadowOf(form).clickMenuItem(R.id.action_send);
        // button1 becoming visible marks the server's answer as arrived, since the dialog text is
        // only final then.
        waitFor(() -> form.tanaDialog.button1.getVisibility() == View.VISIBLE);
        assertEquals("Your message was sent. We will reply as soon as we can.", form.tanaDialog.text.getText().toString());
        TanaHTTPRequest messages = call("load-messages", "pointer", "0");
        // Entry 0 of messagesarray at pointer 0 is taken to be the message just sent.
        assertEquals("Auto message: I am interested in advertising with you. My name is Ana. "
                        + "My contact information is 555-0199. My comment is A banner, please. ",
                new JSONArray(messages.parseJsonString("messagesarray")).getJSONObject(0).optString("text"));
    }
}
