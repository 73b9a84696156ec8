package unnamed;

/**
 * Edits copies of config values so nothing reaches Config until save runs.
 */
public class AvoidOptions extends Screen {
    public byte currentMode;
    public byte lastMode = 2;          // last non-zero mode, restored when leaving mode 0

    public byte avoidTolls;
    public boolean avoidFerries;
    public byte avoidHighways;
    public boolean avoidUnpaved;
    public boolean avoidTraffic;     // demo drive; a change reopens the GPS source on save


    public AvoidOptions(int id, AppController app) {
        super(id, app);
    }

    public void init() {
        super.init();
        this.avoidTolls = AppSettings.navigationMode;
        this.avoidFerries = AppSettings.avoidHighways;
        this.avoidHighways = AppSettings.screenMode;
        this.currentMode = AppSettings.screenRotation;
        this.avoidUnpaved = AppSettings.soundEnabled;
        this.avoidTraffic = AppSettings.keepScreenOn;
    }

    public void save() {
        AppSettings.navigationMode = this.avoidTolls;
        AppSettings.avoidHighways = this.avoidFerries;
        AppSettings.screenMode = this.avoidHighways;
        AppSettings.screenRotation = this.currentMode;
        AppSettings.soundEnabled = this.avoidUnpaved;

        // Only a real change of this flag reopens the GPS source (simulated or the receiver).
        if (AppSettings.keepScreenOn != this.avoidTraffic) {
            AppSettings.keepScreenOn = this.avoidTraffic;
            this.context.session.gpsReopen = true;
        }

        // Set on every save, even when no value changed.
        AppSettings.settingsDirty = true;
    }

    public void saveAndApply() {
        save();
        leaveScreen();
    }

    public void openOptionsScreen() {
        ((RouteSelectionScreen)context.getHandler(300)).onUpdate();
    }
    
    public void setTollsMode(byte value)
    {
        this.avoidTolls = value;
        this.context.clearScreens();
    }

    public void setHighwayMode(byte value)
    {
        this.avoidHighways = value;
        this.context.clearScreens();        
    }

    public void setAvoidTraffic(boolean value)
    {
        this.avoidTraffic = value;
        this.context.clearScreens();
    }
    
    public void setAvoidUnpaved(boolean value)
    {
        this.avoidUnpaved = value;
        this.context.clearScreens();
    }

    public void setAvoidFerries(boolean value)
    {
        this.avoidFerries = value;
        this.context.clearScreens();
    }

    // restore the default options
    public void resetDefaults() {
        this.avoidTolls = 0;
        this.avoidFerries = false;
        this.avoidHighways = 2;
        this.avoidUnpaved = true;
        this.avoidTraffic = false;
        // Passing false keeps key 14 from being sent during a reset.
        applyMode((byte)2, false);
        this.context.clearScreens();
        
    }

    public void applyOptions() {
        this.context.showNewScreen(7, this);
    }

    // switches to the given mode; when user is true a non-zero mode also sends key 14
    private void applyMode(byte mode, boolean user) {
        if (mode != this.currentMode) {
            // Switching to mode 0 only pauses; currentMode is left as it was here.
            if (mode == 0) {
                this.context.setPaused(true);
            } else {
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
        if (day) {
            if (this.currentMode != 0) {
                this.lastMode = this.currentMode;
                this.currentMode = 0;
            }
        } else {
            this.currentMode = this.lastMode;
            this.context.host.setVolume(this.currentMode);
        }

        // Runs on both paths so the config always holds the mode in effect afterwards.
        AppSettings.screenRotation = this.currentMode;
    }

}
