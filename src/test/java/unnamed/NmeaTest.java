/*
 * Turns NMEA sentences, fed in byte chunks, into a GpsFix, reading the parser's state with copyTo.
 * sentence wraps a body in $, an XOR checksum after *, and CRLF. feed passes the ASCII bytes of a
 * string in one call. The tests cover a fix split across chunks, a wrong checksum, sentences
 * without checksums, a sentence that ends early, and a field that fills the buffer. Only RMC
 * sentences raise getSentenceCount.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** NMEA sentences as the receiver sends them, to the fix the rest of the program reads. */
public class NmeaTest {
    /**
     * The S and W hemispheres should yield a negative latitude and longitude.
     */
    static final String GGA = "GPGGA,123519.250,4807.0380,S,01131.0000,W,1,08,0.9,545.4,M,46.9,M,,";
    static final String GSA = "GPGSA,A,3,04,05,09,12,17,20,24,29,,,,,1.6,0.9,1.3";
    static final String RMC = "GPRMC,123519.250,A,4807.0380,S,01131.0000,W,10.0,84.4,230394,003.1,W";

    static String sentence(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        // The checksum XORs every character between $ and *, printed as two upper-case hex digits.
        return "$" + body + "*" + String.format("%02X", sum) + "\r\n";
    }

    static void feed(NmeaParser parser, String text) throws Exception {
        byte[] bytes = text.getBytes("US-ASCII");
        parser.feed(bytes, bytes.length);
    }

    static GpsFix fix(NmeaParser parser) {
        GpsFix fix = new GpsFix();
        parser.copyTo(fix);
        return fix;
    }

    @Test
    public void ggaGsaThenRmcAcrossChunksGiveOneFix() throws Exception {
        NmeaParser parser = new NmeaParser();
        String stream = sentence(GGA) + sentence(GSA) + sentence(RMC);
        // The cut falls inside RMC's latitude, so that sentence spans two feeds.
        int cut = stream.indexOf("4807", stream.indexOf("GPRMC"));
        feed(parser, stream.substring(0, cut));
        assertEquals("only RMC publishes", 0, parser.getSentenceCount());
        feed(parser, stream.substring(cut));
        assertEquals(1, parser.getSentenceCount());
        GpsFix fix = fix(parser);
        assertEquals(1, fix.fixStatus);
        // 12:35:19.250 gives ((12 × 60 + 35) × 60 + 19) × 1000 + 250 = 45319250 ms.
        assertEquals(((12 * 60 + 35) * 60 + 19) * 1000 + 250, fix.gpsTime);
        // 48 + 7.038 / 60 = 48.1173 degrees, times a million, is 48117300; likewise 11 + 31 / 60 =
        // 11.516666.
        assertEquals(-48117300, fix.latitudeE6); // 48 deg 07.0380 min south
        assertEquals(-11516666, fix.longitudeE6); // 11 deg 31 min west
        // 10 × 1852 / 3600 = 5.14 m/s, i.e. 51 tenths; altitude 545.4 truncates to 545 and HDOP
        // 0.9 becomes 9.
        assertEquals(51, fix.groundSpeed); // 10 knots in 0.1 m/s
        assertEquals(84, fix.course);
        assertEquals(8, fix.satellitesUsed);
        assertEquals(545, fix.altitude);
        assertEquals(9, fix.hdop); // HDOP 0.9
    }

    @Test
    public void checksumIsNotVerified() throws Exception {
        NmeaParser parser = new NmeaParser();
        // The regex replaces the asterisk and the two hex digits after it with *00.
        String bad = sentence(RMC).replaceFirst("\\*..", "*00");
        feed(parser, bad);
        assertEquals("a sentence with a wrong checksum is taken as it is", 1, parser.getSentenceCount());
        assertEquals(-48117300, fix(parser).latitudeE6);
    }

    @Test
    public void sentencesWithoutChecksumInOneChunkAreAllRead() throws Exception {
        NmeaParser parser = new NmeaParser();
        // Status V marks no fix, and fixStatus reads 2; the satellite count of 8 comes from the
        // GGA line before it.
        feed(parser, "$" + GGA + "\r\n$" + RMC.replace(",A,", ",V,") + "\r\n");
        assertEquals(1, parser.getSentenceCount());
        GpsFix fix = fix(parser);
        assertEquals("no fix from the receiver", 2, fix.fixStatus);
        assertEquals(8, fix.satellitesUsed);
    }

    @Test
    public void fieldsPastTheSentenceEndAreMissing() throws Exception {
        NmeaParser parser = new NmeaParser();
        // The second RMC stops after its status field, so the latitude falls back to
        // Integer.MIN_VALUE.
        feed(parser, sentence(RMC) + sentence("GPRMC,123520.250,V"));
        assertEquals("no position in the short sentence", Integer.MIN_VALUE, fix(parser).latitudeE6);
        // A sentence that just fits the buffer, its first field filling it.
        feed(parser, "$GPRMC," + new String(new char[255]).replace('\0', '0') + "\r\n");
        // That makes three RMC sentences in this parser so far.
        assertEquals(3, parser.getSentenceCount());
        assertEquals(2, fix(parser).fixStatus);
    }
}
