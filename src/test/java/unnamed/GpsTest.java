package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;

import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.BlueCoveImpl;

import gpsdevice.GpsReceiver;

/**
 * The GPS receiver over Bluetooth: search, choice, the status screen's live fix and the reopened
 * link, against the receiver stand-in on the emulated stack in this JVM (the phone is another
 * device on it, as run.sh sets up with two processes).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GpsTest {
    /**
     * The receiver's serial port on channel 1, which the search is expected to store.
     */
    static final String URL = "btspp://" + GpsReceiver.ADDRESS + ":1";
    static GpsReceiver receiver;
    static AppController controller;

    @BeforeClass
    public static void start() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a free port, which then serves as the
        // emulator's RMI registry port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        receiver = new GpsReceiver("Test GPS", 32.07, 34.77, 32.09, 34.79, 40);
        // The receiver starts first on that port. The properties below then point this JVM's stack
        // at the same registry.
        receiver.start(port);
        // These are set before Phone.startAtHome, so the phone's first Bluetooth use already runs
        // on the emulator.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));
        // The receiver has a stack of its own; every phone thread shares this one.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        controller = Phone.startAtHome();
    }

    @Test
    public void a_searchFromHomeMenuListsReceiverAndChoosingItConnectsAndKeepsIt() throws Exception {
        ((HomeHandler) controller.getHandler(100)).select(111);
        assertTrue(Phone.waitForScreen(111));
        List list = waitForList();
        assertEquals(1, list.size());
        assertEquals("Test GPS", list.getString(0));
        Phone.fire("** 275 out of range");

        assertTrue("back where the search started", Phone.waitForScreen(100));
        assertEquals(URL, AppSettings.gpsUrl);
        assertEquals(1, controller.session.gpsSource.getState());
        waitFor(() -> controller.session.currentFix.fixStatus == 1);
        GpsFix fix = controller.session.currentFix;
        // E6 coordinates: 32.07 degrees is 32070000. The fix must lie between the receiver's start
        // and end points.
        assertTrue(fix.latitudeE6 > 32070000 && fix.latitudeE6 < 32090000);
        assertTrue(fix.longitudeE6 > 34770000 && fix.longitudeE6 < 34790000);

        // Kept in the settings store: what it reads back is the receiver.
        waitFor(() -> !AppSettings.settingsDirty);
        // Cleared first, so the assert sees the stored value rather than the one left in memory.
        AppSettings.gpsUrl = "";
        AppSettings.loadSettings();
        assertEquals(URL, AppSettings.gpsUrl);
    }

    @Test
    public void b_statusScreenShowsTheLiveFixMovingAndSendsItBySms() throws Exception {
        ((HomeHandler) controller.getHandler(100)).select(101);
        assertTrue(Phone.waitForScreen(101));
        GpsFix shown = ((GpsScreen) controller.getHandler(101)).tracker;
        waitFor(() -> shown.fixStatus == 1);
        int lat = shown.latitudeE6;
        int time = shown.gpsTime;
        waitFor(() -> shown.gpsTime >= time + 2000);
        assertTrue("moving north-east", shown.latitudeE6 > lat);
        // 40 km/h is 40000 / 3600 = 11.1 m/s, or 111 in tenths.
        assertEquals(111, shown.groundSpeed); // 40 km/h in 0.1 m/s
        assertEquals(40, shown.course); // course in degrees
        assertEquals(8, shown.satellitesUsed); // satellites
        assertEquals(35, shown.altitude); // altitude

        // Send my position: the SMS form, for the place where the receiver is.
        Phone.fire("** 266 out of range");
        assertTrue(Phone.waitForScreen(701));
        MapItem place = controller.session.currentLocation;
        // The allowed difference of 2000 E6 units is 0.002 degrees.
        assertEquals(controller.session.currentFix.latitudeE6, place.lat, 2000);
        assertEquals(controller.session.currentFix.longitudeE6, place.lon, 2000);
    }

    @Test
    public void c_lostLinkIsReopened() throws Exception {
        MapController source = controller.session.gpsSource;
        // After the drop, getCount must rise by at least two past its value at the drop. Fixes
        // must come in on the new link, not just a state change.
        receiver.dropClients();
        waitFor(() -> source.getState() == 0);
        int count = source.getCount();
        waitFor(() -> source.getState() == 1 && source.getCount() > count + 1);
        // Exactly one client: the reopened link leaves no second one behind.
        assertEquals(1, receiver.clientCount());
    }

    @Test
    public void d_searchFromStatusScreenThenCancelKeepsEarlierReceiver() throws Exception {
        String earlier = "btspp://001122334455:1";
        // Set directly; this is the receiver a cancelled search must leave in place.
        AppSettings.gpsUrl = earlier;
        ((HomeHandler) controller.getHandler(100)).select(101);
        assertTrue(Phone.waitForScreen(101));
        // The status screen offers a search under the connection of the receiver kept.
        Phone.fire(earlier);
        assertTrue(Phone.waitForScreen(111));
        waitForList();
        Phone.fire("** 275 out of range");
        // Choosing the receiver stores its URL at once. The cancel afterwards puts the earlier one
        // back.
        waitFor(() -> URL.equals(AppSettings.gpsUrl));
        assertEquals(3, Phone.screenId());
        Phone.fire("** 333 out of range");
        assertTrue(Phone.waitForScreen(111));
        assertEquals(earlier, AppSettings.gpsUrl);
    }

    /** A reader stopped and at once started again reads on one link, not two. */
    @Test
    public void e_readerStartedAgainAtOnceKeepsOneLink() throws Exception {
        // The links of earlier tests must be closed first, so the count below counts only this
        // reader.
        waitFor(() -> receiver.clientCount() == 0);
        StreamReader reader = new StreamReader(URL);
        reader.setMode(Thread.NORM_PRIORITY);
        waitFor(() -> reader.getState() == 1);
        reader.activate();
        reader.setMode(Thread.NORM_PRIORITY);
        waitFor(() -> reader.getState() == 1);
        // Two seconds for a second link to show up if one were opened.
        Thread.sleep(2000);
        assertEquals(1, receiver.clientCount());
        reader.activate();
    }

    /** A receiver whose serial port is on channel 12: the link kept is to that channel. */
    @Test
    public void f_serviceOnATwoDigitChannelKeepsBothDigits() throws Exception {
        BluetoothDiscovery search = new BluetoothDiscovery(111, controller, true);
        // Every method of this ServiceRecord proxy returns the same URL with its options.
        search.serviceRecord = (ServiceRecord) Proxy.newProxyInstance(ServiceRecord.class.getClassLoader(),
                new Class[] {ServiceRecord.class}, (proxy, method, args) -> "btspp://" + GpsReceiver.ADDRESS
                        + ":12;authenticate=false;encrypt=false;master=false");
        search.serviceSearchCompleted(0, DiscoveryListener.SERVICE_SEARCH_COMPLETED);
        // The watcher armed by the completed search is cancelled so it cannot fire after the test.
        search.connectionWatcher.cancel();
        // The options after the channel are dropped and both digits of 12 are kept.
        assertEquals("btspp://" + GpsReceiver.ADDRESS + ":12", AppSettings.gpsUrl);
    }

    /** The device list once the search is over. */
    static List waitForList() throws Exception {
        // A non-empty device list carrying the finished search's title.
        waitFor(() -> Phone.current() instanceof BluetoothDeviceList && ((List) Phone.current()).size() > 0
                && ((List) Phone.current()).getTitle().equals("** 163 out of range"));
        return (List) Phone.current();
    }


    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to 30 s. */
    static void waitFor(Condition c) throws Exception {
        // 300 tries of 100 ms make 30 s. The condition is checked once more after the loop, and
        // the test fails if it still does not hold.
        for (int i = 0; i < 300 && !c.holds(); i++) {
            Thread.sleep(100);
        }
        assertTrue(c.holds());
    }
}
