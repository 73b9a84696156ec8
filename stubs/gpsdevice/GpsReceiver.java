/*
 * Stand-in for a Bluetooth GPS receiver, a device that cannot be had here. It runs on BlueCove's
 * emulated stack: it starts the stack's RMI registry (where the phone's emulated stack meets it),
 * becomes a device with a friendly name, offers a serial-port service (UUID 0x1101) and streams
 * NMEA 0183 to each client once a second: $GPRMC, $GPGGA and $GPGSA, each with its *hh checksum
 * and CRLF. The positions are worked out from the arguments: the receiver travels from one point
 * to the other and back at the given speed, from the moment it starts.
 *
 * Usage: java gpsdevice.GpsReceiver [registryPort [fromLat fromLon toLat toLon [km/h [name]]]]
 * Defaults: 8090, 32.0700 34.7700 -> 32.0900 34.7900, 40 km/h, "GPS Receiver". The phone runs with
 * -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost
 * -Dbluecove.emu.rmiRegistryPort=<the same port>.
 */
package gpsdevice;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.MicroeditionConnector;

public class GpsReceiver implements Runnable {
    /** The receiver's own Bluetooth address on the emulated stack. */
    public static final String ADDRESS = "0B1000000A00";
    static final double EARTH_RADIUS = 6371000.0;

    final String name;
    final double fromLat, fromLon, toLat, toLon, metresPerSecond;
    final double length, bearingOut;
    final long startMillis = System.currentTimeMillis();
    final List<StreamConnection> clients = Collections.synchronizedList(new Vector<StreamConnection>());
    volatile StreamConnectionNotifier notifier;

    public GpsReceiver(String name, double fromLat, double fromLon, double toLat, double toLon, double kmh) {
        this.name = name;
        this.fromLat = fromLat;
        this.fromLon = fromLon;
        this.toLat = toLat;
        this.toLon = toLon;
        this.metresPerSecond = kmh / 3.6;
        double p1 = Math.toRadians(fromLat), p2 = Math.toRadians(toLat), dl = Math.toRadians(toLon - fromLon);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
        this.length = 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
        this.bearingOut = (Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2),
                Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl))) + 360) % 360;
    }

    /**
     * Starts the emulated stack's registry on the port, then the device on a thread of its own
     * (with a Bluetooth stack of its own, so a phone in the same JVM is another device).
     */
    public void start(final int registryPort) throws Exception {
        File config = File.createTempFile("bluecove", ".properties");
        config.deleteOnExit();
        Files.write(config.toPath(), (ADDRESS + ".deviceName=" + name + "\n").getBytes("ISO-8859-1"));
        System.setProperty("bluecove.emulator.properties", config.getPath());
        final Object ready = new Object();
        final Exception[] failure = new Exception[1];
        Thread device = new Thread("GpsReceiver") {
            public void run() {
                try {
                    BlueCoveImpl.useThreadLocalBluetoothStack();
                    BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
                    BlueCoveImpl.setConfigProperty("bluecove.emu.rmiRegistryHost", "localhost");
                    BlueCoveImpl.setConfigProperty("bluecove.emu.rmiRegistryPort", String.valueOf(registryPort));
                    // This stack starts the registry on that port.
                    BlueCoveImpl.setConfigProperty("bluecove.emu.rmiRegistry", "true");
                    BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", ADDRESS);
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                    notifier = (StreamConnectionNotifier) MicroeditionConnector.open(
                            "btspp://localhost:" + new UUID(0x1101).toString() + ";name=" + name);
                } catch (Exception e) {
                    failure[0] = e;
                }
                synchronized (ready) {
                    ready.notifyAll();
                }
                if (failure[0] == null) {
                    GpsReceiver.this.run();
                }
            }
        };
        device.setDaemon(true);
        synchronized (ready) {
            device.start();
            ready.wait();
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Accepts clients one after another, each served by a thread of its own. */
    public void run() {
        while (true) {
            try {
                final StreamConnection client = notifier.acceptAndOpen();
                clients.add(client);
                Thread t = new Thread("GpsReceiver client") {
                    public void run() {
                        serve(client);
                    }
                };
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // The stack is gone: the receiver is off.
                System.err.println("GpsReceiver: " + e);
                return;
            }
        }
    }

    /** Writes a second's sentences each second until the client goes or is dropped. */
    void serve(StreamConnection client) {
        OutputStream out = null;
        try {
            out = client.openOutputStream();
            while (clients.contains(client)) {
                long now = System.currentTimeMillis();
                out.write(sentences(now).getBytes("US-ASCII"));
                out.flush();
                Thread.sleep(1000 - now % 1000);
            }
        } catch (Exception e) {
            // The phone went away.
        }
        clients.remove(client);
        try {
            if (out != null) {
                out.close();
            }
            client.close();
        } catch (IOException e) {
        }
    }

    /**
     * Cuts the link to every client within a second, as a receiver out of range or switched off
     * and on would; it goes on accepting new ones.
     */
    public void dropClients() {
        clients.clear();
    }

    /** The number of clients connected now. */
    public int clientCount() {
        return clients.size();
    }

    /** Where the receiver is at that time: {lat, lon, course in degrees}. */
    public double[] position(long millis) {
        double travelled = (millis - startMillis) / 1000.0 * metresPerSecond;
        double along = length == 0 ? 0 : travelled % (2 * length);
        boolean back = along > length;
        double f = length == 0 ? 0 : (back ? 2 * length - along : along) / length;
        double course = back ? (bearingOut + 180) % 360 : bearingOut;
        return new double[] { fromLat + (toLat - fromLat) * f, fromLon + (toLon - fromLon) * f, course };
    }

    /** One second's sentences: RMC, GGA and GSA. */
    public String sentences(long millis) {
        double[] p = position(millis);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(millis);
        String time = String.format(Locale.ROOT, "%02d%02d%02d.%03d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
        String date = String.format(Locale.ROOT, "%02d%02d%02d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.YEAR) % 100);
        String lat = angle(p[0], 2) + (p[0] < 0 ? ",S" : ",N");
        String lon = angle(p[1], 3) + (p[1] < 0 ? ",W" : ",E");
        double knots = metresPerSecond * 3600 / 1852;
        return sentence(String.format(Locale.ROOT, "GPRMC,%s,A,%s,%s,%.1f,%.1f,%s,,,A", time, lat, lon, knots, p[2], date))
                + sentence(String.format(Locale.ROOT, "GPGGA,%s,%s,%s,1,08,0.9,35.0,M,18.0,M,,", time, lat, lon))
                + sentence("GPGSA,A,3,04,05,09,12,17,20,24,29,,,,,1.6,0.9,1.3");
    }

    /** Degrees as NMEA's d(dd)mm.mmmm. */
    static String angle(double degrees, int width) {
        double a = Math.abs(degrees);
        int whole = (int) a;
        return String.format(Locale.ROOT, "%0" + width + "d%07.4f", whole, (a - whole) * 60);
    }

    /** $body*hh CRLF, hh the XOR of the body's characters. */
    public static String sentence(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return String.format(Locale.ROOT, "$%s*%02X\r\n", body, sum);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        double[] path = { 32.0700, 34.7700, 32.0900, 34.7900 };
        for (int i = 0; i < 4 && args.length > 4; i++) {
            path[i] = Double.parseDouble(args[1 + i]);
        }
        double kmh = args.length > 5 ? Double.parseDouble(args[5]) : 40;
        String name = args.length > 6 ? args[6] : "GPS Receiver";
        GpsReceiver receiver = new GpsReceiver(name, path[0], path[1], path[2], path[3], kmh);
        receiver.start(port);
        System.out.println("GpsReceiver " + ADDRESS + " \"" + name + "\" on registry port " + port);
        synchronized (receiver) {
            receiver.wait();
        }
    }
}
