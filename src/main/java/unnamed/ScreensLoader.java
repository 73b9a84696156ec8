package unnamed;

/**
 * Maps numeric screen ids to new screen instances.
 */
public class ScreensLoader
{
    /**
     * When true, ids that yield no screen are logged as warnings.
     */
    public boolean logMissing = true;
    
    public ScreensLoader() {
    }

    /**
     * Returns a new screen for a known id, or null otherwise. Every screen it creates has
     * dismiss() called before it is returned.
     */
    public ScreenNode getScreen(int id, Screen owner) {
        ScreenNode newScreen = null;
        
        switch (id) {
            case 1:
                newScreen = new AboutScreen(id, owner);
                
                break;
            case 3:
                newScreen = new ListCanvas(id, owner);
                
                break;
            case 4:
                newScreen = new TextViewer(id, owner);
                
                break;
            
            case 5:
                // Passes the current Settings2.mode at creation time.
                newScreen = new Screen5(id, owner, Settings2.mode);
                
                break;
            
            case 6:
                newScreen = new DetailForm(id, owner);
                
                break;
            
            case 100:
                // Passes the current Settings2.mode and cursorPos at creation time.
                newScreen = new Screen100(id, owner, Settings2.mode, Settings2.cursorPos);
                
                break;
                
            case 101:
                newScreen = new PedestrianRouteScreen(id, owner);
                
                break;
                
            case 102:
                newScreen = new DetailScreen(id, owner);
                
                break;
                
            case 103:
                newScreen = new Screen103(id, owner);
                
                break;
                
            case 110:
                newScreen = new Screen110(id, owner);
                
                break;
                
            case 111:
                newScreen = new Screen111(id, owner);
                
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
                newScreen = new DetailScreen2(id, owner);
                
                break;
                
            case 300:
                newScreen = new Screen300(id, owner);
                
                break;
                
            case 301:
                newScreen = new Screen301(id, owner);
                
                break;
                
            case 403:
                newScreen = new TripInfoScreen(id, owner);
                
                break;
                
            case 404:
                newScreen = new NavItineraryScreen(id, owner);
                
                break;
                
            case 400:
                // Ids 400, 499 and 500 are built by IncaMidlet.screenFactory. A null result from
                // the factory is handled like an unknown id.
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
                // Passes three Settings2 values at creation time.
                newScreen = new Screen600(id, owner, Settings2.rowHeight, Settings2.mode, Settings2.tabIndex);
                
                break;
                
            case 601:
                newScreen = new Screen601(id, owner);
                
                break;
                
            case 602:
                newScreen = new Screen602(id, owner);
                
                break;
                
            case 610:
                newScreen = new Screen610(id, owner);
                
                break;
                
            case 611:
                newScreen = new Screen611(id, owner);
                
                break;
                
            case 612:
                newScreen = new Screen612(id, owner);
                
                break;
                
            case 650:
                newScreen = new Screen650(id, owner);
                
                break;
            case 651:
                newScreen = new Screen651(id, owner);
                
                break;
            case 701:
                newScreen = new Screen701(id, owner);
                
                break;
                
            case 702:
                newScreen = new Screen702(id, owner);
                
                break;
                
            case 703:
                newScreen = new ItemDetailScreen(id, owner);
                
                break;
                
            case 800:
                newScreen = new HistoryScreen(id, owner);
                
                break;
                
            case 801:
                newScreen = new Screen801(id, owner);
                
                break;
        }
        
        // Covers both ids with no case and a null result from the factory.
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
            // Applied to every created screen before it is handed to the caller.
            newScreen.dismiss();
        }
        
        return newScreen;
    }
}
