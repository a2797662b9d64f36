/*
 * Drives DeviceListActivity and checks the result code and address extra it finishes with, for
 * each way of choosing a device. The ways are the paired list, saved devices built from backup
 * file names, manual address entry, and a scan fragment that collects BLE scan results and classic
 * discovery broadcasts. It also checks that scanning without Bluetooth permission asks for it
 * first and starts once it is granted. The helpers open a fresh activity, read a row's text
 * through the adapter and click a row as a user would.
 */
package com.daltetro.forumslader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import scan.ScanFragment;
import standin.AppHost;
import standin.SensorStandIn;

public class DeviceListTest extends AppTestBase {
    /**
     * The activity that open built most recently; row and click read from it.
     */
    private DeviceListActivity devices;

    private DeviceListActivity open() {
        // Each call builds a new activity, so a test can open the list again after a result and
        // compare.
        devices = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        idle();
        return devices;
    }

    private String row(int listId, int position) {
        ListView list = devices.findViewById(listId);
        // Rows are plain TextViews whose text is the device name, a newline and the address.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    private void click(int listId, int position) {
        ListView list = devices.findViewById(listId);
        // performItemClick with the adapter's own view runs the list's item click listener, which
        // is where the activity sets its result.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void listsThePairedDevicesOrNonePaired() {
        open();
        // The paired charger is listed by its name; choosing it finishes with result code 0.
        assertEquals("FL_BLE\n" + CHARGER, row(R.id.paired_devices, 0));
        click(R.id.paired_devices, 0);
        assertEquals(0, shadowOf(devices).getResultCode());
        assertEquals(CHARGER, shadowOf(devices).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

        // With no bonded devices the list holds a single placeholder row, and clicking it leaves
        // the activity open.
        shadowOf(AppHost.adapter()).setBondedDevices(Collections.emptySet());
        open();
        assertEquals("No devices paired", row(R.id.paired_devices, 0));
        click(R.id.paired_devices, 0);
        assertFalse(devices.isFinishing());
    }

    @Test
    public void savedDevicesComeFromTheBackupFolder() throws IOException {
        // Connecting and confirming a trip reset writes a backup file for the charger, which
        // creates the backup folder the saved list reads.
        connectCharger();
        run(3);
        confirm(openSettings(), "dialog_resettrip");
        File folder = main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/FlCounter");
        // File names carry the address without colons. Two distinct addresses come out, since the
        // reset's file and the first file share the charger's address, and other.xml, which lacks
        // the Fl-address-number-date-time form, is left out.
        new File(folder, "Fl-C44F33123456-2-20240102-080000.xml").createNewFile();
        new File(folder, "Fl-201301180123-1-20240101-080000.xml").createNewFile();
        new File(folder, "other.xml").createNewFile();
        open();
        ListView saved = devices.findViewById(R.id.saved_devices);
        assertEquals(2, saved.getAdapter().getCount());
        // Row order is not fixed, so the test first finds the index of the row labelled
        // Forumslader. That row shows the twelve digits from the file name as colon-separated
        // pairs.
        int old = row(R.id.saved_devices, 0).startsWith("Forumslader") ? 0 : 1;
        assertEquals("Forumslader\n20:13:01:18:01:23", row(R.id.saved_devices, old));
        assertEquals("FL_BLE\n" + CHARGER, row(R.id.saved_devices, 1 - old));

        click(R.id.saved_devices, 1 - old);
        // The saved device shown as FL_BLE answers with code 2; the other saved one answers with
        // code 1.
        assertEquals(2, shadowOf(devices).getResultCode());
        assertEquals(CHARGER, shadowOf(devices).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        open();
        click(R.id.saved_devices, old);
        assertEquals(1, shadowOf(devices).getResultCode());
    }

    @Test
    public void manualEntryFormatsTheAddress() {
        open();
        View manual = devices.findViewById(R.id.button_add_dev);
        // The manual entry button starts hidden; performClick still runs its listener.
        assertEquals(View.GONE, manual.getVisibility());
        manual.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = (EditText) shadowOf(dialog).getView();
        // The field reformats what is typed: twelve hex digits become upper-case pairs joined by
        // colons.
        text.setText("a1b2c3d4e5f6");
        assertEquals("A1:B2:C3:D4:E5:F6", text.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, shadowOf(devices).getResultCode());
        assertEquals("A1:B2:C3:D4:E5:F6", shadowOf(devices).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

        open();
        devices.findViewById(R.id.button_add_dev).performClick();
        text = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Fourteen digits, more than an address holds, leave the field empty.
        text.setText("A1B2C3D4E5F6A7");
        assertEquals("", text.getText().toString());
        // Cancelling closes only the dialog: the activity keeps running and sets no result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(!devices.isFinishing());
        assertNull(shadowOf(devices).getResultIntent());
    }

    @Test
    public void scanListsFoundDevicesAndReturnsTheChosenOne() {
        // A device named FL_BLE is queued as a BLE scan result before the list opens.
        BluetoothDevice found = AppHost.adapter().getRemoteDevice("C4:4F:33:00:00:07");
        shadowOf(found).setName("FL_BLE");
        shadowOf(AppHost.adapter().getBluetoothLeScanner()).addScanResult(new android.bluetooth.le.ScanResult(found, null, -50, 0));
        open();
        devices.findViewById(R.id.button_add).performClick();
        idle();
        // The scan fragment is added under the tag scan_fragment and shows the found devices in
        // its alert dialog's list; classic discovery is running as well.
        ScanFragment scan = (ScanFragment) devices.getSupportFragmentManager().findFragmentByTag("scan_fragment");
        assertTrue(AppHost.adapter().isDiscovering());
        ListView list = ((androidx.appcompat.app.AlertDialog) scan.getDialog()).getListView();
        assertEquals("FL_BLE\nC4:4F:33:00:00:07", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // A device picked from the scan answers with code 2.
        assertEquals(2, shadowOf(devices).getResultCode());
        assertEquals("C4:4F:33:00:00:07", shadowOf(devices).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

        // a device that the classic discovery finds, and the end of the discovery
        SensorStandIn sensor = SensorStandIn.speedCadence("D1:00:00:00:00:01");
        open();
        devices.findViewById(R.id.button_add).performClick();
        idle();
        scan = (ScanFragment) devices.getSupportFragmentManager().findFragmentByTag("scan_fragment");
        // Classic discovery results arrive as ACTION_FOUND broadcasts, and the second device has
        // no name. DISCOVERY_FINISHED then ends the scan, and the manual entry button becomes
        // visible.
        devices.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, sensor.getDevice()));
        BluetoothDevice nameless = AppHost.adapter().getRemoteDevice("D3:00:00:00:00:03");
        devices.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, nameless));
        devices.sendBroadcast(new Intent("android.bluetooth.adapter.action.DISCOVERY_FINISHED"));
        idle();
        assertEquals(View.VISIBLE, devices.findViewById(R.id.button_add_dev).getVisibility());
        list = ((androidx.appcompat.app.AlertDialog) scan.getDialog()).getListView();
        // Three rows: the queued BLE result and the two discovered devices, with the nameless one
        // third.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        // The nameless device answers with code 0.
        assertEquals(0, shadowOf(devices).getResultCode());
        assertEquals("D3:00:00:00:00:03", shadowOf(devices).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void withoutBluetoothPermissionScanAsksForIt() {
        // Denying both permissions makes the scan button ask for them instead of adding the
        // fragment.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        open();
        devices.findViewById(R.id.button_add).performClick();
        idle();
        assertNull(devices.getSupportFragmentManager().findFragmentByTag("scan_fragment"));
        ShadowActivity.PermissionsRequest request = shadowOf(devices).getLastRequestedPermission();
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, request.requestedPermissions[0]);
        // granted, the scan starts and the saved devices stay listed once
        int saved = devices.<ListView>findViewById(R.id.saved_devices).getAdapter().getCount();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // The grant reaches the activity through a direct call, with 0 being PERMISSION_GRANTED
        // for both permissions.
        devices.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        idle();
        assertNotNull(devices.getSupportFragmentManager().findFragmentByTag("scan_fragment"));
        assertEquals(saved, devices.<ListView>findViewById(R.id.saved_devices).getAdapter().getCount());
    }
}
