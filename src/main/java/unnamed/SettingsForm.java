/*
 * Shows the settings as four choice groups and passes each change to the SettingsHandler that owns
 * the view. load fills the groups from the handler's fields, and the map mode from AppSettings;
 * itemStateChanged hands every edit except the map mode to a handler setter straight away. The map
 * mode waits in mapMode until Save writes it to AppSettings, while Back has the handler read its
 * values again before leaving.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

/**
 * Settings: map mode (sliding or maneuver maps), distance units, backlight, summer time, GPS
 * simulation and muting in the background. The choices edit the handler's copies (the map mode
 * this view's own); Save stores them, Back drops them.
 */
public class SettingsForm extends PlaceForm
{
    /**
     * Cast from the Screen passed to the constructor, so building this view with any other screen
     * type throws ClassCastException.
     */
    private SettingsHandler owner;
    public int mode;
    private ChoiceGroup mapChoice;
    /** The map mode being edited, -1 when it is to be read from the settings. */
    private int mapMode = -1;
    private ChoiceGroup unitsChoice;
    private ChoiceGroup backlightChoice;
    private ChoiceGroup flagsChoice;
    private Command saveCommand;
    private Command defaultsCommand;
    private Command routeCommand;

    public SettingsForm(int id, Screen owner, int mode)
    {
        super(id, StringPool.getString(148));
        this.owner = (SettingsHandler) owner;
        this.mode = mode;
        // The map group has no label, and its entries come from AppSettings.mapModes, so the
        // selected index is itself the mode value that Save stores.
        this.mapChoice = new ChoiceGroup(null, Choice.EXCLUSIVE, AppSettings.mapModes, null);
        this.unitsChoice = new ChoiceGroup(StringPool.getString(149), Choice.EXCLUSIVE,
                AppSettings.distanceUnits, null);
        this.backlightChoice = new ChoiceGroup(StringPool.getString(150), Choice.EXCLUSIVE,
                new String[] { StringPool.getString(151), StringPool.getString(152),
                        StringPool.getString(153) }, null);
        // Order: summer time, GPS simulation, mute in background.
        this.flagsChoice = new ChoiceGroup(null, Choice.MULTIPLE,
                new String[] { StringPool.getString(154), StringPool.getString(155),
                        StringPool.getString(156) }, null);
        this.append(this.mapChoice);
        this.append(this.unitsChoice);
        this.append(this.backlightChoice);
        this.append(this.flagsChoice);
        this.saveCommand = App.navigator.createCommand(4, StringPool.getString(157));
        this.defaultsCommand = App.navigator.createCommand(2, StringPool.getString(158));
        this.routeCommand = App.navigator.createCommand(2, StringPool.getString(159));
        this.addCommand(this.saveCommand);
        this.addCommand(this.defaultsCommand);
        this.addCommand(this.routeCommand);
        this.addCommand(App.backCommand);
    }

    public void load()
    {
        // mapMode keeps an edited value across calls to load, so coming back from another screen
        // keeps an unsaved map choice; only Save and Back set it back to -1.
        if (this.mapMode < 0)
        {
            this.mapMode = AppSettings.mapMode;
        }
        // A mode past the end of the list, such as 3 with two entries, leaves the selection as it
        // is and does not throw IndexOutOfBoundsException.
        if (this.mapMode < this.mapChoice.size())
        {
            this.mapChoice.setSelectedIndex(this.mapMode, true);
        }
        int units = this.owner.distanceUnit;
        // Values outside the list, -1 among them, keep the current selection.
        if (units >= 0 && units < this.unitsChoice.size())
        {
            this.unitsChoice.setSelectedIndex(units, true);
        }
        int backlight = this.owner.backlightMode;
        if (backlight >= 0 && backlight < this.backlightChoice.size())
        {
            this.backlightChoice.setSelectedIndex(backlight, true);
        }
        // Indexes 0 to 2 follow the order the flag entries were built in.
        this.flagsChoice.setSelectedIndex(0, this.owner.summerTime);
        this.flagsChoice.setSelectedIndex(1, this.owner.demoDrive);
        this.flagsChoice.setSelectedIndex(2, this.owner.pauseInBackground);
    }

    public void itemStateChanged(Item item)
    {
        // Only the map choice is held back here; units, backlight and flags reach the handler at
        // once, and Back must undo them.
        if (item == this.mapChoice)
        {
            this.mapMode = this.mapChoice.getSelectedIndex();
        }
        else if (item == this.unitsChoice)
        {
            this.owner.setDistanceUnit((byte) this.unitsChoice.getSelectedIndex());
        }
        else if (item == this.backlightChoice)
        {
            this.owner.setBacklightMode((byte) this.backlightChoice.getSelectedIndex());
        }
        else if (item == this.flagsChoice)
        {
            // One event covers the whole MULTIPLE group, so each box is compared with the
            // handler's value and only a box that changed calls its setter.
            if (this.flagsChoice.isSelected(0) != this.owner.summerTime)
            {
                this.owner.setSummerTime(this.flagsChoice.isSelected(0));
            }
            if (this.flagsChoice.isSelected(1) != this.owner.demoDrive)
            {
                this.owner.setDemoDrive(this.flagsChoice.isSelected(1));
            }
            if (this.flagsChoice.isSelected(2) != this.owner.pauseInBackground)
            {
                this.owner.setPauseInBackground(this.flagsChoice.isSelected(2));
            }
        }
    }

    public void onCommand(Command command)
    {
        if (command == this.saveCommand)
        {
            // GuidanceThread.getRouteRenderer reads it: 1 maneuver maps, else sliding maps.
            AppSettings.mapMode = (byte) this.mapMode;
            // Reset so the next load reads the value just saved, not the edit.
            this.mapMode = -1;
            this.owner.saveAndApply();
        }
        else if (command == this.defaultsCommand)
        {
            this.owner.resetDefaults();
        }
        else if (command == this.routeCommand)
        {
            // Opens the handler's options screen and leaves every edit in place.
            this.owner.openOptionsScreen();
        }
        else if (command == App.backCommand)
        {
            // The copies are read again from the settings, so the edits are dropped.
            this.mapMode = -1;
            // init reads the handler's copies from the settings again, which discards the values
            // the setters changed while the view was open.
            this.owner.init();
            this.owner.leaveScreen();
        }
    }
}
