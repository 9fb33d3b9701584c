package com.drasarex.breakingbelizenews;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import org.junit.Test;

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

        assertTrue(app.userId > 0);
        assertEquals((int) app.userId, app.getSharedPreferences("appData", 0).getInt("userid", 0));
        assertEquals("All News", mainNews.getTitle().toString());
        // No push token can be had here, so the upload fails and the hourly retry is scheduled.
        waitFor(() -> !workInfos().isEmpty());
        assertEquals(WorkInfo.State.ENQUEUED, workInfos().get(0).getState());
    }

    @Test
    public void aFailedRegistrationOffersRetry() throws Exception {
        String server = System.getProperty("serverIp");
        System.setProperty("serverIp", server + "missing/");
        MainNews mainNews;
        try {
            mainNews = launch(MainNews.class);
            waitFor(() -> mainNews.tanaDialog.button1 != null && shown(mainNews.tanaDialog.button1));
        } finally {
            System.setProperty("serverIp", server);
        }
        assertEquals("We encountered an error while trying to load the application. Error code 3. Please try again.",
                mainNews.tanaDialog.text.getText().toString());
        assertEquals("Cancel", mainNews.tanaDialog.button2.getText().toString());
        mainNews.tanaDialog.button1.performClick();
        waitFor(() -> shown(mainNews.rView));
        assertTrue(app.userId > 0);
        assertFalse(mainNews.tanaDialog.dialog.isShowing());
    }

    @Test
    public void theTokenWorkerInitialisesAnAppThatHasNotStarted() throws Exception {
        WorkRequest request = OneTimeWorkRequest.from(DeviceTokenWorker.class);
        WorkManager.getInstance(app).enqueue(request);
        waitFor(() -> workInfo(request).getState() == WorkInfo.State.SUCCEEDED);
        assertTrue(app.loaded);
        assertEquals((int) app.userId, app.getSharedPreferences("appData", 0).getInt("userid", 0));
        assertTrue(app.userId > 0);
    }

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
