/*
 * Lays out and paints one row of an optional image beside word-wrapped medium bold text, over a
 * filled background with a border. configure stores the icon, settles the width, calls
 * setTextAndAlign to wrap the text into the space the padding and icon leave, then sizes the
 * height from the line count. draw only reads that stored state, so configure must run again after
 * any change to text, icon or size. Right-to-left settings mirror the icon side and the left/right
 * alignment.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IconTextRow extends ScreenItem {

    private Image icon;
    private WrappedText textBlock;
    private byte minimumHeight;
    /**
     * Text placement read by draw: -2 right, -1 centred, 0 left, and any positive value is a fixed
     * x offset from the row's left edge that ignores the icon.
     */
    private byte alignment;
    private boolean iconOnLeft;

    public IconTextRow(int w, int maxHeight, int id, Image img,
            boolean iconLeading, char[] text, int align) {
        this.height = 0;
        this.width = 0;
        this.itemId = id;
        this.textBlock = new WrappedText(null, 3);
        configure(w, maxHeight, img, iconLeading, text, align);
    }

    public void configure(int w, int maxHeight, Image img, boolean iconLeading,
            char[] text, int align) {
        int lineH = UiSettings.fontMediumBold.lineHeight + 1;
        // Under right-to-left settings the requested icon side is flipped.
        iconOnLeft = UiSettings.textLeftToRight ? iconLeading : !iconLeading;
        this.icon = img;
        // A positive w sets the width, a negative one resets it to 0 so setTextAndAlign recomputes
        // it from the text, and 0 keeps the current width.
        if (w > 0) {
            this.width = w;
        } else if (w < 0) {
            this.width = 0;
        }
        // The icon must be stored before this call, because the space reserved for it is read from
        // this.icon.
        setTextAndAlign(text, align);
        this.height = lineH * textBlock.numLines;
        if (img != null) {
            if (this.width <= 0) {
                this.width = img.getWidth() + 6;
            }
            int iconH = img.getHeight();
            // Height is the taller of the text block and the icon: two lines at lineH 15 give 30,
            // a 40 px icon raises it to 40, and the padding below makes 46.
            if (iconH > this.height) {
                this.height = iconH;
            }
        } else if (this.height <= 0) {
            this.height = lineH;
        }
        this.height += 6;
        // minimumHeight is a floor and maxHeight a cap; a value of 0 disables either bound.
        if (this.height < minimumHeight && minimumHeight > 0) {
            this.height = minimumHeight;
        }
        if (this.height > maxHeight && maxHeight > 0) {
            this.height = maxHeight;
        }
    }

    /**
     * Reserves horizontal space before wrapping: a positive alignment keeps its offset plus 6,
     * otherwise 12 px of padding plus the icon width and a 6 px gap. With width 100 and a 16 px
     * icon, 34 px are reserved and lines wrap at 66 + 2. With no width yet, the width becomes the
     * unwrapped text width plus the reserve.
     */
    private void setTextAndAlign(char[] text, int align) {
        if (!UiSettings.textLeftToRight) {
            if (align == 0) {
                align = -2;
            } else if (align == -2) {
                align = 0;
            }
        }
        this.alignment = (byte) align;
        int maxW;
        if (alignment > 0) {
            maxW = -(alignment + 6);
        } else {
            maxW = -12;
            if (this.icon != null) {
                maxW -= icon.getWidth() + 6;
            }
        }
        if (width > 0) {
            maxW += width;
        } else if (text != null) {
            this.width = UiSettings.fontMediumBold.charsWidth(text, 0, text.length) - maxW;
            maxW += this.width;
        }
        textBlock.setChars(text);
        TextUtils.layoutLines(textBlock, UiSettings.fontMediumBold, textBlock.lineEntries.length, maxW + 2);
    }

    public void draw(Graphics g, boolean isFocused) {
        g.setColor(isFocused ? 6755428 : 15848681);
        g.fillRect(this.left + 1, this.top + 1, width - 1, height - 1);

        int left = this.left;
        int top = this.top;
        if (isFocused) {
            left++;
            top++;
        }
        int iconX = left + 6;
        int iconRight = left + width - 6;
        if (icon != null) {
            // An icon at least as wide as the row drops the 6 px insets on both sides.
            if (icon.getWidth() >= width) {
                iconX = left;
                iconRight = left + width;
            }

            int iconY;
            if (icon.getHeight() >= height) {
                iconY = top;
            } else {
                iconY = (height - icon.getHeight() + 1) / 2 + top;
            }
            if (iconOnLeft) {
                g.drawImage(icon, iconX, iconY, 0);
                // After a leading icon the text area starts past it plus a 6 px gap; a trailing
                // icon pulls the right bound in instead.
                iconX = iconX + icon.getWidth() + 6;
            } else {
                iconRight = iconRight - icon.getWidth();
                g.drawImage(icon, iconRight, iconY, 0);
                iconRight -= 6;
            }
        }
        if (textBlock.hasLines()) {
            int lineH = UiSettings.fontMediumBold.lineHeight + 1;
            if (isFocused) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(4066658);
            }
            // Centres the block vertically: height 46 with two 15 px lines starts 8 px below top.
            int textY = (height - lineH * textBlock.numLines + 1) / 2 + top;
            int textX;
            int anchor = Graphics.TOP;
            switch (alignment) {
                case -2:
                    textX = iconRight;
                    anchor |= Graphics.RIGHT;
                    break;
                case -1:
                    textX = (iconX + iconRight + 1) / 2;
                    anchor |= Graphics.HCENTER;
                    break;
                case 0:
                    textX = iconX;
                    anchor |= Graphics.LEFT;
                    break;
                default:
                    textX = left + alignment;
                    anchor |= Graphics.LEFT;
                    break;
            }
            while (textBlock.drawLine(g, UiSettings.fontMediumBold, textX, textY, anchor) >= 0) {
                textY += lineH;
            }
        }
        int lightColor;
        int darkColor;
        if (isFocused) {
            lightColor = 8812468;
            darkColor = 6838425;
        } else {
            lightColor = 10063043;
            darkColor = 8681896;
        }
        drawBorder(g, lightColor, darkColor);
    }
}
