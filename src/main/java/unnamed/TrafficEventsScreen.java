/*
 * Shows the traffic events reported by the parent TrafficNavigator as a scrolled list of rows,
 * each with an icon and a wrapped description. A subtitle gives the time of the navigator's last
 * update. rebuildItems fills the parallel items and icons arrays, and it runs on load and on
 * update whenever the navigator's needsRedraw is set. onShow must run before it, because onShow
 * creates the calendar and date that rebuildItems reuses. paintContents draws each row as a
 * separator line plus a filled band, or draws the wrapped title when no event is listed.
 */
package unnamed;

import java.util.Vector;


public class TrafficEventsScreen extends ScrollableMenu {
    /**
     * One row per listed event, parallel to icons; both are null when no event is listed.
     */
    public WrappedText[] items;
    public javax.microedition.lcdui.Image[] icons;
    /**
     * Painted, wrapped, when no event is listed.
     */
    public String title;
    public Screen parent;
    public TextStyle style = UiSettings.fontMediumBold;
    /**
     * Created in onShow and reused by each rebuild.
     */
    public java.util.Date now;
    public java.util.Calendar calendar;

    public TrafficEventsScreen(int id, Screen container) {
        super(id, StringPool.getString(138));
        parent = container;
        // All four built-in commands are kept off this screen.
        commandMask = 15;
        setTitle();
    }

    public void onShow() {
        super.onShow();
        calendar = java.util.Calendar.getInstance();
        now = new java.util.Date();
        relayout();
        selectIndex(-1);
    }

    public void onLoad() {
        super.onLoad();
        rebuildItems();
    }

    public void update() {
        // The flag is only read here, not cleared.
        if (((TrafficNavigator) parent).needsRedraw) {
            rebuildItems();
            canvas.repaint();
        }
    }

    public void rebuildItems() {
        TrafficNavigator navigator = (TrafficNavigator) parent;
        // The time of the last update is converted to local time before the hint is formatted.
        now.setTime(navigator.applyDst(navigator.lastUpdateTime));
        calendar.setTime(now);
        setSubtitle(StringPool.substituteString(256, "<update-time>", new String(TextUtils.formatClock(calendar.get(java.util.Calendar.HOUR_OF_DAY), calendar.get(java.util.Calendar.MINUTE), calendar.get(java.util.Calendar.AM_PM)))), 0);

        Vector lines = new Vector(3);
        Vector flags = new Vector(3);
        TrafficEvent event = new TrafficEvent();
        int index = 0;
        // Events are read by index until getEvent fails. Only events that end ahead of the
        // position (remainingDistance, the distance left to the destination) are listed.
        while (navigator.getEvent(event, index)) {
            if (event.endOffset <= navigator.remainingDistance) {
                String text = event.description;
                javax.microedition.lcdui.Image flag = ImageCache.getImage(event.iconPath, true);
                WrappedText wrapped = new WrappedText();
                wrapped.setText(text);
                // The text width leaves 3 pixels at the right, 6 of padding, the flag's width and
                // 1 more pixel. With an inner width of 176 and a 16-pixel flag, that gives 173 -
                // 23 = 150.
                int width = getInnerWidth() - 3;
                int available = width - (6 + flag.getWidth() + 1);
                TextUtils.layoutLines(wrapped, style, 20, available);
                lines.addElement(wrapped);
                flags.addElement(flag);
            }
            index++;
        }

        // Empty vectors leave both arrays null, which paintContents treats as no events.
        if (lines.size() == 0) {
            items = null;
            icons = null;
        } else {
            items = new WrappedText[lines.size()];
            icons = new javax.microedition.lcdui.Image[flags.size()];
            lines.copyInto(items);
            flags.copyInto(icons);
        }
    }

    public void paintContents(javax.microedition.lcdui.Graphics g) {
        // Adds one extra pixel between lines.
        int lineHeight = style.lineHeight + 1;
        int y = 0;
        if (super.beginPaint(g, style)) {
            g.setColor(textColor);
            int width = getInnerWidth();
            int right = width - 3;
            if (items == null || items.length == 0) {
                WrappedText wrapped = new WrappedText();
                wrapped.setText(title);
                TextUtils.layoutLines(wrapped, style, 20, width - 6);
                y = super.paintWrappedText(wrapped, 3, y, lineHeight);
            }

            for (int i = 0; items != null && i < items.length; ++i) {
                int left = 3;
                WrappedText wrapped = items[i];
                javax.microedition.lcdui.Image flag = icons[i];
                int imageHeight = 0;
                int iconX = 0;
                // The icon sits 1 pixel inside the margin, and the text starts 3 pixels past it.
                // Right-to-left layout moves only the icon, to the right edge.
                if (flag != null) {
                    iconX = left + 1;
                    left = iconX + (flag.getWidth() + 3);
                    if (!UiSettings.textLeftToRight) {
                        iconX = right - flag.getWidth();
                    }
                    imageHeight = flag.getHeight();
                }

                painter = style;
                g.setColor(0x3E0D62);
                // A 1-pixel separator runs above each row, across the text area.
                g.fillRect(3, y, right - 3 + 1, 1);
                y += 1;

                // The band is as tall as the text or the icon, whichever is taller: 2 lines of
                // lineHeight 15 with a 32-pixel icon give 32.
                int minHeight = wrapped.numLines * lineHeight;
                if (minHeight < imageHeight) {
                    minHeight = imageHeight;
                }
                g.setColor(0xF1D4E9);
                g.fillRect(3, y, right - 3 + 1, minHeight);

                if (flag != null) {
                    // Anchor 20 is TOP | LEFT, so the icon is drawn 1 pixel below the row top.
                    g.drawImage(flag, iconX, y + 1, 20);
                }
                g.setColor(0x3E0D62);
                int rowTop = y;
                y = super.paintWrappedText(wrapped, left, y, lineHeight);
                // A flag taller than the text extends the row.
                if (rowTop + imageHeight > y) {
                    y = rowTop + imageHeight;
                }
            }

            // A closing separator goes under the last row, in the color set above for the text.
            if (items != null && items.length != 0) {
                g.fillRect(3, y, right - 3 + 1, 1);
            }
        }
        // y, the height of what was drawn, is passed on to the base paint.
        super.paint(g, y);
    }

    public void setTitle() {
        title = StringPool.getString(257);
    }
}
