/*
 * Drives the program's route guidance end to end through a scripted phone. start steps through the
 * first-run download to the home menu and the guidance view, loadRoute hands a hand-built route to
 * the route controller, and the Fixes source supplies the positions guidance reads. Tests run in
 * name order and share static state, so later cases lean on earlier ones: the prompt recorder
 * installed in a_ stays in place, and demo drive switched on in d_ is still on in da_. The v_
 * cases call the sound tables and prompt encoding directly and reload the stub server's tables
 * afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Guidance along a route fed into the repository as the route reply does: an L-shaped route north
 * 400 m, right (east) 400 m, left (north) to a destination 300 m on. Fixes come through the
 * program's GPS source (a MapController) one a second of GPS time.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuidanceTest {
    /**
     * Set once in start and shared by every test.
     */
    static AppController controller;
    static RoadState session;
    /**
     * The same instance serves every case that installs it, so its GPS clock and count keep
     * running across tests.
     */
    static final Fixes fixes = new Fixes();
    /**
     * Filled only by the wrapper recordPrompts installs: each entry is the metres still to the
     * destination, a space, then the names of the sounds queued.
     */
    static final List<String> prompts = new ArrayList<>();

    /** Link (id, points, sign text, forward record, backward record). */
    static void link(DataOutputStream out, int id, int[] points, String name, int[] forward, int[] backward) throws IOException {
        // Layout per link: id, length, five kind bytes, point count and points, optional sign,
        // then the forward and backward direction records.
        out.writeInt(id);
        // Length as the sum of the x and y spans; every link here is axis-aligned, so this is its
        // true length, e.g. 400 for link 1 from (0,0) to (0,400).
        out.writeInt(Math.abs(points[2] - points[0]) + Math.abs(points[3] - points[1]));
        out.write(new byte[] { 1, 4, 1, 4, 0 });
        // Two points, written as x, y pairs from the four ints.
        out.writeShort(2);
        for (int p : points) {
            out.writeInt(p);
        }
        // Sign flag: 1 when a name follows, 0 for none.
        out.writeByte(name == null ? 0 : 1);
        if (name != null) {
            out.writeByte(0);
            // Sign id derived from the link id, 10 for link 1.
            out.writeInt(id * 10);
            out.writeUTF(name);
            out.write(new byte[] { -1, 0, -1 });
        }
        direction(out, forward);
        direction(out, backward);
    }

    /** { next, distance left, seconds left or -1 when unresolved, following links... }. */
    static void direction(DataOutputStream out, int[] d) throws IOException {
        // Flags byte: 7 when next link, distance and seconds follow, 5 when d[2] is negative and
        // those three are left out, so an unresolved record carries only its following links.
        out.writeByte(d[2] < 0 ? 1 | 4 : 1 | 2 | 4);
        if (d[2] >= 0) {
            out.writeInt(d[0]);
            out.writeInt(d[1]);
            out.writeInt(d[2]);
        }
        // Worked case: { 2, 1100, 110, 2, 3, -1 } writes 7, then 2, 1100, 110, then count 3 and
        // links 2, 3, -1 each followed by a byte 3.
        out.writeByte(d.length - 3);
        for (int i = 3; i < d.length; i++) {
            out.writeInt(d[i]);
            out.writeByte(3);
        }
    }

    static byte[] header() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Same values as the source position loadRoute sets.
        out.writeInt(32000000);
        out.writeInt(34800000);
        out.writeByte(0);
        out.writeInt(1);
        out.writeInt(0);
        out.writeByte(1);
        out.writeInt(4);
        out.writeInt(300);
        out.writeInt(5);
        return bytes.toByteArray();
    }

    static byte[] chunk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // One chunk holding five links.
        out.writeByte(1);
        out.writeShort(5);
        // Link 1 runs north 400 m; its forward record gives link 2 next with 1100 m and 110 s
        // left, that is 400 + 400 + 300 m at 10 s per 100 m.
        link(out, 1, new int[] { 0, 0, 0, 400 }, "First", new int[] { 2, 1100, 110, 2, 3, -1 }, new int[] { 0, 0, -1, 1 });
        // Link 2 runs east to (400,400); 700 m and 70 s are left from its start, with link 4 next.
        link(out, 2, new int[] { 0, 400, 400, 400 }, "Second", new int[] { 4, 700, 70, 4, 5, -2 }, new int[] { 0, 0, -1, -1, 3, 2 });
        // Link 3 carries straight on north past the first turn with an unresolved forward record;
        // test b drives up it to leave the route.
        link(out, 3, new int[] { 0, 400, 0, 800 }, "Side", new int[] { 0, 0, -1, -3 }, new int[] { 0, 0, -1, -1, 2, 3 });
        // Link 4 runs north from the second turn with 300 m and 30 s left and no next link, so the
        // destination falls at (400,700).
        link(out, 4, new int[] { 400, 400, 400, 800 }, "Third", new int[] { 0, 300, 30, -4 }, new int[] { 0, 0, -1, -2, 5, 4 });
        // Link 5 leaves the second turn eastward off the route, unresolved like link 3.
        link(out, 5, new int[] { 400, 400, 800, 400 }, "Fourth", new int[] { 0, 0, -1, -5 }, new int[] { 0, 0, -1, -2, 4, 5 });
        return bytes.toByteArray();
    }

    @BeforeClass
    public static void start() throws Exception {
        // Waits up to 20 s for the download splash before pressing Download.
        Phone.start(new File("stubs/navserver/resources"), true);
        for (int i = 0; i < 200 && !(Phone.current() instanceof DownloadSplash); i++) {
            Thread.sleep(100);
        }
        Phone.fire("Download");
        assertTrue(Phone.waitForScreen(203));
        // Waits up to 10 s for the splash to give way before the next command.
        for (int i = 0; i < 100 && Phone.current() instanceof DownloadSplash; i++) {
            Thread.sleep(100);
        }
        Phone.fire("** 501 out of range");
        assertTrue("home menu", Phone.waitForScreen(100));
        controller = (AppController) App.navigator;
        session = controller.session;
        // The home menu's first entry: the guidance view.
        Phone.key(-1);
        Phone.key(-1);
        Phone.key(-5);
        assertTrue("guidance view", Phone.waitForScreen(400));
    }

    static void loadRoute() throws Exception {
        // The route controller the guidance thread holds; the route bytes are handed to it
        // directly rather than through a server request.
        RouteController routes = GuidanceThread.screen;
        AddressItem from = new AddressItem((byte) 11);
        from.lat = 32000000;
        from.lon = 34800000;
        AddressItem to = new AddressItem((byte) 11);
        to.lat = 32007000;
        to.lon = 34804000;
        session.requestSource = from;
        session.requestDestination = to;
        RouteRequest request = new RouteRequest();
        // Header as kind 5, the link chunk as kind 6, then onEnd, in the order a route reply
        // arrives.
        routes.onData(request, (byte) 5, header());
        routes.onData(request, (byte) 6, chunk());
        routes.onEnd(request);
    }

    @Test
    public void a_fixesAlongRouteGiveManeuversPromptsAndArrival() throws Exception {
        // Stops the GPS source the program opened so only Fixes positions reach guidance.
        if (session.gpsSource != null) {
            session.gpsSource.clear();
        }
        session.gpsSource = fixes;
        // Installed before the route loads, so the first prompts are caught.
        recordPrompts();
        loadRoute();
        // Up to 10 s for the route to reach state 3 before driving.
        for (int i = 0; i < 100 && session.routeState < 3; i++) {
            Thread.sleep(100);
        }
        // Along the route: the maneuver icon, the distance to it, the road and what is left.
        List<String> shown = new ArrayList<>();
        int lastTotal = Integer.MAX_VALUE;
        // One fix every 20 m: m up to 400 lies on link 1, up to 800 on link 2, the rest on link 4;
        // m = 500 gives (100,400) and m = 1100 the destination (400,700).
        for (int m = 20; m <= 1100; m += 20) {
            int x = m <= 400 ? 0 : m <= 800 ? m - 400 : 400;
            int y = m <= 400 ? m : m <= 800 ? 400 : 400 + m - 800;
            // Heading 0 north, 90 east along link 2; each fix adds a second of GPS time, so the
            // car covers 20 m a second.
            fixes.add(x, y, m < 400 ? 0 : m < 800 ? 90 : 0, 200);
            // Real time for the guidance thread to take the fix before the view is read.
            Thread.sleep(300);
            ViewState view = session.viewState;
            String step = view.getAngle() + " " + view.getText() + " " + view.getTitle();
            // Keeps only view type 0 steps with road text and drops repeats of the last step, so
            // each maneuver is listed once.
            if (view.getType() == 0 && view.getText() != null && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(step))) {
                shown.add(step);
            }
            // Checkpoints: at 100 and 500 the next turn is 300 m ahead (at 400 and 800), at 900
            // the destination at 1100 is 200 m ahead; distance left is 1100 minus m, and time left
            // must stay positive and fall from one checkpoint to the next.
            if (m == 100 || m == 500 || m == 900) {
                assertEquals("distance to the maneuver at " + m, m == 900 ? 200 : 300, view.getPriority());
                assertEquals("distance left at " + m, 1100 - m, view.getColour());
                assertTrue("time left at " + m, view.getLevel() > 0 && view.getLevel() < lastTotal);
                lastTotal = view.getLevel();
            }
        }
        // Icons: 2 turn right, 5 turn left, 23 destination.
        assertEquals("[2 First Second, 5 Second Third, 23 Third Third]", shown.toString());
        // State 5 once the fix at the destination is taken.
        assertEquals(5, session.routeState);
        // Each turn: "in 300 m" then "now", with the road taken spelled; then the destination.
        List<String> spoken = new ArrayList<>();
        // Drops the leading distance and the path and extension parts, so each prompt reads as
        // bare sound names.
        for (String prompt : prompts) {
            spoken.add(prompt.substring(prompt.indexOf(' ') + 1).replace("/s/", "").replace(".wav", "").replace("letter_", ""));
        }
        assertEquals("[distance_3 turn_right onto s e c o n d , turn_right onto s e c o n d , distance_3 turn_left onto t h i r d , "
                + "turn_left onto t h i r d , distance_3 destination , arrive_at_destination ]", spoken.toString());
        // "Now" comes shortly before the turn (metres left to the destination when it was played).
        int now = Integer.parseInt(prompts.get(1).substring(0, prompts.get(1).indexOf(' ')));
        // The turn lies 400 m into 1100, leaving 700 m, so these bounds put the second prompt
        // within the last 100 m before it.
        assertTrue(prompts.toString(), now > 700 && now <= 800);
    }

    @Test
    public void b_leavingTheRouteStartsARecalculationAndSoundOffIsSilent() throws Exception {
        // Volume 0 for the whole off-route drive, so nothing should be queued.
        controller.host.setVolume(0);
        loadRoute();
        // Standing fixes at the route start until guiding (state 4), up to 100 tries.
        for (int i = 0; i < 100 && session.routeState != 4; i++) {
            fixes.add(0, 0, 0, 0);
            Thread.sleep(300);
        }
        // Drops test a's prompts, so the emptiness check below covers only this drive.
        prompts.clear();
        // Straight on at the right turn, up the side road.
        for (int m = 20; m <= 700 && session.routeMode == 0; m += 20) {
            fixes.add(0, m, 0, 200);
            Thread.sleep(300);
        }
        assertEquals("recalculation from the last position", 1, session.routeMode);
        // The new request starts no more than 2000 millionths of a degree south of the last fix,
        // near the side road rather than at the route start.
        assertTrue("from the side road", session.requestSource.lat > fixes.fix.latitudeE6 - 2000);
        // Only the wrapper installed in test a records prompts; tests run in name order, so it is
        // in place here.
        assertTrue("silent with sound off", prompts.isEmpty());
        controller.host.setVolume(2);
        // The server's new route starts where the car is, and guidance goes on along it.
        for (int i = 0; i < 100 && session.repository.getOriginLat() != session.requestSource.lat; i++) {
            Thread.sleep(100);
        }
        // The last fix repeated standing, a second later each time, until guiding on the new
        // route.
        for (int i = 0; i < 100 && session.routeState != 4; i++) {
            fixes.again();
            Thread.sleep(300);
        }
        assertEquals(session.requestSource.lat, session.repository.getOriginLat());
        assertEquals(4, session.routeState);
        assertEquals("matched on the new route's first link", 1, session.lastFix.linkId);
    }

    @Test
    public void d_demoDriveSetInSettingsGuidesAlongTheRoute() throws Exception {
        // Demo drive on in the settings, then a route.
        RouteTest.demoDriveOn(controller);
        // Ten times the route's speeds, to keep the drive short.
        NavigationController.scalePercent = 1000;
        controller.getHandler(400);
        loadRoute();
        List<Integer> icons = new ArrayList<>();
        // Up to 40 s for the demo drive to arrive, recording each change of icon while guiding.
        for (int i = 0; i < 400 && session.routeState != 5; i++) {
            Thread.sleep(100);
            int icon = session.viewState.getAngle();
            if (session.routeState == 4 && (icons.isEmpty() || icons.get(icons.size() - 1) != icon)) {
                icons.add(icon);
            }
        }
        // The demo drive passes the same three maneuvers as the fixes fed in test a.
        assertEquals("[2, 5, 23]", icons.toString());
        assertEquals("arrived", 5, session.routeState);
        // From the arrival, home ends the route.
        controller.showStartScreen();
        assertTrue("home", Phone.waitForScreen(100));
        // Going home from the arrival resets the route state to 0.
        assertEquals(0, session.routeState);
    }

    @Test
    public void c_menuPausesSwitchesDayNightOpensScreensAndLeaves() throws Exception {
        // Demo drive off, so positions come only from Fixes.
        AppSettings.demoDrive = false;
        session.gpsReopen = true;
        Thread.sleep(1000);
        if (session.gpsSource != null) session.gpsSource.clear();
        session.gpsSource = fixes;
        loadRoute();
        for (int i = 0; i < 100 && session.routeState < 3; i++) {
            Thread.sleep(100);
        }
        // Northbound fixes at (0,100) on link 1 until guiding.
        for (int i = 0; i < 100 && session.routeState != 4; i++) {
            fixes.add(0, 100, 0, 100);
            Thread.sleep(300);
        }
        NavigationScreen nav = (NavigationScreen) AppController.infoScreen;
        nav.paintContents(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        boolean day = AppSettings.dayTheme;
        int presses = 0;
        // Entry: the screen it leaves on top (400 the guidance view itself).
        int[][] entries = { { 1, 400 }, { 1, 400 }, { 8, 400 }, { 5, 404 }, { 6, 403 }, { 11, 101 }, { 10, 5 }, { 2, 499 }, { 7, 4 } };
        // Each pass opens the menu with the right soft key, picks the entry and checks the screen
        // on top; any screen other than the view and 4 is left again for the view.
        for (int[] entry : entries) {
            nav.onRightSoftKey(1);
            Thread.sleep(300);
            nav.onMenu(entry[0]);
            assertTrue("entry " + entry[0], Phone.waitForScreen(entry[1]));
            if (entry[1] != 400 && entry[1] != 4) {
                controller.selectScreen(400);
                assertTrue(Phone.waitForScreen(400));
            }
            if (entry[0] == 1) {
                // The first press mutes the voice, the second brings it back.
                assertEquals(AppSettings.volumeLevel != 0, controller.host.getDisplayManager().isReady());
                // presses counts only entry 1, so the first pass must find the volume at 0 and the
                // second not; display readiness must follow the volume each time.
                assertEquals(++presses == 1, AppSettings.volumeLevel == 0);
            }
        }
        // The passes together must leave the theme flipped from its value before the loop.
        assertEquals("night view", !day, AppSettings.dayTheme);
        // The last entry leaves screen 4 on top with guidance still on.
        assertEquals("guiding until the user confirms leaving", 4, session.routeState);
        Thread.sleep(500);
        // Confirming there ends guidance and opens the route planner, state back to 0.
        Phone.fire("** 273 out of range");
        assertTrue("route planner", Phone.waitForScreen(300));
        assertEquals(0, session.routeState);
    }

    @Test
    public void da_aNewRouteIsFollowedWithTheMapOffsetOn() throws Exception {
        // Saved here and put back in finally, since later tests share this static flag.
        boolean offset = SessionState.paused;
        SessionState.paused = true;
        try {
            // Demo drive is still on from the case before.
            controller.getHandler(400);
            loadRoute();
            // Up to 20 s for the demo drive to reach guiding.
            for (int i = 0; i < 200 && session.routeState < 4; i++) {
                Thread.sleep(100);
            }
            assertTrue("guiding", session.routeState >= 4);
        } finally {
            SessionState.paused = offset;
        }
    }

    @Test
    public void e_theRouteOfARequestThatEndsIsKept() throws Exception {
        controller.getHandler(400);
        RouteController routes = GuidanceThread.screen;
        // Clears the aborted flag and marks a different request as pending than the one loadRoute
        // ends.
        routes.aborted = false;
        routes.pendingRequest = new RouteRequest();
        loadRoute();
        // Ending a request other than the pending one must still keep its route.
        assertFalse("route discarded", routes.aborted);
    }

    @Test
    public void f_distancesToALongSegment() {
        // Point (50000, 10) beside the middle of a segment from (0,0) to (100000,0); its
        // projection lies 50000 along, half the length.
        assertEquals(100, GeoMath.segmentDistance(50000, 10, 0, 0, 100000, 0));
        assertEquals(50000, GeoMath.projectionDistance(50000, 10, 0, 0, 100000, 0));
    }

    @Test
    public void g_demoDriveOnALinkOfOnePointReportsNoRoute() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A chunk with one link: id 1 and length 0.
        out.writeByte(1);
        out.writeShort(1);
        out.writeInt(1);
        out.writeInt(0);
        // Link kinds, one point at 0,0, no sign.
        out.write(new byte[] { 1, 4, 1, 4, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        // Seconds 0 is not negative, so the flags byte is 7 and the zero triple is written; the
        // backward record is unresolved.
        direction(out, new int[] { 0, 0, 0 });
        direction(out, new int[] { 0, 0, -1 });
        RouteRepository route = new RouteRepository();
        // Header and link go in as parts 1 and 2 of a fresh repository, apart from the session's
        // route.
        route.appendBytes(1, header());
        route.appendBytes(2, bytes.toByteArray());
        NavigationController demo = new NavigationController(route);
        demo.startRoute();
        GpsFix state = new GpsFix();
        demo.hitTest(state);
        // With a single point there is no segment to drive along; the status must come back 6.
        assertEquals(6, state.fixStatus);
    }

    static void recordPrompts() {
        // Wraps the current speech output: every call passes through, and queueSounds also records
        // the metres left to the destination and the names of the first count sounds.
        final SpeechOutput speech = controller.mainThread.speech;
        controller.mainThread.speech = new SpeechOutput() {
            public void setLevel(int level) {
                speech.setLevel(level);
            }

            public void setActive(boolean active) {
                speech.setActive(active);
            }

            public boolean isReady() {
                return speech.isReady();
            }

            public boolean queueSounds(int[] ids, int count, int duration) {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    b.append(NumberSpeller.getString(ids[i])).append(' ');
                }
                prompts.add(session.lastFix.distanceToDestination + " " + b.toString());
                // Still queues on the real output and returns its answer, so guidance runs as it
                // would without the wrapper.
                return speech.queueSounds(ids, count, duration);
            }
        };
    }

    /** GPS source of fixes given in metres along the route's grid. */
    static class Fixes implements MapController {
        /**
         * One fix reused for every position; hitTest copies it out under the same lock add and
         * again take.
         */
        final GpsFix fix = new GpsFix();
        int count;
        int time;

        synchronized void add(int x, int y, int heading, int speed) throws Exception {
            int[] latLon = GeomUtils.toLatLon(x, y, new int[2]);
            // Clears the previous fix's fields before the new ones are set.
            fix.reset();
            fix.fixStatus = 1;
            fix.latitudeE6 = latLon[0];
            fix.longitudeE6 = latLon[1];
            fix.course = heading;
            fix.groundSpeed = speed;
            fix.satellitesUsed = 12;
            time += 1000;
            fix.gpsTime = time;
            // Marked as received a second ago.
            fix.receivedAt = System.currentTimeMillis() - 1000;
            // hitTest returns this count, so each added fix shows as a new one.
            count++;
        }

        /** The last fix again, a second later, standing. */
        synchronized void again() {
            fix.groundSpeed = 0;
            fix.gpsTime = time += 1000;
            fix.receivedAt = System.currentTimeMillis() - 1000;
            count++;
        }

        public synchronized int hitTest(GpsFix position) {
            position.copyFrom(fix);
            return count;
        }

        public synchronized int getCount() {
            return count;
        }

        /**
         * Always state 0; the remaining controls do nothing.
         */
        public int getState() {
            return 0;
        }

        public void setMode(int mode) {
        }

        public void activate() {
        }

        public void clear() {
        }

        public void setEnabled(boolean enabled) {
        }
    }

    /** The sound names of the codes, as the first test speaks them. */
    static String spoken(int[] codes) {
        List<String> names = new ArrayList<>();
        for (int code : codes) {
            // Strips path and extension but keeps the letter_ prefix, unlike the cleanup in test
            // a.
            names.add(NumberSpeller.getString(code).replace("/s/", "").replace(".wav", ""));
        }
        return names.toString();
    }

    /** The sound tables the program loaded from the server stand-in. */
    static void reloadSounds() throws IOException {
        // Puts back the stub server's tables after a test loads its own.
        NumberSpeller.load(Files.readAllBytes(new File("stubs/navserver/resources/sounds/s/sound.bin").toPath()));
    }

    /**
     * The 20 s limit fails the test if loading never returns.
     */
    @Test(timeout = 20000)
    public void v_soundEntryWithAFourByteCharacterLoads() throws Exception {
        // One entry of six bytes: "a", an emoji, "b".
        byte[] data = { 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 6, 0, 6, 'a', (byte) 0xF0, (byte) 0x9F, (byte) 0x98, (byte) 0x80, 'b' };
        try {
            NumberSpeller.load(data);
            // The multi-byte text still counts as a single entry.
            assertEquals(1, NumberSpeller.getEntryCount());
        } finally {
            reloadSounds();
        }
    }

    @Test
    public void v_thenManeuverKeepsTheCodesAlreadyInThePrompt() throws Exception {
        // Sounds without a "then" code; a left turn (kind 1, lane 1, turn 14) is code 7.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(2);
        out.write(new byte[] { 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0 });
        out.writeInt(0x10011);
        // 7 << 4 | 1 is 113: code 7 in the upper bits with 1 below.
        out.writeLong(7 << 4 | 1);
        out.writeInt(0x50011);
        out.writeLong(7 << 4 | 1);
        VoicePrompt prompt = new VoicePrompt();
        // Six sounds already queued; the result must keep them and add the maneuver's code after
        // them.
        prompt.soundIds = new int[] { 1, 2, 3, 4, 5, 6 };
        prompt.soundCount = 6;
        try {
            NumberSpeller.load(bytes.toByteArray());
            // Called with no sign and null extras; the assertion reads the prompt's own array
            // after the tables are reloaded.
            RouteSignFormatter.encodeSign(1, 1, 14, 0, true, prompt, null, null, null);
        } finally {
            reloadSounds();
        }
        assertEquals("[1, 2, 3, 4, 5, 6, 7]", Arrays.toString(Arrays.copyOf(prompt.soundIds, prompt.soundCount)));
    }

    @Test
    public void v_soundTimingsDefaultWithoutASyncManager() {
        SyncManagerBase sync = SyncManagerBase.instance;
        // No sync manager during the load; finally restores it for the other tests.
        SyncManagerBase.instance = null;
        try {
            SoundBank sounds = new SoundBank();
            sounds.load();
            // SoundBank loaded without it must give the same first timing as the sounds
            // DataLoaders hold.
            assertEquals(DataLoaders.getInstance().getSounds().getTiming(0), sounds.getTiming(0));
        } finally {
            SyncManagerBase.instance = sync;
        }
    }

    @Test
    public void v_longDigitRunIsSpokenDigitByDigit() {
        // Eleven digits give eleven sound codes, one per digit.
        assertEquals(11, NumberSpeller.encodeText("12345678901").length);
    }

    @Test
    public void v_signsShorterThanTheirPrefixAreSpoken() {
        VoicePrompt prompt = new VoicePrompt();
        RouteSign sign = new RouteSign();
        sign.textId = 1;
        // All three texts go into one prompt, so the expected list shows that "" and "Rt" added
        // nothing and "HWY" added onto and one letter per character.
        for (String text : new String[] { "", "Rt", "HWY" }) {
            sign.text = text;
            RouteSignFormatter.encodeSign(1, 1, 0, 0, false, prompt, sign, null, null);
        }
        assertEquals("[onto, letter_h, letter_w, letter_y]", spoken(Arrays.copyOf(prompt.soundIds, prompt.soundCount)));
    }

    @Test
    public void v_frenchSeventyOddSpeaksItsTeen() {
        String language = NumberSpeller.language;
        NumberSpeller.language = "fr";
        try {
            // 77 in French comes out as 60 followed by 17.
            assertEquals("[num_60, num_17]", spoken(NumberSpeller.encodeText("77")));
        } finally {
            NumberSpeller.language = language;
        }
    }
}
