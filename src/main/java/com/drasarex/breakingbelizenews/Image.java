/*
 * Shows one picture full screen, with its URL and headline taken from intent extras. Glide loads
 * the picture into a zoomable PhotoView. The headline reads "Loading..." until the load ends, then
 * shows the real headline or an error text, and failures are logged. Each tap on the picture flips
 * goToFullScreen and applies the matching system UI flags through toggleFullScreen. The screen
 * starts in full-screen mode.
 */
package com.drasarex.breakingbelizenews;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.OnViewTapListener;
import com.github.chrisbanes.photoview.PhotoView;

public class Image extends AppCompatActivity {
    TanaGlobal tanaGlobal;
    PhotoView pPicture;
    TextView tHeadline;
    /**
     * This stays null until the end of onCreate sets it to true; the tap handler negates it, so it
     * must be set before any tap arrives.
     */
    Boolean goToFullScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tanaGlobal = (TanaGlobal) getApplicationContext();
        tanaGlobal.checkInitVars();

        setContentView(R.layout.activity_image);

        final String pictureUrl = getIntent().getStringExtra("pictureurl");
        final String headline = getIntent().getStringExtra("headline");

        tHeadline = (TextView) findViewById(R.id.tHeadline);
        pPicture = (PhotoView) findViewById(R.id.pPicture);
        pPicture.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                goToFullScreen = !goToFullScreen;
                toggleFullScreen();
            }
        });


        tHeadline.setText("Loading...");
        Glide.with(getApplicationContext())
                .load(pictureUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        tHeadline.setText("Error loading image");
                        // Sends the failing URL and Glide's message through the app's log call.
                        tanaGlobal.sendLogMessage(44, "error loading image in image. " + pictureUrl + " " + e.getMessage());
                        // Returning false lets Glide go on with its default handling of the target
                        // rather than treating the event as consumed.
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Only a finished load replaces the "Loading..." text with the headline.
                        tHeadline.setText(headline);
                        return false;
                    }
                })
                .into(pPicture);

        //Start in full screen mode
        goToFullScreen = true;
        toggleFullScreen();
    }

    //Switches full screen mode on or off; used at start and when the picture is tapped
    private void toggleFullScreen(){
        View decorView = getWindow().getDecorView();
        // True hides both the status bar and the navigation bar; IMMERSIVE keeps them hidden while
        // the picture is touched, until the user swipes from an edge.
        if (goToFullScreen){
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide the nav bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
        else {
            // This keeps only the layout flags, so both bars come back while the content stays
            // laid out behind them and does not jump.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }
}
