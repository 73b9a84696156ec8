/*
 * Abstract factory for four kinds of screen node, each built from a screen id and an owning
 * Screen.
 */
package unnamed;

public abstract class ScreenFactory
{
    public ScreenFactory() {
    }
    
    public abstract ScreenNode createForm(int id, Screen owner);
    
    public abstract ScreenNode createDestinationMap(int id, Screen owner);
    
    public abstract ScreenNode createNavigationView(int id, Screen owner);
    
    public abstract ScreenNode createRoutePages(int id, Screen owner);
}
