/*
 * Fetches weather for one location from the server on a background thread and shows it either as a
 * list of rows or as an error message with a Retry button. onCreate sets up the views and starts
 * with location 99. loadWeather resets the screen, sends the "load-weather" request, parses
 * weather rows and locations, and hands them to the UI thread, where loadWeatherResult chooses
 * what to show. The location list from the reply fills the title, the action-bar popup (picking an
 * entry sets locationId and reloads) and the extras sent to Forecast when a text row is tapped.
 * The adapter gives each row type, 1, 2 or 3, its own layout.
 */
package com.drasarex.breakingbelizenews;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Weather extends AppCompatActivity {

    /**
     * The application object, cast in onCreate; it sends requests and maps location ids to names
     * and back.
     */
    TanaGlobal tanaGlobal;
    /**
     * Set by the worker thread on each load and read only inside that thread.
     */
    TanaHTTPRequest httpRequest;

    RelativeLayout rWeatherLayout;
    ProgressBar pLoading;
    TextView tMessage;
    Button bRetry;
    RecyclerView rView;
    MyRecycleAdapter rAdapter;

    /**
     * Both lists are replaced by new empty ones at the start of every load and filled on the UI
     * thread once the reply is parsed; listItems is the same list the adapter holds.
     */
    List<WeatherItem> listItems;
    List<LocationItem> listLocation;

    /**
     * Written by the worker thread and read by loadWeatherResult after the handoff to the UI
     * thread. hasData becomes true once either array has an element, so a reply with only
     * locations still counts as data.
     */
    Boolean hasData;
    Boolean httpResult;
    String httpResultDescr;
    /**
     * Sent as the locationid query parameter and overwritten by the reply's own locationid on
     * success, so title and Forecast use the server's choice.
     */
    Integer locationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application class must be TanaGlobal, or this cast throws ClassCastException.
        tanaGlobal = ((TanaGlobal)this.getApplicationContext());
        tanaGlobal.checkInitVars();

        setContentView(R.layout.activity_weather);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rWeatherLayout = findViewById(R.id.rWeatherLayout);
        pLoading = findViewById(R.id.pLoading);
        tMessage = findViewById(R.id.tMessage);
        bRetry = findViewById(R.id.bRetry);
        rView = findViewById(R.id.rView);
        rView.setHasFixedSize(false);
        rView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rView.setLayoutManager(llm);
        // Draws the divider drawable between rows along the layout manager's vertical orientation.
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(rView.getContext(),llm.getOrientation());
        mDividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.recycle_view_divider));
        rView.addItemDecoration(mDividerItemDecoration);

        // The first request sends 99 as the location; later loads send whatever the last reply or
        // the popup set.
        locationId = 99;
        loadWeather();
    }

    private void loadWeather() {

        // Puts the screen in its loading state: white background, only the spinner visible, list
        // and Retry hidden.
        rWeatherLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        bRetry.setVisibility(View.INVISIBLE);
        tMessage.setVisibility(View.INVISIBLE);
        pLoading.setVisibility(View.VISIBLE);
        rView.setVisibility(View.INVISIBLE);

        // Fresh lists and a fresh adapter mean rows from an earlier location cannot linger, and
        // the popup menu is empty until this load finishes.
        listLocation = new ArrayList<>();
        listItems = new ArrayList<>();
        rAdapter=new MyRecycleAdapter(listItems);
        rView.setAdapter(rAdapter);
        rAdapter.notifyDataSetChanged();

        // Runs the request off the UI thread. Rows and locations are collected here and handed to
        // listItems and listLocation on the UI thread, where the adapter and the menu read them.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Cleared before each request so loadWeatherResult never sees a result left over
                // from an earlier load.
                hasData = false;
                httpResult = false;
                httpResultDescr = "";
                final List<WeatherItem> items = new ArrayList<>();
                final List<LocationItem> locations = new ArrayList<>();

                // Builds a query with one parameter, e.g. locationid=99.
                Uri.Builder parameters = new Uri.Builder()
                        .appendQueryParameter("locationid",String.valueOf(locationId));
                // Status 1 is treated as a reply that arrived; any other status goes to the error
                // branch below.
                httpRequest = tanaGlobal.sendHTTPRequest("load-weather",parameters,"load the weather");
                if (httpRequest.status == 1) {
                    httpResult = true;
                    locationId = httpRequest.parseJsonInt("locationid");
                    if (httpRequest.validJsonValue("weatherarray")) {
                        try {
                            JSONArray jsonArray = new JSONArray(httpRequest.jsonData.getString("weatherarray"));
                            // hasData is set for every element, even one whose type is not 1, 2 or
                            // 3 and is skipped. For an array of one type 1 and one type 4 element,
                            // items gets one row and hasData is true.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                hasData = true;
                                JSONObject obj = jsonArray.getJSONObject(i);
                                // Type 1 is a main row with up to eight notes, type 2 a compact
                                // row with one text, type 3 a text-only row.
                                if (obj.optInt("type") == 1) {
                                    WeatherItem wi = new WeatherItem(obj.optString("iconurl"),obj.optString("iconbgcolor"),obj.optString("temperature"),obj.optString("time"),obj.optString("noteone"),obj.optString("notetwo"),obj.optString("notethree"),obj.optString("notefour"),obj.optString("notefive"),obj.optString("notesix"),obj.optString("noteseven"),obj.optString("noteeight"));
                                    items.add(wi);
                                } else if (obj.optInt("type") == 2) {
                                    WeatherItem wi = new WeatherItem(obj.optString("iconurl"),obj.optString("iconbgcolor"),obj.optString("temperature"),obj.optString("time"),obj.optString("text"));
                                    items.add(wi);
                                } else if (obj.optInt("type") == 3) {
                                    WeatherItem wi = new WeatherItem(obj.optString("text"));
                                    items.add(wi);
                                }
                            }
                        } catch (JSONException e) {
                            // The load counts as failed, and its message is shown with Retry.
                            httpResult = false;
                            // Rows parsed before the error stay in items and are added to
                            // listItems, but the list stays hidden because loadWeatherResult
                            // checks httpResult first.
                            httpResultDescr = "Our server encountered an error when trying to load the weather. Error code 1. Please try again.";
                        }
                    }
                    // Locations are parsed on their own; a JSON error here also marks the whole
                    // load as failed even when the weather rows parsed.
                    if (httpRequest.validJsonValue("locationarray")) {
                        try {
                            JSONArray jsonArray = new JSONArray(httpRequest.jsonData.getString("locationarray"));
                            for (int i = 0; i < jsonArray.length(); i++) {
                                hasData = true;
                                JSONObject obj = jsonArray.getJSONObject(i);
                                LocationItem li = new LocationItem(obj.optInt("locationid"), obj.optString("locationname"));
                                locations.add(li);
                            }
                        } catch (JSONException e) {
                            httpResult = false;
                            httpResultDescr = "Our server encountered an error when trying to load the weather. Error code 1. Please try again.";
                        }
                    }

                } else {
                    // Prefers the server's errormessage from the JSON body and falls back to the
                    // request's own error text.
                    if (!httpRequest.parseJsonString("errormessage").isEmpty()) {
                        httpResultDescr = httpRequest.parseJsonString("errormessage");
                    } else {
                        httpResultDescr = httpRequest.errormessage;
                    }
                }

                // The lists are filled before loadWeatherResult runs so notifyDataSetChanged and
                // the title lookup see this load's data.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listItems.addAll(items);
                        listLocation.addAll(locations);
                        loadWeatherResult();
                    }
                });
            }

        });
        thread.start();
    }

    /**
     * Picks one of three outcomes: list shown, a fixed "Error code 2" message when the reply had
     * no array elements, or the failure text from the worker thread. A reply with only locations
     * shows an empty list under the location's title.
     */
    private void loadWeatherResult() {
        if (httpResult) {
            if (hasData) {
                rWeatherLayout.setBackgroundColor(getResources().getColor(R.color.colorMainNewsBackground));
                tMessage.setVisibility(View.GONE);
                pLoading.setVisibility(View.GONE);
                bRetry.setVisibility(View.GONE);
                rView.setVisibility(View.VISIBLE);
                rAdapter.notifyDataSetChanged();

                // The title is the looked-up location name followed by " Weather".
                setTitle(tanaGlobal.loadLocationName(listLocation,locationId) + " Weather");
            } else {
                tMessage.setText("Our server encountered an error when trying to load the weather. Error code 2. Please try again.");
                tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
                bRetry.setVisibility(View.VISIBLE);
                pLoading.setVisibility(View.GONE);
                tMessage.setVisibility(View.VISIBLE);
            }
        } else {
            // httpResultDescr is the JSON error text, the request's error text, or the "Error code
            // 1" message set by a parse failure.
            tMessage.setText(httpResultDescr);
            tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
            tMessage.setVisibility(View.VISIBLE);
            bRetry.setVisibility(View.VISIBLE);
            pLoading.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it reloads the current locationId.
     */
    public void onRetryPressed(View v) {
        loadWeather();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_weather, menu);
        return true;
    }

    /**
     * Builds the location popup from listLocation on each tap, one entry per location name. Before
     * any load has returned locations, the popup has no entries.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        if (id == R.id.action_edit_location) {
            // The action-bar item's own view anchors the popup.
            View menuItemView = findViewById(R.id.action_edit_location);
            PopupMenu popupMenu = new PopupMenu(this, menuItemView);
            for (final LocationItem li : listLocation) {
                popupMenu.getMenu().add(li.locationName);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The entry's title is the only key back to a location, so the id comes from a
                    // lookup by name.
                    locationId = tanaGlobal.loadLocationId(listLocation, menuItem.getTitle().toString());
                    loadWeather();
                    return true;
                }
            });
            popupMenu.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Shows listItems, choosing a layout per row from the row's type.
     */
    public class MyRecycleAdapter extends RecyclerView.Adapter<MyRecycleAdapter.MyViewHolder> {
        private List<WeatherItem> items;
        /**
         * One set of fields shared by all three layouts; only the fields found in the inflated
         * layout are set, and the rest stay null.
         */
        private class RecycleViewHolder {
            public RelativeLayout rWeatherRow;
            public RelativeLayout rTextRow;
            public TextView tText;
            public RelativeLayout rWeatherMainRow;
            public TextView tNoteOne;
            public TextView tNoteTwo;
            public TextView tNoteThree;
            public TextView tNoteFour;
            public TextView tNoteFive;
            public TextView tNoteSix;
            public TextView tNoteSeven;
            public TextView tNoteEight;
            public TextView tTime;
            public TextView tTemperature;
            public ImageView iWeatherIcon;
            public ProgressBar pRowLoading;
        }
        /**
         * Probes the inflated view for each row root id to learn which layout it holds and fills
         * only the matching fields. Only text rows get this holder as their click listener.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public RecycleViewHolder holder = new RecycleViewHolder();
            public MyViewHolder(View view) {
                super(view);
                if (view.findViewById(R.id.rWeatherRow) != null) {
                    holder.rWeatherRow = view.findViewById(R.id.rWeatherRow);
                    holder.tTime = view.findViewById(R.id.tTime);
                    holder.tTemperature = view.findViewById(R.id.tTemperature);
                    holder.tText = view.findViewById(R.id.tText);
                    holder.iWeatherIcon = view.findViewById(R.id.iWeatherIcon);
                }
                if (view.findViewById(R.id.rWeatherMainRow) != null) {
                    holder.rWeatherMainRow = view.findViewById(R.id.rWeatherMainRow);
                    holder.tTemperature = view.findViewById(R.id.tTemperature);
                    holder.iWeatherIcon = view.findViewById(R.id.iWeatherIcon);
                    holder.tNoteOne = view.findViewById(R.id.tNoteOne);
                    holder.tNoteTwo = view.findViewById(R.id.tNoteTwo);
                    holder.tNoteThree = view.findViewById(R.id.tNoteThree);
                    holder.tNoteFour = view.findViewById(R.id.tNoteFour);
                    holder.tNoteFive = view.findViewById(R.id.tNoteFive);
                    holder.tNoteSix = view.findViewById(R.id.tNoteSix);
                    holder.tNoteSeven = view.findViewById(R.id.tNoteSeven);
                    holder.tNoteEight = view.findViewById(R.id.tNoteEight);
                    holder.tTime = view.findViewById(R.id.tTime);
                }
                if (view.findViewById(R.id.rTextRow) != null) {
                    holder.rTextRow = view.findViewById(R.id.rTextRow);
                    holder.tText = view.findViewById(R.id.tText);
                    holder.pRowLoading = view.findViewById(R.id.pRowLoading);
                    holder.rTextRow.setOnClickListener(this);
                }
            }

            @Override
            public void onClick(View v) {
                // Looks up the current location's name, leaving it empty if locationId is not in
                // listLocation, and opens Forecast with that id and name.
                if (v.getId() == R.id.rTextRow) {
                    String locationName = "";
                    for (LocationItem li : listLocation) {
                        if (li.locationId == locationId.intValue()) {
                            locationName = li.locationName;
                            break;
                        }
                    }
                    Intent intent = new Intent(getApplicationContext(),Forecast.class);
                    intent.putExtra("locationid",locationId);
                    intent.putExtra("locationname",locationName);
                    startActivity(intent);
                }
            }
        }

        /**
         * The row's type number is the view type; onCreateViewHolder maps 1 and 2 to their layouts
         * and any other value to text_row.
         */
        @Override
        public int getItemViewType(int position) {
            return listItems.get(position).type;
        }

        public MyRecycleAdapter(List<WeatherItem> items) {
            this.items = items;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            if (viewType == 1) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.weather_main_row, parent, false);
            } else if (viewType == 2) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.weather_row, parent, false);
            } else {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.text_row, parent, false);
            }
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // Each type fills only the fields its layout's holder found in MyViewHolder.
            final WeatherItem wi = items.get(position);
            if (wi.type == 1) {
                holder.holder.rWeatherMainRow.setTag(position);
                // iconBgColor must be a color string Color.parseColor accepts, such as "#RRGGBB",
                // or it throws IllegalArgumentException.
                holder.holder.rWeatherMainRow.setBackgroundColor(Color.parseColor(wi.iconBgColor));
                holder.holder.tTime.setText(wi.time);
                holder.holder.tTemperature.setText(wi.temperature);
                // Glide loads the icon from its URL in the background and sets it on the ImageView
                // when ready.
                Glide.with(getApplicationContext()).load(wi.iconUrl).into(holder.holder.iWeatherIcon);
                // Empty notes are hidden and the others shown, as a recycled row may have hidden
                // them. The note strings are never null because they come from optString.
                if (wi.noteOne.isEmpty()) {
                    holder.holder.tNoteOne.setVisibility(View.GONE);
                } else {
                    holder.holder.tNoteOne.setVisibility(View.VISIBLE);
                }
                if (wi.noteTwo.isEmpty()) {
                    holder.holder.tNoteTwo.setVisibility(View.GONE);
                } else {
                    holder.holder.tNoteTwo.setVisibility(View.VISIBLE);
                }
                if (wi.noteThree.isEmpty()) {
                    holder.holder.tNoteThree.setVisibility(View.GONE);
                } else {
                    holder.holder.tNoteThree.setVisibility(View.VISIBLE);
                }
                if (wi.noteFour.isEmpty()) {
                    holder.holder.tNoteFour.setVisibility(View.GONE);
                } else {
                    holder.holder.tNoteFour.setVisibility(View.VISIBLE);
                }
                if (wi.noteFive.isEmpty()) {
                    holder.holder.tNoteFive.setVisibility(View.GONE);
                } else {
                    holder.holder.tNoteFive.setVisibility(View.VISIBLE);
                }
                if (wi.noteSix.isEmpty()) {
                    holder.holder.tNoteSix.setVisibility(View.GONE);
                } else {
                    holder.holder.tNoteSix.setVisibility(View.VISIBLE);
                }
                if (wi.noteSeven.isEmpty()) {
                    holder.holder.tNoteSeven.setVisibility(View.GONE);
                } else {
                    holder.holder.tNoteSeven.setVisibility(View.VISIBLE);
                }
                if (wi.noteEight.isEmpty()) {
                    holder.holder.tNoteEight.setVisibility(View.GONE);
                } else {
                    holder.holder.tNoteEight.setVisibility(View.VISIBLE);
                }
                // Notes are read as HTML, so markup in them shows as styled text; API 24 and later
                // take the mode argument, older versions the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.holder.tNoteOne.setText(Html.fromHtml(wi.noteOne, Html.FROM_HTML_MODE_LEGACY));
                    holder.holder.tNoteTwo.setText(Html.fromHtml(wi.noteTwo, Html.FROM_HTML_MODE_LEGACY));
                    holder.holder.tNoteThree.setText(Html.fromHtml(wi.noteThree, Html.FROM_HTML_MODE_LEGACY));
                    holder.holder.tNoteFour.setText(Html.fromHtml(wi.noteFour, Html.FROM_HTML_MODE_LEGACY));
                    holder.holder.tNoteFive.setText(Html.fromHtml(wi.noteFive, Html.FROM_HTML_MODE_LEGACY));
                    holder.holder.tNoteSix.setText(Html.fromHtml(wi.noteSix, Html.FROM_HTML_MODE_LEGACY));
                    holder.holder.tNoteSeven.setText(Html.fromHtml(wi.noteSeven, Html.FROM_HTML_MODE_LEGACY));
                    holder.holder.tNoteEight.setText(Html.fromHtml(wi.noteEight, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    holder.holder.tNoteOne.setText(Html.fromHtml(wi.noteOne));
                    holder.holder.tNoteTwo.setText(Html.fromHtml(wi.noteTwo));
                    holder.holder.tNoteThree.setText(Html.fromHtml(wi.noteThree));
                    holder.holder.tNoteFour.setText(Html.fromHtml(wi.noteFour));
                    holder.holder.tNoteFive.setText(Html.fromHtml(wi.noteFive));
                    holder.holder.tNoteSix.setText(Html.fromHtml(wi.noteSix));
                    holder.holder.tNoteSeven.setText(Html.fromHtml(wi.noteSeven));
                    holder.holder.tNoteEight.setText(Html.fromHtml(wi.noteEight));
                }

            } else if (wi.type == 2) {
                // A compact row shows time, temperature, icon and one line of text on the row's
                // background color.
                holder.holder.rWeatherRow.setTag(position);
                holder.holder.rWeatherRow.setBackgroundColor(Color.parseColor(wi.iconBgColor));
                holder.holder.tTime.setText(wi.time);
                holder.holder.tText.setText(wi.text);
                holder.holder.tTemperature.setText(wi.temperature);
                Glide.with(getApplicationContext()).load(wi.iconUrl).into(holder.holder.iWeatherIcon);
            } else if (wi.type == 3) {
                holder.holder.rTextRow.setTag(position);
                // The text row's spinner is hidden on every bind.
                holder.holder.pRowLoading.setVisibility(View.GONE);
                holder.holder.tText.setText(wi.text);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * One row of the list. Each constructor sets type to match its layout, and fields that type
     * does not use stay null.
     */
    private class WeatherItem {
        public int type;
        public String iconUrl;
        public String iconBgColor;
        public String temperature;
        public String time;
        public String text;
        public String noteOne;
        public String noteTwo;
        public String noteThree;
        public String noteFour;
        public String noteFive;
        public String noteSix;
        public String noteSeven;
        public String noteEight;

        /**
         * Type 3: a text-only row, which opens Forecast when tapped.
         */
        public WeatherItem(String text) {
            type = 3;
            this.text = text;
        }
        /**
         * Type 2: icon, color, temperature, time and a single text.
         */
        public WeatherItem(String iconUrl, String iconBgColor, String temperature, String time, String text) {
            type = 2;
            this.iconUrl = iconUrl;
            this.iconBgColor = iconBgColor;
            this.temperature = temperature;
            this.time = time;
            this.text = text;
        }
        /**
         * Type 1: icon, color, temperature, time and eight notes, which may be empty and are then
         * hidden when bound.
         */
        public WeatherItem(String iconUrl, String iconBgColor, String temperature, String time, String noteOne, String noteTwo, String noteThree, String noteFour, String noteFive, String noteSix, String noteSeven, String noteEight) {
            type = 1;
            this.iconUrl = iconUrl;
            this.iconBgColor = iconBgColor;
            this.temperature = temperature;
            this.noteOne = noteOne;
            this.noteTwo = noteTwo;
            this.noteThree = noteThree;
            this.noteFour = noteFour;
            this.noteFive = noteFive;
            this.noteSix = noteSix;
            this.noteSeven = noteSeven;
            this.noteEight = noteEight;
            this.time = time;
        }
    }
}
