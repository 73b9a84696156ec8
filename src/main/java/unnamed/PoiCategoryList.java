package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The point-of-interest categories under one category. Choosing one with subcategories opens
 * them; choosing a leaf makes it the search category. Back goes up one level.
 */
public class PoiCategoryList extends PlaceList
{
    private PoiScreen owner;
    private Command chooseCommand;

    public PoiCategoryList(int id, Screen owner)
    {
        super(id, null);
        // The owner must be a PoiScreen; any other Screen throws ClassCastException here.
        this.owner = (PoiScreen) owner;
        this.chooseCommand = App.selectCommand;
        this.addCommand(this.chooseCommand);
        this.addCommand(App.backCommand);
    }

    public void load()
    {
        this.setTitle(this.owner.getCategoryLabel(this.owner.selectedCategory));
        // setRows clamps the owner's selectedIndex, so an index from another level still lands on
        // a row.
        this.setRows(this.owner.getCategoryNames(), this.owner.getCategoryImages(),
                this.owner.selectedIndex);
    }

    public void onSelect(int index)
    {
        // Rejects -1 from an empty list and any index past the rows.
        if (index >= 0 && index < this.size())
        {
            this.owner.selectCategory(index);
        }
    }

    public void onCommand(Command command)
    {
        if (command == this.chooseCommand)
        {
            this.onSelect(this.getSelectedIndex());
        }
        else if (command == App.backCommand)
        {
            this.owner.goUpCategory();
        }
    }
}
