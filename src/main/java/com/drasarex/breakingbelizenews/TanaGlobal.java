/*
 * Holds app-wide state that screens share, such as the user id, server base URL, share text and
 * flags. It also wraps every server call in sendHTTPRequest, which POSTs form fields to serverIp +
 * name + ".php" and returns a TanaHTTPRequest. Callers use checkInitVars first. It runs
 * initGlobalVars once, then registers or updates the user on a background thread, blocking only
 * while no user id is known. updateUser may set refreshDeviceToken, which leads to
 * updateOsDeviceToken. A failed token upload schedules an hourly DeviceTokenWorker under the
 * unique work name "1", and a later success cancels it. Failed requests turn into user-facing
 * messages with error codes, and isInternetConnected decides between the offline message and the
 * server messages.
 */
package com.drasarex.breakingbelizenews;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.multidex.MultiDexApplication;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class TanaGlobal extends MultiDexApplication {
    /**
     * 0 means no user id is known; sendHTTPRequest adds userid only when it is above 0, and
     * performThreadProcessInitVar waits for registration while it is 0.
     */
    public Integer userId = 0;
    public Integer markStoryIdAsRead = 0; // story id to mark as read
    public UpdateBookmarkItem markStoryIdAsBookmarked = new UpdateBookmarkItem();

    public String shareText; // text when sharing a story

    /**
     * Base URL ending in "/", to which sendHTTPRequest appends the function name and ".php".
     */
    public String serverIp;
    public String adMobAppId;
    public String appName;
    public String appVersion;

    public boolean doNotLoadMainNews; // do not refresh the news on the next time the main screen loads
    public String userRegistrationError; // used to tell the main screen if there was a server error with the user registration
    /**
     * Set by updateUser for a new user or when the server asks for it; cleared only by a
     * successful token upload.
     */
    public boolean refreshDeviceToken;
    public boolean loaded; // indicator to determine whether the global variables were initialized
    /**
     * Set from the server's "debugmode" value in updateUser, unlike inTestMode, which follows the
     * app's debuggable flag.
     */
    private boolean debugMode;
    public boolean inTestMode;

    @Override
    public void onCreate() {
        super.onCreate();
        appName = "Breaking Belize News";
        // Starting unloaded makes the first checkInitVars call run the initialisation.
        loaded = false;
    }

    public void checkInitVars() {
        if (!loaded) performThreadProcessInitVar();
    }

    private void performThreadProcessInitVar(){
        // Runs on the caller's thread and sets loaded before any network call, so later
        // checkInitVars calls skip initialisation even if registration then fails.
        initGlobalVars();

        // register/update the user in the background; wait for it only if no user id is known yet
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    updateUser();
                    // Read after updateUser, so a user created in this pass gets its token
                    // uploaded at once.
                    if (refreshDeviceToken) updateOsDeviceToken(null);
                }catch(Exception ex){
                    // Any failure here is sent to the server log with code 2.
                    sendLogMessage(2, ex.getMessage());
                }
            }
        });
        t.start();
        // Blocking here means the caller sees the new userId or a userRegistrationError on return;
        // this can take the request timeouts plus a connectivity probe.
        if (userId == 0){
            try{ t.join(); }catch(Exception ex){}
        }
    }

    public void initGlobalVars() {

        // The "appData"/"userid" pair is also read by checkIfUserIdExists and previousUserId.
        SharedPreferences sp = getApplicationContext().getSharedPreferences("appData", Context.MODE_PRIVATE);
        if (sp.contains("userid")) {
            userId = sp.getInt("userid", 0);
            // Tags crash reports with the saved user id.
            FirebaseCrashlytics.getInstance().setUserId(userId.toString());
        }

        // Debuggable builds use the dev server and test ad id and set inTestMode, which also turns
        // on logAndroid output.
        if (inDebugMode()){
            serverIp = "https://dev-server.example/";
            inTestMode = true;
            adMobAppId = "ADMOB_TEST_APP_ID";
        }else{
            serverIp = "https://app-server.example/";
            inTestMode = false;
            adMobAppId = "ADMOB_APP_ID";
        }
        // The serverIp setting (a Java system property) points the app at another server.
        serverIp = System.getProperty("serverIp", serverIp);

        try{
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = packageInfo.versionName;
        }catch(Exception ex){
            // "0" is sent as appversion when package info cannot be read.
            appVersion = "0";
        }

        // The completion listener is empty, so nothing waits for ads to finish initialising.
        MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        loaded = true;
        // Cleared on every initialisation, so the next main-screen load refreshes the news.
        doNotLoadMainNews = false;
    }

    // returns the id of the location with the given name, or 99 if none matches
    public int loadLocationId(List<LocationItem> list, String t) {
        // The first match wins; the == test lets a null locationName match a null t, and equals
        // handles equal text in different String objects.
        for (LocationItem l : list){
            if (l.locationName == t || (l.locationName != null && l.locationName.equals(t))) return l.locationId;
        }
        return 99;
    }

    public String loadLocationName(List<LocationItem> list, int id) {
        for (LocationItem l : list){
            // The first item with a matching id wins; no match gives "".
            if (l.locationId == id) return l.locationName;
        }
        return "";
    }

    /* set the text color according to the category id
     **/
    public void colorCategoryText(TextView tv, int id){
        // Ids 1 to 6 each get their own colour; any other id, including 0 or a negative one, gets
        // the "Other" colour.
        switch (id){
            case 1: tv.setTextColor(getResources().getColor(R.color.colorCategoryEconomy)); break;
            case 2: tv.setTextColor(getResources().getColor(R.color.colorCategoryEducation)); break;
            case 3: tv.setTextColor(getResources().getColor(R.color.colorCategoryEntertainment)); break;
            case 4: tv.setTextColor(getResources().getColor(R.color.colorCategoryPolitics)); break;
            case 5: tv.setTextColor(getResources().getColor(R.color.colorCategorySports)); break;
            case 6: tv.setTextColor(getResources().getColor(R.color.colorCategoryCrime)); break;
            default: tv.setTextColor(getResources().getColor(R.color.colorCategoryOther));
        }

    }

    private void updateUser(){
        // Cleared first, so an empty string after the call means no error.
        userRegistrationError = "";

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Every update-user call reports the OS (os=1), SDK level, app version and screen metrics.
        Uri.Builder httpData = new Uri.Builder().appendQueryParameter("os", "1")
                .appendQueryParameter("osversion", String.valueOf(Build.VERSION.SDK_INT))
                .appendQueryParameter("appversion", appVersion)
                .appendQueryParameter("screendensity", String.valueOf(displayMetrics.density))
                .appendQueryParameter("screendpi", String.valueOf(displayMetrics.densityDpi))
                .appendQueryParameter("screenheight", String.valueOf(displayMetrics.heightPixels))
                .appendQueryParameter("screenwidth", String.valueOf(displayMetrics.widthPixels));

        // updatemode 1 is sent when no user id is loaded and 2 otherwise; previoususerid comes
        // from the same saved "userid" key.
        if (userId == 0){
            httpData.appendQueryParameter("updatemode", "1");
            //send the previously stored user id if there is one
            if (checkIfUserIdExists()) {
                httpData.appendQueryParameter("useridexists", "1")
                        .appendQueryParameter("previoususerid", String.valueOf(previousUserId())); }
        }else httpData.appendQueryParameter("updatemode", "2");

        // "load the application" fills the blank in sendHTTPRequest's error text, for example "We
        // encountered an error while trying to load the application. Error code 3. Please try
        // again."
        TanaHTTPRequest response = sendHTTPRequest("update-user", httpData, "load the application");
        if (response.status == 1){
            if (userId == 0) {
                int newUserId = response.parseJsonInt("userid");
                // parseJsonInt returns 0 when "userid" is missing or not a number, which lands in
                // the error branch below.
                if (newUserId > 0){
                    userId = newUserId;
                    SharedPreferences sp = getApplicationContext().getSharedPreferences("appData", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putInt("userid", userId);
                    // commit writes synchronously and returns false on failure; the id is still
                    // used in memory for this run.
                    if (!edit.commit()) userRegistrationError = "Our server encountered an error when trying to load the application. Error code 1. Please try again.";
                    refreshDeviceToken = true;
                    FirebaseCrashlytics.getInstance().setUserId(userId.toString());
                }else userRegistrationError = "Our server encountered an error when trying to load the application. Error code 1. Please try again.";
            }
            else{
                // For an existing user a value of 1 requests a token upload; any other value,
                // including a missing key, cancels pending token retry work.
                if (response.parseJsonInt("refreshdevicetoken") == 1) refreshDeviceToken = true;
                else WorkManager.getInstance(getApplicationContext()).cancelUniqueWork("1");
            }

            // Becomes "" when the response has no sharetext.
            shareText = response.parseJsonString("sharetext");

            if (response.parseJsonInt("debugmode") == 1) debugMode = true;
            else debugMode = false;
        }
        else userRegistrationError = response.errormessage;
    }

    public TanaHTTPRequest sendHTTPRequest(String functionName, Uri.Builder httpData, String errorMessageIfFailedText){
        // Status 0, an empty JSON object and "" are what the caller gets back if the request fails
        // before a response is parsed.
        JSONObject jsonData = new JSONObject();
        int status = 0;
        String errorMessage = "";

        try{
            // A null builder is allowed and replaced with an empty one, so a request can carry
            // only the fields added below.
            if (httpData == null) httpData = new Uri.Builder();
            URL url = new URL(serverIp + functionName + ".php");

            HttpsURLConnection conn = (HttpsURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
            // Below Lollipop the connection uses the app's own TanaSSLSocketFactory.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                conn.setSSLSocketFactory(new TanaSSLSocketFactory());

            // 10 s to connect plus 10 s per read, so one call can block for about 20 s before the
            // connectivity probe adds more.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            // These fields are appended to the caller's builder. For update-user with userId 5 the
            // body ends "...&checkstring=checkstring&userid=5".
            httpData.appendQueryParameter("checkstring", "checkstring");
            if (userId > 0) httpData.appendQueryParameter("userid", String.valueOf(userId));

            writer.write(httpData.build().getEncodedQuery());
            writer.flush();
            writer.close();
            os.close();

            conn.connect();

            // Only a 200 response body is parsed; its lines are joined without newlines before
            // JSON parsing.
            if (conn.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String jsonString = "";
                while ((jsonString = reader.readLine()) != null) builder.append(jsonString);
                reader.close();

                jsonData = new JSONObject(builder.toString());
                // A body that is not JSON or has no "status" throws here, so it goes to the catch
                // block and gets error code 4 or 1.
                status = jsonData.getInt("status");
                // A status other than 1 gives error code 2; "load the news" and "load the search
                // results" messages leave off "Please try again."
                if (status != 1){
                    errorMessage = "We encountered an error while trying to " + errorMessageIfFailedText + ". Error code 2. Please try again.";
                    if (errorMessageIfFailedText == "load the news" || errorMessageIfFailedText == "load the search results")
                        errorMessage = "We encountered an error while trying to " + errorMessageIfFailedText + ". Error code 2.";
                }
            }else{
                // Any HTTP code other than 200 gives error code 3, with the same shorter wording
                // for news and search.
                errorMessage = "We encountered an error while trying to " + errorMessageIfFailedText + ". Error code 3. Please try again.";
                if (errorMessageIfFailedText == "load the news" || errorMessageIfFailedText == "load the search results")
                    errorMessage = "We encountered an error while trying to " + errorMessageIfFailedText + ". Error code 3.";
            }
        }catch (Exception ex){
            // Every exception, from the network or from parsing, runs a blocking connectivity
            // probe: if reachable the message uses error code 4, otherwise the offline message
            // with error code 1.
            if (isInternetConnected()){
                errorMessage = "We encountered an error while trying to " + errorMessageIfFailedText + ". Error code 4. Please try again.";
                if (errorMessageIfFailedText == "load the news" || errorMessageIfFailedText == "load the search results")
                    errorMessage = "We encountered an error while trying to " + errorMessageIfFailedText + ". Error code 4.";
            }
            else {
                String internetErrorMessage = " Error code 1. Please connect to the internet and try again.";
                if (errorMessageIfFailedText == "load the news" || errorMessageIfFailedText == "load the search results") internetErrorMessage = " Error code 1. Please connect to the internet.";
                errorMessage = "An internet connection is needed. " + internetErrorMessage;
            }
        }
        // When the body parsed but status was not 1, jsonData still holds the server's reply.
        return new TanaHTTPRequest(status, errorMessage, jsonData);
    }

    /**
     * Kept between calls, so a failed token fetch sends the last token seen, or "" if none has
     * been fetched yet.
     */
    private String tokenInFunction = "";
    private String tokenErrorInFunction = "";
    public void updateOsDeviceToken(String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only this upload's error is reported.
                tokenErrorInFunction = "";
                if (token != null && !token.isEmpty()) tokenInFunction = token;
                else {
                    try {
                        // The token is fetched asynchronously, so this thread waits for it before
                        // the upload below.
                        tokenInFunction = Tasks.await(FirebaseMessaging.getInstance().getToken());
                    } catch (ExecutionException e) {
                        // For a failed token task the underlying cause is reported rather than the
                        // wrapper exception.
                        tokenErrorInFunction = e.getCause().toString();
                    } catch (Exception e) {
                        tokenErrorInFunction = e.getMessage();
                    }
                }

                // The token value is always sent; the fetch error goes with it only when there is
                // one.
                Uri.Builder params = new Uri.Builder().appendQueryParameter("osdevicetoken", tokenInFunction);
                if (!tokenErrorInFunction.isEmpty())
                    params.appendQueryParameter("osdevicetokenerror", tokenErrorInFunction);

                TanaHTTPRequest checkresponse = sendHTTPRequest("update-os-device-token", params, "");
                if (checkresponse.status == 1) {
                    // Success stops any scheduled token retries and clears the refresh flag.
                    WorkManager.getInstance(getApplicationContext()).cancelUniqueWork("1");
                    refreshDeviceToken = false;
                } else {
                    // On failure an hourly DeviceTokenWorker that needs a network connection is
                    // scheduled; KEEP leaves an existing schedule as it is, so repeated failures
                    // do not restart the hourly timer.
                    Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
                    PeriodicWorkRequest periodicRequest = new PeriodicWorkRequest.Builder(DeviceTokenWorker.class, 1, TimeUnit.HOURS).setConstraints(constraints).build();
                    WorkManager.getInstance(getApplicationContext()).enqueueUniquePeriodicWork("1", ExistingPeriodicWorkPolicy.KEEP, periodicRequest);
                }
            }
        }).start();

    }

    private boolean checkIfUserIdExists(){
        SharedPreferences sp = getApplicationContext().getSharedPreferences("appData", Context.MODE_PRIVATE);
        // True whenever the key is saved, whatever its value.
        if (sp.contains("userid")) return true;
        else return false;
    }

    private int previousUserId(){
        SharedPreferences sp = getApplicationContext().getSharedPreferences("appData", Context.MODE_PRIVATE);
        // Returns 0 when no id has been saved.
        if (sp.contains("userid")) return sp.getInt("userid", 0);
        else return 0;
    }

    //hides the soft keyboard for the given view
    public void hideKeyboard(View view, Context context) {
        // A null view does nothing.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private boolean isInternetConnectedBoolean;
    /**
     * Blocks the calling thread until the probe ends, at most about 3 s to connect plus 3 s to
     * read. Any non-200 response counts as offline. Probes run one at a time, as they share the
     * result field.
     */
    public synchronized boolean isInternetConnected(){
        // Reset before each probe, so a failed or interrupted probe reports offline.
        isInternetConnectedBoolean = false;
        //attempt to query a google URL -- if it errors out or times out
        //you can likely guess there's no actual internet.
        Thread t = new Thread(){
            public void run(){
                try{
                    URL url = new URL("https://www.google.com/");
                    HttpsURLConnection conn = (HttpsURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        conn.setSSLSocketFactory(new TanaSSLSocketFactory());
                    conn.setRequestProperty("User-Agent", "bbn-app");
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(3000);
                    conn.connect();

                    // Any probe exception, including timeouts and DNS errors, leaves the result
                    // false.
                    if (conn.getResponseCode() == 200) isInternetConnectedBoolean = true;
                    else isInternetConnectedBoolean = false;
                }catch (Exception ex){ isInternetConnectedBoolean = false; }
            }
        };
        t.start();
        try{ t.join(); }catch(Exception ex){}
        return isInternetConnectedBoolean;
    }

    public void sendLogMessage(int code, String message){
        // Runs in the background without waiting; the result is dropped, and the empty failure
        // text means no user message is built for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Uri.Builder httpData = new Uri.Builder()
                            .appendQueryParameter("message", message)
                            .appendQueryParameter("code", String.valueOf(code));
                    sendHTTPRequest("log-message", httpData, "");
                }catch(Exception ex){

                }

            }
        }).start();
    }

    public void logAndroid(String message){
        // Writes to logcat under "BBN DEBUG" only in test mode.
        if (inTestMode) Log.i("BBN DEBUG", message);
    }

    private boolean inDebugMode(){
        boolean result = false;
        try{
            // The debuggable flag comes from the build; if package info cannot be read the app is
            // treated as not debuggable.
            if ((getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) result = true;
        }catch (Exception ex){}
        return result;
    }

    /**
     * A non-static inner class, so each instance belongs to a TanaGlobal; markStoryIdAsBookmarked
     * holds the one record that screens share.
     */
    public class UpdateBookmarkItem{
        public int storyid;
        public boolean hasBeenBookmarked;
        public boolean performUpdate;
    }

}
