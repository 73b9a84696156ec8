/*
 * A form that edits the route type, the traffic switch and the avoid flags held by the owning
 * RouteSelectionScreen. load sets the three choice groups from the owner's routeType, routeOption
 * and routeFlags. itemStateChanged writes each change back to those owner fields at once. Save
 * hands the result to owner.applyRoute, and back leaves through owner.leaveScreen.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * Route options: the route type, traffic on or off, and the kinds of road to avoid. Nothing
 * reaches the session until the options are saved.
 */
public class RouteOptionsForm extends PlaceForm
{
    /** Avoid flag bits, in the order of the avoid choices. */
    private static final int[] AVOID_BITS = { 1, 2, 4, 8, 16 };
    /**
     * String ids of the avoid choices, paired with AVOID_BITS by position: choice 0 has text 247
     * and bit 1, choice 4 has text 250 and bit 16.
     */
    private static final int[] AVOID_TEXTS = { 247, 246, 248, 249, 250 };

    private RouteSelectionScreen owner;
    private ChoiceGroup typeChoice;
    private ChoiceGroup trafficChoice;
    private ChoiceGroup avoidChoice;
    private Command saveCommand;

    public RouteOptionsForm(int id, Screen owner)
    {
        super(id, StringPool.getString(159));
        this.owner = (RouteSelectionScreen) owner;
        this.typeChoice = new ChoiceGroup(StringPool.getString(173), Choice.EXCLUSIVE);
        // A type's position in AppSettings.routeTypes is its route-type value, and the icon is
        // fetched with that same value as a byte.
        for (int i = 0; i < AppSettings.routeTypes.length; i++)
        {
            Image icon = this.owner.getRouteIcon((byte) i);
            this.typeChoice.append(AppSettings.routeTypes[i], icon);
        }
        // A MULTIPLE group with a single element works as one checkbox for traffic.
        this.trafficChoice = new ChoiceGroup(null, Choice.MULTIPLE);
        this.trafficChoice.append(StringPool.getString(280), null);
        this.avoidChoice = new ChoiceGroup(null, Choice.MULTIPLE);
        for (int i = 0; i < AVOID_TEXTS.length; i++)
        {
            this.avoidChoice.append(StringPool.getString(AVOID_TEXTS[i]), null);
        }
        this.append(this.typeChoice);
        this.append(this.trafficChoice);
        this.append(this.avoidChoice);
        this.saveCommand = App.navigator.createCommand(4, StringPool.getString(157));
        this.addCommand(this.saveCommand);
        this.addCommand(App.backCommand);
    }

    public void load()
    {
        int type = this.owner.routeType;
        // A stored type outside the listed types leaves the exclusive group's selection unchanged
        // instead of failing.
        if (type >= 0 && type < this.typeChoice.size())
        {
            this.typeChoice.setSelectedIndex(type, true);
        }
        // routeOption 0 means traffic on, so the box is ticked only for 0. Unticking it below
        // writes 1.
        this.trafficChoice.setSelectedIndex(0, this.owner.routeOption == 0);
        for (int i = 0; i < AVOID_BITS.length; i++)
        {
            // Each avoid box shows its bit in routeFlags. For example, flags 5 (1 + 4) ticks the
            // first and third boxes.
            this.avoidChoice.setSelectedIndex(i, (this.owner.routeFlags & AVOID_BITS[i]) != 0);
        }
    }

    /**
     * Each avoid choice that changed toggles its bit.
     */
    public void itemStateChanged(Item item)
    {
        if (item == this.typeChoice)
        {
            this.owner.routeType = (byte) this.typeChoice.getSelectedIndex();
        }
        else if (item == this.trafficChoice)
        {
            this.owner.routeOption = (byte) (this.trafficChoice.isSelected(0) ? 0 : 1);
        }
        else if (item == this.avoidChoice)
        {
            // The group reports only that something changed, so every box is compared with its
            // bit. toggleOption is called only for bits that differ: with flags 5 and the second
            // box newly ticked, only bit 2 is toggled.
            for (int i = 0; i < AVOID_BITS.length; i++)
            {
                boolean set = (this.owner.routeFlags & AVOID_BITS[i]) != 0;
                if (this.avoidChoice.isSelected(i) != set)
                {
                    this.owner.toggleOption(AVOID_BITS[i]);
                }
            }
        }
    }

    public void onCommand(Command command)
    {
        if (command == this.saveCommand)
        {
            // The edits are already in the owner's fields; applyRoute is what carries them on.
            this.owner.applyRoute();
        }
        else if (command == App.backCommand)
        {
            this.owner.leaveScreen();
        }
    }
}
