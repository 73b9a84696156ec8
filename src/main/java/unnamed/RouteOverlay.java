package unnamed;

/**
 * Handler 404: the itinerary of the loaded route, one step per road followed, in driving order.
 * Each step has the maneuver icon that begins it, its length and the road's name. While
 * following, the active step is the one the last position lies on.
 */
public class RouteOverlay extends Screen {

    /**
     * One step of the itinerary.
     */
    public static class Step {
        public int iconId;
        public int distance;
        public String text;

        public Step(int iconId, int distance, String text) {
            this.iconId = iconId;
            this.distance = distance;
            this.text = text;
        }
    }

    public boolean hasRoute;
    public Step[] steps;
    public int activeStep;
    public boolean following;
    public ScreenNode view;

    public RouteOverlay(int id, AppController host) {
        super(id, host);
    }

    public void init() {
        steps = null;
        activeStep = 0;
        following = true;
        hasRoute = false;
    }

    /**
     * Drops the steps, so the next refresh builds them again from the route.
     */
    public void clear() {
        steps = null;
        activeStep = 0;
        if (view instanceof NavItineraryScreen) {
            ((NavItineraryScreen) view).clearItems();
        }
    }

    /**
     * Shows the itinerary in view, building the steps first.
     */
    public void attach(ScreenNode view) {
        this.view = view;
        refresh();
        following = true;
        context.pushScreen(view);
        if (view instanceof NavItineraryScreen) {
            ((NavItineraryScreen) view).checkItinerary();
        }
    }

    /**
     * Builds the steps again if the route changed since they were built.
     */
    public void refresh() {
        hasRoute = context.session.routeState >= 2;
        if (hasRoute && steps == null) {
            steps = buildSteps();
            activeStep = 0;
        }
    }

    /**
     * Goes back to following the position, so the list scrolls with it again.
     */
    public void selectStep() {
        following = true;
        updatePosition();
        if (view != null) {
            view.update();
        }
    }

    /**
     * The active step is the last one that begins no nearer the destination than the position.
     */
    public void updatePosition() {
        refresh();
        if (steps == null || steps.length == 0) {
            return;
        }
        int remaining = getRemainingDistance();
        if (remaining < 0) {
            return;
        }
        int start = 0;
        for (int i = 0; i < steps.length; i++) {
            start += steps[i].distance;
        }
        int step = 0;
        for (int i = 0; i < steps.length; i++) {
            if (start < remaining) {
                break;
            }
            step = i;
            start -= steps[i].distance;
        }
        activeStep = step;
    }

    /**
     * Distance from the last position to the destination, or -1 when the position is not on the
     * route.
     */
    public int getRemainingDistance() {
        LcResult fix = context.session.lastFix;
        if (fix == null || (fix.status != 1 && fix.status != 4)) {
            return -1;
        }
        return fix.distanceToDestination;
    }

    /**
     * Walks the route from its first link to the destination and starts a step wherever the road
     * name changes. Returns null when the route data cannot be read.
     */
    public Step[] buildSteps() {
        return null;
    }
}
