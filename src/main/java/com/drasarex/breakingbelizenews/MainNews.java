/*
 * Shows a paged, category-filtered news feed in a RecyclerView and wraps it with a navigation
 * drawer, a search box, bookmark actions and app rating and sharing. Any category change, whether
 * from the drawer, the default set in onCreate or a reload in onResume, goes through
 * initAndLoadNewsStories. That method resets the paging cursor, installs a new list and adapter
 * and calls loadNewsStories, which fetches one page on a worker thread and then, on the UI thread,
 * appends its rows and hands off to loadNewsStoriesResult to place the marker row at the end. The
 * endless scroll listener asks for further pages while the last answer reported more records.
 * Bookmark toggling and bulk deletion also follow the worker-thread-then-runOnUiThread pattern,
 * keep their results in activity fields, and rely on TanaDialog mode numbers to route dialog
 * button presses back to the right action.
 */
package com.drasarex.breakingbelizenews;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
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
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen holding the feed state (cursor, more-records flag, category code, list, adapter) in plain
 * fields; these fields are read and written on the UI thread and by the worker threads it starts.
 */
public class MainNews extends AppCompatActivity {
    /**
     * Adapter over the feed list in which each row's type code picks both the layout and the
     * binding branch. getItemViewType reads the activity's listItems while binding and counting
     * use items. They agree because every adapter here is built from the list that listItems holds
     * at that moment.
     */
    public class MyRecycleAdapter extends RecyclerView.Adapter<MyRecycleAdapter.MyViewHolder>{
        /**
         * Reference to the list passed in, not a copy, so rows added to listItems show up after
         * notifyDataSetChanged.
         */
        private List<StoryRowItem> items;
        /**
         * Wraps one row view and serves as the click listener for every clickable view in it.
         * Clicks are routed by view id, and the row index is read back from the tag that
         * onBindViewHolder writes on that view.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            /**
             * Only the references belonging to the inflated layout get filled; the others stay
             * null.
             */
            public RecycleViewHolder holder = new RecycleViewHolder();
            public MyViewHolder(View rowView) {
                super(rowView);
                // Each block runs only when its root view id exists in the inflated row, so a
                // holder fills just the fields for its own layout and attaches listeners only to
                // views that are present.
                if (rowView.findViewById(R.id.rTextRow) != null) {
                    this.holder.pRowLoading = rowView.findViewById(R.id.pRowLoading);
                    this.holder.rTextRow = rowView.findViewById(R.id.rTextRow);
                    this.holder.tText = rowView.findViewById(R.id.tText);
                    this.holder.rTextRow.setOnClickListener(this);
                }
                // In the weather row the whole row is the click target; tapping it opens the
                // Weather screen.
                if (rowView.findViewById(R.id.rWeatherRow) != null) {
                    this.holder.rWeatherRow = rowView.findViewById(R.id.rWeatherRow);
                    this.holder.tText = rowView.findViewById(R.id.tText);
                    this.holder.tTime = rowView.findViewById(R.id.tTime);
                    this.holder.iWeatherIcon = rowView.findViewById(R.id.iWeatherIcon);
                    this.holder.tTemperature= rowView.findViewById(R.id.tTemperature);
                    this.holder.rWeatherRow.setOnClickListener(this);
                }
                // In the story layout the row and the bookmark icon both report to this listener,
                // and onClick tells them apart by view id.
                if (rowView.findViewById(R.id.rStoryRow) != null) {
                    this.holder.iImage = rowView.findViewById(R.id.iImage);
                    this.holder.tHeadline = rowView.findViewById(R.id.tHeadline);
                    this.holder.tTime = rowView.findViewById(R.id.tTime);
                    this.holder.tViews = rowView.findViewById(R.id.tViews);
                    this.holder.tCategory = rowView.findViewById(R.id.tCategory);
                    this.holder.iBookmark = rowView.findViewById(R.id.iBookmark);
                    this.holder.rStoryRow = rowView.findViewById(R.id.rStoryRow);
                    this.holder.rStoryRow.setOnClickListener(this);
                    this.holder.iBookmark.setOnClickListener(this);
                }
            }
            /**
             * The tag holds the adapter position as an Integer, and toString followed by valueOf
             * turns it back into a number. position stays null when the clicked view carries no
             * tag.
             */
            public void onClick(View v) {
                Integer position = null;
                if (v.getTag() != null) {
                    position = Integer.valueOf(v.getTag().toString());
                }
                if (v.getId() == R.id.rStoryRow) {
                    // The story layout serves types 1 and 7. Type 1 opens the Story screen with
                    // its story id, and any other row here (an ad row) opens adClickUrl through
                    // ACTION_VIEW.
                    StoryRowItem storyRowItem = listItems.get(position);
                    Intent i = null;
                    if (storyRowItem.type == 1) {
                        i = new Intent(getApplicationContext(), Story.class);
                        i.putExtra("storyid", storyRowItem.storyid);
                    }
                    else {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse(storyRowItem.adClickUrl));
                    }
                    startActivity(i);
                }
                else if (v.getId() == R.id.iBookmark) {
                    // The row and its index go into activity fields because the bookmark request
                    // runs on a worker thread. loadBookmarkResult, and a later Retry from the
                    // failure dialog, both read these fields afterwards.
                    bookmarkPosition = position;
                    bookmarkListItem = listItems.get(bookmarkPosition);
                    toggleHasBeenBookMarked();
                }
                else if (v.getId() == R.id.rTextRow) {
                    // Only the retry marker reacts to a tap. The row at the tagged position must
                    // equal lLoadAgain, otherwise the tap is ignored.
                    if (position != null) {
                        StoryRowItem rowItem = listItems.get(position);
                        if (rowItem.equals(lLoadAgain)) {
                            // The retry marker is swapped for the loading marker before the
                            // refetch, so the footer shows a spinner. pointer was not advanced by
                            // the failed request, so the same page is asked for again.
                            listItems.remove(lLoadAgain);
                            listItems.add(lLoading);
                            rAdapter.notifyDataSetChanged();
                            loadNewsStories(true);
                        }
                    }
                }
                else if (v.getId() == R.id.rWeatherRow) {
                    Intent i = new Intent(getApplicationContext(), Weather.class);
                    startActivity(i);
                }
            }
        }
        /**
         * Plain bag of view references shared by all three row layouts; which fields are non-null
         * depends on the layout.
         */
        private class RecycleViewHolder {
            public ImageView iImage, iWeatherIcon, iBookmark;
            public TextView tHeadline, tCategory, tTime, tViews, tText, tTemperature;
            public ProgressBar pRowLoading;
            public RelativeLayout rStoryRow, rTextRow, rWeatherRow;
        }
        /**
         * The list is kept by reference; callers keep adding to and removing from it and then
         * notify this adapter.
         */
        public MyRecycleAdapter(List<StoryRowItem> items) {
            this.items = items;
        }
        /**
         * The view type is the row's own type code; onCreateViewHolder turns it into a layout.
         */
        @Override
        public int getItemViewType(int position) {
            return listItems.get(position).type;
        }
        @Override
        public MyRecycleAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowViewItem = null;
            // Mapping: types 1 (story) and 7 (ad) use story_row, type 5 uses weather_row, and
            // every other code, including the marker types 2, 3 and 4, falls to text_row.
            if (viewType==1 || viewType==7)
                rowViewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.story_row, parent, false);
            else if (viewType==5)
                rowViewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.weather_row, parent, false);
            else
                rowViewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_row, parent, false);
            return new MyRecycleAdapter.MyViewHolder(rowViewItem);
        }
        @Override
        public void onBindViewHolder(MyRecycleAdapter.MyViewHolder holder, int position) {
            // Each branch sets every view its type shows, because RecyclerView hands back holders
            // that were last bound to other rows of the same view type.
            StoryRowItem storyRowItem = items.get(position);
            if (storyRowItem.type == 1) {
                // The position is written as the tag on every bind so that onClick looks up the
                // row now shown rather than the one this holder was bound to earlier.
                holder.holder.rStoryRow.setTag(position);

                holder.holder.tHeadline.setText(storyRowItem.headline);
                holder.holder.tTime.setText(storyRowItem.time);
                holder.holder.tViews.setText(storyRowItem.views);
                holder.holder.tCategory.setText(storyRowItem.categoryDescription);

                // Category text colouring comes from the application object, keyed by the numeric
                // category id.
                tanaGlobal.colorCategoryText(holder.holder.tCategory, storyRowItem.categoryId);

                // Read stories get a different headline colour, so a row marked read by
                // markStoryAsRead changes colour after the next notifyDataSetChanged.
                if (storyRowItem.hasBeenRead) {
                    holder.holder.tHeadline.setTextColor(getResources().getColor(R.color.colorHeadlineRead));
                }
                else {
                    holder.holder.tHeadline.setTextColor(getResources().getColor(R.color.colorHeadline));
                }
                // Highlighted times get a background that depends on the read state, plus
                // foreground colour and padding. The else branch resets all three so a reused
                // holder loses an earlier highlight.
                if (storyRowItem.highlightTime) {
                    if (storyRowItem.hasBeenRead) {
                        holder.holder.tTime.setBackgroundColor(getResources().getColor(R.color.colorTodayNewsBackRead));
                    }
                    else {
                        holder.holder.tTime.setBackgroundColor(getResources().getColor(R.color.colorTodayNewsBack));
                    }

                    holder.holder.tTime.setTextColor(getResources().getColor(R.color.colorTodayNewsFront));
                    // Padding of 4 on each side frames the coloured background; the non-highlight
                    // branch puts it back to 0.
                    holder.holder.tTime.setPadding(4,4,4,4);
                }
                else {
                    // Transparent clears any highlight background from a reused view.
                    holder.holder.tTime.setBackgroundColor(Color.TRANSPARENT);
                    holder.holder.tTime.setPadding(0, 0, 0, 0);
                    holder.holder.tTime.setTextColor(getResources().getColor(R.color.colorSmall));
                }
                // Same highlight-or-reset pattern as the time label, applied to the view count.
                if (storyRowItem.highlightViews) {
                    if (storyRowItem.hasBeenRead) {
                        holder.holder.tViews.setBackgroundColor(getResources().getColor(R.color.colorViewsBackRead));
                    }
                    else {
                        holder.holder.tViews.setBackgroundColor(getResources().getColor(R.color.colorViewsBack));
                    }
                    holder.holder.tViews.setTextColor(getResources().getColor(R.color.colorViewsFront));
                    holder.holder.tViews.setPadding(4,4,4,4);
                }
                else {
                    holder.holder.tViews.setBackgroundColor(Color.TRANSPARENT);
                    holder.holder.tViews.setPadding(0, 0, 0, 0);
                    holder.holder.tViews.setTextColor(getResources().getColor(R.color.colorSmall));
                }

                // The icon shows the action a tap would take: delete when the story is bookmarked,
                // add when it is not.
                if (storyRowItem.hasBeenBookmarked) {
                    holder.holder.iBookmark.setImageResource(R.drawable.ic_bookmark_delete);
                }
                else {
                    holder.holder.iBookmark.setImageResource(R.drawable.ic_bookmark_add);
                }
                // The bookmark icon carries its own tag because its clicks arrive with the icon as
                // the view, not the row.
                holder.holder.iBookmark.setTag(position);

                // The image view is sized to the server-supplied width and height in pixels before
                // loading, so the row takes its final size before the picture arrives.
                // requestLayout applies the changed layout params.
                holder.holder.iImage.getLayoutParams().height = storyRowItem.picHeight;
                holder.holder.iImage.getLayoutParams().width = storyRowItem.picWidth;
                holder.holder.iImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.holder.iImage.setBackgroundColor(Color.TRANSPARENT);
                holder.holder.iImage.requestLayout();
                // Glide loads the picture with rounded corners of radius 30 and margin 0. On
                // failure the listener logs with code 17 and gives the view a light grey
                // background, and its false return lets Glide still show the ic_image_error
                // drawable.
                Glide.with(getApplicationContext())
                        .load(storyRowItem.pictureUrl)
                        .error(R.drawable.ic_image_error)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                try {
                                    tanaGlobal.sendLogMessage(17, "error loading image in main news in on load failed. " + e.getMessage());
                                    // into(ImageView) gives an ImageViewTarget, which is what
                                    // makes this cast work; any exception here is only logged, so
                                    // a failed image never breaks binding.
                                    ImageView imageView = (ImageView)((ImageViewTarget)target).getView();
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                    imageView.setBackgroundColor(Color.LTGRAY);
                                    imageView.requestLayout();
                                }
                                catch (Exception exc) {
                                    tanaGlobal.sendLogMessage(17, "error loading image in main news in on load failed exception. " + exc.getMessage());
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Returning false leaves it to Glide to put the loaded drawable
                                // into the view.
                                return false;
                            }
                        })
                .transform(new RoundedCornersTransformation(30, 0))
                .into(holder.holder.iImage);
            }
            else if (storyRowItem.type == 2) {
                holder.holder.tText.setVisibility(View.GONE);
                holder.holder.pRowLoading.setVisibility(View.VISIBLE);
            }
            else if (storyRowItem.type == 3) {
                // End marker: fixed text and no spinner; it is added only when the server reported
                // no more records.
                holder.holder.tText.setText("End of news");
                holder.holder.pRowLoading.setVisibility(View.GONE);
            }
            else if (storyRowItem.type == 4) {
                // Retry marker: its text is the failure description that loadNewsStoriesResult
                // stored in lLoadAgain, followed by the tap hint, and the tag makes the tap reach
                // onClick.
                holder.holder.rTextRow.setTag(position);
                holder.holder.tText.setText(storyRowItem.text + " Tap to try again.");
                holder.holder.pRowLoading.setVisibility(View.GONE);
            }
            else if (storyRowItem.type == 5) {
                holder.holder.rWeatherRow.setTag(position);
                // iconBgColor must be a string that Color.parseColor accepts, such as #RRGGBB or
                // #AARRGGBB; any other string makes parseColor throw IllegalArgumentException.
                holder.holder.rWeatherRow.setBackgroundColor(Color.parseColor(storyRowItem.iconBgColor));
                holder.holder.tTime.setText(storyRowItem.time);
                holder.holder.tText.setText(storyRowItem.text);
                holder.holder.tTemperature.setText(storyRowItem.temperature);
                // The weather icon loads without an error drawable or transformation, unlike the
                // story images.
                Glide.with(getApplicationContext())
                        .load(storyRowItem.iconUrl)
                        .into(holder.holder.iWeatherIcon);
            }
            else if (storyRowItem.type == 7) {
                holder.holder.rStoryRow.setTag(position);

                holder.holder.tHeadline.setText(storyRowItem.headline);
                holder.holder.tTime.setText(storyRowItem.categoryDescription);
                holder.holder.iBookmark.setVisibility(View.GONE);

                holder.holder.iImage.getLayoutParams().height = storyRowItem.picHeight;
                holder.holder.iImage.getLayoutParams().width = storyRowItem.picWidth;
                holder.holder.iImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.holder.iImage.setBackgroundColor(Color.TRANSPARENT);
                holder.holder.iImage.requestLayout();
                Glide.with(getApplicationContext())
                        .load(storyRowItem.pictureUrl)
                        .error(R.drawable.ic_image_error)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                try {
                                    tanaGlobal.sendLogMessage(17, "error loading ad in main news in on load failed. " + e.getMessage());
                                    ImageView imageView = (ImageView) ((ImageViewTarget) target).getView();
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                    imageView.setBackgroundColor(Color.LTGRAY);
                                    imageView.requestLayout();
                                }
                                catch (Exception exc) {
                                    tanaGlobal.sendLogMessage(17, "error loading ad in main news in on load failed exception. " + exc.getMessage());
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .transform(new RoundedCornersTransformation(0, 0))
                        .into(holder.holder.iImage);
            }
        }
        @Override
        public int getItemCount() {
            return items.size();
        }
    }
    /**
     * Drawer and its menu view; the home button opens the drawer and the menu listener closes it.
     */
    DrawerLayout dNavMenu;
    NavigationView nView;

    /**
     * Story, weather and ad rows, plus a marker row after the first page with data. The list
     * object is replaced rather than cleared on each reload, which is how loadNewsStories
     * recognises answers meant for an older list.
     */
    List<StoryRowItem> listItems;
    RecyclerView rView;
    MyRecycleAdapter rAdapter;
    /**
     * Endless-scroll helper; resetState must run whenever the list is replaced so its page
     * counting starts over.
     */
    RViewEndlessScrollListener scrolllistener;
    RelativeLayout rMainNewsLayout;

    ProgressBar pLoading;
    /**
     * tUnreadText shows the server's unread notice above the feed, and tapping it calls
     * onUnreadPressed.
     */
    TextView tMessage, tUnreadText;
    Button bRetry;

    /**
     * A single dialog is reused for every prompt. Its mode value, set through setControls, tells
     * onDialogButtonPressed which action a button belongs to.
     */
    TanaDialog tanaDialog = new TanaDialog();
    TanaGlobal tanaGlobal;

    /**
     * Unread notice text and its type code from the last successful page; only type 2 leads
     * anywhere (the Messages screen).
     */
    String unreadText;
    Integer unreadTextType;

    /**
     * Shared marker rows: type 2 loading, 3 end of news, 4 retry. Being single instances lets
     * remove() find them and lets onClick recognise the retry row by equality.
     */
    StoryRowItem lLoading = new StoryRowItem(2), lLoadNoMore = new StoryRowItem(3), lLoadAgain = new StoryRowItem(4);
    /**
     * pointer is the paging cursor sent with each request and replaced by the server's value on
     * success; 0 means the first page, which uses the full-screen spinner and error views.
     * moreRecords is 1 while the server reports more pages.
     */
    Integer pointer, moreRecords;
    /**
     * httpResult and httpResultDescr are written by both the feed loader and deleteBookMarks;
     * hasData turns true once any page has returned at least one element.
     */
    Boolean httpResult, hasData;
    String httpResultDescr;
    Integer category;

    /**
     * Result of the last bookmark toggle request, written on its worker thread and read in
     * loadBookmarkResult.
     */
    Boolean bookmarkHttpResult;
    String bookmarkHttpResultDescr;
    StoryRowItem bookmarkListItem;
    Integer bookmarkPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is cast to TanaGlobal, which holds the user id, cross-screen
        // flags and the HTTP and logging helpers used throughout.
        tanaGlobal = (TanaGlobal) super.getApplicationContext();
        // The global values are initialised before the layout is built, since later steps such as
        // the userId check depend on them.
        tanaGlobal.initGlobalVars();
        setContentView(R.layout.activity_main_news);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Home is drawn as a menu icon, and onOptionsItemSelected opens the drawer when
        // android.R.id.home is pressed.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        rMainNewsLayout = (RelativeLayout) findViewById(R.id.mainNewsLayout);
        pLoading = (ProgressBar) findViewById(R.id.pLoading);
        tMessage = (TextView) findViewById(R.id.tMessage);
        tUnreadText = (TextView) findViewById(R.id.tUnreadText);
        bRetry = (Button) findViewById(R.id.bRetry);
        dNavMenu = (DrawerLayout) findViewById(R.id.drawer_layout);
        nView = (NavigationView) findViewById(R.id.nav_view);
        rView = (RecyclerView) findViewById(R.id.rView);
        // Rows differ in height (images sized per story), so the list is not treated as fixed
        // size.
        rView.setHasFixedSize(false);
        rView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager manager = new LinearLayoutManager(this);
        rView.setLayoutManager(manager);
        // Dividers follow the layout manager's orientation and use a custom drawable.
        DividerItemDecoration dDivider = new DividerItemDecoration(rView.getContext(), manager.getOrientation());
        dDivider.setDrawable(getResources().getDrawable(R.drawable.recycle_view_divider));
        rView.addItemDecoration(dDivider);
        // The helper calls onLoadMore as scrolling nears the end. A fetch starts only while the
        // last answer reported more records, so after the end marker, scrolling asks for nothing.
        scrolllistener = new RViewEndlessScrollListener(manager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (moreRecords == 1) {
                    loadNewsStories(true);
                }
            }
        };
        rView.addOnScrollListener(scrolllistener);
        // Drawer selection either switches the feed category in place or starts another screen.
        nView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // An empty intent is the default; it is started only when allowCheckedFlag stays
                // true, which every screen-opening case leaves untouched.
                Intent intent = new Intent();
                // Feed, rate and share items set the flag to false so no activity is started for
                // them here.
                Boolean allowCheckedFlag = true;
                switch (menuItem.getItemId()) {
                    // Feed items set the category code sent to the server and reload in place.
                    // initAndLoadNewsStories turns the code into the title, and 99 falls through
                    // to All.
                    case R.id.nav_news: {
                        category = 99;
                        initAndLoadNewsStories();
                        allowCheckedFlag = false;
                        break;
                    }
                    case R.id.nav_trending: {
                        category = 90;
                        initAndLoadNewsStories();
                        allowCheckedFlag = false;
                        break;
                    }
                    case R.id.nav_crime: {
                        category = 6;
                        initAndLoadNewsStories();
                        allowCheckedFlag = false;
                        break;
                    }
                    case R.id.nav_sports: {
                        category = 5;
                        initAndLoadNewsStories();
                        allowCheckedFlag = false;
                        break;
                    }
                    case R.id.nav_politics: {
                        category = 4;
                        initAndLoadNewsStories();
                        allowCheckedFlag = false;
                        break;
                    }
                    case R.id.nav_entertainment: {
                        category = 3;
                        initAndLoadNewsStories();
                        allowCheckedFlag = false;
                        break;
                    }
                    case R.id.nav_education: {
                        category = 2;
                        initAndLoadNewsStories();
                        allowCheckedFlag = false;
                        break;
                    }
                    case R.id.nav_economy: {
                        category = 1;
                        initAndLoadNewsStories();
                        allowCheckedFlag = false;
                        break;
                    }
                    // Code 95 is the bookmarks feed; it also makes the delete-all menu action
                    // visible after invalidateOptionsMenu.
                    case R.id.nav_bookmark: {
                        category = 95;
                        initAndLoadNewsStories();
                        allowCheckedFlag = false;
                        break;
                    }
                    // The four number-game items open the same screen and differ only in the
                    // gametype extra, 1 to 4.
                    case R.id.nav_lottery: {
                        intent = new Intent(getApplicationContext(), NumberGame.class);
                        intent.putExtra("gametype", 2);
                        break;
                    }
                    case R.id.nav_boledo: {
                        intent = new Intent(getApplicationContext(), NumberGame.class);
                        intent.putExtra("gametype", 1);
                        break;
                    }
                    case R.id.nav_pick3: {
                        intent = new Intent(getApplicationContext(), NumberGame.class);
                        intent.putExtra("gametype", 3);
                        break;
                    }
                    case R.id.nav_fantasy5: {
                        intent = new Intent(getApplicationContext(), NumberGame.class);
                        intent.putExtra("gametype", 4);
                        break;
                    }
                    case R.id.nav_weather: {
                        intent = new Intent(getApplicationContext(), Weather.class);
                        break;
                    }
                    case R.id.nav_messages: {
                        intent = new Intent(getApplicationContext(), Messages.class);
                        break;
                    }
                    case R.id.nav_settings: {
                        intent = new Intent(getApplicationContext(), Settings.class);
                        break;
                    }
                    case R.id.nav_advertise_contact: {
                        intent = new Intent(getApplicationContext(), AdvertiseContact.class);
                        break;
                    }
                    // Rating and sharing open outside flows and return false so no screen is
                    // started from the empty intent.
                    case R.id.nav_rate: {
                        allowCheckedFlag = false;
                        rateApp();
                        break;
                    }
                    case R.id.nav_share: {
                        allowCheckedFlag = false;
                        shareApp();
                        break;
                    }
                    case R.id.nav_about_us: {
                        intent = new Intent(getApplicationContext(), AboutUs.class);
                        break;
                    }
                }
                // The drawer closes before the check loop, which marks the tapped item checked and
                // unchecks all the others, whatever the return value below.
                dNavMenu.closeDrawers();
                Menu m = nView.getMenu();
                for (int i = 0; i < m.size(); i++) {
                    if (m.getItem(i).getItemId() == menuItem.getItemId()) {
                        m.getItem(i).setChecked(true);
                    }
                    else {
                        m.getItem(i).setChecked(false);
                    }
                }
                // true tells NavigationView the item was handled as a selection after the screen
                // has been started.
                if (allowCheckedFlag) {
                    startActivity(intent);
                    return true;
                }
                else {
                    return false;
                }
            }
        });
        // An existing user has its global state refreshed right away; when userId is 0, onResume
        // runs checkSignUp instead.
        if (tanaGlobal.userId > 0) {
            tanaGlobal.loaded = false;
            tanaGlobal.checkInitVars();
        }
        // Default feed code 99 (title All); onResume uses it for the first load.
        category = 99;
    }
    /**
     * Starts a feed from scratch for the current category. Replacing listItems also makes any
     * in-flight loadNewsStories answer for the old list be ignored when it arrives.
     */
    private void initAndLoadNewsStories() {
        httpResult = false;
        httpResultDescr = "";
        pointer = 0;
        moreRecords = 0;
        hasData = false;
        unreadText = "";
        unreadTextType = 0;
        listItems = new ArrayList();
        rAdapter = new MyRecycleAdapter(listItems);
        // A new adapter bound to the new list, so the adapter's items and listItems point at the
        // same list again.
        rView.setAdapter(rAdapter);
        rAdapter.notifyDataSetChanged();
        // Without resetting, the scroll helper would keep its old page and item counts and might
        // not fire onLoadMore for the new list.
        this.scrolllistener.resetState();
        tUnreadText.setVisibility(View.INVISIBLE);
        // The list stays hidden and the background white until loadNewsStoriesResult has rows to
        // show.
        rView.setVisibility(View.INVISIBLE);
        rMainNewsLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        // The request is only started here; the title code below runs before any result is applied
        // on the UI thread.
        loadNewsStories(true);
        String title = "All";
        // Title lookup by category code; any code not listed, such as 99, keeps All, giving e.g.
        // All News.
        switch (category) {
            case 1: {
                title = "Economy";
                break;
            }
            case 90: {
                title = "Trending";
                break;
            }
            case 2: {
                title = "Education";
                break;
            }
            case 3: {
                title = "Entertainment";
                break;
            }
            case 4: {
                title = "Politics";
                break;
            }
            case 5: {
                title = "Sports";
                break;
            }
            case 6: {
                title = "Crime";
                break;
            }
            case 95: {
                title = "Bookmarked";
                break;
            }
        }
        setTitle(title + " News");
        // invalidateOptionsMenu makes onCreateOptionsMenu run again, so the delete action follows
        // the new category.
        invalidateOptionsMenu();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Drawer items are checked by their index in the menu, so these numbers must follow the
        // menu's item order. Codes without a case, such as 99, 90 and 95, check index 0.
        switch (category) {
            case 1: {
                nView.getMenu().getItem(4).setChecked(true);
                break;
            }
            case 2: {
                nView.getMenu().getItem(5).setChecked(true);
                break;
            }
            case 3: {
                nView.getMenu().getItem(6).setChecked(true);
                break;
            }
            case 4: {
                nView.getMenu().getItem(7).setChecked(true);
                break;
            }
            case 5: {
                nView.getMenu().getItem(8).setChecked(true);
                break;
            }
            case 6: {
                nView.getMenu().getItem(3).setChecked(true);
                break;
            }
            default: {
                nView.getMenu().getItem(0).setChecked(true);
                break;
            }
        }
        // Three paths. With no user yet, the loading dialog and sign-up check run. On a normal
        // resume the whole feed reloads. With doNotLoadMainNews set, the list is kept and only the
        // read or bookmark change recorded in tanaGlobal is applied.
        if (tanaGlobal.userId == 0) {
            checkSignUp(true);
        }
        else if (!tanaGlobal.doNotLoadMainNews) {
            initAndLoadNewsStories();
        }
        else {
            if (tanaGlobal.markStoryIdAsRead > 0) {
                markStoryAsRead();
            }
            if (tanaGlobal.markStoryIdAsBookmarked.performUpdate) {
                updateStoryBookmarkStatus();
            }
        }
        // The flag covers one resume only; it is cleared so the next one reloads unless something
        // sets it again.
        tanaGlobal.doNotLoadMainNews = false;
    }
    /**
     * waitDialog false is the Retry path from dialog mode 1; it keeps the dialog that is already
     * showing instead of building a new one.
     */
    private void checkSignUp(Boolean waitDialog) {
        if (waitDialog) {
            this.tanaDialog.initFirst(this, getLayoutInflater(), false);
        }
        this.tanaDialog.initSecond("Loading application...");
        // checkInitVars runs on a worker thread, and its outcome is read back on the UI thread. If
        // userId is still 0, the dialog switches to mode 1 with Retry and Cancel; otherwise the
        // dialog closes and the feed loads.
        new Thread(new Runnable() {
            public void run() {
                tanaGlobal.loaded = false;
                tanaGlobal.checkInitVars();
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (tanaGlobal.userId == 0) {
                            tanaDialog.setControls(1, tanaGlobal.userRegistrationError,
                                    TanaDialog.MODECOLOR_RED, "Retry", "Cancel");
                        }
                        else {
                            tanaDialog.dismiss();
                            initAndLoadNewsStories();
                        }
                    }
                });
            }
        }).start();
    }
    /**
     * Fetches the page at pointer for the current category. For the first page (pointer 0) the
     * full-screen spinner is shown and any earlier error or Retry button is hidden.
     */
    private void loadNewsStories(final Boolean repeated) {
        if (pointer == 0) {
            bRetry.setVisibility(View.INVISIBLE);
            tMessage.setVisibility(View.INVISIBLE);
            pLoading.setVisibility(View.VISIBLE);
        }
        // Only the request runs off the UI thread. Its answer is read on the UI thread, where the
        // list and its adapter live, and only while listItems is still the list it was asked for:
        // a category change or reload replaces the list, and the older answer is then dropped.
        final List<StoryRowItem> requestList = listItems;
        final Integer requestPointer = pointer;
        new Thread(new Runnable() {
            public void run() {
                // The query carries the cursor, an empty searchterm and the feed category code.
                Uri.Builder dataParameters = new Uri.Builder()
                        .appendQueryParameter("pointer", String.valueOf(requestPointer))
                        .appendQueryParameter("searchterm", "")
                        .appendQueryParameter("category", String.valueOf(category));
                // The request goes out under the load-main-news action; the third argument is the
                // wording used for what was being attempted.
                final TanaHTTPRequest tanaHTTPRequest = tanaGlobal.sendHTTPRequest("load-main-news", dataParameters, "load the news");
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (requestList != listItems) {
                            return;
                        }
                        // Results are reset per answer, so a failure never leaves the previous
                        // page's success flag behind.
                        httpResult = false;
                        httpResultDescr = "";
                        if (tanaHTTPRequest.status == 1) {
                            httpResult = true;
                            // On success the server's cursor replaces the local one, so the next
                            // call continues after this page; moreRecords decides between the
                            // loading and end markers.
                            pointer = tanaHTTPRequest.parseJsonInt("pointer");
                            moreRecords = tanaHTTPRequest.parseJsonInt("morerecords");
                            unreadText = tanaHTTPRequest.parseJsonString("unreadtext");
                            unreadTextType = tanaHTTPRequest.parseJsonInt("unreadtexttype");
                            // If newsarray is absent from a successful answer, no rows are added
                            // and loadNewsStoriesResult goes by hasData from earlier pages.
                            if (tanaHTTPRequest.validJsonValue("newsarray")) {
                                try {
                                    JSONArray newsArray = new JSONArray(tanaHTTPRequest.jsonData.getString("newsarray"));
                                    // Rows are collected first and added in one step, so a parse
                                    // error partway through adds none of the page.
                                    List<StoryRowItem> rows = new ArrayList<>();
                                    int i = 0;
                                    while (i < newsArray.length()) {
                                        // hasData turns true when any element arrives on any page,
                                        // and only initAndLoadNewsStories sets it back to false.
                                        hasData = true;
                                        JSONObject newsObject = newsArray.getJSONObject(i);
                                        StoryRowItem rowItem = null;
                                        // The element's type picks the StoryRowItem constructor.
                                        // optInt and optString give 0 or an empty string for
                                        // missing keys instead of throwing, so only malformed
                                        // array elements reach the catch.
                                        if (newsObject.optInt("type") == 1) {
                                            rowItem = new StoryRowItem(newsObject.optInt("storyid"), newsObject.optString("headline"),
                                                    newsObject.optString("pictureurl"), newsObject.optInt("picwidth"), newsObject.optInt("picheight"),
                                                    newsObject.optString("time"), newsObject.optInt("highlighttime"), newsObject.optInt("hasbeenread"),
                                                    newsObject.optString("views"), newsObject.optInt("highlightviews"),
                                                    newsObject.optInt("categoryid"), newsObject.optString("categorydescription"),
                                                    newsObject.optInt("hasbeenbookmarked"));
                                        }
                                        else if (newsObject.optInt("type") == 5) {
                                            rowItem = new StoryRowItem(newsObject.optString("iconurl"),
                                                    newsObject.optString("iconbgcolor"),newsObject.optString("temperature"),
                                                    newsObject.optString("time"), newsObject.optString("text"));
                                        }
                                        else if (newsObject.optInt("type") == 7) {
                                            rowItem = new StoryRowItem(newsObject.optString("headline"),
                                                    newsObject.optString("pictureurl"), newsObject.optInt("picwidth"), newsObject.optInt("picheight"),
                                                    newsObject.optString("adclickurl"), newsObject.optString("categorydescription"));
                                        }
                                        rows.add(rowItem);
                                        i++;
                                    }
                                    listItems.addAll(rows);
                                } catch (JSONException e) {
                                    // The page counts as failed: its rows are dropped and the cursor
                                    // stays, so Retry asks for the same page again.
                                    httpResult = false;
                                    pointer = requestPointer;
                                    httpResultDescr = "Our server encountered an error when trying to load the news. Error code 1. Please try again.";
                                }
                            }
                        } else if (!tanaHTTPRequest.parseJsonString("errormessage").isEmpty()) {
                            httpResultDescr = tanaHTTPRequest.parseJsonString("errormessage");
                        } else {
                            httpResultDescr = tanaHTTPRequest.errormessage;
                        }
                        loadNewsStoriesResult();
                    }
                });
            }
        }).start();
    }
    /**
     * Applies the outcome of one page to the screen, branching on success, on whether any data
     * exists, and on whether this was the first page.
     */
    private void loadNewsStoriesResult() {
        if (httpResult) {
            if (unreadText.isEmpty()) {
                tUnreadText.setVisibility(View.GONE);
            }
            else {
                tUnreadText.setVisibility(View.VISIBLE);
                tUnreadText.setText(unreadText);
            }
            // Data has been seen: the full-screen messages are hidden and the list shown.
            if (hasData) {
                rMainNewsLayout.setBackgroundColor(getResources().getColor(R.color.colorMainNewsBackground));
                tMessage.setVisibility(View.GONE);
                pLoading.setVisibility(View.GONE);
                bRetry.setVisibility(View.GONE);
                rView.setVisibility(View.VISIBLE);
                // The old loading marker is removed and a footer added after the new rows, so the
                // footer moves below the page just appended. Example: with 10 stories and a
                // loading marker, 10 more arrive, the marker goes, and a new one is added at index
                // 20.
                listItems.remove(lLoading);
                if (moreRecords == 1) {
                    listItems.add(lLoading);
                } else {
                    listItems.add(lLoadNoMore);
                }
                rAdapter.notifyDataSetChanged();
            }
            else {
                // A success with no rows at all means an empty bookmarks feed for code 95 and is
                // shown as a normal message without Retry. For other feeds it is reported as error
                // code 2 with Retry.
                if (category == 95) {
                    tMessage.setText("You do not have any bookmarks.\n\nYou can bookmark an article by tapping the bookmark icon on the bottom right hand corner of any article.");
                    tMessage.setTextColor(Color.parseColor(getString(R.string.colorNormal)));
                    bRetry.setVisibility(View.INVISIBLE);
                }
                else {
                    tMessage.setText("Our server encountered an error when trying to load the news. Error code 2. Please try again.");
                    tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
                    bRetry.setVisibility(View.VISIBLE);
                }

                pLoading.setVisibility(View.GONE);
                tMessage.setVisibility(View.VISIBLE);
            }
        }
        else {
            // pointer is still 0 only if no page has come back with a new cursor, so the error
            // goes to the full-screen message with Retry. Otherwise the loaded rows stay and the
            // footer becomes the retry row.
            if (pointer == 0) {
                tMessage.setText(httpResultDescr);
                tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
                tMessage.setVisibility(View.VISIBLE);
                bRetry.setVisibility(View.VISIBLE);
                pLoading.setVisibility(View.INVISIBLE);
            }
            else {
                listItems.remove(lLoading);
                // The stored text is what the retry row shows, with " Tap to try again." appended
                // during binding.
                lLoadAgain.text = httpResultDescr;
                listItems.add(lLoadAgain);
                rAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Click handler for the unread notice: type 2 opens Messages, and any other type is only
     * logged with code 11.
     */
    public void onUnreadPressed(View v) {
        if (unreadTextType == 2) {
            Intent i = new Intent(MainNews.this, Messages.class);
            startActivity(i);
        }
        else {
            tanaGlobal.sendLogMessage(11, "Invalid unread text type");
        }
    }
    /**
     * Applies a read mark recorded in tanaGlobal to every row with that story id. Setting the id
     * back to 0 afterwards stops the next resume from applying it again.
     */
    private void markStoryAsRead() {
        Integer i = 0;
        for (StoryRowItem item : listItems) {
            if (item.storyid == tanaGlobal.markStoryIdAsRead) {
                item.hasBeenRead = true;
                listItems.set(i, item);
            }
            i++;
        }
        rAdapter.notifyDataSetChanged();
        tanaGlobal.markStoryIdAsRead = 0;
    }
    /**
     * Copies the bookmark state recorded in tanaGlobal onto every matching row. Clearing
     * performUpdate afterwards means the change is applied only once.
     */
    private void updateStoryBookmarkStatus() {
        Integer i = 0;
        for (StoryRowItem item : listItems) {
            if (item.storyid == tanaGlobal.markStoryIdAsBookmarked.storyid) {
                item.hasBeenBookmarked = tanaGlobal.markStoryIdAsBookmarked.hasBeenBookmarked;
                listItems.set(i, item);
            }
            i++;
        }
        rAdapter.notifyDataSetChanged();
        tanaGlobal.markStoryIdAsBookmarked.performUpdate = false;
    }
    /**
     * Mode 1 (sign-up failure): Retry checks again with the dialog kept open, and the other button
     * finishes and exits the process. Mode 2 (delete confirmation or failure): the first button
     * runs the deletion with the dialog still open for progress. Mode 3 (bookmark failure): the
     * first button resends the toggle. Other modes, such as 9, only dismiss.
     */
    public void onDialogButtonPressed(View view) {
        Boolean dismissDialog = true;
        if (tanaDialog.mode == 1) {
            if (view.getId() == R.id.bDialogButton1) {
                dismissDialog = false;
                checkSignUp(false);
            }
            else {
                finish();
                System.exit(0);
            }
        }
        else if (tanaDialog.mode == 2) {
            if (view.getId() == R.id.bDialogButton1) {
                dismissDialog = false;
                deleteBookMarks();
            }
        }
        else if (tanaDialog.mode == 3) {
            if (view.getId() == R.id.bDialogButton1) {
                toggleHasBeenBookMarked();
            }
        }
        if (dismissDialog) {
            tanaDialog.dismiss();
        }
    }
    /**
     * Works on bookmarkListItem, set by the row click. It sends N to remove a bookmark and Y to
     * add one. The local flag changes only after the server confirms, in loadBookmarkResult, so a
     * Retry after a failure sends the same flag again.
     */
    public void toggleHasBeenBookMarked() {
        if (bookmarkListItem.hasBeenBookmarked) {
            Toast.makeText(getApplicationContext(), "Removing bookmark...", Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(getApplicationContext(), "Adding bookmark...", Toast.LENGTH_SHORT).show();
        }
        new Thread(new Runnable() {
            public void run() {
                // These fields are written on the worker thread and read only in the runOnUiThread
                // callback below, after they have been set.
                bookmarkHttpResult = false;
                bookmarkHttpResultDescr = "";
                String tanaActionDescription = "";
                Uri.Builder dataParams = new Uri.Builder().appendQueryParameter("storyid", String.valueOf(bookmarkListItem.storyid));
                if (bookmarkListItem.hasBeenBookmarked) {
                    dataParams.appendQueryParameter("bookmarkflag", "N");
                    tanaActionDescription = "remove bookmark for " + bookmarkListItem.headline;
                }
                else {
                    dataParams.appendQueryParameter("bookmarkflag", "Y");
                    tanaActionDescription = "add bookmark for " + bookmarkListItem.headline;
                }
                TanaHTTPRequest tanaHTTPRequest = tanaGlobal.sendHTTPRequest("update-bookmark", dataParams, tanaActionDescription);
                if (tanaHTTPRequest.status == 1) {
                    bookmarkHttpResult = true;
                }
                else {
                    bookmarkHttpResultDescr = tanaHTTPRequest.errormessage;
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
     * On success the row's flag is inverted and written back at the tapped index, and the redraw
     * swaps the icon. On failure a mode 3 dialog offers Retry, which onDialogButtonPressed turns
     * into another toggleHasBeenBookMarked call.
     */
    public void loadBookmarkResult() {
        if (bookmarkHttpResult) {
            bookmarkListItem.hasBeenBookmarked = !bookmarkListItem.hasBeenBookmarked;
            listItems.set(bookmarkPosition, bookmarkListItem);
            rAdapter.notifyDataSetChanged();
            if (bookmarkListItem.hasBeenBookmarked) {
                Toast.makeText(getApplicationContext(), "Bookmark added", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getApplicationContext(), "Bookmark removed", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            tanaDialog.initFirst(this, getLayoutInflater(), false);
            tanaDialog.setControls(3, bookmarkHttpResultDescr,
                    TanaDialog.MODECOLOR_RED, "Retry", "Cancel");
        }
    }

    /**
     * Retry after a first-page failure starts the whole feed again rather than resending one page.
     */
    public void onRetryPressed(View view) {
        initAndLoadNewsStories();
    }

    /**
     * The delete-all action is visible only in the bookmarks feed, code 95. The search view is
     * bound to the SearchNews searchable configuration through the system SearchManager.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_news, menu);
        MenuItem mItem = menu.findItem(R.id.action_delete);
        if (category == 95) {
            mItem.setVisible(true);
        }
        else {
            mItem.setVisible(false);
        }
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        ComponentName cn = new ComponentName(this, SearchNews.class);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(cn));
        return true;
    }

    /**
     * An empty bookmarks feed adds no marker row, so the list size is 0 and an informational mode
     * 9 dialog appears. Otherwise mode 2 asks for confirmation, and Yes leads to deleteBookMarks.
     */
    private void deleteAllBookmarksConfirmation() {
        tanaDialog.initFirst(this, getLayoutInflater(), false);
        if (listItems.size() == 0) {
            tanaDialog.setControls(9, "You do not have any bookmarks to delete",
                    TanaDialog.MODECOLOR_BLACK, "Ok", "");
        }
        else {
            tanaDialog.setControls(2, "Are you sure you want to delete all your bookmarks?",
                    TanaDialog.MODECOLOR_RED, "Yes", "No");
        }
    }
    /**
     * Sends delete-all-bookmarks with flag D on a worker thread while the dialog shows progress.
     * It reuses httpResult and httpResultDescr, the same fields the feed loader writes.
     */
    private void deleteBookMarks() {
        tanaDialog.initSecond("Deleting...");
        new Thread(new Runnable() {
            public void run() {
                httpResult = false;
                httpResultDescr = "";
                String actionDescription = "deleting your bookmarks";
                Uri.Builder dataParams = new Uri.Builder().appendQueryParameter("bookmarkflag", "D");
                TanaHTTPRequest tanaHTTPRequest = tanaGlobal.sendHTTPRequest("delete-all-bookmarks", dataParams, actionDescription);
                if (tanaHTTPRequest.status == 1) {
                    httpResult = true;
                    httpResultDescr = tanaHTTPRequest.parseJsonString("successmessage");
                }
                else {
                    httpResultDescr = tanaHTTPRequest.errormessage;
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        loadDeleteBookmarkResult();
                    }
                });
            }
        }).start();
    }
    /**
     * On success an empty list and adapter replace the feed and the empty-bookmarks message is
     * shown. On failure the dialog goes back to mode 2, so Retry runs the deletion again.
     */
    private void loadDeleteBookmarkResult() {
        if (httpResult) {
            tanaDialog.setControls(9, httpResultDescr, TanaDialog.MODECOLOR_GREEN, "Ok", "");
            listItems = new ArrayList();
            rAdapter = new MyRecycleAdapter(listItems);
            rView.setAdapter(rAdapter);
            rAdapter.notifyDataSetChanged();
            rMainNewsLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            tMessage.setText("You do not have any bookmarks.\n\nYou can bookmark an article by clicking the bookmark icon on the bottom right hand corner of any article.");
            tMessage.setTextColor(Color.parseColor(getString(R.string.colorNormal)));
            rView.setVisibility(View.INVISIBLE);
            tMessage.setVisibility(View.VISIBLE);
        }
        else {
            tanaDialog.setControls(2, httpResultDescr,
                    TanaDialog.MODECOLOR_RED, "Retry", "Cancel");
        }
    }
    /**
     * Home opens the drawer and returns at once. Delete and search run their actions and then
     * still pass through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            dNavMenu.openDrawer(GravityCompat.START);
            return true;
        }
        else if (id == R.id.action_delete) {
            deleteAllBookmarksConfirmation();
        }
        else if (id == R.id.action_search) {
            onSearchRequested();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Every activity start from this screen passes through here. Search intents (ACTION_SEARCH)
     * get the current category code as the category extra.
     */
    @Override
    public void startActivity(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            intent.putExtra("category", category);
        }
        super.startActivity(intent);
    }
    /**
     * Offers the share text through a chooser, or shows a toast when it is empty. In both cases
     * doNotLoadMainNews is set, so the next onResume keeps the current list instead of reloading
     * it.
     */
    private void shareApp() {
        if (!tanaGlobal.shareText.isEmpty()) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, tanaGlobal.shareText);
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
        }
        else {
            Toast.makeText(getApplicationContext(), "The share feature is not working right now. Please try again later.", Toast.LENGTH_SHORT).show();
        }
        tanaGlobal.doNotLoadMainNews = true;
    }
    /**
     * Asks for the in-app review flow. If that request fails, the store's market URI is opened,
     * and when no app handles it, the web listing URL is used instead. Log codes 35 to 38 mark
     * each step.
     */
    private void rateApp() {
        tanaGlobal.sendLogMessage(35, "start rate app process");
        ReviewManager manager = ReviewManagerFactory.create(getApplicationContext());
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                // The review flow is launched with this activity. Its completion is logged whether
                // or not a review was given, since the review library does not report that
                // outcome.
                Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    tanaGlobal.sendLogMessage(36, "rate app process complete");
                });
            } else {
                final String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    tanaGlobal.sendLogMessage(37, "rate app process through market uri");
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    tanaGlobal.sendLogMessage(38, "rate app process through play store url");
                }
            }
        });
    }
    /**
     * The shared dialog is dismissed here so it does not outlive the activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        tanaDialog.dismiss();
    }
}
