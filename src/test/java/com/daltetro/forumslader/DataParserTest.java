/*
 * Feeds charger text lines straight into Forumslader.flReceiver and reads what landed in the
 * static Forumslader.values store. The tests cover line assembly from byte chunks, checksum
 * rejection, the settings line's extra sum, the pending wheel-size handshake, per-field number
 * errors, outgoing command checksums and the device info read from version and feature lines.
 * Incoming lines are built with ChargerStandIn.withChecksum so that each carries the checksum the
 * parser checks. The main activity that AppTestBase started is running throughout.
 */
package com.daltetro.forumslader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.ChargerStandIn.withChecksum;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DataParserTest extends AppTestBase {

    /** The 10-field $FLP line with its 16-bit sum over the fields' characters. */
    private static String settingsLine(String fields, int sumOffset) {
        // The sum is a char, so it wraps at 16 bits. Commas are removed first, so only the fields'
        // characters count: fields "1,2" give 49 + 50 = 99.
        char sum = 0;
        for (char c : fields.replace(",", "").toCharArray()) {
            sum += c;
        }
        // sumOffset lets a test append a wrong sum; 0 gives the correct one.
        return withChecksum("$FLP," + fields + "," + (sum + sumOffset));
    }

    @Test
    public void receiveGathersNotificationsIntoLines() {
        byte[] bytes = (withChecksum("$FLB,215,101325,3500,80") + "\r\n" + withChecksum("$FLC,5,0,82,3400,12,12582912") + "\r\n")
                .getBytes(StandardCharsets.US_ASCII);
        // Sent in 7-byte slices so that lines break mid-field and across the CR LF boundary, which
        // makes the receiver buffer until a line end arrives. The last slice is shorter when the
        // length is not a multiple of 7.
        for (int start = 0; start < bytes.length; start += 7) {
            byte[] chunk = new byte[Math.min(7, bytes.length - start)];
            System.arraycopy(bytes, start, chunk, 0, chunk.length);
            Forumslader.flReceiver.receive(chunk, chunk.length);
        }
        // A value from each of the two lines arrived, so neither line was lost at a slice edge.
        assertEquals(101325, Forumslader.values.getLong(401));
        assertEquals(3400, Forumslader.values.getLong(418));
    }

    @Test
    public void aLineWithAWrongChecksumIsIgnored() {
        String good = withChecksum("$FLB,215,101325,3500,80");
        // Swaps only the last checksum character for a digit different from it, so everything but
        // the checksum stays valid.
        String bad = good.substring(0, good.length() - 1) + (good.endsWith("0") ? "1" : "0");
        assertFalse(Forumslader.flReceiver.parseData(bad));
        // A rejected line writes nothing to values.
        assertEquals(0, Forumslader.values.getLong(401));
        assertTrue(Forumslader.flReceiver.parseData(good));
        assertEquals(101325, Forumslader.values.getLong(401));
    }

    @Test
    public void settingsLineNeedsItsSum() {
        // With a sum one too high the line is still accepted, but 503 holds 2250 instead of the
        // 2100 sent. With the correct sum the field is taken as sent, and the sixth field, 3,
        // lands in 607.
        assertTrue(Forumslader.flReceiver.parseData(settingsLine("2100,14,0,1,2,3,4,3400", 1)));
        assertEquals(2250, Forumslader.values.getLong(503));
        Forumslader.flReceiver.parseData(settingsLine("2100,14,0,1,2,3,4,3400", 0));
        assertEquals(2100, Forumslader.values.getLong(503));
        assertEquals(3, Forumslader.values.getLong(607));
    }

    @Test
    public void pendingWheelSizeClearsOnlyOnItsEcho() {
        // While wheelSizePending is set, a settings line that reports a different first field does
        // not overwrite 503. The stored value is queued again in a $FLT,9 command that carries the
        // line's second field, 14.
        Forumslader.values.setLong(503, 2100);
        Forumslader.wheelSizePending = true;
        Forumslader.flReceiver.parseData(settingsLine("2200,14,0,1,2,3,4,3400", 0));
        assertTrue(Forumslader.wheelSizePending);
        assertEquals(2100, Forumslader.values.getLong(503));
        assertTrue(Forumslader.commandQueue.contains("$FLT,9,2100,14;\n"));

        // Once the reported value matches the stored one, the flag clears and the value is also
        // copied into 612.
        Forumslader.flReceiver.parseData(settingsLine("2100,14,0,1,2,3,4,3400", 0));
        assertFalse(Forumslader.wheelSizePending);
        assertEquals(2100, Forumslader.values.getLong(612));
    }

    @Test
    public void aNumberThatDoesNotParseSkipsOnlyItsField() {
        // A number that fails to parse leaves 401 at zero, while the next field, 3500, still
        // reaches 402.
        assertTrue(Forumslader.flReceiver.parseData(withChecksum("$FLB,215,99999999999,3500,80")));
        assertEquals(0, Forumslader.values.getLong(401));
        assertEquals(3500, Forumslader.values.getLong(402));
        // '-+1.2' and '+' are malformed in this line. 407 still gets 1.234, and 409 reads 0.0.
        Forumslader.flReceiver.parseData(withChecksum("$FLD,19,0,50,35,-+1.2,1.234,5.2,+,120,0,180,0,1,97,0,3600"));
        assertEquals(1.234, Forumslader.values.getDouble(407), 0.0001);
        assertEquals(0.0, Forumslader.values.getDouble(409), 0.0001);
    }

    @Test
    public void commandsGetTheChargersChecksum() {
        // The trailing ';' is replaced by '*' and the checksum, and the newline stays.
        assertEquals("$FLT,5*47\n", Forumslader.flReceiver.appendChecksum("$FLT,5;\n"));
    }

    @Test
    public void deviceInfoReadsTheLastFrameAndVersion() {
        Forumslader.flReceiver.parseData(withChecksum("$FLV,V1.123456,6.1.0"));
        Forumslader.flReceiver.parseData(withChecksum("$FLF,2,1,0,$FLT,16,1"));
        // refresh derives the counts and the dynamo command from the last $FLF line, and the
        // hardware version from the $FLV version text: 6.1.0 gives 610.
        Forumslader.deviceInfo.refresh();
        assertEquals(610, Forumslader.deviceInfo.getHardwareVersion());
        assertEquals(2, Forumslader.deviceInfo.getCellTypeCount());
        assertEquals(1, Forumslader.deviceInfo.getCellTypeVariantCount());
        assertEquals(0, Forumslader.deviceInfo.getLegacyCellTypeCount());
        assertEquals("$FLT,16,1", Forumslader.deviceInfo.getDynamoCommand());
    }
}
