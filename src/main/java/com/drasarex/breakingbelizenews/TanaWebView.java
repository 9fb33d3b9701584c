/*
 * Shows a web page in a WebView. When the intent has a positive story id, it shows that story's
 * comments page, fetched by POSTing the user and story ids to the server. Otherwise it loads the
 * URL passed in the intent. onCreate reads the intent extras, shows a loading dialog, calls
 * loadUrl, and starts a one-shot timer. After ten seconds the timer replaces the dialog with a
 * connection warning, unless the page has fully loaded. UriChromeClient builds a popup WebView
 * inside mContainer when the page opens a new window. UriWebViewClient, shared by the main view
 * and the popup, dismisses the dialog on each page finish and removes the popup when it reaches
 * the close-popup URL. Below Lollipop only an unsupported-version dialog is shown.
 */
package com.drasarex.breakingbelizenews;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Timer;
import java.util.TimerTask;

public class TanaWebView extends AppCompatActivity {

    WebView myWebView;
    int storyid;
    String url;

    TanaDialog tanaDialog = new TanaDialog();

    WebView mWebviewPop;
    RelativeLayout mContainer;

    TanaGlobal tanaGlobal;
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //set vars for global functions
        super.onCreate(savedInstanceState);
        // The application context is cast to TanaGlobal, so the app's Application class must be
        // TanaGlobal. checkInitVars runs before loadUrl reads userId and serverIp.
        tanaGlobal = ((TanaGlobal)getApplicationContext());
        tanaGlobal.checkInitVars();

        //set layout and vars
        setContentView(R.layout.activity_tana_web_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        myWebView = findViewById(R.id.vComments);
        mContainer = findViewById(R.id.relativeLayout);

        // storyid defaults to 0 when the extra is absent. Any value above 0 selects comments mode;
        // otherwise url is loaded as given.
        storyid = getIntent().getIntExtra("storyid", 0);
        url = getIntent().getStringExtra("url");

        if (storyid > 0) {
            setTitle("Comments");
        } else {
            setTitle("Website");
        }

        // Only Lollipop and above load a page and start the timer. Older versions leave timer
        // null, which is why onDestroy checks it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //place loading image
            tanaDialog.initFirst(TanaWebView.this, getLayoutInflater(), true);
            tanaDialog.initSecond("Loading...");
            loadUrl();

            //set timer for 10 seconds that checks if page is loaded.
            MyTimerTask myTimerTask = new MyTimerTask();
            timer = new Timer();
            int timeToRunSeconds = 10;
            // 10 seconds times 1000 gives a delay of 10000 ms, and the task runs once.
            timer.schedule(myTimerTask, timeToRunSeconds * 1000);

            tanaGlobal.sendLogMessage(30, "watching via webview. title is " + getTitle().toString());
        } else {
            tanaDialog.initFirst(TanaWebView.this, getLayoutInflater(), true);
            tanaDialog.setControls(2, "This feature is not supported on your version of Android. It is supported on Android Lollipop and above.", TanaDialog.MODECOLOR_RED, "Ok", "");
            tanaGlobal.sendLogMessage(31, "cannot watch via webview. title is " + getTitle().toString());
        }
    }

    /**
     * Runs on the Timer's background thread, so the dialog and WebView calls are posted to the UI
     * thread.
     */
    class MyTimerTask extends TimerTask {
        public void run() {
            TanaWebView.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Progress below 100 after the delay is treated as a failed load. A page that
                    // finished earlier has already dismissed the dialog, and dismiss is called
                    // again here.
                    if (myWebView.getProgress() < 100) {
                        tanaDialog.setControls(1, "Please check the internet connection", TanaDialog.MODECOLOR_RED, "Ok", "");
                    } else {
                        tanaDialog.dismiss();
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history. Only when there is nothing to go back to does
        // the activity's default handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
            myWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class UriWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // Returning false lets the WebView load the link itself, and only a host exactly equal
            // to m.facebook.com gets false. Any other host, or a URL with no host, returns true,
            // so this view does not load it.
            return !"m.facebook.com".equals(uri.getHost());
        }

        @Override
        public void onPageFinished(WebView view, String currentUrl) {
            super.onPageFinished(view, currentUrl);
            tanaDialog.dismiss();

            // The main view and the popup share this client, so whichever one loads the
            // close-popup URL triggers the cleanup.
            if (currentUrl.contains("/plugins/close_popup.php?reload")) {
                // popup closed itself: drop it and reload the main page
                final Handler handler = new Handler();
                // The popup removal and reload run 600 ms later, through a Handler bound to the
                // calling thread's looper.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mContainer.removeView(mWebviewPop);
                        loadUrl();
                    }
                }, 600);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            String errorMessage = "There was an error loading the page. " + error.toString() + ". Please try again later.";
            tanaDialog.setControls(1, errorMessage, TanaDialog.MODECOLOR_RED, "Ok", "");
        }
    }

    class UriChromeClient extends WebChromeClient {
        @Override
        public void onCloseWindow(WebView window) {
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            mWebviewPop = new WebView(TanaWebView.this);
            mWebviewPop.setVerticalScrollBarEnabled(false);
            mWebviewPop.setHorizontalScrollBarEnabled(false);
            mWebviewPop.setWebViewClient(new UriWebViewClient());
            mWebviewPop.setWebChromeClient(this);
            mWebviewPop.getSettings().setJavaScriptEnabled(true);
            mWebviewPop.getSettings().setDomStorageEnabled(true);
            mWebviewPop.getSettings().setSupportZoom(false);
            mWebviewPop.getSettings().setBuiltInZoomControls(false);
            mWebviewPop.getSettings().setSupportMultipleWindows(true);
            mWebviewPop.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mContainer.addView(mWebviewPop);
            ((WebView.WebViewTransport)resultMsg.obj).setWebView(mWebviewPop);
            resultMsg.sendToTarget();
            return true;
        }
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void loadUrl() {
        myWebView.setWebViewClient(new UriWebViewClient());
        myWebView.setWebChromeClient(new UriChromeClient());
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setAppCacheEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        myWebView.getSettings().setSupportMultipleWindows(true);
        myWebView.getSettings().setSupportZoom(false);
        myWebView.getSettings().setBuiltInZoomControls(false);
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            myWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(myWebView, true);
        }

        if (storyid > 0) {
            // The body is form-encoded. For example, userid 5 and storyid 42 give
            // "checkstring=checkstring&userid=5&storyid=42", posted to serverIp followed by
            // "/load-fb-comments.php".
            String postData = "checkstring=checkstring&userid=" + tanaGlobal.userId + "&storyid=" + storyid;
            myWebView.postUrl(tanaGlobal.serverIp + "/load-fb-comments.php", postData.getBytes());
        } else {
            myWebView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The page check must not run after the screen is gone.
        if (timer != null) timer.cancel();
        // Dismissing here keeps the dialog from outliving the activity.
        tanaDialog.dismiss();
    }

    /**
     * Every dialog button, including the unsupported-version and error messages, dismisses the
     * dialog and closes this screen.
     */
    public void onDialogButtonPressed(View view) {
        tanaDialog.dismiss();
        finish();
    }

}
