package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The route repository (RoadState.repository): the links of a route reply, kept as the bytes they
 * came in and read into a LinkList or NodeHeader on demand, plus the traffic events and speed
 * cameras of the last traffic update. All values are big-endian as DataOutputStream writes them;
 * distances are metres, times seconds, points metres east and north of the route origin.
 *
 * Route header, reply code 5, appendBytes(1, data); a header starts a new route:
 *   I origin latitude, I origin longitude (degrees x 1e6), B 1 when the route drives on the left,
 *   I start link (signed id), I metres along it where the route starts,
 *   B n, n x (I destination link (signed id), I metres along it to the destination),
 *   I number of links (ids 1..n follow in the chunks).
 * Route chunk, reply code 6, appendBytes(2, data):
 *   B 1 on the last chunk, else 0; S n, n x link:
 *     I id (positive), I length,
 *     B linkType, B linkKind, B formOfWay, B level, B flags (see LinkList),
 *     S n, n x (I x, I y) points from the link's start to its end,
 *     B n, n x sign (B kind, I textId, UTF text, B iconId, B turnType, B direction),
 *     then the link forward (+id), then backward (-id), each:
 *       B bits: 1 present, 2 resolved, 4 drivable, 8 one way, 16 roundabout;
 *       when resolved: I next link (signed id), I distance left, I seconds left (from the start
 *       of the link in this direction);
 *       B n, n x (I following link (signed id), B bits: 1 turn allowed, 2 guided way out).
 * Traffic events, loadEvents after setEventCount(n), n x:
 *   I start link, I distance left there, I end link, I distance left there, B type (1 to 6, see
 *   TrafficEvent.iconPath), B severity (0 low to 3 high), UTF description.
 * Speed cameras, loadCameras after setCameraCount(n), n x:
 *   I link (signed id), I distance left at the camera, B type, B speed limit (km/h, unsigned).
 */
public class RouteRepository implements RouteStore {

    // Bits of a direction record
    private static final int DIR_PRESENT = 1;
    /**
     * Bits of a direction record, as listed in the class comment.
     */
    private static final int DIR_RESOLVED = 2;
    private static final int DIR_DRIVABLE = 4;
    private static final int DIR_ONE_WAY = 8;
    private static final int DIR_ROUNDABOUT = 16;

    // Route header
    private boolean hasRoute = false;
    /**
     * Degrees x 1e6.
     */
    private int originLat;
    private int originLon;
    private boolean leftHand;
    private int startLink;
    private int startOffset;
    private int[] destLinks = null;
    private int[] destOffsets = null;
    private int linkTotal;

    // Chunks and the index of each link's record in them
    private Vector chunks = new Vector();
    /**
     * Chunk index of each link's record, indexed by positive id, -1 while not held. Slot 0 is
     * never used.
     */
    private int[] recordChunk = new int[0];
    /**
     * Offset of each link's record (its id field) inside its chunk.
     */
    private int[] recordPos = new int[0];
    /**
     * Offset of each link's backward direction record, found while indexing.
     */
    private int[] backPos = new int[0];
    /**
     * Sign texts are decoded once while indexing, so addItem does not decode them again.
     */
    private String[][] signTexts = new String[0][];
    /**
     * Starts at 1 because link ids start at 1.
     */
    private int capacity = 1;
    /**
     * Once set, find reports ids that are not held as -1 rather than -3.
     */
    private boolean complete = false;
    private boolean locked = false;

    // Traffic and cameras
    private TrafficEvent[] events = new TrafficEvent[0];
    private int eventCount = 0;
    private SpeedCamera[] cameras = new SpeedCamera[0];
    private int cameraCount = 0;
    /**
     * Rebuilt by markEvents. userMarks, set through setLinkMarked, survives the rebuild.
     */
    private IntSet markedLinks = new IntSet();
    private IntSet userMarks = new IntSet();
    /**
     * Reused by markEvents so its walks allocate nothing.
     */
    private NodeHeader scratch = new NodeHeader();

    public RouteRepository() {
    }

    // ------------------------------------------------------------------
    // Route data
    // ------------------------------------------------------------------

    public synchronized int appendBytes(int kind, byte[] bytes) {
        if (bytes == null) {
            return -1;
        }
        try {
            // Header: 1, or -1 without destinations. Chunk: 1, -6 on the last one, -5, or -2
            // before any header. -1 on null or bad data.
            if (kind == 1) {
                return readHeader(bytes);
            } else if (kind == 2) {
                if (!hasRoute) {
                    return -2;
                }
                return readChunk(bytes);
            }
        } catch (IOException e) {
            // Links indexed before the failure stay indexed, and the chunk stays added.
            Log.error((Object) new StringBuffer().append("RouteRepository: bad route data ").append(e).toString());
        } catch (RuntimeException e) {
            Log.error((Object) new StringBuffer().append("RouteRepository: bad route data ").append(e).toString());
        }
        return -1;
    }

    private int readHeader(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        // A header drops every chunk and the event marks of the previous route.
        clearRoute();
        originLat = in.readInt();
        originLon = in.readInt();
        leftHand = in.readByte() == 1;
        startLink = in.readInt();
        startOffset = in.readInt();
        int n = in.readUnsignedByte();
        destLinks = new int[n];
        destOffsets = new int[n];
        for (int i = 0; i < n; i++) {
            destLinks[i] = in.readInt();
            destOffsets[i] = in.readInt();
        }
        linkTotal = in.readInt();
        // Ids run 1..linkTotal, so the arrays take one extra slot for the unused 0.
        int size = linkTotal + 1;
        recordChunk = new int[size];
        recordPos = new int[size];
        backPos = new int[size];
        signTexts = new String[size][];
        for (int i = 0; i < size; i++) {
            recordChunk[i] = -1;
        }
        // A header without destinations leaves hasRoute false, so later chunks are refused with
        // -2.
        hasRoute = n > 0;
        return hasRoute ? 1 : -1;
    }

    private void clearRoute() {
        hasRoute = false;
        complete = false;
        chunks.removeAllElements();
        recordChunk = new int[0];
        recordPos = new int[0];
        backPos = new int[0];
        signTexts = new String[0][];
        capacity = 1;
        linkTotal = 0;
        destLinks = null;
        destOffsets = null;
        startLink = 0;
        startOffset = 0;
        markedLinks.clear();
    }

    /**
     * Indexes every link of the chunk; a link already held keeps its first record.
     */
    private int readChunk(byte[] bytes) throws IOException {
        if (locked) {
            return -5;
        }
        int chunkIndex = chunks.size();
        boolean last = bytes[0] == 1;
        int n = readShort(bytes, 1);
        int pos = 3;
        // The chunk is stored before its links are parsed, under the index chunkIndex.
        chunks.addElement(bytes);
        for (int i = 0; i < n; i++) {
            int id = readInt(bytes, pos);
            // Stored ids are positive; the sign picks the direction only when a link is read.
            if (id <= 0) {
                throw new IOException("link id " + id);
            }
            // Ids above the header's total grow the index.
            if (id >= recordChunk.length) {
                growIndex(id + 1);
            }
            int start = pos;
            // Skips id and length (8 bytes) and the five single-byte fields.
            pos += 8 + 5;
            int points = readShort(bytes, pos);
            pos += 2 + points * 8;
            int signs = bytes[pos] & 0xff;
            pos++;
            String[] texts = new String[signs];
            for (int s = 0; s < signs; s++) {
                // Kind and textId are 5 bytes, the UTF is 2 + len, and iconId, turnType and
                // direction are 3. Example: a 5-byte text makes a 15-byte sign.
                pos += 5;
                int len = readShort(bytes, pos);
                // The stream covers only this string's 2 + len bytes.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, pos, len + 2));
                texts[s] = in.readUTF();
                pos += 2 + len + 3;
            }
            int back = skipDirection(bytes, pos);
            int end = skipDirection(bytes, back);
            // Reads past the array inside the record throw ArrayIndexOutOfBoundsException, which
            // appendBytes catches.
            if (end > bytes.length) {
                throw new IOException("chunk too short");
            }
            // The first record of an id wins. Later duplicates are still walked, so pos stays
            // right.
            if (recordChunk[id] < 0) {
                recordChunk[id] = chunkIndex;
                recordPos[id] = start;
                backPos[id] = back;
                signTexts[id] = texts;
            }
            pos = end;
        }
        // New links can lengthen event walks, so the marks are rebuilt.
        updateCapacity();
        markEvents();
        if (last) {
            complete = true;
            return -6;
        }
        return 1;
    }

    private static int skipDirection(byte[] bytes, int pos) {
        int bits = bytes[pos] & 0xff;
        pos++;
        // Example: resolved with two following links takes 1 + 12 + 1 + 10 = 24 bytes.
        if ((bits & DIR_RESOLVED) != 0) {
            pos += 12;
        }
        int n = bytes[pos] & 0xff;
        return pos + 1 + n * 5;
    }

    private void growIndex(int size) {
        int old = recordChunk.length;
        int[] c = new int[size];
        int[] p = new int[size];
        int[] b = new int[size];
        String[][] t = new String[size][];
        System.arraycopy(recordChunk, 0, c, 0, old);
        System.arraycopy(recordPos, 0, p, 0, old);
        System.arraycopy(backPos, 0, b, 0, old);
        System.arraycopy(signTexts, 0, t, 0, old);
        // New slots start at -1: not held.
        for (int i = old; i < size; i++) {
            c[i] = -1;
        }
        recordPos = p;
        backPos = b;
        signTexts = t;
        // recordChunk is replaced last, so it is never longer than the arrays beside it.
        recordChunk = c;
    }

    /**
     * Capacity is one above the last id of the run of loaded links that starts at 1.
     */
    private void updateCapacity() {
        int c = capacity;
        // Resumes from the last value. Example: with links 1, 2, 3 and 5 held, capacity is 4.
        while (c < recordChunk.length && recordChunk[c] >= 0) {
            c++;
        }
        capacity = c;
    }

    public synchronized int addItem(int linkId, LinkList link) {
        // Both directions read the same link record.
        int id = linkId < 0 ? -linkId : linkId;
        int status = find(id);
        if (status != 1) {
            return status;
        }
        byte[] bytes = (byte[]) chunks.elementAt(recordChunk[id]);
        int pos = recordPos[id];
        link.id = readInt(bytes, pos);
        // Skips id and length.
        pos += 8;
        link.linkType = bytes[pos];
        link.linkKind = bytes[pos + 1];
        link.formOfWay = bytes[pos + 2];
        link.level = bytes[pos + 3];
        link.flags = bytes[pos + 4] & 0xff;
        pos += 5;
        int points = readShort(bytes, pos);
        pos += 2;
        link.count = 0;
        link.ensurePoints(points);
        for (int i = 0; i < points; i++) {
            link.xs[i] = readInt(bytes, pos);
            link.ys[i] = readInt(bytes, pos + 4);
            pos += 8;
        }
        link.count = points;
        int signs = bytes[pos] & 0xff;
        pos++;
        String[] texts = signTexts[id];
        link.signCount = 0;
        link.ensureSigns(signs);
        for (int s = 0; s < signs; s++) {
            RouteSign sign = link.signs[s];
            sign.kind = bytes[pos];
            sign.textId = readInt(bytes, pos + 1);
            pos += 5;
            // Skips the UTF; its text comes from signTexts.
            pos += 2 + readShort(bytes, pos);
            sign.text = texts[s];
            sign.iconId = bytes[pos];
            sign.turnType = bytes[pos + 1];
            sign.direction = bytes[pos + 2];
            pos += 3;
        }
        link.signCount = signs;
        return 1;
    }

    public int readLink(int linkId, LinkList link) {
        return addItem(linkId, link);
    }

    public synchronized int addEntry(int linkId, NodeHeader header) {
        int id = linkId < 0 ? -linkId : linkId;
        int status = find(id);
        if (status != 1) {
            return status;
        }
        byte[] bytes = (byte[]) chunks.elementAt(recordChunk[id]);
        // The forward record follows the signs. The backward offset was saved while indexing.
        int pos = linkId > 0 ? readDirectionStart(bytes, recordPos[id]) : backPos[id];
        int bits = bytes[pos] & 0xff;
        // Returns -1 with header untouched when the direction is absent.
        if ((bits & DIR_PRESENT) == 0) {
            return -1;
        }
        pos++;
        header.reset();
        header.id = linkId;
        // The length sits at offset 4 of the link record and is the same for both directions.
        header.length = readInt(bytes, recordPos[id] + 4);
        header.isResolved = (bits & DIR_RESOLVED) != 0;
        header.drivable = (bits & DIR_DRIVABLE) != 0;
        header.isOneWay = (bits & DIR_ONE_WAY) != 0;
        header.isRoundabout = (bits & DIR_ROUNDABOUT) != 0;
        if (header.isResolved) {
            header.preferredLink = readInt(bytes, pos);
            header.distance = readInt(bytes, pos + 4);
            header.remainingSeconds = readInt(bytes, pos + 8);
            pos += 12;
        }
        int n = bytes[pos] & 0xff;
        pos++;
        header.ensureLinks(n);
        boolean terminal = true;
        for (int i = 0; i < n; i++) {
            int link = readInt(bytes, pos);
            // The byte is sign-extended, but only bits 1 and 2 are tested.
            int linkBits = bytes[pos + 4];
            header.links[i] = link;
            header.linkOpen[i] = (linkBits & 1) != 0;
            header.linkFlags[i] = (linkBits & 2) != 0;
            // Terminal when every following link is this link reversed, or when there is none.
            if (link != -linkId) {
                terminal = false;
            }
            pos += 5;
        }
        header.linkCount = n;
        header.isTerminal = terminal;
        header.marked = markedLinks.contains(id) || userMarks.contains(id);
        return 1;
    }

    /**
     * 1 when the link's record is held; -3 when it is still to come, -1 for an id the route has
     * not.
     */
    private int find(int id) {
        int[] index = recordChunk;
        // Id 0 and ids beyond the index are not in the route.
        if (id <= 0 || id >= index.length) {
            return -1;
        }
        if (index[id] < 0) {
            return complete ? -1 : -3;
        }
        return 1;
    }

    /**
     * Position of the forward direction record of the link whose record starts at pos.
     */
    private static int readDirectionStart(byte[] bytes, int pos) {
        pos += 8 + 5;
        int points = readShort(bytes, pos);
        pos += 2 + points * 8;
        int signs = bytes[pos] & 0xff;
        pos++;
        for (int s = 0; s < signs; s++) {
            pos += 5;
            pos += 2 + readShort(bytes, pos) + 3;
        }
        return pos;
    }

    private static int readInt(byte[] b, int pos) {
        // Big-endian, as DataOutputStream writes.
        return ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
    }

    private static int readShort(byte[] b, int pos) {
        return ((b[pos] & 0xff) << 8) | (b[pos + 1] & 0xff);
    }

    public synchronized void copyFrom(RouteStore buf) {
        // Copies only from another RouteRepository, and never from itself.
        if (!(buf instanceof RouteRepository) || buf == this) {
            return;
        }
        RouteRepository other = (RouteRepository) buf;
        synchronized (other) {
            clearRoute();
            originLat = other.originLat;
            originLon = other.originLon;
            leftHand = other.leftHand;
            startLink = other.startLink;
            startOffset = other.startOffset;
            // Destination arrays and chunk bytes are shared with other. Neither repository writes
            // them after reading.
            destLinks = other.destLinks;
            destOffsets = other.destOffsets;
            linkTotal = other.linkTotal;
            for (int i = 0; i < other.chunks.size(); i++) {
                chunks.addElement(other.chunks.elementAt(i));
            }
            // The index arrays are copied, so later changes to either repository stay apart.
            int size = other.recordChunk.length;
            int[] c = new int[size];
            int[] p = new int[size];
            int[] b = new int[size];
            String[][] t = new String[size][];
            System.arraycopy(other.recordChunk, 0, c, 0, size);
            System.arraycopy(other.recordPos, 0, p, 0, size);
            System.arraycopy(other.backPos, 0, b, 0, size);
            System.arraycopy(other.signTexts, 0, t, 0, size);
            recordPos = p;
            backPos = b;
            signTexts = t;
            recordChunk = c;
            capacity = other.capacity;
            complete = other.complete;
            hasRoute = other.hasRoute;
        }
        // Marks come from this repository's own events and cameras, not other's.
        markEvents();
    }

    public void setLocked(boolean locked) {
        // The download is over: every link the route has is held.
        complete = locked;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getOriginLon() {
        return originLon;
    }

    public int getOriginLat() {
        return originLat;
    }

    public int getCount() {
        return originLon;
    }

    public int getStartLink() {
        return startLink;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int[] getDestinationLinks() {
        return destLinks;
    }

    public int[] getDestinationOffsets() {
        return destOffsets;
    }

    public boolean isEmpty() {
        return !hasRoute;
    }

    public boolean isFull() {
        // Full when the last chunk came or every id 1..linkTotal is held. Example: linkTotal 10
        // needs capacity 11.
        return hasRoute && (complete || capacity > linkTotal);
    }

    public void setLeftHand(boolean leftHand) {
        this.leftHand = leftHand;
    }

    public boolean isLeftHand() {
        return leftHand;
    }

    // ------------------------------------------------------------------
    // Traffic events and speed cameras
    // ------------------------------------------------------------------

    public synchronized void setEventCount(int count) {
        if (count < 0) {
            count = 0;
        }
        // Drops the loaded events; none count until loadEvents.
        events = new TrafficEvent[count];
        eventCount = 0;
        markEvents();
    }

    public synchronized void loadEvents(byte[] bytes, int offset, int length) {
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes, offset, length));
        eventCount = 0;
        try {
            // Reads no more events than setEventCount allowed, and ignores extra bytes. A cut
            // record keeps the events read before it.
            while (eventCount < events.length && data.available() > 0) {
                TrafficEvent event = new TrafficEvent();
                event.startLink = data.readInt();
                event.startOffset = data.readInt();
                event.endLink = data.readInt();
                event.endOffset = data.readInt();
                event.eventType = data.readByte();
                event.severity = data.readByte();
                event.description = data.readUTF();
                event.iconPath = TrafficEvent.iconPath(event.eventType);
                events[eventCount++] = event;
            }
        } catch (IOException e) {
            Log.error((Object) new StringBuffer().append("RouteRepository: bad traffic data ").append(e).toString());
        }
        markEvents();
    }

    public synchronized void setCameraCount(int amount) {
        if (amount < 0) {
            amount = 0;
        }
        cameras = new SpeedCamera[amount];
        cameraCount = 0;
        markEvents();
    }

    public synchronized void loadCameras(byte[] bytes, int offset, int length) {
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes, offset, length));
        cameraCount = 0;
        try {
            while (cameraCount < cameras.length && data.available() > 0) {
                SpeedCamera camera = new SpeedCamera();
                camera.index = cameraCount;
                camera.linkId = data.readInt();
                camera.distance = data.readInt();
                camera.type = data.readByte();
                // Unsigned, 0 to 255.
                camera.speedLimit = data.readUnsignedByte();
                cameras[cameraCount++] = camera;
            }
        } catch (IOException e) {
            Log.error((Object) new StringBuffer().append("RouteRepository: bad camera data ").append(e).toString());
        }
        markEvents();
    }

    /**
     * Marks the links that carry an event or a camera: an event covers its start link and the
     * links after it along the route up to its end link.
     */
    private synchronized void markEvents() {
        markedLinks.clear();
        for (int i = 0; i < eventCount; i++) {
            TrafficEvent event = events[i];
            int link = event.startLink;
            // The walk along the route is bounded so a broken chain cannot loop.
            for (int step = 0; link != 0 && step < 1000; step++) {
                // Marks are stored by unsigned id.
                markedLinks.add(link < 0 ? -link : link);
                // Stops at the end link or at a link whose record is not held. addEntry locks this
                // same monitor again, which Java allows.
                if (link == event.endLink || addEntry(link, scratch) != 1) {
                    break;
                }
                link = scratch.preferredLink;
            }
        }
        for (int i = 0; i < cameraCount; i++) {
            int link = cameras[i].linkId;
            markedLinks.add(link < 0 ? -link : link);
        }
    }

    public synchronized boolean getEvent(TrafficEvent event, int index) {
        if (index < 0 || index >= eventCount) {
            return false;
        }
        copyEvent(events[index], event);
        return true;
    }

    public synchronized boolean findEventAhead(TrafficEvent event, int distance) {
        TrafficEvent best = null;
        for (int i = 0; i < eventCount; i++) {
            TrafficEvent candidate = events[i];
            // Offsets are distances left. Of the events ending below distance, the one whose start
            // has the most left is taken.
            if (candidate.endOffset < distance && (best == null || candidate.startOffset > best.startOffset)) {
                best = candidate;
            }
        }
        if (best == null) {
            return false;
        }
        copyEvent(best, event);
        return true;
    }

    private static void copyEvent(TrafficEvent from, TrafficEvent to) {
        to.startLink = from.startLink;
        to.endLink = from.endLink;
        to.startOffset = from.startOffset;
        to.endOffset = from.endOffset;
        to.eventType = from.eventType;
        to.severity = from.severity;
        to.iconPath = from.iconPath;
        to.description = from.description;
    }

    public synchronized boolean findCameraAhead(SpeedCamera camera, int distance) {
        SpeedCamera best = null;
        for (int i = 0; i < cameraCount; i++) {
            SpeedCamera candidate = cameras[i];
            // Example: with 5000 m left and cameras at 4200 and 1000 m, 4200 is taken; one at
            // exactly 5000 would count.
            if (candidate.distance <= distance && (best == null || candidate.distance > best.distance)) {
                best = candidate;
            }
        }
        if (best == null) {
            return false;
        }
        copyCamera(best, camera);
        return true;
    }

    private static void copyCamera(SpeedCamera from, SpeedCamera to) {
        to.index = from.index;
        to.linkId = from.linkId;
        to.distance = from.distance;
        to.type = from.type;
        to.speedLimit = from.speedLimit;
    }

    /**
     * Clamped to the loaded cameras; each slot is a new object.
     */
    public synchronized SpeedCamera[] getCameras(int from, int to) {
        if (from < 0) {
            from = 0;
        }
        if (to > cameraCount) {
            to = cameraCount;
        }
        int n = to > from ? to - from : 0;
        SpeedCamera[] slots = new SpeedCamera[n];
        for (int i = 0; i < n; i++) {
            slots[i] = new SpeedCamera();
            copyCamera(cameras[from + i], slots[i]);
        }
        return slots;
    }

    public synchronized void setLinkMarked(int linkId, boolean marked) {
        int id = linkId < 0 ? -linkId : linkId;
        if (marked) {
            userMarks.add(id);
        } else {
            int i = userMarks.indexOf(id);
            if (i >= 0) {
                // The last item fills the gap, so userMarks loses its order. Only one occurrence
                // is removed.
                userMarks.items[i] = userMarks.items[userMarks.count - 1];
                userMarks.count--;
            }
        }
    }
}
