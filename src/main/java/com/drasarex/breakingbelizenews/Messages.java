/*
 * Shows the user's chat history with the server one page at a time. Each onResume clears the list,
 * resets the paging state and loads the first page. loadMessages fetches a page on a worker thread
 * and stores the next pointer and the morerecords flag from the response. loadMessagesResult then
 * appends the rows and a trailing "load more" or "no more" row. The first page uses the inline
 * progress bar, error text and Retry button; later pages use a TanaDialog whose Retry comes back
 * through onDialogButtonPressed.
 */
package com.drasarex.breakingbelizenews;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Messages extends AppCompatActivity implements AdapterView.OnItemClickListener {
    TanaGlobal tanaGlobal;
    TanaDialog tanaDialog = new TanaDialog();
    MyAdapter adapter;
    Boolean httpResult;
    String httpResultDescr;

    ArrayList<ListItem> listItems = new ArrayList<ListItem>();
    /**
     * There is one shared instance of each marker row. lLoadMore is removed and added again around
     * every page, and onItemClick recognises it by equals, which for ListItem is object identity.
     */
    ListItem lLoadMore = new ListItem(2);
    ListItem lLoadNoMore = new ListItem(3);
    /**
     * A pointer of 0 means the first page; after that it holds the value the server returned,
     * which is sent with the next request. A moreRecords value of 1 means another page exists.
     */
    Integer pointer = 0, moreRecords = 0;
    Boolean hasData = false;

    ListView lView;
    ProgressBar pLoading;
    TextView tMessage;
    Button bRetry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tanaGlobal = (TanaGlobal) getApplicationContext();
        tanaGlobal.checkInitVars();

        setContentView(R.layout.activity_messages);

        //Set up the toolbar and give it a back button
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pLoading = (ProgressBar) findViewById(R.id.pLoading);
        adapter = new MyAdapter(Messages.this, listItems);
        lView = (ListView) findViewById(R.id.lView);
        lView.setAdapter(adapter);
        lView.setOnItemClickListener(this);
        tMessage  = (TextView) findViewById(R.id.tMessage);
        bRetry  = (Button) findViewById(R.id.bRetry);
    }

    @Override
    protected void onResume(){
        super.onResume();
        //Clear the current list and reset pointer to zero
        adapter.clear();
        pointer = 0;
        moreRecords = 0;
        hasData = false;
        loadMessages(true);
    }

    /**
     * showDialog is false only for a Retry from the error dialog, because that dialog is already
     * open and only needs its text reset through initSecond.
     */
    private void loadMessages(Boolean showDialog){
        if (pointer == 0) {
            bRetry.setVisibility(View.INVISIBLE);
            tMessage.setVisibility(View.INVISIBLE);
            pLoading.setVisibility(View.VISIBLE);
        }
        else {
            if (showDialog) {
                tanaDialog.initFirst(this, getLayoutInflater(), false);
            }
            tanaDialog.initSecond("Loading...");
        }

        new Thread(new Runnable() {
            public void run() {
                httpResult = false;
                httpResultDescr = "";
                // The fresh list holds only this page's rows, and loadMessagesResult appends them
                // to what the adapter already has.
                listItems = new ArrayList<ListItem>();
                // The pointer is copied before the request so it can be restored if parsing fails.
                final Integer requestPointer = pointer;
                Uri.Builder uriBuilder = new Uri.Builder().appendQueryParameter("pointer", String.valueOf(requestPointer));
                TanaHTTPRequest httpRequest = tanaGlobal.sendHTTPRequest("load-messages", uriBuilder, "load the messages");

                if (httpRequest.status==1){
                    httpResult = true;
                    pointer = httpRequest.parseJsonInt("pointer");
                    moreRecords = httpRequest.parseJsonInt("morerecords");
                    if (httpRequest.validJsonValue("messagesarray")){
                        try {
                            JSONArray messagesArray = new JSONArray(httpRequest.jsonData.getString("messagesarray"));
                            for (int i=0;i<messagesArray.length();i++){
                                hasData = true;
                                JSONObject item = messagesArray.getJSONObject(i);
                                ListItem listItem = new ListItem(item.optInt("type"), item.optString("sentby"), item.optString("date"), item.optString("text"));
                                listItems.add(listItem);
                            }
                        }
                        catch (JSONException e){
                            // The page counts as failed and keeps its pointer, so Retry asks for it again.
                            httpResult = false;
                            pointer = requestPointer;
                            httpResultDescr = "Our server encountered an error when trying to load the messages. Error code 1. Please try again.";
                        }
                    }
                }
                else {
                    // The pointer is left unchanged here, so a retry asks the server for the same
                    // page.
                    httpResultDescr = httpRequest.errormessage;
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        loadMessagesResult();
                    }
                });
            }
        }).start();
    }

    private void loadMessagesResult(){
        if (httpResult){
            if (hasData){
                //Now that the user has viewed his messages, cancel the notification
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNotificationManager.cancel(2);
                tMessage.setVisibility(View.GONE);
                pLoading.setVisibility(View.GONE);
                bRetry.setVisibility(View.GONE);
                lView.setVisibility(View.VISIBLE);
                // The marker is taken off before the new rows are appended so that it always stays
                // last. For example, [a, b, LoadMore] plus the page [c, d] gives [a, b, c, d,
                // LoadMore] or [a, b, c, d, NoMore].
                adapter.remove(lLoadMore);
                adapter.addAll(listItems);
                if (moreRecords==1){
                    adapter.add(lLoadMore);
                }
                else {
                    adapter.add(lLoadNoMore);
                }
            }
            else {
                // This branch is reached when the server answers without messagesarray or with an
                // empty one, and the screen shows a prompt instead of an error.
                bRetry.setVisibility(View.INVISIBLE);
                pLoading.setVisibility(View.GONE);
                tMessage.setText("You have no chat history.\n\nTap the compose icon on the top right hand corner of the screen to send us a message.");
                tMessage.setTextColor(Color.parseColor(getString(R.string.colorNormal)));
                tMessage.setVisibility(View.VISIBLE);
            }
            // Closes the loading dialog that later pages open.
            tanaDialog.dismiss();
        }
        else {
            // A pointer of 0 means no page has loaded yet, so the error appears inline; otherwise
            // the dialog switches to mode 2 and shows Retry and Cancel buttons.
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

    public void onRetryPressed(View v){
        loadMessages(true); //Start loading data from the server
    }

    public void onDialogButtonPressed(View view){
        Boolean dismissDialog = true;

        // Mode 2 is the error state set by setControls in loadMessagesResult. Retry keeps the
        // dialog open and reloads through it, while any other button, or any other mode, closes
        // it.
        if (tanaDialog.mode==2){ //Error
            if (view.getId()==R.id.bDialogButton1){ //Retry
                loadMessages(false);
                dismissDialog = false;
            }
        }

        if (dismissDialog) {
            tanaDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_messages, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_compose) {
            // The compose screen opens on top of this one, and returning from it triggers
            // onResume, which reloads the whole history.
            startActivity(new Intent(this, Compose.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        //Only the 'Load More Messages' row reacts to a click
        if (parent.getItemAtPosition(position).equals(lLoadMore)){
            loadMessages(true);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any dialog that is still open so it does not outlive the activity.
        tanaDialog.dismiss();
    }

    private class MyAdapter extends ArrayAdapter<ListItem>{
        private final Activity context;
        private final ArrayList<ListItem> listItems;

        public MyAdapter(Activity context, ArrayList<ListItem> itemsArrayList) {
            super(context, R.layout.message_row, itemsArrayList);
            this.context = context;
            this.listItems = itemsArrayList;
        }

        private class ViewHolder{
            public TextView tSentBy, tDate, tText;
            public ImageView iImage;
            public ProgressBar pRowLoading;
        }

        /**
         * Every call inflates a new row and ignores the recycled view, because each row type uses
         * a different layout. Any type not listed in the switch returns the passed view unchanged.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            View rowView = view;

            ListItem listItem = listItems.get(position);
            switch (listItem.type){
                case 1 : // 1 for chat
                    rowView = context.getLayoutInflater().inflate(R.layout.message_row, null);
                    holder = new ViewHolder();
                    holder.tSentBy = (TextView) rowView.findViewById(R.id.tSentBy);
                    holder.tDate = (TextView) rowView.findViewById(R.id.tDate);
                    holder.tText = (TextView) rowView.findViewById(R.id.tText);
                    holder.tSentBy.setText(listItem.sentBy);
                    holder.tDate.setText(listItem.date);
                    holder.tText.setText(listItem.text);
                    rowView.setTag(listItem);
                    break;
                case 4: //Unread messages marker
                case 5: //Unread messages marker
                    rowView = context.getLayoutInflater().inflate(R.layout.message_unread_row, null);
                    holder = new ViewHolder();
                    holder.tText = (TextView) rowView.findViewById(R.id.tText);
                    holder.tText.setText(listItem.text);
                    // Type 4 shows both down arrows and type 5 both up arrows; holder.iImage is
                    // reused for the two lookups.
                    if (listItem.type== 4){
                        holder.iImage = (ImageView) rowView.findViewById(R.id.iArrowDown1);
                    }
                    else {
                        holder.iImage = (ImageView) rowView.findViewById(R.id.iArrowUp1);
                    }
                    holder.iImage.setVisibility(View.VISIBLE);
                    if (listItem.type== 4){
                        holder.iImage = (ImageView) rowView.findViewById(R.id.iArrowDown2);
                    }
                    else {
                        holder.iImage = (ImageView) rowView.findViewById(R.id.iArrowUp2);
                    }
                    holder.iImage.setVisibility(View.VISIBLE);
                    rowView.setBackgroundColor(Color.LTGRAY);
                    break;
                case 2: //Load Messages
                case 3: //No more earlier messages
                    rowView = context.getLayoutInflater().inflate(R.layout.text_row, null);
                    holder = new ViewHolder();
                    holder.tText = (TextView) rowView.findViewById(R.id.tText);
                    holder.pRowLoading = (ProgressBar) rowView.findViewById(R.id.pRowLoading);
                    // The row's spinner is hidden on every marker row.
                    holder.pRowLoading.setVisibility(View.GONE);
                    if (listItem.type==2){
                        holder.tText.setText("Click to load more messages");
                    }
                    else if (listItem.type==3){
                        holder.tText.setText("There are no more earlier messages");
                    }
                    else {
                        holder.tText.setText("");
                    }
                    break;
            }
            return rowView;
        }
    }

    /**
     * Holds one row of the list. The type selects the layout in getView: 1 is a chat message, 2
     * and 3 are the paging markers, and 4 and 5 are unread markers.
     */
    private class ListItem{
        public int type;
        public String sentBy, date, text;

        public ListItem(int type, String sentBy, String date, String text){
            this.type = type;
            this.sentBy = sentBy;
            this.date = date;
            this.text = text;
        }

        /**
         * Used for marker rows only; their text fields stay null because getView sets the marker
         * text itself.
         */
        public ListItem(int type){this.type=type;}
    }
}
