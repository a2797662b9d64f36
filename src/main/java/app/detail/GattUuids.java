package app.detail;

/**
 * Lower-case UUID strings of the services and characteristics that ForumsladerLeService compares.
 */
public class GattUuids {
    public static final String DEVICE_SERVICE_UUID_CSC = "00001816-0000-1000-8000-00805f9b34fb";
    public static final String CSC_MEASUREMENT_CHARACTERISTIC = "00002a5b-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_SERVICE_UUID_HR = "0000180d-0000-1000-8000-00805f9b34fb";
    public static final String HR_MEASUREMENT_CHARACTERISTIC = "00002a37-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    public static final String DEVICE_SERVICE_UUID_FIRST = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String DEVICE_WRITE_UUID_FIRST = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String DEVICE_NOTIFY_UUID_FIRST = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";

    public static final String DEVICE_SERVICE_UUID_SECOND = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_WRITE_UUID_SECOND = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_NOTIFY_UUID_SECOND = "0000ffe1-0000-1000-8000-00805f9b34fb";
}
