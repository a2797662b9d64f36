package standin;

import java.util.UUID;

/**
 * Stand-in for a speed/cadence sensor (service 0x1816, measurement 0x2A5B) or a heart-rate sensor
 * (service 0x180D, measurement 0x2A37): once a second it notifies a measurement in the standard
 * format from a simple moving state.
 */
public class SensorStandIn extends GattPeripheral {
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    public static final UUID CSC_SERVICE = UUID.fromString("00001816" + BASE);
    public static final UUID CSC_MEASUREMENT = UUID.fromString("00002a5b" + BASE);
    public static final UUID HR_SERVICE = UUID.fromString("0000180d" + BASE);
    public static final UUID HR_MEASUREMENT = UUID.fromString("00002a37" + BASE);

    private final boolean cadenceSensor;
    public int cadence = 80;
    public int heartRate = 120;
    private long wheelRevolutions = 0;
    private int wheelTime = 0;
    private int crankRevolutions = 0;
    private int crankTime = 0;

    private SensorStandIn(String address, String name, boolean cadenceSensor) {
        super(address, name, cadenceSensor ? CSC_SERVICE : HR_SERVICE, cadenceSensor ? CSC_MEASUREMENT : HR_MEASUREMENT, null);
        this.cadenceSensor = cadenceSensor;
    }

    public static SensorStandIn speedCadence(String address) {
        return new SensorStandIn(address, "CSC", true);
    }

    public static SensorStandIn heartRate(String address) {
        return new SensorStandIn(address, "HRM", false);
    }

    @Override
    protected void onTick() {
        notifyValue(cadenceSensor ? nextCscMeasurement() : new byte[]{0, (byte) heartRate});
    }

    /** Flags (wheel and crank data), wheel revolutions and event time, crank revolutions and event time. */
    public byte[] nextCscMeasurement() {
        wheelRevolutions += 3;
        wheelTime = (wheelTime + 1024) & 0xFFFF;
        crankRevolutions = (crankRevolutions + 1) & 0xFFFF;
        crankTime = (crankTime + 1024 * 60 / cadence) & 0xFFFF;
        return new byte[]{3,
                (byte) wheelRevolutions, (byte) (wheelRevolutions >> 8), (byte) (wheelRevolutions >> 16), (byte) (wheelRevolutions >> 24),
                (byte) wheelTime, (byte) (wheelTime >> 8),
                (byte) crankRevolutions, (byte) (crankRevolutions >> 8),
                (byte) crankTime, (byte) (crankTime >> 8)};
    }
}
