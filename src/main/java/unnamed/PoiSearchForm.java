/*
 * A form for a point-of-interest search whose fields are read from the owning PoiScreen and
 * written straight back to it. load fills the centre, category and query from the owner's state
 * and rebuilds the recent-names choice. update runs while the form is shown and only refreshes the
 * centre icon. Every command first saves the typed name into owner.query, then passes control to
 * the owner to search, change the category, change the centre or cancel.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Point-of-interest search: around which place, in which category, and an optional name to look
 * for, with the recent names offered. The search centre and the category are changed through their
 * own commands.
 */
public class PoiSearchForm extends PlaceForm
{
    private PoiScreen owner;
    private ImageItem centreItem;
    private ImageItem categoryItem;
    private TextField queryField;
    private ChoiceGroup recentQueries;
    private Command searchCommand;
    private Command categoryCommand;
    private Command centreCommand;

    public PoiSearchForm(int id, Screen owner)
    {
        super(id, StringPool.getString(188));
        this.owner = (PoiScreen) owner;
        // The centre item starts with no label or image; load sets both from the owner.
        this.centreItem = new ImageItem(null, null, Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER, null);
        this.categoryItem = new ImageItem(StringPool.getString(242), null,
                Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER, null);
        // The name is limited to 64 characters of any kind.
        this.queryField = new TextField(StringPool.getString(253), "", 64, TextField.ANY);
        this.append(this.centreItem);
        this.append(this.categoryItem);
        this.append(this.queryField);
        this.searchCommand = App.searchCommand;
        this.categoryCommand = App.navigator.createCommand(2, StringPool.getString(242));
        this.centreCommand = App.navigator.createCommand(2, StringPool.getString(243));
        this.addCommand(this.searchCommand);
        this.addCommand(this.categoryCommand);
        this.addCommand(this.centreCommand);
        this.addCommand(App.backCommand);
    }

    /**
     * The GPS state is read first so a current-location centre shows whether there is a fix.
     */
    public void load()
    {
        // Copies the newest GPS fix into owner.gpsFix before getLocationIcon is called, so the
        // icon reflects the fix as it is now.
        this.owner.context.session.setNext(this.owner.gpsFix);
        this.centreItem.setLabel(this.owner.getTitle());
        this.centreItem.setImage(this.owner.getLocationIcon());
        this.categoryItem.setLabel(StringPool.getString(242) + ": "
                + this.owner.getCategoryLabel(this.owner.currentCategory));
        this.categoryItem.setImage(this.owner.getCategoryImage(this.owner.currentCategory));
        this.queryField.setString(this.owner.query);
        // showRecent is given the group made on the last load and returns the one to keep. Storing
        // it lets itemStateChanged recognise picks from the recent list.
        this.recentQueries = this.showRecent(this.recentQueries, this.owner.getMenuItems(), this.queryField);
    }

    /**
     * Only the centre's GPS icon can change while the form is shown; the typed text stays.
     */
    public void update()
    {
        this.owner.context.session.setNext(this.owner.gpsFix);
        // The image is set again only when the owner reports a pending change, so an unchanged fix
        // does not touch the item.
        if (this.owner.hasPendingChange())
        {
            this.centreItem.setImage(this.owner.getLocationIcon());
        }
    }

    public void itemStateChanged(Item item)
    {
        // If the text field itself changed, takeRecent is skipped. Otherwise takeRecent decides
        // whether the item was a recent-name pick that filled the field; in both cases the field's
        // text becomes the owner's query.
        if (item == this.queryField || this.takeRecent(item, this.recentQueries, this.queryField))
        {
            this.owner.query = this.queryField.getString();
        }
    }

    public void onCommand(Command command)
    {
        // Saved before the dispatch, so a name typed but not yet confirmed is kept when the
        // category or centre screens are opened. It is also what search uses.
        this.owner.query = this.queryField.getString();
        if (command == this.searchCommand)
        {
            this.owner.search();
        }
        else if (command == this.categoryCommand)
        {
            this.owner.openCategories();
        }
        else if (command == this.centreCommand)
        {
            this.owner.selectFromAddress();
        }
        else if (command == App.backCommand)
        {
            this.owner.cancel();
        }
    }
}
