/*
 * Interface for matching GPS fixes to a route set up through initRoute and setRouteStore, with
 * each fix's match written into an LcResult.
 */
package unnamed;

public interface PositionMatcher {
    public void initRoute(int originLat, int originLon, int corridorRadius, int originRadius, int destinationRadius, boolean noGps);

    public void setRouteStore(RouteStore store);

    public int matchFix(GpsFix fix, LcResult result);

    public void releaseRoute();

    public void stop();
}
