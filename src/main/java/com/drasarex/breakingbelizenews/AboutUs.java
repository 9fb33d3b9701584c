/*
 * Fetches an informational text from the server and shows it, with a spinner while the request
 * runs and an error message plus a retry button if it fails. onCreate binds the views and calls
 * loadAboutUs. loadAboutUs sends the request on a new background thread and stores the outcome in
 * httpResult, httpResultDescr and httpRequest. It then posts loadAboutUsResult to the UI thread,
 * which reads those same fields to decide which views to show. The retry button runs the whole
 * cycle again.
 */
package com.drasarex.breakingbelizenews;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class AboutUs extends AppCompatActivity {

    ProgressBar pLoading;
    TextView tMessage;
    Button bRetry;
    TextView tText;

    TanaHTTPRequest httpRequest;
    Boolean httpResult;
    String httpResultDescr;

    TanaGlobal tanaGlobal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Initialize global
        tanaGlobal = (TanaGlobal) getApplicationContext();
        tanaGlobal.checkInitVars();

        setContentView(R.layout.activity_about_us);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Init vars
        pLoading = (ProgressBar)findViewById(R.id.pLoading);
        tMessage = (TextView)findViewById(R.id.tMessage);
        bRetry = (Button)findViewById(R.id.bRetry);
        tText = (TextView)findViewById(R.id.tText);

        loadAboutUs();
    }

    private void loadAboutUs() {

        // Put the screen back into the loading state, because on a retry the message and button
        // from the previous failure are still showing.
        bRetry.setVisibility(View.INVISIBLE);
        tMessage.setVisibility(View.INVISIBLE);
        pLoading.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reset on every attempt so that a retry never reads the outcome of the previous
                // one.
                httpResult = false;
                httpResultDescr = "";

                //Init params
                Uri.Builder params = new Uri.Builder();

                //Send HTTP request
                httpRequest = tanaGlobal.sendHTTPRequest("load-about-us", params, "load the screen");

                //Check result
                if (httpRequest.status == 1) httpResult = true;
                else httpResultDescr = httpRequest.errormessage;

                // Only a status of 1 counts as success; any other status keeps the request's error
                // message for display. Views may only be changed on the UI thread, so the result
                // handling is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadAboutUsResult();
                    }
                });
            }
        }).start();
    }

    private void loadAboutUsResult() {

        if (httpResult) {
            pLoading.setVisibility(View.GONE);
            tMessage.setVisibility(View.GONE);
            bRetry.setVisibility(View.GONE);

            // Reads the "text" field of the JSON response; addLinks has to run after setText
            // because it works on the text already set.
            tText.setText(httpRequest.parseJsonString("text"));
            //Automatically link phone numbers, e-mails, websites, and map addresses
            Linkify.addLinks(tText, Linkify.ALL);
            tText.setVisibility(View.VISIBLE);
        }
        else {
            pLoading.setVisibility(View.GONE);

            tMessage.setText(httpResultDescr);
            // The error colour is kept as a colour string resource and parsed at run time.
            tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
            tMessage.setVisibility(View.VISIBLE);

            bRetry.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Retry button handler; it shows the spinner again and starts a fresh background request.
     */
    public void onRetryPressed(View v) {
        loadAboutUs();
    }
}
