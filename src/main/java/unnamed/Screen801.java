package unnamed;

/**
 * View 801: no handler opens it; built on the traffic events list of its TrafficNavigator owner.
 */
public class Screen801 extends TrafficEventsScreen {
    public Screen801(int id, Screen owner) {
        super(id, owner);
    }
}
