/*
 * Collects a name, contact details and an optional comment, builds them into a fixed inquiry text
 * and submits it to the server, showing progress and the outcome in a TanaDialog. The send menu
 * action hides the keyboard and runs validateBasicInput. Only after that passes does it call
 * submitMessage, which sends the request on a background thread and posts loadSubmitResult to the
 * UI thread. loadSubmitResult sets the dialog to mode 2 on success or mode 3 on failure, and
 * onDialogButtonPressed reads that mode to either close the screen or resubmit. httpResult and
 * httpResultDescr carry the outcome from the worker thread to the UI thread.
 */
package com.drasarex.breakingbelizenews;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class AdvertiseContact extends AppCompatActivity {

    EditText eName;
    EditText eContact;
    EditText eComment;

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

        setContentView(R.layout.activity_advertise_contact);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Init vars
        eName = (EditText)findViewById(R.id.eName);
        eContact = (EditText)findViewById(R.id.eContact);
        eComment = (EditText)findViewById(R.id.eComment);

        //Hide keyboard on tap
        RelativeLayout layout = findViewById(R.id.relativeLayout);
        // Tapping empty layout space hides the keyboard; returning true consumes the touch.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                tanaGlobal.hideKeyboard(getCurrentFocus(), getApplicationContext());
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_advertise_contact, menu);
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
        // Every item, including the up arrow enabled in onCreate, is also passed on to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    private void sendMessage() {

        tanaGlobal.hideKeyboard(getCurrentFocus(), this);

        // When validation fails, validateBasicInput has already shown its own error dialog, so
        // nothing is sent.
        if (validateBasicInput()) submitMessage(true);
    }

    private void submitMessage(Boolean firstShow) {

        // firstShow is false on a resubmit, so the dialog that is already open is reused and only
        // switched back to the sending state.
        if (firstShow) tanaDialog.initFirst(this, getLayoutInflater(), false);
        tanaDialog.initSecond("Sending...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                httpResult = false;
                httpResultDescr = "";

                //Prepare message/email message
                String message = "Auto message: I am interested in advertising with you. ";
                if (eName.getText().toString().trim().length() > 0)
                    message = message.concat("My name is " + eName.getText().toString().trim() + ". ");
                if (eContact.getText().toString().trim().length() > 0)
                    message = message.concat("My contact information is " + eContact.getText().toString().trim() + ". ");
                if (eComment.getText().toString().trim().length() > 0)
                    message = message.concat("My comment is " + eComment.getText().toString().trim() + ". ");

                //Prepare params
                Uri.Builder params = new Uri.Builder()
                        .appendQueryParameter("text", message);

                //Send HTTP request
                TanaHTTPRequest httpRequest = tanaGlobal.sendHTTPRequest("submit-message", params, "submit this form");
                // Status 1 means success, and the server's "successmessage" becomes the dialog
                // text; any other status shows the request's error message.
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

        // Modes 2 and 3 match what loadSubmitResult passes to setControls. After success the first
        // button finishes the screen; after a failure it resubmits and keeps the dialog open so it
        // can show progress again. Any other button or mode just dismisses the dialog.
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

    /**
     * Name and contact are required. Both error texts are joined so that one dialog lists every
     * problem; with both fields blank it reads "No name was entered. No contact information was
     * entered. ".
     */
    private Boolean validateBasicInput() {

        String errorMessage = "";

        if (eName.getText().toString().trim().length() == 0) errorMessage = errorMessage.concat("No name was entered. ");
        if (eContact.getText().toString().trim().length() == 0) errorMessage = errorMessage.concat("No contact information was entered. ");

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

        // Dismissing here keeps the dialog from being left attached to a destroyed activity.
        tanaDialog.dismiss();
    }

}
