package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map view over a RouteRenderer: shows the picture the owner holds inside the bounds set with
 * setBounds. In pan mode a cross marks the view centre and the picture slides under it;
 * confirming asks the owner for the map around the cross. While a map is on its way a notice is
 * shown, and dismissing it cancels the request.
 */
public class RouteScreen extends ListScreen implements ToggleListener {

    /** Pixels the picture slides per step in pan mode. */
    public static final int PAN_STEP = 4;

    public RouteRenderer route;
    public boolean panMode;
    public WrappedText headerText;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    /** How far the picture has slid from its centre in pan mode. */
    public int panX;
    public int panY;

    public RouteScreen(int id, Screen owner, boolean fullScreen, String title) {
        super(id, fullScreen, title);
        this.route = (RouteRenderer) owner;
        this.headerText = new WrappedText();
    }

    public void setBounds(int x, int y, int width, int height) {
        this.viewX = x;
        this.viewY = y;
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /**
     * isPanned(false): the map shown was moved away from the place. isPanned(true): pan mode.
     */
    public boolean isPanned(boolean panning) {
        return panning ? panMode : route.pannedAway;
    }

    /**
     * Enters pan mode with the cross at x, y (-1 for the centre), step pixels a key press.
     */
    public void startPan(int step, int x, int y, boolean repaint) {
        panMode = true;
        // The offset is taken from the view centre: with viewWidth 120 and x 80, panX is 20, so
        // the picture is drawn 20 px left and point x lands under the cross.
        panX = x < 0 ? 0 : x - viewWidth / 2;
        panY = y < 0 ? 0 : y - viewHeight / 2;
        if (repaint) {
            updateHeader(true);
        }
    }

    /**
     * Moves the cross dx, dy steps over the picture (right, down). Returns -1 when the cross would
     * leave the picture, otherwise 1.
     */
    public int tryMove(int dx, int dy, boolean scroll, boolean repaint) {
        Image map = route.map;
        // Outside pan mode, or before a picture has arrived, the move is refused as if at the
        // edge.
        if (!panMode || map == null) {
            return -1;
        }
        // One step is PAN_STEP pixels, so dx 2 slides the cross 8 px.
        int x = panX + dx * PAN_STEP;
        int y = panY + dy * PAN_STEP;
        // The cross may go at most half the picture's size from its centre, so a 240 px wide map
        // allows panX from -120 to 120.
        if (x < -map.getWidth() / 2 || x > map.getWidth() / 2 || y < -map.getHeight() / 2 || y > map.getHeight() / 2) {
            return -1;
        }
        panX = x;
        panY = y;
        if (repaint) {
            canvas.repaint();
        }
        return 1;
    }

    /**
     * The cross reached the edge of the picture: the map around it is asked for, so panning can
     * go on from there.
     */
    public void onPanEdge(boolean report) {
        // With the cross still at the centre, the map shown is already the one around it, so
        // nothing is asked for.
        if (panMode && (panX != 0 || panY != 0)) {
            confirmPan(report);
        }
    }

    /**
     * Leaves pan mode and asks for the map centred on the cross.
     */
    public void confirmPan(boolean repaint) {
        panMode = false;
        // A new map is asked for only when the cross has moved.
        if (panX != 0 || panY != 0) {
            route.move(panX, panY);
        }
        // The offsets return to zero at once, so until the new map arrives the old one is drawn
        // centred again.
        panX = 0;
        panY = 0;
        if (repaint) {
            updateHeader(true);
        }
    }

    /**
     * Leaves the map for the screen it was opened from (place details, the planner, the guidance):
     * the map and depth screens more come off the stack and, with show, the one under them is
     * shown again, as Screen.onBack does.
     */
    public void leaveMap(int depth, boolean show) {
        if (show) {
            // The extra 1 counts this map screen on top of the depth screens under it.
            App.navigator.dropScreensAndShow(depth + 1);
        } else {
            App.navigator.dropScreens(depth + 1);
        }
    }

    /**
     * Leaves pan mode, or goes back to the map centred on the place.
     */
    public void resetPan(boolean repaint) {
        // Leaving pan mode comes first; only outside pan mode does it return to the place.
        if (panMode) {
            panMode = false;
            panX = 0;
            panY = 0;
        } else if (route.pannedAway) {
            route.recentre();
        }
        if (repaint) {
            updateHeader(true);
        }
    }

    /**
     * The pan mode menu: 2 runs the select action, 3 goes back to the place, 4 and 5 refresh and
     * list the traffic of the route being guided, 8 and 9 zoom in and out, 10 asks for the map
     * again and 11 cancels the request on its way. The menu is closed first.
     */
    public void onMenu(int id) {
        // Drops the menu so the chosen action runs with this screen on top again.
        App.navigator.dropScreensAndShow(1);
        // With no info handler the traffic entries 4 and 5 do nothing.
        TrafficNavigator navigator = AppController.infoHandler != null ? AppController.infoHandler.routeCallback : null;
        switch (id) {
            case 2:
                onFire(1);
                break;
            case 3:
                resetPan(true);
                break;
            case 4:
                if (navigator != null) {
                    navigator.restoreRoute(false);
                }
                break;
            case 5:
                if (navigator != null) {
                    navigator.showTraffic(false);
                }
                break;
            case 8:
                route.zoom(-1);
                break;
            case 9:
                route.zoom(1);
                break;
            case 10:
                route.recentre();
                break;
            case 11:
                // Cancelling goes through onToggle, so the owner is told and the loading notice is
                // closed as well.
                onToggle(true);
                break;
            default:
                break;
        }
    }

    public boolean isMapPending() {
        return route.mapPending;
    }

    /**
     * Lays out the header text again from the owner; subclasses with a header override it.
     */
    public void refreshHeader(boolean full) {
        updateHeader(full);
    }

    public void updateHeader(boolean full) {
        if (shown) {
            canvas.repaint();
        }
    }

    /**
     * The owner changed: the loading notice follows its request, and the header its place.
     */
    public void update() {
        // The notice is raised once when a request starts and closed once when it ends, even
        // though update runs many times in between.
        if (route.mapPending && !active) {
            showMessage(this, StringPool.getChars(95), null);
        } else if (!route.mapPending && active) {
            clearOverlay();
        }
        refreshHeader(true);
    }

    public void onToggle(boolean state) {
        route.onToggle(state);
        if (active) {
            clearOverlay();
        }
    }

    public void paintContents(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        Image map = route.map;
        // The caller's clip is saved here and restored at the end, so painting done after this
        // screen is not confined to the map view.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(viewX, viewY, viewWidth, viewHeight);
        int cx = viewX + viewWidth / 2;
        int cy = viewY + viewHeight / 2;
        if (map != null) {
            // The picture centre is drawn panX, panY away from the cross, so the point panX, panY
            // from its centre sits under the cross.
            g.drawImage(map, cx - panX, cy - panY, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (panMode) {
            g.setColor(textColor);
            // A cross with 6 px arms marks the view centre.
            g.drawLine(cx - 6, cy, cx + 6, cy);
            g.drawLine(cx, cy - 6, cx, cy + 6);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public void onItemPressed(ScreenItem item, int index, int x, int y) {
    }

    public void onItemReleased(ScreenItem item, int index, int x, int y) {
    }

    public void onItemDragged(ScreenItem item, int index, int x, int y) {
    }

    public void onItemDeselected(ScreenItem item, int index) {
    }

    public void onSelectionChanged(int oldIndex, int newIndex, boolean isDrag) {
    }
}
