/*
 * Opens the story screen against the test server and checks several behaviours. These are marking
 * a story read on return to the list, the toolbar's bookmark and share actions, links from the
 * picture, body, website, comments and advertise views, and the error view for an unknown story.
 * Every open waits until the request succeeded or the retry button shows, then advances the clock.
 */
package com.drasarex.breakingbelizenews;

import android.content.Intent;
import android.view.Menu;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StoryTest extends AppTestBase {
    private static Story open(Intent intent) throws InterruptedException {
        Story story = launch(Story.class, intent);
        // httpRequest is null until the screen sends its request; status 1 is success, and a shown
        // bRetry covers failure.
        waitFor(() -> story.httpRequest != null && (story.httpRequest.status == 1 || shown(story.bRetry)));
        runFor(Duration.ofSeconds(10)); // the body's WebView reports no page load here: the screen's timeout shows it
        return story;
    }

    private static Story open(int storyid) throws InterruptedException {
        return open(new Intent().putExtra("storyid", storyid));
    }

    /**
     * Reads visibility from the toolbar's menu; findItem returns null for an id the menu does not
     * hold, which would throw here.
     */
    private static boolean menuShows(Story story, int item) {
        Menu menu = ((Toolbar) story.findViewById(R.id.toolbar)).getMenu();
        return menu.findItem(item).isVisible();
    }

    private String startedClass() {
        return nextStarted().getComponent().getClassName();
    }

    @Test
    public void aStoryOpenedFromTheListIsMarkedReadOnReturn() throws Exception {
        // Built through a controller so the list can be paused and resumed after the story closes.
        ActivityController<MainNews> controller = Robolectric.buildActivity(MainNews.class).setup();
        MainNews mainNews = controller.get();
        waitFor(() -> shown(mainNews.rView));
        StoryRowItem item = mainNews.listItems.get(2);
        assertFalse(item.hasBeenRead);
        row(mainNews.rView, 2).itemView.performClick();

        Story story = open(nextStarted());
        assertEquals(item.headline, story.tHeadline.getText().toString());
        assertTrue(shown(story.tViews) && shown(story.tCategory) && shown(story.lComments) && shown(story.tFooter));
        story.finish();
        controller.pause().resume();
        // The item is checked only after the pause/resume cycle that returning from Story brings.
        assertTrue(item.hasBeenRead);
    }

    @Test
    public void theMenuBookmarksAndSharesTheStory() throws Exception {
        Story story = open(102);
        // Story 102 starts unbookmarked, so only the add action shows.
        assertTrue(menuShows(story, R.id.action_bookmark_add));
        assertFalse(menuShows(story, R.id.action_bookmark_delete));

        shadowOf(story).clickMenuItem(R.id.action_bookmark_add);
        waitFor(() -> "Bookmark added".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(menuShows(story, R.id.action_bookmark_delete));
        // Adding leaves markStoryIdAsBookmarked on the app object with performUpdate and
        // hasBeenBookmarked set for storyid 102.
        assertTrue(app.markStoryIdAsBookmarked.performUpdate && app.markStoryIdAsBookmarked.hasBeenBookmarked);
        assertEquals(102, app.markStoryIdAsBookmarked.storyid);

        shadowOf(story).clickMenuItem(R.id.action_bookmark_delete);
        waitFor(() -> "Bookmark removed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(menuShows(story, R.id.action_bookmark_add));
        // Removing clears performUpdate.
        assertFalse(app.markStoryIdAsBookmarked.performUpdate);

        shadowOf(story).clickMenuItem(R.id.action_share);
        // Share also goes through a chooser, and the wrapped intent's text is the story's website
        // address.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.example.com/news/102", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linksOpenThePictureTheWebsiteTheCommentsAndTheAdvertiseScreen() throws Exception {
        Story story = open(101);
        waitFor(() -> story.pictureLoaded);
        // Clicked only once pictureLoaded is set; the Image screen receives the headline shown on
        // the story.
        story.iPicture.performClick();
        Intent picture = nextStarted();
        assertEquals(Image.class.getName(), picture.getComponent().getClassName());
        assertEquals(story.tHeadline.getText().toString(), picture.getStringExtra("headline"));

        // The body's WebViewClient sorts URLs: an image under app.serverIp opens with the
        // pictureurl extra, and any other URL becomes an intent with it as data. Both return true,
        // so the WebView itself never navigates.
        WebViewClient body = shadowOf(story.vBody).getWebViewClient();
        assertTrue(body.shouldOverrideUrlLoading(story.vBody, app.serverIp + "images/house.jpg"));
        assertEquals(app.serverIp + "images/house.jpg", nextStarted().getStringExtra("pictureurl"));
        assertTrue(body.shouldOverrideUrlLoading(story.vBody, "https://www.example.com/other"));
        assertEquals("https://www.example.com/other", nextStarted().getDataString());

        story.lOpenWebsite.performClick();
        assertEquals("https://www.example.com/news/101", nextStarted().getDataString());
        // The comments link opens TanaWebView with the storyid, the mode TanaWebViewTest covers.
        story.lComments.performClick();
        Intent comments = nextStarted();
        assertEquals(TanaWebView.class.getName(), comments.getComponent().getClassName());
        assertEquals(101, comments.getIntExtra("storyid", 0));
        story.tAdvertiseWithUs.performClick();
        assertEquals(AdvertiseContact.class.getName(), startedClass());
    }

    @Test
    public void anUnknownStoryShowsTheServersMessageWithRetry() throws Exception {
        Story story = open(999);
        // Story 999 is unknown to the test server, whose own errormessage text is shown in
        // tMessage; share stays hidden because no story loaded.
        assertEquals("This story could not be found.", story.tMessage.getText().toString());
        assertTrue(shown(story.bRetry));
        assertFalse(menuShows(story, R.id.action_share));
    }
}
