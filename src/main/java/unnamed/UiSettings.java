/*
 * Holds display, font, layout and behaviour settings as public static fields shared by every
 * class, so each reader sees the last value written by any code. screenWidth, screenHeight,
 * background, localeName and the font styles have no initializer and stay zero or null until set;
 * DeviceContext sets screen size to 240x250 in initDisplay and the fonts in initFonts. Several
 * limits start at Integer.MIN_VALUE before DeviceContext replaces some of them, such as minVolume
 * with -6 and minLevel with -7.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Global mutable settings; DeviceContext overwrites many of these defaults at construction and in
 * start.
 */
public class UiSettings {
	public static boolean debugMode = false;
	public static String languageCode = null;

	public static String secondaryLanguageCode = null;
	public static boolean textLeftToRight = true;
	public static boolean secondaryTextLeftToRight = true;
	public static int lastScreen = 0;
	public static int retryCount = 0;
	public static int minScore = Integer.MIN_VALUE;
	public static int minVolume = Integer.MIN_VALUE;
	public static int minLevel = Integer.MIN_VALUE;
	public static int maxScore = Integer.MIN_VALUE;
	public static int screenWidth;
	public static int screenHeight;
	public static int topMargin = 0;
	public static int scrollOffset = 0;
	public static int selectedIndex = 0;
	/**
	 * onEnter sets maxVolume or maxLevel to 20, depending on textLeftToRight.
	 */
	public static int maxVolume = 0;
	public static int maxLevel = 0;
	/**
	 * DeviceContext turns fullScreen and showHelp off and keeps showTitle on.
	 */
	public static boolean fullScreen = true;
	public static boolean showHelp = true;
	public static boolean showTitle = true;
	public static Image background;
	public static TextStyle fontSmall;
	public static TextStyle fontMedium;
	public static TextStyle fontLarge;
	public static TextStyle fontSmallBold;
	public static TextStyle fontMediumBold;
	public static TextStyle defaultFont;
	/**
	 * onEnter writes 2 again, so this default matters only before that call.
	 */
	public static byte listMode = 2;
	public static String localeName;
	public static int mode = 1;
	public static int level = 2;
	public static int slotCount = 2;
	public static int depth = 2;
	/**
	 * DeviceContext raises rowHeight to 5, cursorPos and tabIndex to 2, and iconSize to 24.
	 */
	public static int rowHeight = 4;
	public static int cursorPos = 0;
	public static int tabIndex = 0;
	public static int pageIndex = 0;
	public static int rangeEnd = 0;
	public static int defaultMode = 1;
	public static int altMode = 2;
	public static int pad = 2;
	public static int drawDepth = 2;
	public static int hitIndex = 0;
	public static int yOffset = 0;
	public static int kindCount = 2;
	public static int unitScale = 1;
	public static int edgeWidth = 3;
	public static int rangeStart = 0;
	public static int lineCount = 0;
	public static int gridSize = 0;
	public static int gapSize = 0;
	public static int bitFlags = 0;
	public static int keyCode = 0;
	public static int itemCount = 0;
	public static int queueSize = 0;
	public static int maxItems = 10;
	public static int iconSize = 16;
	public static int itemHeight = 6;
	public static int fontGap = 10;
	public static int labelWidth = 7;
	public static int spacing = 6;
	public static int margin = 6;
	public static int step = 1;
	/**
	 * DeviceContext turns useLights on and logEnabled and autoScroll off.
	 */
	public static boolean useLights = false;
	public static boolean useVibra = false;
	public static boolean showBorder = true;
	public static boolean showIcons = true;
	public static boolean showLabels = true;
	public static boolean animate = true;
	public static boolean logEnabled = true;
	public static boolean autoScroll = true;
	public static boolean forceUpdate = false;

}
