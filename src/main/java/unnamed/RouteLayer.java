package unnamed;

/**
 * Handler 504: the itinerary shown while browsing a route (ScreenHolder). The position it follows
 * comes from the GPS source it is given, and counts only while that source is connected.
 */
public class RouteLayer extends RouteOverlay {

    public MapController controller;

    public RouteLayer(int id, AppController host) {
        super(id, host);
    }

    public void setController(MapController controller) {
        this.controller = controller;
    }

    public int getRemainingDistance() {
        if (controller == null || controller.getState() != 1) {
            return -1;
        }
        return super.getRemainingDistance();
    }
}
