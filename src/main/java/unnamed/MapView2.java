package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Map layer that holds one raster buffer and one renderer, either a SlideRenderer or a
 * ManeuverRenderer.
 */
public class MapView2 implements MapRenderer
{
    public String speedCameraIcon;
    public String mapTitle;
    public IntCollection listener;
    /**
     * Shared by all instances and clamped by setHeading.
     */
    public static int heading = 40;
    private RouteStore mapContext;
    private RenderListener cursor;
    private ColorScheme[] colorSchemes;
    private LayoutMetrics[] rasterSchemes;
    private PixelBuffer rasterBuffer;
    private MapView renderer;
    private boolean dayMode;
    private boolean showOverlay;
    private boolean schemeChanged;
    
    public MapView2(final boolean showOverlay) {
        this.speedCameraIcon = "/i/traffic/speed_cameras.png";
        this.listener = null;
        this.mapContext = null;
        this.colorSchemes = new ColorScheme[2];
        this.rasterSchemes = new LayoutMetrics[2];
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
    public void setupRaster(final int n, final int n2, final String mapTitle) {
        this.mapTitle = mapTitle;
        if (n <= 0 || n2 <= 0) {
            return;
        }
        // The buffer is reused only when the size matches; otherwise a new one is allocated.
        if (this.rasterBuffer != null && (n != this.rasterBuffer.width || n2 != this.rasterBuffer.height)) {
            this.rasterBuffer = null;
        }
        if (this.rasterBuffer == null) {
            (this.rasterBuffer = new PixelBuffer()).allocate(n, n2);
            Log.debug((Object)("Init mapRaster w=" + n + " h=" + n2));
        }
        (this.renderer = new SlideRenderer(n, n2)).mapData = this;
        this.renderer.world = this.mapContext;
        this.renderer.screen = this.rasterBuffer;
        // The renderer starts with the day scheme; updateRaster picks day or night on every frame.
        this.renderer.config = this.colorSchemes[0];
        this.renderer.init();
    }
    
    /**
     * Builds the day (index 0) and night (index 1) slide colour schemes; existing ones are kept.
     */
    public void initSchemes() {
        if (this.colorSchemes[0] == null) {
            final ColorScheme colorSchemes0 = new ColorScheme(true);
            colorSchemes0.focusColor = 0;
            colorSchemes0.backColor = 16185336;
            colorSchemes0.textColor = 16381423;
            colorSchemes0.highlightColor = 16768256;
            colorSchemes0.selectionColor = 16030227;
            colorSchemes0.warningColor = 16724273;
            colorSchemes0.dividerColor = 4473924;
            colorSchemes0.borderColor = 61695;
            colorSchemes0.shadowColor = 0;
            this.colorSchemes[0] = colorSchemes0;
        }
        if (this.colorSchemes[1] == null) {
            final ColorScheme colorSchemes2 = new ColorScheme(false);
            colorSchemes2.focusColor = 0;
            colorSchemes2.backColor = 16185336;
            colorSchemes2.textColor = 12897;
            colorSchemes2.highlightColor = 16768256;
            colorSchemes2.selectionColor = 16030227;
            colorSchemes2.warningColor = 10553761;
            colorSchemes2.dividerColor = 16742263;
            colorSchemes2.borderColor = 4517444;
            colorSchemes2.shadowColor = 0;
            this.colorSchemes[1] = colorSchemes2;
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
        // Both scheme arrays are cleared so the init methods rebuild them after dispose.
        final ColorScheme[] colorSchemes = this.colorSchemes;
        final ColorScheme colorScheme = null;
        this.colorSchemes[1] = colorScheme;
        colorSchemes[0] = colorScheme;
        final LayoutMetrics[] rasterSchemes = this.rasterSchemes;
        final LayoutMetrics layoutMetrics = null;
        this.rasterSchemes[1] = layoutMetrics;
        rasterSchemes[0] = layoutMetrics;
    }
    
    @Override
    public void drawOverlay(final MapActionData target) {
        if (this.renderer != null) {
            this.renderer.bindTarget(target);
        }
    }
    
    @Override
    public void setLabel(final int n, final String s, final boolean b) {
        if (this.renderer != null) {
            this.renderer.notifyState(n, s);
            if (b) {
                this.renderer.reset();
            }
        }
    }
    
    @Override
    public void updateRaster(final LcResult lcResult) {
        // Slide drawing runs only when the renderer is not enabled, and vector updates only when
        // it is; the casts depend on that split.
        if (this.renderer != null && !this.renderer.enabled) {
            final SlideRenderer slideRenderer = (SlideRenderer)this.renderer;
            slideRenderer.config = (this.dayMode ? this.colorSchemes[0] : this.colorSchemes[1]);
            slideRenderer.renderSlide(lcResult, this.cursor);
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
        // Values below 10 snap to 0 and values above 180 are capped, e.g. 5 gives 0, 200 gives
        // 180, 90 stays.
        if (heading < 10) {
            heading = 0;
        }
        else if (heading > 180) {
            heading = 180;
        }
        MapView2.heading = heading;
        return MapView2.heading;
    }
    
    /**
     * Fills rasterSchemes for the maneuver renderer, day at index 0 and night at index 1, keeping
     * ones already set.
     */
    public void initNightSchemes() {
        if (this.rasterSchemes[0] == null) {
            final LayoutMetrics rasterSchemes0 = new LayoutMetrics();
            rasterSchemes0.focusColor = 0;
            rasterSchemes0.backColor = 16185336;
            rasterSchemes0.textColor = 16381423;
            rasterSchemes0.cursorY = 12504559;
            rasterSchemes0.cursorX = 5792125;
            rasterSchemes0.padding = LayoutMetrics.smallTextHeight;
            rasterSchemes0.visibleRows = 12504559;
            rasterSchemes0.scrollLimit = 5799381;
            rasterSchemes0.marginLeft = 16768256;
            rasterSchemes0.marginTop = 16742144;
            rasterSchemes0.contentWidth = LayoutMetrics.smallTextHeight;
            rasterSchemes0.itemCount = LayoutMetrics.smallTextHeight;
            rasterSchemes0.scrollOffset = 8947848;
            rasterSchemes0.selectedIndex = 16724273;
            rasterSchemes0.marginRight = LayoutMetrics.smallTextHeight;
            rasterSchemes0.borderColor = 61695;
            rasterSchemes0.shadowColor = 0;
            this.rasterSchemes[0] = rasterSchemes0;
        }
        if (this.rasterSchemes[1] == null) {
            final LayoutMetrics rasterSchemes2 = new LayoutMetrics();
            rasterSchemes2.focusColor = 0;
            rasterSchemes2.backColor = 16185336;
            rasterSchemes2.textColor = 12897;
            rasterSchemes2.cursorY = 12504559;
            rasterSchemes2.cursorX = 16030227;
            rasterSchemes2.visibleRows = 20120;
            rasterSchemes2.scrollLimit = 2848699;
            rasterSchemes2.marginLeft = 16768256;
            rasterSchemes2.marginTop = 16746496;
            rasterSchemes2.contentWidth = LayoutMetrics.smallTextHeight;
            rasterSchemes2.itemCount = LayoutMetrics.smallTextHeight;
            rasterSchemes2.scrollOffset = 10066329;
            rasterSchemes2.selectedIndex = 10553761;
            rasterSchemes2.marginRight = LayoutMetrics.smallTextHeight;
            rasterSchemes2.borderColor = 4517444;
            rasterSchemes2.shadowColor = 0;
            this.rasterSchemes[1] = rasterSchemes2;
        }
    }
    
    @Override
    public void setupVectorRaster(final int n, final int n2, final String mapTitle) {
        if (n <= 0 || n2 <= 0) {
            return;
        }
        this.mapTitle = mapTitle;
        // Unlike setupRaster, the old renderer is released before it is replaced.
        if (this.renderer != null) {
            this.renderer.release();
            this.renderer = null;
        }
        if (this.rasterBuffer != null && (n != this.rasterBuffer.width || n2 != this.rasterBuffer.height)) {
            this.rasterBuffer = null;
        }
        if (this.rasterBuffer == null) {
            (this.rasterBuffer = new PixelBuffer()).allocate(n, n2);
            Log.debug((Object)("Init mapRaster w=" + n + " h=" + n2));
        }
        (this.renderer = new ManeuverRenderer(n, n2)).mapData = this;
        this.renderer.world = this.mapContext;
        this.renderer.screen = this.rasterBuffer;
        // rasterSchemes must be filled by initNightSchemes before this call.
        this.renderer.config = this.rasterSchemes[0];
        this.renderer.init();
    }
    
    @Override
    public void refresh() {
        if (this.renderer != null && this.renderer.enabled) {
            final ManeuverRenderer maneuverRenderer = (ManeuverRenderer)this.renderer;
            maneuverRenderer.config = (this.dayMode ? this.rasterSchemes[0] : this.rasterSchemes[1]);
            maneuverRenderer.begin(this.cursor);
        }
    }
    
    @Override
    public void updateVector(final LcResult lcResult) {
        if (this.renderer != null && this.renderer.enabled) {
            if (this.schemeChanged && this.renderer.state == 2) {
                this.refresh();
            }
            this.schemeChanged = false;
            final ManeuverRenderer maneuverRenderer = (ManeuverRenderer)this.renderer;
            maneuverRenderer.moveTo(lcResult.xPosition, lcResult.yPosition, lcResult.heading);
        }
    }
}
