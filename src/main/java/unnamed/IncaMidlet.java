/*
 * Wires up storage, screens and sync when the MIDlet is constructed, then drives its first launch.
 * The constructor registers the instance with ErrorActions, builds the record store provider, lets
 * the subclass build its screens, then records itself for static property lookups and creates the
 * sync manager. On the first startApp it starts the event scheduler and copies JAD properties into
 * AppSettings and UiSettings. It then uses the stored resources and the stored version to decide
 * whether to show the first screen at once or load through InitHandler. Later lifecycle calls only
 * pass foreground, background and exit to the main controller's context.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class IncaMidlet extends MIDlet {
    /**
     * Set only after initScreens has run, so getAppPropertyStatic returns null for any call made
     * during screen setup.
     */
    private static MIDlet app;
    public static DataStore rmsStore;
    public static ScreensLoader screensLoader;
    public static ScreenFactory screenFactory;
    public SyncManagerBase syncManager = null;

    /**
     * Guards the one-time setup in startApp, since the platform calls startApp again each time the
     * application resumes.
     */
    public boolean started;
    /**
     * Filled by hasVersionChanged from the stored version record and passed to InitHandler; stays
     * null when that record was not read.
     */
    public String lastVersion = null;
    /**
     * The lifecycle methods null-check it and its context, so those calls do nothing until both
     * exist.
     */
    public AppContext mainController;

    public IncaMidlet() {
        started = false;
    	
        ErrorActions.authorizer = this;  
        createRmsStore();
        initScreens();
        //make singleton
        IncaMidlet.app = this;
        initSync();
    }

    public void createRmsStore() {
        rmsStore = new RecordStoreProvider();
        
    }

    private void initSync() {
        syncManager = new SyncManager();
    }

    /**
     * Resource kinds that must all be stored before startup can skip a forced update.
     */
    public static String[] resourceTypes = new String[] { "text", "images", "sounds" };

    /**
     * Picks one of three load types and hands it to InitHandler. Type 1 means nothing forces an
     * update, or the properties below turn it off, so the first screen is built, dismissed, shown
     * at once and passed to the loader. Type 2 means some resource kind is missing. Type 3 means
     * all are present but the stored key differs. For types 2 and 3 the main controller is created
     * first and no screen is passed.
     */
    private void startSync() {
        boolean haveAll = syncManager.hasStoredData(resourceTypes);
        // the stored version is only read when all resources are present
        boolean autoUpdate = haveAll == false || hasVersionChanged();

        // Auto-Sync=false together with Res-Files=true, in any letter case, turns off the update
        // even when resources are missing or the version changed; if either property is absent the
        // computed value stands.
        String autoSyncProp = getProperty("Auto-Sync");
        String resFilesProp = getProperty("Res-Files");
        if (autoSyncProp != null  &&  resFilesProp != null  &&
            "false".equals(autoSyncProp.toLowerCase())  &&
            "true".equals(resFilesProp.toLowerCase())) {
                autoUpdate = false;
        }

        ScreenNode firstScreen = null;
        int syncType; 
        if (!autoUpdate) {
            syncType = 1;
            firstScreen = createFirstScreen();
            firstScreen.dismiss();
            Display.getDisplay(this).setCurrent(firstScreen.getDisplayable());
        }
        else  {
            createMainController();
            if (haveAll == false) {
                syncType = 2;
            }
            else {
                syncType = 3;
            }
        }

        InitHandler initHandler = new InitHandler(200, this);
        initHandler.beginLoad(lastVersion, syncType, firstScreen);
    }

    /**
     * Returns false only when record 1 holds the int 0 and the second string in record 2 equals
     * AppSettings.sessionKey, which configureFromAppProperties sets, so that must run first.
     * Example: record 2 holds "a" then "k"; with sessionKey "k" the result is false, with "m" it
     * is true, and lastVersion becomes "a" in both cases.
     */
    private boolean hasVersionChanged() {
        boolean versionChanged = true;
        try {
            RecordStoreHandle rms = IncaMidlet.rmsStore.openRecord("inca_version", false);

            //check inca version
            byte[] incaVersion = rms.read(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(incaVersion);
            DataInputStream dis = new DataInputStream(bais);
            int version = dis.readInt();
            dis.close();

            // Any other value in record 1 counts as a changed version, and lastVersion stays null.
            if(version == 0) {
                byte[] storedVersion = rms.read(2);
                ByteArrayInputStream versionByteStream = new ByteArrayInputStream(storedVersion);
                DataInputStream versionIn = new DataInputStream(versionByteStream);
                lastVersion = versionIn.readUTF();
                String lastKey = versionIn.readUTF();
                versionIn.close();
                rms.flush();

                if(AppSettings.sessionKey.equals(lastKey) == true) {
                    // same version
                    versionChanged = false;
                }
            }
        }
        catch (StorageException e) {
        }
        catch (Exception e) {
            // A StorageException passes silently; any other failure, such as a short record, is
            // logged. Both leave the result true, which forces an update.
            Log.error("AIncaMidlet.hasVersionChanged - reading last version from rms failed");
        }

        return versionChanged;
    }

    /**
     * On the first call the order matters: the scheduler starts, properties are loaded so the
     * session key is known, and only then is the sync decided.
     */
    public void startApp() throws MIDletStateChangeException {
        if (!started) {
            EventScheduler.ensureStarted(5);
            started = true;
            
            configureFromAppProperties();
            startSync();
        }
        else if (mainController != null && mainController.context != null) {
            mainController.context.onForeground();
        }
    }

    public void pauseApp() {
        if (mainController != null && mainController.context != null) {
            mainController.context.onBackground();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (mainController != null && mainController.context != null) {
            mainController.context.exit(true);
        }
    }

    /**
     * Server host and language are fixed here rather than read from properties; text direction for
     * both languages is derived from the language codes.
     */
    private void configureFromAppProperties() {
        AppSettings.serverHost = "acmetel";
        AppSettings.languageCode = "he";
        AppSettings.secondaryLanguageCode = LangUtil.getSecondaryLang("he");

        UiSettings.languageCode = AppSettings.languageCode;

        UiSettings.secondaryLanguageCode = AppSettings.secondaryLanguageCode;
        UiSettings.textLeftToRight = LangUtil.isLeftToRight(UiSettings.languageCode);
        UiSettings.secondaryTextLeftToRight = LangUtil.isLeftToRight(UiSettings.secondaryLanguageCode);

        try {
            UiSettings.localeName = getProperty("Application-Name");

            //logger
            String loggerMethod = getProperty("Param-Logger-Method");
            // Matched after upper-casing, so "console" and "Console" both give 1; an unknown name
            // leaves logMethod unchanged.
            if (loggerMethod != null) {
                loggerMethod = loggerMethod.toUpperCase();
                if(loggerMethod.equals("NONE") == true) {
                    AppSettings.logMethod = 0;
                }
                else if(loggerMethod.equals("CONSOLE") == true) {
                    AppSettings.logMethod = 1;
                }
                else if(loggerMethod.equals("HTTP") == true) {
                    AppSettings.logMethod = 2;
                }
                else if(loggerMethod.equals("MEMORY") == true) {
                    AppSettings.logMethod = 3;
                }
                else if(loggerMethod.equals("RMS") == true) {
                    AppSettings.logMethod = 4;
                }
            }

            String logGps = getProperty("Param-Log-GPS");
            if (logGps != null) {
                // Only the exact lowercase "on" turns GPS logging on; any other value that is
                // present turns it off, and an absent property leaves it unchanged.
                AppSettings.logGpsFixes = logGps.equals("on");
            }
            
            String serverURL = getProperty("Param-Server");
            // Set even when the property is absent, so serverUrl may become null.
            AppSettings.serverUrl = serverURL;

            // If Param-Logger-Level is absent or not a number, the level keeps its earlier value;
            // the version, build and session key below are still read.
            try {
                AppSettings.logLevel = Integer.valueOf(this.getProperty("Param-Logger-Level")).intValue();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // Each of these three properties overwrites its setting only when present.
            String appVersion = getProperty("Application-Version");
            if (appVersion != null) {
                AppSettings.profileName = appVersion;
            }
            String buildNumber = getProperty("Build-Number");
            if (buildNumber != null) {
                AppSettings.tokenValue = buildNumber;
            }
            String softwareVersion = getProperty("Software-Version");
            if (softwareVersion != null) {
                AppSettings.sessionKey = softwareVersion;
            }
        } 
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public abstract void initScreens();
    public abstract AppContext createMainController();
    public abstract ScreenNode createFirstScreen();
    
    /**
     * Returns null before the constructor has registered the instance, or when key is null,
     * instead of failing.
     */
    public static String getAppPropertyStatic(String key) {
        String retVal = null;
        if (app != null  && key != null) {
            retVal = app.getAppProperty(key);    
        }
        return retVal;
    }

    public String getProperty(String key){
        return super.getAppProperty(key);
    }

    /**
     * Denies every request.
     */
    public boolean authorize(Object lock) {
        return false;
    }
}
