/*
 * Lays out and paints the driving view, and turns key events into menu, back and overlay actions.
 * dismiss computes the viewport, side panel, overlay and menu positions from screen and font
 * sizes. update holds a lock on roadInfo while it repaints layers and refreshes the overlay.
 * paintContents draws the layout chosen by mode, then the status icon, header and overlay on top.
 * The up key starts the overlay animation and schedules refreshTimer for 10 seconds, while the
 * down key and accepts stop it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main driving view. A side panel to the right of the viewport's centerX holds the maneuver icon,
 * the title and the DistanceBar, and a GpsSignalPanel overlay can take over the whole frame.
 */
public class NavigationScreen extends RoadCanvas implements Acceptor {

    private Menu menu;
    private GpsSignalPanel overlay;
    /**
     * This is the scheduler handle for the overlay timeout. It is cancelled before each
     * reschedule, so only one timeout is pending.
     */
    private ListNode refreshTimer;
    /**
     * This is the y just below the maneuver image slot. The title text starts two pixels under it.
     */
    private int headerBottom;

    public NavigationScreen(int screenId, Screen parent) {
        super(screenId, true, parent);
        wrapAround = false;
        menu = new Menu(402, this);
    }

    public void dismiss() {

        super.dismiss();
        addMenuItems();

        // This icon is used only for its height, which sizes the maneuver image slot.
        Image probeIcon = ImageCache.getImage("/i/maneuver/D15.png");

        this.viewHeight = screenHeight - 9 - 1;

        TextStyle labelFont = UiSettings.defaultFont;
        TextStyle boldFont = UiSettings.fontMediumBold;

        int viewportTop = font.lineHeight + 4;
        // The viewport width leaves room at the right edge for the text 88.8 plus 3 pixels.
        int width = screenWidth - labelFont.stringWidth("88.8") - 3;
        // The bottom strip is as tall as the larger of the small font's line height and the sound
        // icon's height, plus 4 pixels.
        int viewportBottom = viewHeight - (smallFont.lineHeight > soundOnIcon.getHeight() ? smallFont.lineHeight : soundOnIcon.getHeight()) - 4;

        viewport = new ScreenItem(0, viewportTop, width, viewportBottom, 2);
        viewport.setFlag(1, true);
        headerBottom = viewport.top + probeIcon.getHeight();

        // The bar starts below the maneuver image, one title line and one bold line. For example,
        // headerBottom 60 with line heights 14 and 16 gives 60 + 14 + 16 + 1 = 91.
        int topY = headerBottom + font.lineHeight + boldFont.lineHeight + 1;
        int panelHeight = viewport.bottom - topY;
        // The panel spans from the viewport's centerX to the right edge of the screen.
        int panelWidth = screenWidth - viewport.centerX;

        this.panel = new DistanceBar(viewport.centerX, topY, panelWidth, panelHeight, this.roadInfo);

        // overlay stuff
        this.refreshTimer = new ListNode(0);
        this.overlay = new GpsSignalPanel(this.roadState, this.canvas, true, this.screenWidth);
        this.iconSpace = screenWidth - 4 - panelWidth;
        this.barY = 0;

        super.layoutTraffic(panelWidth, 2);

        // layoutTraffic receives the panel width first, and only then are panelWidth and panelX
        // widened to the full screen.
        this.panelWidth = this.screenWidth;
        this.panelX = 0;
        // The sound icon is centred horizontally on the side panel and vertically in the strip
        // below the viewport.
        this.menuX = (this.viewport.centerX + (panelWidth / 2));
        this.menuY = this.viewport.bottom + (this.viewHeight - this.viewport.bottom) / 2;

        // The route map is drawn into the viewport, so its raster takes the viewport's size.
        controller.iconX = viewport.width;
        controller.routeType = viewport.height;

        applyTheme(AppSettings.dayTheme);
        super.init();
    }

    private void addMenuItems() {

        menu.reset();

        if (AppSettings.pauseInBackground) {
            menu.addItem(1, 390);
        }

        menu.addItem(2, 377);
        menu.addItem(3, 462);
        menu.addItem(4, 463);
        menu.addItem(5, 379);
        menu.addItem(6, 378);
        menu.addItem(7, 400);
        menu.addItem(8, 381);
        menu.addItem(9, 492);
        menu.addItem(10, 384);
        menu.addItem(11, 383);
        menu.addItem(12, 386);
    }

    public void update() {

        // The lock on roadInfo is held while its type and change flags are read and the layers are
        // painted from them.
        synchronized (roadInfo) {

            // update state
            byte state = roadInfo.getType();
            int mask;

            // A mode change forces every layer to repaint with mask 0xffff. Otherwise only the
            // flagged changes repaint.
            if (this.mode != state) {
                mask = 0xffff;
                this.mode = state;
            } else {
                mask = this.roadInfo.getChangeFlags();
            }

            // update components
            super.paintLayers(mask);
            updateNightMode();

            if (this.overlay != null) {
                this.overlay.refresh(mask);
            }
        }
    }

    public void paintContents(Graphics g) {

        // While the overlay animates, it covers the whole frame and nothing else is drawn.
        if (this.overlay != null && this.overlay.isAnimating()) {
            this.overlay.paint(g);
            return;
        }

        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Modes 0 and 4 share the traffic and distance parts but draw the viewport or the title
        // bar first. Modes 1 and 2 differ only in the first flag passed to paintBackground. An
        // unknown mode draws only the background fill.
        switch (mode) {
            case 0: {

                paintViewport(g);
                paintTraffic(g);
                paintDistance(g);
                break;
            }
            case 1: {
                paintBackground(g, false, false);
                break;
            }
            case 2: {
                paintBackground(g, true, false);
                break;
            }
            case 3: {
                paintPanel(g);
                break;
            }
            case 4: {
                paintTitleBar(g);
                paintTraffic(g);
                paintDistance(g);
                break;
            }
        }

        // status
        int top = 5;
        Image status = null;

        // When both flags are set, only the enabled check applies, so location_unavailable.png is
        // drawn.
        if (this.roadInfo.enabled) {
            status = ImageCache.getImage("/i/general/location_unavailable.png", true);
        } else if (this.roadInfo.visible) {
            status = ImageCache.getImage("/i/general/data_unavailable.png", true);
        }

        if (status != null) {
            g.drawImage(status, 5, this.viewport.top + top, Graphics.LEFT | Graphics.TOP);
        }

        // The header, sound icon and divider lines are drawn only in modes 0 and 4.
        if (mode == 4 || mode == 0) {

            drawHeader(g);

            Image menu = this.soundOnIcon;

            if (AppSettings.volumeLevel == 0) {
                menu = this.soundOffIcon;
            }

            if (menu != null) {
                g.drawImage(menu, this.menuX, this.menuY, Graphics.HCENTER | Graphics.VCENTER);
            }

            if (nightMode && trafficImage != null) {
                g.drawImage(trafficImage, trafficX, trafficY, Graphics.HCENTER | Graphics.VCENTER);
            }

            g.setColor(borderColor);
            g.drawLine(0, this.viewport.top - 1, screenWidth, this.viewport.top - 1);
            g.drawLine(0, this.viewport.bottom, screenWidth, this.viewport.bottom);

            g.drawLine(this.viewport.centerX, this.viewport.top, this.viewport.centerX, this.viewport.bottom);

        }

        // The overlay is drawn last so it sits over everything else.
        if (this.overlay != null) {
            this.overlay.paint(g);
        }
    }

    public void applyTheme(boolean day) {

        // Panel and overlay are still null before dismiss has run, hence the checks.
        if (panel != null) {
            panel.setColorScheme(day);
        }

        if (this.overlay != null) {
            overlay.setLightTheme(day);
        }

        super.applyTheme(day);
    }

    private void drawHeader(Graphics g) {

        Image img = null;

        // header image
        int imageId = roadInfo.getAngle();

        if (imageId != -1) {
            img = AppController.loadImage(imageId, null, AppSettings.dayTheme);
        }

        if (img != null) {
            // (centerX + screenWidth + 1) / 2 is the middle of the side panel. For centerX 120 and
            // width 240 it gives 180.
            g.drawImage(img, (viewport.centerX + screenWidth + 1) / 2, viewport.top, Graphics.TOP | Graphics.HCENTER);
        }

        // draw title
        g.setColor(textColor);

        int x = (viewport.centerX + screenWidth + 1) / 2;
        int y = headerBottom + 2;

        font.drawChars(titleChars, g, 0, titleChars.length, x, y, Graphics.TOP | Graphics.HCENTER);

        // draw sub-title
        y += font.lineHeight - 2;
        font.drawChars(subtitleChars, g, 0, subtitleChars.length, x, y, Graphics.TOP | Graphics.HCENTER);

        // draw panel
        if (panel != null) {
            panel.paint(g);
        }
    }

    public ScreenNode[] getChildren() {

        // Returns null when titles are hidden. Otherwise it returns at most 7 nodes, and the
        // traffic item is included only when showHints and debugMode are both on.
        if (UiSettings.showTitle == false) {
            return null;
        }

        ScreenNode[] commands = new ScreenNode[7];

        int index = 0;
        commands[index++] = this;
        commands[index++] = menu;

        if (AppSettings.showHints && AppSettings.debugMode) {
            commands[index++] = controller.routeCallback.getTrafficItem();
        }

        commands[index++] = controller.routeCallback.getRouteLayer();
        commands[index++] = controller.routeCallback.getMapItem();
        commands[index++] = controller.routeCallback.getRouteItem();
        commands[index++] = App.navigator.getScreen(101);

        // The array is shrunk when the traffic item was skipped, so no null slot is returned.
        if (index < commands.length) {
            ScreenNode trimmed[] = new ScreenNode[index];
            System.arraycopy(commands, 0, trimmed, 0, index);
            commands = trimmed;
        }

        return commands;
    }

    public void onFire(int descriptorId) {
        if (descriptorId == 1) {
            controller.saveRouteCache();
        }
    }

    public void onRightSoftKey(int descriptorId) {
        if (descriptorId == 1) {
            App.navigator.pushScreen(menu);
        }
    }

    public void onLeftSoftKey(int descriptorId) {
        if (descriptorId == 1) {
            onCommand(App.backCommand);
        }
    }

    public void onUp(int descriptorId) {
        if (descriptorId == 1) {
            overlay.startAnimation();
            EventScheduler.cancel(refreshTimer);
            EventScheduler.schedule(refreshTimer, this, 10000);
        }
    }

    public void onDown(int descriptorId) {
        if (descriptorId == 1) {
            EventScheduler.cancel(refreshTimer);
            overlay.stopAnimation();
        }
    }

    /**
     * Any status stops the overlay animation and is refused.
     */
    public boolean accepts(int status) {
        overlay.stopAnimation();
        return false;
    }
}
