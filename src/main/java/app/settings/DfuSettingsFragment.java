/*
 * Shows the DFU settings screen and keeps two preference summaries in step with their stored
 * string values. onCreatePreferences inflates the screen and fills both summaries once. While the
 * fragment is resumed, it listens for preference changes and, depending on the key, refreshes a
 * summary or shows a warning dialog. The packet-related warnings appear only below Android M.
 */
package app.settings;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.daltetro.forumslader.R;

import no.nordicsemi.android.dfu.DfuSettingsConstants;

public class DfuSettingsFragment extends PreferenceFragmentCompat implements DfuSettingsConstants, SharedPreferences.OnSharedPreferenceChangeListener {
    private void updateMbrSizeSummary() {
        PreferenceGroup screen = getPreferenceScreen();
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        // The 4096 default is used only for display when the key is absent and is never written
        // back.
        String mbrSize = preferences.getString("settings_mbr_size", String.valueOf(4096));
        screen.findPreference("settings_mbr_size").setSummary(mbrSize);
    }

    private void updateNumberOfPacketsSummary() {
        PreferenceGroup screen = getPreferenceScreen();
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        String value = preferences.getString("settings_number_of_packets", String.valueOf(SETTINGS_NUMBER_OF_PACKETS_DEFAULT));
        // An empty value is replaced by the default and saved, so the parseInt below never sees
        // "". Saving fires the change listener, which calls this method again, but the value is no
        // longer empty, so there is just one re-entry.
        if (TextUtils.isEmpty(value)) {
            value = String.valueOf(SETTINGS_NUMBER_OF_PACKETS_DEFAULT);
            preferences.edit().putString("settings_number_of_packets", value).apply();
        }
        screen.findPreference("settings_number_of_packets").setSummary(value);

        // parseInt throws on non-numeric text. For example, "250" on API 22 shows the warning,
        // while "200" or any value on API 23 or later does not.
        if (Integer.parseInt(value) > 200 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            (new AlertDialog.Builder(this.requireContext())).setMessage(R.string.dfu_settings_number_of_packets_summary).setTitle(R.string.dfu_settings_packet_receipt_notification_enabled_delay_or_off).setPositiveButton(R.string.ok, null).show();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Dropping the listener while paused keeps change dialogs from opening when the fragment
        // is not in front.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister call in onPause. Changing one without the other leaves this
        // listener registered or never registered.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The listener is not yet registered here, since onResume runs later, so the summary
        // updates below trigger no change callbacks.
        addPreferencesFromResource(R.xml.dfu_settings);

        // Update the number of packets string
        updateNumberOfPacketsSummary();

        // Update the mbr size string
        updateMbrSizeSummary();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        if ("settings_packet_receipt_notification_enabled".equals(key)) {
            // A missing key counts as enabled, so the warning appears only after an explicit
            // switch to false.
            final boolean enabled = preferences.getBoolean("settings_packet_receipt_notification_enabled", true);
            if (!enabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                (new AlertDialog.Builder(this.requireContext())).setMessage(R.string.dfu_settings_number_of_packets_summary).setTitle(R.string.dfu_settings_packet_receipt_notification_enabled_delay_or_off).setPositiveButton(R.string.ok, null).show();
            }
        } else if ("settings_number_of_packets".equals(key)) {
            updateNumberOfPacketsSummary();
        } else if ("settings_mbr_size".equals(key)) {
            updateMbrSizeSummary();
        } else if ("settings_assume_dfu_mode".equals(key)) {
            // Only turning this option on shows the warning; turning it off shows nothing.
            boolean value = sharedPreferences.getBoolean(key, false);
            if (value) {
                (new AlertDialog.Builder(this.requireContext())).setMessage(R.string.dfu_settings_assume_dfu_mode_summary).setTitle(R.string.dfu_settings_packet_receipt_notification_enabled_delay_or_off).setPositiveButton(R.string.ok, null).show();
            }
        }
    }
}
