/*
 * Checks that AboutUs, once its text view shows, starts with the expected sentence and carries at
 * least two URLSpan links over the text's full length.
 */
package com.drasarex.breakingbelizenews;

import android.text.Spanned;
import android.text.style.URLSpan;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class AboutUsTest extends AppTestBase {
    @Test
    public void theTextIsShownWithItsLinks() throws Exception {
        AboutUs aboutUs = launch(AboutUs.class);
        waitFor(() -> shown(aboutUs.tText));
        assertTrue(aboutUs.tText.getText().toString().startsWith("Breaking Belize News brings you the news"));
        // The cast only holds when the view's text is Spanned. Plain text would throw
        // ClassCastException here.
        URLSpan[] links = ((Spanned) aboutUs.tText.getText()).getSpans(0, aboutUs.tText.length(), URLSpan.class);
        assertTrue(links.length >= 2);
    }
}
