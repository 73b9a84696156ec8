/*
 * Runs the navigation guidance loop on its own thread. Each pass takes the newest GPS fix from the
 * session's source, or a blank fix when none arrives in time, and map-matches it through the
 * position matcher. It then drives a route state machine from new route (2) through start (3) and
 * navigating (4) to destination (5). While the position tracks the route, instructions are built
 * and swapped among three RouteInstruction buffers, and their timed actions set ViewState fields,
 * queue speech and draw overlays before the view is copied into the shared session view. Map
 * drawing, key events to the controller and a periodic traffic recalculation follow, and sleeps
 * are paced to fix timestamps; the static screen and mapView must be set before a route starts,
 * and stopAndWait ends the loop and blocks until run has finished its cleanup.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

public class GuidanceThread extends Thread implements Acceptor, Callback {
    /**
     * Reused buffer for formatting the current fix into the trace log when fix logging is on and
     * demo drive is off.
     */
    private StringBuffer logBuffer = new StringBuffer(80);
    /**
     * Milliseconds left before the next traffic recalculation. run counts it down by the
     * wall-clock time between its checks, and restartNavigation and each recalculation set it back
     * to 600000.
     */
    private int rerouteTimer;
    /**
     * Cleared at the start of every update and set only after a navigating pass tracked the route,
     * so a recalculation always uses a freshly matched fix.
     */
    private boolean rerouteArmed;
    public boolean running;
    public AppController controller;
    public static RouteController screen;
    public static ScreenNode mapView;
    public RoadState session;
    public PositionMatcher locationCalc;
    private InstructionSource instructionBuilder;
    public ViewState guidanceView;
    /**
     * Link id of the most recent tracked fix: -1 before any route and 0 after restartNavigation.
     * handleGuidance treats a change as entering a new link.
     */
    public int lastSegment;
    /**
     * currentPath is the instruction being followed, nextPath the buffer that buildNext fills, and
     * alternatePath an instruction built ahead from the end of currentPath. processFix swaps the
     * references rather than copying, so the three objects are recycled.
     */
    public RouteInstruction currentPath;
    public RouteInstruction nextPath;
    public RouteInstruction alternatePath;
    /**
     * Scratch match result that tryAlternatePath fills to describe the end of the current
     * instruction.
     */
    private LcResult positionFix;
    /**
     * Effective trigger distance of the last enabled spoken action that isActive checked. It is
     * Integer.MAX_VALUE when that action was outside its window and -1 after an instruction
     * switch. tryAlternatePath is attempted only while it exceeds 100.
     */
    private int lastDistance;
    /**
     * Debounce counters. Each counts consecutive passes of one kind and is compared with a fixed
     * limit before the view reacts.
     */
    public int offRouteCount;
    public int wrongDirectionCount;
    public int noFixCount;
    public int idleCount;
    public int unknownCount;
    /**
     * Number of entries already taken from the GPS source. A larger getCount means a new fix is
     * waiting.
     */
    public int gpsSyncCount;
    private MapRenderer mapRenderer;
    /**
     * Renderer scheme in use: 0 not configured, 1 raster slide schemes, 2 maneuver vector schemes.
     * getRouteRenderer sets it, and update uses it to pick the map update call.
     */
    private int lastMode;
    /**
     * warnFlag and hiddenFlag together make update skip one map draw after a slow pass; see the
     * block after the state switch.
     */
    private boolean warnFlag;
    private boolean hiddenFlag;
    public SpeechOutput speech;
    public LinkList segmentData;
    public NodeHeader segmentTmp;
    public long lastUpdateMillis;
    public boolean noGpsAlerted;
    public byte lastDistanceUnit;
    public boolean recalcPending;
    public boolean announcedFlag;
    /**
     * Scheduled entry whose acceptor is this thread. Both stopAndWait and the end of run cancel
     * it.
     */
    private ListNode watchdog;
    /**
     * viewMuted and the two distances below form a hysteresis that hides the maneuver view while
     * the next maneuver is far away.
     */
    private boolean viewMuted;
    private int nearMuteDistance;
    private int farMuteDistance;
    /**
     * Running average of matched velocity in units of a tenth of the velocity. Multiplied by a
     * duration in milliseconds and divided by 1000, it gives the distance covered while a prompt
     * plays.
     */
    private int speedFactor;
    private byte lastEnabledMode;
    /**
     * True once handleGuidance has run since restartNavigation. It lets a wrong-direction retry go
     * ahead without counting pending attempts.
     */
    private boolean segmentReady;
    private int pendingCount;
    private boolean gpsLost;
    /**
     * Monitor used only for the stop handshake between stopAndWait and the end of run.
     */
    private Object lock;
    /**
     * Base milliseconds added to the summed sound timings of each spoken prompt, taken from the
     * SOUND_TIMING_ZERO_LINE property or 0 when that is absent.
     */
    private final int soundTimingZeroLine;
    /**
     * Set on every instruction switch. applyEvents then clears the shield image unless a shield
     * action fires first.
     */
    private boolean pathChanged;
    /**
     * Corridor, origin and destination radii passed to locationCalc.initRoute for every route.
     */
    public final int corridorRadius;
    public final int originRadius;
    public final int destinationRadius;
    /**
     * Per-pass timings in milliseconds for matching, guidance and map drawing. stateElapsed is set
     * to -1 when a draw is skipped.
     */
    private long calcMillis;
    private long stateMillis;
    private long stateElapsed;
    private boolean instructionSwitched;
    /**
     * Name of the step being run, logged with any Throwable the loop catches.
     */
    private String stage;
    /**
     * True while status-1 fixes keep arriving; cleared on the fourth consecutive status-2 fix.
     */
    private boolean validRun;

    public GuidanceThread(AppController appController) {
        this.lastMode = 0;
        this.lastUpdateMillis = 0L;
        this.noGpsAlerted = false;
        this.gpsLost = false;
        this.lock = new Object();
        this.controller = appController;
        this.session = appController.session;
        // No route until a new one is handed over; update does nothing route-related in state 0.
        this.session.routeState = 0;
        this.running = true;
        this.lastSegment = -1;
        this.offRouteCount = 0;
        this.unknownCount = 0;
        this.gpsSyncCount = 0;
        this.lastDistanceUnit = AppSettings.distanceUnit;
        this.lastEnabledMode = 0;
        this.locationCalc = new LocationCalculator();
        // Integer.parseInt throws NumberFormatException for a non-numeric property, and that
        // exception leaves the constructor.
        String property = IncaMidlet.getAppPropertyStatic("SOUND_TIMING_ZERO_LINE");
        this.soundTimingZeroLine = property != null ? Integer.parseInt(property) : 0;
        String corridorProperty = IncaMidlet.getAppPropertyStatic("Corridor-Radius");
        String originProperty = IncaMidlet.getAppPropertyStatic("Origin-Radius");
        String destinationProperty = IncaMidlet.getAppPropertyStatic("Destination-Radius");
        this.corridorRadius = corridorProperty != null ? Integer.parseInt(corridorProperty) : 300;
        this.originRadius = originProperty != null ? Integer.parseInt(originProperty) : 600;
        this.destinationRadius = destinationProperty != null ? Integer.parseInt(destinationProperty) : 600;
    }

    private void resetCounters() {
        this.offRouteCount = 0;
        this.wrongDirectionCount = 0;
        this.noFixCount = 0;
        this.idleCount = 0;
        this.unknownCount = 0;
    }

    /**
     * Points both the matcher and GeomUtils at the session repository. A failure is only logged,
     * and the loop still starts.
     */
    private void initRouteCalc() {
        try {
            this.locationCalc.setRouteStore(this.session.repository);
            GeomUtils.setSource(this.session.repository);
        } catch (Exception e) {
            Log.error(new StringBuffer().append("MainLoop.initLC() : ").append(e.getClass().getName()).toString());
        }
    }

    /**
     * Created once per run. getRouteRenderer later chooses its scheme.
     */
    private void initRenderer() {
        this.mapRenderer = new RasterMapLayer(UiSettings.debugMode);
        this.mapRenderer.attach(this.session.repository, this.session.pathList);
        this.mapRenderer.setDayMode(AppSettings.dayTheme);
    }

    /**
     * Chooses mode 2 when AppSettings.mapMode is 1 and mode 1 otherwise. The renderer is
     * reconfigured only when that differs from lastMode, so repeated calls cost nothing.
     * initRenderer must have run and screen must be set.
     */
    public MapRenderer getRouteRenderer() {
        int i = 1;
        if (AppSettings.mapMode == 1) {
            i = 2;
        }
        if (i != this.lastMode) {
            if (i == 1) {
                // In raster mode the value setHeading returns replaces AppSettings.maxResults.
                AppSettings.maxResults = this.mapRenderer.setHeading(AppSettings.maxResults);
                this.mapRenderer.initSlideSchemes();
                this.mapRenderer.setupRaster(screen.iconX, screen.routeType, "/i/maneuver/D24.png");
            } else {
                this.mapRenderer.initManeuverSchemes();
                this.mapRenderer.setupVectorRaster(screen.iconX, screen.routeType, "/i/maneuver/D24.png");
            }
            this.lastMode = i;
        }
        // Set on every call, whether or not the mode changed, and true only in raster mode.
        screen.treatIdleAsReady = this.lastMode == 1;
        return this.mapRenderer;
    }

    /**
     * Builds a fresh instruction builder for each route, with the host's display type. A failure
     * is only logged.
     */
    private void initInstructionBuilder() {
        try {
            this.instructionBuilder = new InstructionBuilder();
            this.instructionBuilder.attachRoute(this.session.repository, true);
            int mode = this.controller.host.getType();
            this.instructionBuilder.setDisplayType(mode);
        } catch (Exception e) {
            Log.error(new StringBuffer().append("MainLoop.initIB() : ").append(e.getClass().getName()).toString());
        }
    }

    /**
     * Cancels the watchdog; then, only if the thread is alive, clears running and waits on lock.
     * running is cleared while holding lock, and wait releases it, so the notifyAll at the end of
     * run cannot arrive before this thread is waiting.
     */
    public void stopAndWait() {
        EventScheduler.cancel(this.watchdog);
        if (isAlive()) {
            synchronized (this.lock) {
                this.running = false;
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Clears and drops any current source, then builds a new one: a NavigationController over the
     * repository in demo drive, otherwise the host network source. The first replacement only sets
     * sourceReady, and later ones also stop the matcher.
     */
    public void reopenGpsReader() {
        if (this.session.gpsSource != null) {
            this.session.gpsSource.clear();
            this.session.gpsSource = null;
            if (this.session.sourceReady) {
                this.locationCalc.stop();
            } else {
                this.session.sourceReady = true;
            }
        }
        if (AppSettings.demoDrive) {
            this.session.gpsSource = new NavigationController(this.session.repository);
        } else {
            this.session.gpsSource = this.controller.host.getNetwork();
        }
    }

    /**
     * Setup order: matcher store, speech output, the watchdog with this thread as acceptor and
     * 900000 as its last argument, then the renderer.
     */
    @Override // java.lang.Runnable
    public void run() {
        initRouteCalc();
        this.speech = this.controller.host.getDisplayManager();
        this.watchdog = EventScheduler.schedule((ListNode) null, (Acceptor) this, 900000);
        initRenderer();
        this.gpsSyncCount = 0;
        long idleDelay = 0L;
        long lastTimerCheck = 0L;
        // Time to wait without a new fix before running a blank pass. It starts as the host delay,
        // becomes 1000 after a blank pass and returns to the host delay when a fix arrives.
        int tickMillis = this.controller.host.getDelay();
        while (this.running) {
            this.stage = "";
            try {
                // A reopen request replaces the reader and zeroes gpsSyncCount, so any entry of
                // the new source counts as new.
                if (this.session.gpsReopen) {
                    this.stage = "createGPSReader";
                    reopenGpsReader();
                    if (this.session.gpsSource != null) {
                        this.session.gpsSource.setMode(this.controller.host.gapX);
                    }
                    this.gpsSyncCount = 0;
                    tickMillis = this.controller.host.getDelay();
                    this.session.gpsReopen = false;
                }
                this.stage = "";
                // Timings and the switch flag describe one pass only.
                this.stateElapsed = 0L;
                this.stateMillis = 0L;
                this.calcMillis = 0L;
                this.instructionSwitched = false;
                long currentTimeMillis = System.currentTimeMillis();
                long sleepMillis;
                // New-fix path. The fix is copied while holding the lock on currentFix, and the
                // next wake is aimed 1005 ms after the fix was received. Example: received at
                // 10000, update done at 10300, sleep 705.
                if (this.session.gpsSource != null && this.gpsSyncCount < this.session.gpsSource.getCount()) {
                    synchronized (this.session.currentFix) {
                        this.gpsSyncCount = this.session.gpsSource.hitTest(this.session.currentFix);
                    }
                    update(currentTimeMillis);
                    long afterUpdate = System.currentTimeMillis();
                    sleepMillis = this.session.currentFix.receivedAt + 1005L - afterUpdate;
                    tickMillis = this.controller.host.getDelay();
                    idleDelay = 0L;
                } else {
                    // No new fix: once tickMillis has passed since the last receipt, a reset fix
                    // stamped now is processed, so the state machine and its no-fix counters still
                    // advance.
                    if (currentTimeMillis - this.session.currentFix.receivedAt >= tickMillis) {
                        this.session.currentFix.reset();
                        this.session.currentFix.receivedAt = currentTimeMillis;
                        update(currentTimeMillis);
                        tickMillis = 1000;
                    }
                    // Polling backs off 50, 100, and so on up to 500 ms while no fix arrives, and
                    // drops to 0 on the next fix.
                    if (idleDelay < 500L) {
                        idleDelay += 50L;
                    }
                    sleepMillis = idleDelay;
                }
                this.session.gcCountdown--;
                // Time spent collecting memory is taken off the sleep. Only when more than 300 ms
                // remain is waitForTasks given that time less 50 ms, and its return value is
                // deducted too.
                long adjustTime = sleepMillis - this.controller.host.collectIfLowMemory(sleepMillis);
                if (adjustTime > 300L) {
                    adjustTime -= (long) this.controller.waitForTasks((int) adjustTime - 50);
                }
                // Recalculation runs only while navigating with results or warnings on, and only
                // when armed. It fires once the timer is due with more than 300 ms of spare sleep,
                // or regardless of spare time once 10000 ms overdue. Example: at -2000 with 200 ms
                // spare it waits; at -10000 it runs.
                if ((this.session.showResults || this.session.includeWarnings) && this.session.routeState == 4) {
                    long checkTime = System.currentTimeMillis();
                    this.rerouteTimer = (int) (this.rerouteTimer - (checkTime - lastTimerCheck));
                    if ((this.rerouteTimer <= 0 && adjustTime > 300L || this.rerouteTimer <= -10000) && this.rerouteArmed) {
                        adjustTime -= timedRecalc(this.session.lastFix);
                        this.rerouteTimer = 600000;
                    }
                }
                lastTimerCheck = System.currentTimeMillis();
                if (System.currentTimeMillis() - currentTimeMillis <= 1100L && this.stateElapsed < 0L) {
                }
                // At least 50 ms of sleep, so the loop never spins.
                if (adjustTime < 50L) {
                    adjustTime = 50L;
                }
                try {
                    sleep(adjustTime);
                } catch (InterruptedException e) {
                }
            } catch (Throwable th) {
                // A Throwable in one pass is logged with the current stage, and the loop carries
                // on.
                Log.error(new StringBuffer().append("Mainloop exception:").append(th.toString()).toString());
                Log.error(new StringBuffer().append("  module=").append(this.stage).toString());
                th.printStackTrace();
            }
        }
        // Cleanup, then notifyAll wakes a thread blocked in stopAndWait.
        EventScheduler.cancel(this.watchdog);
        screen = null;
        mapView = null;
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }

    /**
     * Handles one pass for session.currentFix: fix statistics, backlight and pause first; then
     * matching and the route state step while holding the repository monitor; then map drawing;
     * and last the key events, which are sent after that monitor is released.
     */
    public void update(long time) {
        boolean rendered = false;
        this.rerouteArmed = false;
        // A status-1 fix resets the invalid count and extends the valid run. With status 2,
        // invalidFixCount++ >= 3 first holds at the fourth invalid fix since the last valid one,
        // which ends the run. Other statuses change neither.
        if (this.session.currentFix.fixStatus == 1) {
            this.session.invalidFixCount = 0;
            this.session.lastValidFix.copyFrom(this.session.currentFix);
            if (this.validRun) {
                this.session.validFixCount++;
            } else {
                this.session.validFixCount = 1;
                this.validRun = true;
            }
        } else if (this.session.currentFix.fixStatus == 2 && this.session.invalidFixCount++ >= 3) {
            this.validRun = false;
        }
        updateMode();
        // The controller's pause state is toggled only on transitions, so setPaused is called once
        // per change.
        if (this.controller.host.isPaused() && AppSettings.pauseInBackground) {
            if (!this.gpsLost) {
                this.gpsLost = true;
                this.controller.setPaused(true);
            }
        } else if (this.gpsLost) {
            this.gpsLost = false;
            this.controller.setPaused(false);
        }
        boolean routeLoaded = false;
        boolean pendingSwitch = false;
        synchronized (this.session.repository) {
            this.stage = "LC.filter";
            this.calcMillis = System.currentTimeMillis();
            // Matching writes its result into session.lastFix, which every later step reads.
            this.locationCalc.matchFix(this.session.currentFix, this.session.lastFix);
            updateAverage(this.session.lastFix);
            this.calcMillis = System.currentTimeMillis() - this.calcMillis;
            // A cancel is handled before the state step. isDestinationReached clears
            // screen.cancelled, so it is handled once.
            if (screen != null && screen.cancelled) {
                isDestinationReached();
            }
            boolean failed = false;
            switch (this.session.routeState) {
                case 2:
                    this.stage = "STATE_NEW_ROUTE_ARRIVED";
                    // State 2 waits pass after pass until the repository reports isFull, then
                    // restarts navigation and moves to the start state.
                    if (!this.session.repository.isFull()) {
                        break;
                    }
                    restartNavigation();
                    this.session.routeState = 3;
                    break;
                case 3:
                    this.stage = "STATE_START_OF_ROUTE";
                    // A status-5 match leaves state 3 for a later pass.
                    if (this.session.lastFix.status == 5) {
                        break;
                    }
                    this.guidanceView.clearChanges();
                    if (isTrackingState(this.session.lastFix)) {
                        this.stateMillis = System.currentTimeMillis();
                        handleGuidance(this.guidanceView, this.session.lastFix, true, true);
                        rendered = true;
                        this.stateMillis = System.currentTimeMillis() - this.stateMillis;
                    } else {
                        // While handleManeuver is still debouncing it returns false, and the pass
                        // writes nothing to the session view.
                        failed = !handleManeuver(this.guidanceView, this.session.lastFix, true);
                    }
                    if (failed) {
                        break;
                    }
                    writeFix(this.session.lastFix, this.guidanceView);
                    writeState(this.guidanceView);
                    // The move to state 4 is abandoned when a cancel arrived meanwhile and ended
                    // the route.
                    if (screen.cancelled && isDestinationReached()) {
                        break;
                    }
                    announce();
                    Thread.yield();
                    this.session.routeState = 4;
                    // The pending-key flags are read while the monitor is still held, and the keys
                    // are sent after it is released.
                    routeLoaded = screen.routeLoaded;
                    pendingSwitch = screen.pendingSwitch;
                    break;
                case 4:
                    this.stage = "STATE_NAVIGATING";
                    checkNoGps();
                    this.guidanceView.clearChanges();
                    // enabled and visible are cleared every navigating pass, so they stay true
                    // only when handleManeuver sets them in this pass.
                    this.guidanceView.enabled = false;
                    this.guidanceView.visible = false;
                    if (isTrackingState(this.session.lastFix)) {
                        this.stateMillis = System.currentTimeMillis();
                        handleGuidance(this.guidanceView, this.session.lastFix, true, false);
                        rendered = true;
                        screen.routeCallback.remainingDistance = this.session.lastFix.distanceToDestination;
                        this.rerouteArmed = true;
                        this.stateMillis = System.currentTimeMillis() - this.stateMillis;
                    } else {
                        failed = !handleManeuver(this.guidanceView, this.session.lastFix, false);
                    }
                    if (failed) {
                        break;
                    }
                    writeFix(this.session.lastFix, this.guidanceView);
                    writeState(this.guidanceView);
                    routeLoaded = screen.routeLoaded;
                    pendingSwitch = screen.pendingSwitch;
                    break;
                case 5: {
                    this.stage = "STATE_DESTINATION";
                    // onMap is true when the controller's current screen is the map view.
                    boolean onMap = this.controller.getScreenType() == mapView.getIndex();
                    if (AppSettings.demoDrive) {
                        if (onMap) {
                            this.controller.confirmDialog(false);
                        }
                        // With demoDrive, the destination state holds for 10 seconds, still
                        // inside the map data lock, then restarts the route unless the state
                        // changed meanwhile.
                        try {
                            Thread.sleep(10000L);
                        } catch (InterruptedException e) {
                        }
                        if (this.session.routeState == 5) {
                            if (screen.customRoute) {
                                screen.resetRoute(false);
                                screen.requestRoute(this.session.routeSource, this.session.routeDestination);
                                break;
                            }
                            this.session.routeState = 2;
                        }
                        break;
                    }
                    if (onMap) {
                        this.controller.confirmDialog(true);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Frame skip. After a draw where draw, guidance and match together took over 1500 ms, or a
        // raster pass whose guidance and match took over 600 ms, the next rendered pass sets
        // hiddenFlag and skips drawing; the pass after a skip always draws. In vector mode
        // warnFlag is reset here, so vector drawing is never skipped.
        if (rendered) {
            this.stateElapsed = System.currentTimeMillis();
            if (!this.hiddenFlag && this.lastMode != 2) {
                if (this.stateMillis + this.calcMillis > 600L) {
                    this.warnFlag = true;
                }
            } else {
                this.warnFlag = false;
            }
            if (this.warnFlag) {
                this.hiddenFlag = true;
                this.stateElapsed = -1L;
            } else {
                this.hiddenFlag = false;
                if (this.lastMode == 2) {
                    this.mapRenderer.updateVector(this.session.lastFix);
                } else if (this.lastMode == 1) {
                    this.mapRenderer.updateRaster(this.session.lastFix);
                }
                this.stateElapsed = System.currentTimeMillis() - this.stateElapsed;
                if (this.stateElapsed + this.stateMillis + this.calcMillis > 1500L) {
                    this.warnFlag = true;
                }
                this.guidanceView.markTypeChanged();
            }
        }
        // Runs on every pass, whether or not anything was rendered.
        this.controller.restoreScreens();
        if (AppSettings.logGpsFixes && !AppSettings.demoDrive) {
            Log.trace(this.session.currentFix.format(this.logBuffer));
        }
        // Each flag stays set while sendKey reports failure, so the key is retried on the next
        // pass.
        if (screen != null && screen.routeCallback != null) {
            if (screen.cancelled) {
                // After a cancel, the pending key events are sent only if the route really ended.
                boolean reached = isDestinationReached();
                routeLoaded = reached && routeLoaded;
                pendingSwitch = reached && pendingSwitch;
            }
            if (pendingSwitch) {
                screen.pendingSwitch = !this.controller.sendKey(20);
            }
            if (routeLoaded) {
                screen.routeLoaded = !this.controller.sendKey(12);
            }
            if (screen.routeCallback.needsRedraw) {
                screen.routeCallback.needsRedraw = !this.controller.sendKey(18);
            }
            if (((TrafficNavigator) screen.routeCallback).trafficUpdated) {
                ((TrafficNavigator) screen.routeCallback).trafficUpdated = !this.controller.sendKey(17);
            }
        }
    }

    /**
     * Returns the milliseconds spent requesting traffic, so run can deduct them from the sleep.
     */
    private long timedRecalc(LcResult lcResult) {
        long currentTimeMillis = System.currentTimeMillis();
        screen.routeCallback.requestTraffic(lcResult, true);
        return System.currentTimeMillis() - currentTimeMillis;
    }

    /**
     * Handles a cancel despite its name. In state 1 the saved state is restored, and the route
     * counts as ended when that state is below 4; otherwise it ends in any state from 2 up. An
     * ended route resets the screen, disposes info and, when the saved state was 4, selects screen
     * 300. Returns whether it ended.
     */
    private boolean isDestinationReached() {
        screen.cancelled = false;
        screen.aborted = true;
        boolean routeState;
        if (this.session.routeState == 1) {
            this.session.routeState = screen.savedRouteState;
            routeState = this.session.routeState < 4;
        } else {
            routeState = this.session.routeState >= 2;
        }
        if (routeState) {
            this.controller.confirmDialog(true);
            screen.resetRoute(false);
            if (screen.savedRouteState == 4) {
                this.controller.disposeInfo();
                this.controller.selectScreen(300);
            } else {
                this.controller.disposeInfo();
            }
        }
        return routeState;
    }

    /**
     * Shows a polled controller message first, with this as callback, so onClose calls announce
     * again until no message is left. Only then is the map view brought up and any pending session
     * message alerted.
     */
    private void announce() {
        this.controller.confirmDialog(false);
        char[] pollMessage = this.controller.pollMessage();
        if (pollMessage != null) {
            this.controller.showNotice(pollMessage, this);
            return;
        }
        // With a pending message the map screen is removed, otherwise it is selected. If that
        // fails, the stack is reset to the route planner and the screen is popped or pushed there.
        boolean selectScreen = this.session.pendingMessage != null ? !this.controller.unwindToScreen(mapView.getIndex()) : !this.controller.selectScreen(mapView.getIndex());
        // On failure the stack is restored and the map view is stacked or pushed on it.
        if (selectScreen) {
            this.controller.restoreStack(true, false);
            if (this.session.pendingMessage != null) {
                this.controller.stackScreen(mapView);
            } else {
                this.controller.pushScreen(mapView);
            }
        }
        if (this.session.pendingMessage != null) {
            dismissRouteAlert();
        }
        mapView.update();
    }

    /**
     * Each velocity is rounded to tenths, then weighted one to three against the old value.
     * Example: velocity 200, old 40 gives (20 + 120) * 10 + 5 = 1405, then / 10 / 4 = 35.
     */
    private void updateAverage(LcResult lcResult) {
        if (lcResult.status == 1 || lcResult.status == 4) {
            // weighted running average of the velocity: one part new value, three parts old
            this.speedFactor = (((((lcResult.velocity + 5) / 10) + (this.speedFactor * 3)) * 10) + 5) / 10 / 4;
        }
    }

    /**
     * Resets all per-route state for a newly arrived route, builds a new instruction builder, and
     * initialises the matcher at the route start with the three radii. screen must be set, and the
     * renderer created by run.
     */
    public void restartNavigation() {
        this.rerouteTimer = 600000;
        resetCounters();
        this.segmentData = new LinkList();
        this.segmentTmp = new NodeHeader();
        this.currentPath = new RouteInstruction();
        this.nextPath = new RouteInstruction();
        this.alternatePath = new RouteInstruction();
        this.positionFix = new LcResult();
        this.lastDistance = -1;
        this.guidanceView = new ViewState();
        initInstructionBuilder();
        this.segmentReady = false;
        this.announcedFlag = false;
        this.recalcPending = false;
        this.lastSegment = 0;
        clearInstruction(this.currentPath);
        clearInstruction(this.nextPath);
        clearInstruction(this.alternatePath);
        this.session.hasCached = false;
        this.session.cachedCount = 0;
        this.guidanceView.reset();
        this.viewMuted = false;
        if (!screen.customRoute) {
            // The label is set only for routes that are not custom.
            this.mapRenderer.setLabel(16381423, null, true);
        }
        GeomUtils.updateOriginFromMap();
        if (AppSettings.demoDrive) {
            ((NavigationController) this.session.gpsSource).startRoute();
            // In demo drive, waits for the first simulated fix, checking up to 10 times 500 ms
            // apart, which is about five seconds at most.
            for (int i = 0; i < 10; i++) {
                if (this.gpsSyncCount < this.session.gpsSource.getCount()) {
                    synchronized (this.session.currentFix) {
                        this.gpsSyncCount = this.session.gpsSource.hitTest(this.session.currentFix);
                        break;
                    }
                }
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }
            }
        }
        int startX = 0;
        int startY = 0;
        // Except for start types 11 and 12, which carry their own coordinates, the start point is
        // computed along the start link at the start offset. If the link cannot be read or
        // conversion fails, the start stays 0, 0.
        if (this.session.routeStart.type != 12 && this.session.routeStart.type != 11) {
            int segmentCount = this.session.repository.getStartLink();
            LinkList linkList = new LinkList();
            if (1 == this.session.repository.addItem(segmentCount, linkList)) {
                int[] pointAtDistance = GeomUtils.pointAtDistance(linkList, segmentCount > 0, this.session.repository.getStartOffset());
                int[] latLon = new int[2];
                try {
                    GeomUtils.toLatLon(pointAtDistance[0], pointAtDistance[1], latLon);
                    startX = latLon[0];
                    startY = latLon[1];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            startX = this.session.routeStart.lat;
            startY = this.session.routeStart.lon;
        }
        this.locationCalc.initRoute(startX, startY, this.corridorRadius, this.originRadius, this.destinationRadius, AppSettings.demoDrive);
    }

    private boolean isTrackingState(LcResult lcResult) {
        return lcResult.status == 1 || lcResult.status == 4;
    }

    /**
     * Handles a fix that tracks the route: resets the off-route debounce counters, follows link
     * changes, matches the instruction, fires its actions and sets the distance, time and
     * visibility fields of the view. starting makes an unknown match show at once rather than
     * after four passes.
     */
    private void handleGuidance(ViewState viewState, LcResult lcResult, boolean matchRoute, boolean starting) {
        this.segmentReady = true;
        this.pendingCount = 0;
        this.offRouteCount = 0;
        this.offRouteCount = 0;
        this.wrongDirectionCount = 0;
        this.noFixCount = 0;
        if (!screen.offlineMode) {
            int remaining = lcResult.distanceToDestination - this.currentPath.distanceToDestination;
            // A dummy instruction within 800 of the current position starts an off-route
            // recalculation, unless the screen is offline.
            if (this.currentPath.isDummy && remaining < 800) {
                screen.startOffRouteRecalc(lcResult.xPosition, lcResult.yPosition, false);
            }
        }
        // On a new link the id is added to the driven path, an off-route link triggers
        // recalculation, and the road name and mute distances come from that link's signs.
        if (this.lastSegment != lcResult.linkId) {
            this.session.pathList.add(lcResult.linkId);
            this.lastSegment = lcResult.linkId;
            if (screen.isOffRoute(this.lastSegment)) {
                screen.startOffRouteRecalc(lcResult.xPosition, lcResult.yPosition, false);
            }
            String roadName = null;
            RouteSign secondary = null;
            if (this.session.repository.readLink(this.lastSegment, this.segmentData) == 1) {
                RouteSign primary = RouteSignFormatter.selectPrimarySign(this.segmentData);
                if (primary != null && primary.kind == 1) {
                    secondary = this.segmentData.findSign(2);
                    // A secondary sign with textId -1 has no text and is ignored.
                    if (secondary != null && secondary.textId == -1) {
                        secondary = null;
                    }
                }
                roadName = RouteSignFormatter.buildSignLabel(primary, secondary, null);
                if (RouteSignFormatter.isMinorLink(this.segmentData)) {
                    // Minor links unmute within 750 and mute beyond 1000; other links use 2500 and
                    // 3000.
                    this.nearMuteDistance = 750;
                    this.farMuteDistance = 1000;
                } else {
                    this.nearMuteDistance = 2500;
                    this.farMuteDistance = 3000;
                }
            }
            viewState.setText(roadName);
        }
        if (matchRoute) {
            int result = processFix(lcResult);
            if (result == -3) {
                // During navigation an unknown result is ignored on its first three consecutive
                // passes and shown on the fourth; at start it is shown at once.
                if (!starting && ++this.unknownCount < 4) {
                    return;
                }
                viewState.setPriority(-1);
                viewState.setTitle(null);
                viewState.setImage(null);
                viewState.setAngle(-1);
                viewState.setType((byte) 4);
                viewState.setColour(lcResult.distanceToDestination);
                viewState.setLevel(lcResult.timeToDestination);
                return;
            }
            this.unknownCount = 0;
            if (result == -4) {
                return;
            }
            if (result == -1 || result == -2) {
                showStatus(viewState, StringPool.getString(203));
                Log.error("IB error");
                Log.error(new StringBuffer().append("LC status = ").append(lcResult.status).toString());
                return;
            }
            applyEvents(this.currentPath, lcResult, this.guidanceView);
            // Builds the following instruction ahead only when none exists, the last spoken
            // trigger distance exceeds 100, and the position lies more than 100 from both ends of
            // the current instruction.
            if (this.alternatePath.actionCount <= 0 && this.lastDistance > 100 && lcResult.distanceToDestination - this.currentPath.distanceToDestination > 100 && this.currentPath.coverageStart - lcResult.distanceToDestination > 100) {
                tryAlternatePath();
            }
        }
        viewState.setType((byte) 0);
        if (this.session.routeState == 5) {
            viewState.setColour(0);
            viewState.setPriority(0);
            viewState.setLevel(0);
        } else {
            viewState.setColour(lcResult.distanceToDestination);
            // Distance to the next maneuver, clamped at 0.
            int remaining = lcResult.distanceToDestination - this.currentPath.distanceToDestination;
            int distance = remaining < 0 ? 0 : remaining;
            viewState.setPriority(distance);
            viewState.setLevel(lcResult.timeToDestination);
            // Hysteresis example on a major road: unmuted at 2800 stays shown; at 3100 it mutes;
            // back at 2800 it stays muted because that is above 2500; at 2400 it unmutes. The
            // first mute also clears the overlay and sends key 14, and a dummy instruction always
            // mutes.
            if (this.viewMuted && distance > this.nearMuteDistance || !this.viewMuted && distance > this.farMuteDistance || this.currentPath.isDummy) {
                if (!this.viewMuted) {
                    this.mapRenderer.drawOverlay((MapActionData) null);
                    this.controller.sendKey(14);
                    this.viewMuted = true;
                }
                viewState.setType((byte) 4);
            }
            if (this.viewMuted && distance <= this.nearMuteDistance && !this.currentPath.isDummy) {
                this.viewMuted = false;
            }
        }
    }

    /**
     * Type 3 with -1 numbers and empty strings, so the hint is the only content left in the view.
     */
    private void showStatus(ViewState viewState, String message) {
        viewState.setType((byte) 3);
        viewState.setHint(message);
        viewState.setColour(-1);
        viewState.setLevel(-1);
        viewState.setText("");
        viewState.setPriority(-1);
        viewState.setTitle("");
        viewState.setAngle(-1);
    }

    /**
     * Handles fixes that do not track the route. Returns false while a status is still being
     * debounced, so the caller writes nothing. Status 2 needs 12 consecutive passes and status 3
     * needs 5, but only during navigation. Status 6 needs 14 and leaves the other counters
     * untouched.
     */
    private boolean handleManeuver(ViewState viewState, LcResult lcResult, boolean starting) {
        this.unknownCount = 0;
        if (lcResult.status == 2 && !starting) {
            if (++this.offRouteCount < 12) {
                return false;
            }
        } else if (lcResult.status != 6) {
            this.offRouteCount = 0;
        }
        if (lcResult.status == 3 && !starting) {
            if (++this.wrongDirectionCount < 5) {
                return false;
            }
        } else if (lcResult.status != 6) {
            this.wrongDirectionCount = 0;
        }
        if (lcResult.status == 6) {
            if (this.noFixCount++ <= 12) {
                return false;
            }
            // With a GPS source whose state is nonzero, navigation only flags the view enabled; at
            // start, or when the session view already shows a status, message 438 is shown.
            if (this.session.gpsSource != null && this.session.gpsSource.getState() != 0) {
                if (!starting && this.session.viewState.getType() != 3) {
                    viewState.enabled = true;
                } else {
                    showStatus(viewState, StringPool.getString(438));
                }
            } else if (this.idleCount > 8 || starting) {
                showStatus(viewState, StringPool.getString(53));
                this.idleCount = 0;
            }
        } else {
            this.noFixCount = 0;
        }
        switch (lcResult.status) {
            case 2: {
                viewState.setType((byte) 2);
                viewState.setColour(-1);
                viewState.setLevel(-1);
                viewState.setAngle(-1);
                viewState.setText("");
                viewState.setHint("");
                viewState.setPriority(lcResult.distanceToRoute);
                // Relative bearing kept in 0..359. Example: bearing to route 30 and heading 300
                // give -270, then 90.
                int bearing = lcResult.bearingToRoute - lcResult.heading;
                if (bearing < 0) {
                    bearing += 360;
                }
                viewState.setWidth(bearing);
                viewState.setTitle(StringPool.getString(433));
                break;
            }
            case 3: {
                // In trip mode 0 the first wrong-direction event asks the screen to retry the
                // route once. Before any tracked pass it returns false, counting up to 5 pending
                // attempts.
                if (AppSettings.tripMode == 0 && !this.announcedFlag && (this.segmentReady || this.pendingCount < 5)) {
                    this.announcedFlag = true;
                    screen.retryRoute(true);
                    if (!this.segmentReady) {
                        this.pendingCount++;
                        return false;
                    }
                    this.pendingCount = 0;
                    break;
                }
                if (lcResult.nearestLink == 0) {
                    showStatus(viewState, StringPool.getString(436));
                    break;
                }
                viewState.setType((byte) 1);
                viewState.setColour(-1);
                viewState.setLevel(-1);
                viewState.setAngle(-1);
                viewState.setText("");
                viewState.setHint("");
                viewState.setPriority(lcResult.distanceToRoute);
                int bearing = lcResult.bearingToRoute - lcResult.heading;
                if (bearing < 0) {
                    bearing += 360;
                }
                viewState.setWidth(bearing);
                String target = null;
                // The target name comes from sign kind 1 of the nearest link, and only for a minor
                // link with sign text.
                if (this.session.repository.readLink(lcResult.nearestLink, this.segmentData) == 1 && RouteSignFormatter.isMinorLink(this.segmentData)) {
                    RouteSign sign = this.segmentData.findSign(1);
                    if (sign != null && sign.textId != -1) {
                        target = sign.getText();
                    }
                }
                String title;
                if (target != null && !target.equals("")) {
                    title = StringPool.substituteString(435, "<target>", target);
                } else {
                    title = StringPool.getString(434);
                }
                viewState.setTitle(title);
                break;
            }
            case 5:
                if (!starting && this.session.viewState.getType() != 3) {
                    viewState.visible = true;
                    break;
                }
                showStatus(viewState, StringPool.getString(437));
                break;
            case 6:
                break;
            default:
                showStatus(viewState, StringPool.getString(203));
                Log.error("LC error");
                break;
        }
        // Throws away the current instruction, so the next tracked pass builds it from scratch.
        clearInstruction(this.currentPath);
        return true;
    }

    /**
     * Arms the no-GPS alert whenever the source reports a nonzero state. Otherwise idleCount++ > 8
     * first holds on the tenth consecutive call, and the alert with key 15 is shown at most once
     * per arming.
     */
    public void checkNoGps() {
        if (this.session.gpsSource != null && this.session.gpsSource.getState() != 0) {
            this.noGpsAlerted = true;
            this.idleCount = 0;
            return;
        }
        if (this.idleCount++ > 8) {
            if (this.noGpsAlerted) {
                this.controller.sendKey(15);
                this.controller.showAlert(null, StringPool.getString(53), AlertType.ALARM, 5000);
                this.noGpsAlerted = false;
            }
            this.idleCount = 0;
        }
    }

    /**
     * Keeps the current instruction while it covers the position, and returns 0. Otherwise it
     * switches to the prebuilt alternate when that covers the position, or builds the next
     * instruction. It returns 1 on a switch and passes on the builder's other results.
     */
    public int processFix(LcResult lcResult) {
        int result = 0;
        // A change of distance unit throws away the current instruction so it is rebuilt in the
        // new unit.
        if (this.lastDistanceUnit != AppSettings.distanceUnit) {
            clearInstruction(this.currentPath);
            this.lastDistanceUnit = AppSettings.distanceUnit;
        }
        if (!this.instructionBuilder.coversPosition(lcResult, this.currentPath)) {
            if (!this.instructionBuilder.coversPosition(lcResult, this.alternatePath)) {
                result = this.instructionBuilder.buildNext(lcResult, this.currentPath, this.nextPath, this.lastDistanceUnit == 0);
                if (result == 1) {
                    // Uses the last covered link of currentPath before the swap, or index 0 when
                    // none is covered.
                    int linkIndex = this.currentPath.coveredLinkCount > 0 ? this.currentPath.coveredLinkCount - 1 : 0;
                    if (this.session.repository.addEntry(this.currentPath.coveredLinks[linkIndex], this.segmentTmp) == 1) {
                        int parentId = this.segmentTmp.preferredLink;
                        // Routing is stopped when neither that link nor the last matched link has
                        // the same preferred link.
                        if (this.lastSegment != parentId && this.session.repository.addEntry(this.lastSegment, this.segmentTmp) == 1 && this.segmentTmp.preferredLink != parentId) {
                            screen.stopRouting();
                        }
                    }
                    RouteInstruction routeInstruction = this.currentPath;
                    this.currentPath = this.nextPath;
                    this.nextPath = routeInstruction;
                    resetPaths();
                }
            } else {
                RouteInstruction routeInstruction2 = this.currentPath;
                this.currentPath = this.alternatePath;
                this.alternatePath = routeInstruction2;
                resetPaths();
                result = 1;
            }
        }
        return result;
    }

    /**
     * After any switch: resolve prompt timings of the new instruction, unmute the view, clear the
     * spoken trigger distance, and empty the other two buffers.
     */
    private void resetPaths() {
        this.instructionSwitched = true;
        this.viewMuted = false;
        resolveTimes(this.currentPath);
        this.pathChanged = true;
        this.lastDistance = -1;
        clearInstruction(this.nextPath);
        clearInstruction(this.alternatePath);
    }

    /**
     * Builds the instruction that follows currentPath from a synthetic match placed at the end of
     * its last covered link. That lets processFix switch to it without building when the position
     * gets there.
     */
    private void tryAlternatePath() {
        int remaining = -1;
        int offset = -1;
        int load = this.session.repository.addEntry(this.currentPath.coveredLinks[this.currentPath.coveredLinkCount - 1], this.segmentTmp);
        if (load == 1) {
            // When the last-link distance is set and differs from the link's own distance, the
            // synthetic match starts one past it; with no preferred link it starts at it;
            // otherwise it starts at 0 on the preferred link.
            if (this.currentPath.distanceOnLastLink != -1 && this.currentPath.distanceOnLastLink != RouteSignFormatter.findLinkDistance(this.session.repository, this.segmentTmp)) {
                offset = this.currentPath.distanceOnLastLink + 1;
                remaining = this.segmentTmp.distance - offset;
            } else if (this.segmentTmp.preferredLink == 0) {
                offset = this.currentPath.distanceOnLastLink;
                remaining = this.segmentTmp.distance - offset;
            } else {
                load = this.session.repository.addEntry(this.segmentTmp.preferredLink, this.segmentTmp);
                if (load == 1) {
                    offset = 0;
                    remaining = this.segmentTmp.distance;
                }
            }
        }
        if (load == 1) {
            this.positionFix.status = 1;
            this.positionFix.linkId = this.segmentTmp.id;
            this.positionFix.distanceOnLink = offset;
            this.positionFix.distanceToDestination = remaining;
        }
        // A failed build leaves alternatePath empty.
        if (this.instructionBuilder.buildNext(this.positionFix, this.currentPath, this.alternatePath, this.lastDistanceUnit == 0) != 1) {
            clearInstruction(this.alternatePath);
        }
    }

    /**
     * Sets each spoken action's duration to the base value plus the timing of every sound it
     * plays, and shifts a set offset by that duration. Example: base 0, sounds 400 and 600 give
     * 1000; offset 200 becomes 1200.
     */
    private void resolveTimes(RouteInstruction routeInstruction) {
        SoundBank options = DataLoaders.getInstance().getSounds();
        for (int i = 0; i < routeInstruction.actionCount; i++) {
            if (routeInstruction.actions[i].type == 2) {
                int totalMs = this.soundTimingZeroLine;
                for (int j = 0; j < routeInstruction.actions[i].soundCount; j++) {
                    totalMs += options.getTiming(routeInstruction.actions[i].soundIds[j]);
                }
                routeInstruction.actions[i].duration = totalMs;
                if (routeInstruction.actions[i].offsetMs != -1) {
                    VoicePrompt voicePrompt = routeInstruction.actions[i];
                    voicePrompt.offsetMs = totalMs + voicePrompt.offsetMs;
                }
            }
        }
    }

    /**
     * Fires every enabled action whose window includes the current distance, by type: 64 shield
     * image, 1 title, 2 speech, 4 overlay, 8 angle, 32 arrival. A delivered action is disabled,
     * and so are farther same-type actions listed before it.
     */
    public void applyEvents(RouteInstruction routeInstruction, LcResult lcResult, ViewState viewState) {
        for (int i = 0; i < routeInstruction.actionCount; i++) {
            VoicePrompt voicePrompt = routeInstruction.actions[i];
            if (voicePrompt.enabled && isActive(voicePrompt, lcResult)) {
                boolean delivered = true;
                if (voicePrompt.type == 64) {
                    this.pathChanged = false;
                    viewState.setImage(renderShield(voicePrompt));
                } else if (voicePrompt.type == 1) {
                    viewState.setTitle(voicePrompt.text);
                } else if (voicePrompt.type == 2) {
                    suppressOverlaps(routeInstruction, voicePrompt, lcResult);
                    // A deferred or unready prompt stays enabled and is tried again on the next
                    // fix; marked defers it only once.
                    if (voicePrompt.marked) {
                        delivered = false;
                        voicePrompt.marked = false;
                    } else if (voicePrompt.enabled) {
                        if (this.speech.isReady()) {
                            this.speech.queueSounds(voicePrompt.soundIds, voicePrompt.soundCount, voicePrompt.duration);
                            // The session keeps a copy of the last queued sound ids.
                            this.session.cachedCount = voicePrompt.soundCount;
                            System.arraycopy(voicePrompt.soundIds, 0, this.session.cachedIndices, 0, this.session.cachedCount);
                            this.session.hasCached = true;
                        } else {
                            delivered = false;
                        }
                    }
                } else if (voicePrompt.type == 4) {
                    this.mapRenderer.drawOverlay(voicePrompt.extra);
                    if (this.lastMode == 2) {
                        this.mapRenderer.refresh();
                    }
                } else if (voicePrompt.type == 8) {
                    viewState.setAngle(voicePrompt.iconId);
                } else if (voicePrompt.type == 32) {
                    this.session.routeState = 5;
                    this.session.endTime = System.currentTimeMillis();
                }
                if (delivered) {
                    voicePrompt.enabled = false;
                    clearOverlaps(routeInstruction, voicePrompt);
                }
            }
        }
        // No shield fired since the instruction switch, so the old shield image is removed.
        if (this.pathChanged) {
            this.pathChanged = false;
            viewState.setImage(null);
        }
    }

    /**
     * Returns the icon of the segment's sign of the requested type, or null when the segment id is
     * 0, the sign has no icon or the segment cannot be read.
     */
    private Image renderShield(VoicePrompt voicePrompt) {
        Image image = null;
        LinkList linkList = new LinkList();
        int i = voicePrompt.segmentId;
        if (i != 0) {
            if (this.session.repository.readLink(i, linkList) == 1) {
                RouteSign linkAt = linkList.findSign(voicePrompt.shieldNameType);
                if (linkAt != null && linkAt.iconId != -1) {
                    image = linkAt.getImage();
                }
            } else {
                Log.error(new StringBuffer().append("MainLoop.getInstructionShield: failed to fill segment ").append(i).toString());
            }
        }
        return image;
    }

    private void suppressOverlaps(RouteInstruction routeInstruction, VoicePrompt voicePrompt, LcResult lcResult) {
        // Position where this prompt's playback would end. Example: speedFactor 20 and duration
        // 2000 give 40, so at distance 1000 the threshold is 960.
        int i = voicePrompt.type == 2 ? lcResult.distanceToDestination - ((voicePrompt.duration * this.speedFactor) / 1000) : lcResult.distanceToDestination;
        for (int i2 = 0; i2 < routeInstruction.actionCount; i2++) {
            // Another enabled action of the same type overlaps when its effective distance is at
            // or beyond that threshold.
            if (routeInstruction.actions[i2].enabled && routeInstruction.actions[i2].type == voicePrompt.type && routeInstruction.actions[i2] != voicePrompt && effectiveDistance(routeInstruction.actions[i2]) >= i) {
                boolean sameGroup = voicePrompt.turnIndex == routeInstruction.actions[i2].turnIndex;
                // When this prompt's priority is not higher, it is dropped if in the same turn
                // group, else deferred. A higher priority drops a same-group rival and keeps
                // scanning.
                if (voicePrompt.priority <= routeInstruction.actions[i2].priority) {
                    if (sameGroup) {
                        voicePrompt.enabled = false;
                        return;
                    }
                    voicePrompt.marked = true;
                    return;
                }
                if (sameGroup) {
                    routeInstruction.actions[i2].enabled = false;
                }
            }
        }
    }

    /**
     * Disables same-type actions listed before the delivered one whose destination distance is
     * larger, since they belong farther back along the route.
     */
    private void clearOverlaps(RouteInstruction routeInstruction, VoicePrompt voicePrompt) {
        int i = 0;
        while (i < routeInstruction.actionCount && routeInstruction.actions[i] != voicePrompt) {
            if (routeInstruction.actions[i].type == voicePrompt.type && routeInstruction.actions[i].destDistance > voicePrompt.destDistance) {
                routeInstruction.actions[i].enabled = false;
            }
            i++;
        }
    }

    /**
     * Active when the distance to destination is within the window from startDistance to
     * endDistance and has reached the effective trigger distance. Distance falls while driving, so
     * reaching means at or below it.
     */
    private boolean isActive(VoicePrompt voicePrompt, LcResult lcResult) {
        boolean active = false;
        int i = Integer.MAX_VALUE;
        if (lcResult.distanceToDestination <= endDistance(voicePrompt) && lcResult.distanceToDestination >= startDistance(voicePrompt)) {
            i = effectiveDistance(voicePrompt);
            if (i >= lcResult.distanceToDestination) {
                active = true;
            }
        }
        if (voicePrompt.type == 2) {
            this.lastDistance = i;
        }
        return active;
    }

    /**
     * playStart, moved back by the playback lead for spoken prompts. Integer.MAX_VALUE stays
     * unchanged, so adding the lead cannot overflow.
     */
    private int endDistance(VoicePrompt voicePrompt) {
        int i = voicePrompt.playStart;
        return (voicePrompt.playStart >= Integer.MAX_VALUE || voicePrompt.type != 2) ? i : i + ((voicePrompt.duration * this.speedFactor) / 1000);
    }

    /**
     * playEnd, moved back by the playback lead for spoken prompts. Integer.MIN_VALUE stays
     * unchanged.
     */
    private int startDistance(VoicePrompt voicePrompt) {
        int i = voicePrompt.playEnd;
        return (voicePrompt.playEnd <= Integer.MIN_VALUE || voicePrompt.type != 2) ? i : i + ((voicePrompt.duration * this.speedFactor) / 1000);
    }

    /**
     * The larger of destination distance plus playback lead and the offset converted to distance
     * plus offsetRef. Example: speedFactor 20, duration 1500, destDistance 300 give 330; offsetMs
     * 2000 and offsetRef 250 give 290; result 330.
     */
    private int effectiveDistance(VoicePrompt voicePrompt) {
        int playback = 0;
        if (voicePrompt.type == 2 && voicePrompt.duration != -1) {
            playback = (this.speedFactor * voicePrompt.duration) / 1000;
        }
        int triggerDistance = voicePrompt.destDistance + playback;
        int leadDistance = 0;
        if (voicePrompt.offsetMs != -1) {
            leadDistance = ((voicePrompt.offsetMs * this.speedFactor) / 1000) + voicePrompt.offsetRef;
        }
        return triggerDistance > leadDistance ? triggerDistance : leadDistance;
    }

    /**
     * Copies heading, matched velocity and raw ground speed into the view.
     */
    public void writeFix(LcResult lcResult, ViewState viewState) {
        viewState.setWeight(lcResult.heading);
        viewState.setMaxLength(lcResult.velocity);
        viewState.setHeight(this.session.currentFix.groundSpeed);
    }

    /**
     * Also drops the session's cached sound list, which belonged to the cleared instruction.
     */
    private void clearInstruction(RouteInstruction routeInstruction) {
        routeInstruction.clear();
        for (int i = 0; i < routeInstruction.actions.length; i++) {
            routeInstruction.actions[i].reset();
        }
        this.session.hasCached = false;
        this.session.cachedCount = 0;
    }

    /**
     * Copies while holding the session view's monitor, so code that also locks it never sees a
     * half-written view.
     */
    public void writeState(ViewState viewState) {
        synchronized (this.session.viewState) {
            viewState.copyTo(this.session.viewState);
        }
    }

    /**
     * Backlight mode 0 or a hidden display gives 0, mode 1 gives 1, and mode 2 gives 1 only in
     * route states 1 to 4; any other mode gives -1. The host is called only when the value
     * changes.
     */
    private void updateMode() {
        if (this.controller.host != null) {
            int i = -1;
            if (this.controller.isDisplayHidden() || AppSettings.backlightMode == 0) {
                i = 0;
            } else if (AppSettings.backlightMode == 1) {
                i = 1;
            } else if (AppSettings.backlightMode == 2) {
                i = (this.session.routeState <= 0 || this.session.routeState >= 5) ? 0 : 1;
            }
            if (i != this.lastEnabledMode) {
                this.controller.host.setMode((byte) i);
                this.lastEnabledMode = (byte) i;
            }
        }
    }

    /**
     * Watchdog callback: saves the last valid fix into the preferences, marking settings dirty
     * only when the position moved, and always returns true.
     */
    @Override // unnamed.Acceptor
    public boolean accepts(int i) {
        if (AppSettings.preferences.latitudeE6 != this.session.lastValidFix.latitudeE6 || AppSettings.preferences.longitudeE6 != this.session.lastValidFix.longitudeE6) {
            AppSettings.preferences.copyFrom(this.session.lastValidFix);
            AppSettings.settingsDirty = true;
        }
        return true;
    }

    /**
     * Shows the pending session message for 5000 and clears it, so it appears once.
     */
    private void dismissRouteAlert() {
        this.controller.showAlert(null, this.session.pendingMessage, AlertType.INFO, 5000);
        this.session.pendingMessage = null;
    }

    /**
     * Called when a notice shown by announce closes; announce runs again to show the next message
     * or the map.
     */
    @Override // unnamed.Callback
    public void onClose() {
        announce();
    }

    /**
     * Resets the route without restarting it, disposes info and returns to screen 300.
     */
    @Override // unnamed.Callback
    public void onUpdate() {
        screen.resetRoute(false);
        this.controller.disposeInfo();
        this.controller.selectScreen(300);
    }

    /**
     * Drops the static screens, disposes the renderer and resets lastMode, so getRouteRenderer
     * reconfigures on its next call.
     */
    public void release() {
        screen = null;
        mapView = null;
        this.mapRenderer.dispose();
        this.lastMode = 0;
        this.guidanceView = null;
        this.instructionBuilder = null;
        this.currentPath = null;
        this.nextPath = null;
        this.segmentData = null;
        this.segmentTmp = null;
    }
}
