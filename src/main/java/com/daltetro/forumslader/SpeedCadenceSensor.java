/*
 * Decodes sensor packets made of a flags byte followed by an optional wheel block and an optional
 * crank block. Each decodePacket call moves the current counters and event times into the previous
 * ones and turns their differences into speed in km/h, distance in metres and cadence per minute,
 * allowing for 16-bit wraparound. Crank results are also written into the shared
 * Forumslader.values store. Each crank packet resets a sample countdown to 50, which
 * decrementTimeout lowers and getTimeout reports.
 */
package com.daltetro.forumslader;

public class SpeedCadenceSensor {
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private long lastCrankEventTime;
    private long lastWheelEventTime;
    /**
     * Times and counters start at -1, meaning no packet has been seen yet.
     */
    private double prevWheelTime = -1.0d;
    private double wheelTime = -1.0d;
    private double crankTime = -1.0d;
    private double prevCrankTime = -1.0d;
    private long prevWheelCounter = -1;
    private long wheelCounter = -1;

    private long prevCrankCounter = -1;
    private long crankCounter = -1;

    private long totalWheelTicks = -1;
    /**
     * Tick count of the last packet that moved the wheel, reused to extend distance while the
     * speed is held.
     */
    private long lastWheelTickDelta = 0;

    private double speed = -1.0d;

    private long cadence = -1;

    private double wheelCircumferenceMm = 2000.0d;
    /**
     * Computed once from the default circumference: 0.001 × 2000 × 3.6 / 2.5 = 2.88, truncated to
     * 2 seconds.
     */
    private long stopTimeoutSec = ((long) ((((0.001d * this.wheelCircumferenceMm) * 1.0d) * 3.6d) / 2.5d));
    double distance = -1.0d;
    double rawDistance = -1.0d;

    private boolean hasWheelData = false;

    private boolean hasCrankData = false;

    private int sampleTimeout = 0;

    /**
     * Little-endian unsigned read of 2 or 4 bytes; any other length, or a range past the end of
     * the array, gives 0. For example, bytes 0x34, 0x12 give 0x1234 = 4660.
     */
    public long readUnsigned(byte[] data, int start, int length) {
        if (data.length >= start + length) {
            switch (length) {
                case 2:
                    return (long) ((data[start] & 255) + ((data[start + 1] & 255) << 8));
                case 4:
                    // The top byte is widened to long before its shift, so values from 2^31 upward
                    // stay positive.
                    return (long) ((data[start] & 255) + ((data[start + 1] & 255) << 8) + ((data[start + 2] & 255) << 16)) + ((long) (data[start + 3] & 255) << 24);
            }
        }
        return 0;
    }

    public void decodePacket(byte[] data, int len) {
        int dataIndex;
        // Bit 0 marks a wheel block and bit 1 a crank block.
        byte flags = data[0];
        if ((flags & 1) > 0) {
            this.hasWheelData = true;
        } else
            this.hasWheelData = false;

        if (((flags >> 1) & 1) > 0) {
            this.hasCrankData = true;
        } else
            this.hasCrankData = false;

        // Whole seconds of wall-clock time, used for the stop timeouts.
        long nowSec = System.currentTimeMillis() / 1000;

        dataIndex = 1;
        if (this.hasWheelData) {
            this.prevWheelCounter = this.wheelCounter;
            this.prevWheelTime = this.wheelTime;
            // Wheel block: a 4-byte counter at offset 1, then a 2-byte event time at offset 5 in
            // 1/1024 s. The crank block starts at offset 7.
            this.wheelCounter = readUnsigned(data, dataIndex, 4);

            double seconds = readUnsigned(data, 5, 2) / 1024.0d;
            this.wheelTime = seconds;

            // The first wheel packet only records a baseline: speed 0 and no differences.
            if (this.speed == -1.0d) {
                this.speed = 0.0d;
                this.lastWheelEventTime = nowSec;
            } else {
                // difference to the previous event value, allowing for 16-bit rollover
                if (this.prevWheelTime >= 0.0d) {
                    if (this.prevWheelTime <= seconds) {
                        seconds -= this.prevWheelTime;
                    } else {
                        // 63.9990234375 is 65535 / 1024, the largest 16-bit time in seconds.
                        // A previous 63.5 and a current 0.5 give a difference of about 1.0.
                        seconds = (63.9990234375d - this.prevWheelTime) + seconds;
                    }
                }
                long ticks = this.wheelCounter - this.prevWheelCounter;
                // A counter that went backwards counts as no movement.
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
                // With no new ticks or no elapsed time, the old speed is kept within
                // stopTimeoutSec of the last moving packet and distance grows by the last tick
                // delta; after that, speed drops to 0.
                if ((seconds <= 0.0d || ticks <= 0) && nowSec - this.lastWheelEventTime < this.stopTimeoutSec) {
                    this.totalWheelTicks += this.lastWheelTickDelta;
                } else {
                    newSpeed = 0.0d;
                }
                if (seconds > 0.0d && ticks > 0) {
                    // Speed in km/h from metres per tick over the seconds between events. With
                    // 2000 mm, 3 ticks in 1.5 s give 2 × 3 / 1.5 × 3.6 = 14.4.
                    newSpeed = (((((double) this.wheelCircumferenceMm) * 0.001d) * ((double) ticks)) / seconds) * 3.6d;
                    this.lastWheelEventTime = nowSec;
                }
                this.speed = newSpeed;
                // distance includes the extra ticks added while the speed is held; rawDistance
                // uses only the sensor's own counter.
                this.distance = (((double) this.wheelCircumferenceMm) * 0.001d) * ((double) this.totalWheelTicks);
                this.rawDistance = (((double) this.wheelCircumferenceMm) * 0.001d) * ((double) this.wheelCounter);
            }
            dataIndex = 7;
        }

        // Crank block: a 2-byte count, then a 2-byte event time in 1/1024 s, at offset 7 after a
        // wheel block or at offset 1 without one.
        if (this.hasCrankData) {
            this.prevCrankCounter = this.crankCounter;
            this.crankCounter = readUnsigned(data, dataIndex, 2);
            dataIndex += 2;
            long crankCounterDelta = this.crankCounter - this.prevCrankCounter;
            // On 16-bit wrap, shifting the previous count down by 65536 keeps the delta positive,
            // so 65530 followed by 4 gives 10.
            if (this.crankCounter < this.prevCrankCounter) {
                this.prevCrankCounter = this.prevCrankCounter - 65536L;
                crankCounterDelta = this.crankCounter - this.prevCrankCounter;
            }

            this.prevCrankTime = this.crankTime;
            double crankSeconds = ((double) readUnsigned(data, dataIndex, 2)) / 1024.0d;
            this.crankTime = crankSeconds;

            // The first crank packet only sets the baseline, with cadence 0.
            if (this.cadence == -1) {
                this.lastCrankEventTime = nowSec;
                this.cadence = 0;
            } else {
                if (this.prevCrankTime >= 0.0d) {
                    if (this.prevCrankTime <= crankSeconds) {
                        crankSeconds -= this.prevCrankTime;
                    } else {
                        crankSeconds = (63.9990234375d - this.prevCrankTime) + crankSeconds;
                    }
                }
                // After 4 s without new revolutions, cadence drops to 0; before that, the last
                // value is kept.
                if ((crankSeconds <= 0.0d || crankCounterDelta <= 0) && nowSec - this.lastCrankEventTime >= 4) {
                    this.cadence = 0;
                } else if (crankSeconds > 0.0d && crankCounterDelta > 0) {
                    // Counts per second × 60, so 2 counts in 1.5 s give 80.
                    this.cadence = (int) ((((double) crankCounterDelta) / crankSeconds) * 60.0d);
                    this.lastCrankEventTime = nowSec;
                }
            }
            Forumslader.values.setLong(426, this.cadence);
            Forumslader.values.setLong(620, this.crankCounter);

            // Each running total is the 16-bit count since a stored base, wrapping through 65536,
            // plus 65536 times a stored overflow count; for example, base 100 and count 50 give
            // 65486. If the new total would fall below the stored total, the overflow count rises
            // by one first, so a stored total of 65530 followed by 4 becomes 65540.
            long baseCount = Forumslader.values.getLong(621);
            long countSinceBase = baseCount <= this.crankCounter ? this.crankCounter - baseCount : (this.crankCounter + 65536) - baseCount;
            long overflowCount = Forumslader.values.getLong(623);
            if ((overflowCount * 65536) + countSinceBase < Forumslader.values.getLong(313)) {
                overflowCount++;
                Forumslader.values.setLong(623, overflowCount);
            }

            Forumslader.values.setLong(313, countSinceBase + (overflowCount * 65536));

            // The second total uses the same steps with its own base, overflow and total keys.
            baseCount = Forumslader.values.getLong(622);
            countSinceBase = baseCount <= this.crankCounter ? this.crankCounter - baseCount : (this.crankCounter + 65536) - baseCount;
            overflowCount = Forumslader.values.getLong(624);
            if ((overflowCount * 65536) + countSinceBase < Forumslader.values.getLong(213)) {
                overflowCount++;
                Forumslader.values.setLong(624, overflowCount);
            }

            Forumslader.values.setLong(213, countSinceBase + (overflowCount * 65536));

            // Only crank packets restart the countdown; wheel-only packets leave it unchanged.
            this.sampleTimeout = 50;
        }
    }

    /**
     * Counts down toward 0 and stops there; the caller decides how often it is called.
     */
    public void decrementTimeout() {
        if (this.sampleTimeout > 0) {
            this.sampleTimeout--;
        }
    }

    public int getTimeout() {
        return this.sampleTimeout;
    }
}
