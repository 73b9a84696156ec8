/*
 * Part of the navigation server stand-in: Routing (4). Stand-in for the server's route planner,
 * which cannot be had here. It routes from the request's start to its destination over straight
 * links with right-angle or 45-degree turns between them, laid out from the two points:
 *  - fastest (route type 0): side street, main road along the longer axis, side street (three
 *    links, two right-angle turns; the main road is faster);
 *  - shortest (1) and pedestrian (2): a diagonal then a straight road (two links, one turn).
 * Where the points are too close on one axis for that, the route goes round a block instead.
 * Road names, lengths and times are computed from the coordinates and the route type. A start or
 * destination without coordinates, the same point twice or one too far away gets a route error.
 * The reply is the layout RouteRepository's top comment gives: 18 (no notices), 5 (header), 6
 * (the links, two a chunk, the last chunk marked). A pedestrian route is answered as
 * PedestrianRouteResponse reads it instead: 0x0c (totals and one direction a link) and a 0x0d page
 * a direction, a PNG of the route with that direction's link drawn bold.
 */
package navserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

class Routes {
    /** One link of an answered route. */
    static class Link {
        /** Positive id, 1 to n in route order; the route drives every link forward (+id). */
        int id;
        /** Metres from the link's start to its end. */
        int length;
        /** Points, metres east (x) and north (y) of the route origin, start to end. */
        int[] x, y;
        String name;
        /** On the main road (a faster, bigger road). */
        boolean main;
        /** Metres and seconds from the link's start to the destination. */
        int distanceLeft, secondsLeft;
    }

    /** A route as last answered. */
    static class Route {
        /** Origin of the metre grid: the start, degrees x 1e6. */
        int originLat, originLon;
        /** Links in driving order (ids 1..n). */
        List<Link> links;
    }

    /**
     * The last route this part answered, for Traffic (which places its events on it): its links in
     * order, each with its id, length, points (metres from originLat/originLon) and the distance
     * left to the destination from its start. Null before the first route.
     */
    static volatile Route last;

    /** Farthest start-to-destination distance routed, metres along either axis. */
    private static final int MAX_METRES = 300000;

    /** Answers a request of the given type into out; false when the type is not this part's. */
    static boolean answer(int type, DataInputStream in, DataOutputStream out) throws IOException {
        if (type != 4) {
            return false;
        }
        int routeType = in.readByte();
        in.readBoolean();
        in.readByte();
        in.readBoolean();
        in.readUTF();
        in.readUTF();
        in.readByte();
        in.readInt();
        int[] from = readPlace(in);
        int[] to = readPlace(in);
        if (from == null) {
            NavServer.error(out, -41, "");
            return true;
        }
        if (to == null) {
            NavServer.error(out, -42, "");
            return true;
        }
        // Metres of the destination from the start.
        double cos = Math.cos(Math.toRadians(from[0] / 1e6));
        int dx = (int) Math.round((to[1] - from[1]) * 0.111316 * cos);
        int dy = (int) Math.round((to[0] - from[0]) * 0.111316);
        if (Math.abs(dx) + Math.abs(dy) < 10 || Math.abs(dx) > MAX_METRES || Math.abs(dy) > MAX_METRES) {
            NavServer.error(out, -40, "");
            return true;
        }
        Route route = plan(routeType, from, dx, dy);
        last = route;
        if (routeType == 2) {
            pedestrian(route.links, out);
            return true;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(bytes);
        r.writeShort(0);
        NavServer.record(out, 18, bytes.toByteArray());

        List<Link> links = route.links;
        bytes.reset();
        r.writeInt(route.originLat);
        r.writeInt(route.originLon);
        r.writeByte(0);
        r.writeInt(1);
        r.writeInt(0);
        r.writeByte(1);
        r.writeInt(links.size());
        r.writeInt(links.get(links.size() - 1).length);
        r.writeInt(links.size());
        NavServer.record(out, 5, bytes.toByteArray());

        for (int first = 0; first < links.size(); first += 2) {
            int n = Math.min(2, links.size() - first);
            bytes.reset();
            r.writeByte(first + n == links.size() ? 1 : 0);
            r.writeShort(n);
            for (int i = first; i < first + n; i++) {
                writeLink(r, links.get(i), links.size(), routeType == 2 ? 0 : 4);
            }
            NavServer.record(out, 6, bytes.toByteArray());
        }
        return true;
    }

    /** Reads a MapItem as MapItem.writeTo(out, false) writes it: {lat, lon}, or null without a position. */
    private static int[] readPlace(DataInputStream in) throws IOException {
        int type = in.readByte();
        for (int i = 0; i < 7; i++) {
            in.readUTF();
        }
        int lat = in.readInt();
        int lon = in.readInt();
        for (int i = 0; i < 4; i++) {
            in.readInt();
        }
        in.readBoolean();
        if (type == -1 || lat == Integer.MIN_VALUE || lon == Integer.MIN_VALUE) {
            return null;
        }
        return new int[] { lat, lon };
    }

    /** Lays the route out in metres from the start (0, 0) to (dx, dy). */
    private static Route plan(int routeType, int[] from, int dx, int dy) {
        List<int[]> points = new ArrayList<int[]>();
        points.add(new int[] { 0, 0 });
        boolean xMajor = Math.abs(dx) >= Math.abs(dy);
        int major = xMajor ? dx : dy;
        int minor = xMajor ? dy : dx;
        boolean staircase = routeType == 0 || Math.abs(minor) < 30 || Math.abs(major) - Math.abs(minor) < 30;
        if (staircase) {
            // Side street to the main road, main road along the longer axis, side street; points
            // in line on the longer axis go round a block 200 m off.
            int mid = Math.abs(minor) >= 60 ? minor / 2 : minor + 200;
            points.add(xMajor ? new int[] { 0, mid } : new int[] { mid, 0 });
            points.add(xMajor ? new int[] { dx, mid } : new int[] { mid, dy });
        } else {
            // Diagonal across the shorter distance, then straight on along the longer axis.
            int along = Integer.signum(major) * Math.abs(minor);
            points.add(xMajor ? new int[] { along, dy } : new int[] { dx, along });
        }
        points.add(new int[] { dx, dy });

        // Metres a second: walking; a side street, the main road.
        double[] speeds = routeType == 2 ? new double[] { 1.4, 1.4 } : new double[] { 40 / 3.6, 70 / 3.6 };
        List<Link> links = new ArrayList<Link>();
        for (int i = 1; i < points.size(); i++) {
            int[] a = points.get(i - 1);
            int[] b = points.get(i);
            Link link = new Link();
            link.id = i;
            link.x = new int[] { a[0], b[0] };
            link.y = new int[] { a[1], b[1] };
            link.length = (int) Math.round(Math.hypot(b[0] - a[0], b[1] - a[1]));
            link.name = name(from, a, b);
            link.main = staircase && i == 2;
            link.secondsLeft = (int) Math.round(link.length / speeds[link.main ? 1 : 0]);
            links.add(link);
        }
        // Distances and times left, summed from the destination back.
        int distance = 0;
        int seconds = 0;
        for (int i = links.size() - 1; i >= 0; i--) {
            Link link = links.get(i);
            distance += link.length;
            seconds += link.secondsLeft;
            link.distanceLeft = distance;
            link.secondsLeft = seconds;
        }
        Route route = new Route();
        route.originLat = from[0];
        route.originLon = from[1];
        route.links = Collections.unmodifiableList(links);
        return route;
    }

    /**
     * A road's name from where it lies: a street (east-west) is named by its latitude, an avenue
     * (north-south) by its longitude, a diagonal by both, on a 100 m grid.
     */
    private static String name(int[] from, int[] a, int[] b) {
        int lat = (int) Math.abs((from[0] + a[1] / 0.111316) / 900) % 200;
        int lon = (int) Math.abs((from[1] + a[0] / 0.111316) / 900) % 200;
        if (a[1] == b[1]) {
            return ordinal(lat + 1) + " Street";
        } else if (a[0] == b[0]) {
            return ordinal(lon + 1) + " Avenue";
        }
        return ordinal(lat + 1) + "-" + ordinal(lon + 1) + " Diagonal";
    }

    private static String ordinal(int n) {
        String suffix = n % 100 / 10 == 1 ? "th" : n % 10 == 1 ? "st" : n % 10 == 2 ? "nd" : n % 10 == 3 ? "rd" : "th";
        return n + suffix;
    }

    /**
     * 0x0c: S 0 notices, I metres, I seconds, S n x direction (U road, B turn: 0 start, 1 right,
     * 2 left; I metres, I x, I y where it starts, S page), S n pages; then n x 0x0d: B 1, page
     * (I id, I 0, I metres, I metres, I width, I height, S 0, I length + PNG).
     */
    private static void pedestrian(List<Link> links, DataOutputStream out) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(bytes);
        r.writeShort(0);
        r.writeInt(links.get(0).distanceLeft);
        r.writeInt(links.get(0).secondsLeft);
        r.writeShort(links.size());
        for (int i = 0; i < links.size(); i++) {
            Link link = links.get(i);
            int turn = 0;
            if (i > 0) {
                Link before = links.get(i - 1);
                long cross = (long) (before.x[1] - before.x[0]) * (link.y[1] - link.y[0])
                        - (long) (before.y[1] - before.y[0]) * (link.x[1] - link.x[0]);
                turn = cross < 0 ? 1 : 2;
            }
            r.writeUTF(link.name);
            r.writeByte(turn);
            r.writeInt(link.length);
            r.writeInt(link.x[0]);
            r.writeInt(link.y[0]);
            r.writeShort(i);
        }
        r.writeShort(links.size());
        NavServer.record(out, 0x0c, bytes.toByteArray());
        for (int i = 0; i < links.size(); i++) {
            Link link = links.get(i);
            byte[] png = page(links, i, 240, 240);
            bytes.reset();
            r.writeByte(1);
            r.writeInt(link.id);
            r.writeInt(0);
            r.writeInt(link.length);
            r.writeInt(link.length);
            r.writeInt(240);
            r.writeInt(240);
            r.writeShort(0);
            r.writeInt(png.length);
            r.write(png);
            NavServer.record(out, 0x0d, bytes.toByteArray());
        }
    }

    /** The route drawn to fit the page, north up, with link index bold and its start marked. */
    private static byte[] page(List<Link> links, int index, int width, int height) throws IOException {
        int minX = 0, maxX = 0, minY = 0, maxY = 0;
        for (Link link : links) {
            minX = Math.min(minX, Math.min(link.x[0], link.x[1]));
            maxX = Math.max(maxX, Math.max(link.x[0], link.x[1]));
            minY = Math.min(minY, Math.min(link.y[0], link.y[1]));
            maxY = Math.max(maxY, Math.max(link.y[0], link.y[1]));
        }
        double scale = Math.min((width - 40) / (double) Math.max(1, maxX - minX), (height - 40) / (double) Math.max(1, maxY - minY));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        for (int i = 0; i < links.size(); i++) {
            Link link = links.get(i);
            g.setColor(i == index ? new Color(0x1C5BAD) : Color.GRAY);
            g.setStroke(new BasicStroke(i == index ? 6 : 3));
            int x0 = 20 + (int) ((link.x[0] - minX) * scale), y0 = height - 20 - (int) ((link.y[0] - minY) * scale);
            int x1 = 20 + (int) ((link.x[1] - minX) * scale), y1 = height - 20 - (int) ((link.y[1] - minY) * scale);
            g.drawLine(x0, y0, x1, y1);
            if (i == index) {
                g.fillOval(x0 - 6, y0 - 6, 12, 12);
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** One link record in the chunk layout; drivable is the direction bit 4 or 0 for walking. */
    private static void writeLink(DataOutputStream r, Link link, int count, int drivable) throws IOException {
        r.writeInt(link.id);
        r.writeInt(link.length);
        boolean main = link.main;
        r.writeByte(1); // ordinary road
        r.writeByte(main ? 4 : 3); // road class
        r.writeByte(1); // single carriageway
        r.writeByte(main ? 2 : 3); // road level
        r.writeByte(0); // no toll, ferry, unpaved or motorway
        r.writeShort(link.x.length);
        for (int i = 0; i < link.x.length; i++) {
            r.writeInt(link.x[i]);
            r.writeInt(link.y[i]);
        }
        r.writeByte(1);
        r.writeByte(0); // main road sign
        r.writeInt(link.name.hashCode() & 0x7fffffff);
        r.writeUTF(link.name);
        r.writeByte(-1); // no shield
        r.writeByte(0);
        r.writeByte(-1);
        // Forward, along the route: the next link, or none at the destination.
        r.writeByte(1 | 2 | drivable);
        r.writeInt(link.id < count ? link.id + 1 : 0);
        r.writeInt(link.distanceLeft);
        r.writeInt(link.secondsLeft);
        if (link.id < count) {
            r.writeByte(1);
            r.writeInt(link.id + 1);
            r.writeByte(1 | 2);
        } else {
            r.writeByte(0);
        }
        // Backward: back to the previous link.
        r.writeByte(1 | drivable);
        if (link.id > 1) {
            r.writeByte(1);
            r.writeInt(-(link.id - 1));
            r.writeByte(1);
        } else {
            r.writeByte(0);
        }
    }
}
