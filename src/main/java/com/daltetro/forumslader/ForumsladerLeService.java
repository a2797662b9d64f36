/*
 * Keeps up to four separate GATT client connections inside one bound Android service, each chosen
 * by an integer profile: 501 for the main device, 506 for a cycling speed and cadence sensor, 507
 * for a heart-rate sensor, and any other value for a short probing connection. connect opens or
 * reuses a client for a profile. The matching callback tracks its state, broadcasts connect and
 * disconnect intents, discovers services, finds the wanted characteristic and turns on its
 * notifications. Incoming notification values are passed to receivers held statically on
 * Forumslader. The probe connection only classifies a device into discoveredProfile and then drops
 * itself. initBluetooth must succeed before connect, disconnect or setNotification do anything,
 * and the chunked-write fields are shared by all callbacks under stateLock.
 */
package com.daltetro.forumslader;

import app.detail.GattUuids;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server
 */
public class ForumsladerLeService extends Service {
	/**
	 * Characteristic UUIDs parsed once from the string constants in GattUuids. The FIRST and
	 * SECOND pairs are alternative write and notify characteristics of the main device, and
	 * primaryCallback's onServicesDiscovered picks the pair whose service the device exposes.
	 */
	public final static UUID FIRST_WRITE_UUID = UUID.fromString(GattUuids.DEVICE_WRITE_UUID_FIRST);
	public final static UUID FIRST_NOTIFY_UUID = UUID.fromString(GattUuids.DEVICE_NOTIFY_UUID_FIRST);

	public final static UUID SECOND_WRITE_UUID = UUID.fromString(GattUuids.DEVICE_WRITE_UUID_SECOND);
	public final static UUID SECOND_NOTIFY_UUID = UUID.fromString(GattUuids.DEVICE_NOTIFY_UUID_SECOND);

	/**
	 * Measurement characteristics whose notifications are enabled on the CSC and heart-rate
	 * connections after service discovery.
	 */
	public final static UUID CSC_MEASUREMENT_UUID = UUID.fromString(GattUuids.CSC_MEASUREMENT_CHARACTERISTIC);

	public final static UUID HEART_RATE_UUID = UUID.fromString(GattUuids.HR_MEASUREMENT_CHARACTERISTIC);

	/**
	 * Set by initBluetooth. A null adapter makes connect return false and makes disconnect and
	 * setNotification return early.
	 */
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	
	/**
	 * Local connection states, ordered so that connect can test state < STATE_CONNECTING to mean
	 * disconnected or disconnecting. getState returns these values, while getConnectionState
	 * returns the platform's BluetoothProfile values instead.
	 */
	private final static int STATE_DISCONNECTED = 0;
	private final static int STATE_DISCONNECTING = 1;
	private final static int STATE_CONNECTING = 2;
	private final static int STATE_CONNECTED = 3;

	/**
	 * Result of the last probe: 501, 506 or 507 once the probe callback finds a matching service,
	 * and reset to 0 by every connect call. It is static, so all instances of the service share
	 * it.
	 */
	private static int discoveredProfile = 0;
	
	/**
	 * Limit used by countRetry for the CSC and heart-rate connections. With 24, a counter starting
	 * at 0 can be incremented 24 times before countRetry reports the limit.
	 */
	private int maxRetries = 24;

	// primary connection
	private BluetoothDevice primaryDevice = null;
	/**
	 * Client handle for profile 501. It is created by connect and is closed and set to null by the
	 * disconnect callback or by disconnectAll, so code using it must check for null.
	 */
	private BluetoothGatt primaryGatt;
	private BluetoothGattService primaryService;
	private BluetoothGattCharacteristic writeCharacteristic;
	private BluetoothGattCharacteristic notifyCharacteristic;

	private String primaryAddress;
	private int primaryState = STATE_DISCONNECTED;
	/**
	 * Last status from onConnectionStateChange. consumeStatus returns it once and then sets it to
	 * -1, so a second call without a new callback yields -1.
	 */
	private int primaryStatus = BluetoothGatt.GATT_SUCCESS;
	private int primaryRawStatus = BluetoothGatt.GATT_SUCCESS;
	private boolean primaryDisconnected = true;

	// cadence connection
	private BluetoothDevice cscDevice = null;
	private BluetoothGatt cscGatt;
	private BluetoothGattService cscService;
	private BluetoothGattCharacteristic cscCharacteristic;

	private String cscAddress;
	private int cscState = STATE_DISCONNECTED;
	private int cscStatus = BluetoothGatt.GATT_SUCCESS;
	private int cscRawStatus = BluetoothGatt.GATT_SUCCESS;
	private boolean cscDisconnected = true;
	/**
	 * Counter read by countRetry. The connected callback sets it to -1, where countRetry returns
	 * false without counting, until resetRetryCount puts it back to 0.
	 */
	private int cscRetryCount = 0;

	// heart rate connection
	private BluetoothDevice hrDevice = null;
	private BluetoothGatt hrGatt;
	private BluetoothGattService hrService;
	private BluetoothGattCharacteristic hrCharacteristic;

	private String hrAddress;
	private int hrState = STATE_DISCONNECTED;
	private int hrStatus = BluetoothGatt.GATT_SUCCESS;
	private int hrRawStatus = BluetoothGatt.GATT_SUCCESS;
	private boolean hrDisconnected = true;
	private int hrRetryCount = 0;

	// temporary connect for discovery
	private BluetoothDevice tmpDevice = null;
	/**
	 * Probe connection, used when connect gets a profile other than 501, 506 or 507. It has no
	 * status or retry fields.
	 */
	private BluetoothGatt tmpGatt;
	private String tmpAddress;
	private int tmpState = STATE_DISCONNECTED;
	private boolean tmpDisconnected = true;

	/**
	 * Monitor guarding pendingWrites, writeIndex and writeError. Callbacks that finish a write or
	 * see a connection state change call notifyAll on it, so a thread waiting on it wakes up.
	 */
	private final Object stateLock = new Object();

	/**
	 * Chunked-write queue. pendingWrites holds the chunks, writeIndex is the next one to send, and
	 * writeError is set when a write fails or cannot be queued. pendingWrites becomes null when
	 * the queue finishes, fails, or the link changes state.
	 */
	private int writeIndex;
	private byte[][] pendingWrites = null;
	private boolean writeError;
	
	// capture and broadcast data
	private final BluetoothGattCallback primaryCallback = new BluetoothGattCallback() {
		// Passes notify-characteristic values to Forumslader.flReceiver, but only while
		// Forumslader.isReceiving() is true. Values from other characteristics and null values are
		// dropped.
		@Override
		public void onCharacteristicChanged(
				BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (notifyCharacteristic != null) {
				if (notifyCharacteristic.getUuid().equals(characteristic.getUuid())) {
					byte[] data = notifyCharacteristic.getValue();
					if (data != null) {
						if (Forumslader.isReceiving()) {
							Forumslader.flReceiver.receive(data, data.length);
						}
					}
				}
			}
		}

		@Override
		public void onCharacteristicRead(
				BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// A read completion also advances a pending chunked write. The read value is then
			// broadcast only if the read succeeded.
			synchronized (stateLock) {
				if (pendingWrites != null) {
					if (!writeNextChunk()) {
						pendingWrites = null;
					}
				}
			}
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastCharacteristic("com.daltetro.forumslader.le.ACTION_DATA_AVAILABLE", characteristic);
			}
		}

		// Write completion drives the chunk queue. On success the next chunk is sent, and when
		// writeNextChunk returns false (queue finished or send refused) the queue is dropped. A
		// failed status sets writeError and drops the queue. In either case notifyAll wakes a
		// thread waiting for the result.
		@Override
		public void onCharacteristicWrite(
				BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic,
				int status) {
			synchronized (stateLock) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					if (!writeNextChunk()) {
						pendingWrites = null;
					}
				} else {
					writeError = true;
					pendingWrites = null;
				}
				stateLock.notifyAll();
			}
		}

		// Records the status, mirrors the platform state into primaryState and broadcasts connect
		// and disconnect. Service discovery starts as soon as the link is up. On disconnect the
		// characteristics are cleared and the client is closed and nulled, so a later connect for
		// the same address opens a fresh client instead of reusing this one. Any state change,
		// even to connecting, abandons a pending chunked write.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			primaryStatus = status;
			primaryRawStatus = status;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				primaryState = STATE_CONNECTED;
				broadcast("com.daltetro.forumslader.le.ACTION_GATT_CONNECTED_FL");
				primaryGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				primaryState = STATE_DISCONNECTED;
				writeCharacteristic = null;
				notifyCharacteristic = null;
				primaryGatt.close();
				primaryGatt = null;
				primaryDisconnected = true;
				broadcast("com.daltetro.forumslader.le.ACTION_GATT_DISCONNECTED_FL");
			} else if (newState == BluetoothProfile.STATE_CONNECTING) {
				primaryState = STATE_CONNECTING;
			}
			if (newState == BluetoothProfile.STATE_DISCONNECTING) {
				primaryState = STATE_DISCONNECTING;
			}
			synchronized (stateLock) {
				pendingWrites = null;
				stateLock.notifyAll();
			}
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);
		}

		// Looks for either main-device service. The matching one supplies the write and notify
		// characteristics, and notifications are then enabled through setNotification with profile
		// 501. If both services are present, the one later in the list wins.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> gattServices = primaryGatt.getServices();
				for (BluetoothGattService gattService : gattServices) {
					if (GattUuids.DEVICE_SERVICE_UUID_FIRST.equals(gattService.getUuid().toString())) {
						primaryService = gattService;
						writeCharacteristic = primaryService.getCharacteristic(FIRST_WRITE_UUID);
						notifyCharacteristic = primaryService.getCharacteristic(FIRST_NOTIFY_UUID);
						setNotification(notifyCharacteristic, true, 501);
					}
					if (GattUuids.DEVICE_SERVICE_UUID_SECOND.equals(gattService.getUuid().toString())) {
						primaryService = gattService;
						writeCharacteristic = primaryService.getCharacteristic(SECOND_WRITE_UUID);
						notifyCharacteristic = primaryService.getCharacteristic(SECOND_NOTIFY_UUID);
						setNotification(notifyCharacteristic, true, 501);
					}
				}
			}
		}
	};

	/**
	 * CSC counterpart of primaryCallback. Notification values go to Forumslader.cscReceiver
	 * without the isReceiving check, and the read and write handlers feed the same shared chunk
	 * queue.
	 */
	private final BluetoothGattCallback cscCallback = new BluetoothGattCallback() {
		@Override
		public void onCharacteristicChanged(
				BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (cscCharacteristic != null) {
				if (cscCharacteristic.getUuid().equals(characteristic.getUuid())) {
					byte[] data = cscCharacteristic.getValue();
					// Passes each CSC measurement value and its byte count to the decoder.
					Forumslader.cscReceiver.decodePacket(data, data.length);
				}
			}
		}

		@Override
		public void onCharacteristicRead(
				BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			synchronized (stateLock) {
				if (pendingWrites != null) {
					if (!writeNextChunk()) {
						pendingWrites = null;
					}
				}
			}
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastCharacteristic("com.daltetro.forumslader.le.ACTION_DATA_AVAILABLE", characteristic);
			}
		}

		@Override
		public void onCharacteristicWrite(
				BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic,
				int status) {
			synchronized (stateLock) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					if (!writeNextChunk()) {
						pendingWrites = null;
					}
				} else {
					writeError = true;
					pendingWrites = null;
				}
				stateLock.notifyAll();
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			cscStatus = status;
			cscRawStatus = status;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				cscState = STATE_CONNECTED;
				// Marks the link as established so countRetry stops counting for this profile
				// until resetRetryCount is called.
				cscRetryCount = -1;
				broadcast("com.daltetro.forumslader.le.ACTION_GATT_CONNECTED_CSC");
				cscGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				cscState = STATE_DISCONNECTED;
				cscGatt.close();
				cscGatt = null;
				cscDisconnected = true;
				broadcast("com.daltetro.forumslader.le.ACTION_GATT_DISCONNECTED_CSC");
			} else if (newState == BluetoothProfile.STATE_CONNECTING) {
				cscState = STATE_CONNECTING;
			}
			if (newState == BluetoothProfile.STATE_DISCONNECTING) {
				cscState = STATE_DISCONNECTING;
			}
			synchronized (stateLock) {
				pendingWrites = null;
				stateLock.notifyAll();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> gattServices = cscGatt.getServices();
				for (BluetoothGattService gattService : gattServices) {
					// Only the cycling speed and cadence service is searched. Its measurement
					// characteristic gets notifications through setNotification with profile 506.
					if (GattUuids.DEVICE_SERVICE_UUID_CSC.equals(gattService.getUuid().toString())) {
						cscService = gattService;
						cscCharacteristic = cscService.getCharacteristic(CSC_MEASUREMENT_UUID);
						setNotification(cscCharacteristic, true, 506);
					}
				}
			}
		}
	};

	/**
	 * Heart-rate counterpart of cscCallback. Notification values go to
	 * Forumslader.hrReceiver.handlePacket, and a successful connect sets hrRetryCount to -1.
	 */
	private final BluetoothGattCallback hrCallback = new BluetoothGattCallback() {
		@Override
		public void onCharacteristicChanged(
				BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (hrCharacteristic != null) {
				if (hrCharacteristic.getUuid().equals(characteristic.getUuid())) {
					byte[] data = hrCharacteristic.getValue();
					Forumslader.hrReceiver.handlePacket(data, data.length);
				}
			}
		}

		@Override
		public void onCharacteristicRead(
				BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			synchronized (stateLock) {
				if (pendingWrites != null) {
					if (!writeNextChunk()) {
						pendingWrites = null;
					}
				}
			}
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastCharacteristic("com.daltetro.forumslader.le.ACTION_DATA_AVAILABLE", characteristic);
			}
		}

		@Override
		public void onCharacteristicWrite(
				BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic,
				int status) {
			synchronized (stateLock) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					if (!writeNextChunk()) {
						pendingWrites = null;
					}
				} else {
					writeError = true;
					pendingWrites = null;
				}
				stateLock.notifyAll();
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			hrStatus = status;
			hrRawStatus = status;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				hrState = STATE_CONNECTED;
				hrRetryCount = -1;
				broadcast("com.daltetro.forumslader.le.ACTION_GATT_CONNECTED_HR");
				hrGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				hrState = STATE_DISCONNECTED;
				hrGatt.close();
				hrGatt = null;
				hrDisconnected = true;
				broadcast("com.daltetro.forumslader.le.ACTION_GATT_DISCONNECTED_HR");
			} else if (newState == BluetoothProfile.STATE_CONNECTING) {
				hrState = STATE_CONNECTING;
			}
			if (newState == BluetoothProfile.STATE_DISCONNECTING) {
				hrState = STATE_DISCONNECTING;
			}
			synchronized (stateLock) {
				pendingWrites = null;
				stateLock.notifyAll();
			}
		}

		// Descriptor write results, including the notification enable sent by setNotification, are
		// ignored.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> gattServices = hrGatt.getServices();
				for (BluetoothGattService gattService : gattServices) {
					if (GattUuids.DEVICE_SERVICE_UUID_HR.equals(gattService.getUuid().toString())) {
						hrService = gattService;
						hrCharacteristic = hrService.getCharacteristic(HEART_RATE_UUID);
						setNotification(hrCharacteristic, true, 507);
					}
				}
			}
		}
	};

	/**
	 * Probe callback. It ignores notifications and, once services are discovered, classifies the
	 * device and closes itself.
	 */
	private final BluetoothGattCallback tmpCallback = new BluetoothGattCallback() {
		@Override
		public void onCharacteristicChanged(
				BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		}

		@Override
		public void onCharacteristicRead(
				BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			synchronized (stateLock) {
				if (pendingWrites != null) {
					if (!writeNextChunk()) {
						pendingWrites = null;
					}
				}
			}
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastCharacteristic("com.daltetro.forumslader.le.ACTION_DATA_AVAILABLE", characteristic);
			}
		}

		@Override
		public void onCharacteristicWrite(
				BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic,
				int status) {
			synchronized (stateLock) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					if (!writeNextChunk()) {
						pendingWrites = null;
					}
				} else {
					writeError = true;
					pendingWrites = null;
				}
				stateLock.notifyAll();
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Unlike the other callbacks, this one records no status for the probe.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				tmpState = STATE_CONNECTED;
				broadcast("com.daltetro.forumslader.le.ACTION_GATT_CONNECTED_TMP");
				tmpGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				tmpState = STATE_DISCONNECTED;
				tmpGatt.close();
				tmpGatt = null;
				tmpDisconnected = true;
				broadcast("com.daltetro.forumslader.le.ACTION_GATT_DISCONNECTED_TMP");
			} else if (newState == BluetoothProfile.STATE_CONNECTING) {
				tmpState = STATE_CONNECTING;
			}
			if (newState == BluetoothProfile.STATE_DISCONNECTING) {
				tmpState = STATE_DISCONNECTING;
			}
			synchronized (stateLock) {
				pendingWrites = null;
				stateLock.notifyAll();
			}
		}

		// detects which kind of device this is, then drops the temporary connection
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Example: a device exposing the first main service together with its write
			// characteristic yields 501, and one exposing only the CSC service yields 506. When
			// several services match, the last matching one in the list decides. A failed
			// discovery leaves discoveredProfile unchanged.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> gattServices = tmpGatt.getServices();
				for (BluetoothGattService gattService : gattServices) {
					if (GattUuids.DEVICE_SERVICE_UUID_FIRST.equals(gattService.getUuid().toString())) {
						for (BluetoothGattCharacteristic bgc : gattService.getCharacteristics()) {
							if (bgc.getUuid().toString().equals(GattUuids.DEVICE_WRITE_UUID_FIRST)) {
								discoveredProfile = 501;
							}
						}
					}
					if (GattUuids.DEVICE_SERVICE_UUID_SECOND.equals(gattService.getUuid().toString())) {
						for (BluetoothGattCharacteristic bgc : gattService.getCharacteristics()) {
							if (bgc.getUuid().toString().equals(GattUuids.DEVICE_WRITE_UUID_SECOND)) {
								discoveredProfile = 501;
							}
						}
					}
					if (GattUuids.DEVICE_SERVICE_UUID_CSC.equals(gattService.getUuid().toString())) {
						discoveredProfile = 506;
					}
					if (GattUuids.DEVICE_SERVICE_UUID_HR.equals(gattService.getUuid().toString())) {
						discoveredProfile = 507;
					}
				}
				// Sent only on success and after the loop, so a listener reading
				// getDiscoveredProfile sees the final value.
				broadcast("com.daltetro.forumslader.le.ACTION_GATT_SERVICES_DISCOVERED_TMP");
			}
			// The probe is torn down whether or not discovery succeeded, and its fields are reset
			// here directly.
			tmpGatt.disconnect();
			tmpGatt.close();
			tmpGatt = null;
			tmpState = STATE_DISCONNECTED;
			tmpDisconnected = true;
		}
	};

	// writes the next pending chunk to the primary device
	private boolean writeNextChunk() {
		// Returns true only when a chunk was handed to the stack, after which
		// onCharacteristicWrite continues the chain. It returns false with nothing sent when the
		// queue is null or writeIndex is out of range. For example, with three chunks, writeIndex
		// is 3 after index 2 is sent, and the next call ends the queue. A refused
		// writeCharacteristic sets writeError and wakes waiters. The lock is reentrant, so
		// callbacks already holding stateLock can call this.
		synchronized (stateLock) {
			if (pendingWrites == null) {
				return false;
			}
			if (writeIndex < 0 || pendingWrites.length <= writeIndex) {
				return false;
			}
			try {
				writeCharacteristic.setValue(pendingWrites[writeIndex]);
				writeIndex++;
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (primaryGatt.writeCharacteristic(writeCharacteristic)) {
				return true;// and wait for the write callback
			}
			writeError = true;
			stateLock.notifyAll();
			return false;
		}
	}

	private void broadcast(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * Broadcasts a value as its bytes decoded with the platform default charset, then a newline,
	 * then each byte as two uppercase hex digits followed by a space. For example, bytes 0x41 0x0A
	 * give "A\n", then "\n", then "41 0A ". Negative bytes print unsigned, so -1 gives FF. A null
	 * or empty value sends the intent with no extra.
	 */
	private void broadcastCharacteristic(
			final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);

		// Writes the data as text and formatted in HEX.
		final byte[] data = characteristic.getValue();
		if (data != null && data.length > 0) {
			final StringBuilder stringBuilder = new StringBuilder(data.length);
			for(byte byteChar : data) {
				stringBuilder.append(String.format("%02X ", byteChar));
			}
			intent.putExtra("com.daltetro.forumslader.le.EXTRA_DATA", new String(data) + "\n" + stringBuilder.toString());
		}
		sendBroadcast(intent);
	}

	/**
	 * Binder returned by onBind, so clients in the same process can reach the service object
	 * directly through getService.
	 */
	public class LocalBinder extends Binder {
		ForumsladerLeService getService() {
			return ForumsladerLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Unbinding closes every open client without waiting for disconnect callbacks.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		disconnectAll();
		return super.onUnbind(intent);
	}

	private final IBinder binder = new LocalBinder();

	/**
	 * Abandons any pending chunked write, then closes and nulls each of the four clients. The
	 * state and disconnected flags keep their values, so getState and isDisconnected may still
	 * report the old link afterwards.
	 */
	public void disconnectAll() {
		if (primaryGatt != null) {
			synchronized (stateLock) {
				pendingWrites = null;
				stateLock.notifyAll();
			}
			primaryGatt.close();
			primaryGatt = null;
		}
		if (cscGatt != null) {
			synchronized (stateLock) {
				pendingWrites = null;
				stateLock.notifyAll();
			}
			cscGatt.close();
			cscGatt = null;
		}
		if (hrGatt != null) {
			synchronized (stateLock) {
				pendingWrites = null;
				stateLock.notifyAll();
			}
			hrGatt.close();
			hrGatt = null;
		}
		if (tmpGatt != null) {
			synchronized (stateLock) {
				pendingWrites = null;
				stateLock.notifyAll();
			}
			tmpGatt.close();
			tmpGatt = null;
		}
	}

	/**
	 * Returns true when a connection attempt was started or, for 501, is already under way. For
	 * each profile, the same address with a live client reuses it through BluetoothGatt.connect.
	 * Otherwise the device is looked up, any old client is closed, and a new one is opened with
	 * autoConnect false and that profile's callback. Every call first resets discoveredProfile to
	 * 0.
	 */
	public boolean connect(final String address, int profile) {
		discoveredProfile = 0;
		if (bluetoothAdapter == null || address == null) {
			return false;
		}

		switch (profile) {
			case 501:
				if (primaryAddress != null && address.equals(primaryAddress)
						&& primaryGatt != null) {
					// Only a disconnected or disconnecting link is reconnected; a connecting or
					// connected one returns true unchanged. The other profiles call connect
					// without this check.
					if(primaryState < STATE_CONNECTING) {
						if (primaryGatt.connect()) {
							primaryState = STATE_CONNECTING;
							primaryDisconnected = false;
						} else {
							return false;
						}
					}
					return true;
				}

				// A malformed address makes getRemoteDevice throw IllegalArgumentException rather
				// than return null.
				primaryDevice = bluetoothAdapter.getRemoteDevice(address);
				if (primaryDevice == null) {
					return false;
				}

				// A client still open for another address is closed first, so its callbacks
				// cannot act on the new one.
				if (primaryGatt != null) {
					primaryGatt.close();
				}
				primaryGatt = primaryDevice.connectGatt(this, false, primaryCallback);
				primaryAddress = address;
				primaryDisconnected = false;
				primaryState = STATE_CONNECTING;
				return true;
			case 506:
				if (cscAddress != null && address.equals(cscAddress)
						&& cscGatt != null) {
					if (cscGatt.connect()) {
						cscState = STATE_CONNECTING;
						cscDisconnected = false;
					} else {
						return false;
					}
					return true;
				}

				cscDevice = bluetoothAdapter.getRemoteDevice(address);
				if (cscDevice == null) {
					return false;
				}

				if (cscGatt != null) {
					cscGatt.close();
				}
				cscGatt = cscDevice.connectGatt(this, false, cscCallback);
				cscAddress = address;
				cscDisconnected = false;
				cscState = STATE_CONNECTING;
				return true;
			case 507:
				if (hrAddress != null && address.equals(hrAddress)
						&& hrGatt != null) {
					if (hrGatt.connect()) {
						hrState = STATE_CONNECTING;
						hrDisconnected = false;
					} else {
						return false;
					}
					return true;
				}

				hrDevice = bluetoothAdapter.getRemoteDevice(address);
				if (hrDevice == null) {
					return false;
				}

				if (hrGatt != null) {
					hrGatt.close();
				}
				hrGatt = hrDevice.connectGatt(this, false, hrCallback);
				hrAddress = address;
				hrDisconnected = false;
				hrState = STATE_CONNECTING;
				return true;
			default:
				if (tmpAddress != null && address.equals(tmpAddress)
						&& tmpGatt != null) {
					if (tmpGatt.connect()) {
						tmpState = STATE_CONNECTING;
						tmpDisconnected = false;
					} else {
						return false;
					}
					return true;
				}

				tmpDevice = bluetoothAdapter.getRemoteDevice(address);
				if (tmpDevice == null) {
					return false;
				}

				if (tmpGatt != null) {
					tmpGatt.close();
				}
				tmpGatt = tmpDevice.connectGatt(this, false, tmpCallback);
				tmpAddress = address;
				tmpState = STATE_CONNECTING;
				tmpDisconnected = false;
				return true;
		}
	}

	/**
	 * Asks the stack to disconnect and sets the local state at once. The client stays open until
	 * the disconnect callback closes it. Nothing happens when the profile has no client.
	 */
	public void disconnect(int profile) {
		if (bluetoothAdapter == null) {
			return;
		}

		switch (profile) {
			case 501:
				if (primaryGatt != null) {
					primaryGatt.disconnect();
					primaryState = STATE_DISCONNECTED;
					primaryDisconnected = true;
				}
				break;
			case 506:
				if (cscGatt != null) {
					cscGatt.disconnect();
					cscState = STATE_DISCONNECTED;
					cscDisconnected = true;
				}
				break;
			case 507:
				if (hrGatt != null) {
					hrGatt.disconnect();
					hrState = STATE_DISCONNECTED;
					hrDisconnected = true;
				}
				break;
			default:
				if (tmpGatt != null) {
					tmpGatt.disconnect();
					tmpState = STATE_DISCONNECTED;
					tmpDisconnected = true;
					return;
				}
		}
	}

	// returns the last connection status and marks it as read
	public int consumeStatus(int profile) {
		// Any profile other than 501, 506 or 507 yields -1, since the probe keeps no status.
		switch (profile) {
			case 501:
				int intStatus = primaryStatus;
				primaryStatus = -1;
				return intStatus;
			case 506:
				int intStatus2 = cscStatus;
				cscStatus = -1;
				return intStatus2;
			case 507:
				int intStatus3 = hrStatus;
				hrStatus = -1;
				return intStatus3;
		}
		return -1;
	}

	public String getAddress(int profile) {
		switch (profile) {
			case 501:
				return primaryAddress;
			case 506:
				return cscAddress;
			case 507:
				return hrAddress;
		}
		// Any other profile reports the probe address.
		return tmpAddress;
	}

	public int getDiscoveredProfile() {
		return discoveredProfile;
	}

	/**
	 * Returns the remote device name, or an empty string when the profile has no device or is the
	 * probe. BluetoothDevice.getName itself can return null.
	 */
	public String getDeviceName(int profile) {
		switch (profile) {
			case 501:
				if (primaryDevice != null) {
					return primaryDevice.getName();
				}
				break;
			case 506:
				if (cscDevice != null) {
					return cscDevice.getName();
				}
				break;
			case 507:
				if (hrDevice != null) {
					return hrDevice.getName();
				}
				break;
		}
		return "";
	}

	public boolean isDisconnected(int profile) {
		switch (profile) {
			case 501:
				return primaryDisconnected;
			case 506:
				return cscDisconnected;
			case 507:
				return hrDisconnected;
		}
		return tmpDisconnected;
	}

	/**
	 * Reports the local STATE_ constants maintained by connect, disconnect and the callbacks, not
	 * the platform values.
	 */
	public int getState(int profile) {
		switch (profile) {
			case 501:
				return primaryState;
			case 506:
				return cscState;
			case 507:
				return hrState;
		}
		return tmpState;
	}

	/**
	 * Queries the platform through the BluetoothManager held on Forumslader, not this service's
	 * own manager, and returns BluetoothProfile state values. A return of -1 means no device has
	 * been set for the profile.
	 */
	public int getConnectionState(int profile) {
		switch (profile) {
			case 501:
				if (primaryDevice != null) {
					return Forumslader.bluetoothManager.getConnectionState(primaryDevice, BluetoothProfile.GATT);
				}
				break;
			case 506:
				if (cscDevice != null) {
					return Forumslader.bluetoothManager.getConnectionState(cscDevice, BluetoothProfile.GATT);
				}
				break;
			case 507:
				if (hrDevice != null) {
					return Forumslader.bluetoothManager.getConnectionState(hrDevice, BluetoothProfile.GATT);
				}
				break;
			default:
				if (tmpDevice != null) {
					return Forumslader.bluetoothManager.getConnectionState(tmpDevice, BluetoothProfile.GATT);
				}
				break;
		}
		return -1;
	}

	/**
	 * Must run before connect. The manager is looked up only once, while the adapter is fetched
	 * again on every call; returns false if either is unavailable.
	 */
	public boolean initBluetooth() {
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		return bluetoothAdapter != null;
	}

	// returns true once the retry limit has been reached
	public boolean countRetry(int profile, boolean increment) {
		// Profile 501 and unknown profiles never reach a limit. For 506 and 507, a count from 0 to
		// 23 returns false and, if increment is set, counts up; 24 or more returns true. A count
		// of -1, set when the link connected, returns false without counting.
		switch (profile) {
			case 501:
				return false;
			case 506:
				if (cscRetryCount < maxRetries && cscRetryCount >= 0) {
					if (increment) {
                        cscRetryCount++;
                    }
					return false;
				} else if (cscRetryCount >= maxRetries) {
					return true;
				}
				break;
			case 507:
				if (hrRetryCount < maxRetries && hrRetryCount >= 0) {
					if (increment) {
                        hrRetryCount++;
                    }
					return false;
				} else if (hrRetryCount >= maxRetries) {
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * Restarts counting for 506 and 507; 501 and other profiles have no counter.
	 */
	public void resetRetryCount(int profile) {
		switch (profile) {
			case 501:
				break;
			case 506:
				cscRetryCount = 0;
				break;
			case 507:
				hrRetryCount = 0;
				break;
		}
	}

	/**
	 * Turns local delivery on or off for the characteristic on the given profile's client. When
	 * the characteristic is one of the known notify UUIDs, it also writes that characteristic's
	 * client configuration descriptor with the enable-notification value.
	 */
	public void setNotification(BluetoothGattCharacteristic characteristic, boolean enabled, int profile) {
		if (bluetoothAdapter == null) {
			return;
		}
		switch (profile) {
			case 501:
				if (primaryGatt != null) {
					primaryGatt.setCharacteristicNotification(characteristic, enabled);
					if (FIRST_NOTIFY_UUID.equals(characteristic.getUuid())) {
						BluetoothGattDescriptor clientConfig = characteristic
								.getDescriptor(UUID.fromString(GattUuids.CLIENT_CHARACTERISTIC_CONFIG));
						clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						primaryGatt.writeDescriptor(clientConfig);
					}
					if (SECOND_NOTIFY_UUID.equals(characteristic.getUuid())) {
						BluetoothGattDescriptor clientConfig = characteristic
								.getDescriptor(UUID.fromString(GattUuids.CLIENT_CHARACTERISTIC_CONFIG));
						clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						primaryGatt.writeDescriptor(clientConfig);
					}
				}
				break;
			case 506:
				if (cscGatt != null) {
					cscGatt.setCharacteristicNotification(characteristic, enabled);
					if (CSC_MEASUREMENT_UUID.equals(characteristic.getUuid())) {
						BluetoothGattDescriptor clientConfig = characteristic
								.getDescriptor(UUID.fromString(GattUuids.CLIENT_CHARACTERISTIC_CONFIG));
						clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						cscGatt.writeDescriptor(clientConfig);
					}
				}
				break;
			case 507:
				if (hrGatt != null) {
					hrGatt.setCharacteristicNotification(characteristic, enabled);
					if (HEART_RATE_UUID.equals(characteristic.getUuid())) {
						BluetoothGattDescriptor clientConfig = characteristic
								.getDescriptor(UUID.fromString(GattUuids.CLIENT_CHARACTERISTIC_CONFIG));
						clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						hrGatt.writeDescriptor(clientConfig);
					}
				}
				break;
		}
	}

	/**
	 * Sends one buffer to the main device's write characteristic without the chunk queue and
	 * without waiting for the write callback. Exceptions, including when no write characteristic
	 * is known, are printed, and the method returns 0 in every case.
	 */
	public int writeValue(byte[] txBuffer) {
		try {
			writeCharacteristic.setValue(txBuffer);
			primaryGatt.writeCharacteristic(writeCharacteristic);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
}
