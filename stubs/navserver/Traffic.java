/*
 * Part of the navigation server stand-in: Traffic on the route the stand-in gave (14). Stand-in for
 * the server's traffic service, which cannot be had here. Its traffic world: main roads carry
 * heavy traffic and a speed camera halfway along, at the road's own speed; roads a test reports
 * closed (closeRoad) are closed. From the request's link and offset on the route Routes last
 * answered, it places the events and cameras of the links ahead of that position; a closure
 * ahead sets the reroute bit instead.
 * Request: S link (signed id), S metres along it, B 1 for events and cameras, 0 for events only.
 * Reply 23: B bits (4 reroute, 1 events, 2 cameras), S events, S cameras, S event bytes, the
 * events, the cameras, in the layout RouteRepository's top comment gives.
 */
package navserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Traffic {
    private static final Set<String> closed = Collections.synchronizedSet(new HashSet<String>());
    /** Traffic requests answered so far. */
    public static volatile int requests;

    /** Test only: reports the road of that name closed (true) or open again. */
    public static void closeRoad(String name, boolean closed) {
        if (closed) {
            Traffic.closed.add(name);
        } else {
            Traffic.closed.remove(name);
        }
    }

    /** Answers a request of the given type into out; false when the type is not this part's. */
    static boolean answer(int type, DataInputStream in, DataOutputStream out) throws IOException {
        if (type != 14) {
            return false;
        }
        int linkId = in.readShort();
        int offset = in.readShort();
        boolean cameras = (in.readByte() & 1) != 0;
        requests++;
        Routes.Route route = Routes.last;
        List<Routes.Link> links = route == null ? Collections.<Routes.Link>emptyList() : route.links;
        // The position as metres left to the destination; off the route nothing lies ahead.
        int position = -1;
        for (Routes.Link link : links) {
            if (link.id == linkId) {
                position = link.distanceLeft - Math.max(0, Math.min(offset, link.length));
            }
        }
        ByteArrayOutputStream eventBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream cameraBytes = new ByteArrayOutputStream();
        DataOutputStream e = new DataOutputStream(eventBytes);
        DataOutputStream c = new DataOutputStream(cameraBytes);
        int eventCount = 0;
        int cameraCount = 0;
        boolean reroute = false;
        for (int i = 0; i < links.size() && position >= 0; i++) {
            Routes.Link link = links.get(i);
            int end = link.distanceLeft - link.length;
            if (end >= position) {
                continue;
            }
            int start = Math.min(link.distanceLeft, position);
            int seconds = link.secondsLeft - (i + 1 < links.size() ? links.get(i + 1).secondsLeft : 0);
            if (closed.contains(link.name)) {
                reroute = true;
                event(e, link, start, end, 2, 3, link.name + " closed");
                eventCount++;
            } else if (link.main) {
                event(e, link, start, end, 5, 2, "Heavy traffic on " + link.name);
                eventCount++;
                int camera = link.distanceLeft - link.length / 2;
                if (cameras && camera < position) {
                    c.writeInt(link.id);
                    c.writeInt(camera);
                    c.writeByte(1);
                    // The road's speed, km/h rounded to tens.
                    c.writeByte(seconds > 0 ? (int) Math.round(link.length * 0.36 / seconds) * 10 : 50);
                    cameraCount++;
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(bytes);
        if (reroute) {
            r.writeByte(4);
        } else {
            r.writeByte(1 | (cameras ? 2 : 0));
            r.writeShort(eventCount);
            r.writeShort(cameraCount);
            r.writeShort(eventBytes.size());
            eventBytes.writeTo(r);
            cameraBytes.writeTo(r);
        }
        NavServer.record(out, 23, bytes.toByteArray());
        return true;
    }

    /** One event from start to end metres left, on one link. */
    private static void event(DataOutputStream e, Routes.Link link, int start, int end, int type, int severity,
            String text) throws IOException {
        e.writeInt(link.id);
        e.writeInt(start);
        e.writeInt(link.id);
        e.writeInt(end);
        e.writeByte(type);
        e.writeByte(severity);
        e.writeUTF(text);
    }
}
