/*
 * Holds layout values for list drawing. The static sizes are shared by every instance. The
 * per-instance fields keep the cursor, scroll and margin state. When an instance is built, padding
 * starts at smallTextHeight (14) and the inherited itemHeight becomes headerHeight (40).
 */
package unnamed;

public class LayoutMetrics extends Style {

  public static int listRowHeight = 20;

  public static int smallTextHeight = 14;

  public static int largeTextHeight = 26;

  public static int buttonHeight = 22;

  public static int gridBorderWidth = 3;

  public static int iconSpacing = 14;

  public static int headerHeight = 40;

  public int cursorX;
  public int cursorY;
  /**
   * Copies the static value at construction time, so later changes to smallTextHeight do not
   * affect instances that already exist.
   */
  public int padding = smallTextHeight;
  public int scrollOffset;
  public int itemCount;
  public int selectedIndex;
  public int visibleRows;
  public int scrollLimit;
  public int contentWidth;
  public int marginLeft;
  public int marginTop;
  public int marginRight;


  public LayoutMetrics() {
    super((short)0);
    itemHeight = (short)headerHeight;
  }

}
