/*
 * Screen item that draws one image, with its size taken from that image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageWidget extends ScreenItem {
  public Image image;

  public void setImage(Image image) {
    this.image = image;

    if (image != null) {
      // Sizes are the image size minus one, so a 20-pixel-wide image at left 5 gives right 24.
      width = image.getWidth() - 1;
      height = image.getHeight() - 1;
      right = left + width;
      bottom = top + height;
    } else {
      width = 0;
      height = 0;
      right = left;
      bottom = top;
    }
  }

  public void draw(Graphics g, boolean invert) {
    if (image != null) {
      int x = this.left;
      int y = this.top;
      // The offset is (width − (imageWidth − 1)) >> 1, which is zero for the size setImage sets.
      if (width > 0)
        x += width - (image.getWidth() - 1) >> 1;
      if (height > 0)
        y += height - (image.getHeight() - 1) >> 1;
      g.drawImage(image, x, y, 0);
    }

    super.draw(g, invert);
  }
}
