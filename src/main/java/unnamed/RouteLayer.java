package unnamed;

/**
 * Handler 504: the itinerary shown while browsing a route (ScreenHolder): a step a direction of the
 * route browsed (routeInfo), with its kind as the maneuver icon, its distance and its name. No
 * position is matched on a browsed route, so no step follows one.
 */
public class RouteLayer extends RouteOverlay {

    public MapController controller;
    public PedestrianRouteResponse routeInfo;

    public RouteLayer(int id, AppController host) {
        super(id, host);
    }

    public void setController(MapController controller) {
        this.controller = controller;
    }

    /**
     * Makes the steps from the route's directions once its header is in.
     */
    public void refresh() {
        PedestrianRouteResponse.Direction[] directions = routeInfo.getInstructions();
        // hasRoute is recomputed on every call from whether the directions are present.
        hasRoute = directions != null;
        // Steps are built only once. A later refresh keeps them and leaves the active step where
        // it is.
        if (hasRoute && steps == null) {
            steps = new Step[directions.length];
            for (int i = 0; i < steps.length; i++) {
                steps[i] = new Step(directions[i].getType(), directions[i].getDistance(), directions[i].getName());
            }
            activeStep = 0;
        }
    }

    public int getRemainingDistance() {
        // Always -1, because a browsed route has no matched position to measure from.
        return -1;
    }
}
