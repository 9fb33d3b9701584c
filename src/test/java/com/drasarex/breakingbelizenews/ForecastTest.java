/*
 * Checks Forecast for the location passed in the intent extras. It covers the title, each day's
 * row fields and notes, and a retry that reloads the same two days. An unknown location shows the
 * server's message with a retry button.
 */
package com.drasarex.breakingbelizenews;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ForecastTest extends AppTestBase {
    @Test
    public void theForecastOfTheLocationPassedIn() throws Exception {
        // The title is built from locationname as "<name> Forecast", for example "Belmopan
        // Forecast".
        Forecast forecast = launch(Forecast.class, new Intent().putExtra("locationid", 2).putExtra("locationname", "Belmopan"));
        waitFor(() -> shown(forecast.rView));
        assertEquals("Belmopan Forecast", forecast.getTitle().toString());
        assertEquals(2, forecast.rView.getAdapter().getItemCount());
        RecyclerView.ViewHolder day = row(forecast.rView, 1);
        assertEquals("Thunderstorms", ((TextView) day.itemView.findViewById(R.id.tSummary)).getText().toString());
        assertEquals("28°C", ((TextView) day.itemView.findViewById(R.id.tTemperatureMax)).getText().toString());
        assertEquals("21°C", ((TextView) day.itemView.findViewById(R.id.tTemperatureMin)).getText().toString());
        // On the second day the second note is shown and the third is hidden.
        assertTrue(shown(day.itemView.findViewById(R.id.tNoteTwo)));
        assertFalse(shown(day.itemView.findViewById(R.id.tNoteThree)));

        // A new load's rows reach the adapter's list only on the UI thread.
        awaitWorkers(() -> forecast.onRetryPressed(null));
        // After awaitWorkers the worker has finished but the looper has not run. A count of 0
        // therefore shows that the retry emptied the list at once. waitFor then runs the looper to
        // deliver the two rows.
        assertEquals(0, forecast.rView.getAdapter().getItemCount());
        waitFor(() -> shown(forecast.rView));
        assertEquals(2, forecast.rView.getAdapter().getItemCount());
    }

    @Test
    public void anUnknownLocationShowsTheServersMessageWithRetry() throws Exception {
        // The message text comes from the server's answer for locationid 42.
        Forecast forecast = launch(Forecast.class, new Intent().putExtra("locationid", 42).putExtra("locationname", "Nowhere"));
        waitFor(() -> shown(forecast.tMessage));
        assertEquals("Unknown location.", forecast.tMessage.getText().toString());
        assertTrue(shown(forecast.bRetry));
    }
}
