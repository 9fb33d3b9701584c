/*
 * Robolectric test that opens the Weather screen on its default location, switches it to Belmopan
 * through the edit-location popup, then taps the list's last row and checks the Intent that starts
 * Forecast. It uses the launch, waitFor, shown, row and nextStarted helpers inherited from
 * AppTestBase.
 */
package com.drasarex.breakingbelizenews;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeatherTest extends AppTestBase {
    @Test
    public void theLocationCanBeChangedAndItsForecastOpened() throws Exception {
        Weather weather = launch(Weather.class);
        // The list assertions need the rows laid out, so the test waits until the list is shown.
        waitFor(() -> shown(weather.rView));
        assertEquals("Belize City Weather", weather.getTitle().toString());
        assertEquals(4, weather.rView.getAdapter().getItemCount());
        assertEquals(1, weather.rView.getAdapter().getItemViewType(0));
        assertTrue(shown(row(weather.rView, 0).itemView.findViewById(R.id.tNoteFour)));

        shadowOf(weather).clickMenuItem(R.id.action_edit_location);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(3, popup.getMenu().size());
        MenuItem belmopan = popup.getMenu().getItem(1);
        assertEquals("Belmopan", belmopan.getTitle().toString());
        // Calls the popup's click listener directly with the second entry, as a user's pick would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(belmopan);
        // The title and the list are both awaited, so the forecast row is read only after the new
        // location's rows appear.
        waitFor(() -> "Belmopan Weather".contentEquals(weather.getTitle()) && shown(weather.rView));

        // The last index comes from the current count rather than a fixed number, because the
        // count may change with the location.
        int forecastRow = weather.rView.getAdapter().getItemCount() - 1;
        row(weather.rView, forecastRow).itemView.performClick();
        Intent forecast = nextStarted();
        assertEquals(Forecast.class.getName(), forecast.getComponent().getClassName());
        // The default of 0 makes the check fail when the extra is missing.
        assertEquals(2, forecast.getIntExtra("locationid", 0));
        assertEquals("Belmopan", forecast.getStringExtra("locationname"));
    }
}
