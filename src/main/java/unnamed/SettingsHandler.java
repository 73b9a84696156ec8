/*
 * Keeps a working copy of the general settings. init loads the copy from AppSettings, the setters
 * and resetDefaults change only the copy, and save writes it back and sets the dirty flag. The
 * mode field is stored as AppSettings.volumeLevel, and applyMode and restoreMode switch it,
 * pausing the context for mode 0. init must run before save, or save writes the fields' default
 * values over the stored ones.
 */
package unnamed;

public class SettingsHandler extends Screen {
    public byte currentMode;
    public byte lastMode = 2;          // last non-zero mode, restored when leaving mode 0

    public byte distanceUnit;
    public boolean summerTime;
    public byte backlightMode;
    public boolean pauseInBackground;
    public boolean demoDrive;     // demo drive; a change reopens the GPS source on save


    public SettingsHandler(int id, AppController app) {
        super(id, app);
    }

    public void init() {
        super.init();
        this.distanceUnit = AppSettings.distanceUnit;
        this.summerTime = AppSettings.summerTime;
        this.backlightMode = AppSettings.backlightMode;
        // The mode is read from the stored volume level and is written back there by save and
        // restoreMode.
        this.currentMode = AppSettings.volumeLevel;
        this.pauseInBackground = AppSettings.pauseInBackground;
        this.demoDrive = AppSettings.demoDrive;
    }

    public void save() {
        AppSettings.distanceUnit = this.distanceUnit;
        AppSettings.summerTime = this.summerTime;
        AppSettings.backlightMode = this.backlightMode;
        AppSettings.volumeLevel = this.currentMode;
        AppSettings.pauseInBackground = this.pauseInBackground;

        // Only a real change of this flag reopens the GPS source (simulated or the receiver).
        if (AppSettings.demoDrive != this.demoDrive) {
            AppSettings.demoDrive = this.demoDrive;
            this.context.session.gpsReopen = true;
        }

        AppSettings.settingsDirty = true;
    }

    public void saveAndApply() {
        save();
        leaveScreen();
    }

    /**
     * Makes the route screen, handler 300, reload route type, option and flags from the session
     * and push its settings screen; the cast throws if handler 300 is of another type.
     */
    public void openOptionsScreen() {
        ((RouteSelectionScreen)context.getHandler(300)).onUpdate();
    }
    
    public void setDistanceUnit(byte value)
    {
        this.distanceUnit = value;
        this.context.clearScreens();
    }

    public void setBacklightMode(byte value)
    {
        this.backlightMode = value;
        this.context.clearScreens();        
    }

    public void setDemoDrive(boolean value)
    {
        this.demoDrive = value;
        this.context.clearScreens();
    }
    
    public void setPauseInBackground(boolean value)
    {
        this.pauseInBackground = value;
        this.context.clearScreens();
    }

    public void setSummerTime(boolean value)
    {
        this.summerTime = value;
        this.context.clearScreens();
    }

    // restore the default options
    public void resetDefaults() {
        this.distanceUnit = 0;
        this.summerTime = false;
        this.backlightMode = 2;
        this.pauseInBackground = true;
        this.demoDrive = false;
        applyMode((byte)2, false);
        this.context.clearScreens();
        
    }

    public void applyOptions() {
        this.context.showNewScreen(7, this);
    }

    // switches to the given mode; when user is true a non-zero mode also sends key 14
    private void applyMode(byte mode, boolean user) {
        // Example: with currentMode 3 and mode 2, currentMode becomes 2 and the host volume is set
        // to 2; with mode 0 the context is only paused and currentMode is left as it is.
        if (mode != this.currentMode) {
            if (mode == 0) {
                this.context.setPaused(true);
            } else {
                // When leaving mode 0, the new mode goes into lastMode and the context resumes,
                // but currentMode stays 0, so setVolume below receives 0.
                if (this.currentMode == 0) {
                    this.lastMode = mode;
                    this.context.setPaused(false);
                } else {
                    this.currentMode = mode;
                }

                this.context.host.setVolume(this.currentMode);
            }
        }

        if (user) {
            if (mode != 0) {
                this.context.sendKey(14);
            }
        }
    }

    // true: park the current mode and switch to 0; false: go back to the last mode
    public void restoreMode(boolean day) {
        // Example: with currentMode 3, true stores 3 in lastMode and sets 0, and a later false
        // call restores 3 and sends it to the host; a second true call while at 0 keeps lastMode.
        if (day) {
            if (this.currentMode != 0) {
                this.lastMode = this.currentMode;
                this.currentMode = 0;
            }
        } else {
            this.currentMode = this.lastMode;
            this.context.host.setVolume(this.currentMode);
        }

        // Both branches update the stored level right away instead of waiting for save.
        AppSettings.volumeLevel = this.currentMode;
    }

}
