/*
 * Lists past results for one number game, loaded page by page from the server. onResume resets the
 * paging state and requests the first page. loadHistory fetches a page on a worker thread, parses
 * it into listItems and hands off to loadResult on the UI thread. The server returns the next
 * pointer and a morerecords flag, and loadResult appends the rows followed by a "load more" or "no
 * more" row. The first page shows progress and errors on screen; later pages use a TanaDialog
 * whose Retry asks for the same pointer again.
 */
package com.drasarex.breakingbelizenews;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NumberGameHistory extends AppCompatActivity implements AdapterView.OnItemClickListener {

    TanaGlobal tanaGlobal;
    Integer inProcessGameType;
    TanaDialog tanaDialog = new TanaDialog();
    ProgressBar pLoading;
    TextView tMessage;
    MyAdapter adapter;
    ListView lView;
    Button bRetry;
    /**
     * Replaced by a fresh list at the start of each request and filled with that page's rows only;
     * the adapter keeps the list it was built with and receives each page through addAll.
     */
    ArrayList<ListItem> listItems = new ArrayList<>();
    Boolean httpResult;
    String httpResultDescr;
    /**
     * pointer is the paging position sent to the server and replaced by the one it returns, with 0
     * meaning the first page; moreRecords is 1 when the server reports further pages.
     */
    Integer pointer = 0, moreRecords = 0;
    /**
     * Becomes true once any page has had rows, and stays so until onResume resets it.
     */
    Boolean hasData = false;
    /**
     * Shared sentinel rows. Identity matters, since the adapter removes them and onItemClick
     * matches them through equals, which ListItem does not override.
     */
    ListItem lLoadMore = new ListItem(2);
    ListItem lLoadNoMore = new ListItem(3);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tanaGlobal = (TanaGlobal) getApplicationContext();
        tanaGlobal.checkInitVars();

        setContentView(R.layout.activity_number_game_history);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pLoading = findViewById(R.id.pLoading);
        adapter = new MyAdapter(this, listItems);
        lView = findViewById(R.id.lView);
        lView.setAdapter(adapter);
        lView.setOnItemClickListener(this);
        tMessage = findViewById(R.id.tMessage);
        bRetry = findViewById(R.id.bRetry);

        // A missing extra gives 0, which matches no case, so the title is left unchanged.
        inProcessGameType = getIntent().getIntExtra("gametype",0);

        switch (inProcessGameType) {
            case 1:
                setTitle("Boledo Past Results");
                break;
            case 2:
                setTitle("Lottery Past Results");
                break;
            case 3:
                setTitle("Pick 3 Past Results");
                break;
            case 4:
                setTitle("Fantasy 5 Past Results");
                break;

        }

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Each return to the screen drops the rows shown and starts again from the first page.
        adapter.clear();
        pointer = 0;
        moreRecords = 0;
        hasData = false;
        loadHistory(true);

    }

    private void loadHistory(Boolean doInitialize) {

        // The first page uses the full-screen spinner; later pages show a Loading dialog over the
        // list already shown.
        if (pointer == 0) {

            bRetry.setVisibility(View.INVISIBLE);
            tMessage.setVisibility(View.INVISIBLE);
            pLoading.setVisibility(View.VISIBLE);

        } else {

            if (doInitialize) {

                tanaDialog.initFirst(this, getLayoutInflater(), false);

            }

            tanaDialog.initSecond("Loading...");

        }

        new Thread(new Runnable() {
            public void run() {

                httpResult = false;
                httpResultDescr = "";
                listItems = new ArrayList<>();

                // Keeps the pointer that was requested, so it can be restored if parsing fails
                // after the server's new pointer has been stored.
                final Integer requestPointer = pointer;
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("gametype", String.valueOf(inProcessGameType))
                        .appendQueryParameter("pointer", String.valueOf(requestPointer));

                TanaHTTPRequest httpRequest = tanaGlobal.sendHTTPRequest("load-number-game-history",builder,"load the past results");

                if (httpRequest.status == 1) {

                    httpResult = true;

                    // The pointer the server returns is sent back with the next load-more request.
                    pointer = httpRequest.parseJsonInt("pointer");
                    moreRecords = httpRequest.parseJsonInt("morerecords");

                    // A missing "recordarray" leaves the page without rows but still counts as a
                    // success.
                    if (httpRequest.validJsonValue("recordarray")) {

                        try {
                            JSONArray jArray = new JSONArray(httpRequest.jsonData.getString("recordarray"));
                            JSONObject jEntry;

                            for (int i = 0; i < jArray.length(); i++) {

                                hasData = true;

                                jEntry = jArray.getJSONObject(i);

                                // optString gives an empty string for a missing field, so a row is
                                // still added.
                                listItems.add(new ListItem(jEntry.optString("gamedate"), jEntry.optString("result")));

                            }

                        } catch (JSONException e) {

                            // The page counts as failed and keeps its pointer, so Retry asks for it again.
                            httpResult = false;
                            pointer = requestPointer;
                            httpResultDescr = "Our server encountered an error when trying to load the past results. Error code 1. Please try again.";

                        }

                    }


                } else {

                    httpResultDescr = httpRequest.errormessage;

                }

                runOnUiThread(new Runnable() {
                    public void run() {

                        loadResult();

                    }
                });

            }
        }).start();

    }

    private void loadResult() {

        if (httpResult) {

            if (hasData) {

                lView.setVisibility(View.VISIBLE);
                tMessage.setVisibility(View.GONE);
                pLoading.setVisibility(View.GONE);
                bRetry.setVisibility(View.GONE);

                // The load-more row is removed before the new rows go in, so it always ends up
                // last; a load-more row is then added when moreRecords is 1, otherwise a no-more
                // row.
                adapter.remove(lLoadMore);
                adapter.addAll(listItems);
                if (moreRecords == 1) {
                    adapter.add(lLoadMore);
                } else {
                    adapter.add(lLoadNoMore);
                }

            } else {

                // Reached only while no page so far has had rows.
                bRetry.setVisibility(View.INVISIBLE);
                pLoading.setVisibility(View.GONE);
                tMessage.setText("No past results are available for this game.");
                tMessage.setTextColor(Color.parseColor(getString(R.string.colorNormal)));
                tMessage.setVisibility(View.VISIBLE);

            }

            // Closes the Loading dialog used for later pages.
            tanaDialog.dismiss();

        } else {

            // A first-page failure shows the error and Retry on screen; a later-page failure shows
            // it in dialog mode 2 with Retry and Cancel.
            if (pointer == 0) {

                tMessage.setText(httpResultDescr);
                tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
                tMessage.setVisibility(View.VISIBLE);
                bRetry.setVisibility(View.VISIBLE);
                pLoading.setVisibility(View.INVISIBLE);

            } else {

                tanaDialog.setControls(2, httpResultDescr, TanaDialog.MODECOLOR_RED, "Retry", "Cancel");

            }

        }

    }

    public void onRetryPressed(View view) {

        // The on-screen Retry appears only for the first page, where doInitialize makes no
        // difference.
        loadHistory(true);

    }

    public void onDialogButtonPressed(View view) {

        Boolean doDismiss = true;

        // In the failure dialog the first button retries the same pointer and reuses the open
        // dialog; every other press dismisses it.
        if (tanaDialog.mode == 2) {

            switch (view.getId()) {
                case R.id.bDialogButton1:
                    loadHistory(false);
                    doDismiss = false;
                    break;

            }

        }

        if (doDismiss) {
            tanaDialog.dismiss();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {

        // Only the load-more sentinel starts a load; taps on result rows and on the no-more row do
        // nothing.
        if (parent.getItemAtPosition(position).equals(lLoadMore)) {
            loadHistory(true);
        }

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        tanaDialog.dismiss();

    }

    /**
     * Builds every row fresh from its ListItem type without reusing convertView: type 1 uses the
     * date and result layout, and types 2 and 3 use the text row with its spinner hidden.
     */
    private class MyAdapter extends ArrayAdapter<ListItem> {
        private final Activity context;
        private final ArrayList<ListItem> listItems;

        public MyAdapter(Activity context, ArrayList<ListItem> listItems) {
            super(context, R.layout.game_result_row, listItems);
            this.context = context;
            this.listItems = listItems;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            ListItem listItem = this.listItems.get(position);

            switch (listItem.type) {

                case 1:

                    convertView = this.context.getLayoutInflater().inflate(R.layout.game_result_row, null);

                    viewHolder = new ViewHolder();

                    viewHolder.tGameDate = convertView.findViewById(R.id.tGameDate);
                    viewHolder.tResult = convertView.findViewById(R.id.tResult);

                    viewHolder.tGameDate.setText(listItem.gamedate);
                    viewHolder.tResult.setText(listItem.result);

                    convertView.setTag(listItem);

                    break;

                case 2:
                case 3:

                    convertView = this.context.getLayoutInflater().inflate(R.layout.text_row, null);

                    viewHolder = new ViewHolder();

                    viewHolder.tResult = convertView.findViewById(R.id.tText);
                    viewHolder.pRowLoading = convertView.findViewById(R.id.pRowLoading);
                    viewHolder.pRowLoading.setVisibility(View.GONE);

                    if (listItem.type == 2) {

                        viewHolder.tResult.setText("Click to load more results");

                    } else if (listItem.type == 3) {

                        viewHolder.tResult.setText("There are no more results available");

                    } else {

                        viewHolder.tResult.setText("");

                    }

                    break;

            }

            return convertView;
        }

        private class ViewHolder {

            public TextView tGameDate;
            public TextView tResult;
            public ProgressBar pRowLoading;

        }
    }

    /**
     * Type 1 is a result row holding a date and a result; types 2 and 3 are the load-more and
     * no-more rows made with the int constructor.
     */
    private class ListItem {
        public int type = 1;
        public String gamedate, result;

        public ListItem(String gamedate, String result) {

            this.type = 1;
            this.gamedate = gamedate;
            this.result = result;

        }

        public ListItem(int type) {

            this.type = type;

        }
    }

}
