/*
 * Holds a colour theme and fixed spacing values for drawing. The static spacings are worked out
 * once when the class loads: mediumSpacing 10 - 4 = 6, largeSpacing 10 + 6 = 16, wideSpacing 6 +
 * 12 = 18 and extraWideSpacing 18 + 2 = 20. Changing baseSpacing later does not update these
 * values. The constructor sets up three six-slot bar arrays and then fills every colour field
 * through applyTheme, which can be called again to switch between the two themes.
 */
package unnamed;

public class ColorScheme extends Style {

  public static int baseSpacing = 10;
  public static int smallSpacing = 6;
  /**
   * This depends on baseSpacing above it, and Java runs static initialisers in the order they are
   * written, so these lines must stay in this order.
   */
  public static int mediumSpacing = baseSpacing - 4;
  public static int largeSpacing = baseSpacing + smallSpacing;
  public static int rowHeight = 20;
  public static int wideSpacing = mediumSpacing + 12;
  public static int extraWideSpacing = wideSpacing + 2;
  public static int borderSize = 2;

  public int highlightColor;
  public int selectionColor;
  public int warningColor;
  public int dividerColor;
  public int caretColor;
  public int overlayColor;
  public int cursorOffset;
  public int[] barColors;
  public int[] barBorderColors;
  public int[] barSizes;
  public int maxValue = 500;
  public int panelWidth = 160;
  public int panelHeight = 40;


  public ColorScheme(boolean darkMode) {
    super((short)0);
    // The arrays must exist before applyTheme, because applyTheme writes into them by index.
    barColors = new int[6];
    barBorderColors = new int[6];
    barSizes = new int[6];
    itemHeight = 80;
    applyTheme(darkMode);
  }


  /**
   * Overwrites every colour, every bar entry and cursorOffset, so no values from the previous
   * theme are left. The bar sizes read the static baseSpacing each time this runs, so they follow
   * any change made to it before the call.
   */
  public void applyTheme(boolean darkMode) {
    if(darkMode) {
      focusColor = 0;
      backColor = 16185336;
      textColor = 16381423;
      borderColor = 61695;
      shadowColor = 0;
      highlightColor = 16768256;
      selectionColor = 16030227;
      warningColor = 16724273;
      dividerColor = 4473924;
      cursorOffset = mediumSpacing;
      caretColor = 16773632;
      overlayColor = 0;
      barColors[0] = 5133692;
      barBorderColors[0] = 3421236;
      barSizes[0] = baseSpacing;
      barColors[1] = 5133692;
      barBorderColors[1] = 3421236;
      barSizes[1] = baseSpacing;
      barColors[2] = 9276845;
      barBorderColors[2] = 3421236;
      barSizes[2] = baseSpacing;
      barColors[3] = 12434893;
      barBorderColors[3] = 3421236;
      barSizes[3] = baseSpacing - 2;
      barColors[4] = 15592941;
      barBorderColors[4] = 3421236;
      barSizes[4] = baseSpacing - 4;
      barColors[5] = 10066329;
      barBorderColors[5] = -16777216;
      // With the default baseSpacing of 10, the six bar sizes run 10, 10, 10, 8, 6 and 2.
      barSizes[5] = baseSpacing - 8;
    }
    else {
      focusColor = 0;
      backColor = 16185336;
      textColor = 12897;
      borderColor = 4517444;
      shadowColor = 0;
      highlightColor = 16768256;
      selectionColor = 16030227;
      warningColor = 10553761;
      dividerColor = 16742263;
      cursorOffset = mediumSpacing;
      caretColor = 14800128;
      overlayColor = -16777216;
      barColors[0] = 23878;
      barBorderColors[0] = 3145226;
      barSizes[0] = baseSpacing;
      barColors[1] = 23878;
      barBorderColors[1] = 3145226;
      barSizes[1] = baseSpacing;
      barColors[2] = 23878;
      barBorderColors[2] = 7011920;
      barSizes[2] = baseSpacing;
      barColors[3] = 23878;
      barBorderColors[3] = 3145226;
      barSizes[3] = baseSpacing - 2;
      barColors[4] = 23878;
      barBorderColors[4] = 9633406;
      barSizes[4] = baseSpacing - 4;
      barColors[5] = 23878;
      barBorderColors[5] = 9633406;
      barSizes[5] = baseSpacing - 8;
    }
  }

}
