/*
 * Parses NMEA sentences from a GPS byte stream into GpsFix values. feed runs a byte-by-byte state
 * machine that keeps its state between calls and collects each sentence's type and fields.
 * processSentence then dispatches by type to parsers that fill the working fix, current. Only an
 * RMC sentence publishes: current is copied into snapshot under the lock, counted and then reset.
 * GGA and GSA values therefore reach a published fix only when they arrive before that cycle's
 * RMC. Readers take the latest fix through copyTo.
 */
package unnamed;

public class NmeaParser
{
    public Satellite[] satellites;
    private final int satelliteCount;
    private final byte waitingForStart;
    private final byte readingType;
    private final byte readingFields;
    private final short maxTypeLength;
    private final short bufferSize;
    /**
     * One of waitingForStart, readingType or readingFields; typeLength and sentenceLength count
     * the characters stored so far for the current sentence.
     */
    private byte state;
    private short typeLength;
    private short sentenceLength;
    private char[] typeBuf;
    private char[] sentenceBuf;
    private GpsFix current;
    private GpsFix snapshot;
    private Object lock;
    private int count;
    
    public NmeaParser() {
        this.satelliteCount = 36;
        this.waitingForStart = 0;
        this.readingType = 1;
        this.readingFields = 2;
        this.maxTypeLength = 8;
        this.bufferSize = 256;
        this.typeBuf = new char[this.maxTypeLength];
        this.sentenceBuf = new char[this.bufferSize];
        this.current = new GpsFix();
        this.snapshot = new GpsFix();
        this.lock = new Object();
        this.count = 0;
        this.state = this.waitingForStart;
        this.current.reset();
        this.snapshot.reset();
        this.satellites = new Satellite[this.satelliteCount];
        for (int i = 0; i < this.satellites.length; ++i) {
            this.satellites[i] = new Satellite();
        }
    }
    
    public void feed(final byte[] array, final int n) {
        byte b = 0;
        for (int i = 0; i < n; ++i) {
            b = array[i];
            // The case labels 0, 1 and 2 are the values of waitingForStart, readingType and
            // readingFields; any other state falls back to waiting.
            switch (this.state) {
                default: {
                    this.state = this.waitingForStart;
                    break;
                }
                case 0: {
                    // Byte 36 ('$') starts a sentence and clears both lengths; every byte before
                    // it is skipped, including the checksum and line end of the previous sentence.
                    if (b == 36) {
                        this.typeLength = 0;
                        this.sentenceLength = 0;
                        this.state = this.readingType;
                        break;
                    }
                    break;
                }
                case 1: {
                    // A ',' (44) or '*' (42) ends the type and is not stored, so sentenceBuf
                    // starts with field 0.
                    if (b == 44 || b == 42) {
                        this.state = this.readingFields;
                        break;
                    }
                    this.typeBuf[this.typeLength++] = (char)b;
                    // A type longer than maxTypeLength - 1 characters drops the sentence.
                    if (this.typeLength >= this.maxTypeLength) {
                        this.state = this.waitingForStart;
                        break;
                    }
                    break;
                }
                case 2: {
                    if (b == 42) {
                        this.processSentence();
                        this.state = this.waitingForStart;
                        break;
                    }
                    if (b == 13) {
                        this.processSentence();
                        this.state = this.waitingForStart;
                        // A CR ends the sentence; the rest of the chunk is read on.
                        break;
                    }
                    this.sentenceBuf[this.sentenceLength] = (char)b;
                    // A sentence that reaches 256 field characters is dropped without being
                    // parsed.
                    if (++this.sentenceLength >= this.bufferSize) {
                        this.state = this.waitingForStart;
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    public void processSentence() {
        // Type bytes are compared as ASCII: 'G','P' followed by GGA, RMC, GSV or GSA. GSV is
        // matched but not parsed, and every other type is ignored.
        if (71 == this.typeBuf[0] && 80 == this.typeBuf[1]) {
            if (71 == this.typeBuf[2] && 71 == this.typeBuf[3] && 65 == this.typeBuf[4]) {
                this.parseGga();
            }
            else if (82 == this.typeBuf[2] && 77 == this.typeBuf[3] && 67 == this.typeBuf[4]) {
                this.parseRmc();
                this.publish();
            }
            else if (71 == this.typeBuf[2] && 83 == this.typeBuf[3] && 86 == this.typeBuf[4]) {}
            else if (71 == this.typeBuf[2] && 83 == this.typeBuf[3] && 65 == this.typeBuf[4]) {
                this.parseGsa();
            }
        }
    }
    
    public void parseRmc() {
        final int field = this.findField(0);
        if (-1 != field) {
            // hhmmss.sss -> milliseconds of the day
            final int number = this.parseNumber(field, 3);
            // For example, 123456.789 read as 123456789 gives hours 12, minutesPart 3456789,
            // minutes 34, secondsPart 56789 and seconds 56, so gpsTime is (43200 + 2040 + 56) *
            // 1000 + 789 = 45296789.
            final int hours = number / 10000000;
            final int hourSeconds = hours * 3600;
            final int minutesPart = number - hours * 10000000;
            final int minutes = minutesPart / 100000;
            final int totalSeconds = hourSeconds + minutes * 60;
            final int secondsPart = minutesPart - minutes * 100000;
            final int seconds = secondsPart / 1000;
            this.current.gpsTime = (totalSeconds + seconds) * 1000 + (secondsPart - seconds * 1000);
        }
        final int field2 = this.findField(1);
        // fixStatus is 1 only for status 'A'; any other letter, or an empty field, gives 2.
        if (-1 != field2 && this.sentenceBuf[field2] == 'A') {
            this.current.fixStatus = 1;
        }
        else {
            this.current.fixStatus = 2;
        }
        final int field3 = this.findField(2);
        if (-1 != field3) {
            this.current.latitudeE6 = this.parseCoordinate(field3);
        }
        final int field4 = this.findField(3);
        // The hemisphere letter is applied after the value, so 'S' or 'W' negates it and any other
        // letter leaves it positive.
        if (-1 != field4 && this.sentenceBuf[field4] == 'S') {
            this.current.latitudeE6 = -this.current.latitudeE6;
        }
        final int field5 = this.findField(4);
        if (-1 != field5) {
            this.current.longitudeE6 = this.parseCoordinate(field5);
        }
        final int field6 = this.findField(5);
        if (-1 != field6 && this.sentenceBuf[field6] == 'W') {
            this.current.longitudeE6 = -this.current.longitudeE6;
        }
        final int field7 = this.findField(6);
        if (-1 != field7) {
            final int knots = this.parseNumber(field7, 4);
            // Knots with 4 decimals to tenths of m/s (times 1.852/3.6), e.g. 10 knots is 100000,
            // giving 51 after truncation.
            this.current.groundSpeed = knots * 185 / 36 / 10000;
        }
        final int field8 = this.findField(7);
        if (-1 != field8) {
            this.current.course = this.parseNumber(field8, 0);
        }
    }
    
    public void parseGga() {
        // Uses GGA field 6 (satellites in use) and field 8 (altitude), both read with no decimals.
        final int field = this.findField(6);
        if (-1 != field) {
            this.current.satellitesUsed = this.parseNumber(field, 0);
        }
        final int field2 = this.findField(8);
        if (-1 != field2) {
            this.current.altitude = this.parseNumber(field2, 0);
        }
    }
    
    public void parseGsa() {
        // Field 15 of GSA holds the HDOP, read with one decimal place.
        final int field = this.findField(15);
        if (-1 != field) {
            this.current.hdop = this.parseNumber(field, 1);
        }
    }
    
    /**
     * Turns ddmm.mmmm or dddmm.mmmm into millionths of a degree. For example, 4807.0380 read as
     * 48070380 gives degrees 48000000 and a minutes part of 70380; 70380 * 100 / 60 = 117300, so
     * the result is 48117300.
     */
    private int parseCoordinate(final int start) {
        final int number = this.parseNumber(start, 4);
        final int degrees = number / 1000000 * 1000000;
        return degrees + (number - degrees) * 100 / 60;
    }
    
    public int parseNumber(final int start, final int decimals) {
        return StringCodec.parseDecimal(this.sentenceBuf, this.sentenceLength, start, decimals);
    }
    
    /**
     * Returns the start of the given field (0-based after the type), or -1 when the field is empty
     * or missing.
     */
    public int findField(final int index) {
        if (this.sentenceBuf == null) {
            return -1;
        }
        // Field n starts just after the n-th comma, so index 0 returns 0 without scanning. In
        // "123519,A,4807.038", field 1 starts at position 7.
        int i = 0;
        int commas = 0;
        while (commas != index && i < this.sentenceLength) {
            if (this.sentenceBuf[i] == ',') {
                ++commas;
            }
            ++i;
            if (1 > this.sentenceLength) {
                return -1;
            }
        }
        if (commas != index || i >= this.sentenceLength || this.sentenceBuf[i] == ',' || this.sentenceBuf[i] == '*') {
            return -1;
        }
        return i;
    }
    
    private void publish() {
        // The lock stops copyTo from reading a half-copied snapshot. current is reset afterwards,
        // outside the lock, and copyTo never reads it.
        synchronized (this.lock) {
            this.snapshot.copyFrom(this.current);
            this.snapshot.receivedAt = System.currentTimeMillis();
            // count grows once per published fix, not once per sentence, so a changed value from
            // copyTo means a newer fix.
            ++this.count;
        }
        this.current.reset();
    }
    
    /**
     * Copies the latest published fix into the caller's object and returns the count read under
     * the same lock, so the two belong together.
     */
    public int copyTo(final GpsFix seekState) {
        synchronized (this.lock) {
            seekState.copyFrom(this.snapshot);
            return this.count;
        }
    }
    
    /**
     * Reads count without taking the lock.
     */
    public int getSentenceCount() {
        return this.count;
    }
}
