/*
 * Lists the owner's address book rows, reloaded through loadItems each time the view loads. Each
 * command passes the selected row index to a matching owner method. Back and new work without a
 * selection; every other command, and choosing a row, act only when the index falls inside the
 * owner's item count.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Favourites: the address book, sorted by name. Choosing an entry hands it to whoever asked for a
 * place, or shows its details; the other commands work on the selected entry.
 */
public class FavouritesList extends PlaceList
{
    private LocationEditScreen owner;
    private Command chooseCommand;
    private Command detailsCommand;
    private Command mapCommand;
    private Command startCommand;
    private Command endCommand;
    private Command editCommand;
    private Command deleteCommand;
    private Command newCommand;

    public FavouritesList(int id, Screen owner)
    {
        super(id, StringPool.getString(187));
        this.owner = (LocationEditScreen) owner;
        // The shared select, page up and page down commands stand for choose, route start and
        // route end here.
        this.chooseCommand = App.selectCommand;
        this.detailsCommand = App.navigator.createCommand(2, StringPool.getString(171));
        this.mapCommand = App.navigator.createCommand(2, StringPool.getString(170));
        this.startCommand = App.pageUpCommand;
        this.endCommand = App.pageDownCommand;
        this.editCommand = App.navigator.createCommand(2, StringPool.getString(252));
        this.deleteCommand = App.navigator.createCommand(2, StringPool.getString(162));
        this.newCommand = App.navigator.createCommand(2, StringPool.getString(251));
        this.addCommand(this.chooseCommand);
        this.addCommand(this.detailsCommand);
        this.addCommand(this.mapCommand);
        this.addCommand(this.startCommand);
        this.addCommand(this.endCommand);
        this.addCommand(this.editCommand);
        this.addCommand(this.deleteCommand);
        this.addCommand(this.newCommand);
        this.addCommand(App.backCommand);
    }

    public void load()
    {
        this.owner.loadItems();
        // The cursor is put back on the owner's remembered index after the rows are rebuilt.
        this.setRows(this.owner.labels, this.owner.icons, this.owner.selectedIndex);
    }

    /**
     * False for -1 (no selection) and for any row at or past itemCount, so such rows never reach
     * the owner's entry methods.
     */
    private boolean isEntry(int index)
    {
        return index >= 0 && index < this.owner.itemCount;
    }

    public void onSelect(int index)
    {
        // Choosing a row does the same as the choose command.
        if (this.isEntry(index))
        {
            this.owner.selectLocation(index);
        }
    }

    public void onCommand(Command command)
    {
        int index = this.getSelectedIndex();
        // Back and new are handled before the entry check, so they work on an empty list.
        if (command == App.backCommand)
        {
            this.owner.onUpdate();
        }
        else if (command == this.newCommand)
        {
            this.owner.confirmSave();
        }
        else if (!this.isEntry(index))
        {
            return;
        }
        else if (command == this.chooseCommand)
        {
            this.owner.selectLocation(index);
        }
        else if (command == this.detailsCommand)
        {
            this.owner.openLocation(index);
        }
        else if (command == this.mapCommand)
        {
            this.owner.showLocation(index);
        }
        else if (command == this.startCommand)
        {
            // true sets the entry as the route start and false as the end, on the same owner
            // method.
            this.owner.setLocation(index, true);
        }
        else if (command == this.endCommand)
        {
            this.owner.setLocation(index, false);
        }
        else if (command == this.editCommand)
        {
            this.owner.editLocation(index);
        }
        else if (command == this.deleteCommand)
        {
            // askRemove is given the index; the list here does not remove the row itself.
            this.owner.askRemove(index);
        }
    }
}
