package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Route planning, the route request and its reply into the route store, and the settings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RouteTest {
    static AppController controller;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(Files.createTempDirectory("res").toFile(), false);
        assertTrue("consent after the silent login", Phone.waitForScreen(203));
        Phone.fire("** 501 out of range");
        assertTrue("home menu", Phone.waitForScreen(100));
        controller = (AppController) App.navigator;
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
        for (int id = 1; id != 0 && controller.session.repository.addItem(id, link) == 1; id = node.preferredLink) {
            assertEquals(1, controller.session.repository.addEntry(id, node));
            names.append(link.signs[0].text).append(';');
        }
        return names.toString();
    }

    @Test
    public void a_demoDriveSetInSettingsThenPlannedRouteLoadsAndGuidanceStarts() throws Exception {
        AvoidOptions settings = (AvoidOptions) controller.getHandler(5);
        controller.navigateTo(5);
        assertTrue("settings", Phone.waitForScreen(5));
        settings.setAvoidTraffic(true);
        Thread.sleep(300);
        Phone.fire("** 157 out of range");
        assertTrue(AppSettings.keepScreenOn);
        for (int i = 0; i < 50 && !(controller.session.gpsSource instanceof NavigationController); i++) {
            Thread.sleep(100);
        }
        assertTrue("demo drive simulates the GPS", controller.session.gpsSource instanceof NavigationController);

        controller.showStartScreen();
        assertTrue(Phone.waitForScreen(100));
        controller.navigateTo(300);
        assertTrue("route planner", Phone.waitForScreen(300));
        controller.session.startPoint = place(32080000, 34780000);
        controller.session.endPoint = place(32090000, 34800000);
        Thread.sleep(300);
        Phone.fire("** 169 out of range");
        assertTrue("route loaded", waitForRouteState(2));
        assertTrue("guidance", Phone.waitForScreen(400));
        assertTrue(controller.session.routeState >= 3);
        // Fastest: side street, main road, side street.
        String names = routeNames();
        assertEquals(names, 3, names.split(";").length);
    }

    @Test
    public void b_routeFromTheCurrentPositionDiffers() throws Exception {
        String first = routeNames();
        controller.session.startPoint = place(0, 0);
        controller.session.endPoint = place(32070000, 34790000);
        controller.session.routeType = 1;
        // The start from the place picker: here.
        controller.restoreStack(true, false);
        assertTrue("route planner", Phone.waitForScreen(300));
        RouteSelectionScreen planner = (RouteSelectionScreen) controller.getHandler(300);
        planner.openStartPicker();
        assertTrue("place picker", Phone.waitForScreen(600));
        planner.routeMenu.useSelectedLocation();
        assertTrue(Phone.waitForScreen(300));
        assertTrue(controller.session.startPoint == controller.session.currentLocation);
        Thread.sleep(300);
        Phone.fire("** 169 out of range");
        // Shortest: a diagonal, then straight on.
        String second = routeNames();
        for (int i = 0; i < 100 && (first.equals(second) || second.split(";").length != 2); i++) {
            Thread.sleep(100);
            second = routeNames();
        }
        assertTrue(waitForRouteState(2));
        assertEquals(second, 2, second.split(";").length);
        assertFalse(first.equals(second));
    }

    @Test
    public void c_routeErrorShowsItsMessageAndResetsTheRoute() throws Exception {
        controller.session.startPoint = place(32080000, 34780000);
        // Too far for the server to route.
        controller.session.endPoint = place(52080000, 4780000);
        controller.confirmRoute(true);
        for (int i = 0; i < 100 && !(Phone.current() instanceof Alert); i++) {
            Thread.sleep(100);
        }
        assertTrue(Phone.current() instanceof Alert);
        assertEquals("** 10 out of range", ((Alert) Phone.current()).getString());
        assertEquals(0, controller.session.routeState);
    }

    @Test
    public void d_settingsSurviveTheSettingsStore() throws Exception {
        AvoidOptions settings = (AvoidOptions) controller.getHandler(5);
        settings.init();
        settings.setTollsMode((byte) 1);
        settings.setHighwayMode((byte) 0);
        settings.setAvoidFerries(true);
        settings.setAvoidUnpaved(false);
        settings.save();
        RouteSelectionScreen planner = (RouteSelectionScreen) controller.getHandler(300);
        planner.routeType = 1;
        planner.routeOption = 1;
        planner.routeFlags = 5;
        planner.applyRoute();
        assertTrue(AppSettings.saveSettings());

        AppSettings.navigationMode = 0;
        AppSettings.screenMode = 2;
        AppSettings.avoidHighways = false;
        AppSettings.soundEnabled = true;
        AppSettings.speedUnit = 0;
        AppSettings.showTraffic = true;
        AppSettings.alertDistance = 0;
        AppSettings.loadSettings();
        assertEquals(1, AppSettings.navigationMode);
        assertEquals(0, AppSettings.screenMode);
        assertTrue(AppSettings.avoidHighways);
        assertFalse(AppSettings.soundEnabled);
        assertEquals(1, AppSettings.speedUnit);
        assertFalse(AppSettings.showTraffic);
        assertEquals(5, AppSettings.alertDistance);
    }
}
