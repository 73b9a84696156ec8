/*
 * A three-row menu for the route planner (start, destination, route options) drawn from the owning
 * RouteSelectionScreen and the session. load builds the rows from the owner's labels and icons and
 * the session's route type. update reloads only when the owner reports a change to the start or
 * the end. Row choices and commands are passed to the owner's pickers, map and nearby actions, or
 * route calculation, depending on the focused row.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * The route planner: start, destination and the route options. Choosing the start or the
 * destination picks a new place for it; the commands show the selected point or search around it,
 * and calculate the route.
 */
public class RoutePlannerList extends PlaceList
{
    /**
     * Row positions in the list; onSelect and onCommand compare the focused index against them.
     */
    private static final int START = 0;
    private static final int END = 1;
    private static final int OPTIONS = 2;

    private RouteSelectionScreen owner;
    private Command routeCommand;
    private Command chooseCommand;
    private Command detailsCommand;
    private Command mapCommand;
    private Command nearbyCommand;

    public RoutePlannerList(int id, Screen owner)
    {
        super(id, StringPool.getString(166));
        this.owner = (RouteSelectionScreen) owner;
        this.routeCommand = App.navigator.createCommand(4, StringPool.getString(169));
        this.chooseCommand = App.selectCommand;
        this.detailsCommand = App.navigator.createCommand(2, StringPool.getString(171));
        this.mapCommand = App.navigator.createCommand(2, StringPool.getString(170));
        this.nearbyCommand = App.navigator.createCommand(2, StringPool.getString(172));
        this.addCommand(this.routeCommand);
        this.addCommand(this.chooseCommand);
        this.addCommand(this.detailsCommand);
        this.addCommand(this.mapCommand);
        this.addCommand(this.nearbyCommand);
        this.addCommand(App.backCommand);
    }

    /**
     * The GPS state is read first so a current-location point shows whether there is a fix.
     */
    public void load()
    {
        // Copies the newest fix into owner.gpsFix before the labels and icons are asked for, so a
        // current-location point reflects the fix as it is now.
        this.owner.context.session.setNext(this.owner.gpsFix);
        String[] labels = new String[3];
        Image[] icons = new Image[3];
        labels[START] = this.owner.getStartLabel();
        icons[START] = this.owner.getStartIcon();
        labels[END] = this.owner.getEndLabel();
        icons[END] = this.owner.getEndIcon();
        // The session's routeType indexes AppSettings.routeTypes, so type 1 shows the options
        // title, ": ", then routeTypes[1].
        labels[OPTIONS] = StringPool.getString(159) + ": "
                + AppSettings.routeTypes[this.owner.context.session.routeType];
        icons[OPTIONS] = this.owner.getRouteIcon(this.owner.context.session.routeType);
        // The current focus is passed back in, so reloading keeps the same row selected.
        this.setRows(labels, icons, this.getSelectedIndex());
    }

    /**
     * Only the GPS icons of the points can change while the planner is shown.
     */
    public void update()
    {
        this.owner.context.session.setNext(this.owner.gpsFix);
        // The non-short-circuit | calls endChanged even when startChanged is already true; either
        // one being true reloads all three rows.
        if (this.owner.startChanged() | this.owner.endChanged())
        {
            this.load();
        }
    }

    public void onSelect(int index)
    {
        // An index outside 0 to 2, such as -1 for no focus, matches no case and does nothing.
        switch (index)
        {
            case START:
                this.owner.openStartPicker();
                break;
            case END:
                this.owner.openEndPicker();
                break;
            case OPTIONS:
                this.owner.onUpdate();
                break;
        }
    }

    public void onCommand(Command command)
    {
        // The focused row decides what the details, map and nearby commands act on.
        int index = this.getSelectedIndex();
        if (command == this.routeCommand)
        {
            // Calculating the route is started by the owner's closeMenu.
            this.owner.closeMenu();
        }
        else if (command == this.chooseCommand)
        {
            this.onSelect(index);
        }
        else if (command == App.backCommand)
        {
            this.owner.leaveScreen();
        }
        else if (index == START || index == END)
        {
            // The point commands act only on the start or destination row; on the options row they
            // do nothing.
            if (command == this.detailsCommand)
            {
                // The argument is true for the destination and false for the start; for example,
                // END gives pickPoint(true).
                this.owner.pickPoint(index == END);
            }
            else if (command == this.mapCommand)
            {
                if (index == START)
                {
                    this.owner.onStartClick();
                }
                else
                {
                    this.owner.onEndClick();
                }
            }
            else if (command == this.nearbyCommand)
            {
                if (index == START)
                {
                    this.owner.onStartLongClick();
                }
                else
                {
                    this.owner.onEndLongClick();
                }
            }
        }
    }
}
