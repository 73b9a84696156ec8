package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Map layer drawn into the navigation view: one raster buffer fed by the route data, either as a
 * slide around the current link (raster mode) or as a zoomed maneuver view (vector mode).
 */
public interface MapRenderer
{
    public boolean attach(RouteStore mapContext, IntCollection listener);

    /**
     * Day and night colour schemes for the slide renderer; must come before setupRaster.
     */
    public void initSlideSchemes();

    /**
     * Day and night colour schemes for the maneuver renderer; must come before setupVectorRaster.
     */
    public void initManeuverSchemes();

    /**
     * Raster mode: a width by height slide around the current link; needs initSlideSchemes first.
     */
    public void setupRaster(int width, int height, String destinationIcon);

    /**
     * Vector mode: the zoomed maneuver view; needs initManeuverSchemes first.
     */
    public void setupVectorRaster(int width, int height, String destinationIcon);

    public void setDayMode(boolean dayMode);

    public int setHeading(int heading);

    public void drawOverlay(MapActionData target);

    public void setLabel(int color, String text, boolean reset);

    /**
     * Feeds the raster mode set up by setupRaster.
     */
    public void updateRaster(LcResult lcResult);

    /**
     * Feeds the vector mode set up by setupVectorRaster.
     */
    public void updateVector(LcResult lcResult);

    public void refresh();

    public void paint(Graphics graphics, int x, int y);

    public void dispose();
}
