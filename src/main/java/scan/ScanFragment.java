package scan;

import app.scanner.ScanCallback;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.daltetro.forumslader.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Dialog that lists the devices found by a BLE scan and by the adapter's classic discovery, for a
 * bounded time. The hosting activity implements Callback.
 */
public class ScanFragment extends DialogFragment {
    private static final String PARAM_UUID = "param_uuid";
    private static final long SCAN_DURATION = 5000;

    public interface Callback {
        void onDeviceSelected(BluetoothDevice device, String name);

        void showManualEntryButton();
    }

    private final List<BluetoothDevice> devices = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scanTimeout = this::stopScan;
    private ArrayAdapter<String> adapter;
    private boolean scanning = false;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List results) {
            for (Object result : results) {
                addDevice(((ScanResult) result).getDevice());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            stopScan();
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addDevice(result.getDevice());
        }
    };

    // uuid null: no service filter
    public static ScanFragment newInstance(UUID uuid) {
        ScanFragment fragment = new ScanFragment();
        Bundle args = new Bundle();
        if (uuid != null) {
            args.putParcelable(PARAM_UUID, new ParcelUuid(uuid));
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        adapter = new ArrayAdapter<>(requireContext(), R.layout.device_name);
        for (BluetoothDevice device : devices) {
            adapter.add(device.getName() + "\n" + device.getAddress());
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.scanning)
                .setAdapter(adapter, (dialog, which) -> {
                    stopScan();
                    BluetoothDevice device = devices.get(which);
                    ((Callback) requireActivity()).onDeviceSelected(device, device.getName());
                    dismiss();
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (scanning) {
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        ParcelUuid uuid = requireArguments().getParcelable(PARAM_UUID);
        if (uuid != null) {
            filters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());
        }
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
        BluetoothLeScannerCompat.getScanner().startScan(filters, settings, scanCallback);
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) requireContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
        scanning = true;
        handler.postDelayed(scanTimeout, SCAN_DURATION);
    }

    @Override
    public void onStop() {
        stopScan();
        super.onStop();
    }

    // found by the BLE scan or by the activity's classic discovery, listed once
    public void addDevice(BluetoothDevice device) {
        if (devices.contains(device)) {
            return;
        }
        devices.add(device);
        if (adapter != null) {
            adapter.add(device.getName() + "\n" + device.getAddress());
        }
    }

    public void onDiscoveryFinished() {
        stopScan();
    }

    private void stopScan() {
        handler.removeCallbacks(scanTimeout);
        if (!scanning) {
            return;
        }
        scanning = false;
        BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
        if (getActivity() != null) {
            ((Callback) getActivity()).showManualEntryButton();
        }
    }
}
