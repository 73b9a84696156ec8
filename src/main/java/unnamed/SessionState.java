/*
 * Holds the static state of one route session, so every field is shared by all callers and lasts
 * until reset. Candidates sit in three fixed arrays, each with a top field holding the last used
 * index, where -1 means empty. Lookups and releases use only the medium and small pools.
 * resetState leaves bigPool null, so allocatePools must run again before the big pool is used.
 */
package unnamed;

public class SessionState {

    // Candidate pools
    public static RouteCandidate[] bigPool = null;
    /**
     * Top indices are inclusive: a pool with top 2 holds entries at 0, 1 and 2.
     */
    public static int bigPoolTop = -1;
    public static RouteCandidate[] smallPool = null;
    public static int smallPoolTop = -1;
    public static RouteCandidate[] mediumPool = null;
    public static int mediumPoolTop = -1;

    public static RouteStore routeStore;

    public static int[] offsets = null;
    public static int[] sizes = null;
    public static int maxRouteDistance = 0;
    public static int originRadiusSq = 0;
    public static int destinationRadiusSq = 0;
    public static int[] routeOrigin = new int[2];
    public static GpsFix latestFix = new GpsFix();
    public static GpsFix acceptedFix = new GpsFix();
    public static int[] pointBuffer = new int[2];
    public static int stabilityCount = 0;
    public static int lastScore = 0;
    public static int pendingCount = 0;
    public static boolean complete = false;
    public static boolean paused = false;
    public static boolean researchNeeded = false;
    public static int weakFixCount;

    public static int fixInterval = -1;
    public static int fixHeading = -1;
    public static int fixSpeed = -1;
    public static int cursor = 0;

    public static boolean dirty = false;
    public static boolean locked = false;
    public static boolean ready = false;
    public static int level = 0;

    public static int nearestLink = -1;
    public static int[] limits = new int[2];
    public static int distance = 0;
    public static int[] marks = new int[2];

    public static int total = 0;

    public static long timestamp = 0;
    public static boolean flagged = false;
    public static boolean enabled = false;
    public static int state = 0;
    public static int counter = 0;

    public SessionState() {
    }

    public static void allocatePools() {
        // Sizes 150, 20 and 100 cap how many candidates each pool can hold; this replaces any
        // earlier arrays without clearing their entries.
        bigPool = new RouteCandidate[150];
        smallPool = new RouteCandidate[20];
        mediumPool = new RouteCandidate[100];
    }

    /**
     * Searches the medium pool first, then the small one, up to each top index, skipping null
     * slots; the big pool is never searched. Returns the first match, or null when neither pool
     * holds the id.
     */
    public static RouteCandidate findCandidate(int refId) {
        int i = 0;
        while (i <= mediumPoolTop && (mediumPool[i] == null || mediumPool[i].header.id != refId)) {
            i++;
        }
        if (i <= mediumPoolTop) {
            return mediumPool[i];
        }
        else {
            i = 0;
            while (i <= smallPoolTop && (smallPool[i] == null || smallPool[i].header.id != refId)) {
                i++;
            }
            if (i <= smallPoolTop) {
                return smallPool[i];
            }
            else {
                return null;
            }
        }
    }

    /**
     * Every entry up to each top must be non-null, since each one has its reference count zeroed
     * and is then released. The arrays keep their references; only the top indices go back to -1.
     */
    public static void releaseActivePools() {
        int i = 0;
        while (i <= smallPoolTop) {
            smallPool[i].refCount = 0;
            smallPool[i].release();
            i++;
        }
        smallPoolTop = -1;

        i = 0;
        while (i <= mediumPoolTop) {
            mediumPool[i].refCount = 0;
            mediumPool[i].release();
            i++;
        }
        mediumPoolTop = -1;
    }

    /**
     * Clears and drops each big and medium entry, then installs fresh small and medium arrays;
     * bigPool ends null.
     */
    public static void resetState() {
        int i;

        int len = 0;

        i = 0;
        len = bigPoolTop;
        while (i <= len) {
            bigPool[i].clear();
            bigPool[i] = null;
            i++;
        }
        bigPool = null;
        bigPoolTop = -1;

        i = 0;
        len = bigPoolTop;
        while (i <= len) {
            bigPool[i].clear();
            bigPool[i] = null;
            i++;
        }
        bigPool = null;

        smallPool = new RouteCandidate[20];
        smallPoolTop = -1;

        i = 0;
        len = mediumPoolTop;
        while (i <= len) {
            mediumPool[i].clear();
            mediumPool[i] = null;
            i++;
        }
        mediumPool = null;

        mediumPool = new RouteCandidate[100];
        mediumPoolTop = -1;

        offsets = null;
        sizes = null;
        maxRouteDistance = 0;
        originRadiusSq = 0;
        destinationRadiusSq = 0;
        routeOrigin = new int[2];
        pointBuffer = new int[2];
        stabilityCount = 0;
        lastScore = 0;
        pendingCount = 0;
        complete = false;
        researchNeeded = false;

        cursor = 0;
        dirty = false;
        locked = false;
        ready = false;
        level = 0;

        nearestLink = -1;
        limits = new int[2];
        distance = 0;
        marks = new int[2];

        total = 0;
        timestamp = 0;
        flagged = false;
        enabled = false;
        // Fields not listed here keep their values across a reset, such as latestFix, acceptedFix,
        // routeStore, paused, the index fields and counter.
        state = 0;
    }
}
