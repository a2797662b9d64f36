package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the hub-dynamo charger (a device): named FL_BLE, it offers the first serial service
 * of app.detail.GattUuids. Once a second its simple state moves on (a ride at constant speed) and
 * it sends its data lines as 20-byte notifications: $FLV, $FLB, $FLC,0 to 5, and $FL6 (with $FLF)
 * when its hardware version is 6.0.0 or more, else $FLD,19. It takes the app's $FLT commands
 * when their checksum is right and keeps what they set; its $FLP line of settings goes out every
 * five seconds and as the answer to $FLT,5.
 */
public class ChargerStandIn extends GattPeripheral {
    public static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    private final String hardwareVersion;
    private final boolean newFrames;

    // settings kept from the app's commands
    public int wheelSize = 2200;
    public int poles = 14;
    public int altitudeOffset = 0;
    public int consumerRamp = 10;
    public int consumerOffset = 0;
    public int output = 0;
    public String dynamoCommand = "$FLT,16,1";
    public int pulsesPerSecond = 35;
    // baselines of trip ($FLT,6) and navi ($FLT,7): pulse counter and seconds
    public long tripPulses = 0;
    public long tripSeconds = 0;
    public long naviPulses = 0;
    public long naviSeconds = 0;
    public String lastCommand = "";

    // the ride
    public long pulses = 400000;
    public long seconds = 3600;

    public ChargerStandIn(String address, String hardwareVersion) {
        super(address, "FL_BLE", SERVICE, NOTIFY, WRITE);
        this.hardwareVersion = hardwareVersion;
        this.newFrames = Integer.parseInt(hardwareVersion.replace(".", "")) >= 600;
    }

    @Override
    protected void onTick() {
        pulses += pulsesPerSecond;
        seconds++;
        send("$FLV,V1.123456," + hardwareVersion);
        if (newFrames) {
            send("$FL6,1A2B3C,50," + pulsesPerSecond * 10 + ",500,400,300,1234,5200,25," + (4 + 2 * output) + ",0," + pulses + "," + seconds);
            send("$FLF,2,1,0," + dynamoCommand);
        } else {
            send("$FLD,19,0,50," + pulsesPerSecond + ",1.2,1.234,5.2,+,120,0,180,0,1," + pulses / 4096 + ",0," + seconds);
        }
        send("$FLB,215,101325," + (3500 + altitudeOffset * 10) + ",80");
        send("$FLC,0,1200,45,300,4500," + pulsesPerSecond);
        send("$FLC,1,2400,47,310,4600," + pulsesPerSecond);
        send("$FLC,2,9800,880,150,870,140");
        send("$FLC,3,5400,1200,2300,12,0");
        // newer chargers send the overall averages times 8
        int average = newFrames ? pulsesPerSecond * 8 : pulsesPerSecond;
        send("$FLC,4," + average + "," + average + ",30,20,0");
        send("$FLC,5,0,82,3400,12,12582912");
        if (seconds % 5 == 0) {
            sendSettings();
        }
    }

    private void sendSettings() {
        String fields = wheelSize + "," + poles + "," + altitudeOffset * 10 + "," + naviPulses + "," + naviSeconds + ","
                + tripPulses + "," + tripSeconds + ",3400" + (newFrames ? "," + consumerRamp + "," + consumerOffset : "");
        char sum = 0;
        for (char c : fields.replace(",", "").toCharArray()) {
            sum += c;
        }
        send("$FLP," + fields + "," + (int) sum);
    }

    /** The line with "*" and the XOR of its characters after "$" as two hex digits. */
    public static String withChecksum(String line) {
        byte checksum = 0;
        for (int i = 1; i < line.length(); i++) {
            checksum ^= line.charAt(i);
        }
        return String.format("%s*%02X", line, checksum);
    }

    /** Sends one line with its checksum, cut into notifications of 20 bytes. */
    public void send(String line) {
        byte[] bytes = (withChecksum(line) + "\r\n").getBytes(StandardCharsets.US_ASCII);
        for (int start = 0; start < bytes.length; start += 20) {
            notifyValue(Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + 20)));
        }
    }

    @Override
    protected void onWrite(byte[] value) {
        String text = new String(value, StandardCharsets.US_ASCII).trim();
        int star = text.indexOf('*');
        if (!text.startsWith("$FLT,") || star < 0 || !withChecksum(text.substring(0, star)).equals(text)) {
            return;
        }
        lastCommand = text.substring(0, star);
        String[] f = lastCommand.split(",");
        switch (f[1]) {
            case "5":
                sendSettings();
                break;
            case "6":
                tripPulses = newFrames ? pulses : pulses / 4096;
                tripSeconds = seconds;
                break;
            case "7":
                naviPulses = newFrames ? pulses : pulses / 4096;
                naviSeconds = seconds;
                break;
            case "9":
                wheelSize = Integer.parseInt(f[2]);
                poles = Integer.parseInt(f[3]);
                break;
            case "10":
                altitudeOffset = Integer.parseInt(f[2]) / 10;
                break;
            case "13":
                consumerRamp = Integer.parseInt(f[2]);
                consumerOffset = Integer.parseInt(f[3]);
                break;
            case "15":
                output = Integer.parseInt(f[2]);
                break;
            case "16":
                dynamoCommand = lastCommand;
                break;
        }
    }
}
