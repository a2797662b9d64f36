/*
 * accept runs for each GATT link the app opens: it builds the service, puts its Link in as the
 * GATT callback so that the app's callbacks are posted to the main looper, and restarts one ticker
 * shared by all links. notifyValue reaches every connected, unclosed link; goAway stops the ticker
 * and reports a disconnect without closing any GATT.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth LE device, on Robolectric's Bluetooth shadows: when the app links to
 * it, it offers one service with a notify characteristic (and its client configuration descriptor),
 * answers the link like a device would (callbacks arrive later, none after close), hands written
 * bytes to onWrite and, while linked, calls onTick once a second.
 */
public abstract class GattPeripheral {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final BluetoothDevice device;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    private final UUID serviceUuid;
    private final UUID notifyUuid;
    private final UUID writeUuid;
    private final List<Link> links = new ArrayList<>();
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            onTick();
            handler.postDelayed(this, 1000);
        }
    };

    /** One GATT client of the app on this device. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        BluetoothGattCharacteristic notify;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            this.app = shadowOf(gatt).getGattCallback();
        }

        private void deliver(Runnable callback) {
            handler.post(() -> {
                if (!shadowOf(gatt).isClosed()) {
                    callback.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            deliver(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] written = shadowOf(gatt).getLatestWrittenBytes();
            handler.post(() -> onWrite(written));
            deliver(() -> app.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            deliver(() -> app.onDescriptorWrite(g, d, status));
        }
    }

    protected GattPeripheral(String address, String name, UUID serviceUuid, UUID notifyUuid, UUID writeUuid) {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.device = adapter.getRemoteDevice(address);
        this.serviceUuid = serviceUuid;
        this.notifyUuid = notifyUuid;
        this.writeUuid = writeUuid;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | (notifyUuid.equals(writeUuid) ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0),
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        if (writeUuid != null && !writeUuid.equals(notifyUuid)) {
            service.addCharacteristic(new BluetoothGattCharacteristic(writeUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        Link link = new Link(gatt);
        link.notify = notify;
        shadowOf(gatt).setGattCallback(link);
        links.add(link);
        // the device answers the link request a moment later
        handler.post(gatt::connect);
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, 1000);
    }

    /** Sends value as one notification on every open link. */
    protected void notifyValue(byte[] value) {
        for (Link link : links) {
            if (!shadowOf(link.gatt).isClosed() && shadowOf(link.gatt).isConnected()) {
                link.notify.setValue(value);
                // Unlike a real device, whose notifications arrive later through the Bluetooth
                // stack, here the app's callback runs at once on the caller's thread.
                link.app.onCharacteristicChanged(link.gatt, link.notify);
            }
        }
    }

    /** Drops every link, as when the device goes out of range. */
    public void goAway() {
        handler.removeCallbacks(ticker);
        for (Link link : links) {
            if (!shadowOf(link.gatt).isClosed()) {
                link.app.onConnectionStateChange(link.gatt, 8, android.bluetooth.BluetoothProfile.STATE_DISCONNECTED);
            }
        }
    }

    protected abstract void onTick();

    protected void onWrite(byte[] value) {
    }
}
