package unnamed;

import java.util.Vector;

/**
 * The session: everything one run of the application knows about the GPS, the places being routed
 * between, the loaded route and the login reply. AppController creates it once (its field session);
 * the guidance thread, the route controller and the screens share it.
 *
 * routeState: 0 no route, 1 route requested, 2 route loaded, 3 and 4 guiding, 5 destination
 * reached.
 */
public class RoadState {
    /** routeState when nothing is being routed. */
    public static final byte DEFAULT_STATE = 0;

    /** Guidance loop passes between forced garbage collections (AppContext.forceGc). */
    public static int gcInterval = 30;

    /** Counts down once per guidance loop pass; forceGc runs at 0 or below and rearms it. */
    public int gcCountdown = gcInterval;

    public byte routeState = DEFAULT_STATE;

    // GPS

    /** The GPS source (NMEA reader, or NavigationController when simulating); null until opened. */
    public MapController gpsSource;
    /** Asks the guidance thread to (re)create gpsSource on its next pass (set when demo drive changes). */
    public boolean gpsReopen = true;
    public boolean sourceReady;
    /** The newest fix, filled by the guidance thread; lock it while reading several fields. */
    public GpsFix currentFix = new GpsFix();
    /**
     * The last valid fix. It starts from the position saved in the settings (AppSettings.preferences)
     * and is saved back there.
     */
    public GpsFix lastValidFix = new GpsFix();
    /** The newest fix matched against the route. */
    public LcResult lastFix = new LcResult();
    /** Valid fixes in a row, and passes without a valid fix. */
    public int validFixCount;
    public int invalidFixCount;

    // Places

    /** The "current location" place (type 12); navigateFirst/Next/Previous fill its lat/lon. */
    public MapItem currentLocation = new AddressItem((byte) 12);
    /** Route start and end (route planner, address search, messages); an end of type -1 means none. */
    public MapItem startPoint;
    public MapItem endPoint;

    // Route request and loaded route

    /** 0 a new route; 1 and 2 recalculations (from the last position, or from the current one). */
    public byte routeMode;
    /** Route type (fastest, shortest, pedestrian), traffic option (0 on) and avoid flags. */
    public byte routeType;
    public byte routeOption;
    public int routeFlags;
    /**
     * The account's traffic and camera entitlements the route was asked with; guidance asks for
     * traffic while either holds.
     */
    public boolean showResults;
    public boolean includeWarnings;
    public MapItem requestSource;
    public MapItem requestDestination;
    /** Start and end kept while the user confirms a prompt. */
    public MapItem promptSource;
    public MapItem promptDestination;
    public MapItem routeSource;
    public MapItem routeDestination;
    public MapItem routeStart;
    /**
     * Route repository filled from the route reply, also holding the traffic events and speed
     * cameras along the route; and the one filled while rerouting offline.
     */
    public RouteStore repository = new RouteRepository();
    public RouteStore tempRepository = new RouteRepository();
    public int routeVersion;
    /** -100 when no route index is set. */
    public int routeIndex = -100;
    /** Notices (Byte kinds 0 to 6) from the route reply's metadata; AppController.pollMessage takes them. */
    public Vector routeMetaData = new Vector();
    /** Links driven so far, one entry per link change. */
    public IntList pathList = new IntList();
    public long startTime;
    public long endTime;
    /** Shown as an alert by the guidance thread, then cleared. */
    public String pendingMessage;
    /** The last spoken prompt's sound ids, so it can be played again. */
    public boolean hasCached;
    public int cachedCount;
    /**
     * Holds at most 64 sound ids; cachedCount tells how many are in use.
     */
    public int[] cachedIndices = new int[64];
    /** What the navigation screens show; the guidance thread copies its view state in. */
    public ViewState viewState = new ViewState();

    // Login reply

    /** Account type: 1 selects one package, 3 several. */
    public byte selectionMode;
    public String title;
    public String description;
    public ProfileData[] entries;

    /**
     * Settings must be loaded first: the route options and the last position come from them.
     */
    public RoadState() {
        // lastValidFix starts from the saved position, so setPrevious and setFirst have a position
        // before any fix arrives.
        this.lastValidFix.copyFrom(AppSettings.preferences);
        // startPoint is the same object as currentLocation, so filling the current location's
        // lat/lon also moves the start.
        this.startPoint = this.currentLocation;
        this.endPoint = new AddressItem();
        this.routeType = AppSettings.routeType;
        this.routeFlags = AppSettings.alertDistance;
        // Traffic on becomes routeOption 0 and off becomes 1, as described for the traffic option
        // above.
        this.routeOption = (byte) (AppSettings.showTraffic ? 0 : 1);
    }

    /**
     * Copies the newest fix into fix, valid or not.
     */
    public void setNext(GpsFix fix) {
        // The caller's object is filled in place; it does not become the session's own fix.
        fix.copyFrom(this.currentFix);
    }

    /**
     * Copies the last valid fix into fix.
     */
    public void setPrevious(GpsFix fix) {
        fix.copyFrom(this.lastValidFix);
    }

    /**
     * Copies the newest fix, or the last valid one when the newest is not valid (status 1).
     */
    public void setFirst(GpsFix fix) {
        fix.copyFrom(this.currentFix);
        // Any status other than 1 falls back. For example, a fix with status 0 gives the last
        // valid position.
        if (fix.fixStatus != 1) {
            fix.copyFrom(this.lastValidFix);
        }
    }

    /**
     * True for a recalculation of the current route rather than a new route.
     */
    public boolean isIntermediate() {
        // Modes 1 and 2 both count; only 0 is a new route.
        return this.routeMode != 0;
    }

    /**
     * Drops what the previous request left behind before a new one is sent.
     */
    public void prepareRequest() {
        // Notices from the previous reply are dropped so they are not taken again along with the
        // new ones.
        this.routeMetaData.removeAllElements();
        // The cached prompt belongs to the old request and must not be replayed for the new one.
        this.hasCached = false;
        this.cachedCount = 0;
    }

    /**
     * Forgets the driven links, the cached prompt and the arrival time of the loaded route; the
     * trip's start (startTime, set when the route is requested) stays.
     */
    public void clearRoute() {
        this.pathList.clear();
        this.hasCached = false;
        this.cachedCount = 0;
        this.endTime = 0L;
    }
}
