/*
 * Checks that the settings screen saves its switches and location spinner through the server and
 * that a fresh launch reads them back. This includes the case where the location list is empty at
 * save time. Each open waits for the save button to appear before touching the form.
 */
package com.drasarex.breakingbelizenews;

import android.view.View;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTestBase {
    private static Settings open() throws InterruptedException {
        Settings settings = launch(Settings.class);
        waitFor(() -> shown(settings.bSave));
        return settings;
    }

    @Test
    public void savedSettingsComeBackOnTheNextLoad() throws Exception {
        Settings settings = open();
        // These are the test server's starting values: notify on, boledo off, location Belize
        // City.
        assertTrue(settings.sNotify.isChecked());
        assertFalse(settings.sNotifyBoledo.isChecked());
        assertEquals("Belize City", settings.sLocation.getSelectedItem().toString());

        settings.sNotify.setChecked(false);
        settings.sNotifyBoledo.setChecked(true);
        // Index 2 of the spinner is San Ignacio, as the reload below confirms.
        settings.sLocation.setSelection(2);
        settings.bSave.performClick();
        // The dialog's first button becomes visible once the save answer has arrived.
        waitFor(() -> settings.tanaDialog.button1.getVisibility() == View.VISIBLE);
        assertEquals("Your settings were saved.", settings.tanaDialog.text.getText().toString());

        Settings again = open();
        assertFalse(again.sNotify.isChecked());
        assertTrue(again.sNotifyBoledo.isChecked());
        // Pick 3 was never touched, so it must still be off after the round trip.
        assertFalse(again.sNotifyPick3.isChecked());
        assertEquals("San Ignacio", again.sLocation.getSelectedItem().toString());
    }

    @Test
    public void savingWithNoLocationsKeepsTheUsersLocation() throws Exception {
        Settings settings = open();
        // as load-setting leaves the spinner when it answers without a locationarray
        settings.listLocation = new ArrayList<>();
        // Rebuilding the spinner from an empty list leaves nothing to select, yet the location
        // saved on reopen must still be Belize City.
        settings.loadLocationSpinner();
        settings.bSave.performClick();
        waitFor(() -> settings.tanaDialog.button1.getVisibility() == View.VISIBLE);
        assertEquals("Your settings were saved.", settings.tanaDialog.text.getText().toString());
        assertEquals("Belize City", open().sLocation.getSelectedItem().toString());
    }
}
