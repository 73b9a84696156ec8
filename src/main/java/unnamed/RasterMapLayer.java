/*
 * Adapts a map renderer to MapRenderer, holding one renderer at a time over a shared PixelBuffer.
 * setupRaster installs a SlideRenderer, which updateRaster drives; setupVectorRaster installs a
 * ManeuverRenderer, which refresh and updateVector drive. Each of those entry points checks
 * renderer.vectorMode before casting, so only the matching kind is reached. Day and night schemes
 * sit in two-element arrays, with index 0 for day and 1 for night. The init methods fill them, and
 * dayMode picks one on each update. dispose frees the renderer and the buffer and clears the
 * schemes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class RasterMapLayer implements MapRenderer
{
    public String speedCameraIcon;
    public String destinationIcon;
    public IntCollection listener;
    /**
     * Shared by all instances; setHeading clamps it, and it starts at 40.
     */
    public static int heading = 40;
    private RouteStore mapContext;
    private RenderListener renderListener;
    private ColorScheme[] slideSchemes;
    private LayoutMetrics[] maneuverSchemes;
    private PixelBuffer rasterBuffer;
    private MapView renderer;
    /**
     * dayMode picks scheme index 0 (true) or 1 (false). schemeChanged holds a day/night switch
     * until the next updateVector.
     */
    private boolean dayMode;
    private boolean showOverlay;
    private boolean schemeChanged;
    
    public RasterMapLayer(final boolean showOverlay) {
        this.speedCameraIcon = "/i/traffic/speed_cameras.png";
        this.listener = null;
        this.mapContext = null;
        this.slideSchemes = new ColorScheme[2];
        this.maneuverSchemes = new LayoutMetrics[2];
        this.rasterBuffer = null;
        this.renderer = null;
        this.dayMode = true;
        this.showOverlay = showOverlay;
    }
    
    @Override
    public boolean attach(final RouteStore mapContext, final IntCollection listener) {
        this.mapContext = mapContext;
        this.listener = listener;
        return true;
    }
    
    @Override
    public void setupRaster(final int n, final int n2, final String destinationIcon) {
        // destinationIcon is kept even when the check below rejects the size.
        this.destinationIcon = destinationIcon;
        if (n <= 0 || n2 <= 0) {
            return;
        }
        // A buffer of the same size is reused; one of another size is dropped and a new one
        // allocated. For example, 240x320 followed by 176x208 allocates twice.
        if (this.rasterBuffer != null && (n != this.rasterBuffer.width || n2 != this.rasterBuffer.height)) {
            this.rasterBuffer = null;
        }
        if (this.rasterBuffer == null) {
            (this.rasterBuffer = new PixelBuffer()).allocate(n, n2);
            Log.debug("Init mapRaster w=" + n + " h=" + n2);
        }
        (this.renderer = new SlideRenderer(n, n2)).mapData = this;
        this.renderer.world = this.mapContext;
        this.renderer.screen = this.rasterBuffer;
        // slideSchemes[0] is null here unless initSlideSchemes ran first; updateRaster assigns the
        // day or night scheme again before each render.
        this.renderer.config = this.slideSchemes[0];
        this.renderer.init();
    }
    
    public void initSlideSchemes() {
        // Only missing entries are built, so repeated calls keep the schemes already set. The
        // ColorScheme argument is true for day and false for night.
        if (this.slideSchemes[0] == null) {
            final ColorScheme slideDay = new ColorScheme(true);
            slideDay.focusColor = 0;
            slideDay.backColor = 16185336;
            slideDay.textColor = 16381423;
            slideDay.highlightColor = 16768256;
            slideDay.selectionColor = 16030227;
            slideDay.warningColor = 16724273;
            slideDay.dividerColor = 4473924;
            slideDay.borderColor = 61695;
            slideDay.shadowColor = 0;
            this.slideSchemes[0] = slideDay;
        }
        if (this.slideSchemes[1] == null) {
            final ColorScheme slideNight = new ColorScheme(false);
            slideNight.focusColor = 0;
            slideNight.backColor = 16185336;
            slideNight.textColor = 12897;
            slideNight.highlightColor = 16768256;
            slideNight.selectionColor = 16030227;
            slideNight.warningColor = 10553761;
            slideNight.dividerColor = 16742263;
            slideNight.borderColor = 4517444;
            slideNight.shadowColor = 0;
            this.slideSchemes[1] = slideNight;
        }
    }
    
    @Override
    public void setDayMode(final boolean dayMode) {
        // A maneuver map is drawn once a maneuver: the next position draws the one shown again.
        this.schemeChanged = this.schemeChanged || this.dayMode != dayMode;
        this.dayMode = dayMode;
    }
    
    @Override
    public void dispose() {
        if (this.renderer != null) {
            this.renderer.release();
            this.renderer = null;
        }
        if (this.rasterBuffer != null) {
            this.rasterBuffer.release();
            this.rasterBuffer = null;
        }
        this.slideSchemes[1] = null;
        this.slideSchemes[0] = null;
        this.maneuverSchemes[1] = null;
        this.maneuverSchemes[0] = null;
    }
    
    @Override
    public void drawOverlay(final MapActionData target) {
        // Calls made while no renderer is set up are ignored, here and in setLabel, paint and the
        // update methods.
        if (this.renderer != null) {
            this.renderer.bindTarget(target);
        }
    }
    
    @Override
    public void setLabel(final int n, final String s, final boolean b) {
        if (this.renderer != null) {
            // Passes the number and text on; when b is true the renderer is also reset.
            this.renderer.notifyState(n, s);
            if (b) {
                this.renderer.reset();
            }
        }
    }
    
    @Override
    public void updateRaster(final LcResult lcResult) {
        // The cast depends on vectorMode being false for a SlideRenderer.
        if (this.renderer != null && !this.renderer.vectorMode) {
            final SlideRenderer slideRenderer = (SlideRenderer)this.renderer;
            // The scheme is chosen on every frame, so setDayMode takes effect at the next raster
            // update.
            slideRenderer.config = (this.dayMode ? this.slideSchemes[0] : this.slideSchemes[1]);
            slideRenderer.renderSlide(lcResult, this.renderListener);
        }
    }
    
    @Override
    public void paint(final Graphics graphics, final int n, final int n2) {
        if (this.renderer != null) {
            this.renderer.paint(graphics, n, n2, this.showOverlay);
        }
    }
    
    @Override
    public int setHeading(int heading) {
        // Values below 10 become 0 and values above 180 become 180. For example, 5 gives 0, 90
        // stays 90 and 200 gives 180.
        if (heading < 10) {
            heading = 0;
        }
        else if (heading > 180) {
            heading = 180;
        }
        RasterMapLayer.heading = heading;
        return RasterMapLayer.heading;
    }
    
    /**
     * Fills maneuverSchemes for the maneuver renderer, day at index 0 and night at index 1, keeping
     * ones already set.
     */
    public void initManeuverSchemes() {
        if (this.maneuverSchemes[0] == null) {
            final LayoutMetrics maneuverDay = new LayoutMetrics();
            maneuverDay.focusColor = 0;
            maneuverDay.backColor = 16185336;
            maneuverDay.textColor = 16381423;
            maneuverDay.cursorY = 12504559;
            maneuverDay.cursorX = 5792125;
            maneuverDay.padding = LayoutMetrics.smallTextHeight;
            maneuverDay.visibleRows = 12504559;
            maneuverDay.scrollLimit = 5799381;
            maneuverDay.marginLeft = 16768256;
            maneuverDay.marginTop = 16742144;
            maneuverDay.contentWidth = LayoutMetrics.smallTextHeight;
            maneuverDay.itemCount = LayoutMetrics.smallTextHeight;
            maneuverDay.scrollOffset = 8947848;
            maneuverDay.selectedIndex = 16724273;
            maneuverDay.marginRight = LayoutMetrics.smallTextHeight;
            maneuverDay.borderColor = 61695;
            maneuverDay.shadowColor = 0;
            this.maneuverSchemes[0] = maneuverDay;
        }
        if (this.maneuverSchemes[1] == null) {
            final LayoutMetrics maneuverNight = new LayoutMetrics();
            maneuverNight.focusColor = 0;
            maneuverNight.backColor = 16185336;
            maneuverNight.textColor = 12897;
            maneuverNight.cursorY = 12504559;
            maneuverNight.cursorX = 16030227;
            maneuverNight.visibleRows = 20120;
            maneuverNight.scrollLimit = 2848699;
            maneuverNight.marginLeft = 16768256;
            maneuverNight.marginTop = 16746496;
            maneuverNight.contentWidth = LayoutMetrics.smallTextHeight;
            maneuverNight.itemCount = LayoutMetrics.smallTextHeight;
            maneuverNight.scrollOffset = 10066329;
            maneuverNight.selectedIndex = 10553761;
            maneuverNight.marginRight = LayoutMetrics.smallTextHeight;
            maneuverNight.borderColor = 4517444;
            maneuverNight.shadowColor = 0;
            this.maneuverSchemes[1] = maneuverNight;
        }
    }
    
    @Override
    public void setupVectorRaster(final int n, final int n2, final String destinationIcon) {
        if (n <= 0 || n2 <= 0) {
            return;
        }
        this.destinationIcon = destinationIcon;
        // The previous renderer is released before the new ManeuverRenderer takes its place.
        if (this.renderer != null) {
            this.renderer.release();
            this.renderer = null;
        }
        // The buffer is reused only when both width and height match.
        if (this.rasterBuffer != null && (n != this.rasterBuffer.width || n2 != this.rasterBuffer.height)) {
            this.rasterBuffer = null;
        }
        if (this.rasterBuffer == null) {
            (this.rasterBuffer = new PixelBuffer()).allocate(n, n2);
            Log.debug("Init mapRaster w=" + n + " h=" + n2);
        }
        (this.renderer = new ManeuverRenderer(n, n2)).mapData = this;
        this.renderer.world = this.mapContext;
        this.renderer.screen = this.rasterBuffer;
        // maneuverSchemes must be filled by initManeuverSchemes before this call.
        this.renderer.config = this.maneuverSchemes[0];
        this.renderer.init();
    }
    
    @Override
    public void refresh() {
        // Redraws the maneuver view with the current day or night scheme; ignored unless a
        // vector-mode renderer is installed.
        if (this.renderer != null && this.renderer.vectorMode) {
            final ManeuverRenderer maneuverRenderer = (ManeuverRenderer)this.renderer;
            maneuverRenderer.config = (this.dayMode ? this.maneuverSchemes[0] : this.maneuverSchemes[1]);
            maneuverRenderer.begin(this.renderListener);
        }
    }
    
    @Override
    public void updateVector(final LcResult lcResult) {
        if (this.renderer != null && this.renderer.vectorMode) {
            // A day/night switch redraws through refresh only when the renderer's state is 2; the
            // flag is cleared on every vector update either way.
            if (this.schemeChanged && this.renderer.state == 2) {
                this.refresh();
            }
            this.schemeChanged = false;
            final ManeuverRenderer maneuverRenderer = (ManeuverRenderer)this.renderer;
            maneuverRenderer.moveTo(lcResult.xPosition, lcResult.yPosition, lcResult.heading);
        }
    }
}
