/*
 * Shows one page of point-of-interest results held by the owning PoiScreen and sends every choice
 * back to it. load reads the owner's page bounds, total and pois array to build the rows and
 * title, and to decide which page commands to show. Selecting a row first stores its page-relative
 * index in the owner's selectedPoi, then asks the owner to take the result or open its details.
 * Paging, going back and refilling the list are all left to the owner.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * One page (at most 20) of the points of interest found. Choosing one hands it to whoever asked
 * for a place, or shows its details; the page commands load the previous or next page.
 */
public class PoiResultList extends PlaceList
{
    private PoiScreen owner;
    private Command chooseCommand;
    private Command detailsCommand;
    private Command previousCommand;
    private Command nextCommand;

    public PoiResultList(int id, Screen owner)
    {
        super(id, null);
        this.owner = (PoiScreen) owner;
        this.chooseCommand = App.selectCommand;
        this.detailsCommand = App.navigator.createCommand(2, StringPool.getString(171));
        this.previousCommand = App.navigator.createCommand(2, StringPool.getString(283));
        this.nextCommand = App.nextPageCommand;
        this.addCommand(this.chooseCommand);
        this.addCommand(this.detailsCommand);
        this.addCommand(App.backCommand);
    }

    /**
     * The title gives the range shown and the total, e.g. "21-40 / 57".
     */
    public void load()
    {
        // The row count is the width of the page window; if pageEnd is below pageOffset it is
        // clamped to zero, so the arrays below are never given a negative size.
        int count = this.owner.pageEnd - this.owner.pageOffset;
        if (count < 0)
        {
            count = 0;
        }
        this.setTitle((this.owner.pageOffset + 1) + "-" + this.owner.pageEnd + " / "
                + this.owner.totalCount);
        String[] labels = new String[count];
        Image[] icons = new Image[count];
        for (int i = 0; i < count; i++)
        {
            // pois is indexed from 0 for the current page, not by the overall result number. On
            // the page 21-40, row 0 is pois[0].
            PoiItem poi = this.owner.pois[i];
            labels[i] = poi.getDisplayText(false);
            icons[i] = this.owner.getImage(poi);
        }
        // The owner's selectedPoi is passed in as the row to select, so a selection made earlier
        // is shown again when the list is reloaded.
        this.setRows(labels, icons, this.owner.selectedPoi);
        // Both page commands are taken off before they are added back. This way each reload shows
        // only the commands that fit the current page, and none is added twice.
        this.removeCommand(this.previousCommand);
        this.removeCommand(this.nextCommand);
        if (this.owner.pageOffset > 0)
        {
            this.addCommand(this.previousCommand);
        }
        if (this.owner.pageEnd < this.owner.totalCount)
        {
            this.addCommand(this.nextCommand);
        }
    }

    private boolean select(int index)
    {
        // Only indexes of rows on this page are accepted. This rejects the -1 that
        // getSelectedIndex gives when nothing is selected, so selectedPoi is never set outside the
        // page.
        if (index >= 0 && index < this.owner.pageEnd - this.owner.pageOffset)
        {
            this.owner.selectedPoi = index;
            return true;
        }
        return false;
    }

    public void onSelect(int index)
    {
        if (this.select(index))
        {
            this.owner.selectResult();
        }
    }

    public void onCommand(Command command)
    {
        // The focused row is read once, before the dispatch; the page and back commands do not use
        // it.
        int index = this.getSelectedIndex();
        if (command == this.chooseCommand)
        {
            this.onSelect(index);
        }
        else if (command == this.detailsCommand)
        {
            if (this.select(index))
            {
                this.owner.openSelectedPoi();
            }
        }
        else if (command == this.previousCommand)
        {
            this.owner.pageResults(true);
        }
        else if (command == this.nextCommand)
        {
            this.owner.pageResults(false);
        }
        else if (command == App.backCommand)
        {
            this.owner.leaveScreen();
        }
    }
}
