/*
 * Wraps a Font with vertical offsets for top, bottom and baseline anchors. Each draw call shifts y
 * by the matching offset, sets the font and draws, while width queries go straight to the Font.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextStyle {
  private Font font;
  private int topOffset;
  private int baselineOffset;
  private int bottomOffset;
  public int lineHeight;

  public TextStyle() {
  }

  public TextStyle(Font font, int topOffset, int baselineOffset, int bottomOffset, int lineSpacing) {
    this.font = font;
    this.topOffset = topOffset;
    this.baselineOffset = baselineOffset;
    this.bottomOffset = bottomOffset;
    // lineHeight adds lineSpacing to the font height; 14 plus 2 gives 16.
    lineHeight = this.font.getHeight() + lineSpacing;
  }

  public void drawString(String text, Graphics g, int x, int y, int anchor) {
    // Only the first matching bit applies, checked in the order top, bottom, baseline. An anchor
    // with none of them, such as VCENTER, gets no offset.
    if ((anchor & Graphics.TOP) != 0) {
      y += topOffset;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y += bottomOffset;
    } else if ((anchor & Graphics.BASELINE) != 0) {
      y += baselineOffset;
    }

    // The font is set on every call because the Graphics may still hold another style's font.
    g.setFont(this.font);
    g.drawString(text, x, y, anchor);
  }

  public void drawChar(char character, Graphics g, int x, int y, int anchor) {
    if ((anchor & Graphics.TOP) != 0) {
      y += this.topOffset;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y += this.bottomOffset;
    } else if ((anchor & Graphics.BASELINE) != 0) {
      y += this.baselineOffset;
    }

    g.setFont(this.font);
    g.drawChar(character, x, y, anchor);
  }

  public void drawChars(char[] data, Graphics g, int offset, int length, int x, int y, int anchor) {
    if ((anchor & Graphics.TOP) != 0) {
      y += this.topOffset;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y += this.bottomOffset;
    } else if ((anchor & Graphics.BASELINE) != 0) {
      y += this.baselineOffset;
    }

    g.setFont(this.font);
    g.drawChars(data, offset, length, x, y, anchor);
  }

  public int stringWidth(String text) {
    return this.font.stringWidth(text);
  }

  public int charWidth(char character) {
    return this.font.charWidth(character);
  }

  public int charsWidth(char[] data, int offset, int length) {
    return this.font.charsWidth(data, offset, length);
  }
}
