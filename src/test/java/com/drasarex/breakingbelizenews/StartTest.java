package com.drasarex.breakingbelizenews;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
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

    private List<WorkInfo> workInfos() {
        try {
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("1").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
