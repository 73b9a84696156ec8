/*
 * Holds one GPS fix as plain int fields that reset fills with sentinels. copyFrom takes a
 * consistent copy by locking the source. format builds a comma-separated text line. write and read
 * move eight of the fields to and from a binary stream in one fixed order, so the two methods must
 * change together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One GPS fix (position in degrees times 1e6); every field sits at a sentinel until set, so -1 or
 * Integer.MIN_VALUE means never set.
 */
public class GpsFix {

    public int latitudeE6;
    public int longitudeE6;
    public int minFrameSize;
    public int course;
    public int totalSamples;
    public int groundSpeed;
    public int satellitesUsed;
    public int altitude;
    public int gpsTime;
    public long receivedAt;
    public int fixStatus;
    public int hdop;

    public GpsFix() {
        reset();
    }

    /**
     * Only the source is locked, so its writer cannot change it mid-copy; this object itself is
     * not locked.
     */
    public void copyFrom(GpsFix other) {
        synchronized (other) {
            latitudeE6 = other.latitudeE6;
            longitudeE6 = other.longitudeE6;
            minFrameSize = other.minFrameSize;
            course = other.course;
            totalSamples = other.totalSamples;
            groundSpeed = other.groundSpeed;
            fixStatus = other.fixStatus;
            satellitesUsed = other.satellitesUsed;
            altitude = other.altitude;
            gpsTime = other.gpsTime;
            receivedAt = other.receivedAt;
            hdop = other.hdop;
        }
    }

    /**
     * Sentinels: MIN_VALUE for the position and altitude fields, -1 for the rest, and 0 fixStatus.
     */
    public void reset() {
        fixStatus = 0;
        latitudeE6 = Integer.MIN_VALUE;
        longitudeE6 = Integer.MIN_VALUE;
        minFrameSize = -1;
        course = -1;
        totalSamples = -1;
        groundSpeed = -1;
        satellitesUsed = -1;
        altitude = Integer.MIN_VALUE;
        gpsTime = -1;
        receivedAt = -1L;
        hdop = -1;
    }

    /**
     * The buffer is cleared first so it can be reused. After reset the result is
     * "$0,-1,-2147483648,-2147483648,-1,-1,-1,-1": status, time, latitude, longitude, speed,
     * course, satellites, hdop.
     */
    public String format(StringBuffer buffer) {
        buffer.setLength(0);
        buffer.append("$");
        buffer.append(fixStatus);
        buffer.append(',');
        buffer.append(gpsTime);
        buffer.append(',');
        buffer.append(latitudeE6);
        buffer.append(',');
        buffer.append(longitudeE6);
        buffer.append(',');
        buffer.append(groundSpeed);
        buffer.append(',');
        buffer.append(course);
        buffer.append(',');
        buffer.append(satellitesUsed);
        buffer.append(',');
        buffer.append(hdop);
        return buffer.toString();
    }

    /**
     * Writes 36 bytes: seven ints and one long. minFrameSize, totalSamples, altitude and hdop are
     * not written.
     */
    public void write(DataOutputStream stream) throws IOException {
        stream.writeInt(latitudeE6);
        stream.writeInt(longitudeE6);
        stream.writeInt(course);
        stream.writeInt(groundSpeed);
        stream.writeInt(satellitesUsed);
        stream.writeInt(gpsTime);
        stream.writeLong(receivedAt);
        stream.writeInt(fixStatus);
    }

    /**
     * After reading, minFrameSize, totalSamples, altitude and hdop keep whatever
     * values they held before.
     */
    public void read(DataInputStream stream) throws IOException {
        // The read order must match write field for field, or every value after the first mismatch
        // is shifted.
        latitudeE6 = stream.readInt();
        longitudeE6 = stream.readInt();
        course = stream.readInt();
        groundSpeed = stream.readInt();
        satellitesUsed = stream.readInt();
        gpsTime = stream.readInt();
        receivedAt = stream.readLong();
        fixStatus = stream.readInt();
    }
}
