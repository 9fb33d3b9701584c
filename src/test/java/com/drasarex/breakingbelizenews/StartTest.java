/*
 * Covers start-up: registering the device for a user id kept in the appData preferences, and
 * either uploading a push token or scheduling the token retry as unique work "1". It also covers
 * recovering from a failed registration through the dialog's retry button, and the token worker
 * initialising the app when nothing else has. The second test plants a token in Firebase
 * Messaging's private store by reflection, so registration finds one already present.
 */
package com.drasarex.breakingbelizenews;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {
    @Test
    public void startRegistersTheDeviceAndSchedulesTheTokenRetry() throws Exception {
        MainNews mainNews = launch(MainNews.class);
        RecyclerView list = mainNews.findViewById(R.id.rView);
        waitFor(() -> shown(list));

        // A registered userId is positive and matches the userid saved in preferences.
        assertTrue(app.userId > 0);
        assertEquals((int) app.userId, app.getSharedPreferences("appData", 0).getInt("userid", 0));
        assertEquals("All News", mainNews.getTitle().toString());
        // No push token can be had here, so the upload fails and the hourly retry is scheduled.
        waitFor(() -> !workInfos().isEmpty());
        assertEquals(WorkInfo.State.ENQUEUED, workInfos().get(0).getState());
    }

    @Test
    public void aTokenTheDeviceHoldsIsUploadedAtRegistration() throws Exception {
        // Firebase's own store holds a token this device got earlier.
        FirebaseMessaging.getInstance();
        // getInstance is called on the line above so that the static store field is set by the
        // time it is read here.
        Field store = AndroidHost.staticField(FirebaseMessaging.class, "store");
        Method saveToken = store.getType().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class);
        saveToken.setAccessible(true);
        String versionCode = String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        // The token is saved under the sender id from gcm_defaultSenderId and the installed
        // versionCode as text, with the first argument left empty.
        saveToken.invoke(store.get(null), "", app.getString(R.string.gcm_defaultSenderId), "device-token-7", versionCode);

        app.checkInitVars();
        // Stops waiting on either outcome: a cleared flag means the token was uploaded, and work
        // present means the retry was scheduled; the assertions then require the first.
        waitFor(() -> !app.refreshDeviceToken || !workInfos().isEmpty());
        assertFalse(app.refreshDeviceToken);
        assertTrue(workInfos().isEmpty());
    }

    @Test
    public void aFailedRegistrationOffersRetry() throws Exception {
        String server = System.getProperty("serverIp");
        // Appending "missing/" to serverIp makes registration fail, which shows the error dialog
        // with code 3.
        System.setProperty("serverIp", server + "missing/");
        MainNews mainNews;
        try {
            mainNews = launch(MainNews.class);
            waitFor(() -> mainNews.tanaDialog.button1 != null && shown(mainNews.tanaDialog.button1));
        } finally {
            // Restored in finally before the retry click, so the retry reaches the working server
            // even if launching threw.
            System.setProperty("serverIp", server);
        }
        assertEquals("We encountered an error while trying to load the application. Error code 3. Please try again.",
                mainNews.tanaDialog.text.getText().toString());
        assertEquals("Cancel", mainNews.tanaDialog.button2.getText().toString());
        // Retry on button1 repeats registration, now against the restored server, and the dialog
        // closes once it succeeds.
        mainNews.tanaDialog.button1.performClick();
        waitFor(() -> shown(mainNews.rView));
        assertTrue(app.userId > 0);
        assertFalse(mainNews.tanaDialog.dialog.isShowing());
    }

    @Test
    public void theTokenWorkerInitialisesAnAppThatHasNotStarted() throws Exception {
        // Enqueued with no activity launched, so the worker has to run the initialisation itself;
        // loaded and a stored userId show that it did.
        WorkRequest request = OneTimeWorkRequest.from(DeviceTokenWorker.class);
        WorkManager.getInstance(app).enqueue(request);
        waitFor(() -> workInfo(request).getState() == WorkInfo.State.SUCCEEDED);
        assertTrue(app.loaded);
        assertEquals((int) app.userId, app.getSharedPreferences("appData", 0).getInt("userid", 0));
        assertTrue(app.userId > 0);
    }

    /**
     * Checked exceptions from the future become AssertionError so these helpers can be called
     * inside waitFor lambdas.
     */
    private WorkInfo workInfo(WorkRequest request) {
        try {
            return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private List<WorkInfo> workInfos() {
        try {
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("1").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
