package unnamed;

/**
 * Topology record of one link in one direction, filled by RouteStore.addEntry from the route
 * repository: the links that follow its end, the next link towards the destination and what is
 * left of the route from its start. A positive id is the link walked from its first point to its
 * last, a negative id the same link walked backwards.
 */
public class NodeHeader {

    /** Signed link id of this record. */
    public int id;

    /** Signed ids of the links that can follow this one at its end; only linkCount are valid.
     * The list may hold -id, the turn back onto the same link. */
    public int[] links = new int[4];
    /**
     * Entries of links, linkOpen and linkFlags at linkCount and beyond are leftovers and must not
     * be read.
     */
    public int linkCount;

    /** linkOpen[i] is set when turning into links[i] is allowed. */
    public boolean[] linkOpen = new boolean[4];

    /** linkFlags[i] is set when links[i] is a way out the driver can be guided into (a public
     * road, not a private or service way). */
    public boolean[] linkFlags = new boolean[4];

    /** Signed id of the next link towards the destination, 0 when there is none. */
    public int preferredLink;

    /** Distance left to the destination from the start of this link, in metres. */
    public int distance;

    /** Time left to the destination from the start of this link, in seconds. */
    public int remainingSeconds;

    /** Length of the link in metres. */
    public int length;

    /** Set when the route on from this link is known: preferredLink, distance and
     * remainingSeconds hold values. */
    public boolean isResolved;

    /** Set when the link may be driven in this direction. */
    public boolean drivable;

    /** Set when the link ends in a dead end: nothing follows but the turn back. */
    public boolean isTerminal;

    /** Set when the link is one way. */
    public boolean isOneWay;

    /** Set when the link is part of a roundabout. */
    public boolean isRoundabout;

    /** Set when traffic events or speed cameras lie on this link. */
    public boolean marked;

    public NodeHeader() {
        reset();
    }

    /**
     * The link arrays are kept, not cleared. Setting linkCount to 0 is what empties them, so a
     * record is reused without reallocating.
     */
    public void reset() {
        id = 0;
        linkCount = 0;
        preferredLink = 0;
        distance = 0;
        remainingSeconds = 0;
        length = 0;
        isResolved = false;
        drivable = false;
        isTerminal = false;
        isOneWay = false;
        isRoundabout = false;
        marked = false;
    }

    /**
     * Makes room for n following links; the links already held are kept.
     */
    public void ensureLinks(int n) {
        // The arrays only grow, never shrink. Raise linkCount only after this call, since the
        // copies below read linkCount entries from the old arrays.
        if (links.length < n) {
            int[] l = new int[n];
            boolean[] o = new boolean[n];
            boolean[] f = new boolean[n];
            System.arraycopy(links, 0, l, 0, linkCount);
            System.arraycopy(linkOpen, 0, o, 0, linkCount);
            System.arraycopy(linkFlags, 0, f, 0, linkCount);
            links = l;
            linkOpen = o;
            linkFlags = f;
        }
    }

    /**
     * Copies this record into target; target keeps its own arrays.
     */
    public void copyTo(NodeHeader target) {
        target.id = id;
        // linkCount goes to 0 first, so ensureLinks copies none of the target's old entries, which
        // are overwritten next anyway.
        target.linkCount = 0;
        target.ensureLinks(linkCount);
        System.arraycopy(links, 0, target.links, 0, linkCount);
        System.arraycopy(linkOpen, 0, target.linkOpen, 0, linkCount);
        System.arraycopy(linkFlags, 0, target.linkFlags, 0, linkCount);
        target.linkCount = linkCount;
        target.preferredLink = preferredLink;
        target.distance = distance;
        target.remainingSeconds = remainingSeconds;
        target.length = length;
        target.isResolved = isResolved;
        target.drivable = drivable;
        target.isTerminal = isTerminal;
        target.isOneWay = isOneWay;
        target.isRoundabout = isRoundabout;
        target.marked = marked;
    }
}
