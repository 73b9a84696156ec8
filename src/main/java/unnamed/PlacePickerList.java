/*
 * Lists the ways to pick a place and passes the chosen row to the AddressScreen that owns the
 * view. Each load rebuilds the rows along with the entries table that maps a row back to its kind,
 * asking the owner for the title, labels and icons. onSelect and the choose command look the row
 * up in that table and call the owner's matching method. Back ends the step on the owner before
 * popping the view.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Picks a place for whoever asked (the route planner, favourites, quick navigation, a POI search
 * centre): by address, by intersection, from the favourites, from the points of interest, from the
 * recent places, or the current location. The title names the place being picked.
 */
public class PlacePickerList extends PlaceList
{
    /**
     * Kinds of row. ADDRESS and INTERSECTION are also passed to the owner, as its mode and as keys
     * for its label and icon.
     */
    private static final int ADDRESS = 0;
    private static final int INTERSECTION = 1;
    private static final int FAVOURITES = 2;
    private static final int POI = 3;
    private static final int RECENT = 4;
    private static final int HERE = 5;

    private AddressScreen owner;
    /**
     * Kind of each row, by row index, rebuilt by every load. It is needed because the rows shift
     * up when FAVOURITES is left out.
     */
    private int[] entries;
    private Command chooseCommand;
    public int rowHeight;
    public int mode;
    public int tabIndex;

    public PlacePickerList(int id, Screen owner, int rowHeight, int mode, int tabIndex)
    {
        super(id, StringPool.getString(182));
        this.owner = (AddressScreen) owner;
        this.rowHeight = rowHeight;
        this.mode = mode;
        this.tabIndex = tabIndex;
        this.chooseCommand = App.selectCommand;
        this.addCommand(this.chooseCommand);
        this.addCommand(App.backCommand);
    }

    /**
     * The favourites are not offered while a place is being picked for the favourites themselves.
     */
    public void load()
    {
        String title = this.owner.getStepTitle();
        // A null step title keeps the title already set, at first string 182 from the constructor.
        if (title != null)
        {
            this.setTitle(title);
        }
        boolean favourites = this.owner.canGoBack();
        this.entries = favourites
                ? new int[] { ADDRESS, INTERSECTION, FAVOURITES, POI, RECENT, HERE }
                : new int[] { ADDRESS, INTERSECTION, POI, RECENT, HERE };
        String[] labels = new String[this.entries.length];
        Image[] icons = new Image[this.entries.length];
        for (int i = 0; i < this.entries.length; i++)
        {
            switch (this.entries[i])
            {
                case ADDRESS:
                case INTERSECTION:
                    labels[i] = this.owner.getLabel(this.entries[i]);
                    icons[i] = this.owner.getIcon(this.entries[i]);
                    break;
                case FAVOURITES:
                    labels[i] = StringPool.getString(187);
                    icons[i] = null;
                    break;
                case POI:
                    labels[i] = StringPool.getString(188);
                    icons[i] = null;
                    break;
                case RECENT:
                    labels[i] = StringPool.getString(189);
                    icons[i] = null;
                    break;
                case HERE:
                    labels[i] = StringPool.getString(206);
                    icons[i] = ImageCache.getImage("/i/general/gps.png", true);
                    break;
            }
        }
        // The old selection is read before setRows clears the rows, and setRows clamps it. For
        // example, with six rows and HERE (row 5) selected, a reload with five rows gives 4, which
        // is HERE again in the shorter list.
        this.setRows(labels, icons, this.getSelectedIndex());
    }

    public void onSelect(int index)
    {
        // Guards against the -1 that PlaceList passes for an empty list.
        if (index < 0 || index >= this.entries.length)
        {
            return;
        }
        switch (this.entries[index])
        {
            case ADDRESS:
            case INTERSECTION:
                // Switches the owner to address or intersection entry and has it redraw its
                // choice.
                this.owner.mode = this.entries[index];
                this.owner.refreshChoice();
                break;
            case FAVOURITES:
                this.owner.showFavoritesList();
                break;
            case POI:
                this.owner.showDetailScreen();
                break;
            case RECENT:
                this.owner.requestLocations();
                break;
            case HERE:
                this.owner.useSelectedLocation();
                break;
        }
    }

    /**
     * Leaving hands the asker an empty answer and drops this picking level.
     */
    public void onCommand(Command command)
    {
        if (command == this.chooseCommand)
        {
            this.onSelect(this.getSelectedIndex());
        }
        else if (command == App.backCommand)
        {
            this.owner.finishStep();
            this.owner.pop();
        }
    }
}
