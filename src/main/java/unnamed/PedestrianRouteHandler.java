package unnamed;

import javax.microedition.lcdui.AlertType;

/**
 * Handler 500: a pedestrian route read page by page. AppController.showRouteFromTo starts it when
 * the route type is pedestrian. The route request (type 4, like RouteController's) is answered
 * with a 0x0c header (directions and the number of pages) and 0x0d parts carrying the page
 * pictures, read by PedestrianRouteResponse. Each page shows its picture in the map view (view 500,
 * PageScreen, through the RouteRenderer fields it draws from) with the matching direction as its
 * title. holder gives the page view the same side views as navigation (route layer, map, itinerary).
 *
 * While the route is requested session.routeState is 1, once the header is in it is 2, and finish
 * puts it back to 0.
 */
public class PedestrianRouteHandler extends RouteRenderer {
    public ScreenHolder holder;
    public PedestrianRouteResponse directions;
    /** Page shown, and the index of the last page (-1 before the header arrives). */
    public int currentPage;
    public int pageCount = -1;
    /** Set while the page view is away, so arriving pages do not redraw it. */
    public boolean paused;
    private RouteRequest pendingRequest;

    public PedestrianRouteHandler(int id, AppController host) {
        super(id, host);
    }

    public void init() {
        super.init();
        this.directions = new PedestrianRouteResponse(this.context.session);
        this.holder = new ScreenHolder(503, this.context);
        this.holder.routeInfo = this.directions;
    }

    /**
     * Asks for the route from source to destination; with showView the page view is put on the
     * stack at once and fills in as pages arrive.
     */
    public void startRoute(MapItem source, MapItem destination, boolean showView) {
        // Replies are matched to pendingRequest by identity. Once the old request is dropped, its
        // late parts go to RouteRenderer instead of into directions.
        cancelRequest();
        this.directions.clear();
        this.currentPage = 0;
        this.pageCount = -1;
        this.map = null;
        this.hasMap = false;
        this.place = destination.copy();
        if (this.view == null) {
            // The view is created once and reused by later routes.
            this.view = this.context.getOrCreateScreen(500, this);
        }
        this.holder.bind(this.context.session.gpsSource, this.view);
        this.setActive(true);
        RoadState session = this.context.session;
        session.prepareRequest();
        session.routeState = 1;
        session.requestSource = source;
        session.requestDestination = destination;

        RouteRequest request = new RouteRequest();
        request.routeType = session.routeType;
        request.showResults = AppSettings.showHints && AppSettings.debugMode;
        request.routeMode = session.routeMode;
        request.includeWarnings = AppSettings.showWarnings && AppSettings.demoMode;
        request.source = source;
        request.destination = destination;
        request.menuItems = this.context.getMenuItems();
        request.distanceUnit = AppSettings.distanceUnit;
        // pendingRequest is set before the request is sent, so a reply that arrives at once is
        // still recognised.
        this.pendingRequest = request;
        if (showView) {
            this.show();
        }
        // The progress text is up before the request goes, so the end of the reply finds it.
        this.context.showText(this, StringPool.getChars(96));
        this.context.getDataStore().request(request, this, null);
    }

    public String getPageTitle() {
        String title = this.directions.getInstructionName(this.currentPage);
        return title != null ? title : this.getLabel();
    }

    /**
     * Turns one page forward or back; false when there is no page there yet.
     */
    public boolean turnPage(boolean forward) {
        int next = forward ? this.currentPage + 1 : this.currentPage - 1;
        // The bound is the loaded count, not pageCount, so paging stops at the last page that has
        // arrived.
        if (next < 0 || next >= this.directions.getLoadedCount()) {
            return false;
        }
        this.currentPage = next;
        showPage();
        return true;
    }

    /**
     * Why the last turnPage failed: the route is still coming (string 96), or the first or last
     * page is shown (string 51).
     */
    public String errorText() {
        if (this.pendingRequest != null || this.directions.getLoadedCount() < this.directions.getSegmentCount()) {
            return StringPool.getString(96);
        }
        return StringPool.getString(51);
    }

    public void showMessage(String text, int timeout) {
        this.context.showAlert(null, text, AlertType.INFO, timeout);
    }

    public void pausePages() {
        this.paused = true;
    }

    /**
     * The view is back: it shows the current page again, which may have arrived meanwhile.
     */
    public void resumePages() {
        this.paused = false;
        showPage();
    }

    private void showPage() {
        RouteIcon page = this.directions.getSegment(this.currentPage);
        if (page != null) {
            // A page not yet loaded leaves the previous picture in place.
            this.map = page.createImage();
            this.hasMap = this.map != null;
        }
        if (this.view != null && !this.paused) {
            this.view.update();
        }
    }

    /**
     * Ends the route: the request is dropped and the pages forgotten. With resetOptions the route
     * options go back to the settings, as RouteController.resetRoute does; with release the side
     * views are let go as well.
     */
    public void finish(boolean resetOptions, boolean release) {
        // The request is dropped first, so no reply can refill the pages cleared below.
        cancelRequest();
        this.setActive(false);
        this.directions.clear();
        this.pageCount = -1;
        this.currentPage = 0;
        this.map = null;
        this.hasMap = false;
        RoadState session = this.context.session;
        session.routeState = 0;
        session.clearRoute();
        if (resetOptions) {
            session.routeType = AppSettings.routeType;
            session.routeFlags = AppSettings.alertDistance;
            // The option is 0 with traffic shown and 1 without.
            session.routeOption = (byte) (AppSettings.showTraffic ? 0 : 1);
        }
        if (release) {
            this.holder.release();
        }
    }

    private void cancelRequest() {
        if (this.pendingRequest != null) {
            this.context.getDataStore().cancel(this.pendingRequest);
            this.pendingRequest = null;
        }
    }

    /**
     * Dismissing the progress text gives up the route request as well as any map request.
     */
    public void onToggle(boolean state) {
        // routeState is reset only while the route is still coming. super.onToggle then deals with
        // the map request.
        if (this.pendingRequest != null) {
            cancelRequest();
            this.context.session.routeState = 0;
        }
        super.onToggle(state);
    }

    public void onData(Packet packet, byte code, byte[] data) {
        if (packet != this.pendingRequest) {
            super.onData(packet, code, data);
        } else if (code == 0x0c || code == 0x0d) {
            this.directions.readResponse(code, data);
            if (code == 0x0c) {
                // Example: a header for 5 pages gives a pageCount of 4.
                this.pageCount = this.directions.getSegmentCount() - 1;
                this.context.session.routeState = 2;
                // The route's ends, and the route layer's destination map, as RouteController does.
                this.context.session.routeStart = this.context.session.requestSource;
                this.context.session.routeDestination = this.context.session.requestDestination;
                this.holder.startDestinationRequest();
            }
            // Only the part that completes the current page redraws. On page 0 that is the first
            // part loaded, and later parts do not redraw.
            if (this.directions.getLoadedCount() == this.currentPage + 1) {
                showPage();
            }
        }
    }

    public void onError(Packet packet, byte code, String message) {
        if (packet != this.pendingRequest) {
            super.onError(packet, code, message);
        } else {
            // This is cleared first, so errorText no longer reports the route as still coming.
            this.pendingRequest = null;
            this.context.session.routeState = 0;
            this.context.confirmDialog(false);
            Log.print("Pedestrian route request error (" + code + "): " + message);
            // The alert stays up for 10000 ms.
            this.context.showAlert(null, ErrorActions.getErrorText(code, message), AlertType.ERROR, 10000);
        }
    }

    public void onEnd(Packet packet) {
        if (packet != this.pendingRequest) {
            super.onEnd(packet);
        } else {
            // With the request cleared, errorText reports string 51 once every page has loaded.
            this.pendingRequest = null;
            // The progress text goes and the page view below it is shown again.
            this.context.confirmDialog(true);
            showPage();
        }
    }
}
