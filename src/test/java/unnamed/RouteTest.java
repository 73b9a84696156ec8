package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Route planning, the route request and its reply into the route store, and the settings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RouteTest {
    /**
     * The tests share this controller and build on each other's route: b_ compares with a_'s route
     * and bb_ recalculates b_'s. They must run in name order, which puts bb_ between b_ and c_.
     */
    static AppController controller;

    @BeforeClass
    public static void start() throws Exception {
        controller = Phone.startAtHome();
        // The guidance thread has opened its first GPS source.
        for (int i = 0; i < 100 && (controller.session.gpsSource == null || controller.session.gpsReopen); i++) {
            Thread.sleep(100);
        }
    }

    static MapItem place(int lat, int lon) {
        MapItem place = new AddressItem((byte) 11);
        place.lat = lat;
        place.lon = lon;
        return place;
    }

    /** Waits up to 20 s for the route state to reach at least state. */
    static boolean waitForRouteState(int state) throws InterruptedException {
        for (int i = 0; i < 200 && controller.session.routeState < state; i++) {
            Thread.sleep(100);
        }
        return controller.session.routeState >= state;
    }

    /** The names of the route's links in order, read back from the route store. */
    static String routeNames() {
        StringBuffer names = new StringBuffer();
        LinkList link = new LinkList();
        NodeHeader node = new NodeHeader();
        // The chain starts at link 1 and follows each node's preferredLink. A preferredLink of 0,
        // or an addItem result other than 1, ends it. Each link needs at least one sign, whose
        // first text names the link.
        for (int id = 1; id != 0 && controller.session.repository.addItem(id, link) == 1; id = node.preferredLink) {
            assertEquals(1, controller.session.repository.addEntry(id, node));
            names.append(link.signs[0].text).append(';');
        }
        return names.toString();
    }

    /** Switches demo drive on in the settings view and saves; waits for the simulated GPS. */
    static void demoDriveOn(AppController controller) throws Exception {
        SettingsHandler settings = (SettingsHandler) controller.getHandler(5);
        controller.navigateTo(5);
        assertTrue("settings", Phone.waitForScreen(5));
        settings.setDemoDrive(true);
        Thread.sleep(300);
        Phone.fire("** 157 out of range");
        // Waits up to 5 s. The loop only waits; a_ asserts the outcome.
        for (int i = 0; i < 50 && !(controller.session.gpsSource instanceof NavigationController); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void a_demoDriveSetInSettingsThenPlannedRouteLoadsAndGuidanceStarts() throws Exception {
        demoDriveOn(controller);
        assertTrue(AppSettings.demoDrive);
        assertTrue("demo drive simulates the GPS", controller.session.gpsSource instanceof NavigationController);

        // From the home menu: the planner, start and destination found by address search.
        controller.showStartScreen();
        assertTrue(Phone.waitForScreen(100));
        ((HomeHandler) controller.getHandler(100)).select(300);
        PlacesTest.waitFor(300);
        PlacesTest.choose(0, PlacesTest.SELECT);
        PlacesTest.pickAddress("Herzl 12", "Tel Aviv");
        PlacesTest.waitFor(300);
        PlacesTest.choose(1, PlacesTest.SELECT);
        PlacesTest.pickAddress("Dizengoff 100", "Tel Aviv");
        PlacesTest.waitFor(300);
        Phone.fire("** 169 out of range");
        assertTrue("route loaded", waitForRouteState(2));
        assertTrue("guidance", Phone.waitForScreen(400));
        assertTrue(controller.session.routeState >= 3);
        // Fastest: side street, main road, side street.
        String names = routeNames();
        // Three links give three names.
        assertEquals(names, 3, names.split(";").length);
        // Its itinerary: a turn (2 right, 5 left) onto each road after the first, then the arrival.
        StringBuffer steps = new StringBuffer();
        for (RouteOverlay.Step step : new RouteOverlay(404, controller).buildSteps()) {
            steps.append(step.iconId).append(' ').append(step.text).append(';');
        }
        String[] roads = names.split(";");
        // With roads A;B;C the expected text is "5 B;2 C;23 C;". The first road gets no turn, and
        // the arrival carries the last road's name.
        assertEquals("5 " + roads[1] + ";2 " + roads[2] + ";23 " + roads[2] + ";", steps.toString());
    }

    @Test
    public void b_routeFromTheCurrentPositionDiffers() throws Exception {
        String first = routeNames();
        // The start (0, 0) is overwritten by the picker below, and the startPoint assertion proves
        // it was.
        controller.session.startPoint = place(0, 0);
        controller.session.endPoint = place(32070000, 34790000);
        controller.session.routeType = 1;
        // The start from the place picker: here.
        controller.restoreStack(true, false);
        assertTrue("route planner", Phone.waitForScreen(300));
        RouteSelectionScreen planner = (RouteSelectionScreen) controller.getHandler(300);
        planner.openStartPicker();
        assertTrue("place picker", Phone.waitForScreen(600));
        planner.pointPicker.useSelectedLocation();
        assertTrue(Phone.waitForScreen(300));
        assertTrue(controller.session.startPoint == controller.session.currentLocation);
        Thread.sleep(300);
        Phone.fire("** 169 out of range");
        // Shortest: a diagonal, then straight on.
        String second = routeNames();
        // The new reply arrives asynchronously. This polls up to 10 s until the names differ from
        // a_'s and show two links.
        for (int i = 0; i < 100 && (first.equals(second) || second.split(";").length != 2); i++) {
            Thread.sleep(100);
            second = routeNames();
        }
        assertTrue(waitForRouteState(2));
        assertEquals(second, 2, second.split(";").length);
        assertFalse(first.equals(second));
    }

    @Test
    public void bb_offRouteRecalculationRoutesFromThePositionLeft() throws Exception {
        RouteStore store = controller.session.repository;
        int lat = store.getOriginLat();
        String before = routeNames();
        // 1 km north of the route's start.
        AppController.infoHandler.startOffRouteRecalc(0, 1000, false);
        // Waits up to 10 s for the origin to move off the old start.
        for (int i = 0; i < 100 && store.getOriginLat() == lat; i++) {
            Thread.sleep(100);
        }
        // The origin can change before the links are read back, so this second passes before
        // routeNames is called.
        Thread.sleep(1000);
        // 1000 m at about 111.3 km per degree of latitude is 0.008983 degrees, which is 8983 in
        // millionths. The delta of 20 allows for rounding.
        assertEquals(lat + 8983, store.getOriginLat(), 20);
        assertFalse(before.equals(routeNames()));
    }

    @Test
    public void c_missingDestinationIsAskedForAndServerErrorShowsItsMessageAndResetsTheRoute() throws Exception {
        controller.session.startPoint = place(32080000, 34780000);
        // An address item with no position set is the missing destination.
        controller.session.endPoint = new AddressItem();
        assertEquals("** 55 out of range", alertAfterConfirm());
        // Too far for the server to route.
        controller.session.endPoint = place(52080000, 4780000);
        assertEquals("** 10 out of range", alertAfterConfirm());
        assertEquals(0, controller.session.routeState);
    }

    /** Confirms the planned route and returns the text of the alert that follows, then closes it. */
    static String alertAfterConfirm() throws Exception {
        controller.confirmRoute(true);
        for (int i = 0; i < 100 && !(Phone.current() instanceof Alert); i++) {
            Thread.sleep(100);
        }
        assertTrue(Phone.current() instanceof Alert);
        String text = ((Alert) Phone.current()).getString();
        // Closing the alert and waiting 300 ms lets the next confirm or test start without the
        // alert on the display.
        controller.cancelDialog(true);
        Thread.sleep(300);
        return text;
    }

    /** Sets one entry of a choice of the current view, as the user would, and tells the view. */
    static void choose(int item, int index, boolean on) throws Exception {
        PlaceForm form = (PlaceForm) Phone.current();
        ChoiceGroup choice = (ChoiceGroup) form.get(item);
        choice.setSelectedIndex(index, on);
        // MIDP tells an ItemStateListener only of changes the user makes, not of setSelectedIndex,
        // so the view is told by hand.
        form.itemStateChanged(choice);
        Thread.sleep(100);
    }

    @Test
    public void d_settingsAndRouteOptionsSurviveTheSettingsStore() throws Exception {
        controller.showStartScreen();
        assertTrue(Phone.waitForScreen(100));
        controller.navigateTo(5);
        assertTrue("settings", Phone.waitForScreen(5));
        Thread.sleep(300);
        choose(0, 1, true); // maneuver maps
        choose(1, 1, true); // miles
        choose(2, 0, true); // backlight
        choose(3, 0, true); // summer time
        choose(3, 2, false); // not muted in the background
        Phone.fire("** 159 out of range");
        assertTrue("route options", Phone.waitForScreen(301));
        Thread.sleep(300);
        choose(0, 1, true); // shortest
        choose(1, 0, false); // no traffic
        choose(2, 0, false); // from the default 25: bit 1 off
        choose(2, 2, true); // avoid bit 4
        Phone.fire("** 157 out of range");
        assertTrue(Phone.waitForScreen(5));
        Thread.sleep(300);
        Phone.fire("** 157 out of range");
        // Choice index 1, shortest, becomes routeType 1 once the options are saved.
        assertEquals(1, controller.session.routeType);
        // The guidance loop saves the settings when they changed.
        for (int i = 0; i < 50 && AppSettings.settingsDirty; i++) {
            Thread.sleep(100);
        }
        assertFalse(AppSettings.settingsDirty);

        // Each field is set away from its saved value, so the asserts below can pass only if
        // loadSettings reads the values back from the store.
        AppSettings.mapMode = 0;
        AppSettings.distanceUnit = 0;
        AppSettings.backlightMode = 2;
        AppSettings.summerTime = false;
        AppSettings.pauseInBackground = true;
        AppSettings.routeType = 0;
        AppSettings.showTraffic = true;
        AppSettings.alertDistance = 0;
        AppSettings.loadSettings();
        assertEquals(1, AppSettings.mapMode);
        assertEquals(1, AppSettings.distanceUnit);
        assertEquals(0, AppSettings.backlightMode);
        assertTrue(AppSettings.summerTime);
        assertFalse(AppSettings.pauseInBackground);
        assertEquals(1, AppSettings.routeType);
        assertFalse(AppSettings.showTraffic);
        // From the default 25, clearing bit value 1 and setting 4 gives 25 - 1 + 4 = 28.
        assertEquals(28, AppSettings.alertDistance);
    }
}
