/*
 * Lets the user pick a Bluetooth device address and returns it to the calling activity in the
 * EXTRA_DEVICE_ADDRESS extra, with a result code that tells which kind of entry it was. Three
 * sources feed the choice: bonded devices from the adapter, saved devices rebuilt from backup file
 * names, and a scan dialog. The discovery broadcast receiver fills the scan dialog with unbonded
 * devices as they are found. Scanning and loading saved devices both wait for runtime permissions,
 * and a grant reported to onRequestPermissionsResult resumes the matching step. Each pick cancels
 * discovery, sets the result and finishes; onDestroy stops discovery and unregisters the receiver.
 */
package com.daltetro.forumslader;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import scan.ScanFragment;

/**
 * ScanFragment.Callback is met by onDeviceSelected, which the scan dialog calls with the chosen
 * device.
 */
public class DeviceListActivity extends AppCompatActivity implements ScanFragment.Callback {
    /**
     * Intent extra key under which every selection path returns the chosen address.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    /**
     * Same object as this, set in onCreate and used as the context of the manual-entry dialog and
     * its text field.
     */
    private Activity activity;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Last address confirmed in the manual-entry dialog; empty until then.
     */
    private String manualAddress = "";
    /**
     * Stays 0 until a permission result arrives. It becomes 2 after any denial and 1 after a
     * granted code-2 request; a granted code-1 request leaves it unchanged.
     */
    public int permissionState = 0;
    private ListView newDevicesList = null;
    /**
     * Latest scan dialog, null until the first scan; the receiver forwards discoveries only to
     * this reference.
     */
    private ScanFragment scanFragment = null;
    private ArrayAdapter pairedDevicesAdapter;
    private ArrayAdapter newDevicesAdapter;
    private ArrayAdapter savedDevicesAdapter;
    /**
     * Shared by the paired list and the new-devices list, so both return result code 0.
     */
    private AdapterView.OnItemClickListener pairedItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
            DeviceListActivity.this.bluetoothAdapter.cancelDiscovery();
            String info = ((TextView) view).getText().toString();
            // The "none paired" placeholder row holds no address.
            if (info.equals(getString(R.string.none_paired))) {
                return;
            }
            // Rows are the name, a line break, then the address, so the last 17 characters are the
            // colon-separated address; for example, a row ending in A1:B2:C3:D4:E5:F6 returns
            // exactly that text.
            String address = info.substring(info.length() - 17);
            Intent intent = new Intent();
            intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address);
            DeviceListActivity.this.setResult(0, intent);
            DeviceListActivity.this.finish();
        }
    };
    /**
     * Rows come from loadSavedDevices as a label, a line break and XX:XX:XX:XX:XX:XX; the FL_BLE
     * label gives result code 2 and the Forumslader label gives 1.
     */
    private AdapterView.OnItemClickListener savedItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
            DeviceListActivity.this.bluetoothAdapter.cancelDiscovery();
            String info = ((TextView) view).getText().toString();
            String address = info.substring(info.length() - 17);
            Intent intent = new Intent();
            intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address);
            if (info.contains("FL_BLE")) {
                setResult(2, intent);
            } else {
                setResult(1, intent);
            }
            finish();
        }
    };
    /**
     * Registered in onCreate for both discovery actions and removed in onDestroy. It runs on the
     * main thread, so the scanFragment checks see the current dialog.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.bluetooth.device.action.FOUND".equals(action)) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                // Bonded devices already appear in the paired list. Devices found while no scan
                // fragment is shown are dropped.
                if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED || DeviceListActivity.this.scanFragment == null) {
                    return;
                }
                DeviceListActivity.this.scanFragment.addDevice(bluetoothDevice);
            } else if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action) && DeviceListActivity.this.scanFragment != null) {
                DeviceListActivity.this.scanFragment.onDiscoveryFinished();
            }
        }
    };

    /**
     * Scan button handler; the dialog opens only once Bluetooth permission is held.
     */
    class ScanButtonListener implements View.OnClickListener {
        public void onClick(View v) {
            DeviceListActivity.this.startScanIfPermitted();
        }
    }

    /**
     * Manual-entry button handler; the button stays hidden until showManualEntryButton is called.
     */
    class ManualEntryButtonListener implements View.OnClickListener {
        public void onClick(View v) {
            DeviceListActivity.this.showManualEntryDialog();
        }
    }

    /**
     * Builds a dialog with a single-line field that reformats input as a MAC address while typing.
     * OK returns the field text with result code 2 and finishes; Cancel only closes the dialog and
     * keeps this activity open.
     */
    private void showManualEntryDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(getString(R.string.manual_enter_description));
        final EditText editText = new EditText(activity);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        editText.setSingleLine();

        // Formats the typed hex digits as a MAC address (XX:XX:XX:XX:XX:XX)
        editText.addTextChangedListener(new TextWatcher() {
            // Text last written by updateText, used to detect deleted colons and to restore the
            // field when input grows past 12 hex digits.
            String lastText = "";

            // Drops every character that is not a hex digit, including the colons this watcher
            // inserted.
            private String cleanMacString(String MACString) {
                return MACString.replaceAll("[^A-Fa-f0-9]", "");
            }

            private int countColons(String MACString) {
                return MACString.replaceAll("[^:]", "").length();
            }

            // Appends a colon after every second character and keeps a trailing colon unless all
            // 12 digits are present: A1B gives A1:B, A1B2 gives A1:B2:, and 12 digits give the
            // full address without a trailing colon.
            private String addColons(String MACString) {
                String valueString = "";
                int i = 0;
                int counter = 0;
                while (i < MACString.length()) {
                    valueString += MACString.charAt(i);
                    counter++;
                    if (counter == 2) {
                        valueString += ":";
                        counter = 0;
                    }
                    i++;
                }
                if (MACString.length() == 12) {
                    valueString = valueString.substring(0, valueString.length() - 1);
                }
                return valueString;
            }

            // The listener is detached while the text is set, because setText would otherwise call
            // onTextChanged again and recurse. Input over 12 hex digits is rejected by restoring
            // lastText with the cursor at its end; otherwise the cursor moves by offsetLen, the
            // length change.
            private void updateText(String fullStr, String newStr, int curPos, int offsetLen) {
                editText.removeTextChangedListener(this);
                if (fullStr.length() > 12) {
                    editText.setText(lastText);
                    editText.setSelection(lastText.length());
                    editText.addTextChangedListener(this);
                } else {
                    editText.setText(newStr);
                    editText.setSelection(curPos + offsetLen);
                    lastText = newStr;
                    editText.addTextChangedListener(this);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Reads the whole field, not just the changed range, and rebuilds it from its hex
            // digits.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String fullString = editText.getText().toString().toUpperCase();
                String cleanStr = cleanMacString(fullString);
                String newStr = addColons(cleanStr);
                // Cursor position after the user's edit, read before the text is replaced.
                int position = editText.getSelectionStart();
                // A lower colon count than before means a colon was just deleted, so the digit
                // before the cursor is removed too and the text is rebuilt. Example: backspace in
                // A1: leaves A1 with the cursor at 2; addColons gives A1:, removing index 1 gives
                // A:, and that rebuilds to A.
                if (lastText.length() > 1 && countColons(fullString) < countColons(lastText)) {
                    newStr = newStr.substring(0, position - 1) + newStr.substring(position);
                    newStr = addColons(cleanMacString(newStr));
                }
                // The cursor shift equals the length change: in the example above, A against A1
                // gives -1, so the cursor moves from 2 to 1.
                int i = newStr.length() - fullString.length();
                updateText(cleanStr, newStr, position, i);
            }

            public void afterTextChanged(Editable s) {
            }
        });
        alertDialog.setView(editText);
        alertDialog.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Stored and returned as displayed, colons included.
                manualAddress = editText.getText().toString();
                bluetoothAdapter.cancelDiscovery();
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, manualAddress);
                setResult(2, intent);
                finish();
            }
        });
        alertDialog.setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * With permission, shows the scanning title and indeterminate progress and opens the scan
     * dialog. Without it, the scan opens only if the request is later granted.
     */
    private void startScanIfPermitted() {
        if (Forumslader.hasBluetoothPermission(this)) {
            setProgressBarIndeterminateVisibility(true);
            setTitle(R.string.scanning);
            showScanFragment();
        } else {
            // Request code 1 is handled in onRequestPermissionsResult.
            Forumslader.requestBluetoothPermission(this, 1);
        }
    }

    private void loadSavedDevices() {
        // Each file named "Fl-<12 hex digits>-..." in the backup folder (FlCounter from Android 10
        // on, the Forumslader folder on external storage below it) adds one saved device. For
        // example, "Fl-A1B2C3D4E5F6-x" gives A1:B2:C3:D4:E5:F6. A null listing hides the section.
        String folder = Environment.getExternalStorageDirectory().toString() + "/Forumslader";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            folder = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/FlCounter").toString();
        }
        // listFiles gives null when the folder does not exist or cannot be read, which hides the
        // section below.
        File[] files = new File(folder).listFiles();
        if (files != null) {
            List addresses = new ArrayList();
            for (int i = 0; i < files.length; i++) {
                // A limit of 3 keeps any further dashes inside the third part; names with fewer
                // than three parts are skipped.
                String[] parts = files[i].getName().split("-", 3);
                // Duplicates are detected by the raw 12-character part, so several backups of one
                // device give a single row.
                if (parts.length >= 3 && parts[0].equals("Fl") && parts[1].length() == 12 && !addresses.contains(parts[1])) {
                    addresses.add(parts[1]);
                    String octet1 = parts[1].substring(0, 2);
                    String octet2 = parts[1].substring(2, 4);
                    String octet3 = parts[1].substring(4, 6);
                    String octet4 = parts[1].substring(6, 8);
                    String octet5 = parts[1].substring(8, 10);
                    String octet6 = parts[1].substring(10);
                    // The label chosen here decides the result code in savedItemClickListener.
                    if (parts[1].startsWith("201301180")) {
                        savedDevicesAdapter.add("Forumslader\n" + octet1 + ":" + octet2 + ":" + octet3 + ":" + octet4 + ":" + octet5 + ":" + octet6);
                    } else {
                        savedDevicesAdapter.add("FL_BLE\n" + octet1 + ":" + octet2 + ":" + octet3 + ":" + octet4 + ":" + octet5 + ":" + octet6);
                    }
                }
            }
            // The section is shown whenever the folder can be listed, even if no file matched,
            // which leaves the list empty.
            findViewById(R.id.textSavedDevices).setVisibility(View.VISIBLE);
            findViewById(R.id.saved_devices).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.textSavedDevices).setVisibility(View.GONE);
            findViewById(R.id.saved_devices).setVisibility(View.GONE);
        }
        setListViewHeight(findViewById(R.id.saved_devices));
    }

    /**
     * Returns whether saved devices were loaded now. If not, storage permission is requested, and
     * a grant reported with request code 2 loads them later.
     */
    private boolean loadSavedDevicesIfPermitted() {
        if (Forumslader.hasStoragePermission(this)) {
            loadSavedDevices();
            return true;
        }
        Forumslader.requestStoragePermission(this);
        return false;
    }

    /**
     * Fixes a list's height to the sum of its rows plus the dividers between them, so it shows
     * every row without scrolling of its own. Example: three 48-px rows with 1-px dividers give 2
     * × 1 + 144 = 146 px. A list with no adapter is left unchanged.
     */
    public static void setListViewHeight(ListView listView) {
        Adapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int rowsHeight = 0;
            // Rows are measured at their natural size.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // Each row is built fresh with no recycled view so it can be measured on its own.
                View view = listAdapter.getView(i, null, listView);
                view.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                rowsHeight += view.getMeasuredHeight();
            }
            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            layoutParams.height = (listAdapter.getCount() - 1) * listView.getDividerHeight();
            layoutParams.height += rowsHeight;
            listView.setLayoutParams(layoutParams);
            listView.requestLayout();
        }
    }

    /**
     * Each call creates a new dialog and replaces the field, so discovery results reach only the
     * newest one.
     */
    private void showScanFragment() {
        this.scanFragment = ScanFragment.newInstance(null);
        this.scanFragment.show(getSupportFragmentManager(), "scan_fragment");
    }

    /**
     * Names FLV6 and FL_BLE return result code 2; any other name, including null, returns 0.
     */
    public void onDeviceSelected(BluetoothDevice bluetoothDevice, String str) {
        String address = bluetoothDevice.getAddress();
        String name = bluetoothDevice.getName();
        Intent intent = new Intent();
        intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
        if ("FLV6".equals(name) || "FL_BLE".equals(name)) {
            setResult(2, intent);
        } else {
            setResult(0, intent);
        }
        finish();
    }

    /**
     * Reveals the manual-entry button that onCreate hides.
     */
    public void showManualEntryButton() {
        findViewById(R.id.button_add_dev).setVisibility(View.VISIBLE);
    }

    /**
     * The theme must be set before super.onCreate and setContentView to take effect; themeMode 1
     * selects dark gray, and any other value selects light gray.
     */
    protected void onCreate(Bundle savedInstanceState) {
        if (Forumslader.themeMode != 1) {
            setTheme(R.style.Theme_Lightgray);
        } else {
            setTheme(R.style.Theme_Darkgray);
        }
        super.onCreate(savedInstanceState);
        this.activity = this;
        // setProgressBarIndeterminateVisibility needs this feature, requested before
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.device_list);
        Toolbar toolbar = findViewById(R.id.toolbar_devices);
        toolbar.setTitle(getString(R.string.search_devices));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Result code -1 with no data stays in place when the user leaves without choosing; every
        // pick overwrites it with 0, 1 or 2.
        setResult(-1);
        Button button = findViewById(R.id.button_add);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new ScanButtonListener());
        button = findViewById(R.id.button_add_dev);
        button.setVisibility(View.GONE);
        button.setOnClickListener(new ManualEntryButtonListener());
        this.pairedDevicesAdapter = new ArrayAdapter(this, R.layout.device_name);
        this.newDevicesAdapter = new ArrayAdapter(this, R.layout.device_name);
        this.savedDevicesAdapter = new ArrayAdapter(this, R.layout.device_name);
        ListView listView = findViewById(R.id.paired_devices);
        listView.setAdapter(this.pairedDevicesAdapter);
        listView.setOnItemClickListener(this.pairedItemClickListener);
        this.newDevicesList = findViewById(R.id.new_devices);
        this.newDevicesList.setAdapter(this.newDevicesAdapter);
        // New-device rows reuse the paired handler and return code 0 like paired rows.
        this.newDevicesList.setOnItemClickListener(this.pairedItemClickListener);
        ListView savedList = findViewById(R.id.saved_devices);
        savedList.setAdapter(this.savedDevicesAdapter);
        savedList.setOnItemClickListener(this.savedItemClickListener);
        // One receiver is registered twice, once per action; the single unregisterReceiver call in
        // onDestroy removes both registrations.
        IntentFilter foundFilter = new IntentFilter("android.bluetooth.device.action.FOUND");
        // From Android 13 on, the receiver is registered as not exported, so broadcasts from other
        // apps cannot reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(this.discoveryReceiver, foundFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.discoveryReceiver, foundFilter);
        }
        IntentFilter finishedFilter = new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(this.discoveryReceiver, finishedFilter,Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.discoveryReceiver, finishedFilter);
        }
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        Set<BluetoothDevice> bondedDevices = this.bluetoothAdapter.getBondedDevices();
        // With no bonded device, the list gets the none-paired placeholder, which the click
        // handler ignores.
        if (bondedDevices.size() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice bluetoothDevice : bondedDevices) {
                // The row format is what the click handler's 17-character suffix relies on; a null
                // name shows as the text null.
                this.pairedDevicesAdapter.add(bluetoothDevice.getName() + "\n" + bluetoothDevice.getAddress());
            }
        } else {
            this.pairedDevicesAdapter.add(getResources().getText(R.string.none_paired).toString());
        }
        // The returned flag is not needed here, because a later grant loads the list through
        // onRequestPermissionsResult.
        loadSavedDevicesIfPermitted();
        // Only the paired list is sized here; the saved list is sized inside loadSavedDevices.
        setListViewHeight(listView);
        final ScrollView scrollView = findViewById(R.id.devicesScrollView);
        if (scrollView != null) {
            // Posted so the scroll to the top runs after layout.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.fullScroll(View.FOCUS_UP);
                }
            });
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        if (this.bluetoothAdapter != null) {
            // Stops any discovery a scan may have started before the receiver goes away.
            this.bluetoothAdapter.cancelDiscovery();
        }
        this.unregisterReceiver(this.discoveryReceiver);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up button is handled like Back.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * When granted, code 1 opens the scan, which starts discovery itself, and code 2 loads saved
     * devices. A denial sets permissionState to 2, and a code-2 grant sets it to 1.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showScanFragment();
                    return;
                } else {
                    this.permissionState = 2;
                    return;
                }
            case 2:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.permissionState = 1;
                    loadSavedDevices();
                    return;
                } else {
                    this.permissionState = 2;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Clears the shared flags on every stop, including when another activity covers this one, not
     * only when the activity finishes.
     */
    public void onStop() {
        super.onStop();
        Forumslader.deviceListActive = false;
        Forumslader.deviceSearchPending = false;
    }
}
