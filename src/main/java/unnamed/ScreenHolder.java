package unnamed;

/**
 * Holder that lazily creates its map and route screen nodes.
 */
public class ScreenHolder
    extends TrafficNavigator
{
    /**
     * Create new holder with given identifier and parent controller.
     */
    public ScreenHolder
        ( int id, AppController parent )
    {
        super( id, parent );
    }

    /**
     * Bind this holder to a controller and a view.
     */
    public void bind
        ( MapController controller, ScreenNode view )
    {
        // The inherited state is reset before the new controller and view are bound.
        super.reset();
        this.view = view;
        this.controller = controller;
    }

    public ScreenNode getMapItem()
    {
        if ( this.mapItem == null )
        {
            // Node 503 is created on the first call and reused afterwards.
            this.mapItem = context.getOrCreateScreen( 503, this );
        }
        return this.mapItem;
    }

    public ScreenNode getRouteItem()
    {
        if ( this.routeItem == null )
        {
            // The route layer takes the controller bound at the time of the first call. Binding
            // again later does not update it.
            this.routeOverlay = new RouteLayer( 504, context );
            ((RouteLayer)this.routeOverlay).setController( this.controller );
            ((RouteLayer)this.routeOverlay).routeInfo = this.routeInfo;
            this.routeItem = context.getOrCreateScreen( 504, this.routeOverlay );
        }
        return this.routeItem;
    }

    /**
     * The route being browsed (PedestrianRouteHandler's directions), for its totals.
     */
    public PedestrianRouteResponse getRouteInfo()
    {
        return this.routeInfo;
    }

    /** Bound view. */
    public ScreenNode view;
    /** Route being browsed; set by PedestrianRouteHandler. */
    public PedestrianRouteResponse routeInfo;
    /** Assigned map controller. */
    public MapController controller;
}
