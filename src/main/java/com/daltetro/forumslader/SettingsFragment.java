/*
 * Shows the device settings and turns edits into device commands. onCreatePreferences picks the
 * XML layout by setting 511, copies the current Forumslader.values into the "Forumslader" shared
 * preferences, sets each summary and the enabled state from the connection, and attaches
 * listeners. onSharedPreferenceChanged parses each edit back into Forumslader.values and saves it.
 * Most keys only set a flag, but the altitude offset is sent at once. onStop turns the flags into
 * $FLT,9 and $FLT,13 commands and asks for all values again with $FLT,5, and the change listener
 * is registered in onCreatePreferences and onResume and removed in onPause.
 */
package com.daltetro.forumslader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.daltetro.forumslader.dfu.DfuActivity;

/**
 * Settings screen that copies device values from Forumslader.values into shared preferences when
 * built, writes user edits back into those settings, and sends $FLT commands to the device.
 */
public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Preference found for the key in the latest onSharedPreferenceChanged call.
     */
    private Preference changePreference;
    /**
     * Summary shown before the latest text edit; a rejected consumer factor restores it.
     */
    private String oldValue;
    /**
     * Starts at 0 and changes only when a permission result arrives for request code 1: 1 if
     * granted, 2 if not.
     */
    private int storagePermissionState = 0;
    /**
     * Altitude offset in the units of setting 609, recomputed when Altitude or offsetAltitude
     * changes.
     */
    private long offsetAltitudeValue = 0;
    /**
     * Altitude last typed by the user; starts at the sensor altitude on each build.
     */
    private long lastAltitude = 0;
    String newValue;
    /**
     * Setting 402 divided by 10 and rounded, read once per build; Altitude edits are measured
     * against it.
     */
    private long sensorAltitude = 0;
    /**
     * Setting 609 as it was at build time. Altitude edits add to this value and not to the latest
     * offset, so repeated edits do not pile up.
     */
    private long savedAltitudeOffset = 0;
    /**
     * Raw setting 610 at build time: 4 or 5 select list index 0, and 6 or 7 select index 1.
     */
    private long outputTypeValue = 0;
    /**
     * Keeps its previous value when outputTypeValue is none of 4 to 7.
     */
    private long outputTypeIndex = 0;
    private int lastRequestCode = -1;
    /**
     * Set by wheelsize, poles and consumer ramp or offset edits and read in onStop, which then
     * sends one combined command per group instead of one per edit.
     */
    private boolean wheelsizeChanged = false;
    private boolean polesChanged = false;
    private boolean consumerSettingChanged = false;
    /**
     * Resource id chosen in onCreatePreferences and compared again at the end of
     * onSharedPreferenceChanged.
     */
    private int preferencesResId = -1;

    /**
     * Shared listener for outputType, FirmwareUpdate and DynamoPresetsFL6. Every path returns
     * false, and for outputType and DynamoPresetsFL6 the listener calls setValueIndex with the chosen index
     * itself.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            int m;

            if (preference.getKey().equals("outputType")) {

                    ListPreference listPreference = (ListPreference) preference;

                    // An index of -1 gives setValueIndex the value 0, but m keeps -1, so the switch below
                    // sends nothing for an unmatched value.
                    m = listPreference.findIndexOfValue(o.toString());
                    if (m != -1)
                        listPreference.setValueIndex(m);
                    else {
                        listPreference.setValueIndex(0);
                    }
                    // Example: choosing the second entry gives m = 1 and sends "$FLT,15,1;\n", and
                    // the summary comes from the entry just set.
                    switch (m)
                    {
                        case 0:
                            Forumslader.sendCommand(getActivity(), "$FLT,15,0;\n");
                            preference.setSummary(listPreference.getEntry());
                            break;
                        case 1:
                            Forumslader.sendCommand(getActivity(), "$FLT,15,1;\n");
                            preference.setSummary(listPreference.getEntry());
                            break;
                    }

            }
            // Returning false keeps the stored value at the index 0 set in onCreatePreferences, so
            // the list works as a one-shot action menu. Index 1 opens the download page in a
            // browser. Index 2 sends $FLT,99 to the device before starting DfuActivity. Index 0
            // and unmatched values do nothing.
            if (preference.getKey().equals("FirmwareUpdate")) { //Firmware update from Server /Self Update
                ListPreference listPreference = (ListPreference) preference;

                m = listPreference.findIndexOfValue(o.toString());
                switch (m) {
                    case 1:
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://downloads.example/fw-flv6-latest"));
                        startActivity(browserIntent);
                        break;
                    case 2:

                        Forumslader.sendCommand(getActivity(), "$FLT,99;\n");

                        Intent dfuIntent = new Intent(getActivity(), DfuActivity.class);
                        startActivity(dfuIntent);
                        break;
                    default:
                        break;
                }
            }
            // Each entry value is a pole count, a space and command text: "14 <cmd>" stores poles
            // "14" and sends "<cmd>;\n". The value must contain a space and start with an integer,
            // because cmd[1] and parseInt are used without checks. A pole count of 0 or less skips
            // the poles write.
            if (preference.getKey().equals("DynamoPresetsFL6")) { //PreSet an Dynamo+Rad FL6
                ListPreference listPreference = (ListPreference) preference;
                m = listPreference.findIndexOfValue(o.toString());
                // Unlike outputType, an unmatched value falls back to index 0 here and the command
                // is still sent.
                listPreference.setValueIndex(m != -1 ? m : 0);
                preference.setSummary(listPreference.getEntry());

                String[] cmd = o.toString().split(" ", 2);

                if (Integer.parseInt(cmd[0]) > 0) { //Updaten, wenn neuer Pol Wert existiert
                    // While the fragment's listener is registered, this commit reaches
                    // onSharedPreferenceChanged, which stores it as setting 502 and flags
                    // polesChanged.
                    SharedPreferences.Editor editor = getPreferenceScreen().getSharedPreferences().edit();
                    editor.putString("poles", cmd[0]);
                    editor.commit();
                }

                Forumslader.sendCommand(getActivity(), cmd[1] + ";\n");
                Forumslader.deviceInfo.refresh();
            }

            return false;
        }
    };

    @Override
    public void onStop() {

        // Flags from this screen become the shared pending flags. Those may already be set
        // elsewhere, and either way the combined command is sent.
        super.onStop();
        if (wheelsizeChanged)
            Forumslader.wheelSizePending = true;  //Need Wheelsize update
        if (polesChanged)
            Forumslader.polesPending = true; //Need Poles Update
        if (Forumslader.wheelSizePending || Forumslader.polesPending) { //Nach Raddurchmesser oder Poles gefragt
            // Clearing drops commands still waiting in the queue before the new one is sent.
            Forumslader.commandQueue.clear();
            // $FLT,9 carries wheelsize (503) first and then poles (502): 2200 and 14 give
            // "$FLT,9,2200,14;\n".
            Forumslader.sendCommand(getActivity(), "$FLT,9," + String.valueOf(Forumslader.values.getLong(503)) + "," + String.valueOf(Forumslader.values.getLong(502)) + ";\n");
            Forumslader.valuesAdapter.notifyDataSetChanged();
        }
        if (consumerSettingChanged)
            Forumslader.command13Pending = true;
        if (Forumslader.command13Pending) { //Send new Consumer Settings
            Forumslader.commandQueue.clear();
            // $FLT,13 carries the ramp (509) and then the offset (510): 20 and -5 give
            // "$FLT,13,20,-5;\n".
            Forumslader.sendCommand(getActivity(), "$FLT,13," + String.valueOf(Forumslader.values.getLong(509)) + "," + String.valueOf(Forumslader.values.getLong(510)) + ";\n");
            Forumslader.valuesAdapter.notifyDataSetChanged();
        }
        // Cleared just before $FLT,5 asks the device for every setting again.
        Forumslader.settingsReceived = false;
        Forumslader.sendCommand(getActivity(), "$FLT,5;\n"); //RE-Request all Firmware Values

    }


    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so changes are only handled between those two calls.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1 changes state; any other code returns at once.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    storagePermissionState = 1;
                } else {
                    storagePermissionState = 2;
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Pairs with onPause, so edits made after returning to the screen are handled again.
        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        setHasOptionsMenu(true);

        // Choose the preference resource depending on setting 511
        switch ((int) Forumslader.values.getLong(511)) {
            // Values 610 through 629 load the FL6 layout, and every other value loads the default
            // layout.
            case 610:
            case 611:
            case 612:
            case 613:
            case 614:
            case 615:
            case 616:
            case 617:
            case 618:
            case 619:
            case 620:
            case 621:
            case 622:
            case 623:
            case 624:
            case 625:
            case 626:
            case 627:
            case 628:
            case 629:
                preferencesResId = R.xml.preferences_fl6;
                break;
            default:
                preferencesResId = R.xml.preferences;
        }

        // Reset on every build, so a change flagged on an earlier build does not trigger another
        // poles or wheelsize update in onStop.
        wheelsizeChanged = false;
        polesChanged = false;

        // Must run before addPreferencesFromResource, so that the inflated preferences read and
        // write the "Forumslader" file and not the default one.
        getPreferenceManager().setSharedPreferencesName("Forumslader");  //Use this File for the Shared Prefs

        addPreferencesFromResource(preferencesResId);


        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        // Both start from setting 609: the current offset and the base used for Altitude edits.
        offsetAltitudeValue = savedAltitudeOffset = Forumslader.values.getLong(609);

        // Each block below first writes the device value into shared preferences so the stored
        // text matches the device. It then shows that value as the summary and allows editing only
        // while connected.
        Preference offsetAltitudePref = findPreference("offsetAltitude");
        if (offsetAltitudePref != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("offsetAltitude", Forumslader.values.getText(609));
            editor.commit();
            offsetAltitudePref.setSummary(Forumslader.values.getText(609));
            offsetAltitudePref.setEnabled(Forumslader.deviceInfo.isConnected());
        }

        // Rounds to the nearest whole after dividing by 10: 1234 gives 123 and 1235 gives 124.
        sensorAltitude = (Forumslader.values.getLong(402) + 5) / 10;
        lastAltitude = sensorAltitude;
        Preference altitudePref = findPreference("Altitude");
        if (altitudePref != null) {
            SharedPreferences.Editor editor = prefs.edit();
            String s = String.format("%d", sensorAltitude);
            editor.putString("Altitude", s);
            editor.commit();
            altitudePref.setSummary(s);
            ((EditTextPreference) altitudePref).setText(s);
            altitudePref.setEnabled(Forumslader.deviceInfo.isConnected());
        }

        ListPreference lp = findPreference("DynamoPresets");
        if (lp != null) {
            lp.setEntries(getResources().getStringArray(R.array.dynamo_presets));
            lp.setEntryValues(getResources().getStringArray(R.array.dynamo_presets_values));

            // Reset to index 0 on every build, so no preset is shown as the current one.
            lp.setValueIndex(0);

            lp.setSummary(getResources().getString(R.string.dynamo_presets_summary));
            lp.setEnabled(Forumslader.deviceInfo.isConnected());

            lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                       @Override
                       public boolean onPreferenceChange(Preference preference, Object o) {
                           // A value is "<poles> <wheelsize>": "14 2200" commits both, "0 2200"
                           // commits only wheelsize, and "14 100" commits only poles. Both parts
                           // must be integers. The commits reach onSharedPreferenceChanged, which
                           // stores them as settings 502 and 503 and flags them for onStop.
                           String[] cmd = o.toString().split(" ", 2);

                           int poles, wheelsize;
                           poles = Integer.parseInt(cmd[0]);
                           wheelsize = Integer.parseInt(cmd[1]);
                           if (poles > 0 || wheelsize > 100) {
                               SharedPreferences.Editor editor = getPreferenceScreen().getSharedPreferences().edit();
                               if (poles > 0) {
                                   editor.putString("poles", cmd[0]);
                                   editor.commit();
                               }
                               if (wheelsize > 100) {
                                   editor.putString("wheelsize", cmd[1]);
                                   editor.commit();
                               }
                           }

                           // Returning true lets the library store the chosen preset value.
                           return true;
                       }
                   }
            );
        }

        ListPreference dynamoPresetsFL6 = findPreference("DynamoPresetsFL6");
        if (dynamoPresetsFL6 != null) {
            dynamoPresetsFL6.setEntries(getResources().getStringArray(R.array.dynamo_presets_fl6));
            dynamoPresetsFL6.setEntryValues(getResources().getStringArray(R.array.dynamo_presets_fl6_values));

            //Check which Value is set and chose the Item
            int i = dynamoPresetsFL6.findIndexOfValue(Forumslader.values.getText(502) + " " + Forumslader.deviceInfo.getDynamoCommand());
            // The device's pole count and dynamo command are joined the same way as the entry
            // values, so a matching preset is preselected. Index 0 and no match both get the
            // generic summary.
            if (i > 0) {
                dynamoPresetsFL6.setValueIndex(i);
                dynamoPresetsFL6.setSummary(dynamoPresetsFL6.getEntry());
            } else {
                dynamoPresetsFL6.setValueIndex(0);
                dynamoPresetsFL6.setSummary(getResources().getString(R.string.dynamo_presets_summary));
            }

            dynamoPresetsFL6.setEnabled(Forumslader.deviceInfo.isConnected());

            dynamoPresetsFL6.setOnPreferenceChangeListener(preferenceChangeListener);

        }

        ListPreference keepScreenOn = findPreference("KeepScreenOn");
        if (keepScreenOn != null) {
            keepScreenOn.setSummary(keepScreenOn.getEntry());
        }
        ListPreference screenOrientation = findPreference("ScreenOrientation");
        if (screenOrientation != null) {
            screenOrientation.setSummary(screenOrientation.getEntry());
        }

        // Registered after the offsetAltitude and Altitude commits but before the poles, wheelsize
        // and other commits below. Any of those later commits that changes the stored string also
        // runs onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);


        if (!Forumslader.hasPermissions(getActivity()))
            Forumslader.requestAppPermissions(getActivity());

        //Enable dialog windows for Shared Preferences

        Preference dialogTripResetPref = findPreference("dialog_resettrip"); //Reset Trip
        if (dialogTripResetPref != null) {
            dialogTripResetPref.setEnabled(Forumslader.deviceInfo.isConnected()); //Enabled and Disabled
        }

        Preference dialogNaviResetPref = findPreference("dialog_resetnavi"); //Reset Navi
        if (dialogNaviResetPref != null) {
            dialogNaviResetPref.setEnabled(Forumslader.deviceInfo.isConnected()); //Enabled and Disabled
        }

        Preference dialogDisconnectSensorPref = findPreference("dialog_disconnect_csc_sensor"); //Disconnect Speed Sensor
        if (dialogDisconnectSensorPref != null) {
            dialogDisconnectSensorPref.setEnabled(true); //Always Enabled
        }

        Preference dialogDisconnectHRPref = findPreference("dialog_disconnect_hr_sensor"); //Disconnect Heart Rate Sensor
        if (dialogDisconnectHRPref != null) {
            dialogDisconnectHRPref.setEnabled(true); //Always Enabled
        }

        Preference polesPref = findPreference("poles");
        if (polesPref != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("poles", Forumslader.values.getText(502));
            editor.commit();
            polesPref.setSummary(Forumslader.values.getText(502));
            polesPref.setEnabled(Forumslader.deviceInfo.isConnected());
        }
        Preference wheelsizePref = findPreference("wheelsize");
        if (wheelsizePref != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("wheelsize", Forumslader.values.getText(503));
            editor.commit();
            wheelsizePref.setSummary(Forumslader.values.getText(503));
            wheelsizePref.setEnabled(Forumslader.deviceInfo.isConnected());
        }
        Preference currentConsumerFactorPref = findPreference("currentConsumerFactor");
        if (currentConsumerFactorPref != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("currentConsumerFactor", Forumslader.values.getText(505));
            editor.commit();
            currentConsumerFactorPref.setSummary(Forumslader.values.getText(505));
        }
        Preference currentConsumerRampPref = findPreference("current_consumer_ramp");
        if (currentConsumerRampPref != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("current_consumer_ramp", Forumslader.values.getText(509));
            editor.commit();
            currentConsumerRampPref.setSummary(Forumslader.values.getText(509));

            // Without hardware version 12, and with setting 511 below 600, the ramp is disabled
            // and the SystemSpecial screen is removed from PrefCat0. The cast needs PrefCat0 to
            // exist and be a group.
            if (Forumslader.deviceInfo.getHardwareVersion() != 12 && Forumslader.values.getLong(511) < 600) {
                currentConsumerRampPref.setEnabled(false);
                Preference specialPreferenceScreen = findPreference("SystemSpecial");
                if (specialPreferenceScreen != null) {

                    Preference cat0 = findPreference("PrefCat0");
                    ((PreferenceGroup) cat0).removePreference(specialPreferenceScreen);
                }
            } else
                currentConsumerRampPref.setEnabled(Forumslader.deviceInfo.isConnected());
        }
        Preference currentConsumerOffsetPref = findPreference("current_consumer_offset");
        if (currentConsumerOffsetPref != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("current_consumer_offset", Forumslader.values.getText(510));
            editor.commit();
            currentConsumerOffsetPref.setSummary(Forumslader.values.getText(510));

            // Same check as for the ramp. Once the ramp block has removed SystemSpecial,
            // findPreference no longer finds it, so the removal runs at most once.
            if (Forumslader.deviceInfo.getHardwareVersion() != 12 && Forumslader.values.getLong(511) < 600) {
                currentConsumerOffsetPref.setEnabled(false);
                Preference specialPreferenceScreen = findPreference("SystemSpecial");
                if (specialPreferenceScreen != null) {

                    Preference cat0 = findPreference("PrefCat0");
                    ((PreferenceGroup) cat0).removePreference(specialPreferenceScreen);
                }
            } else currentConsumerOffsetPref.setEnabled(Forumslader.deviceInfo.isConnected());
        }
        Preference offsetOdometerPref = findPreference("offsetOdometer");
        if (offsetOdometerPref != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("offsetOdometer", Forumslader.values.getText(608));
            editor.commit();
            offsetOdometerPref.setSummary(Forumslader.values.getText(608));
            offsetOdometerPref.setEnabled(Forumslader.deviceInfo.isConnected());
        }

        findPreference("Desc1");

        ListPreference akkuType = findPreference("AkkuType");
        if (akkuType != null) {
            // Choose the battery type list depending on the detected cell configuration
            if (Forumslader.deviceInfo.getCellTypeCount() > 0 || Forumslader.deviceInfo.getCellTypeVariantCount() > 0) {
                // The newer cell type lists take precedence over the legacy ones. When neither
                // count is above 0, the entries from the XML stay.
                akkuType.setEntries(getResources().getStringArray(R.array.akku_types));
                akkuType.setEntryValues(getResources().getStringArray(R.array.akku_types_values));
                akkuType.setDefaultValue(100);
            } else if (Forumslader.deviceInfo.getLegacyCellTypeCount() > 0) {
                akkuType.setEntries(getResources().getStringArray(R.array.akku_types_legacy));
                akkuType.setEntryValues(getResources().getStringArray(R.array.akku_types_legacy_values));
                akkuType.setDefaultValue(0);
            }

            // Summary is set only when getEntry is not null.
            if (akkuType.getEntry() != null)
                akkuType.setSummary(akkuType.getEntry());

            akkuType.setEnabled(Forumslader.deviceInfo.isConnected());
        }

        outputTypeValue = Forumslader.values.getLong(610);
        ListPreference outputType = findPreference("outputType");
        if (outputType != null) {
            outputType.setEntries(getResources().getStringArray(R.array.output_type));
            outputType.setEntryValues(getResources().getStringArray(R.array.output_type_values));

            //Set Default Index on Update

            if (outputTypeValue == 4 || outputTypeValue == 5) {
                outputType.setValueIndex(0);
                outputTypeIndex = 0;
            }
            if (outputTypeValue == 6 || outputTypeValue == 7) {
                outputType.setValueIndex(1);
                outputTypeIndex = 1;
            }

            // The text of setting 610 is split at ':' and the part after the first colon is shown:
            // "6:Text" shows "Text". Without a colon the XML summary stays.
            String[] outputTypeParts = Forumslader.values.getText(610).split(":");
            if (outputTypeParts.length > 1) {
                outputType.setSummary(outputTypeParts[1]); //Set OuputTypeText Summary
            }

            outputType.setEnabled(Forumslader.deviceInfo.isConnected());

            outputType.setOnPreferenceChangeListener(preferenceChangeListener);
        }

        //Sending our Options to the View
        ListPreference lpFirmwareUpdate = findPreference("FirmwareUpdate");
        if (lpFirmwareUpdate != null) {
            lpFirmwareUpdate.setEntries(getResources().getStringArray(R.array.firmware_update));
            lpFirmwareUpdate.setEntryValues(getResources().getStringArray(R.array.firmware_update_values));

            //Default Index on Update

            lpFirmwareUpdate.setValueIndex(0);

            lpFirmwareUpdate.setSummary("");
            lpFirmwareUpdate.setOnPreferenceChangeListener(preferenceChangeListener);
            // Firmware update is offered only when leService exists and reports state 3 for 501.
            if (Forumslader.leService != null) {
                if (Forumslader.leService.getState(501) == 3) {
                    lpFirmwareUpdate.setEnabled(true);
                } else {
                    lpFirmwareUpdate.setEnabled(false);
                }
            } else lpFirmwareUpdate.setEnabled(false);
        }

        Preference importCounterPref = findPreference("importCounter");
        if (importCounterPref != null) {
            // Import and export are enabled only on API 29 (Q) and later. Request codes 100
            // (import) and 101 (export) must match the ones checked in onActivityResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                importCounterPref.setEnabled(true);
                importCounterPref.setOnPreferenceClickListener(preference -> {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, 100);
                    return true;
                });
            } else {
                importCounterPref.setEnabled(false);
            }
        }

        Preference exportCounterPref = findPreference("exportCounter");
        if (exportCounterPref != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                exportCounterPref.setEnabled(true);
                exportCounterPref.setOnPreferenceClickListener(preference -> {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, 101);
                    return true;
                });
            } else {
                exportCounterPref.setEnabled(false);
            }
        }

    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Try if the preference is one of our custom Preferences
        ConfirmDialogFragment dialogFragment = null;
        // Only MyDialogPreference gets a ConfirmDialogFragment, keyed by the preference key. Every
        // other preference goes to super.onDisplayPreferenceDialog.
        if (preference instanceof MyDialogPreference) {
            // Create a new instance of ConfirmDialogFragment with the key of the related
            // Preference
            dialogFragment = ConfirmDialogFragment.newInstance(preference.getKey());
            // The target fragment lets the dialog base class look up the preference named by the
            // "key" argument set in newInstance.
            dialogFragment.setTargetFragment(this, 0);
        }

        // If it was one of our custom Preferences, show its dialog
        if (dialogFragment != null) {
            dialogFragment.show(getParentFragmentManager(), null);
        }
        // Could not be handled here. Pass up the chain.
        else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);

        // REQUEST_DOCUMENT_TREE
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && resultData != null) {
            // A cancelled picker or a missing tree URI does nothing.
            Uri treeUri = resultData.getData();
            if (treeUri != null) {

                Forumslader.counterFiles.importFiles(treeUri);
            }
        }

        if (requestCode == 101 && resultCode == Activity.RESULT_OK && resultData != null) {
            Uri treeUri = resultData.getData();
            if (treeUri != null) {

                Forumslader.counterFiles.exportFiles(treeUri);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Set again, so that findPreference and the writes below use the same "Forumslader" file
        // as onCreatePreferences.
        getPreferenceManager().setSharedPreferencesName("Forumslader");  //Use this File for the Shared Prefs

        changePreference = findPreference(key);

        // Keys with no preference on the current screen are ignored.
        if (changePreference == null)
            return;

        if (changePreference instanceof EditTextPreference) {
            // The summary is replaced before validation, so a rejected value stays visible unless
            // a branch below resets it. Only the consumer factor and offset branches do that.
            oldValue = (String) changePreference.getSummary();
            changePreference.setSummary(prefs.getString(key, ""));
            newValue = prefs.getString(key, "");

            if (key.equals("poles")) { //Setting Poles changed
                // Non-integer text leaves setting 502 unchanged. A valid value is stored and
                // flagged, and onStop sends it.
                if (Forumslader.deviceInfo.isInteger(newValue)) {
                    Forumslader.values.setLong(502, Integer.parseInt(newValue));
                    Forumslader.values.saveToInternal(getActivity());
                    polesChanged = true;
                }
            }

            if (key.equals("wheelsize")) { //Setting Wheelsize changed
                if (Forumslader.deviceInfo.isInteger(newValue)) {
                    Forumslader.values.setLong(503, Integer.parseInt(newValue));
                    Forumslader.values.saveToInternal(getActivity());

                    // Not sent here; onStop sends $FLT,9 with both values.
                    wheelsizeChanged = true; //Send Values later after switching back
                }
            }

            if (key.equals("currentConsumerFactor")) {
                // A comma is accepted as the decimal separator, so "1,05" becomes 1.05 and is
                // stored. Values must lie strictly between 0.799 and 1.201: 1.2 passes, while 1.25
                // shows a toast and restores the old summary.
                String factorValue = newValue.replace(',', '.');
                if (Forumslader.deviceInfo.isDouble(factorValue)) {
                    double factor = Double.parseDouble(factorValue);
                    if (factor < 1.201 && factor > 0.799) {

                        Forumslader.values.setDouble(505, factor);
                        Forumslader.values.saveToInternal(getActivity());
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.consumer_factor_out_of_range), Toast.LENGTH_SHORT).show();
                        changePreference.setSummary(oldValue);
                    }
                }
            }

            if (key.equals("current_consumer_ramp")) { //Setting PWM Ramp
                if (Forumslader.deviceInfo.isInteger(newValue)) {
                    Forumslader.values.setLong(509, Integer.parseInt(newValue));
                    Forumslader.values.saveToInternal(getActivity());
                    consumerSettingChanged = true;
                }
            }

            if (key.equals("current_consumer_offset")) { //Setting PWM Offset
                if (Forumslader.deviceInfo.isInteger(newValue)) {
                    // Only -124 through 124 are stored. For 125 nothing is stored, and the summary
                    // reverts to the stored setting 510, which shows the rejection.
                    if (Integer.parseInt(newValue) < +125 && Integer.parseInt(newValue) > -125) {
                        Forumslader.values.setLong(510, Integer.parseInt(newValue));
                        Forumslader.values.saveToInternal(getActivity());
                        consumerSettingChanged = true;
                    }
                }
                changePreference.setSummary(Forumslader.values.getText(510)); //Upset Value
            }

            if (key.equals("offsetOdometer")) { //Setting Odometer changed

                if (Forumslader.deviceInfo.isInteger(newValue)) {
                    Forumslader.values.setLong(608, Integer.parseInt(newValue));
                    Forumslader.values.saveToInternal(getActivity());

                    Forumslader.valuesAdapter.notifyDataSetChanged();
                }
            }


            if (key.equals("offsetAltitude")) { //Setting Altitude changed in Preferences
                if (Forumslader.deviceInfo.isInteger(newValue)) {

                    // Applied at once rather than in onStop. The device takes the offset times 10,
                    // matching the /10 scaling of setting 402: an offset of 25 sends
                    // "$FLT,10,250;\n".
                    offsetAltitudeValue = Integer.parseInt(newValue); //New Altitude Offset set

                    Forumslader.values.setLong(609, offsetAltitudeValue);
                    //Send new Offset to Firmware
                    Forumslader.sendCommand(getActivity(), "$FLT,10," + String.valueOf(Forumslader.values.getLong(609) * 10) + ";\n");
                    Forumslader.altitudeOffsetPending = true;
                    Forumslader.values.saveToInternal(getActivity());
                    Forumslader.valuesAdapter.notifyDataSetChanged();
                }
            }
            if (key.equals("Altitude")) { //Setting Altitude changed at Setting Activity

                if (Forumslader.deviceInfo.isInteger(newValue)) {

                    // The offset is recomputed from the build-time values: a saved offset of 20, a
                    // sensor altitude of 123 and a typed altitude of 150 give 20 + 150 - 123 = 47.
                    // Setting the offsetAltitude text stores it in shared preferences, so when it
                    // changes, the offsetAltitude branch sends and saves it.
                    lastAltitude = Integer.parseInt(newValue); //New Altitude set, saves it
                    offsetAltitudeValue = savedAltitudeOffset + lastAltitude - sensorAltitude; // saved offset + new altitude - measured altitude
                    Forumslader.values.setLong(609, offsetAltitudeValue);
                    EditTextPreference offsetPref = findPreference("offsetAltitude");
                    offsetPref.setText(Forumslader.values.getText(609));
                }
            }
        }

        if (changePreference instanceof CheckBoxPreference) {

            if (key.equals("isBTOff")) {
                CheckBoxPreference cb = findPreference("isBTOff");
                cb.isChecked();
            }
            if (key.equals("DayAutoReset")) {
                CheckBoxPreference cb = findPreference("DayAutoReset");
                if (cb.isChecked()) { //AutoReset an

                    Forumslader.dayAutoReset = true;
                } else { //AutoReset aus

                    Forumslader.dayAutoReset = false;
                }
                // Anfrage an Firmware, um Settings Werte zu erhalten
                Forumslader.sendCommand(getActivity(), "$FLT,5;\n");
            }

        }
        if (changePreference instanceof ListPreference) {

            ListPreference lp = (ListPreference) changePreference;
            // Refreshed for every list key, including keys with no branch below.
            changePreference.setSummary(lp.getEntry());

            if (key.equals("AkkuType")) { //Setting Akku Type
                if (Forumslader.deviceInfo.isInteger(lp.getValue())) {

                    // Stored as setting 504 only when the chosen entry value is an integer.
                    Forumslader.values.setLong(504, Integer.parseInt(lp.getValue()));
                    Forumslader.values.saveToInternal(getActivity());
                    Forumslader.valuesAdapter.notifyDataSetChanged();
                }
            }

            if (key.equals("FLTheme")) {
                // Only sets the shared flag; no theme is applied here.
                Forumslader.themeChanged = true;
            }
        }

        // For this one resource id, every handled change runs onStop at once. Pending wheelsize,
        // poles and consumer commands are then sent, and $FLT,5 is issued without leaving the
        // screen.
        if (this.preferencesResId == 2132017155)
        {
            onStop();

        }

    }


    /**
     * Confirmation dialog for MyDialogPreference entries; the key passed to newInstance decides
     * which action a positive answer runs.
     */
    public static class ConfirmDialogFragment extends androidx.preference.PreferenceDialogFragmentCompat {

        public static ConfirmDialogFragment newInstance(String key) {
            final ConfirmDialogFragment fragment = new ConfirmDialogFragment();
            final Bundle b = new Bundle(1);
            // "key" is the argument name the dialog base class reads to find its preference.
            b.putString("key", key);
            fragment.setArguments(b);
            return fragment;
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            if (positiveResult) {
                // Without arguments the key is empty and no branch matches; a negative answer does
                // nothing.
                String key = getArguments() != null ? getArguments().getString("key") : "";
                if (key.contentEquals("dialog_resettrip")) {
                    Forumslader.resetTrip(getActivity());
                }
                if (key.contentEquals("dialog_resetnavi")) {
                    Forumslader.resetNavi(getActivity());
                }
                if (key.contentEquals("dialog_disconnect_csc_sensor")) {
                    // Clears the speed sensor setting 506 and saves it; the heart rate branch
                    // below clears 507 the same way.
                    Forumslader.values.setString(506, "");
                    Forumslader.values.saveToInternal(getActivity());
                }
                if (key.contentEquals("dialog_disconnect_hr_sensor")) {
                    Forumslader.values.setString(507, "");
                    Forumslader.values.saveToInternal(getActivity());
                }
            }
        }
    }
}
