/*
 * Shows the search results held by the AddressScreen that owns the view, and passes each command,
 * with the selected row, to a matching owner method. load takes the title and results from the
 * owner on every showing. A null result set becomes a single row of string 240. The previous and
 * next page commands are offered only when the owner says that way can be paged. The selected
 * index is passed on unchecked, so the owner decides what an index means.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Places found by an address search, a page of at most 20, or the recent places. Choosing one hands
 * it to whoever asked for a place; the commands show it, save it, use it for the route or page.
 */
public class PlaceResultList extends PlaceList
{
    private AddressScreen owner;
    private Command chooseCommand;
    private Command detailsCommand;
    private Command mapCommand;
    private Command saveCommand;
    private Command startCommand;
    private Command endCommand;
    private Command previousCommand;
    private Command nextCommand;

    public PlaceResultList(int id, Screen owner)
    {
        super(id, null);
        this.owner = (AddressScreen) owner;
        // Several commands are shared App objects, compared by identity in onCommand. The page-up
        // and page-down commands serve here as the start and end point commands.
        this.chooseCommand = App.selectCommand;
        this.detailsCommand = App.navigator.createCommand(2, StringPool.getString(171));
        this.mapCommand = App.navigator.createCommand(2, StringPool.getString(170));
        this.saveCommand = App.navigator.createCommand(2, StringPool.getString(241));
        this.startCommand = App.pageUpCommand;
        this.endCommand = App.pageDownCommand;
        this.previousCommand = App.navigator.createCommand(2, StringPool.getString(283));
        this.nextCommand = App.nextPageCommand;
        this.addCommand(this.chooseCommand);
        this.addCommand(this.detailsCommand);
        this.addCommand(this.mapCommand);
        this.addCommand(this.saveCommand);
        this.addCommand(this.startCommand);
        this.addCommand(this.endCommand);
        this.addCommand(App.backCommand);
    }

    public void load()
    {
        this.setTitle(this.owner.title);
        MapItem[] results = this.owner.getResults();
        String[] labels;
        Image[] icons = null;
        if (results == null)
        {
            // With no results there is one text row and no icons, so setRows clamps the selection
            // to that row.
            labels = new String[] { StringPool.getString(240) };
        }
        else
        {
            labels = new String[results.length];
            icons = new Image[results.length];
            for (int i = 0; i < results.length; i++)
            {
                labels[i] = results[i].getDisplayText(false);
                icons[i] = results[i].getIcon(true);
            }
        }
        this.setRows(labels, icons, this.getSelectedIndex());
        // Both paging commands are removed first so that a reload never leaves a stale one. In
        // MIDP, removing a command the list does not have does nothing.
        this.removeCommand(this.previousCommand);
        this.removeCommand(this.nextCommand);
        // canPage(true) asks about the previous page and canPage(false) about the next.
        if (this.owner.canPage(true))
        {
            this.addCommand(this.previousCommand);
        }
        if (this.owner.canPage(false))
        {
            this.addCommand(this.nextCommand);
        }
    }

    public void onSelect(int index)
    {
        this.owner.chooseResult(index);
    }

    /**
     * The handler ignores an index that is not a result, so the empty row does nothing.
     */
    public void onCommand(Command command)
    {
        int index = this.getSelectedIndex();
        if (command == this.chooseCommand)
        {
            this.owner.chooseResult(index);
        }
        else if (command == this.detailsCommand)
        {
            this.owner.showResultDetails(index);
        }
        else if (command == this.mapCommand)
        {
            this.owner.showResultMap(index);
        }
        else if (command == this.saveCommand)
        {
            this.owner.addResultToAddressBook(index);
        }
        else if (command == this.startCommand)
        {
            // The flag tells the owner which end of the route to set: false for the start command,
            // true for the end command.
            this.owner.setResultAsPoint(index, false);
        }
        else if (command == this.endCommand)
        {
            this.owner.setResultAsPoint(index, true);
        }
        else if (command == this.previousCommand || command == this.nextCommand)
        {
            // true pages back, false pages forward.
            this.owner.pageResults(command == this.previousCommand);
        }
        else if (command == App.backCommand)
        {
            this.owner.leaveScreen();
        }
    }
}
