/*
 * Part of the navigation server stand-in: Routing (4). Stand-in for the server's route planner,
 * which cannot be had here. It routes from the request's start to its destination over straight
 * links with right-angle or 45-degree turns between them, laid out from the two points:
 *  - fastest (route type 0): side street, main road along the longer axis, side street (three
 *    links, two right-angle turns; the main road is faster);
 *  - shortest (1) and pedestrian (2): a diagonal then a straight road (two links, one turn).
 * Where the points are too close on one axis for that, the route goes round a block instead.
 * At each turn the roads the route leaves aside meet it too (the straight-on continuation of the
 * road it comes along and the other side of the road it turns into): short links of their own,
 * after the route's ids, listed as the ways out there, so that the program sees a junction.
 * Road names, lengths and times are computed from the coordinates and the route type. A start or
 * destination without coordinates, the same point twice or one too far away gets a route error.
 * The reply is the layout RouteRepository's top comment gives: 18 (no notices), 5 (header), 6
 * (the links, two a chunk, the last chunk marked). A pedestrian route is answered as
 * PedestrianRouteResponse reads it instead, page by page (MapImage.pages).
 */
package navserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
        /** Nodes at its start and end: the route's n-th point is node n; -id a side road's far end. */
        int from, to;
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
            // A pedestrian route is read page by page: MapImage draws them.
            MapImage.pages(route.links, out);
            return true;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(bytes);
        r.writeShort(0);
        NavServer.record(out, 18, bytes.toByteArray());

        List<Link> links = route.links;
        List<Link> all = new ArrayList<Link>(links);
        all.addAll(sides(links));
        bytes.reset();
        r.writeInt(route.originLat);
        r.writeInt(route.originLon);
        r.writeByte(0);
        r.writeInt(1);
        r.writeInt(0);
        r.writeByte(1);
        r.writeInt(links.size());
        r.writeInt(links.get(links.size() - 1).length);
        r.writeInt(all.size());
        NavServer.record(out, 5, bytes.toByteArray());

        for (int first = 0; first < all.size(); first += 2) {
            int n = Math.min(2, all.size() - first);
            bytes.reset();
            r.writeByte(first + n == all.size() ? 1 : 0);
            r.writeShort(n);
            for (int i = first; i < first + n; i++) {
                writeLink(r, all.get(i), all, links.size(), routeType == 2 ? 0 : 4);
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
            link.from = i - 1;
            link.to = i;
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
     * The roads met at each turn, 100 m each: the road come along going on straight, and the road
     * turned into going the other way; named and classed as those roads.
     */
    private static List<Link> sides(List<Link> links) {
        List<Link> sides = new ArrayList<Link>();
        for (int i = 1; i < links.size(); i++) {
            Link in = links.get(i - 1);
            Link out = links.get(i);
            sides.add(side(in, in.x[1] - in.x[0], in.y[1] - in.y[0], links.size() + sides.size() + 1));
            sides.add(side(in, out.x[0] - out.x[1], out.y[0] - out.y[1], links.size() + sides.size() + 1));
            sides.get(sides.size() - 1).name = out.name;
            sides.get(sides.size() - 1).main = out.main;
        }
        return sides;
    }

    /** A 100 m road from the end of link in, heading (dx, dy). */
    private static Link side(Link in, int dx, int dy, int id) {
        double scale = 100 / Math.hypot(dx, dy);
        Link side = new Link();
        side.id = id;
        side.length = 100;
        side.x = new int[] { in.x[1], in.x[1] + (int) Math.round(dx * scale) };
        side.y = new int[] { in.y[1], in.y[1] + (int) Math.round(dy * scale) };
        side.name = in.name;
        side.main = in.main;
        side.from = in.to;
        side.to = -id;
        return side;
    }

    /** The ways out of a node but back along the direction arrived by (signed ids). */
    private static List<Integer> waysOut(List<Link> all, int node, int arrived) {
        List<Integer> ways = new ArrayList<Integer>();
        for (Link link : all) {
            if (link.from == node && link.id != -arrived) {
                ways.add(link.id);
            }
            if (link.to == node && -link.id != -arrived) {
                ways.add(-link.id);
            }
        }
        return ways;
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
     * One link record in the chunk layout; count is the number of route links (the others are side
     * roads, not resolved); drivable is the direction bit 4 or 0 for walking.
     */
    private static void writeLink(DataOutputStream r, Link link, List<Link> all, int count, int drivable) throws IOException {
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
        // Forward (along the route: the next link, or none at the destination), then backward.
        for (int way : new int[] { link.id, -link.id }) {
            boolean resolved = way > 0 && link.id <= count;
            r.writeByte(resolved ? 1 | 2 | drivable : 1 | drivable);
            if (resolved) {
                r.writeInt(link.id < count ? link.id + 1 : 0);
                r.writeInt(link.distanceLeft);
                r.writeInt(link.secondsLeft);
            }
            List<Integer> ways = waysOut(all, way > 0 ? link.to : link.from, way);
            r.writeByte(ways.size());
            for (int next : ways) {
                r.writeInt(next);
                r.writeByte(1 | 2);
            }
        }
    }
}
