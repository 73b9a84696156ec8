/*
 * Lays out and paints one itinerary row: an optional icon with a distance label, a separator, and
 * wrapped step text, mirrored for right-to-left languages. The constructor fixes the row height
 * from the icon and the wrapped text. The screen then positions the row and calls draw, which
 * paints it at its own height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NavItineraryItem extends ScreenItem {

public Image icon;
public WrappedText textBlock = new WrappedText();
private boolean selected;
private String label;
private final NavItineraryScreen screen;

/**
 * When both icon and distance are given, the text width leaves room for the icon and a sample
 * distance string. The height is the larger of icon height plus 4 and the wrapped lines plus 4.
 * Example: w=232, a 24 px icon and a 60 px sample give a text width of 144; three 15 px lines give
 * 49, which beats 28.
 */
public NavItineraryItem(NavItineraryScreen screen, int w, Image icon, String distance, String text) {
    this.screen = screen;

    this.width = w;
    this.icon = icon;
    label = distance;

    int width;
    TextStyle font = UiSettings.fontMediumBold;
    if(this.icon != null  &&  label != null) {
        int distWidth = font.stringWidth("TEST_DIST");
        width = this.width - (this.icon.getWidth() + distWidth + 4);
        height = this.icon.getHeight() + 4;
    }
    else {
        width = this.width - 4;
        height = 0;
    }

    textBlock.setText(text);
    TextUtils.layoutLines(textBlock, font, 4, width);
    int h = font.lineHeight * textBlock.numLines + 4;
    if(h > height) {
        height = h;
    }
}

public void setSelected(boolean newSelectState) {
    selected = newSelectState;
}

/**
 * The row paints itself from its own top left corner.
 */
public void draw(Graphics g, boolean focused) {
    g.translate(left, top);
    drawItem(g, height, focused);
    // Translating back restores the Graphics origin the caller had, ready for the next row.
    g.translate(-left, -top);
}

public void drawItem(Graphics g, int h, boolean focused) {
    TextStyle font = UiSettings.fontMediumBold;

    boolean drawImage = (icon != null  &&  label != null);

    if (selected) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.width, h);
    }
    if (focused) {
        g.setColor(0x000000);
    }
    else {
        g.setColor(0x998CC3);
    }
    g.drawRect(0, 0, this.width - 1, h - 1);

    int r = g.getClipY();
    if (r > 0) {
        g.drawLine(0, r, this.width - 1, r);
    }

    // layout is mirrored: anchor 20 is TOP|LEFT, 24 is TOP|RIGHT
    int offsetX = UiSettings.textLeftToRight ? 2 : this.width - 2;
    int distWidth = font.stringWidth("xx.x xxx.") + 4;

    int anchor;
    // Left-to-right example with a 24 px icon and distWidth 50: the icon is at x=2, the separator
    // at x=76, the label is right-aligned at 75 and the text starts at x=79. Right-to-left mirrors
    // this, with the label left-aligned 3 px past the separator and the text right-aligned 1 px
    // before it.
    if (drawImage) {
        anchor = UiSettings.textLeftToRight ? 20 : 24;
        g.drawImage(icon, offsetX, 2, anchor);
        int width = icon.getWidth();
        if (UiSettings.textLeftToRight) {
            offsetX += distWidth + width;
        }
        else {
            offsetX -= distWidth + width;
        }
        if (selected) {
            g.setColor(0x000000);
        }
        else {
            g.setColor(0x998CC3);
        }
        g.drawLine(offsetX, 1, offsetX, this.height - 2);
        offsetX += UiSettings.textLeftToRight ? -1 : 3;
    }

    if (selected) {
        g.setColor(0xCB1023);
    }
    else {
        g.setColor(0x3E0D62);
    }

    if (drawImage) {
        anchor = UiSettings.textLeftToRight ? 24 : 20;
        font.drawString(label, g, offsetX, 0, anchor);
        offsetX += UiSettings.textLeftToRight ? 3 : -3;
    }

    anchor = UiSettings.textLeftToRight ? 20 : 24;
    int y = 0;
    int textHeight = font.lineHeight;

    if (textBlock.hasLines()) {
        int x = offsetX + (UiSettings.textLeftToRight ? 1 : -1);
        // drawLine returns a negative value once no lines remain, so each pass draws one line and
        // moves down one line height.
        while (textBlock.drawLine(g, font, x, y, anchor) >= 0) {
            y += textHeight;
        }
    }
}

}
