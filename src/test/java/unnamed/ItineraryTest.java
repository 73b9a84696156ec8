package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The itinerary (view 404) and the trip info (view 403) opened from the guidance menu. The
 * itinerary follows fixes along GuidanceTest's route: north 400 m ("First"), right 400 m
 * ("Second"), left 300 m ("Third") to the destination; the trip info a demo drive along a route
 * from the server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItineraryTest {
    /**
     * Methods run in name order and share this session, so the itinerary test drives the route
     * before the trip info test plans its own.
     */
    static RoadState session;
    static int driven;

    @BeforeClass
    public static void start() throws Exception {
        GuidanceTest.start();
        session = GuidanceTest.session;
        if (session.gpsSource != null) {
            session.gpsSource.clear();
        }
        session.gpsSource = GuidanceTest.fixes;
        GuidanceTest.loadRoute();
        for (int i = 0; i < 100 && session.routeState < 3; i++) {
            Thread.sleep(100);
        }
        // Each fix waits 300 ms, so up to 100 fixes here take about 30 s before the assertion
        // below.
        for (int i = 0; i < 100 && session.routeState != 4; i++) {
            drive(100);
        }
        assertEquals(4, session.routeState);
    }

    /** Fixes every 20 m along the route up to m metres from its start. */
    static void driveTo(int m) throws Exception {
        // Starts 20 m past the last fix so no fix repeats. After start() ends at 100, driveTo(500)
        // sends 120 to 500, which is twenty fixes.
        for (int at = driven + 20; at <= m; at += 20) {
            drive(at);
        }
    }

    /** A fix m metres along the route. */
    static void drive(int m) throws Exception {
        driven = m;
        // The route is an L and then north again. Up to 400 m, x is 0 and y is m. Up to 800 m, x
        // is m - 400 and y is 400. Beyond that, x is 400 and y is m - 400. So 500 gives (100, 400)
        // and 900 gives (400, 500).
        int x = m <= 400 ? 0 : m <= 800 ? m - 400 : 400;
        int y = m <= 400 ? m : m <= 800 ? 400 : 400 + m - 800;
        // The heading turns to 90 at exactly 400, while the position is still the corner, and goes
        // back to 0 at 800.
        GuidanceTest.fixes.add(x, y, m < 400 ? 0 : m < 800 ? 90 : 0, 100);
        Thread.sleep(300);
    }

    @Test
    public void a_itineraryListsTheStepsAndItsActiveStepFollowsThePosition() throws Exception {
        Phone.menu(5);
        assertTrue("itinerary", Phone.waitForScreen(404));
        NavItineraryScreen view = (NavItineraryScreen) Phone.screen();
        StringBuffer steps = new StringBuffer();
        for (int i = 0; i < view.source.steps.length; i++) {
            RouteOverlay.Step step = view.source.steps[i];
            steps.append(step.iconId).append(' ').append(step.distance).append(' ').append(step.text).append(';');
        }
        // Icons: 2 turn right, 5 turn left, 23 destination.
        assertEquals("2 400 Second;5 400 Third;23 300 Third;", steps.toString());
        assertEquals(3, view.items.length);
        assertEquals(0, view.currentIndex);
        // 500 is past the first turn at 400, and 900 is past the second turn at 800.
        driveTo(500);
        assertEquals(1, view.currentIndex);
        driveTo(900);
        assertEquals(2, view.currentIndex);
    }

    @Test
    public void b_tripInfoFollowsTheDemoDriveAndSumsUpTheTripOnArrival() throws Exception {
        AppController controller = GuidanceTest.controller;
        // Demo drive on, as saving it in the settings does.
        AppSettings.demoDrive = true;
        session.gpsReopen = true;
        // About 200 m: a side street, a main road, a side street.
        TrafficTest.plan(RouteTest.place(32081000, 34781000));
        Phone.menu(6);
        assertTrue("trip info", Phone.waitForScreen(403));
        TripInfoScreen info = (TripInfoScreen) Phone.screen();
        String left = new String(info.distanceText);
        for (int i = 0; i < 100 && left.equals(new String(info.distanceText)); i++) {
            Thread.sleep(100);
        }
        assertTrue("less left as the position moves", !left.equals(new String(info.distanceText)));
        assertTrue(info.remainingTimeText.length > 0 && info.arrivalText.length > 0);

        for (int i = 0; i < 600 && session.routeState != 5; i++) {
            Thread.sleep(100);
        }
        assertEquals("arrived", 5, session.routeState);
        // The check below reads the screen object captured earlier, so it holds only if reopening
        // the trip info shows that same instance.
        controller.pushScreen(AppController.infoScreen);
        assertTrue(Phone.waitForScreen(400));
        Phone.menu(6);
        assertTrue(Phone.waitForScreen(403));
        // The trip took seconds, not the time since 1970.
        assertTrue(new String(info.durationText), new String(info.durationText).startsWith("00:0"));
    }
}
