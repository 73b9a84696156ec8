/*
 * Checks the map views by painting them into off-screen W × H images and testing pixel colours.
 * map(int) encodes the three-link ROUTE into a RouteRepository, installs it as the GeomUtils
 * source and attaches it to a RasterMapLayer. fix builds positions on the first link, and pixels
 * paints the layer and reads the image back as ARGB. routeRow and marker then find the route and
 * the position marker against a background colour sampled at (5, 5). The other tests drive the
 * app's screens with Phone keys and menus, and poll until a screen id or a new rendered map
 * appears.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The navigation map, the destination map and the route browser. */
public class MapTest {
    /**
     * W and H size every off-screen image and the clipper bounds; a pixel (x, y) sits at index y *
     * W + x.
     */
    static final int W = 240;
    static final int H = 200;
    /** North 200 m, east 200 m, north 300 m: a right turn 200 m from the start. */
    static final int[][] ROUTE = { { 0, 0, 0, 200 }, { 0, 200, 200, 200 }, { 200, 200, 200, 500 } };

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtHome();
    }

    @Test
    public void navigationMapDrawsTheRouteAroundThePositionInBothModesDayAndNight() throws Exception {
        RasterMapLayer map = map();
        map.initSlideSchemes();
        map.setupRaster(W, H, "/i/maneuver/D24.png");
        // The colour at (5, 5), near the top-left corner, is taken as the background; e.g. the
        // bottom check reads index 195 * 240 + 120 = 46920.
        int[] day = render(map, 100, true);
        int bg = day[5 * W + 5];
        // Heading up: the route runs up from below the position, then turns right at 200 m.
        assertNotEquals("route below the position", bg, day[(H - 5) * W + W / 2]);
        assertEquals("nothing left of the route", bg, day[(H - 5) * W + W / 4]);
        // Column W - 30 = 210 lies right of the centre, so its first non-background row is where
        // the eastward leg crosses it.
        int turn = routeRow(day, W - 30, bg);
        assertTrue("the turn ahead", turn > 0 && turn < H / 2);
        // Thirty rows below that crossing, the same column must be background, since the route
        // only goes east at the turn.
        assertEquals("nothing right of the route before the turn", bg, day[(turn + 30) * W + W - 30]);
        // At 150 m the turn is 50 m nearer, so it must appear lower on screen, at a larger row.
        int closer = routeRow(render(map, 150, true), W - 30, bg);
        assertTrue("the map moves with the position", closer > turn);
        int[] night = render(map, 160, false);
        assertNotEquals("night colours", bg, night[5 * W + 5]);
        // The night image gets its own background sample; at 160 m the turn sits lower still.
        assertTrue(routeRow(night, W - 30, night[5 * W + 5]) > closer);

        // The maneuver map of the turn: the map stays on the junction, the marker moves.
        map.initManeuverSchemes();
        // Switches to the vector maneuver map, which is drawn from the overlay data built below
        // rather than from the sliding raster.
        map.setupVectorRaster(W, H, "/i/maneuver/D24.png");
        // Two segments make the turn: route 1 is the way in, with its first switch and mileStart
        // at 100, and route 2 is the way out, with its second switch and mileEnd at 100. The pivot
        // (0, 200) is the corner where ROUTE turns east.
        MapActionData turnData = new MapActionData();
        RouteSegmentInfo in = new RouteSegmentInfo();
        in.routeId = 1;
        in.accessType = 3;
        in.firstSwitchType = 3;
        in.firstSwitchPos = 100;
        in.mileStart = 100;
        turnData.addLink(in);
        RouteSegmentInfo out = new RouteSegmentInfo();
        out.routeId = 2;
        out.accessType = 3;
        out.secondSwitchType = 2;
        out.secondSwitchPos = 100;
        out.mileEnd = 100;
        turnData.addLink(out);
        turnData.pivotX = 0;
        turnData.pivotY = 200;
        map.setDayMode(true);
        map.drawOverlay(turnData);
        map.refresh();
        // Pass 0 draws by day and pass 1 by night, each at 110 m and again at 190 m.
        for (int pass = 0; pass < 2; pass++) {
            // Night from the menu: the maneuver map shown is drawn again at the next position.
            map.setDayMode(pass == 0);
            int[] far = vector(map, 110);
            int mbg = far[5 * W + 5];
            int junction = routeRow(far, W - 30, mbg);
            assertTrue("the way out to the right", junction > 0 && junction < H);
            assertNotEquals("the way in below the junction", mbg, far[(junction + 40) * W + W / 2]);
            assertEquals(mbg, far[(junction + 40) * W + W - 30]);
            int[] near = vector(map, 190);
            // The marker's colour: cyan by day, green by night.
            int colour = pass == 0 ? 0x00f0ff : 0x44ee44;
            // marker gives the lowest row of the marker colour. A smaller row at 190 m than at 110
            // m means the marker climbed towards the fixed junction.
            assertTrue("the marker moves up to the junction", marker(near, colour) < marker(far, colour));
            if (pass == 1) {
                // The night background of the maneuver map must differ from the day background of
                // the sliding map.
                assertNotEquals("night colours", bg, mbg);
            }
        }
    }

    @Test
    public void linesAreClippedAtTheViewsEdge() throws Exception {
        LineClipper clipper = new LineClipper();
        // The first argument is passed as it stands; the rest give x from 0 to 239 and y from 0 to
        // 199.
        clipper.setBounds(H, 0, W - 1, 0, H - 1);
        // Pen 2 wide: the bounds widen by 1 + 2.
        clipper.setScaleThickness(1024, 2);
        clip(clipper, 100, 100, 400, 100);
        // The horizontal line is cut at x 239 + 3 = 242. Its endY of 199 - 100 = 99 shows the
        // clipper flips map y into screen y as H - 1 - y.
        assertEquals(W - 1 + 3, clipper.endX);
        assertEquals(H - 1 - 100, clipper.endY);
        // Screen y runs down: north 400 leaves at the top, 102 to the right on the 45 degrees.
        clip(clipper, 100, 100, 400, 400);
        // The start (100, 99 on screen) is inside and kept; the 45 degree line reaches y -3 after
        // 102 steps, at x 100 + 102 = 202.
        assertEquals(100, clipper.startX);
        assertEquals(202, clipper.endX);
        assertEquals(-3, clipper.endY);
        // Both ends out: cut at both edges, in the order given.
        clip(clipper, 300, 120, -50, 50);
        // The start x 300 is cut to 242 and the end x -50 to -3. Worked: the slope is 70 / 350 =
        // 0.2, so at x -3 the map y is 50 + 0.2 × 47 = 59.4, which gives screen y 199 - 59.4 = 139
        // after truncation.
        assertEquals(W - 1 + 3, clipper.startX);
        assertEquals(-3, clipper.endX);
        assertEquals(139, clipper.endY);
        // Both points lie beyond the right and top edges, so nothing of the line is left.
        assertTrue("wholly outside", empty(clipper, 300, 300, 400, 400));

        // On the map the east road runs to the view's right edge.
        RasterMapLayer map = map();
        map.initSlideSchemes();
        map.setupRaster(W, H, "/i/maneuver/D24.png");
        int[] pixels = render(map, 100, true);
        int turn = routeRow(pixels, W - 30, pixels[5 * W + 5]);
        // Column W - 2 at the turn row is route-coloured, so the road reaches the outermost
        // columns.
        assertNotEquals(pixels[5 * W + 5], pixels[turn * W + W - 2]);
    }

    @Test
    public void destinationMapOpensForAPlaceAndPans() throws Exception {
        AppController controller = (AppController) App.navigator;
        MapItem place = new AddressItem();
        place.lat = 52520000;
        place.lon = 13405000;
        // showNearby opens map view 499 centred on the place.
        controller.showNearby(place);
        assertTrue("map view", Phone.waitForScreen(499));
        RouteScreen view = (RouteScreen) ScreenManager.getInstance(null).getCurrentScreen();
        RouteRenderer renderer = view.route;
        Image map = waitForMap(renderer, null);
        assertEquals(view.viewWidth, map.getWidth());
        assertEquals(view.viewHeight, map.getHeight());
        int cx = map.getWidth() / 2;
        int cy = map.getHeight() / 2;
        // red checks for the marker colour 0xe02020, which must sit at the image centre.
        assertTrue("the place in the middle", red(map, cx, cy));

        // Pan: the cross goes 3 steps right and 2 down, the next map is centred there.
        Phone.key(-5);
        assertTrue(view.panMode);
        Phone.key(-4);
        Phone.key(-4);
        Phone.key(-4);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        map = waitForMap(renderer, map);
        assertTrue(renderer.pannedAway);
        assertFalse(red(map, cx, cy));
        // The place is now 3 * PAN_STEP left of and 2 * PAN_STEP above the centre, the opposite of
        // the cross's move.
        assertTrue("the place left of and above the middle", red(map, cx - 3 * RouteScreen.PAN_STEP, cy - 2 * RouteScreen.PAN_STEP));
        // Again: back to the place.
        Phone.key(-5);
        map = waitForMap(renderer, map);
        assertTrue(red(map, cx, cy));
    }

    @Test
    public void theMapsSoftKeyGoesBackToThePlaceDetailsItWasOpenedFrom() throws Exception {
        AppController controller = (AppController) App.navigator;
        MapItem place = new AddressItem((byte) 11);
        place.lat = 32080000;
        place.lon = 34780000;
        ((PointDetailScreen) controller.getHandler(102)).show(place, (HomeHandler) controller.getHandler(100));
        assertTrue("place details", Phone.waitForScreen(102));
        // The command is fired by its label as it stands; it opens map view 499 from the details
        // screen.
        Phone.fire("** 286 out of range");
        assertTrue("map view", Phone.waitForScreen(499));
        waitForMap(((RouteScreen) ScreenManager.getInstance(null).getCurrentScreen()).route, null);
        // The key code UiSettings.minLevel acts as the map's soft key, which returns to details
        // screen 102.
        Phone.key(UiSettings.minLevel);
        assertTrue("place details again", Phone.waitForScreen(102));
    }

    @Test
    public void routeBrowserStepsThroughAPedestrianRoutesManeuversInOrder() throws Exception {
        AppController controller = (AppController) App.navigator;
        PedestrianRouteHandler browser = browsePedestrianRoute(controller);
        // A diagonal, then straight on: start, the bend, arrival.
        assertEquals(2, browser.pageCount);
        PedestrianRouteResponse route = browser.directions;
        String[] titles = new String[3];
        Image[] pages = new Image[3];
        titles[0] = browser.getPageTitle();
        pages[0] = browser.map;
        for (int i = 1; i <= 2; i++) {
            // -2 moves one page forward; each page must bring a new Image object.
            Phone.key(-2);
            assertEquals(i, browser.currentPage);
            titles[i] = browser.getPageTitle();
            pages[i] = browser.map;
            assertTrue("the page's own picture", pages[i] != pages[i - 1]);
        }
        for (int i = 0; i <= 2; i++) {
            assertEquals(route.getInstructionName(i), titles[i]);
        }
        assertFalse("a new road after the bend", titles[0].equals(titles[1]));
        // Past the last page a notice says so and the page stays.
        Phone.key(-2);
        assertTrue(Phone.waitForScreen(2));
        controller.cancelDialog(true);
        assertTrue(Phone.waitForScreen(500));
        assertEquals(2, browser.currentPage);
        // Two presses of -1 step back to page 0, whose map is either the same image or a redrawn
        // one of the same width.
        Phone.key(-1);
        Phone.key(-1);
        assertEquals(0, browser.currentPage);
        assertTrue(browser.map == pages[0] || browser.map.getWidth() == pages[0].getWidth());
        // Its menu's route layer: the map of the destination.
        ((PageScreen) browser.view).onMenu(2);
        assertTrue("destination map", Phone.waitForScreen(499));
        RouteRenderer layer = ((RouteScreen) ScreenManager.getInstance(null).getCurrentScreen()).route;
        Image map = waitForMap(layer, null);
        assertTrue(red(map, map.getWidth() / 2, map.getHeight() / 2));
        assertEquals(controller.session.endPoint.lat, layer.place.lat);
    }

    @Test
    public void routeBrowsersItineraryListsThePedestrianRoutesDirections() throws Exception {
        AppController controller = (AppController) App.navigator;
        PedestrianRouteHandler browser = browsePedestrianRoute(controller);
        // The menu's itinerary: the route's directions, each its kind's icon, distance and name.
        Phone.menu(5);
        assertTrue("itinerary", Phone.waitForScreen(504));
        BasicItineraryScreen view = (BasicItineraryScreen) Phone.screen();
        StringBuffer steps = new StringBuffer();
        // Only view.items.length steps are read, so the items and the source's steps must line up.
        for (int i = 0; i < view.items.length; i++) {
            RouteOverlay.Step step = view.source.steps[i];
            steps.append(step.iconId).append(' ').append(step.distance).append(' ').append(step.text).append(';');
        }
        // Each step reads as icon, distance, text: start icon 0 at 0, icon 2 at 1574 and
        // destination icon 23 at 2347.
        assertEquals("0 0 45th-45th Diagonal;2 1574 56th Street;23 2347 56th Street;", steps.toString());
        Phone.fire("** 275 out of range");
        assertEquals(0, view.currentIndex);
        // Among the browser's side views it comes before the GPS status (101).
        controller.cycleScreens(true);
        assertTrue(Phone.waitForScreen(101));
        controller.cycleScreens(false);
        assertTrue(Phone.waitForScreen(504));
        // Before it, the route's totals from its start to its destination.
        controller.cycleScreens(false);
        assertTrue(Phone.waitForScreen(503));
        // The pause gives panel 503 time to fill its texts before startText is compared with the
        // request source's display text.
        Thread.sleep(300);
        assertEquals(controller.session.requestSource.getDisplayText(false), ((PairTextPanel) Phone.screen()).startText);
        controller.closeCover(true);
    }

    @Test
    public void aRouteWhoseNextLinkHasNoWayOnIsDrawn() throws Exception {
        // map(1) gives only the first link way-on data, so rendering meets later links that have
        // none.
        final RasterMapLayer map = map(1);
        map.initSlideSchemes();
        map.setupRaster(W, H, "/i/maneuver/D24.png");
        final int[][] day = new int[1][];
        // Drawing runs in a daemon thread joined for at most 10 s. If rendering never ends, the
        // test fails on isAlive instead of hanging, and the thread does not keep the JVM alive.
        Thread drawing = new Thread() {
            public void run() {
                day[0] = render(map, 100, true);
            }
        };
        drawing.setDaemon(true);
        drawing.start();
        drawing.join(10000);
        assertFalse("drawing ends", drawing.isAlive());
        assertTrue("the turn ahead", routeRow(day[0], W - 30, day[0][5 * W + 5]) > 0);
    }

    @Test
    public void theGuidanceArrowStaysPutOverRepaints() throws Exception {
        // The screen is built but never shown. Given a fixed four-point arrow, two background
        // paints must produce identical pixels.
        NavigationScreen nav = new NavigationScreen(400, new RouteController(400, (AppController) App.navigator));
        nav.infoBlock = new WrappedText();
        nav.arrowPoints = new int[][] { { 120, 40 }, { 100, 80 }, { 120, 70 }, { 140, 80 } };
        int[] first = background(nav);
        assertTrue("the same arrow", java.util.Arrays.equals(first, background(nav)));
    }

    static int[] background(NavigationScreen nav) {
        Image image = Image.createImage(W, H);
        nav.paintBackground(image.getGraphics(), false, false);
        int[] rgb = new int[W * H];
        image.getRGB(rgb, 0, W, 0, 0, W, H);
        return rgb;
    }

    @Test
    public void withoutAHeadingTheArrowPointsUp() throws Exception {
        int[] arrow = new int[2];
        // Heading -1 counts into arrow[0] and heading 0 (north) into arrow[1], each on a fresh
        // map.
        for (int heading = -1; heading <= 0; heading++) {
            RasterMapLayer map = map();
            map.initSlideSchemes();
            map.setupRaster(W, H, "/i/maneuver/D24.png");
            LcResult fix = fix(100);
            fix.heading = heading;
            map.updateRaster(fix);
            int[] pixels = pixels(map);
            for (int i = 0; i < pixels.length; i++) {
                // Only pixels of the day marker colour are counted; the mask drops the alpha byte.
                if ((pixels[i] & 0xffffff) == 0x00f0ff) {
                    arrow[heading + 1]++;
                }
            }
        }
        assertTrue("an arrow", arrow[1] > 20);
        assertEquals("as heading north", arrow[1], arrow[0]);
    }

    /** Plans a pedestrian route in the route planner; returns the route browser once its first page is in. */
    static PedestrianRouteHandler browsePedestrianRoute(AppController controller) throws Exception {
        // The planner is opened from home screen 100 with route type 2. The start and end points
        // are set in the session, and the pause comes before the command is fired.
        controller.showStartScreen();
        assertTrue(Phone.waitForScreen(100));
        controller.session.routeType = 2;
        controller.navigateTo(300);
        assertTrue("route planner", Phone.waitForScreen(300));
        controller.session.startPoint = place(32080000, 34780000);
        controller.session.endPoint = place(32090000, 34800000);
        Thread.sleep(300);
        Phone.fire("** 169 out of range");
        assertTrue("route browser", Phone.waitForScreen(500));
        PedestrianRouteHandler browser = controller.listHandler;
        // The browser fills pageCount and map later, so this polls up to 10 s until pageCount is
        // non-negative and a map exists.
        for (int i = 0; i < 100 && (browser.pageCount < 0 || browser.map == null); i++) {
            Thread.sleep(100);
        }
        return browser;
    }

    static MapItem place(int lat, int lon) {
        MapItem place = new AddressItem((byte) 11);
        place.lat = lat;
        place.lon = lon;
        return place;
    }

    static RasterMapLayer map() throws Exception {
        // Every link of ROUTE gets way-on data.
        return map(ROUTE.length);
    }

    /** A renderer for ROUTE, joined as GuidanceThread joins it; the links past the first ways have no way on. */
    static RasterMapLayer map(int ways) throws Exception {
        // Block 1 is a header holding the origin coordinates and the link count, written twice.
        // Block 2 holds one record per link: its id i + 1, its length, a fixed five-byte group and
        // two ROUTE points. For i < ways a way-on record follows, with the next link id (0 after
        // the last), the metres left and a tenth of them. All but the last link then add a
        // successor entry.
        RouteRepository repo = new RouteRepository();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(52520000);
        out.writeInt(13405000);
        out.writeByte(0);
        out.writeInt(1);
        out.writeInt(0);
        out.writeByte(1);
        out.writeInt(ROUTE.length);
        out.writeInt(300);
        out.writeInt(ROUTE.length);
        repo.appendBytes(1, bytes.toByteArray());
        // DataOutputStream adds no buffer of its own, so resetting bytes makes block 2 start
        // empty.
        bytes.reset();
        out.writeByte(1);
        out.writeShort(ROUTE.length);
        int[] lengths = { 200, 200, 300 };
        // left starts at the route's total, 200 + 200 + 300 = 700, so the links write 700, 500 and
        // 300 and the tenths 70, 50 and 30.
        int left = 700;
        for (int i = 0; i < ROUTE.length; i++) {
            out.writeInt(i + 1);
            out.writeInt(lengths[i]);
            out.write(new byte[] { 1, 5, 1, 2, 0 });
            out.writeShort(2);
            for (int p = 0; p < 4; p++) {
                out.writeInt(ROUTE[i][p]);
            }
            out.writeByte(0);
            boolean last = i == ROUTE.length - 1;
            if (i >= ways) {
                out.writeByte(0);
            } else {
                out.writeByte(1 | 2 | 4);
                out.writeInt(last ? 0 : i + 2);
                out.writeInt(left);
                out.writeInt(left / 10);
            }
            out.writeByte(last ? 0 : 1);
            if (!last) {
                out.writeInt(i + 2);
                out.writeByte(3);
            }
            left -= lengths[i];
            out.writeByte(1 | 4);
            out.writeByte(0);
        }
        repo.appendBytes(2, bytes.toByteArray());
        // The repository becomes the GeomUtils source, and the origin is set from it, before the
        // layer is created and attached.
        GeomUtils.setSource(repo);
        GeomUtils.updateOriginFromMap();
        RasterMapLayer map = new RasterMapLayer(false);
        map.attach(repo, new IntList());
        return map;
    }

    /** The sliding map at metres along the first link, heading north. */
    static int[] render(RasterMapLayer map, int metres, boolean day) {
        // Day mode is set before updateRaster so that the update draws with that mode's colours.
        map.setDayMode(day);
        map.updateRaster(fix(metres));
        return pixels(map);
    }

    static int[] vector(RasterMapLayer map, int metres) {
        map.updateVector(fix(metres));
        return pixels(map);
    }

    static LcResult fix(int metres) {
        // Every fix lies on link 1, with distanceOnLink and yPosition both in metres and the
        // remainder taken from the 700 m total; e.g. 100 gives 600.
        LcResult fix = new LcResult();
        fix.linkId = 1;
        fix.distanceOnLink = metres;
        fix.yPosition = metres;
        fix.distanceToDestination = 700 - metres;
        return fix;
    }

    static int[] pixels(RasterMapLayer map) {
        Image image = Image.createImage(W, H);
        // Each call paints into a new image at (0, 0) and reads it back row by row with stride W.
        map.paint(image.getGraphics(), 0, 0);
        int[] rgb = new int[W * H];
        image.getRGB(rgb, 0, W, 0, 0, W, H);
        return rgb;
    }

    /** The first row from the top where column x is not background, -1 if none. */
    static int routeRow(int[] pixels, int x, int bg) {
        for (int y = 0; y < H; y++) {
            if (pixels[y * W + x] != bg) {
                return y;
            }
        }
        return -1;
    }

    /** The lowest row of the position marker (pixels of its colour), -1 if none. */
    static int marker(int[] pixels, int colour) {
        int row = -1;
        // The scan keeps overwriting row on each match, so it ends on the lowest matching row.
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) == colour) {
                row = i / W;
            }
        }
        return row;
    }

    static void clip(LineClipper clipper, int x0, int y0, int x1, int y1) {
        assertFalse(empty(clipper, x0, y0, x1, y1));
    }

    /** Clips the line between two points (map units at scale 1), true when none of it is left. */
    static boolean empty(LineClipper clipper, int x0, int y0, int x1, int y1) {
        // Coordinates are shifted left by 10, i.e. times 1024, to match the scale set in
        // setScaleThickness. setLine takes the start with false and then the end with true.
        clipper.setLine(x0 << 10, y0 << 10, false);
        clipper.setLine(x1 << 10, y1 << 10, true);
        return clipper.clipLine();
    }

    static Image waitForMap(RouteRenderer renderer, Image old) throws InterruptedException {
        // Waits up to 10 s for an image other than old with nothing pending; when old is null, any
        // map will do.
        for (int i = 0; i < 100 && (renderer.map == old || renderer.mapPending); i++) {
            Thread.sleep(100);
        }
        assertTrue("a new map", renderer.map != old);
        return renderer.map;
    }

    static boolean red(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return (rgb[0] & 0xffffff) == 0xe02020;
    }
}
