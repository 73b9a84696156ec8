package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NavItineraryItem extends ItemList.Entry {

private boolean selected;
private String label;
private final NavItineraryScreen screen;

public NavItineraryItem(NavItineraryScreen screen, int w, Image icon, String distance, String text) {
    screen.super();
    this.screen = screen;

    flags = 1;
    itemWidth = (short) w;
    this.icon = icon;
    label = distance;

    // The text column is the item width less the icon, a reserved distance width and 4 px of
    // padding. For example, 176 - (24 + 60 + 4) = 88.
    int width;
    TextStyle font = Settings2.fontMediumBold;
    if(this.icon != null  &&  label != null) {
        int distWidth = font.stringWidth("TEST_DIST");
        width = itemWidth - (this.icon.getWidth() + distWidth + 4);
        itemHeight = (short) (this.icon.getHeight() + 4);
    }
    else {
        width = itemWidth - 4;
        itemHeight = 0;
    }

    textBlock.setText(text);
    TextUtils.layoutLines(textBlock, font, 4, width);
    // The row height is the larger of the icon height plus 4 and the text lines plus 4. With no
    // icon or label, only the text sets the height.
    int h = font.lineHeight * textBlock.lineCount + 4;
    if(h > itemHeight) {
        itemHeight = (short) h;
    }
}

public void setSelected(boolean newSelectState) {
    selected = newSelectState;
}

public void drawItem(Graphics g, int h, boolean focused) {
    TextStyle font = Settings2.fontMediumBold;

    boolean drawImage = (icon != null  &&  label != null);

    if (selected) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, itemWidth, h);
    }
    if (focused) {
        g.setColor(0x000000);
    }
    else {
        g.setColor(0x998CC3);
    }
    // A single line is drawn at the clip's top edge when that edge is below the item's top.
    g.drawRect(0, 0, itemWidth - 1, h - 1);

    int r = g.getClipY();
    if (r > 0) {
        g.drawLine(0, r, itemWidth - 1, r);
    }

    // layout is mirrored: anchor 20 is TOP|LEFT, 24 is TOP|RIGHT
    int offsetX = Settings2.soundEnabled ? 2 : itemWidth - 2;
    // The distance column is sized from a sample string, which differs from the one used in the
    // constructor. The two widths may not match.
    int distWidth = font.stringWidth("xx.x xxx.") + 4;

    int anchor;
    if (drawImage) {
        anchor = Settings2.soundEnabled ? 20 : 24;
        g.drawImage(icon, offsetX, 2, anchor);
        int width = icon.getWidth();
        if (Settings2.soundEnabled) {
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
        g.drawLine(offsetX, 1, offsetX, itemHeight - 2);
        // After the separator, the x position moves by -1 for left-to-right and +3 otherwise. The
        // distance label is then anchored against this edge.
        offsetX += Settings2.soundEnabled ? -1 : 3;
    }

    if (selected) {
        g.setColor(0xCB1023);
    }
    else {
        g.setColor(0x3E0D62);
    }

    if (drawImage) {
        anchor = Settings2.soundEnabled ? 24 : 20;
        font.drawString(label, g, offsetX, 0, anchor);
        offsetX += Settings2.soundEnabled ? 3 : -3;
    }

    anchor = Settings2.soundEnabled ? 20 : 24;
    int y = 0;
    int textHeight = font.lineHeight;

    if (textBlock.hasLines()) {
        int x = offsetX + (Settings2.soundEnabled ? 1 : -1);
        while (textBlock.drawNextLine(g, font, x, y, anchor) >= 0) {
            y += textHeight;
        }
    }
}

}
