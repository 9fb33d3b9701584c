/*
 * Opens the in-app web screen in its two modes. With a storyid it posts a form to the comments
 * page on the app's server and keeps the comments plugin URL inside the view. With a url it loads
 * that page directly. The shadow registered in @Config replaces WebView.postUrl so the URL and
 * body are recorded instead of loaded.
 */
package com.drasarex.breakingbelizenews;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = TanaWebViewTest.PostRecordingWebView.class)
public class TanaWebViewTest extends AppTestBase {
    /** Robolectric's WebView loads nothing; this one keeps what the screen posts. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Both fields stay null until postUrl is called, which the website case relies on.
         */
        String postedUrl;
        String postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // The body bytes are decoded with the platform default charset.
            postedData = new String(postData);
        }
    }

    private static PostRecordingWebView page(TanaWebView screen) {
        return Shadow.extract(screen.myWebView);
    }

    @Test
    public void theCommentsOfAStoryOrAWebsite() throws Exception {
        TanaWebView comments = launch(TanaWebView.class, new Intent().putExtra("storyid", 101));
        assertEquals("Comments", comments.getTitle().toString());
        assertEquals("Loading...", comments.tanaDialog.text.getText().toString());
        // The post goes to serverIp plus /load-fb-comments.php, with a form body of checkstring,
        // the current userId and the storyid.
        assertEquals(app.serverIp + "/load-fb-comments.php", page(comments).postedUrl);
        assertEquals("checkstring=checkstring&userid=" + app.userId + "&storyid=101", page(comments).postedData);
        WebViewClient client = shadowOf(comments.myWebView).getWebViewClient();
        // false keeps the comments plugin page in the WebView, and true means any other URL is
        // handled outside it.
        assertFalse(client.shouldOverrideUrlLoading(comments.myWebView, "https://m.facebook.com/plugins/comments"));
        assertTrue(client.shouldOverrideUrlLoading(comments.myWebView, "https://www.example.com/"));

        TanaWebView website = launch(TanaWebView.class, new Intent().putExtra("url", "https://www.example.com/live"));
        assertEquals("Website", website.getTitle().toString());
        // The website mode uses loadUrl, so nothing is posted.
        assertEquals("https://www.example.com/live", shadowOf(website.myWebView).getLastLoadedUrl());
        assertNull(page(website).postedUrl);
    }
}
