/*
 * Lets the user view and change notification switches and a location choice that are stored on a
 * server. onCreate binds the views and calls loadSettings, which requests "load-setting" on a
 * worker thread, parses the location list, and posts loadSettingsResult to the UI thread to fill
 * the switches and spinner or show an error with a retry button. Saving follows the same pattern:
 * saveSetting sends "update-setting" from a worker thread, and loadSaveResult switches the dialog
 * into a success or retry mode that onDialogButtonPressed then acts on. The load and save paths
 * share the httpResult and httpResultDescr fields to pass their outcome from the worker thread to
 * the UI thread.
 */
package com.drasarex.breakingbelizenews;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends AppCompatActivity {

    TanaGlobal tanaGlobal;
    ProgressBar pLoading;
    TextView tMessage;
    Button bRetry, bSave;
    /**
     * Written on the worker thread by both load and save, then read by the matching result method
     * on the UI thread; reset to false at the start of each request.
     */
    Boolean httpResult;
    String httpResultDescr;
    /**
     * Kept after loading because loadSettingsResult and loadLocationSpinner read the switch values
     * and saved location id from this response.
     */
    TanaHTTPRequest httpRequest;
    TanaDialog tanaDialog = new TanaDialog();
    /**
     * Its order is the order of the spinner entries, so a list index equals a spinner position.
     */
    List<LocationItem> listLocation;
    Switch sNotify, sNotifyBoledo, sNotifyLottery, sNotifyPick3, sNotifyFantasy5;
    TextView tLocation;
    Spinner sLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tanaGlobal = (TanaGlobal) getApplicationContext();
        tanaGlobal.checkInitVars();

        setContentView(R.layout.activity_settings);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        pLoading = (ProgressBar) findViewById(R.id.pLoading);
        tMessage = (TextView) findViewById(R.id.tMessage);
        bRetry = (Button) findViewById(R.id.bRetry);

        sNotify = (Switch) findViewById(R.id.sNotify);
        sNotifyBoledo = (Switch) findViewById(R.id.sNotifyBoledo);
        sNotifyLottery = (Switch) findViewById(R.id.sNotifyLottery);
        sNotifyPick3 = (Switch) findViewById(R.id.sNotifyPick3);
        sNotifyFantasy5 = (Switch) findViewById(R.id.sNotifyFantasy5);
        tLocation = (TextView) findViewById(R.id.tLocation);
        sLocation = (Spinner) findViewById(R.id.sLocation);
        bSave = (Button) findViewById(R.id.bSave);

        // Load settings information
        loadSettings();
    }

    private void loadSettings()
    {
        // Also reached from onRetryPressed, so any earlier error message and retry button are
        // hidden before the new attempt.
        bRetry.setVisibility(View.INVISIBLE);
        tMessage.setVisibility(View.INVISIBLE);
        pLoading.setVisibility(View.VISIBLE);

        // A fresh list on each load keeps a retry from appending the locations a second time.
        listLocation = new ArrayList<>();

        Thread loadSettings = new Thread(new Runnable(){
            public void run() {
                httpResult = false;
                httpResultDescr = "";
                httpRequest = tanaGlobal.sendHTTPRequest("load-setting",
                        null,
                        "load your settings");

                if (httpRequest.status == 1)
                {
                    httpResult = true;
                    // If the response has no location array, the load still counts as a success
                    // and the spinner is shown empty.
                    if (httpRequest.validJsonValue("locationarray")) {
                        JSONArray jLocation;
                        try {
                            jLocation = new JSONArray(httpRequest.jsonData.getString("locationarray"));
                            for (int a = 0; a < jLocation.length(); a++) {
                                JSONObject jObj = jLocation.getJSONObject(a);
                                LocationItem locItem = new LocationItem(jObj.optInt("locationid"), jObj.optString("locationname"));
                                listLocation.add(locItem);
                            }
                        } catch (JSONException e) {
                            // httpResult is already true here, so the settings screen is still
                            // shown with any locations parsed before the error, and this text is
                            // not displayed.
                            httpResultDescr = "Our server encountered an error when trying to load your settings. Error code 1. Please try again.";
                        }
                    }
                }
                else
                {
                    httpResultDescr = httpRequest.errormessage;
                }
                // View updates must run on the UI thread, so the result is handed over instead of
                // being applied here.
                runOnUiThread(new Runnable() {
                    @Override public void run() { loadSettingsResult(); }
                });
            }
        });
        loadSettings.start();
    }

    private void loadSettingsResult()
    {
        if (httpResult == true) {
            // A switch is turned on only when the value is exactly "Y"; any other string turns it
            // off.
            if (httpRequest.parseJsonString("notify").equals("Y")) { sNotify.setChecked(true); } else { sNotify.setChecked(false); }
            if (httpRequest.parseJsonString("notifyboledo").equals("Y")) { sNotifyBoledo.setChecked(true); } else { sNotifyBoledo.setChecked(false); }
            if (httpRequest.parseJsonString("notifylottery").equals("Y")) { sNotifyLottery.setChecked(true); } else { sNotifyLottery.setChecked(false); }
            if (httpRequest.parseJsonString("notifypick3").equals("Y")) { sNotifyPick3.setChecked(true); } else { sNotifyPick3.setChecked(false); }
            if (httpRequest.parseJsonString("notifyfantasy5").equals("Y")) { sNotifyFantasy5.setChecked(true); } else { sNotifyFantasy5.setChecked(false); }

            // Filled before the controls are made visible so the spinner never appears without its
            // entries.
            loadLocationSpinner();

            sNotify.setVisibility(View.VISIBLE);
            sNotifyBoledo.setVisibility(View.VISIBLE);
            sNotifyLottery.setVisibility(View.VISIBLE);
            sNotifyPick3.setVisibility(View.VISIBLE);
            sNotifyFantasy5.setVisibility(View.VISIBLE);
            sLocation.setVisibility(View.VISIBLE);
            tLocation.setVisibility(View.VISIBLE);
            bSave.setVisibility(View.VISIBLE);

            pLoading.setVisibility(View.GONE);
            tMessage.setVisibility(View.GONE);
            bRetry.setVisibility(View.GONE);
        } else {
            pLoading.setVisibility(View.GONE);
            tMessage.setText(httpResultDescr);
            // The error color is stored as a string resource and parsed at run time.
            tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
            tMessage.setVisibility(View.VISIBLE);
            bRetry.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The spinner shows names only; the saved id is turned into a name and then into a position.
     * Example: with locations (3,"A") and (7,"B") and a saved id of 7, loadLocationName gives "B"
     * and getPosition gives 1, so "B" is selected.
     */
    public void loadLocationSpinner() {
        List<String> locationNames = new ArrayList<>();
        for (LocationItem loc : listLocation) {
            locationNames.add(loc.locationName);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, locationNames);

        dataAdapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        sLocation.setAdapter(dataAdapter);
        int spinnerPosition = dataAdapter.getPosition(tanaGlobal.loadLocationName(listLocation, httpRequest.parseJsonInt("locationid")));
        sLocation.setSelection(spinnerPosition);
        // Nothing happens on selection; the chosen item is read only when saving.
        sLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View selectedView, int position, long id)
            {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void onRetryPressed(View view) {
        loadSettings();
    }

    public void onSavePressed(View view) {
        saveSetting(true);
    }

    /**
     * When showDialog is false the dialog from the failed attempt is already open and is reused;
     * either way it is set to the "Saving..." state.
     */
    private void saveSetting(Boolean showDialog) {
        // Open Dialog and show progress
        if (showDialog) { tanaDialog.initFirst(this, this.getLayoutInflater(), false); }
        tanaDialog.initSecond("Saving...");

        // Send HTTP Request
        Thread saveSettings = new Thread(new Runnable(){
            public void run() {
                httpResult = false;
                httpResultDescr = "";

                // Add request parameters
                Uri.Builder builder = new Uri.Builder();
                // Each flag is always sent, as "Y" when its switch is on and "N" otherwise,
                // matching the values loadSettingsResult reads.
                if (sNotify.isChecked()) { builder.appendQueryParameter("notify", "Y"); } else { builder.appendQueryParameter("notify", "N"); }
                if (sNotifyBoledo.isChecked()) { builder.appendQueryParameter("notifyboledo", "Y"); } else { builder.appendQueryParameter("notifyboledo", "N"); }
                if (sNotifyLottery.isChecked()) { builder.appendQueryParameter("notifylottery", "Y"); } else { builder.appendQueryParameter("notifylottery", "N"); }
                if (sNotifyPick3.isChecked()) { builder.appendQueryParameter("notifypick3", "Y"); } else { builder.appendQueryParameter("notifypick3", "N"); }
                if (sNotifyFantasy5.isChecked()) { builder.appendQueryParameter("notifyfantasy5", "Y"); } else { builder.appendQueryParameter("notifyfantasy5", "N"); }
                // The id sent is looked up from the selected name, the reverse of the mapping used
                // when loading. With no locations nothing is selected, and the lookup gives 99.
                Object location = sLocation.getSelectedItem();
                builder.appendQueryParameter("locationid", String.valueOf(tanaGlobal.loadLocationId(listLocation, location == null ? null : location.toString())));

                TanaHTTPRequest request = tanaGlobal.sendHTTPRequest("update-setting",
                        builder,
                        "saving your settings");

                // Status 1 is the success case, as in loadSettings; the success text then comes
                // from the server response.
                if (request.status == 1)
                {
                    httpResult = true;
                    httpResultDescr = request.parseJsonString("successmessage");
                }
                else
                    httpResultDescr = request.errormessage;

                runOnUiThread(new Runnable() {
                    @Override public void run() { loadSaveResult(); }
                });
            }
        });
        saveSettings.start();
    }

    /**
     * Mode 2 is set after a successful save, and its first button closes the activity. Mode 3 is
     * set after a failure, and its first button retries without closing the dialog, so the same
     * dialog shows the new progress. Any other button only dismisses the dialog.
     */
    public void onDialogButtonPressed(View view) {
        Boolean dismiss = true;
        if (tanaDialog.mode == 2) { if (view.getId() == R.id.bDialogButton1) { finish(); } }
        else if (tanaDialog.mode == 3)
        {
            if (view.getId() == R.id.bDialogButton1) {
                saveSetting(false);
                dismiss = false;
            }
        }
        if (dismiss) { tanaDialog.dismiss(); }
    }

    private void loadSaveResult()
    {
        if (httpResult == true) {
            // These mode numbers must match the checks in onDialogButtonPressed; mode 2 carries
            // only an "Ok" button.
            tanaDialog.setControls(2, httpResultDescr, TanaDialog.MODECOLOR_GREEN, "Ok", "");
        } else {
            tanaDialog.setControls(3, httpResultDescr, TanaDialog.MODECOLOR_RED, "Retry", "Cancel");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from staying on screen once the activity is gone.
        tanaDialog.dismiss();
    }
}
