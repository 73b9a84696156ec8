package unnamed;

/**
 * View 801: no handler opens it; built on the traffic events list of its TrafficNavigator owner.
 */
public class TrafficEventsView extends TrafficEventsScreen {
    /**
     * Adds nothing to TrafficEventsScreen; owner must be a TrafficNavigator for the inherited
     * casts.
     */
    public TrafficEventsView(int id, Screen owner) {
        super(id, owner);
    }
}
