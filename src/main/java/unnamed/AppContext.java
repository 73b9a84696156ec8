/*
 * Base for the platform host of the MIDlet. The constructor reads the Auto-Sync and Full-Build
 * application properties and several emulator system properties. Subclasses supply screens,
 * commands, storage and output through the abstract methods, while the concrete methods hold
 * shared startup flags, volume mapping, garbage-collection throttling and keypad letter lookup.
 * The garbage-collection methods read and reset context.session.gcCountdown, so context must be
 * set before they run. initCommands calls the abstract createCommand with labels from StringPool,
 * so it only works on a subclass instance.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public abstract class AppContext
implements Checkable
{
    /**
     * Volume levels that setVolume passes to display.setLevel: 100, 80, 60 and 0 in decimal. They
     * are static and not final, so changing one affects every instance.
     */
    public static int levelMax     = 0x64;
    public static int levelHigh    = 0x50;
    public static int levelMid     = 0x3c;
    public static int levelOff     = 0x00;
    
    public IncaMidlet midlet;
    public String audioType, audioExtension;
    public AppController context;
    /**
     * Output that setVolume drives; while it is null, setVolume does nothing.
     */
    public SpeechOutput display;
    
    public boolean autoSync = true;
    public boolean fullBuild = false;
    public boolean emulator = false;
    public boolean finished = false;
    
    /**
     * Static, so every instance shares it; each constructor call sets it to false and
     * finishStartup sets it to true.
     */
    public static boolean initialized;
    
    public int marginX = 5, guidancePriority = 5, netPriority = 5, logBatchLines = 5, gapX = 5, gapY = 5;
    public int lineHeight = 5;
    
    /**
     * Shared by all instances and null until initCommands runs.
     */
    public static Command commandOk, commandBack, commandExit;
    
    /**
     * Letter rows for keys 2 to 9, indexed by key code minus 0x32; keypadLetter cycles through a
     * row by press count, and rows hold three or four letters.
     */
    private static final char[][] keypadLatin  = {
        { 'A',  'B',  'C' },
        { 'D',  'E',  'F' },
        { 'G',  'H',  'I' },
        { 'J',  'K',  'L' },
        { 'M',  'N',  'O' },
        { 'P',  'Q',  'R', 'S' },
        { 'T',  'U',  'V' },
        { 'W',  'X',  'Y', 'Z' },
    };
    /**
     * Same layout as keypadLatin, one row per key from 2 to 9, but rows hold two or three
     * characters, so the press-count wrap differs per key.
     */
    private static final char[][] keypadHebrew = {
        { ((char)0x05d3), ((char)0x05d4), ((char)0x05d5) }, // 2
        { ((char)0x05d0), ((char)0x05d1), ((char)0x05d2) }, // 3
        { ((char)0x05de), ((char)0x05e0)                 }, // 4
        { ((char)0x05d9), ((char)0x05db), ((char)0x05dc) }, // 5
        { ((char)0x05d6), ((char)0x05d7), ((char)0x05d8) }, // 6
        { ((char)0x05e8), ((char)0x05e9), ((char)0x05ea) }, // 7
        { ((char)0x05e6), ((char)0x05e7)                 }, // 8
        { ((char)0x05e1), ((char)0x05e2), ((char)0x05e4) }, // 9
    };
    
    public AppContext(IncaMidlet midlet) {
        this.midlet = midlet;
        
        // Only the exact value "false" turns automatic sync off; a missing or any other value
        // keeps the default true.
        String autoSync = this.midlet.getProperty("Auto-Sync");
        if (autoSync != null) {
            if (autoSync.equals("false")) {
                this.autoSync = false;
            }
        }
        
        // Only the exact value "true" enables the full build; anything else leaves it false.
        String fullBuildValue = this.midlet.getProperty("Full-Build");
        if (fullBuildValue != null) {
            if (fullBuildValue.equals("true")) {
                this.fullBuild = true;
            }
        }
        
        // whether the app is running in an emulator
        this.emulator = System.getProperty("polaris.emulator") != null ||
                System.getProperty("SonyEricsson.emulator") != null ||
                this.midlet.getProperty("BB-Emulator") != null ||
                System.getProperty("sprint.emulator") != null;
        
        initialized = false;
    }
    
    public boolean isFinished() {
        return finished;
    }
    
    /**
     * Called once the login has finished and the first real screen is shown.
     */
    public void finishStartup() {
        // finished belongs to this instance, while initialized is static, so every instance sees
        // initialized as true until another AppContext is constructed.
        finished = true;
        initialized = true;
    }
    
    /**
     * The connection of the GPS receiver used last (AppSettings.gpsUrl), offered again at
     * login; empty when there is none.
     */
    public String getSavedCode() {
        return AppSettings.gpsUrl;
    }
    
    /**
     * The device locale, or an empty string when the platform does not report one.
     */
    public String getLocale() {
        String locale = System.getProperty("microedition.locale");
        return locale != null ? locale : "";
    }
    
    public int getType() {
        return 1;
    }
    
    /**
     * The application controller (the screen listener), built on the first call.
     */
    public abstract ScreenListener getModel();
    
    /**
     * Releases what the host holds (the SMS listener) at exit.
     */
    public abstract void update();
    
    public void initCommands() {
        // Overwrites the shared static commands; the exit command gets type Command.BACK, and the
        // cancel-labelled one gets Command.CANCEL.
        commandOk = createCommand(Command.OK, StringPool.getString(390));
        commandBack = createCommand(Command.CANCEL, StringPool.getString(391));
        commandExit = createCommand(Command.BACK, StringPool.getString(377));
    }
    
    public abstract ScreenNode createAlert(Screen owner, String title, String message, AlertType type, int timeout);
    
    public abstract ScreenNode createPanel(Screen owner);
    
    public abstract ScreenNode createScreenById(int id, Screen owner);
    
    public abstract void showScreen(Displayable screen);
    
    public abstract void pushScreen(Displayable screen);
    
    public abstract void setScreen(Displayable screen);
    
    public abstract boolean handleCommand(Command command, Screen screen);
    
    public abstract MapController getNetwork();
    
    public abstract SmsService getStorage();
    
    public abstract SpeechOutput getDisplayManager();
    
    public String getDescription() {
        return getPlatformText();
    }
    
    public abstract String getPlatformText();
    
    public abstract String getSubtitle();
    
    public String getHelpText() {
        return null;
    }
    
    public abstract String getFooter();
    
    /**
     * Starts a search for a Bluetooth GPS receiver.
     */
    public abstract void connectGps();
    
    /**
     * Sets up sounds, commands and the screen table once strings and images are loaded.
     */
    public abstract void onEnter();
    
    public boolean isPaused() {
        return false;
    }
    
    public void onResume() {
    }
    
    public abstract void setMode(byte inputMode);
    
    public abstract int readDeviceIds(byte[] idTags, String[] idValues);
    
    public abstract Command createCommand(int type, String label);
    
    public abstract int getPriority();
    
    public abstract String getDeviceName();
    
    /**
     * Returns a new object on every call, so code that synchronizes on it must keep and share the
     * one it received.
     */
    public Object newLock() {
        return new Object();
    }
    
    public boolean isReady() {
        return true;
    }
    
    public boolean isBusy() {
        return false;
    }
    
    /**
     * Maps index 0 to 3 onto levelOff, levelMid, levelHigh and levelMax; for example, setVolume(2)
     * sets 80, and any other index, such as 4, changes nothing.
     */
    public void setVolume(
        int index
    ) {
        if (display == null) {
            return;
        }
        switch (index) {
            case 0: // off
                display.setLevel(levelOff);
                break;
            
            case 1: // mid
                display.setLevel(levelMid);
                break;
            
            case 2: // high
                display.setLevel(levelHigh);
                break;
            
            case 3: // max
                display.setLevel(levelMax);
                break;
        }
    }
    
    /**
     * Asks context.host, not necessarily this object, to collect when freeRam is above 300 or
     * gcCountdown has fallen below -99, and returns the time forceGc reports, else 0. For example,
     * freeRam 500 with countdown 3 calls forceGc, which returns 0 because the countdown is still
     * positive.
     */
    public long collectIfLowMemory(long freeRam) {
        long time = 0;
        if ((freeRam > 300) || (context.session.gcCountdown < -99)) {
            time = context.host.forceGc();
        }
        return time;
    }
    
    /**
     * Runs System.gc only once the shared countdown is zero or below, then restarts the countdown
     * at RoadState.gcInterval; returns the milliseconds spent, or 0 when the call is skipped.
     */
    public long forceGc() {
        long time = 0;
        if (context.session.gcCountdown <= 0) {
            long start = System.currentTimeMillis();
            
            System.gc();
            context.session.gcCountdown = RoadState.gcInterval;
            
            time = System.currentTimeMillis() - start;
        }
        return time;
    }
    
    public boolean isCancelable() {
        return true;
    }
    
    public int getDelay() {
        return 1500;
    }
    
    /**
     * Key codes 0x32 to 0x39 are the MIDP codes for digits 2 to 9, matching the eight letter rows;
     * keys 0 and 1 are excluded.
     */
    public boolean isDigitKey(int keyCode) {
        return keyCode >= 0x32 && keyCode <= 0x39;
    }
    
    public char keypadLetter(int keyCode, int keyPressCount) {
        char[][] array = "he".equals("he") ? keypadHebrew : keypadLatin;
        // The key code must pass isDigitKey first, because 0x31 or 0x3a would index outside the
        // eight rows and throw. The press count wraps modulo the row length, so in a three-letter
        // row a count of 4 picks index 1.
        char[] row = array[(keyCode - 0x32)];
        return row[(keyPressCount % row.length)];
    }
}
