/*
 * A list of quick-nav slots whose rows and selection come from the owning LocationListScreen's
 * labels, icons and index. Each command acts on the focused row's slot: go, set or ask to clear.
 * The owner decides what each one means for that slot.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Quick navigation: the five quick-nav places. Choosing a stored place routes to it, choosing an
 * empty one asks for a place to store there.
 */
public class QuickNavList extends PlaceList
{
    private LocationListScreen owner;
    private Command goCommand;
    private Command setCommand;
    private Command deleteCommand;

    public QuickNavList(int id, Screen owner)
    {
        super(id, StringPool.getString(160));
        this.owner = (LocationListScreen) owner;
        this.goCommand = App.selectCommand;
        this.setCommand = App.navigator.createCommand(2, StringPool.getString(161));
        this.deleteCommand = App.navigator.createCommand(2, StringPool.getString(162));
        this.addCommand(this.goCommand);
        this.addCommand(this.setCommand);
        this.addCommand(this.deleteCommand);
        this.addCommand(App.backCommand);
    }

    public void load()
    {
        // The owner's index is passed as the row to select, so the focus goes back to the slot
        // chosen last.
        this.setRows(this.owner.labels, this.owner.icons, this.owner.index);
    }

    public void onSelect(int index)
    {
        // getSelectedIndex gives -1 when no row is focused; that case and any other negative index
        // is ignored, here and for the set and delete commands.
        if (index >= 0)
        {
            this.owner.goToSlot(index);
        }
    }

    public void onCommand(Command command)
    {
        // Read once, for every command; only back does not use it.
        int index = this.getSelectedIndex();
        if (command == this.goCommand)
        {
            this.onSelect(index);
        }
        else if (command == this.setCommand)
        {
            if (index >= 0)
            {
                this.owner.setSlot(index);
            }
        }
        else if (command == this.deleteCommand)
        {
            if (index >= 0)
            {
                this.owner.askClearSlot(index);
            }
        }
        else if (command == App.backCommand)
        {
            this.owner.leaveScreen();
        }
    }
}
