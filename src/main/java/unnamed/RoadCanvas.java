/*
 * Draws a route-guidance screen on a ListScreen: a header with an optional icon and a one-line
 * label, a bordered panel or a direction arrow with text, a distance line, and a map viewport
 * drawn by the controller's renderer. paintLayers receives a bit mask and re-lays only the
 * WrappedText blocks whose bits are set; its mode then decides whether arrowPoints are recomputed
 * (modes 1 and 2) or hint text is laid out (mode 3). The paint methods draw these cached blocks
 * and points without recomputing them. applyTheme, run on each onShow, sets the palette.
 * layoutTraffic sets labelX and labelMaxX, and until it runs labelMaxX stays 0, so label widths
 * come out non-positive. Digit keys, menu ids and item releases are routed to the controller's
 * TrafficNavigator.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RoadCanvas extends ListScreen {
    /**
     * The constructor's screen argument cast to RouteController; any other screen type throws
     * ClassCastException there.
     */
    public RouteController controller;
    public RoadState roadState;
    public ViewState roadInfo;
    public int lineHeight;
    public int viewHeight;
    public ScreenItem viewport;
    public DistanceBar panel;
    public Image roadImage;
    public TextStyle font;
    public TextStyle smallFont;
    public int labelX = 0;
    public int labelMaxX = 0;
    public int labelWidth = 0;
    public int barY;
    public int iconSpace;
    public int panelWidth;
    public int panelX;
    /**
     * Both icons are loaded at construction, and soundOnIcon's size also bounds the repaint issued
     * for key 0.
     */
    public Image soundOnIcon = ImageCache.getImage("/i/general/sound_on.png", true);
    public Image soundOffIcon = ImageCache.getImage("/i/general/sound_off.png", true);
    public int menuX;
    public int menuY;
    // -1 until the first update, which then lays out every layer, as after onHide.
    public byte mode = -1;
    public int padding;
    public int borderColor;
    public int panelColor;
    public int textColor;
    public int headerColor;
    public int markerColor;
    /**
     * Four x,y vertices of the arrow in screen pixels, rewritten by computeArrows and shifted
     * temporarily by fillArrows.
     */
    public int[][] arrowPoints;
    public int roadColor;
    public int shadowColor;
    public int arrowColorLight;
    public int arrowColorDark;
    public char[] titleChars;
    public char[] subtitleChars;
    public WrappedText titleBlock;
    public WrappedText infoBlock;
    public WrappedText labelBlock;
    public WrappedText distanceBlock;
    public Image trafficIcon;
    public Image trafficImage;
    /**
     * Reused as the output object for findEventAhead, so each check does not allocate.
     */
    public TrafficEvent pointBuffer;
    /**
     * While true, the label loses trafficWidthOffset pixels of width in layoutLabel.
     */
    public boolean nightMode = false;
    public int trafficX;
    public int trafficY;
    /**
     * Width the label gives up while nightMode holds; layoutTraffic sets it, and it is 0 when the
     * traffic image is missing.
     */
    public int trafficWidthOffset;

    public RoadCanvas(int i, boolean flag, Screen screen) {
        super(i, flag, null);
        controller = (RouteController) screen;
        roadState = screen.context.session;
        roadInfo = roadState.viewState;
        arrowPoints = new int[4][2];
        font = UiSettings.defaultFont;
        smallFont = UiSettings.fontMediumBold;
        // Two text rows, each padded by 4 px: a font lineHeight of 14 gives 36.
        lineHeight = (font.lineHeight + 4) * 2;
        pointBuffer = new TrafficEvent();
    }

    public void init() {
        // viewport must be assigned before init runs; the title wraps to the viewport width less 2
        // px, for example 120 - 2 = 118.
        int i = viewport.right - viewport.left - 2;
        titleBlock = TextUtils.wrapResource(439, font, 2, i);
        infoBlock = new WrappedText();
        labelBlock = new WrappedText();
        distanceBlock = new WrappedText();
        trafficIcon = null;
        // Integer 8 % of the screen width: 240 gives 19, and 176 gives 14.
        padding = screenWidth * 8 / 100;
    }

    public void onShow() {
        super.onShow();
        // The dayTheme setting selects the branch, so the palette is reapplied each time the
        // screen is shown.
        applyTheme(AppSettings.dayTheme);
    }

    public void applyTheme(boolean flag) {
        if (flag) {
            backgroundColor = 15848681;
            selectionColor = 10063043;
            textColor = 4066658;
            roadColor = 16768256;
            shadowColor = 0;
            arrowColorLight = 7309504;
            arrowColorDark = 3821955;
            panelColor = 15848681;
            textColor = 4066658;
            borderColor = 10063043;
            headerColor = 16246771;
            markerColor = 13307939;
            roadImage = ImageCache.getImage("/i/follow_road.png");
        } else {
            backgroundColor = 0;
            selectionColor = 10987431;
            textColor = 16777215;
            roadColor = 16768256;
            shadowColor = 4564953;
            arrowColorLight = 9097717;
            arrowColorDark = 4564953;
            panelColor = 337998;
            textColor = 16777215;
            borderColor = 10987431;
            headerColor = 0;
            markerColor = 16777215;
            roadImage = ImageCache.getImage("/i/follow_road_night.png");
        }
    }

    public void update() {
    }

    /**
     * Night mode only flips when the state actually changes, and the label is then relaid. That
     * way the label width tracks whether the traffic offset applies. Only statuses 1 and 4 may
     * turn it on, and only if findEventAhead accepts the current distance.
     */
    public void updateNightMode() {
        if (controller.routeCallback.hasRouteData()) {
            // Only statuses 1 and 4 reach findEventAhead, which gets the fix's distance to
            // destination and fills pointBuffer.
            LcResult result = roadState.lastFix;
            if (result.status != 1 && result.status != 4) {
                if (nightMode) {
                    nightMode = false;
                    layoutLabel(0, true);
                }
            } else if (controller.routeCallback.findEventAhead(pointBuffer, result.distanceToDestination)) {
                if (!nightMode) {
                    nightMode = true;
                    layoutLabel(0, true);
                }
            } else if (nightMode) {
                nightMode = false;
                layoutLabel(0, true);
            }
        } else if (nightMode) {
            nightMode = false;
            layoutLabel(0, true);
        }
    }

    public int getArrowCenterX(boolean flag) {
        // Horizontal centre of the panel: panelWidth 120 and panelX 120 give 180.
        return panelWidth / 2 + panelX;
    }

    public int getArrowCenterY(boolean flag) {
        // Midway between the header line at lineHeight and viewHeight: 36 and 200 give 118.
        return (lineHeight + viewHeight) / 2;
    }

    public void paintLayers(int i) {
        // The helpers run in this order because updateLabel reads the trafficIcon set by
        // updateIcon; each helper acts only when its own bit of i is set.
        updateTexts(i);
        updateIcon(i);
        updateLabel(i);
        updateDistance(i);
        switch (mode) {
            case 1:
            case 2:
                // Shift binds more loosely than +, so this is panelWidth - 2 * (padding + 6): 120
                // - 50 = 70 for padding 19.
                int infoWidth = panelWidth - (padding + 6 << 1);
                infoBlock.setText(roadInfo.getTitle());
                TextUtils.layoutLines(infoBlock, font, 5, infoWidth);
                boolean flag = mode == 2;
                int l = getArrowCenterX(flag);
                int i2 = getArrowCenterY(flag);
                // The view's width value is used as the arrow angle, and the arrow is centred on
                // the panel point computed above.
                computeArrows(roadInfo.getWidth(), l, i2);
                break;
            case 3:
                // Mode 3 re-lays the hint only when bit 0x400 is set, unlike modes 1 and 2, which
                // lay out on every call.
                if ((i & 0x400) != 0) {
                    int j = panelWidth - (padding + 6 << 1);
                    infoBlock.setText(roadInfo.getHint());
                    TextUtils.layoutLines(infoBlock, font, 5, j);
                }
                break;
            default:
                break;
        }
    }

    private void updateTexts(int i) {
        // Bit 0x20 reformats the priority value into a number and a unit suffix, with separate
        // formatters for metric and non-metric settings.
        if ((i & 0x20) != 0) {
            int j = roadInfo.getPriority();
            if (AppSettings.isMetric()) {
                titleChars = TextUtils.formatDecimal(j, (byte) 0, ' ',
                        false);
                subtitleChars = TextUtils.applyBidi(TextUtils.
                        getUnitSuffix(j, (byte) 1));
            } else {
                titleChars = TextUtils.formatDistance(j, (byte) 0, ' ',
                        false);
                subtitleChars = TextUtils.applyBidi(TextUtils.
                        getScaledUnit(j, (byte) 1));
            }
        }
    }

    private void updateIcon(int i) {
        // Bit 0x1000 fetches the icon; its width then narrows the label in layoutLabel.
        if ((i & 0x1000) != 0) {
            trafficIcon = roadInfo.getImage();
        }
    }

    private void updateLabel(int i) {
        layoutLabel(i, false);
    }

    private void layoutLabel(int i, boolean flag) {
        // flag forces a layout whatever the mask is, which is how updateNightMode relays the
        // label.
        if (flag || (i & 2) != 0) {
            labelWidth = labelMaxX;
            // Width is labelMaxX, less the traffic offset in night mode, less the icon plus a 6 px
            // gap: 200 - 28 - (20 + 6) = 146.
            if (nightMode) {
                labelWidth -= trafficWidthOffset;
            }
            if (trafficIcon != null) {
                labelWidth -= trafficIcon.getWidth() + 6;
            }
            if (labelWidth <= 0) {
            }
            labelBlock.setText(roadInfo.getTitle());
            TextUtils.layoutLines(labelBlock, font, 1,
                    labelWidth);
        }
    }

    private void updateDistance(int i) {
        // Bit 4 lays out the distance text as one smallFont line within iconSpace pixels.
        if ((i & 0x4) != 0) {
            distanceBlock.setText(roadInfo.getText());
            TextUtils.layoutLines(distanceBlock, smallFont, 1,
                    iconSpace);
        }
    }

    private void computeArrows(int i, int j, int k) {
        // The tip and both barbs have length viewport.height / 3, and the tail has a quarter of
        // that: a height of 90 gives 30 and 7.
        int l = viewport.height / 3;
        int tailLength = l / 4;
        int j1 = l;
        int k1 = FixedMath.sine(i * 1000000) / 1000;
        int l1 = FixedMath.cosine(i * 1000000) / 1000;
        int marginX = 0;
        // Point 0 is the tip, placed along the angle from the centre; y is subtracted because
        // screen y grows downward.
        arrowPoints[0][0] = j + l * l1 / 100000;
        arrowPoints[0][1] = k - l * k1 / 100000;
        // Points 1 and 3 are barbs taken at angles 225 - i and -45 - i, on either side of the tip.
        int barb1X = FixedMath.sine((225 - i) * 1000000) / 1000 * j1 / 100000;
        arrowPoints[1][0] = j + barb1X;
        int barb1Y = FixedMath.cosine((225 - i) * 1000000) / 1000 * j1 / 100000;
        arrowPoints[1][1] = k - barb1Y;
        // Point 2 is the tail, placed opposite the tip, so the 0-2 diagonal splits the shape into
        // the two triangles that fillArrows fills.
        arrowPoints[2][0] = j - tailLength * l1 / 100000;
        arrowPoints[2][1] = k + tailLength * k1 / 100000;
        int barb2X = FixedMath.sine((-45 - i) * 1000000) / 1000 * j1 / 100000;
        arrowPoints[3][0] = j + barb2X;
        int barb2Y = FixedMath.cosine((-45 - i) * 1000000) / 1000 * j1 / 100000;
        arrowPoints[3][1] = k - barb2Y;
    }

    public void paintTraffic(Graphics graphics) {
        // drawIcon returns the x just past the icon, or -1 when there is no icon.
        int i = drawIcon(graphics);
        if (labelBlock.hasLines()) {
            graphics.setColor(textColor);
            int j = 17;
            int k = 2;
            int l;
            // Without an icon the label is centred in the label area; with one it is centred in
            // labelWidth starting after the icon, using anchor 17 (HCENTER | TOP) from y = 2.
            if (i <= 0) {
                l = labelX + labelWidth / 2;
            } else {
                l = i + labelWidth / 2;
            }
            int lineStep = font.lineHeight;
            for (; labelBlock.drawLine(graphics, font, l, k, j) >= 0;
                 k += lineStep) {
            }
        }
    }

    private int drawIcon(Graphics graphics) {
        int i = -1;
        if (trafficIcon != null) {
            // Anchor 6 is LEFT | VCENTER, centring the icon on half of viewport.top; the returned
            // x adds the same 6 px gap that layoutLabel subtracts.
            int j = viewport.top / 2;
            int k = labelX;
            i = k + trafficIcon.getWidth() + 6;
            graphics.drawImage(trafficIcon, k, j, 6);
        }
        return i;
    }

    public void paintDistance(Graphics graphics) {
        graphics.setColor(textColor);
        // x is taken from barY and iconSpace; y centres one smallFont line between viewport.bottom
        // and viewHeight, so 150, 200 and lineHeight 14 give 150 + 25 - 7 = 168.
        int i = barY + iconSpace / 2 + 2;
        int j = viewport.bottom + (viewHeight -
                viewport.bottom) / 2 -
                smallFont.lineHeight / 2;
        if (distanceBlock.hasLines()) {
            distanceBlock.drawLine(graphics, smallFont, i,
                    j, 17);
        }
    }

    public void paintTitleBar(Graphics graphics) {
        // The current clip is saved because clipRect only narrows it, and it is restored at the
        // end.
        int i = graphics.getClipX();
        int j = graphics.getClipY();
        int k = graphics.getClipWidth();
        int l = graphics.getClipHeight();
        graphics.clipRect(viewport.left, viewport.top, viewport.width,
                viewport.height);
        graphics.setColor(backgroundColor);
        graphics.fillRect(viewport.left, viewport.top, viewport.width,
                viewport.height);
        // Centres the road image, with the +1 rounding an odd remainder up: width 100 and image 41
        // give an offset of 30.
        int roadImageX = viewport.left + (viewport.width - roadImage.getWidth() + 1) / 2;
        int roadImageY = viewport.top + (viewport.height - roadImage.getHeight() + 1) / 2;
        graphics.drawImage(roadImage, roadImageX, roadImageY, 0);
        graphics.setColor(textColor);
        int k1 = font.lineHeight;
        int l1 = (viewport.right + viewport.left) / 2;
        int i2 = viewport.top + 8;
        // Title lines are centred on the viewport with anchor 17, starting 8 px below its top.
        if (titleBlock.hasLines()) {
            int marginX = 17;
            for (; titleBlock.drawLine(graphics, font, l1,
                    i2, marginX) >=
                    0; i2 += k1) {
            }
        }
        graphics.setClip(i, j, k, l);
    }

    public void paintPanel(Graphics graphics) {
        // The panel spans panelX + padding to panelX + panelWidth - padding, from y = padding down
        // to viewHeight, with a 30 px header band.
        int i = panelX + padding;
        int j = panelX + panelWidth - padding;
        int l = padding;
        int panelBottom = viewHeight;
        graphics.setColor(panelColor);
        graphics.fillRect(i, l, j - i, panelBottom - l);
        graphics.setColor(headerColor);
        graphics.fillRect(i, l, j - i, l + 30 - l);
        graphics.setColor(markerColor);
        // Four stacked rectangles 8, 6, 4 and 6 px wide are centred on the panel midpoint, with a
        // 2 px gap before the last one.
        int marginX = (i + j) / 2;
        int i2 = padding + 4;
        graphics.fillRect(marginX - 4, i2, 8, 5);
        i2 += 5;
        graphics.fillRect(marginX - 3, i2, 6, 5);
        i2 += 5;
        graphics.fillRect(marginX - 2, i2, 4, 5);
        i2 += 7;
        graphics.fillRect(marginX - 3, i2, 6, 6);
        graphics.setColor(textColor);
        // Info rows step by the medium bold line height plus 5 and start 5 px below the header
        // band.
        int rowStep = UiSettings.fontMediumBold.lineHeight + 5;
        int infoX = panelWidth / 2 + panelX;
        int infoY = padding + 30 + 5;
        if (infoBlock.hasLines()) {
            int pageStart = 17;
            for (; infoBlock.drawLine(graphics, UiSettings.
                    fontMediumBold, infoX, infoY,
                    pageStart) >= 0; infoY += rowStep) {
            }
        }
        graphics.setColor(borderColor);
        // Two nested rectangles and two header lines give a 2 px border that stops 4 px above the
        // bottom of the fill.
        int borderLeft = panelX + padding;
        int borderRight = panelX + panelWidth - padding;
        int borderTop = padding;
        int borderBottom = viewHeight - 4;
        graphics.drawRect(borderLeft, borderTop, borderRight - borderLeft, borderBottom - borderTop);
        graphics.drawRect(borderLeft + 1, borderTop + 1, borderRight - borderLeft - 2,
                borderBottom - borderTop - 2);
        int headerLine = padding + 30;
        graphics.drawLine(borderLeft, headerLine, borderRight, headerLine);
        graphics.drawLine(borderLeft, headerLine + 1, borderRight, headerLine + 1);
    }

    public void paintViewport(Graphics graphics) {
        int i = graphics.getClipX();
        int j = graphics.getClipY();
        int k = i + graphics.getClipWidth();
        int l = j + graphics.getClipHeight();
        // Returns without painting when the clip rectangle does not overlap the viewport.
        if (j > viewport.bottom || l < viewport.top ||
                i > viewport.right || k < viewport.left) {
            return;
        }
        graphics.clipRect(viewport.left, viewport.top, viewport.width,
                viewport.height);
        controller.mapRenderer.paint(graphics, viewport.left, viewport.top);
        // Restores the saved clip; k and l were stored as edges, so they are turned back into a
        // width and a height.
        graphics.setClip(i, j, k - i, l - j);
    }


    public void paintBackground(Graphics graphics, boolean flag, boolean withDivider) {
        int i;
        int k;
        // flag selects the arrow palette, otherwise the road palette; the arrow is drawn first so
        // the header band painted after it covers any part above lineHeight.
        if (flag) {
            i = arrowColorLight;
            k = arrowColorDark;
        } else {
            i = roadColor;
            k = shadowColor;
        }
        fillArrows(graphics, i, k);
        graphics.setColor(panelColor);
        graphics.fillRect(panelX, 0, panelWidth, lineHeight);
        graphics.setColor(borderColor);
        graphics.drawLine(panelX, lineHeight, panelX + panelWidth,
                lineHeight);
        // The optional divider runs down the panel's left edge to contentHeight.
        if (withDivider) {
            graphics.drawLine(panelX, 0, panelX, contentHeight);
        }
        graphics.setColor(textColor);
        int lineY = 4;
        int j1 = panelWidth / 2 + panelX;
        if (infoBlock.hasLines()) {
            int marginX = 17;
            int k1 = font.lineHeight;
            for (; infoBlock.drawLine(graphics, font, j1, lineY, marginX) >=
                    0; lineY += k1) {
            }
        }
    }

    /**
     * The two triangles share the 0-2 diagonal and together fill the quadrilateral. Outlining runs
     * three times, at the original position, one pixel left, and one pixel down; arrowPoints are
     * then shifted back.
     */
    private void fillArrows(Graphics graphics, int i, int j) {
        graphics.setColor(i);
        graphics.fillTriangle(arrowPoints[0][0], arrowPoints[0][1],
                arrowPoints[1][0], arrowPoints[1][1],
                arrowPoints[2][0], arrowPoints[2][1]);
        graphics.fillTriangle(arrowPoints[0][0], arrowPoints[0][1],
                arrowPoints[2][0], arrowPoints[2][1],
                arrowPoints[3][0], arrowPoints[3][1]);
        graphics.setColor(j);
        drawArrowEdges(graphics);
        // The shifts (-1,0), (1,1) and (0,-1) add up to zero, so arrowPoints end where they began;
        // an unbalanced change would leave the arrow displaced for the next paint.
        shiftArrows(-1, 0);
        drawArrowEdges(graphics);
        shiftArrows(1, 1);
        drawArrowEdges(graphics);
        shiftArrows(0, -1);
    }

    private void drawArrowEdges(Graphics graphics) {
        int i = arrowPoints.length;
        for (int j = 0; j < i; j++) {
            // The modulo closes the outline: edge 3 connects back to point 0.
            drawEdge(graphics, j, (j + 1) % i);
        }
    }

    private void shiftArrows(int dx, int dy) {
        int len = arrowPoints.length;
        for (int i = 0; i < len; i++) {
            arrowPoints[i][0] += dx;
            arrowPoints[i][1] += dy;
        }
    }

    private void drawEdge(Graphics graphics, int from, int to) {
        graphics.drawLine(arrowPoints[from][0], arrowPoints[from][1],
                arrowPoints[to][0], arrowPoints[to][1]);
    }

    public void layoutTraffic(int totalWidth, int margin) {
        int maxLevel = UiSettings.maxLevel;
        trafficImage = ImageCache.getImage("/i/general/traffic.png");
        if (trafficImage != null) {
            int i = trafficImage.getWidth();
            int gap = 4;
            trafficY = viewport.top / 2;
            // The icon is placed against the right margin when maxLevel is positive or half the
            // icon plus the margin or gap exceeds half of totalWidth; otherwise it is centred in
            // the right half of totalWidth.
            if (maxLevel > 0 || i / 2 + margin > totalWidth / 2 ||
                    i / 2 + gap > totalWidth / 2) {
                trafficX = screenWidth - (maxLevel + margin) - i / 2;
                trafficWidthOffset = i + gap;
            } else {
                // With screenWidth 240, totalWidth 60, margin 4 and a 20 px icon: trafficX = 210
                // and the offset is 20 + 4 + (30 - 10 - 4) = 40.
                trafficX = screenWidth - totalWidth / 2;
                trafficWidthOffset =
                        i + gap + (totalWidth / 2 - i / 2 - margin);
            }
        } else {
            // Without the image, night mode takes no width and the position is -1.
            trafficWidthOffset = 0;
            trafficX = -1;
            trafficY = -1;
        }
        // The label spans from maxVolume + margin to maxLevel + margin short of the right edge:
        // with 0, 4 and 240 this gives labelX 4 and labelMaxX 232.
        labelX = UiSettings.maxVolume + margin;
        labelMaxX = screenWidth - labelX
                - (maxLevel + margin);
        labelWidth = labelMaxX;
    }

    public void onLoad() {
        controller.prepareRoute();
    }

    public void onUnload() {
    }

    public void onHide() {
        setSelected(-1, false);
        // Clears the selection; mode -1 makes the next update lay out every layer.
        mode = -1;
        update();
    }

    public void resetState() {
        update();
        canvas.repaint();
    }

    public void onDigit(int i, int button) {
        // Only i == 0 is handled; any other value is ignored, and other keys go to the base class.
        if (i == 0) {
            switch (button) {
                case Canvas.KEY_NUM0:
                    runMenuAction(1, false);
                    // Repaints around the sound icon at menuX, menuY with a 2 px margin: a 16 px
                    // icon at (100, 50) gives 90, 40, 110, 60.
                    int x =
                            menuX - soundOnIcon.getWidth() / 2 - 2;
                    int y = menuY -
                            soundOnIcon.getHeight() / 2 - 2;
                    int width =
                            x + (soundOnIcon.getWidth() + 4);
                    int height =
                            y + (soundOnIcon.getHeight() + 4);
                    canvas.repaint(x, y, width, height);
                    break;
                case Canvas.KEY_NUM1:
                    // Keys 1, 5 and 8 map to actions 9, 4 and 3 with flag false, whereas menu
                    // choices pass true.
                    runMenuAction(9, false);
                    break;
                case Canvas.KEY_NUM5:
                    runMenuAction(4, false);
                    break;
                case Canvas.KEY_NUM8:
                    runMenuAction(3, false);
                    break;
                default:
                    super.onDigit(i, button);
                    break;
            }
        }
    }

    public void onItemReleased(ScreenItem commandEvent, int x, int y,
                               int i2) {
        switch (commandEvent.itemId) {
            default:
                break;

            // Item 0 calls onSelect, which does nothing in this class; item 1 retries the route
            // and item 2 saves the route cache.
            case 0:
                onSelect();
                break;

            case 1:
                controller.retryRoute(false);
                break;

            case 2:
                controller.saveRouteCache();
                break;
        }
    }

    public void onSelect() {
    }

    public void onItemPressed(ScreenItem commandEvent, int x, int y, int i2) {
    }

    public void onItemDragged(ScreenItem commandEvent, int x, int y,
                              int i2) {
    }

    public void onSelectionChanged(int lastX, int lastY, boolean flag) {
    }

    public void onItemDeselected(ScreenItem commandEvent, int x) {
        setSelected(-1, false);
    }

    public void onMenu(int i) {
        runMenuAction(i, true);
    }

    public final void runMenuAction(int i, boolean flag) {
        // Each known id delegates and returns at once, and unknown ids do nothing; id 9 goes to
        // App.navigator and the others go to the controller's routeCallback.
        TrafficNavigator navigator = controller.routeCallback;
        switch (i) {
            default:
                break;

            case 3:
                navigator.restoreRoute(flag);
                return;

            case 9:
                App.navigator.showStartScreen();
                return;

            case 10:
                navigator.showHome(flag);
                return;

            case 5:
                navigator.showRoute(flag);
                return;

            case 11:
                navigator.showNavigation(flag);
                return;

            case 7:
                navigator.showSettings(flag);
                return;

            case 6:
                navigator.showMap(flag);
                return;

            case 4:
                navigator.showTraffic(flag);
                return;

            case 1:
                navigator.toggleMode(flag);
                return;

            case 2:
                navigator.showRouteLayer(flag);
                return;

            case 13:
                navigator.reset();
                return;

            case 12:
                navigator.toggleTraffic(flag);
                return;

            case 8:
                navigator.toggleDayNight(flag);
                return;
        }
    }
}
