package unnamed;

/**
 * The screen factory the MIDlet installs (IncaMidlet.screenFactory): the navigation view for 400,
 * the destination map for 499 and the route pages for 500. Each view casts its owner to the handler
 * that creates it: RouteController, RouteRenderer and PedestrianRouteHandler.
 */
public class NavScreenFactory extends ScreenFactory {

    /**
     * No screen id is routed to createForm.
     */
    public ScreenNode createForm(int id, Screen owner) {
        return null;
    }

    public ScreenNode createDestinationMap(int id, Screen owner) {
        // Every call builds a new view. The factory keeps none of them.
        return new NavigationForm(id, owner);
    }

    public ScreenNode createNavigationView(int id, Screen owner) {
        return new NavigationScreen(id, owner);
    }

    public ScreenNode createRoutePages(int id, Screen owner) {
        return new PageScreen(id, owner);
    }
}
