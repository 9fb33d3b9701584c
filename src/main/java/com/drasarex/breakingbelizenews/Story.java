/*
 * Shows one news story fetched from the server, using the id from the launching intent or from
 * saved state. loadStory runs the request on a worker thread and hands off to loadStoryResult on
 * the UI thread. loadStoryResult fills the views, loads the body into a WebView and loads the
 * picture through Glide. updateControlsStoryLoaded then reveals the remaining controls, either
 * when the page finishes or when a ten-second fallback fires. The response kept in httpRequest
 * stays the source of story data for the menu, sharing, picture and bookmark actions. Bookmark
 * changes go through updateBookmark and loadBookmarkResult, which record in TanaGlobal whether the
 * matching list row needs updating.
 */
package com.drasarex.breakingbelizenews;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.json.JSONArray;
import org.json.JSONException;

public class Story extends AppCompatActivity {
    TanaGlobal tanaGlobal;

    /**
     * Outcome of the latest request, written on a worker thread and read on the UI thread after
     * runOnUiThread. The story load and the bookmark update both reuse these two fields, so a
     * value only holds for the callback that follows its own request.
     */
    Boolean httpResult;
    String httpResultDescr;
    /**
     * Response of the story load; every later action reads story fields from its JSON. It is null
     * until the first worker thread assigns it, which onCreateOptionsMenu checks for.
     */
    TanaHTTPRequest httpRequest;
    /**
     * Story id sent with each request; it is 0 when the intent carries no "storyid" extra.
     */
    Integer inProcessStoryId;
    /**
     * Set by the menu handler before updateBookmark runs, true to add and false to remove. It
     * stays set, so a retry from the error dialog repeats the same action.
     */
    Boolean inProcessBookmark;
    TextView tMessage;
    Button bRetry;
    ProgressBar pLoading;
    TextView tHeadline;
    TextView tCategory;
    TextView tTime;
    TextView tViews;
    ImageView iPicture;
    WebView vBody;
    TextView tAdvertiseWithUs;
    TextView tFooter;
    TextView tCommentText;
    LinearLayout lComments;
    LinearLayout lOpenWebsite;
    /**
     * Holds whether "hasbeenbookmarked" was empty at load time, so true means the story was not
     * bookmarked when it was shown; loadBookmarkResult compares against it.
     */
    Boolean originalBookmarkStatus;
    TanaDialog tanaDialog = new TanaDialog();
    /**
     * File endings read from the response; a body link ending with one of them opens in the Image
     * activity. Entries are appended on each successful load and never removed.
     */
    ArrayList<String> extToOpenInApp = new ArrayList<String>();
    /**
     * Becomes true only when Glide delivers the picture, so a tap on a missing or failed picture
     * does nothing.
     */
    Boolean pictureLoaded;

    Handler handler = new Handler();
    /**
     * Guard so the body of updateControlsStoryLoaded runs once, whether onPageFinished or the
     * timeout comes first; nothing resets it.
     */
    Boolean controlsUpdated = false;
    /**
     * Fallback posted ten seconds after the body starts loading, so the story still appears if the
     * WebView never reports that the page finished.
     */
    private Runnable runnableCode = new Runnable() {@Override public void run() {
        tanaGlobal.sendLogMessage(43, "webview took longer than allotted time to load");
        updateControlsStoryLoaded();
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        tanaGlobal = (TanaGlobal) getApplicationContext();
        tanaGlobal.checkInitVars();
        setContentView(R.layout.activity_story);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        pLoading = (ProgressBar) findViewById(R.id.pLoading);
        tMessage = (TextView) findViewById(R.id.tMessage);
        bRetry = (Button) findViewById(R.id.bRetry);
        tHeadline = (TextView) findViewById(R.id.tHeadline);
        tCategory = (TextView) findViewById(R.id.tCategory);
        tTime = (TextView) findViewById(R.id.tTime);
        tViews = (TextView) findViewById(R.id.tViews);
        iPicture = (ImageView) findViewById(R.id.iPicture);
        vBody = (WebView) findViewById(R.id.vBody);
        tAdvertiseWithUs = (TextView) findViewById(R.id.tAdvertiseWithUs);
        tFooter = (TextView) findViewById(R.id.tFooter);
        tCommentText = (TextView) findViewById(R.id.tCommentText);
        lComments = (LinearLayout) findViewById(R.id.vComments);
        lOpenWebsite = (LinearLayout) findViewById(R.id.vOpenWebsite);
        // A fresh start takes the id from the intent, while a recreated activity takes it from the
        // bundle written in onSaveInstanceState.
        if (savedInstanceState==null)inProcessStoryId = getIntent().getIntExtra("storyid", 0);
        else {
            inProcessStoryId = savedInstanceState.getInt("storyid");
        }
        loadStory();
        tanaGlobal.doNotLoadMainNews = true; //this prevents mainNews might reload on the parent
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // keep the id of the requested story so it can be loaded again after recreation
        savedInstanceState.putInt("storyid", inProcessStoryId);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void loadStory()
    {
        // Cleared before each attempt; only Glide's success callback sets it again.
        pictureLoaded = false;
        // Hides the error state of a failed attempt and shows the spinner while the request runs.
        bRetry.setVisibility(View.INVISIBLE);
        tMessage.setVisibility(View.INVISIBLE);
        pLoading.setVisibility(View.VISIBLE);
        // The HTTP call runs off the UI thread, and views are touched only in loadStoryResult,
        // which is posted back with runOnUiThread.
        new Thread(new Runnable() {@Override public void run() {
            httpResult = false;
            httpResultDescr = "";
            httpRequest = null;
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("storyid", String.valueOf(inProcessStoryId));
            httpRequest = tanaGlobal.sendHTTPRequest("load-story", builder, "load the news");
            // A status of 1 counts as success. Otherwise the server's "errormessage" is preferred,
            // and the request's own error text is used when the server sent none.
            if (httpRequest.status == 1) httpResult = true;
            else {
                if (!httpRequest.parseJsonString("errormessage").isEmpty()) httpResultDescr = httpRequest.parseJsonString("errormessage");
                else httpResultDescr = httpRequest.errormessage;
            }
            runOnUiThread(new Runnable() {@Override public void run() {
                loadStoryResult();
            }});
        }}).start();
    }

    private void loadStoryResult()
    {
        //clear this story from the notification
        if (httpRequest.validJsonValue("notificationid")) {
            // The notification id comes from the response, so the matching notification is
            // cancelled even when the load failed, as long as the key is present.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(httpRequest.parseJsonInt("notificationid"));
        }
        if (httpResult) {
            // Set only on success, so a failed load never marks the story as read.
            tanaGlobal.markStoryIdAsRead = inProcessStoryId;
            tHeadline.setText(httpRequest.parseJsonString("headline"));
            tTime.setText(httpRequest.parseJsonString("time"));
            WebViewClient wvc = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading (WebView view, String url){
                    // Each tapped link is checked against every extension in the list. A match
                    // opens the Image activity with that link, and anything else goes to whatever
                    // app handles ACTION_VIEW. For example, with "jpg" in the list, a link ending
                    // "photo.jpg" opens in the app. Returning true keeps the WebView from
                    // navigating itself.
                    Boolean openInApp = false;
                    for (String ext : extToOpenInApp) {
                        if (url.endsWith(ext)) openInApp = true;
                    }
                    if (openInApp) Story.this.openPicture(url);
                    else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                    return true;
                }

                //the controls are shown once the body has finished loading
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    updateControlsStoryLoaded();
                }

            };

            // The body is base64 encoded because loadData otherwise treats characters such as '#'
            // and '%' in the HTML as part of the data URL.
            String unencodedHtml = httpRequest.parseJsonString("body");
            String encodedHtml = Base64.encodeToString(unencodedHtml.getBytes(), Base64.NO_PADDING);
            vBody.loadData(encodedHtml, "text/html", "base64");
            vBody.setBackgroundColor(Color.TRANSPARENT);
            vBody.setWebViewClient(wvc);
            // A flag of exactly 1 gives the time label the today colours and padding; any other
            // value keeps the layout defaults. The views flag below works the same way.
            if (httpRequest.parseJsonInt("highlighttime") == 1)
            {
                tTime.setTextColor(getResources().getColor(R.color.colorTodayNewsFront));
                tTime.setBackgroundColor(getResources().getColor(R.color.colorTodayNewsBack));
                tTime.setPadding(4,4,4,4);
            }
            if (httpRequest.parseJsonInt("highlightviews") == 1)
            {
                tViews.setTextColor(getResources().getColor(R.color.colorViewsFront));
                tViews.setBackgroundColor(getResources().getColor(R.color.colorViewsBack));
                tViews.setPadding(4,4,4,4);
            }
            // With no picture URL the picture is removed from the layout. Otherwise its width and
            // height are set in pixels from the response before Glide loads into it.
            if (httpRequest.parseJsonString("pictureurl").isEmpty()) iPicture.setVisibility(View.GONE);
            else {
                iPicture.getLayoutParams().height = httpRequest.parseJsonInt("pictureheight");
                iPicture.getLayoutParams().width = httpRequest.parseJsonInt("picturewidth");
                iPicture.requestLayout();
                // Loads with the application context, shows ic_image_error on failure, and rounds
                // the corners with radius 30 and no margin.
                Glide.with(getApplicationContext()).load(httpRequest.parseJsonString("pictureurl")).error(R.drawable.ic_image_error).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // On failure the error is logged, and the target view is centred with a
                        // light grey background. The cast is wrapped so that an unexpected target
                        // type only logs. Returning false lets Glide still show the error
                        // drawable.
                        try {
                            tanaGlobal.sendLogMessage(14, "error loading image in story in on load failed. " + httpRequest.parseJsonString("pictureurl") + " " + e.getMessage());
                            ImageViewTarget viewTarget = (ImageViewTarget) target;
                            ImageView imageView = (ImageView) viewTarget.getView();
                            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            imageView.setBackgroundColor(Color.LTGRAY);
                            imageView.requestLayout();
                        }
                        catch (Exception ex)
                        {
                            tanaGlobal.sendLogMessage(14, "error loading image in story in on load failed exception. " + httpRequest.parseJsonString("pictureurl") + " " + ex.getMessage());
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide set the drawable itself; the flag only
                        // enables opening the picture full screen.
                        pictureLoaded = true;
                        return false;
                    }
                }).transform(new RoundedCornersTransformation(30, 0)).into(iPicture);
            }
            // True when "hasbeenbookmarked" is empty, meaning the story was not bookmarked as
            // loaded.
            originalBookmarkStatus = httpRequest.parseJsonString("hasbeenbookmarked").isEmpty();
            //file extensions of links that the app opens in its own activity instead of the browser
            if (httpRequest.validJsonValue("exttoopeninapp"))
            {
                try {
                    // The value is parsed as a JSON array string; if parsing fails, the list keeps
                    // whatever it already held.
                    JSONArray otherUrlExtarray = new JSONArray(httpRequest.jsonData.getString("exttoopeninapp"));
                    for (int i=0; i<otherUrlExtarray.length(); i++) extToOpenInApp.add(otherUrlExtarray.getString(i));
                } catch (JSONException e) {
                    //dont add anything
                }
            }
            // Starts the ten-second fallback; updateControlsStoryLoaded removes it once it runs.
            handler.postDelayed(runnableCode, 10000);
        }
        else
        {
            // On failure only the message and the Retry button are shown; the story views stay
            // hidden or unchanged.
            pLoading.setVisibility(View.GONE);
            tMessage.setText(httpResultDescr);
            tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
            tMessage.setVisibility(View.VISIBLE);
            bRetry.setVisibility(View.VISIBLE);
        }
    }

    private void updateControlsStoryLoaded()
    {
        // Only the first call has any effect, so whichever of onPageFinished and the fallback
        // comes later is ignored.
        if (controlsUpdated) return;
        pLoading.setVisibility(View.GONE);
        tMessage.setVisibility(View.GONE);
        bRetry.setVisibility(View.GONE);
        // Views and category appear only when the response has text for them, and the category is
        // coloured only for an id above 0.
        if (!httpRequest.parseJsonString("views").isEmpty())
        {
            tViews.setText(httpRequest.parseJsonString("views"));
            tViews.setVisibility(View.VISIBLE);
        }
        if (!httpRequest.parseJsonString("categorydescription").isEmpty())
        {
            tCategory.setText(httpRequest.parseJsonString("categorydescription"));
            tCategory.setVisibility(View.VISIBLE);
            if (httpRequest.parseJsonInt("categoryid")>0) tanaGlobal.colorCategoryText(tCategory, httpRequest.parseJsonInt("categoryid"));
        }
        tHeadline.setVisibility(View.VISIBLE);
        tTime.setVisibility(View.VISIBLE);
        vBody.setVisibility(View.VISIBLE);
        tAdvertiseWithUs.setVisibility(View.VISIBLE);
        // Reveals the picture sized in loadStoryResult when the response carries a picture URL
        // value.
        if (httpRequest.validJsonValue("pictureurl")) {
            iPicture.setVisibility(View.VISIBLE);
        }
        if (httpRequest.parseJsonString("commenttext").isEmpty()) lComments.setVisibility(View.GONE);
        else {
            tCommentText.setText(httpRequest.parseJsonString("commenttext"));
            lComments.setVisibility(View.VISIBLE);
        }
        if (httpRequest.parseJsonString("url").isEmpty()) lOpenWebsite.setVisibility(View.GONE);
        else lOpenWebsite.setVisibility(View.VISIBLE);
        if (httpRequest.parseJsonString("footer").isEmpty()) tFooter.setVisibility(View.GONE);
        else
        {
            tFooter.setText(httpRequest.parseJsonString("footer"));
            tFooter.setVisibility(View.VISIBLE);
        }
        invalidateOptionsMenu(); //update action bar share with correct status
        // Cancelling the fallback here stops a second call after the body has already finished
        // loading.
        handler.removeCallbacks(runnableCode);
        controlsUpdated = true;
    }

    public void onPicturePressed(View view)
    {
        // Ignored until Glide has delivered the picture.
        if (pictureLoaded) openPicture(httpRequest.parseJsonString("pictureurl"));
    }

    private void openPicture(String url)
    {
            // The Image activity receives the picture link and the story headline as extras.
            Intent i = new Intent(this, Image.class);
            i.putExtra("pictureurl", url);
            i.putExtra("headline", httpRequest.parseJsonString("headline"));
            startActivity(i);
    }

    public void onDialogButtonPressed(View view)
    {
        // Mode 2 is the bookmark error dialog from loadBookmarkResult. Its first button, labelled
        // Retry, runs updateBookmark again with the same inProcessBookmark, and any button closes
        // the dialog.
        if (tanaDialog.mode==2)
        {
            if (view.getId() == R.id.bDialogButton1) updateBookmark();
        }
        tanaDialog.dismiss();
    }

    public void OnAdvertiseWithUsPressed(View view)
    {
        startActivity(new Intent(this, AdvertiseContact.class));
    }
    public void OnCommentPressed(View view)
    {
        // Passes the story id on to TanaWebView as the extra "storyid".
        Intent i = new Intent(this, TanaWebView.class);
        i.putExtra("storyid", inProcessStoryId);
        startActivity(i);
    }
    public void onOpenWebsitePressed(View view)
    {
        // Does nothing when the response has no url.
        if (!httpRequest.parseJsonString("url").isEmpty())
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(httpRequest.parseJsonString("url")));
            startActivity(intent);
        }
    }
    public void onRetryPressed(View view) {
        // Runs the whole load again, and the error views are reset at its start.
        loadStory();
    }

    /**
     * Precondition: inProcessBookmark has been set, and httpRequest holds a successful story load.
     */
    private void updateBookmark()
    {
        if (inProcessBookmark) Toast.makeText(getApplicationContext(), "Adding bookmark...", Toast.LENGTH_SHORT).show();
        else Toast.makeText(getApplicationContext(), "Removing bookmark...", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {@Override public void run() {
            httpResult = false;
            httpResultDescr = "";
            String description = "";
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("storyid", String.valueOf(inProcessStoryId));
            // The flag Y asks the server to add the bookmark and N to remove it; the description
            // is passed along with the request.
            if (inProcessBookmark) {
                builder.appendQueryParameter("bookmarkflag", "Y");
                description = "adding this bookmark";
            }
            else {
                builder.appendQueryParameter("bookmarkflag", "N");
                description = "removing this bookmark";
            }
            // A separate local request is used so that httpRequest keeps the story data that the
            // menu and other actions read.
            TanaHTTPRequest request = tanaGlobal.sendHTTPRequest("update-bookmark", builder, description);
            if (request.status == 1) httpResult = true;
            else httpResultDescr = request.errormessage;
            runOnUiThread(new Runnable() {@Override public void run() {
                loadBookmarkResult();
            }});
        }}).start();
    }
    private void loadBookmarkResult()
    {
        if (httpResult) {
            if (inProcessBookmark)
            {
                // Editing the cached response lets onCreateOptionsMenu, rebuilt through
                // invalidateOptionsMenu, swap the add and delete items.
                httpRequest.updateJsonData("hasbeenbookmarked", "1");
                Toast.makeText(getApplicationContext(), "Bookmark added", Toast.LENGTH_SHORT).show();
            }
            else
            {
                httpRequest.updateJsonData("hasbeenbookmarked", "");
                Toast.makeText(getApplicationContext(), "Bookmark removed", Toast.LENGTH_SHORT).show();
            }
            invalidateOptionsMenu();

            //need to update tanaglobal to notify main screen to update it's corresponding bookmark row
            if (!(httpRequest.parseJsonString("hasbeenbookmarked").isEmpty()==originalBookmarkStatus))
            {
                // Example: a story loaded unbookmarked has originalBookmarkStatus true. After
                // adding, the empty check gives false, the two differ, and TanaGlobal records that
                // this story id is now bookmarked. Removing it again makes them equal, so
                // performUpdate is cleared.
                tanaGlobal.markStoryIdAsBookmarked.performUpdate = true;
                tanaGlobal.markStoryIdAsBookmarked.storyid = inProcessStoryId;
                tanaGlobal.markStoryIdAsBookmarked.hasBeenBookmarked = !httpRequest.parseJsonString("hasbeenbookmarked").isEmpty();
            }
            else tanaGlobal.markStoryIdAsBookmarked.performUpdate = false;


        } else {
            // On failure a non-cancelable dialog in mode 2 shows the error with Retry and Cancel,
            // handled by onDialogButtonPressed.
            tanaDialog.initFirst(this, getLayoutInflater(), false);
            tanaDialog.setControls(2, httpResultDescr, TanaDialog.MODECOLOR_RED, "Retry", "Cancel");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_story, menu);
        MenuItem menuBookmarkIn = menu.findItem(R.id.action_bookmark_add);
        MenuItem menuBookmarkDel = menu.findItem(R.id.action_bookmark_delete);
        MenuItem menuShare = menu.findItem(R.id.action_share);
        // Before a successful load, or after a failed one, share and both bookmark items are
        // hidden. Otherwise exactly one bookmark item shows, chosen by whether "hasbeenbookmarked"
        // is empty.
        if (httpRequest == null || httpRequest.status != 1)
        {
            menuShare.setVisible(false);
            menuBookmarkIn.setVisible(false);
            menuBookmarkDel.setVisible(false);
        }
        else {
            menuShare.setVisible(true);
            if (httpRequest.parseJsonString("hasbeenbookmarked").isEmpty()) {
                menuBookmarkIn.setVisible(true);
                menuBookmarkDel.setVisible(false);
            }
            else {
                menuBookmarkIn.setVisible(false);
                menuBookmarkDel.setVisible(true);
            }

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Without a successfully loaded story, every item goes straight to the superclass.
        if (httpRequest == null || httpRequest.status != 1) return super.onOptionsItemSelected(item);

        if (id == R.id.action_share) {
            // Shares only the story url as plain text through the system chooser, and shares
            // nothing when the url is empty.
            if (!httpRequest.parseJsonString("url").isEmpty()) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, httpRequest.parseJsonString("url"));
                sendIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, "Share via");
                startActivity(shareIntent);
            }
        }
        if (id == R.id.action_bookmark_add) {
            // The direction is stored in the field before the call because the worker thread and
            // loadBookmarkResult read it from there.
            inProcessBookmark = true;
            updateBookmark();
        }
        if (id == R.id.action_bookmark_delete) {
            inProcessBookmark = false;
            updateBookmark();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dismissing here keeps an open dialog from outliving the activity's window, and the
        // pending fallback must not run on the destroyed screen.
        tanaDialog.dismiss();
        handler.removeCallbacks(runnableCode);
    }
}
