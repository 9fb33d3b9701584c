/*
 * Lets the user write free text and submit it to the server as a message, reporting progress and
 * the result in a TanaDialog. The send menu action hides the keyboard and rejects blank text.
 * submitMessage then sends the request on a background thread and posts loadSubmitResult to the UI
 * thread. The dialog's resulting mode decides what its first button does: close the screen after
 * success, or resubmit after a failure.
 */
package com.drasarex.breakingbelizenews;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class Compose extends AppCompatActivity {

    EditText eText;

    Boolean httpResult;
    String httpResultDescr;

    TanaDialog tanaDialog = new TanaDialog();
    TanaGlobal tanaGlobal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Initialize global
        tanaGlobal = (TanaGlobal) getApplicationContext();
        tanaGlobal.checkInitVars();

        setContentView(R.layout.activity_compose);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Init vars
        eText = (EditText)findViewById(R.id.eText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_compose, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_send:
                sendMessage();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendMessage() {

        tanaGlobal.hideKeyboard(getCurrentFocus(), this);

        // On a validation failure the error dialog is already showing, so nothing is submitted.
        if (validateBasicInput()) submitMessage(true);
    }

    private void submitMessage(Boolean firstShow) {

        // On a resubmit the dialog that is already open is reused, and only its text switches back
        // to sending.
        if (firstShow) tanaDialog.initFirst(this, getLayoutInflater(), false);
        tanaDialog.initSecond("Sending...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The outcome fields are reset before every attempt. The text is sent untrimmed;
                // trimming is used only in validateBasicInput, to test for blankness.
                httpResult = false;
                httpResultDescr = "";

                //Prepare params
                Uri.Builder params = new Uri.Builder()
                        .appendQueryParameter("text", eText.getText().toString());

                //Send HTTP request
                TanaHTTPRequest httpRequest = tanaGlobal.sendHTTPRequest("submit-message", params, "send this message");
                // Status 1 means success and shows the server's "successmessage"; any other status
                // keeps the request's error message for the dialog.
                if (httpRequest.status == 1) {
                    httpResult = true;
                    httpResultDescr = httpRequest.parseJsonString("successmessage");
                }
                else httpResultDescr = httpRequest.errormessage;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadSubmitResult();
                    }
                });
            }
        }).start();
    }

    public void onDialogButtonPressed(View v) {

        boolean closeDialog = true;

        // The first button finishes the screen in mode 2 (success). In mode 3 (failure) it
        // resubmits and leaves the dialog open to show progress.
        if (tanaDialog.mode == 2) {
            if (v.getId() == R.id.bDialogButton1)
                finish();
        } else if (tanaDialog.mode == 3) {
            //Resubmit
            if (v.getId() == R.id.bDialogButton1) {
                submitMessage(false);
                closeDialog = false;
            }
        }

        if (closeDialog) tanaDialog.dismiss();
    }

    private void loadSubmitResult() {

        if (httpResult) {
            tanaDialog.setControls(2, httpResultDescr, TanaDialog.MODECOLOR_GREEN, "Ok", "");
        }
        else {
            tanaDialog.setControls(3, httpResultDescr, TanaDialog.MODECOLOR_RED, "Retry", "Cancel");
        }
    }

    private Boolean validateBasicInput() {

        String errorMessage = "";

        // Text made only of whitespace counts as empty.
        if (eText.getText().toString().trim().length() == 0) errorMessage = "No message was entered.";

        if (errorMessage.length() > 0) {
            tanaDialog.initFirst(this, getLayoutInflater(), true);
            tanaDialog.setControls(1, errorMessage, TanaDialog.MODECOLOR_RED, "Ok", "");
            return false;
        }
        else return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the dialog from outliving the activity.
        tanaDialog.dismiss();
    }

}
