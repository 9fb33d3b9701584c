/*
 * Background WorkManager job. When the shared app state is loaded and userId is non-zero, it
 * updates the device token with the server. When the state is loaded but userId is 0, it clears
 * loaded and reinitialises, and when the state is not loaded it only reinitialises. Every path
 * returns success with empty output.
 */
package com.drasarex.breakingbelizenews;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class DeviceTokenWorker extends Worker {

    TanaGlobal tanaGlobal;

    public DeviceTokenWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        //Initialize global
        tanaGlobal = (TanaGlobal) getApplicationContext();
        if (tanaGlobal.loaded) {
            if (tanaGlobal.userId != 0) tanaGlobal.updateOsDeviceToken(null);
            else {
                tanaGlobal.loaded = false;
                tanaGlobal.checkInitVars();
            }
        }
        else tanaGlobal.checkInitVars();

        Data outputData = new Data.Builder()
                .build();
        return Result.success(outputData);
    }
}
