/*
 * Opens DfuActivity and checks its firmware update screen. The tests cover picking a zip file and
 * starting DfuService with the charger's address and that file, showing progress broadcasts on the
 * bar, the about dialog, the DfuSettingsFragment preferences and their summaries, and the warning
 * when DFU mode is assumed. open stores the charger's address at 501 in Forumslader.values before
 * the activity is built, so the activity has it when it starts.
 */
package com.daltetro.forumslader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;

import app.settings.DfuSettingsFragment;

import com.daltetro.forumslader.dfu.DfuActivity;
import com.daltetro.forumslader.dfu.DfuService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuTest extends AppTestBase {
    /**
     * The activity the latest open built; the helpers read from it.
     */
    private DfuActivity dfu;

    private DfuActivity open() {
        Forumslader.values.setString(501, CHARGER);
        dfu = Robolectric.buildActivity(DfuActivity.class).setup().get();
        idle();
        return dfu;
    }

    private DfuSettingsFragment settingsFragment() {
        // The settings fragment is found by the view id dfu_settings.
        return (DfuSettingsFragment) dfu.getSupportFragmentManager().findFragmentById(R.id.dfu_settings);
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void pickedFileGoesToTheUpdateServiceForTheCharger() {
        open();
        // Select file starts a GET_CONTENT request for zip files. The picker's answer is fed back
        // as an OK result carrying the file's Uri.
        dfu.findViewById(R.id.action_select_file).performClick();
        Intent pick = shadowOf(dfu).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("application/zip", pick.getType());
        Uri file = Uri.parse("content://downloads/fw-6.zip");
        shadowOf(dfu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));

        // Clears the services started so far, so the next started service is the one the upload
        // button starts.
        shadowOf(dfu).clearStartedServices();
        dfu.findViewById(R.id.action_upload).performClick();
        Intent service = shadowOf(dfu).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        // The service gets the address stored at 501 and the Uri of the picked file.
        assertEquals(CHARGER, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(file, service.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
    }

    @Test
    public void progressShowsOnTheBar() {
        open();
        // Progress comes as a local broadcast with the percentage in EXTRA_DATA, together with the
        // address of the device it belongs to.
        LocalBroadcastManager.getInstance(dfu).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, 42).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, CHARGER));
        idle();
        MyProgressBar bar = dfu.findViewById(R.id.progress_bar);
        // The value 42 becomes both the bar's text "42%" and its progress.
        assertEquals("42%", bar.getText());
        assertEquals(42, bar.getProgress());
    }

    @Test
    public void aboutShowsItsDialog() {
        open();
        shadowOf(dfu).clickMenuItem(R.id.action_about);
        idle();
        Dialog about = ShadowDialog.getLatestDialog();
        // The about dialog is an AppCompat alert, so its title sits under AppCompat's alertTitle
        // id; its single button reads OK.
        assertEquals("About", dialogText(about, androidx.appcompat.R.id.alertTitle));
        assertEquals(dfu.getString(R.string.dfu_about_text), dialogText(about, android.R.id.message));
        assertEquals("OK", dialogText(about, android.R.id.button1));
    }

    @Test
    public void settingsShowTheirValuesAndAreKept() {
        open();
        DfuSettingsFragment fragment = settingsFragment();
        // Before any edit, the summary shows the stored default, 4096.
        assertEquals("4096", fragment.findPreference("settings_mbr_size").getSummary().toString());
        ((EditTextPreference) fragment.findPreference("settings_mbr_size")).setText("8192");
        // Setting the text updates the summary at once and writes the default shared preferences
        // under the same key.
        assertEquals("8192", fragment.findPreference("settings_mbr_size").getSummary().toString());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(dfu);
        assertEquals("8192", preferences.getString("settings_mbr_size", null));

        ((EditTextPreference) fragment.findPreference("settings_number_of_packets")).setText("");
        assertEquals("12", preferences.getString("settings_number_of_packets", null));
        assertEquals("12", fragment.findPreference("settings_number_of_packets").getSummary().toString());
    }

    @Test
    public void assumeDfuModeWarns() {
        open();
        ((CheckBoxPreference) settingsFragment().findPreference("settings_assume_dfu_mode")).setChecked(true);
        idle();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        assertTrue(warning.isShowing());
        assertEquals(dfu.getString(R.string.dfu_settings_assume_dfu_mode_summary), dialogText(warning, android.R.id.message));
    }
}
