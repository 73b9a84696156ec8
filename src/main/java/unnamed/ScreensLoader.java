/*
 * Maps a numeric screen id to a new ScreenNode built with that id and its owning Screen. Most ids
 * construct a concrete class directly, a few also read current UiSettings values, and ids 400, 499
 * and 500 are delegated to IncaMidlet.screenFactory. Every node returned has dismiss called on it
 * first, and unknown ids yield null.
 */
package unnamed;

public class ScreensLoader
{
    /**
     * When true, getScreen logs a warning for each id it cannot build; set it to false to silence
     * the warning.
     */
    public boolean logMissing = true;
    
    public ScreensLoader() {
    }

    /**
     * Builds a fresh node on every call and caches nothing, so two calls with the same id give two
     * objects. For example, id 2 has no case, so it logs "Screen not found for <2>" while
     * logMissing is set and returns null.
     */
    public ScreenNode getScreen(int id, Screen owner) {
        ScreenNode newScreen = null;
        
        // Every case ends in break, so there is no fall-through, and ids between the listed
        // values, such as 2 or 402, reach no case.
        switch (id) {
            case 1:
                newScreen = new AboutScreen(id, owner);
                
                break;
            case 3:
                newScreen = new MessageCanvas(id, owner);
                
                break;
            case 4:
                newScreen = new TextViewer(id, owner);
                
                break;
            
            case 5:
                // Passes the current UiSettings.mode at creation time.
                newScreen = new SettingsForm(id, owner, UiSettings.mode);
                
                break;
            
            case 6:
                newScreen = new DetailForm(id, owner);
                
                break;
            
            case 100:
                // Passes the current UiSettings.mode and cursorPos at creation time.
                newScreen = new HomeMenu(id, owner, UiSettings.mode, UiSettings.cursorPos);
                
                break;
                
            case 101:
                newScreen = new GpsStatusScreen(id, owner);
                
                break;
                
            case 102:
                newScreen = new DetailScreen(id, owner);
                
                break;
                
            case 103:
                newScreen = new QuickNavList(id, owner);
                
                break;
                
            case 110:
                newScreen = new HomeListMenu(id, owner);
                
                break;
                
            case 111:
                newScreen = new BluetoothDeviceList(id, owner);
                
                break;
                
            case 203:
                newScreen = new MapMenuScreen(id, owner);
                
                break;
                
            case 204:
                newScreen = new WelcomeScreen(id, owner);
                
                break;
                
            case 205:
                newScreen = new StartScreen(id, owner);
                
                break;
                
            case 206:
                newScreen = new LoginNameBox(id, owner);
                
                break;
                
            case 207:
                newScreen = new PackageList(id, owner);
                
                break;
                
            case 208:
                newScreen = new ChoiceValueScreen(id, owner);
                
                break;
                
            case 300:
                newScreen = new RoutePlannerList(id, owner);
                
                break;
                
            case 301:
                newScreen = new RouteOptionsForm(id, owner);
                
                break;
                
            case 403:
                newScreen = new TripInfoScreen(id, owner);
                
                break;
                
            case 404:
                newScreen = new NavItineraryScreen(id, owner);
                
                break;
                
            // These three ids need IncaMidlet.screenFactory to be set before the call.
            case 400:
                newScreen = IncaMidlet.screenFactory.createNavigationView(id, owner);
                break;
                
            case 499:
                newScreen = IncaMidlet.screenFactory.createDestinationMap(id, owner);
                break;
                
            case 500:
                newScreen = IncaMidlet.screenFactory.createRoutePages(id, owner);
                break;
                
            case 503:
                newScreen = new PairTextPanel(id, owner);
                
                break;
                
            case 504:
                newScreen = new BasicItineraryScreen(id, owner);
                
                break;
                
            case 600:
                // Passes three UiSettings values at creation time.
                newScreen = new PlacePickerList(id, owner, UiSettings.rowHeight, UiSettings.mode, UiSettings.tabIndex);
                
                break;
                
            case 601:
                newScreen = new AddressSearchForm(id, owner);
                
                break;
                
            case 602:
                newScreen = new PlaceResultList(id, owner);
                
                break;
                
            case 610:
                newScreen = new PoiSearchForm(id, owner);
                
                break;
                
            case 611:
                newScreen = new PoiCategoryList(id, owner);
                
                break;
                
            case 612:
                newScreen = new PoiResultList(id, owner);
                
                break;
                
            case 650:
                newScreen = new FavouritesList(id, owner);
                
                break;
            case 651:
                newScreen = new FavouriteEditForm(id, owner);
                
                break;
            case 701:
                newScreen = new SmsSendForm(id, owner);
                
                break;
                
            case 702:
                newScreen = new SmsInboxList(id, owner);
                
                break;
                
            case 703:
                newScreen = new ItemDetailScreen(id, owner);
                
                break;
                
            case 800:
                newScreen = new TrafficEventsScreen(id, owner);
                
                break;
                
            case 801:
                newScreen = new TrafficEventsView(id, owner);
                
                break;
        }
        
        // Covers both an id with no case and a factory method that returned null; either way the
        // caller gets null.
        if (newScreen == null) {
            if (this.logMissing) {
                Log.warn(
                    new StringBuffer()
                        .append("ScreensLoader.getScreen(): Screen not found for <")
                        .append(id)
                        .append('>')
                        .toString()
                );
            }
            
        } else {
            // Runs on every successfully built node, factory-made ones included, before it is
            // handed back.
            newScreen.dismiss();
        }
        
        return newScreen;
    }
}
