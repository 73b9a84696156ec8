package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

// route options screen; picks start and end points through an AddressScreen
// and receives the picked point through the ItemSet interface

public class RouteSelectionScreen extends Screen implements ItemSet {
    public byte routeType;          // route type being edited
    public byte routeOption;        // route option being edited
    public int routeFlags;          // route flag bits being edited

    /**
     * Starts at -1 on load so the first version check after loading reports a change.
     */
    private int lastFixStatus;                     // last seen fix status
    /**
     * Read back by getCount and getIndex and decides in add which point is replaced.
     */
    private int mode = 0;                            // 1 while picking the start point, 2 for the end point
    private ScreenNode routeSettings;    // created on first use
    public AddressScreen pointPicker;                  // point picker
    public GpsFix gpsFix = new GpsFix();

    public RouteSelectionScreen(int id, AppController app) {
        super(id, app);
    }

    public void init() {
        this.routeType = this.context.session.routeType;
        this.routeOption = this.context.session.routeOption;
        this.lastFixStatus = -1;
    }

    public ScreenNode getRouteSettings() {
        // Created once and reused on later updates.
        if (this.routeSettings == null) {
            this.routeSettings = this.context.getOrCreateScreen(301, this);
        }

        return this.routeSettings;
    }

    public void onUpdate()
    {
        this.routeType = this.context.session.routeType;
        this.routeOption = this.context.session.routeOption;
        this.routeFlags = this.context.session.routeFlags;
        this.context.pushScreen(getRouteSettings());
    }
    
    // open the point picker for the start point
    public void openStartPicker() {
        this.mode = 1;

        if (this.pointPicker == null) {
            this.pointPicker = (AddressScreen)this.context.getHandler(601);
        }

        this.pointPicker.start(this);
    }

    // open the point picker for the end point
    public void openEndPicker() {
        this.mode = 2;

        if (this.pointPicker == null) {
            this.pointPicker = (AddressScreen)this.context.getHandler(601);
        }

        this.pointPicker.start(this);
    }

    public void closeMenu() {
        // Dropped so the next picker opening fetches handler 601 again.
        this.pointPicker = null;
        this.context.confirmRoute(false);
    }

    public String getStartLabel() {
        return describeItem(this.context.session.startPoint, false, UiSettings.level, (byte)1);
    }

    public String getEndLabel() {
        return describeItem(this.context.session.endPoint, false, UiSettings.level, (byte)2);
    }

    public Image getStartIcon() {
        return this.context.session.startPoint.getIcon(this.gpsFix.fixStatus == 1);
    }

    public Image getEndIcon() {
        return this.context.session.endPoint.getIcon(this.gpsFix.fixStatus == 1);
    }

    // true if the start point has type 12 and the fix status changed since the last check
    public boolean startChanged() {
        return (this.context.session.startPoint.type == 12 && fixStatusChanged());
    }

    // true if the end point has type 12 and the fix status changed since the last check
    public boolean endChanged() {
        return (this.context.session.endPoint.type == 12 && fixStatusChanged());
    }

    /**
     * Has the side effect of recording the version; a change is reported to only one caller.
     */
    private boolean fixStatusChanged() {
        boolean changed = false;

        if (this.lastFixStatus != this.gpsFix.fixStatus) {
            this.lastFixStatus = this.gpsFix.fixStatus;
            changed = true;
        }

        return changed;
    }

    // show nearby places for the start point
    public void onStartClick() {
        // An empty point first asks navigateFirst; if that fails nothing is shown.
        if (this.context.session.startPoint == this.context.session.currentLocation && !this.context.navigateFirst(true)) {
            return;
        }
        
        this.context.showNearby(this.context.session.startPoint);
    }

    // show nearby places for the end point, or an error if it is not usable
    public void onEndClick() {
        if (this.context.session.endPoint == this.context.session.currentLocation) {
            if (!this.context.navigateFirst(true)) {
                return;
            }
        } else if (this.context.session.endPoint.type == -1) {
            this.context.showAlert(null, StringPool.getString(50), AlertType.ERROR, 5000);
            return;
        }
        
        this.context.showNearby(this.context.session.endPoint);
    }

    // show the start point in a list
    public void onStartLongClick() {
        if (this.context.session.startPoint == this.context.session.currentLocation && !this.context.navigateFirst(true)) {
            return;
        }
        
        this.context.showList(this.context.session.startPoint, this);
    }
    
    // show the end point in a list
    public void onEndLongClick() {
        if (this.context.session.endPoint == this.context.session.currentLocation) {
            if (!this.context.navigateFirst(true)) {
                return;
            }
        } else if (this.context.session.endPoint.type == -1) {
            this.context.showAlert(null, StringPool.getString(50), AlertType.ERROR, 5000);
            return;
        }
        
        this.context.showList(this.context.session.endPoint, this);
    }
    
    // toggle route flag bits
    public void toggleOption(int id) {
        // XOR, so calling twice with the same bits restores the flags; id may hold several bits.
        this.routeFlags ^= id;
        this.context.clearScreens();
    }

    // copy the edited values into the session
    public void copyToSettings() {
        this.context.session.routeType = this.routeType;
        this.context.session.routeOption = this.routeOption;
        this.context.session.routeFlags = routeFlags;
    }

    // store the route settings in the config and close the screen
    public void applyRoute() {
        copyToSettings();

        AppSettings.routeType = this.context.session.routeType;
        // Stored as a boolean, so only whether the option is 0 survives in the config.
        AppSettings.showTraffic = (this.context.session.routeOption == 0);
        AppSettings.alertDistance = this.context.session.routeFlags;
        AppSettings.settingsDirty = true;
        leaveScreen();
    }

    // retrieve icon associated with route type by index
    public Image getRouteIcon(byte routeType) {
        String name = null;

        // Any unknown type falls to the fastest icon, so this never returns null.
        switch (routeType) {
        case 0:
        default:
            name = "/i/general/fastest.png";
            break;
        case 1:
            name = "/i/general/shortest.png";
            break;
        case 2:
            name = "/i/general/pedestrian.png";
        }

        if (name == null) {
            return null;
        } else {
            return ImageCache.getImage(name);
        }
    }

    // icon for a map display mode
    public Image getModeIcon(byte mode) {
        String name = null;

        // Modes other than 0 and 1 give null.
        switch (mode) {
        case 0:
            name = "/i/general/sliding_maps.png";
            break;
        case 1:
            name = "/i/general/maneuver_maps.png";
        }

        if (name == null) {
            return null;
        } else {
            return ImageCache.getImage(name);
        }
    }

    // show the route screen for the end point or the start point
    public void pickPoint(boolean end) {
        MapItem point = end ? this.context.session.endPoint : this.context.session.startPoint;

        if (point == this.context.session.currentLocation) {
            if (!this.context.navigateFirst(true)) {
                return;
            }
        } else if (point.type == -1) {
            this.context.showAlert(null, StringPool.getString(50), AlertType.ERROR, 5000);
            return;
        }

        this.context.showRoute(point, this);
    }

    // which point is being picked
    public int getCount() {
        return this.mode;
    }
    
    // which point is being picked
    public int getIndex() {
        return this.mode;
    }

    // always 0
    public int getCapacity() {
        return 0;
    }

    // store the picked point as start or end point
    public void add(MapItem point) {
        if (this.mode == 1) {
            // Stores a copy so later edits to the picked item do not change the session point; the
            // current location is kept itself, so it follows the GPS.
            this.context.session.startPoint = point == this.context.session.currentLocation ? point : point.copy();
        } else {
            this.context.session.endPoint = point == this.context.session.currentLocation ? point : point.copy();
        }

        // Goes back to the route screen after either point is stored.
        this.context.selectScreen(300);
    }

    // no effect
    public void addAll(MapItem[] points, int count) {}

    // no effect
    public void remove(MapItem point) {}
    public void contains(MapItem point) {}
    public void clear()
    {
    }

}
