/*
 * Draws a column of outlined boxes and fills them from the top in proportion to the priority of a
 * ViewState. The constructor fixes the box geometry from the given bounds. The first paint call
 * picks the full scale. Every paint draws the empty boxes and then fills some of them when the
 * value is within that scale.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class DistanceBar {

    /**
     * These are the full-scale values chosen in paint: the first when the source reports being
     * within its limit, the second otherwise.
     */
    private static int scaleWithinLimit = 200;
    private static int scalePastLimit = 400;

    private int left;
    private int top;
    private int firstRowY;
    private int width;
    private int height;
    private int rowCount;
    private int innerWidth;
    private int rowHeight;
    /**
     * Zero means no scale has been chosen yet. paint sets it once and keeps it, so a later change
     * in isWithinLimit does not change it.
     */
    private int fullScale = 0;
    private int unitsPerBox = 0;
    private ViewState source;
    private int fillColor;
    private int barColor;
    private int outlineColor;

    public DistanceBar(int left, int top, int width, int height, ViewState source) {

        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
        this.source = source;

        // This leaves a margin at each side plus one pixel. Boxes start at left + 4.
        this.innerWidth = this.width - 8 - 1;

        // Each row takes about 12 pixels with 3 reserved. For example, height 123 gives 120 / 12 =
        // 10 rows.
        this.rowCount = (this.height - 3 ) / 12;

        if (this.rowCount > 15) {
            this.rowCount = 15;
        }

        // Each row gets an equal share and then loses 3 pixels for the gap. With height 123 and 10
        // rows, 120 / 10 = 12, minus 3 gives 9.
        this.rowHeight = (this.height - 3) / this.rowCount;
        this.rowHeight -= 3;

        // The column is aligned to the bottom edge. Ten rows of 9 plus a gap of 3 take 120 pixels,
        // so with top 0 and height 123 the first row starts at y 3.
        this.firstRowY = this.top + this.height - this.rowCount * (this.rowHeight + 3);

        setColorScheme(true);
    }

    public void setColorScheme(boolean day) {

        if (day) {
            this.fillColor = 0x641464;
            this.barColor = 0xF1D4E9;
            this.outlineColor = 0x3E0D62;
        } else {
            this.fillColor = 0xffff;
            this.barColor = 0;
            this.outlineColor = 0xffffff;
        }
    }

    public void paint(Graphics g) {

        if (fullScale == 0) {

            if (source.isWithinLimit()) {
                fullScale = DistanceBar.scaleWithinLimit;
            } else {
                fullScale = DistanceBar.scalePastLimit;
            }

            unitsPerBox = fullScale / rowCount;
        }

        int x = this.left + 4;
        int y = this.firstRowY;

        for (int i = 0; i < rowCount; ++i) {

            g.setColor(this.barColor);
            g.fillRect(x, y, this.innerWidth, this.rowHeight);

            g.setColor(this.outlineColor);
            g.drawRect(x, y, this.innerWidth - 1, this.rowHeight - 1);

            y += this.rowHeight + 3;
        }

        // A value above fullScale leaves every box empty rather than filling them all.
        if (source.getPriority() <= fullScale) {

            g.setColor(this.fillColor);

            x = this.left + 4;
            y = this.firstRowY;
            int filled = filledCount(source.getPriority());

            for (int i = 0; i < filled; ++i) {
                // The fill is inset by one pixel so the outline drawn above stays visible.
                g.fillRect(x + 1, y + 1, this.innerWidth - 2, this.rowHeight - 2);
                y += this.rowHeight + 3;
            }
        }
    }

    private int filledCount(int number) {

        int filled = 0;

        if (number > 0) {

            // Any positive value lights at least one box. For example, 45 with 20 per row gives 45
            // / 20 + 1 = 3 boxes, capped at rowCount. If rowCount exceeds the scale, unitsPerBox
            // is 0 and this divides by zero.
            filled = number / unitsPerBox + 1;

            if (filled > rowCount) {
                filled = rowCount;
            }
        }

        return filled;
    }
}
