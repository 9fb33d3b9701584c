/*
 * Shows server search results for a query in a paged, endlessly scrolling list of news stories,
 * and lets the user open a story or toggle its bookmark. A search arrives as an intent, either at
 * creation or through onNewIntent. handleIntentAndSearch resets state and calls loadNewsStories,
 * which fetches one page on a worker thread and hands the answer to the UI thread. There,
 * loadNewsStoriesResult updates the list footer and the message, spinner and Retry views. Later
 * pages are requested by the scroll listener while the server reports more records, or by tapping
 * the load-again row after a failed page. listItems is shared by the activity and its adapter and
 * is changed only on the UI thread, while bookmark toggles keep their target row in fields read by
 * the worker thread and by loadBookmarkResult.
 */
package com.drasarex.breakingbelizenews;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchNews extends AppCompatActivity {

    RecyclerView rView;
    MyRecycleAdapter rAdapter;
    RelativeLayout rMainNewsLayout;
    ProgressBar pLoading;
    TextView tMessage;
    Button bRetry;

    TanaGlobal tanaGlobal;
    String searchTerm;
    /**
     * Server-issued paging cursor: 0 means the first page, and each successfully parsed response
     * replaces it with the value the server returns, which the next request sends back.
     */
    Integer pointer;
    Integer category;
    /**
     * Holds 1 when the last response said more records exist; only then does scrolling fetch
     * another page and does the loading footer stay at the end.
     */
    Integer moreRecords;
    /**
     * Outcome of the latest page request, set on the UI thread just before loadNewsStoriesResult
     * reads it.
     */
    Boolean httpResult;
    String httpResultDescr;
    /**
     * Becomes true once any story is parsed in the current search and stays true for later pages,
     * so an empty later page still takes the success path; only initSearchVars resets it.
     */
    Boolean hasData;

    /**
     * Row position and item of the bookmark being toggled; the worker thread reads the item to
     * build its request, and loadBookmarkResult writes it back at this position.
     */
    Integer bookmarkPosition;
    StoryRowItem bookmarkListItem;
    Boolean bookmarkHttpResult;
    String bookmarkHttpResultDescr;

    TanaDialog tanaDialog = new TanaDialog();

    RViewEndlessScrollListener scrolllistener;

    List<StoryRowItem> listItems;

    /**
     * Shared footer rows, each added and removed as the same object: lLoading while more pages
     * remain, lLoadNoMore after the last page, lLoadAgain after a failed later page.
     * onBindViewHolder draws types 2, 3 and 4 as spinner, end text and retry text.
     */
    StoryRowItem lLoading = new StoryRowItem(2);
    StoryRowItem lLoadNoMore = new StoryRowItem(3);
    StoryRowItem lLoadAgain = new StoryRowItem(4);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tanaGlobal = (TanaGlobal) getApplicationContext();
        tanaGlobal.checkInitVars();

        setContentView(R.layout.activity_search_news);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rMainNewsLayout = (RelativeLayout) findViewById(R.id.mainNewsLayout);
        pLoading = (ProgressBar) findViewById(R.id.pLoading);
        tMessage = (TextView) findViewById(R.id.tMessage);
        bRetry = (Button) findViewById(R.id.bRetry);

        rView = (RecyclerView) findViewById(R.id.rView);
        rView.setHasFixedSize(false);

        rView.setItemAnimator(new DefaultItemAnimator());

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rView.setLayoutManager(layoutManager);

        //setup divider lines
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rView.getContext(),
                layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.recycle_view_divider));
        rView.addItemDecoration(dividerItemDecoration);

        scrolllistener = new RViewEndlessScrollListener (layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                //only load the next page when the server reported more records
                if (moreRecords == 1) {
                    loadNewsStories(true);
                }
            }
        };
        rView.addOnScrollListener(scrolllistener);

        // The launching intent carries the first search; later searches arrive through
        // onNewIntent.
        handleIntentAndSearch(getIntent());

    }

    /**
     * Starts a search from scratch. A new list object and a new adapter are created instead of
     * clearing the old list, because loadNewsStories drops any response whose captured list is no
     * longer listItems, so answers still in flight from a previous search are ignored. The
     * background stays white until loadNewsStoriesResult shows data.
     */
    private void initSearchVars()
    {
        pointer = 0;
        moreRecords = 0;
        httpResult = false;
        httpResultDescr = "";
        hasData = false;
        searchTerm = "";

        listItems = new ArrayList<StoryRowItem>();

        rAdapter = new MyRecycleAdapter(listItems);
        rView.setAdapter(rAdapter);
        rAdapter.notifyDataSetChanged();
        scrolllistener.resetState();
        rMainNewsLayout.setBackgroundColor(Color.parseColor("#FFFFFF" ));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent keeps getIntent in step with the search now being shown.
        setIntent(intent);
        handleIntentAndSearch(intent);
    }

    private void handleIntentAndSearch (Intent intent){
        // The reset must come first: it blanks searchTerm and replaces listItems before the new
        // query is read and the first page is requested.
        initSearchVars();
        searchTerm = intent.getStringExtra(SearchManager.QUERY);
        // Category defaults to 0 when the intent has none; the startActivity override below adds
        // the current category to search intents started from this screen.
        category = intent.getIntExtra("category", 0);
        setTitle("Search results for " + searchTerm);
        loadNewsStories(true);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // markStoryIdAsRead is a value held on the application object; a positive id is applied to
        // the list here, and markStoryAsRead then sets it back to 0 so it is applied once.
        if (tanaGlobal.markStoryIdAsRead > 0)
        {
            markStoryAsRead();
        }
    }

    private void loadNewsStories (Boolean showWaiting){

        // pointer 0 is the first page, so the full-screen spinner replaces any earlier message and
        // Retry button; later pages show progress through the lLoading footer instead.
        if (pointer == 0) {
            bRetry.setVisibility(View.INVISIBLE);
            tMessage.setVisibility(View.INVISIBLE);
            pLoading.setVisibility(View.VISIBLE);
        }

        // Only the network call runs off the main thread. Its answer is read in runOnUiThread
        // below, where the list and its adapter live, and only while listItems is still the list
        // of this search: a new search replaces the list, and the older answer is then dropped.
        final List<StoryRowItem> requestList = listItems;
        // The cursor is captured so a JSON failure can restore it, which sends Retry or the
        // load-again row back to the same page.
        final Integer requestPointer = pointer;
        new Thread(new Runnable() {
            public void run() {
                // Leading and trailing spaces are removed from the stored term before it is sent.
                searchTerm = searchTerm.trim();

                //create the parameters for the server call
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("pointer", String.valueOf(requestPointer))
                        .appendQueryParameter("searchterm", searchTerm)
                        .appendQueryParameter("category", String.valueOf(category));

                //send request to server
                final TanaHTTPRequest httpRequest = tanaGlobal.sendHTTPRequest("load-main-news", builder, "load the search results");

                runOnUiThread(new Runnable() {
                    public void run() {
                        if (requestList != listItems) {
                            return;
                        }
                        // Reset for each response, so an earlier error text cannot carry over into
                        // this one.
                        httpResult = false;
                        httpResultDescr = "";

                        if (httpRequest.status == 1) {
                            httpResult = true;

                            //set any initial vars
                            pointer = httpRequest.parseJsonInt("pointer");
                            moreRecords = httpRequest.parseJsonInt("morerecords");

                            try {
                                if (httpRequest.validJsonValue("newsarray")) {

                                    JSONArray newsarray = new JSONArray(httpRequest.jsonData.getString("newsarray"));
                                    // Rows are collected first and appended together, so a JSON
                                    // error part-way through the array adds none of this page's
                                    // stories.
                                    List<StoryRowItem> rows = new ArrayList<StoryRowItem>();

                                    for (int i = 0; i < newsarray.length(); i++) {
                                        hasData = true;
                                        JSONObject jso = newsarray.getJSONObject(i);
                                        StoryRowItem item = new StoryRowItem(jso.optInt("storyid"), jso.optString("headline"),
                                                jso.optString("pictureurl"), jso.optInt("picwidth"), jso.optInt("picheight"),
                                                jso.optString("time"), jso.optInt("highlighttime"), jso.optInt("hasbeenread"),
                                                jso.optString("views"), jso.optInt("highlightviews"), jso.optInt("categoryid"),
                                                jso.optString("categorydescription"), jso.optInt("hasbeenbookmarked"));
                                        rows.add(item);
                                    }
                                    // The new stories land after the lLoading footer that is still
                                    // at the end; loadNewsStoriesResult then moves the footer back
                                    // to the end.
                                    listItems.addAll(rows);

                                }

                            } catch (JSONException e) {
                                // The page counts as failed: its stories are dropped and the
                                // cursor stays, so Retry asks for the same page again.
                                httpResult = false;
                                pointer = requestPointer;
                                httpResultDescr = "Our server encountered an error when trying to load the news. Error code 1. Please try again.";
                            }

                        } else {
                            //in case there is an error in the function, we don't want to make assumptions on return value
                            //in this case, we will use the message returned by the server, not the method
                            if (!httpRequest.parseJsonString("errormessage").isEmpty()) {
                                httpResultDescr = httpRequest.parseJsonString("errormessage");
                            } else {
                                // Falls back to the request's own error text when the server body
                                // has no errormessage.
                                httpResultDescr = httpRequest.errormessage;
                            }
                        }
                        loadNewsStoriesResult();
                    }
                });
            }
        }).start();
    }

    /**
     * Applies the latest page outcome to the screen. Success with data shows the list and sets the
     * footer. Success with no story yet in this search shows Error code 2 with Retry. Failure on
     * the first page shows the error with Retry. Failure on a later page replaces the loading
     * footer with the load-again row, which carries the error.
     */
    private void loadNewsStoriesResult(){
        if (httpResult){
            if (hasData) {
                //message stuff
                rMainNewsLayout.setBackgroundColor(getResources().getColor(R.color.colorMainNewsBackground));
                tMessage.setVisibility(View.GONE);
                pLoading.setVisibility(View.GONE);
                bRetry.setVisibility(View.GONE);

                //show rview
                rView.setVisibility(View.VISIBLE);
                // Removing and re-adding keeps a single footer last: after a second page the list
                // holds page one, lLoading, page two, and it becomes page one, page two, lLoading.
                listItems.remove(lLoading);
                if (moreRecords == 1) {
                    listItems.add(lLoading);
                } else {
                    listItems.add(lLoadNoMore);
                }
                rAdapter.notifyDataSetChanged();
            }
            else
            {
                //show message indicating the problem
                pLoading.setVisibility(View.GONE);
                tMessage.setText("Our server encountered an error when trying to load the news. Error code 2. Please try again.");
                tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
                tMessage.setVisibility(View.VISIBLE);
                bRetry.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            //http result error

            if (pointer == 0) {
                //this is the first time load and there was an error, so show it on the screen
                //and add a retry button
                tMessage.setText(httpResultDescr);
                tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
                tMessage.setVisibility(View.VISIBLE);
                bRetry.setVisibility(View.VISIBLE);
                pLoading.setVisibility(View.INVISIBLE);
            } else {
                //remove loading row and add the load again row
                listItems.remove(lLoading);
                // The error text is kept on the shared row and shown with " Tap to try again."
                // appended when the row is bound.
                lLoadAgain.text = httpResultDescr;
                listItems.add(lLoadAgain);
                rAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Marks every row whose storyid equals the shared id as read, then redraws so the headline and
     * highlight colours switch to their read variants, and clears the id so onResume does not
     * repeat the work.
     */
    private void markStoryAsRead(){
        int index = 0;
        for (StoryRowItem item : listItems) {
            if (item.storyid == tanaGlobal.markStoryIdAsRead){
                item.hasBeenRead = true;
                listItems.set(index, item);
            }
            index++;
        }
        rAdapter.notifyDataSetChanged();
        tanaGlobal.markStoryIdAsRead = 0;
    }

    /**
     * Has the public View-parameter signature Android uses for click handlers named in layout XML;
     * it dismisses the bookmark error dialog.
     */
    public void onDialogButtonPressed (View view){
        tanaDialog.dismiss();
    }

    /**
     * Plain holder for the views of either row layout; fields that the inflated layout lacks stay
     * null, so binding must only touch the fields that match the row type.
     */
    private class RecycleViewHolder {
        public ImageView iBookmark;
        public ImageView iImage;
        public ProgressBar pRowLoading;
        public RelativeLayout rStoryRow;
        public RelativeLayout rTextRow;
        public TextView tCategory;
        public TextView tHeadline;
        public TextView tText;
        public TextView tTime;
        public TextView tViews;
    }

    public class MyRecycleAdapter extends RecyclerView.Adapter<MyRecycleAdapter.MyViewHolder> {

        private List<StoryRowItem> items;

        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public RecycleViewHolder holder;

            /**
             * Fills only the fields for the layout that was inflated, found by probing for
             * rTextRow or rStoryRow, and registers this holder as the click listener on the story
             * row, its bookmark icon and the text row.
             */
            public MyViewHolder(View view) {
                super(view);
                holder = new RecycleViewHolder();

                //check if it is a story row or a loading row
                if (view.findViewById(R.id.rTextRow) != null) {
                    holder.pRowLoading = (ProgressBar) view.findViewById(R.id.pRowLoading);
                    holder.rTextRow = (RelativeLayout) view.findViewById(R.id.rTextRow);
                    holder.tText = (TextView) view.findViewById(R.id.tText);
                    holder.rTextRow.setOnClickListener(this);
                }

                if (view.findViewById(R.id.rStoryRow) != null) {
                    holder.iImage = (ImageView) view.findViewById(R.id.iImage);
                    holder.tHeadline = (TextView) view.findViewById(R.id.tHeadline);
                    holder.tTime = (TextView) view.findViewById(R.id.tTime);
                    holder.tViews = (TextView) view.findViewById(R.id.tViews);
                    holder.tCategory = (TextView) view.findViewById(R.id.tCategory);
                    holder.iBookmark = (ImageView) view.findViewById(R.id.iBookmark);
                    holder.rStoryRow = (RelativeLayout) view.findViewById(R.id.rStoryRow);
                    holder.rStoryRow.setOnClickListener(this);
                    holder.iBookmark.setOnClickListener(this);
                }
            }

            /**
             * Positions come from the tags that onBindViewHolder stores on the clicked view. A
             * story tap opens Story with that story's id. A bookmark tap records the row and
             * starts the toggle. A text-row tap reloads only for the load-again row, turning it
             * back into the loading footer before the same page is requested.
             */
            @Override
            public void onClick(View v) {
                Integer position = null;
                if (v.getTag() != null){
                    position = Integer.valueOf(v.getTag().toString());
                }
                if (v.getId() == R.id.rStoryRow) {
                    Intent intentStory = new Intent(getApplicationContext(), Story.class);
                    intentStory.putExtra("storyid", listItems.get(position).storyid);
                    startActivity(intentStory);
                } else if (v.getId() == R.id.iBookmark) {
                    bookmarkPosition = position;
                    bookmarkListItem = listItems.get(bookmarkPosition);
                    toggleHasBeenBookMarked();
                } else if (v.getId() == R.id.rTextRow && position != null) {
                    // Only the load-again row retries; taps on the loading and end-of-news rows
                    // change nothing.
                    if (listItems.get(position).equals(lLoadAgain)) {
                        listItems.remove(lLoadAgain);
                        listItems.add(lLoading);
                        rAdapter.notifyDataSetChanged();
                        loadNewsStories(true);
                    }
                }
            }

        }

        public MyRecycleAdapter(List<StoryRowItem> items) {
            this.items = items;
        }

        /**
         * items and listItems are the same list, because initSearchVars passes listItems to the
         * constructor.
         */
        @Override
        public int getItemViewType(int position) {
            return listItems.get(position).type;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;

            // View type 1 inflates story_row; types 2, 3 and 4 share text_row and differ only in
            // how onBindViewHolder fills it.
            if (viewType == 1) {  //normal or story row
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.story_row, parent, false);
            } else { //loading or text row
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.text_row, parent, false);
            }
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            StoryRowItem item = items.get(position);

            if (item.type == 1) {
                holder.holder.rStoryRow.setTag(position);
                holder.holder.tHeadline.setText(item.headline);
                holder.holder.tTime.setText(item.time);
                holder.holder.tViews.setText(item.views);
                holder.holder.tCategory.setText(item.categoryDescription);
                tanaGlobal.colorCategoryText(holder.holder.tCategory, item.categoryId);

                if (item.hasBeenRead) {
                    holder.holder.tHeadline.setTextColor(getResources().getColor(R.color.colorHeadlineRead));
                } else {
                    holder.holder.tHeadline.setTextColor(getResources().getColor(R.color.colorHeadline));
                }

                if (item.highlightTime) {

                    if (item.hasBeenRead) {
                        holder.holder.tTime.setBackgroundColor(getResources().getColor(R.color.colorTodayNewsBackRead));
                    } else {
                        holder.holder.tTime.setBackgroundColor(getResources().getColor(R.color.colorTodayNewsBack));
                    }

                    holder.holder.tTime.setTextColor(getResources().getColor(R.color.colorTodayNewsFront));

                    // The 4-pixel padding frames the highlighted background; the else branch
                    // resets it to 0 for recycled views.
                    holder.holder.tTime.setPadding(4, 4, 4, 4);
                } else {
                    holder.holder.tTime.setBackgroundColor(Color.TRANSPARENT);
                    holder.holder.tTime.setPadding(0, 0, 0, 0);
                    holder.holder.tTime.setTextColor(getResources().getColor(R.color.colorSmall));
                }

                if (item.highlightViews) {

                    if (item.hasBeenRead) {
                        holder.holder.tViews.setBackgroundColor(getResources().getColor(R.color.colorViewsBackRead));
                    } else {
                        holder.holder.tViews.setBackgroundColor(getResources().getColor(R.color.colorViewsBack));
                    }

                    holder.holder.tViews.setTextColor(getResources().getColor(R.color.colorViewsFront));

                    holder.holder.tViews.setPadding(4, 4, 4, 4);
                } else {
                    holder.holder.tViews.setBackgroundColor(Color.TRANSPARENT);
                    holder.holder.tViews.setPadding(0, 0, 0, 0);
                    holder.holder.tViews.setTextColor(getResources().getColor(R.color.colorSmall));
                }

                if (item.hasBeenBookmarked) {
                    holder.holder.iBookmark.setImageResource(R.drawable.ic_bookmark_delete);
                } else {
                    holder.holder.iBookmark.setImageResource(R.drawable.ic_bookmark_add);
                }

                holder.holder.iBookmark.setTag(position);
                // The view is sized from the server's picture dimensions before loading, so the
                // row keeps its size while the image is fetched.
                holder.holder.iImage.getLayoutParams().height = item.picHeight;
                holder.holder.iImage.getLayoutParams().width = item.picWidth;
                holder.holder.iImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.holder.iImage.setBackgroundColor(Color.TRANSPARENT);
                holder.holder.iImage.requestLayout();

                // On failure the listener logs and greys the view's background, then returns false
                // so Glide still shows the error drawable; the cast and view changes sit inside a
                // try so any exception there is logged rather than thrown.
                Glide.with(getApplicationContext())
                        .load(item.pictureUrl)
                        .error(R.drawable.ic_image_error)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                try {
                                    tanaGlobal.sendLogMessage(17,"error loading image in search news in on load failed. " + e.getMessage());
                                    ImageView imageview = (ImageView) ((ImageViewTarget) target).getView();
                                    imageview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                    imageview.setBackgroundColor(Color.LTGRAY);
                                    imageview.requestLayout();
                                }
                                catch (Exception ex){
                                    tanaGlobal.sendLogMessage(17,"error loading image in search news in on load failed exception. " + ex.getMessage());
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false ;
                            }
                        })
                        .transform(new RoundedCornersTransformation(30, 10))
                        .into(holder.holder.iImage);
            } else if (item.type == 2) {
                // A loading row hides its text and shows the row spinner; the end and load-again
                // rows hide the spinner and show text.
                holder.holder.tText.setVisibility(View.GONE);
                holder.holder.pRowLoading.setVisibility(View.VISIBLE);
            } else if (item.type == 3) {
                holder.holder.tText.setText("End of news");
                holder.holder.pRowLoading.setVisibility(View.GONE);
            } else if (item.type == 4) {
                // Only the load-again row gets a position tag, which onClick needs before it
                // reloads.
                holder.holder.rTextRow.setTag(position);
                holder.holder.tText.setText(item.text + " Tap to try again.");
                holder.holder.pRowLoading.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Repeats the request at the current pointer; after a failed first page that is 0, so the
     * full-screen spinner shows again.
     */
    public void onRetryPressed(View view) {
        loadNewsStories (true);
    }

    /**
     * Toggles the bookmark of bookmarkListItem on the server. The flag sent is the opposite of the
     * row's current state: N to remove, Y to add. The local flag flips only in loadBookmarkResult
     * after the server reports status 1, so a failed call leaves the icon unchanged.
     */
    public void toggleHasBeenBookMarked (){
        if (bookmarkListItem.hasBeenBookmarked){
            Toast.makeText(getApplicationContext(), "Removing bookmark...", Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(getApplicationContext(), "Adding bookmark...", Toast.LENGTH_SHORT).show();
        }

        new Thread(new Runnable() {
            public void run() {
                // The results go into fields that loadBookmarkResult reads on the UI thread after
                // this thread has set them.
                bookmarkHttpResult = false;
                bookmarkHttpResultDescr = "";
                String actionDescription;

                //create the parameters for the server call
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("storyid", String.valueOf(bookmarkListItem.storyid));

                if (bookmarkListItem.hasBeenBookmarked){
                    actionDescription = "remove bookmark for " + bookmarkListItem.headline;
                    builder.appendQueryParameter("bookmarkflag", "N");
                }
                else{
                    actionDescription = "add bookmark for " + bookmarkListItem.headline;
                    builder.appendQueryParameter("bookmarkflag", "Y");
                }

                //send request to server
                TanaHTTPRequest httpRequest = tanaGlobal.sendHTTPRequest("update-bookmark", builder, actionDescription);

                if (httpRequest.status == 1) {
                    bookmarkHttpResult = true;
                } else {
                    bookmarkHttpResultDescr = httpRequest.errormessage;
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        loadBookmarkResult();
                    }
                });
            }
        }).start();
    }

    /**
     * On success it flips the flag, writes the item back at its position and redraws, so
     * onBindViewHolder swaps the icon. On failure it shows a red dialog with the request's error,
     * which onDialogButtonPressed and onDestroy dismiss.
     */
    public void loadBookmarkResult(){
        if (bookmarkHttpResult) {
            bookmarkListItem.hasBeenBookmarked = !bookmarkListItem.hasBeenBookmarked;
            listItems.set(bookmarkPosition, bookmarkListItem);
            rAdapter.notifyDataSetChanged();
            if (bookmarkListItem.hasBeenBookmarked) {
                Toast.makeText(getApplicationContext(), "Bookmark added", Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(getApplicationContext(), "Bookmark removed", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            tanaDialog.initFirst(this, getLayoutInflater(), false);
            tanaDialog.setControls(2, bookmarkHttpResultDescr, TanaDialog.MODECOLOR_RED, "Ok", "");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search_news, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Linking the action view to this activity's searchable configuration makes submitted
        // queries go out as search intents.
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        return true;
    }

    @Override
    public void startActivity(Intent intent) {
        // Every ACTION_SEARCH intent started here gets the current category, so a new search keeps
        // the filter that handleIntentAndSearch reads back; other intents pass through unchanged.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            intent.putExtra("category", category);
        }
        super.startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            // onSearchRequested opens the platform search for this activity, and the item is then
            // passed on to the default handling.
            onSearchRequested();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy(){

        super.onDestroy();
        // The dialog is dismissed here so it does not outlive the activity.
        tanaDialog.dismiss();
    }

}
