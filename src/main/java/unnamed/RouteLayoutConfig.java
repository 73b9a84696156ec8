/*
 * Holds tuning numbers and flags as public static non-final fields, so any code may reassign them
 * at runtime and every later reader sees the change.
 */
package unnamed;

// Static tuning values used by the route sign and junction helpers.
public final class RouteLayoutConfig {

    public static int laneCount = 2;
    public static int laneWidthStep = 20;

    public static int signHeightLarge = 60;
    public static int signHeightSmall = 35;
    public static int markerSizeMin = 20;
    public static int markerSizeStep = 5;

    public static int labelPadding = 70;
    public static int mapWidthWide = 290;
    public static int iconRadius = 45;
    public static int gapSmall = 10;

    public static boolean debugDrawEnabled = false;
    public static boolean antialiasEnabled = true;
    public static int strokeWidthThick = 2;
    public static int cornerRadiusSmall = 20;

    public static int mapWidthMax = 400;

    /**
     * getTypeWidth uses labelWidthWide for levels 1 and 2, labelWidthMid for 3 and 4, and
     * labelWidthDefault otherwise; type 2 then takes two thirds, so 120 becomes 80.
     */
    public static int labelWidthWide = 120;
    public static int labelWidthMid = 80;
    public static int labelWidthDefault = 80;
    public static int labelWidthLarge = 120;

    public static int textHeightSmall = 50;
    /**
     * segmentOffset caps its step with textWidthMax, textWidthMid, then the icon widths by level,
     * or iconWidthLarge for type 5; minor links add 25%, so 200 becomes 250.
     */
    public static int textWidthMax = 200;
    public static int textWidthMid = 160;

    public static int iconWidthMid = 75;
    public static int iconWidthSmall = 40;
    public static int iconWidthTiny = 40;
    public static int iconWidthLarge = 20;

    /**
     * segmentWidth maps levels 1 to 5 onto these in declaration order, with Close also covering
     * other levels, and uses distanceLimitMin for type 5.
     */
    public static int distanceLimitFar = 7000;
    public static int distanceLimitMid = 7000;
    public static int distanceLimitNear = 6000;
    public static int distanceLimitWide = 7000;
    public static int distanceLimitClose = 6500;
    public static int distanceLimitMin = 2000;

    public static int routeDepthMax = 3;

    public static int timeoutLong = 250;
    public static int timeoutMid = 150;
    public static int timeoutShort = 100;
    public static int retryCount = 10;

    public static int labelWidthNarrow = 130;

    public static int speedStepSmall = 20;

    public static boolean verboseLogging = false;

    public static int maxTurnSteps = 15;
    public static int cacheSizeLimit = 20000;
    public static int angleLimit = 45;
    public static int speedStep = 20;
    public static int offsetLarge = 40;
    public static int offsetMid = 50;
    public static int durationShort = 60;
    public static int durationLong = 60;
    public static int pathLengthMax = 400;
	
}
