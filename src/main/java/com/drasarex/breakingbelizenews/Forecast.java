/*
 * Shows a multi-day weather forecast for one location that the calling screen passes in as intent
 * extras. onCreate sets up the toolbar and RecyclerView, reads the location and calls
 * loadForecast. loadForecast puts the screen into a loading state, fetches the rows on a worker
 * thread through the TanaGlobal request helper, and hands them back on the UI thread to
 * loadForecastResult. loadForecastResult then shows the list, a no-data error, or the request's
 * error text with a Retry button that runs loadForecast again. The adapter draws each ForecastItem
 * as a coloured row with a Glide-loaded icon and up to four HTML notes.
 */
package com.drasarex.breakingbelizenews;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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

public class Forecast extends AppCompatActivity {
    TanaGlobal tanaGlobal;

    //This activity cannot stand on its own. It must be called by an activity that passes it the location name and id
    Integer locationId;
    String locationName;

    MyRecycleAdapter rAdapter;
    TanaHTTPRequest httpRequest;
    /**
     * Both flags are written by the worker thread and read by loadForecastResult after the
     * hand-off to the UI thread, and each load resets them before its request.
     */
    Boolean httpResult, hasData;
    /**
     * Holds the message shown when httpResult is false; it is empty until a failure fills it.
     */
    String httpResultDescr;
    /**
     * Each load swaps in a new list and builds a new adapter around it, so the adapter's items and
     * getItemViewType read the same object.
     */
    List<ForecastItem> forecastList = new ArrayList<ForecastItem>();

    //Ui interface
    RecyclerView rView;
    RelativeLayout rForecastLayout;
    ProgressBar pLoading;
    TextView tMessage;
    Button bRetry;

    /**
     * Holds one day's forecast row with every value kept as the string read from JSON; type is
     * always 1, and that selects the forecast_row layout.
     */
    private class ForecastItem{
        public int type=1;
        public String date, summary, iconUrl, iconBgColor, temperatureMin, temperatureMax, noteOne, noteTwo, noteThree, noteFour;

        /**
         * The maximum temperature comes before the minimum here, so callers must pass them in that
         * order.
         */
        public ForecastItem(String date, String summary, String iconUrl, String iconBgColor, String temperatureMax, String temperatureMin, String noteOne, String noteTwo, String noteThree, String noteFour){
            this.date = date;
            this.summary = summary;
            this.iconUrl = iconUrl;
            this.iconBgColor = iconBgColor;
            this.temperatureMax = temperatureMax;
            this.temperatureMin = temperatureMin;
            this.noteOne = noteOne;
            this.noteTwo = noteTwo;
            this.noteThree = noteThree;
            this.noteFour = noteFour;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        //Initialize the app
        tanaGlobal = (TanaGlobal) getApplicationContext();
        tanaGlobal.checkInitVars();

        setContentView(R.layout.activity_forecast);

        //Set up the toolbar and give it a back button
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar cannot be null here because setSupportActionBar has just installed the
        // toolbar as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rForecastLayout = (RelativeLayout) findViewById(R.id.rForecastLayout);
        pLoading = (ProgressBar) findViewById(R.id.pLoading);
        tMessage = (TextView) findViewById(R.id.tMessage);
        bRetry = (Button) findViewById(R.id.bRetry);

        //Initialize the recycle view
        rView = (RecyclerView) findViewById(R.id.rView);
        rView.setHasFixedSize(false);
        rView.setItemAnimator(new DefaultItemAnimator());
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        rView.setLayoutManager(mLayoutManager);

        //Add a divider between each item
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rView.getContext(), ((LinearLayoutManager) mLayoutManager).getOrientation());
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.recycle_view_divider));
        rView.addItemDecoration(dividerItemDecoration);

        //Get the name/id of the location and set the page title
        Intent currentIntent = getIntent();
        // When the caller passes no locationid this falls back to 0, and 0 is then sent to the
        // server unchanged.
        locationId = currentIntent.getIntExtra("locationid", 0);
        locationName = currentIntent.getStringExtra("locationname");
        this.setTitle(locationName+" Forecast");

        // Starts the first fetch as soon as the views exist; Retry later calls the same method
        // again.
        loadForecast();
    }

    /**
     * Resets the screen and the list, then runs the request off the UI thread, because the request
     * helper returns its result to the caller synchronously.
     */
    private void loadForecast(){
        // The white background is used only while loading; a successful load replaces it with the
        // news background colour.
        rForecastLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        bRetry.setVisibility(View.INVISIBLE);
        tMessage.setVisibility(View.INVISIBLE);
        pLoading.setVisibility(View.VISIBLE);
        rView.setVisibility(View.INVISIBLE);

        //Clear the array list and set the adapter
        forecastList = new ArrayList<ForecastItem>();
        rAdapter = new MyRecycleAdapter(forecastList);
        rView.setAdapter(rAdapter);
        // Notifies the new adapter so the empty list is drawn at once, before the worker thread
        // finishes.
        rAdapter.notifyDataSetChanged();

        new Thread(new Runnable() {
            public void run() {
                // The flags are reset at the start of every run so values from an earlier attempt
                // cannot leak into this result.
                hasData = false;
                httpResult = false;
                httpResultDescr = "";
                // The rows are collected here and handed to the adapter's list on the UI thread.
                final List<ForecastItem> rows = new ArrayList<ForecastItem>();
                // For example, a locationId of 7 produces the query locationid=7.
                Uri.Builder uriBuilder = new Uri.Builder().appendQueryParameter("locationid", String.valueOf(locationId));
                httpRequest = tanaGlobal.sendHTTPRequest("load-forecast", uriBuilder, "load the forecast");

                // A status of 1 is treated as success, and every other status goes to the error
                // branch.
                if (httpRequest.status==1){
                    httpResult = true;
                    // When forecastarray is missing, httpResult stays true but hasData stays
                    // false, so the screen shows the "Error code 2" message.
                    if (httpRequest.validJsonValue("forecastarray")){
                        try {
                            // The value is read back as text and parsed again into a JSONArray.
                            JSONArray forecastArray = new JSONArray(httpRequest.jsonData.getString("forecastarray"));
                            for (int i=0;i<forecastArray.length();i++){
                                // hasData is set only inside the loop, so an empty array leaves it
                                // false and leads to the code 2 message.
                                hasData = true;
                                JSONObject item = forecastArray.getJSONObject(i);
                                // optString returns an empty string for an absent key, so a
                                // missing note ends up empty and is hidden when the row is bound.
                                ForecastItem forecastItem = new ForecastItem(item.optString("date"), item.optString("summary"), item.optString("iconurl"), item.optString("iconbgcolor"), item.optString("temperaturemax"), item.optString("temperaturemin"), item.optString("noteone"), item.optString("notetwo"), item.optString("notethree"), item.optString("notefour"));
                                rows.add(forecastItem);
                            }
                        }
                        catch (JSONException e){
                            // Rows parsed before the exception stay in rows and are still
                            // appended, but with httpResult false the list stays hidden behind the
                            // message.
                            httpResult = false;
                            httpResultDescr = "Our server encountered an error when trying to load the forecast. Error code 1. Please try again.";
                        }
                    }
                }
                else {
                    // The server's own errormessage field is preferred; when it is empty, the
                    // request object's errormessage is used instead.
                    if (!httpRequest.parseJsonString("errormessage").isEmpty()) {
                        httpResultDescr = httpRequest.parseJsonString("errormessage");
                    } else {
                        httpResultDescr = httpRequest.errormessage;
                    }
                }

                // Views, and the list the adapter reads, may only be touched on the UI thread, so the
                // result is handed back there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The rows are appended before loadForecastResult runs, so its
                        // notifyDataSetChanged sees them.
                        forecastList.addAll(rows);
                        loadForecastResult();
                    }
                });
            }
        }).start();
    }

    /**
     * Picks one of three outcomes: success with rows shows the list; success with no rows shows
     * error code 2; failure shows httpResultDescr. The last two also show Retry.
     */
    private void loadForecastResult(){
        if (httpResult) {
            if (hasData) {
                rForecastLayout.setBackgroundColor(getResources().getColor(R.color.colorMainNewsBackground));
                tMessage.setVisibility(View.GONE);
                pLoading.setVisibility(View.GONE);
                bRetry.setVisibility(View.GONE);
                rView.setVisibility(View.VISIBLE);
                rAdapter.notifyDataSetChanged();
            }
            else {
                tMessage.setText("Our server encountered an error when trying to load the forecast. Error code 2. Please try again.");
                tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
                bRetry.setVisibility(View.VISIBLE);
                pLoading.setVisibility(View.GONE);
                tMessage.setVisibility(View.VISIBLE);
            }
        } else {
            tMessage.setText(httpResultDescr);
            tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
            tMessage.setVisibility(View.VISIBLE);
            bRetry.setVisibility(View.VISIBLE);
            pLoading.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Takes a View so it can act as a click handler for a layout; each press rebuilds the list and
     * the adapter from scratch.
     */
    public void onRetryPressed(View v) {
        loadForecast();
    }

//RECYCLE VIEW CODE------------------------------------------------------------//
    public class MyRecycleAdapter extends RecyclerView.Adapter<MyRecycleAdapter.MyViewHolder> {
        private List<ForecastItem> items;

        public MyRecycleAdapter(List<ForecastItem> items) {
            this.items = items;
        }

        /**
         * Caches the row's views once per MyViewHolder, so binding does not call findViewById for
         * every row.
         */
        private class RecycleViewHolder{
            public RelativeLayout rForecastRow;
            public TextView tDate, tSummary, tTemperatureMax, tTemperatureMin, tNoteOne, tNoteTwo, tNoteThree, tNoteFour;
            public ImageView iWeatherIcon;
        }

        /**
         * This reads forecastList while binding reads items. loadForecast creates the adapter with
         * forecastList, so both name the same list.
         */
        @Override
        public int getItemViewType(int position){
            return forecastList.get(position).type;
        }


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            // Both branches inflate forecast_row, so every view type gets the same row layout.
            if (viewType == 1){
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.forecast_row, parent, false);
            }
            else {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.forecast_row, parent, false);
            }
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            // Reads items, which is the same list as forecastList (see getItemViewType).
            ForecastItem listItem = items.get(position);
            if (listItem.type==1) {
                holder.holder.rForecastRow.setTag(position);
                // iconBgColor must be a string Color.parseColor accepts, such as #RRGGBB;
                // parseColor throws on anything else.
                holder.holder.rForecastRow.setBackgroundColor(Color.parseColor(listItem.iconBgColor));
                holder.holder.tDate.setText(listItem.date);
                holder.holder.tSummary.setText(listItem.summary);
                holder.holder.tTemperatureMax.setText(listItem.temperatureMax);
                holder.holder.tTemperatureMin.setText(listItem.temperatureMin);
                // Glide is given the application context, so the load is not tied to this
                // activity's lifecycle.
                Glide.with(getApplicationContext()).load(listItem.iconUrl).into(holder.holder.iWeatherIcon);
                //Recycled rows may have hidden notes, so show or hide each one
                if (listItem.noteOne.isEmpty()){
                    holder.holder.tNoteOne.setVisibility(View.GONE);
                } else {
                    holder.holder.tNoteOne.setVisibility(View.VISIBLE);
                }
                if (listItem.noteTwo.isEmpty()){
                    holder.holder.tNoteTwo.setVisibility(View.GONE);
                } else {
                    holder.holder.tNoteTwo.setVisibility(View.VISIBLE);
                }
                if (listItem.noteThree.isEmpty()){
                    holder.holder.tNoteThree.setVisibility(View.GONE);
                } else {
                    holder.holder.tNoteThree.setVisibility(View.VISIBLE);
                }
                if (listItem.noteFour.isEmpty()){
                    holder.holder.tNoteFour.setVisibility(View.GONE);
                } else {
                    holder.holder.tNoteFour.setVisibility(View.VISIBLE);
                }
                //Decode the html in the notes
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.holder.tNoteOne.setText(Html.fromHtml(listItem.noteOne, Html.FROM_HTML_MODE_LEGACY));
                    holder.holder.tNoteTwo.setText(Html.fromHtml(listItem.noteTwo, Html.FROM_HTML_MODE_LEGACY));
                    holder.holder.tNoteThree.setText(Html.fromHtml(listItem.noteThree, Html.FROM_HTML_MODE_LEGACY));
                    holder.holder.tNoteFour.setText(Html.fromHtml(listItem.noteFour, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    holder.holder.tNoteOne.setText(Html.fromHtml(listItem.noteOne));
                    holder.holder.tNoteTwo.setText(Html.fromHtml(listItem.noteTwo));
                    holder.holder.tNoteThree.setText(Html.fromHtml(listItem.noteThree));
                    holder.holder.tNoteFour.setText(Html.fromHtml(listItem.noteFour));
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public RecycleViewHolder holder = new RecycleViewHolder();
            public MyViewHolder(View view) {
                super(view);
                // The fields are filled only when the inflated layout contains rForecastRow;
                // otherwise they stay null.
                if (view.findViewById(R.id.rForecastRow) != null) {
                    holder.rForecastRow = view.findViewById(R.id.rForecastRow);
                    holder.tDate = view.findViewById(R.id.tDate);
                    holder.tSummary = view.findViewById(R.id.tSummary);
                    holder.tTemperatureMax = view.findViewById(R.id.tTemperatureMax);
                    holder.tTemperatureMin = view.findViewById(R.id.tTemperatureMin);
                    holder.iWeatherIcon = view.findViewById(R.id.iWeatherIcon);
                    holder.tNoteOne = view.findViewById(R.id.tNoteOne);
                    holder.tNoteTwo = view.findViewById(R.id.tNoteTwo);
                    holder.tNoteThree = view.findViewById(R.id.tNoteThree);
                    holder.tNoteFour = view.findViewById(R.id.tNoteFour);
                }
            }

            @Override
            public void onClick(View v) {


            }
        }
    }
}
