package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import navserver.Traffic;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Traffic during guidance along a route from the server, driven by the demo drive: the guidance
 * menu's traffic update (3), events list (4) and traffic on/off (12), and the timed request.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrafficTest {
    /**
     * Shared with GuidanceTest; start fills both from its own setup.
     */
    static AppController controller;
    static RoadState session;

    @BeforeClass
    public static void start() throws Exception {
        GuidanceTest.start();
        controller = GuidanceTest.controller;
        session = GuidanceTest.session;
        // Demo drive on, as saving it in the settings does.
        AppSettings.demoDrive = true;
        session.gpsReopen = true;
    }

    /** Plans a route from the route planner, from the tests' start to end; guidance shows. */
    static void plan(MapItem end) throws Exception {
        AppController controller = (AppController) App.navigator;
        controller.restoreStack(true, false);
        assertTrue("route planner", Phone.waitForScreen(300));
        controller.session.startPoint = RouteTest.place(32080000, 34780000);
        controller.session.endPoint = end;
        Thread.sleep(300);
        Phone.fire("** 169 out of range");
        assertTrue("guidance", Phone.waitForScreen(400));
    }

    /** Plans a route from the route planner; the demo drive sets off along its first link. */
    static void guide() throws Exception {
        plan(RouteTest.place(32090000, 34800000));
        // Polls for up to about 10 s (100 x 100 ms) until route state 4 and the demo fix is on
        // link 1.
        for (int i = 0; i < 100 && (session.routeState != 4 || session.lastFix.linkId != 1); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, session.lastFix.linkId);
    }

    /** Makes the guidance thread's traffic timer due. */
    static void timerDue() throws Exception {
        // Set by reflection to 0, so the next tick is due; the 2 s sleep gives the guidance thread
        // time to act on it.
        java.lang.reflect.Field timer = GuidanceThread.class.getDeclaredField("rerouteTimer");
        timer.setAccessible(true);
        timer.setInt(controller.mainThread, 0);
        Thread.sleep(2000);
    }

    /**
     * Polls for up to about 10 s, then waits 0.5 s more so that a surplus request makes the count
     * differ. True only for exactly that many requests.
     */
    static boolean waitFor(int requests) throws InterruptedException {
        for (int i = 0; i < 100 && Traffic.requests < requests; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        return Traffic.requests == requests;
    }

    static boolean waitForNewRoute(int version) throws InterruptedException {
        for (int i = 0; i < 100 && session.routeVersion == version; i++) {
            Thread.sleep(100);
        }
        // True only if the route version grew within about 10 s.
        return session.routeVersion > version;
    }

    @Test
    public void a_unpaidAccountAsksForNoTraffic() throws Exception {
        guide();
        timerDue();
        // Neither entry acts: the menu stays.
        Phone.menu(3);
        controller.dropScreensAndShow(1);
        Phone.menu(4);
        assertEquals("no events list", 402, Phone.screenId());
        controller.dropScreensAndShow(1);
        // Neither the timer nor the menu sent a request.
        assertEquals(0, Traffic.requests);
    }

    @Test
    public void b_paidAccountAsksAtItsIntervalAndFromTheMenuAndListsTheEvents() throws Exception {
        Phone.server.setPaid(true);
        // The next request finds its session expired and logs in again, now as a paid account;
        // the route after that is asked with the account's entitlements.
        Phone.server.expireSessions();
        guide();
        assertTrue(AppSettings.showHints && AppSettings.showWarnings);
        guide();
        timerDue();
        assertTrue("timed request", waitFor(1));
        Phone.menu(3);
        assertTrue("request from the menu", waitFor(2));
        Phone.menu(4);
        assertTrue("events list", Phone.waitForScreen(800));
        TrafficEventsScreen events = (TrafficEventsScreen) Phone.screen();
        assertEquals(1, events.items.length);
        // The expected text is built from link 2's first sign, the same way the event names it.
        LinkList main = new LinkList();
        session.repository.addItem(2, main);
        assertEquals("Heavy traffic on " + main.signs[0].text, new String(events.items[0].chars));

        // Traffic on/off.
        controller.dropScreensAndShow(1);
        assertTrue(Phone.waitForScreen(400));
        Phone.menu(12);
        // Each press of entry 12 flips routeOption, here 0 to 1 and back.
        assertEquals(1, session.routeOption);
        Phone.menu(12);
        assertEquals(0, session.routeOption);
    }

    /**
     * Relies on b running first, by name order: the paid account and the guidance it left.
     */
    @Test
    public void c_closureAheadOrExpiredSessionMakesTheRouteBeRequestedAgain() throws Exception {
        LinkList main = new LinkList();
        session.repository.addItem(2, main);
        Traffic.closeRoad(main.signs[0].text, true);
        int version = session.routeVersion;
        Phone.menu(3);
        assertTrue("new route after the closure", waitForNewRoute(version));
        // Reopened so the closure does not carry into what follows.
        Traffic.closeRoad(main.signs[0].text, false);

        // The next traffic request gets -61 from the server.
        Phone.server.expireSessions();
        version = session.routeVersion;
        Phone.menu(3);
        assertTrue("new route after -61", waitForNewRoute(version));
    }
}
