package unnamed;

/**
 * The home handler (ids 100, 110 and 205): the home menu views call select with the id of the
 * entry picked, and exit for the exit entry. Each entry goes through the controller the way the
 * rest of the application opens that screen. For the searches it is the receiver of the place
 * found: with capacity 1 a found place opens in the place details screen, which offers route,
 * nearby and map from there, so nothing is handed back here.
 */
public class HomeHandler extends Screen implements ItemSet {

    public HomeHandler(int id, AppController context) {
        super(id, context);
    }

    /**
     * 1 about, 4 help, 5 settings, 101 GPS status, 103 quick navigation, 111 Bluetooth GPS search,
     * 300 route planner, 400 navigation, 601 address search, 610 points of interest, 650
     * favourites, 702 SMS inbox. Other ids are shown as screens of their own handler.
     */
    public void select(int screenId) {
        switch (screenId) {
            case 4:
                context.showEmptyMessage();
                break;
            case 5:
                context.showMainMenu();
                break;
            case 101:
                context.showSettings();
                break;
            case 111:
                context.host.connectGps();
                break;
            case 300:
                // Deferred behind a notice while a route is active, like the stop command.
                context.navigateTo(300);
                break;
            case 400:
                // The view's sibling cycle is built when it is pushed, before its onLoad prepares
                // the route helper; it is then updated as the guidance thread does on showing it.
                ((RouteController) context.getHandler(400)).prepareRoute();
                // As when a route starts, the view sits on the route planner, which leaving it shows.
                context.restoreStack(true, false);
                context.pushScreen(AppController.infoScreen);
                AppController.infoScreen.update();
                break;
            case 601:
                // This handler is passed as the receiver of the address found.
                context.showResult(this);
                break;
            case 610:
                // No place: the search is around the current location.
                context.showList(null, this);
                break;
            case 650:
                // This handler is passed as the receiver of the favourite picked.
                context.showFavorites(this);
                break;
            case 702:
                context.showStops(false);
                break;
            default:
                // Ids without a case here, such as 1 and 103, open through showScreen.
                context.showScreen(screenId);
                break;
        }
    }

    /**
     * Asks to leave the application, as the exit command does.
     */
    public void exit() {
        requestExit(true);
    }

    /**
     * Nothing is ever held, so the count and the index are always 0.
     */
    public int getCount() {
        return 0;
    }

    public int getIndex() {
        return 0;
    }

    public int getCapacity() {
        return 1;
    }

    // no effect: found places are shown, not collected
    public void add(MapItem item) {}
    public void addAll(MapItem[] items, int count) {}
    public void clear() {}
    public void remove(MapItem item) {}
    public void contains(MapItem item) {}
}
