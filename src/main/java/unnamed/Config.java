/*
 * Static global settings: cache size limits in bytes, a debug flag and data folder names.
 */
package unnamed;

public class Config {
    public static int maxCacheBytes = 200000;
    public static int minCacheBytes = 100 * 1024;
    public static boolean debugEnabled = false;
    public static final String[] dataFolders = { "countries", "poi", "text" };

    public static void setDebug(boolean debug) {
    }
}
