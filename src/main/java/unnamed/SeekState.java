package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Mutable record of stream-seek bookkeeping; every field sits at a sentinel until set, so -1 or
 * Integer.MIN_VALUE means never set.
 */
public class SeekState {

    public int bestFrameStart;
    public int bestPackedSize;
    public int minFrameSize;
    public int readAhead;
    public int totalSamples;
    public int sampleRate;
    public int resolution;
    public int lastSampleCount;
    public int bitsPerSample;
    public long filePosition;
    public int channels;
    public int savedBufferSize;

    public SeekState() {
        reset();
    }

    /**
     * Holds other's monitor while copying so all twelve fields come from one consistent snapshot,
     * provided writers also lock that instance.
     */
    public void copyFrom(SeekState other) {
        synchronized (other) {
            bestFrameStart = other.bestFrameStart;
            bestPackedSize = other.bestPackedSize;
            minFrameSize = other.minFrameSize;
            readAhead = other.readAhead;
            totalSamples = other.totalSamples;
            sampleRate = other.sampleRate;
            channels = other.channels;
            resolution = other.resolution;
            lastSampleCount = other.lastSampleCount;
            bitsPerSample = other.bitsPerSample;
            filePosition = other.filePosition;
            savedBufferSize = other.savedBufferSize;
        }
    }

    /**
     * Sentinels: MIN_VALUE for the frame and sample-count fields, -1 for the rest, and 0 channels.
     */
    public void reset() {
        channels = 0;
        bestFrameStart = Integer.MIN_VALUE;
        bestPackedSize = Integer.MIN_VALUE;
        minFrameSize = -1;
        readAhead = -1;
        totalSamples = -1;
        sampleRate = -1;
        resolution = -1;
        lastSampleCount = Integer.MIN_VALUE;
        bitsPerSample = -1;
        filePosition = -1L;
        savedBufferSize = -1;
    }

    /**
     * Clears the caller's buffer first, so any earlier contents are lost; e.g. a fresh state
     * yields "$0,-1,-2147483648,-2147483648,-1,-1,-1,-1".
     */
    public String format(StringBuffer buffer) {
        buffer.setLength(0);
        buffer.append("$");
        buffer.append(channels);
        buffer.append(',');
        buffer.append(bitsPerSample);
        buffer.append(',');
        buffer.append(bestFrameStart);
        buffer.append(',');
        buffer.append(bestPackedSize);
        buffer.append(',');
        buffer.append(sampleRate);
        buffer.append(',');
        buffer.append(readAhead);
        buffer.append(',');
        buffer.append(resolution);
        buffer.append(',');
        buffer.append(savedBufferSize);
        return buffer.toString();
    }

    /**
     * Persists only eight of the twelve fields (36 bytes: seven ints and one long); read must keep
     * exactly this order.
     */
    public void write(DataOutputStream stream) throws IOException {
        stream.writeInt(bestFrameStart);
        stream.writeInt(bestPackedSize);
        stream.writeInt(readAhead);
        stream.writeInt(sampleRate);
        stream.writeInt(resolution);
        stream.writeInt(bitsPerSample);
        stream.writeLong(filePosition);
        stream.writeInt(channels);
    }

    /**
     * After reading, minFrameSize, totalSamples, lastSampleCount and savedBufferSize keep whatever
     * values they held before.
     */
    public void read(DataInputStream stream) throws IOException {
        bestFrameStart = stream.readInt();
        bestPackedSize = stream.readInt();
        readAhead = stream.readInt();
        sampleRate = stream.readInt();
        resolution = stream.readInt();
        bitsPerSample = stream.readInt();
        filePosition = stream.readLong();
        channels = stream.readInt();
    }
}
