/*
 * Draws a framed bar with a progress strip, an optional text line and an optional clickable label.
 * attach stores the canvas and registers the bar with EventScheduler under timerHandle. accepts,
 * the Acceptor callback, moves the strip forward and asks for a repaint. paintIfVisible draws the
 * bar, and detach clears the canvas and cancels the registration. setupText centres the bar in its
 * parent, setupLabel places it at given coordinates, and handlePointer calls owner.onToggle(true)
 * when the label is pressed and released.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Renders a horizontal status bar.
 * ##
 */
public class TickerBar implements Acceptor {

  private ToggleListener owner;
  /**
   * Created once and reused, so detach cancels the same entry that attach scheduled.
   */
  private ListNode timerHandle;
  private ScreenCanvas canvas;
  /**
   * Width in pixels of the progress strip plus its 4-pixel inset. Painting wraps it back to 8 once
   * it passes width - 4.
   */
  private int scrollPos;
  private boolean pressed;
  private int x;
  private int y;
  private int width;
  private int height;
  private IconTextRow label;
  /**
   * These are subtracted from pointer coordinates before the label hit test. setupText sets them
   * to the bar's origin; setupLabel sets them to zero.
   */
  private int dragOffsetX;
  private int dragOffsetY;
  private char[] text;
  private int textX;
  private int textY;
  private int textLineHeight;


  /**
   * Create a status bar.
   * ##
   */
  public TickerBar() {
    text = null;
    canvas = null;
    // Negative until one of the setup methods places the bar.
    textY = x = y = -1;
    scrollPos = 8;
    owner = null;
    timerHandle = new ListNode(0);
  }


  /**
   * Detach from the canvas.
   * ##
   */
  public final void detach() {
    canvas = null;
    EventScheduler.cancel(timerHandle);
  }


  /**
   * Attach to the canvas.
   * ##
   */
  public final void attach(ScreenCanvas canvas) {
    this.canvas = canvas;
    EventScheduler.schedule(timerHandle, this, 33);
  }


  /**
   * Setup the status bar for a text label.
   * ##
   */
  public final void setupText(ToggleListener owner, int parentWidth, int parentHeight, char[] text, char[] altText) {
    this.width = parentWidth / 5 * 4;
    this.textY = -1;
    this.height = 12 + 1;
    if(text != null) {
      this.text = new char[text.length];
      System.arraycopy(text, 0, this.text, 0, text.length);
      this.text = TextUtils.applyBidi(this.text);
    }
    else {
      this.text = null;
    }

    if(this.text != null) {
      this.textX = 8;
      this.textY = this.height - 2;
      this.textLineHeight = UiSettings.fontMediumBold.lineHeight;
      // Adds the text line height less 2 to the 13-pixel strip area, so the text sits under the
      // divider drawn at y 11.
      this.height += this.textLineHeight - 2;
    }

    label = null;
    // Adds 8 pixels of padding at the bottom in every case.
    height += 8;
    pressed = false;
    x = (parentWidth - width + 1) >> 1;
    y = (parentHeight - height + 1) >> 1;
    dragOffsetX = x;
    dragOffsetY = y;
    // Starting at full width makes the first paint wrap it back to 8.
    scrollPos = width;
    this.owner = owner;
  }


  public final void setupLabel(ToggleListener owner, int x, int y, int width, IconTextRow label) {
    dragOffsetX = dragOffsetY = 0;
    this.x = x;
    this.y = y;
    this.width = width;
    text = null;
    height = 12 + 1;
    scrollPos = this.width;
    this.owner = owner;
    this.label = label;
  }


  /**
   * Handle a pointer event.
   * ##
   */
  public final void handlePointer(int x, int y, boolean isActive) {
    int adjustedX;
    int adjustedY;
    boolean inside;

    if(canvas == null) {
      return;
    }

    adjustedX = x - dragOffsetX;
    adjustedY = y - dragOffsetY;
    inside = false;
    if(label != null && adjustedX >= label.left && adjustedX <= label.right && adjustedY >= label.top && adjustedY <= label.bottom) {
      inside = true;
    }

    // Fires only when a release lands inside the label after a press there; any release clears
    // the press.
    if(inside) {
      if(isActive) {
        pressed = true;
      }
      else if(pressed) {
        notifyOwner();
      }
    }
    if(!isActive) {
      pressed = false;
    }
  }


  /**
   * Paint the status bar if necessary.
   * ##
   */
  public final boolean paintIfVisible(Graphics g, boolean unconditional) {
    int clipLeft;
    int clipRight;
    int clipTop;
    int clipBottom;
    boolean visible;

    visible = false;
    if(canvas != null) {
      clipLeft = g.getClipX();
      clipRight = clipLeft + g.getClipWidth();
      clipTop = g.getClipY();
      clipBottom = clipTop + g.getClipHeight();

      visible = false;
      // visible is true only when the clip lies strictly inside the bar, which is the case for the
      // partial repaint that accepts requests.
      if(clipLeft > x && clipRight < x + width && clipTop > y && clipBottom < y + height) {
        visible = true;
      }

      if(unconditional || visible) {
        // The frame is skipped only for an inside clip that is 5 pixels tall or less; a full
        // repaint always redraws it.
        if(visible == false || clipBottom - clipTop > 5) {
          g.translate(x, y);
          paintFrame(g);
          g.translate(-x, -y);
        }

        if(scrollPos > width - 4) {
          scrollPos = 8;
        }

        g.setColor(0x641464);
        // Draws a strip 5 pixels tall, starting 4 pixels in, and scrollPos - 4 wide.
        g.fillRect(x + 4, y + 4, scrollPos - 4, 5);
      }
    }
    return visible;
  }


  /**
   * Send a custom command to the owner.
   * ##
   */
  public final void notifyOwner() {
    if(owner != null) {
      owner.onToggle(true);
    }
  }


  private final void paintFrame(Graphics g) {
    g.setColor(0xf1d4e9);
    g.fillRect(0, 0, width, height);
    g.setColor(0x671464);
    // Two nested rectangles make a 2-pixel border.
    g.drawRect(1, 1, width - 3, height - 3);
    g.setColor(0x671464);
    g.drawRect(0, 0, width - 1, height - 1);

    if(text != null) {
      // A divider at y 11 separates the strip area from the text.
      g.drawLine(0, 11, width - 1, 11);
      g.setColor(0x671464);
      // Text is left- or right-anchored (TOP|LEFT or TOP|RIGHT) depending on textLeftToRight.
      UiSettings.fontMediumBold.drawChars(text, g, 0, text.length, UiSettings.textLeftToRight? textX: width - textX, textY + 2, UiSettings.textLeftToRight? Graphics.TOP | Graphics.LEFT: Graphics.TOP | Graphics.RIGHT);
    }
    if(label != null) {
      label.draw(g, pressed);
    }
  }


  /**
   * Advance the progress bar and repaint; returns false once detached.
   * ##
   */
  public boolean accepts(int value) {
    ScreenCanvas canvas;

    canvas = this.canvas;
    if(canvas == null) {
      return false;
    }

    // Each call adds 2 pixels. Once the strip passes width - 4, the whole canvas is repainted so
    // the wrap back to 8 clears the old strip; otherwise only the 7-pixel-tall strip area is
    // repainted.
    scrollPos += 2;
    if(scrollPos > width - 4) {
      canvas.repaint();
    }
    else {
      canvas.repaint(x + 1, y + 4 - 1, width - 2, 7);
    }
    return true;
  }

}
