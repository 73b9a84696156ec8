package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Rectangle of a focusable item on a screen: its edges, size, horizontal centre, the id handed to
 * the screen when the item is chosen, and its state flags. right = left + width and bottom = top +
 * height, so both edges count as inside.
 */
public class ScreenItem {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int width;
    public int height;
    public int centerX;
    /** Id reported to the screen when this item is chosen. */
    public int itemId;
    /** Bit 0x1: the item is never selected. */
    public int flags;
    public boolean hidden;
    public boolean disabled;

    /**
     * All fields start at zero; width and height must be set before place is used.
     */
    public ScreenItem() {
    }

    /**
     * Builds the rectangle from its edges, e.g. (0, 20, 200, 280, 2) gives width 200, height 260
     * and centerX 100.
     */
    public ScreenItem(int left, int top, int right, int bottom, int itemId) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.width = right - left;
        this.height = bottom - top;
        // Integer division rounds down: edges 0 and 201 give centerX 100.
        this.centerX = (left + right) / 2;
        this.itemId = itemId;
    }

    /**
     * Moves the item keeping its size. Rule 0 puts the left edge at pos, -2 the right edge and -1
     * the centre; rule -12 puts the bottom edge at pos.
     */
    public void place(int pos, int rule) {
        switch (rule) {
            case 0:
                left = pos;
                right = left + width;
                break;
            case -2:
                right = pos;
                left = right - width;
                break;
            case -1:
                // With an odd width the extra pixel goes to the right: width 5 at pos 10 gives
                // left 8 and right 13.
                left = pos - width / 2;
                right = left + width;
                break;
            case -12:
                bottom = pos;
                top = bottom - height;
                break;
        }
        // Recomputed for every rule; rule -12 only moves the item vertically, and an unknown rule
        // leaves the edges as they are.
        centerX = (left + right) / 2;
    }

    public void setFlag(int flag, boolean on) {
        if (on) {
            flags |= flag;
        } else {
            // Clears only the given bits and leaves the other flags set.
            flags &= ~flag;
        }
    }

    public boolean contains(int x, int y) {
        // Both edges count, so an item 200 wide has 201 hit columns.
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * The plain item draws only a focus frame when selected; subclasses paint their content
     * first.
     */
    public void draw(Graphics g, boolean selected) {
        if (selected) {
            g.setColor(0x671464);
            // drawRect covers width + 1 pixels, so the frame runs over the same edges contains
            // accepts.
            g.drawRect(left, top, width, height);
        }
    }

    /**
     * Bevelled frame: light on the top and left edges, dark on the bottom and right edges.
     */
    public void drawBorder(Graphics g, int light, int dark) {
        g.setColor(light);
        g.drawLine(left, top, right, top);
        g.drawLine(left, top, left, bottom);
        g.setColor(dark);
        g.drawLine(left, bottom, right, bottom);
        g.drawLine(right, top, right, bottom);
    }
}
