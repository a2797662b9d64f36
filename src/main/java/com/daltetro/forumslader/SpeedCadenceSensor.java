package com.daltetro.forumslader;

/**
 * Decodes speed and cadence packets. Byte 0 holds flags, with bit 0 for wheel data and bit 1 for
 * crank data, followed by little-endian fields. Speed and cadence stay -1 until the first packet
 * of each kind.
 */
public class SpeedCadenceSensor {
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private long lastCrankEventTime;
    private long lastWheelEventTime;
    private double prevWheelRevs = -1.0d;
    private double wheelRevs = -1.0d;
    private double crankRevs = -1.0d;
    private double prevCrankRevs = -1.0d;
    private long prevWheelCounter = -1;
    private long wheelCounter = -1;

    private long prevCrankCounter = -1;
    private long crankCounter = -1;

    private long totalWheelTicks = -1;
    private long lastWheelTickDelta = 0;

    private double speed = -1.0d;

    private long cadence = -1;

    private double wheelCircumferenceMm = 2000.0d;
    /**
     * Computed once from the 2000 mm default: 2000 × 0.001 × 3.6 / 2.5 = 2.88, truncated to 2
     * seconds.
     */
    private long stopTimeoutSec = ((long) ((((0.001d * this.wheelCircumferenceMm) * 1.0d) * 3.6d) / 2.5d));
    double distance = -1.0d;
    double rawDistance = -1.0d;

    private boolean hasWheelData = false;

    private boolean hasCrankData = false;

    private int sampleTimeout = 0;

    /**
     * Little-endian unsigned read of 2 or 4 bytes. Any other length, or too few bytes, yields 0.
     * Bytes 01 02 read as 0x0201 = 513.
     */
    public long readUnsigned(byte[] data, int start, int length) {
        if (data.length >= start + length) {
            switch (length) {
                case 2:
                    return (long) ((data[start] & 255) + ((data[start + 1] & 255) << 8));
                case 4:
                    // The top byte is shifted as a long so values of 2^31 and above stay positive.
                    return (long) ((data[start] & 255) + ((data[start + 1] & 255) << 8) + ((data[start + 2] & 255) << 16)) + ((long) (data[start + 3] & 255) << 24);
            }
        }
        return 0;
    }

    public void decodePacket(byte[] data, int len) {
        int dataIndex;
        byte flags = data[0];
        if ((flags & 1) > 0) {
            this.hasWheelData = true;
        } else
            this.hasWheelData = false;

        if (((flags >> 1) & 1) > 0) {
            this.hasCrankData = true;
        } else
            this.hasCrankData = false;

        long nowSec = System.currentTimeMillis() / 1000;

        dataIndex = 1;
        if (this.hasWheelData) {
            this.prevWheelCounter = this.wheelCounter;
            this.prevWheelRevs = this.wheelRevs;
            // Wheel block: a 4-byte counter at offset 1, then a 2-byte value at offset 5 in 1/1024
            // units. The crank block starts at offset 7.
            this.wheelCounter = readUnsigned(data, dataIndex, 4);

            long u = 5;
            double revs = ((double) readUnsigned(data, (int) u, 2)) / 1024.0d;
            this.wheelRevs = revs;

            // The first packet only sets the baseline, and speed becomes 0.
            if (this.speed == -1.0d) {
                this.speed = 0.0d;
                this.lastWheelEventTime = nowSec;
            } else {
                // difference to the previous event value, allowing for 16-bit rollover
                if (this.prevWheelRevs >= 0.0d) {
                    if (this.prevWheelRevs <= revs) {
                        revs -= this.prevWheelRevs;
                    } else {
                        // 63.9990234375 is 65535 / 1024, the largest 16-bit value in these units.
                        // A previous 63.5 and a current 0.5 give a difference of about 1.0.
                        revs = (63.9990234375d - this.prevWheelRevs) + revs;
                    }
                }
                long ticks = this.wheelCounter - this.prevWheelCounter;
                // A counter that goes backwards is treated as a reset and yields no ticks.
                if (this.wheelCounter < this.prevWheelCounter) {
                    ticks = 0;
                    this.prevWheelCounter = this.wheelCounter;
                }
                if (ticks > 0) {
                    this.lastWheelTickDelta = ticks;
                }
                this.totalWheelTicks += ticks;
                // without new data the last speed is kept until the stop timeout expires
                double newSpeed = this.speed;
                // While waiting, the last nonzero tick delta is still added to the total, so
                // distance keeps growing.
                if ((revs <= 0.0d || ticks <= 0) && nowSec - this.lastWheelEventTime < this.stopTimeoutSec) {
                    this.totalWheelTicks += this.lastWheelTickDelta;
                } else {
                    newSpeed = 0.0d;
                }
                if (revs > 0.0d && ticks > 0) {
                    // Speed in km/h from metres per tick over the 1/1024 value. With 2000 mm, 3
                    // ticks over 1.5 give 2 × 3 / 1.5 × 3.6 = 14.4.
                    newSpeed = (((((double) this.wheelCircumferenceMm) * 0.001d) * ((double) ticks)) / revs) * 3.6d;
                    this.lastWheelEventTime = nowSec;
                }
                this.speed = newSpeed;
                this.distance = (((double) this.wheelCircumferenceMm) * 0.001d) * ((double) this.totalWheelTicks);
                // rawDistance uses the raw counter, while distance uses the accumulated ticks.
                this.rawDistance = (((double) this.wheelCircumferenceMm) * 0.001d) * ((double) this.wheelCounter);
            }
            dataIndex = 7;
        }

        if (this.hasCrankData) {
            this.prevCrankCounter = this.crankCounter;
            this.crankCounter = readUnsigned(data, dataIndex, 2);
            dataIndex += 2;
            long crankCounterDelta = this.crankCounter - this.prevCrankCounter;
            if (this.crankCounter < this.prevCrankCounter) {
                this.prevCrankCounter = this.prevCrankCounter - 65536L;
                crankCounterDelta = this.crankCounter - this.prevCrankCounter;
            }

            this.prevCrankRevs = this.crankRevs;
            double crankRevDelta = ((double) readUnsigned(data, dataIndex, 2)) / 1024.0d;
            this.crankRevs = crankRevDelta;

            if (this.cadence == -1) {
                this.lastCrankEventTime = nowSec;
                this.cadence = 0;
            } else {
                if (this.prevCrankRevs >= 0.0d) {
                    if (this.prevCrankRevs <= crankRevDelta) {
                        crankRevDelta -= this.prevCrankRevs;
                    } else {
                        crankRevDelta = (63.9990234375d - this.prevCrankRevs) + crankRevDelta;
                    }
                }
                // Cadence falls to 0 once 4 seconds pass without new crank data. Before that, the
                // last value is kept.
                if ((crankRevDelta <= 0.0d || crankCounterDelta <= 0) && nowSec - this.lastCrankEventTime >= 4) {
                    this.cadence = 0;
                } else if (crankRevDelta > 0.0d && crankCounterDelta > 0) {
                    // Counts per unit × 60, so 2 counts over 1.5 give 80.
                    this.cadence = (int) ((((double) crankCounterDelta) / crankRevDelta) * 60.0d);
                    this.lastCrankEventTime = nowSec;
                }
            }
            Forumslader.values.setLong(426, this.cadence);
            Forumslader.values.setLong(620, this.crankCounter);

            // Keys 621 and 622 each hold a base counter. The delta from each base allows one
            // 16-bit wrap, so base 65000 and counter 100 give 636.
            long crankCountLow = Forumslader.values.getLong(621);
            long leftCrankDelta = crankCountLow <= this.crankCounter ? this.crankCounter - crankCountLow : (this.crankCounter + 65536) - crankCountLow;
            long overflowCount623 = Forumslader.values.getLong(623);
            // A new total below the stored one means the counter wrapped again. The overflow count
            // is raised by one, which adds 65536.
            if ((overflowCount623 * 65536) + leftCrankDelta < Forumslader.values.getLong(313)) {
                overflowCount623++;
                Forumslader.values.setLong(623, overflowCount623);
            }

            Forumslader.values.setLong(313, leftCrankDelta + (overflowCount623 * 65536));

            crankCountLow = Forumslader.values.getLong(622);
            leftCrankDelta = crankCountLow <= this.crankCounter ? this.crankCounter - crankCountLow : (this.crankCounter + 65536) - crankCountLow;
            overflowCount623 = Forumslader.values.getLong(624);
            if ((overflowCount623 * 65536) + leftCrankDelta < Forumslader.values.getLong(213)) {
                overflowCount623++;
                Forumslader.values.setLong(624, overflowCount623);
            }

            Forumslader.values.setLong(213, leftCrankDelta + (overflowCount623 * 65536));

            // Each crank packet restarts a 50-step countdown that decrementTimeout lowers to 0.
            // Wheel-only packets leave it unchanged.
            this.sampleTimeout = 50;
        }
    }

    public void decrementTimeout() {
        if (this.sampleTimeout > 0) {
            this.sampleTimeout--;
        }
    }

    public int getTimeout() {
        return this.sampleTimeout;
    }
}
