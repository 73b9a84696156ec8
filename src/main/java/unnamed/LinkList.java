package unnamed;

/**
 * One link of the route data: its shape and its attributes, filled by RouteStore.addItem or
 * readLink from the route repository. A link has a positive id; the sign of an id elsewhere only
 * gives the direction of travel, and the points are always stored from the link's start to its
 * end. Points are metres east (xs) and north (ys) of the route origin.
 */
public class LinkList {

    /** Shared empty point array for records that hold no shape. */
    public static final int[] EMPTY = new int[0];

    /** Positive link id (1 to the repository capacity - 1). */
    public int id;

    /** Point coordinates; only the first count entries are valid. */
    public int[] xs = EMPTY;
    /**
     * xs and ys always have the same length, because ensurePoints grows both together.
     */
    public int[] ys = EMPTY;
    public int count;

    /** Road level: lower values are more significant roads, 0 the most significant. */
    public byte level;

    /** Link type: 1 an ordinary road, 2 a ferry, 3 any other way. */
    public byte linkType;

    /** Road class: higher values are bigger roads; 0 to 2 are minor ones (see isMinorLink). */
    public byte linkKind;

    /** Form of way: 1 single carriageway, 2 dual carriageway, 4 roundabout, 5 slip road,
     * 6 junction connector. */
    public byte formOfWay;

    /** Attribute bits (4 used): 1 toll, 2 ferry, 4 unpaved, 8 motorway. */
    public int flags;

    /** The link's road signs; only the first signCount entries are valid. */
    public RouteSign[] signs = new RouteSign[0];
    public int signCount;

    public LinkList() {
        reset();
    }

    public void reset() {
        id = 0;
        count = 0;
        // Reset keeps the point and sign arrays, so a reused record allocates nothing; only the
        // counts and attributes change.
        level = 6;
        linkType = 0;
        linkKind = -1;
        formOfWay = -1;
        flags = 0;
        signCount = 0;
    }

    /**
     * Makes room for n points; the points already held are kept.
     */
    public void ensurePoints(int n) {
        if (xs.length < n) {
            int[] x = new int[n];
            int[] y = new int[n];
            // Only the first count points are copied; the entries beyond count hold nothing valid.
            System.arraycopy(xs, 0, x, 0, count);
            System.arraycopy(ys, 0, y, 0, count);
            xs = x;
            ys = y;
        }
    }

    /**
     * Makes room for n signs; the signs already held are kept, and new slots get empty signs.
     */
    public void ensureSigns(int n) {
        if (signs.length < n) {
            RouteSign[] s = new RouteSign[n];
            // Every old slot is copied, not only signCount of them, so every slot stays non-null
            // for copyTo.
            System.arraycopy(signs, 0, s, 0, signs.length);
            for (int i = signs.length; i < n; i++) {
                s[i] = new RouteSign();
            }
            signs = s;
        }
    }

    /**
     * Copies this link into target, points and signs included; target keeps its own arrays.
     */
    public void copyTo(LinkList target) {
        target.id = id;
        // count is zeroed first so ensurePoints copies none of the target's old points, which are
        // overwritten anyway.
        target.count = 0;
        target.ensurePoints(count);
        System.arraycopy(xs, 0, target.xs, 0, count);
        System.arraycopy(ys, 0, target.ys, 0, count);
        target.count = count;
        target.level = level;
        target.linkType = linkType;
        target.linkKind = linkKind;
        target.formOfWay = formOfWay;
        target.flags = flags;
        target.ensureSigns(signCount);
        for (int i = 0; i < signCount; i++) {
            // Each sign is copied into the target's own sign object, so the two links hold no
            // RouteSign in common.
            signs[i].copyTo(target.signs[i]);
        }
        target.signCount = signCount;
    }

    /**
     * Returns the first sign of the given kind, or null when the link has none.
     */
    public RouteSign findSign(int kind) {
        // Signs beyond signCount are stale and never match.
        for (int i = 0; i < signCount; i++) {
            if (signs[i].kind == kind) {
                return signs[i];
            }
        }
        return null;
    }
}
