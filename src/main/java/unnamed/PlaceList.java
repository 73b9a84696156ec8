package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * A place view on the phone's own list: one row per entry, each with an optional icon. The rows
 * are read again from the owning handler whenever the view is shown or its model changes;
 * choosing a row and the view's commands go back to the handler.
 */
public abstract class PlaceList extends List implements ScreenNode, CommandListener
{
    public int screenId;

    public PlaceList(int screenId, String title)
    {
        // With an IMPLICIT list, choosing a row fires List.SELECT_COMMAND, which commandAction
        // routes to onSelect.
        super(title, Choice.IMPLICIT);
        this.screenId = screenId;
        this.setCommandListener(this);
    }

    /**
     * Fills the rows from the handler; called on every showing and update.
     */
    public abstract void load();

    /**
     * A row was chosen; -1 when the list is empty.
     */
    public abstract void onSelect(int index);

    public abstract void onCommand(Command command);

    /**
     * Replaces the rows; icons may be null as a whole or per row. The selection is kept in range.
     */
    public void setRows(String[] labels, Image[] icons, int selected)
    {
        this.deleteAll();
        // Null labels give an empty list. A null label is shown as an empty row.
        int count = (labels == null) ? 0 : labels.length;
        for (int i = 0; i < count; i++)
        {
            // When there are fewer icons than labels, the remaining rows get no icon.
            Image icon = (icons != null && i < icons.length) ? icons[i] : null;
            this.append((labels[i] == null) ? "" : labels[i], icon);
        }
        if (count > 0)
        {
            // Clamps into range: selected 7 with 5 rows becomes 4, and -1 becomes 0. An empty list
            // sets no selection.
            if (selected < 0)
            {
                selected = 0;
            }
            else if (selected >= count)
            {
                selected = count - 1;
            }
            this.setSelectedIndex(selected, true);
        }
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if (command == List.SELECT_COMMAND)
        {
            // getSelectedIndex is -1 on an empty list, so onSelect must accept that.
            this.onSelect(this.getSelectedIndex());
        }
        else
        {
            this.onCommand(command);
        }
    }

    public Displayable getDisplayable()
    {
        return this;
    }

    public int getIndex()
    {
        return this.screenId;
    }

    public void dismiss()
    {
    }

    public void onShow()
    {
    }

    public void onHide()
    {
    }

    /**
     * The view comes on the display.
     */
    public void refresh()
    {
        this.load();
    }

    /**
     * The view leaves the display.
     */
    public void onResume()
    {
    }

    public void resetState()
    {
    }

    /**
     * The handler's data changed.
     */
    public void update()
    {
        this.load();
    }

    public ScreenNode[] getChildren()
    {
        return null;
    }

    public void attachChild(ScreenNode screen, boolean setDefault)
    {
    }
}
