/*
 * Shows the latest drawing result for one number game, chosen by the "gametype" intent extra,
 * fetched from the server on a worker thread and applied on the UI thread. onCreate wires the
 * views and an AdMob listener, then loadNumberGameType starts the request.
 * loadNumberGameTypeResult fills in the result text and picks an AdMob banner, a custom image ad
 * or no ad. showResult reveals the finished screen only once resultAvailable is set, and is
 * reached from the ad listener, a five-second timeout or directly. The kept httpRequest response
 * also feeds sharing, the ad click link and the footer, while the notification opt-in runs its own
 * request through a TanaDialog.
 */
package com.drasarex.breakingbelizenews;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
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
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class NumberGame extends AppCompatActivity {

    /**
     * Application object cast in onCreate; it supplies the HTTP helper, the init check and log
     * sending used below.
     */
    TanaGlobal tanaGlobal;
    /**
     * Response of the last game load, read later by showResult, the ad click and the share menu;
     * it stays null until the first load finishes.
     */
    TanaHTTPRequest httpRequest;
    TanaDialog tanaDialog = new TanaDialog();
    Integer inProcessGameType;
    ProgressBar pLoading;
    TextView tMessage;
    Button bRetry;
    /**
     * Written on a worker thread and read only in the runOnUiThread callback that follows, for
     * both the game load and the notification request.
     */
    Boolean httpResult;
    String httpResultDescr;
    /**
     * Created on the UI thread, so the delayed runnableCode also runs there.
     */
    Handler handler = new Handler();
    TextView tLastResult, tAdText, tAdvertiseWithUs, tReceiveNotifications, tFooter;
    ImageView iAd;
    AdView adMobView;
    /**
     * Stays false until a successful load has filled the screen, so ad callbacks that arrive
     * earlier do not reveal an empty result.
     */
    Boolean resultAvailable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast succeeds only when TanaGlobal is the application class declared in the
        // manifest.
        tanaGlobal = (TanaGlobal) getApplicationContext();
        tanaGlobal.checkInitVars();

        setContentView(R.layout.activity_number_game);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pLoading = findViewById(R.id.pLoading);
        tMessage = findViewById(R.id.tMessage);
        bRetry = findViewById(R.id.bRetry);
        tLastResult = findViewById(R.id.tLastResult);
        tAdText = findViewById(R.id.tAdText);
        iAd = findViewById(R.id.iAd);
        tAdvertiseWithUs = findViewById(R.id.tAdvertiseWithUs);
        tReceiveNotifications = findViewById(R.id.tReceiveNotifications);
        adMobView = findViewById(R.id.adMobView);
        tFooter = findViewById(R.id.tFooter);

        // Lets links inside the HTML result text respond to taps.
        tLastResult.setMovementMethod(LinkMovementMethod.getInstance());

        // A missing extra gives 0, which matches no case below, so the title stays as it was.
        inProcessGameType = getIntent().getIntExtra("gametype",0);

        switch (inProcessGameType) {
            case 1:
                setTitle("Boledo");
                break;
            case 2:
                setTitle("Lottery");
                break;
            case 3:
                setTitle("Pick 3");
                break;
            case 4:
                setTitle("Fantasy 5");
                break;

        }

        // Both outcomes call showResult, so the screen appears as soon as the banner settles
        // instead of waiting for the five-second timeout.
        adMobView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                showResult();
            }



            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Code to be executed when an ad request fails.
                showResult();
                // Failures are also logged with the ad error code and message.
                tanaGlobal.sendLogMessage(12, "on ad failed to load called for number game with error code " + adError.getCode() + " " + adError.getMessage());
            }
        });

        loadNumberGameType();

    }

    private void loadNumberGameType() {

        // Hides the error text and Retry while the spinner shows; INVISIBLE keeps their layout
        // space so nothing shifts.
        bRetry.setVisibility(View.INVISIBLE);
        tMessage.setVisibility(View.INVISIBLE);
        pLoading.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            public void run() {

                httpResult = false;
                httpResultDescr = "";

                // Only the game type is sent; everything shown afterwards comes from the response
                // fields.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("gametype", String.valueOf(inProcessGameType));

                httpRequest = tanaGlobal.sendHTTPRequest("load-number-games",builder,"load the information");

                // Status 1 counts as success. Any other status is a failure, described by the
                // server's "errormessage" JSON field when it is non-empty, or else by the
                // request's own error message.
                if (httpRequest.status == 1) {

                    httpResult = true;

                } else {

                    if (!httpRequest.parseJsonString("errormessage").isEmpty()) {

                        httpResultDescr = httpRequest.parseJsonString("errormessage");

                    } else {

                        httpResultDescr = httpRequest.errormessage;

                    }

                }

                // Views may only be touched on the UI thread, so the result is handed back there.
                runOnUiThread(new Runnable() {
                    public void run() {

                        loadNumberGameTypeResult();

                    }
                });

            }
        }).start();

    }

    private void loadNumberGameTypeResult() {

        // Clears any posted notification for this game, whose id is 100 plus the game type; for
        // example, Pick 3 (type 3) uses 103.
        Integer notId = 100 + inProcessGameType;
        NotificationManager nNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nNotificationManager.cancel(notId);

        if (httpResult) {

            // Html.fromHtml(String) is deprecated from API 24 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                // The "lastresult" field is treated as HTML; newer systems take the flag form,
                // older ones the single-argument call.
                tLastResult.setText(Html.fromHtml(httpRequest.parseJsonString("lastresult"), Html.FROM_HTML_MODE_LEGACY));
            } else {
                tLastResult.setText(Html.fromHtml(httpRequest.parseJsonString("lastresult")));
            }

            // Ads are chosen in this order: a non-empty "showadmob" loads an AdMob banner;
            // otherwise a non-empty "adurl" loads an image ad with text and size from the
            // response; otherwise every ad view is hidden.
            if (!httpRequest.parseJsonString("showadmob").isEmpty()) {

                iAd.setVisibility(View.GONE);
                tAdText.setVisibility(View.GONE);
                adMobView.setVisibility(View.VISIBLE);

                AdRequest adRequest = new AdRequest.Builder().build();
                adMobView.loadAd(adRequest);

                // Moves the "advertise with us" text to 10 pixels below the banner, full width.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.BELOW, R.id.adMobView);
                layoutParams.topMargin = 10;
                tAdvertiseWithUs.setLayoutParams(layoutParams);

            } else if (!httpRequest.parseJsonString("adurl").isEmpty()) {

                adMobView.setVisibility(View.GONE);
                tAdText.setVisibility(View.VISIBLE);
                tAdText.setText(httpRequest.parseJsonString("adtext"));

                // Height and width are taken as raw pixel values from the response and applied
                // before the image loads.
                iAd.getLayoutParams().height = httpRequest.parseJsonInt("adheight");
                iAd.getLayoutParams().width = httpRequest.parseJsonInt("adwidth");
                iAd.requestLayout();

                RequestBuilder builder = Glide.with(getApplicationContext()).load(httpRequest.parseJsonString("adurl"))
                        .error(R.drawable.ic_image_error);

                // Both callbacks return false, so Glide still puts the image, or on failure the
                // error drawable, into iAd.
                builder.listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        iAd.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        iAd.requestLayout();
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                }).into(iAd);

                iAd.setVisibility(View.VISIBLE);

            } else {

                iAd.setVisibility(View.GONE);
                tAdText.setVisibility(View.GONE);
                adMobView.setVisibility(View.GONE);

            }

            // Must be set before showResult can run; otherwise showResult returns without showing
            // anything.
            resultAvailable = true;

            // While the banner is still loading, the result is held back for up to five seconds;
            // whichever comes first, the ad listener or runnableCode, then calls showResult.
            if (adMobView.getVisibility() == View.VISIBLE && adMobView.isLoading()) {

                handler.postDelayed(runnableCode, 5000);

            } else {

                showResult();

            }


        } else {

            // On failure the spinner gives way to the error text in the error colour and a Retry
            // button that repeats the whole load.
            pLoading.setVisibility(View.GONE);
            tMessage.setText(httpResultDescr);
            tMessage.setTextColor(Color.parseColor(getString(R.string.colorError)));
            tMessage.setVisibility(View.VISIBLE);

            bRetry.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Opens the response's "adclicklink" in a viewer when it is present, otherwise the advertising
     * contact screen.
     */
    public void OnAdPressed(View view) {

        Intent intent;

        if (!httpRequest.parseJsonString("adclicklink").isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(httpRequest.parseJsonString("adclicklink")));
        } else {
            intent = new Intent(this, AdvertiseContact.class);
        }

        startActivity(intent);

    }

    public void OnAdvertiseWithUsPressed(View view) {

        Intent intent = new Intent(this, AdvertiseContact.class);

        startActivity(intent);

    }

    public void onRetryPressed(View view) {

        loadNumberGameType();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_number_game, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Share sends the server's "sharetext" as plain text through the system chooser.
        if (id == R.id.action_share) {

            // Sharing needs a non-empty "sharetext" from the loaded response; otherwise, as before
            // the first response arrives, only a toast is shown.
            if (httpRequest != null && !httpRequest.parseJsonString("sharetext").isEmpty()) {

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, httpRequest.parseJsonString("sharetext"));
                startActivity(Intent.createChooser(sharingIntent, "Share via"));

            } else {

                Toast.makeText(getApplicationContext(), "The share feature is not working right now. Please try again later." , Toast.LENGTH_SHORT).show();

            }

        } else if (id == R.id.action_history) {

            Intent intent = new Intent(this, NumberGameHistory.class);
            // Passes the same game type on, so the history screen loads this game's past results.
            intent.putExtra("gametype", inProcessGameType);
            startActivity(intent);

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fallback posted by loadNumberGameTypeResult for when the banner is slow to settle.
     */
    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            showResult();
        }
    };

    // Local Methods
    private void showResult() {

        if (resultAvailable) {

            // An empty "notify" hides the opt-in row; any text shows it.
            if (httpRequest.parseJsonString("notify").isEmpty()) {

                tReceiveNotifications.setVisibility(View.GONE);

            } else {

                tReceiveNotifications.setVisibility(View.VISIBLE);

            }

            pLoading.setVisibility(View.GONE);
            tMessage.setVisibility(View.GONE);
            bRetry.setVisibility(View.GONE);
            tLastResult.setVisibility(View.VISIBLE);

            // Cancels the pending timeout so that it does not run showResult a second time.
            handler.removeCallbacks(runnableCode);

            tAdvertiseWithUs.setVisibility(View.VISIBLE);

            // The footer appears only when the response carries non-empty "footer" text.
            if (httpRequest.parseJsonString("footer").isEmpty()) {

                tFooter.setVisibility(View.GONE);

            } else {

                tFooter.setText(httpRequest.parseJsonString("footer"));
                tFooter.setVisibility(View.VISIBLE);

            }

        }

    }

    public void OnReceiveNotificationPressed(View view) {

        updateReceiveNotifications(true);

    }

    /**
     * doInitialize builds the dialog first; the retry from the dialog passes false so the dialog
     * already open is reused.
     */
    private void updateReceiveNotifications(boolean doInitialize) {

        if (doInitialize) {

            tanaDialog.initFirst(this, getLayoutInflater(), false);

        }

        tanaDialog.initSecond("Loading...");

        new Thread(new Runnable() {
            public void run() {

                httpResult = false;
                httpResultDescr = "";

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("gametype", inProcessGameType.toString());

                // This local variable shadows the field, so the reply never replaces the game
                // response used by share, the ads and showResult.
                TanaHTTPRequest httpRequest = tanaGlobal.sendHTTPRequest("update-receive-notifications",builder,"updating this setting");

                // Only status 1 counts as success; a failure shows the request's own error
                // message.
                if (httpRequest.status == 1) {

                    httpResult = true;

                } else {

                    httpResultDescr = httpRequest.errormessage;

                }

                runOnUiThread(new Runnable() {
                    public void run() {

                        loadReceiveNotificationPressResult();

                    }
                });

            }
        }).start();

    }

    private void loadReceiveNotificationPressResult() {

        if (httpResult) {

            // Mode 2 is the success dialog labelled Ok; the row text also changes so the new
            // setting is visible on screen.
            tanaDialog.setControls(2, "You will receive a notification of the next drawing. You can change this any time via the Settings section of this app.", TanaDialog.MODECOLOR_GREEN, "Ok", "");
            tReceiveNotifications.setText("You will receive a notification of the next drawing");

        } else {

            // Mode 3 marks the failure dialog, which onDialogButtonPressed checks before offering
            // a retry.
            tanaDialog.setControls(3, httpResultDescr, TanaDialog.MODECOLOR_RED, "Retry", "Cancel");

        }

    }

    public void onDialogButtonPressed(View view) {

        Boolean doDismiss = true;

        // Only the first button of the failure dialog retries, and it keeps the dialog open; every
        // other press, including Ok in success mode, dismisses it.
        if (tanaDialog.mode == 3) {

            switch (view.getId()) {

                case R.id.bDialogButton1:
                    updateReceiveNotifications(false);
                    doDismiss = false;
                    break;

            }

        }

        if (doDismiss) {
            tanaDialog.dismiss();
        }

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Closes the dialog so it does not outlive the activity, and releases the banner.
        tanaDialog.dismiss();
        adMobView.destroy();

    }

}
