package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * A place view on the phone's own form, for entering text and picking options. The items are
 * filled from the owning handler whenever the view is shown or its model changes; edits and the
 * view's commands go back to the handler.
 */
public abstract class PlaceForm extends Form implements ScreenNode, CommandListener, ItemStateListener
{
    public int screenId;

    public PlaceForm(int screenId, String title)
    {
        super(title);
        this.screenId = screenId;
        // The form listens to itself, so commands reach onCommand and item edits reach
        // itemStateChanged in the subclass.
        this.setCommandListener(this);
        this.setItemStateListener(this);
    }

    /**
     * Fills the items from the handler; called on every showing and update.
     */
    public abstract void load();

    public abstract void onCommand(Command command);

    /**
     * An item was changed by the user; nothing by default.
     */
    public void itemStateChanged(Item item)
    {
    }

    /**
     * Offers recent texts for a field: a popup with a blank first row, then the texts, put after
     * the given item in place of the old popup. None when there are no texts.
     */
    public ChoiceGroup showRecent(ChoiceGroup old, String[] texts, Item after)
    {
        // Walks from the end so that a deletion does not shift indexes still to be checked; every
        // copy of the old popup goes.
        for (int i = this.size() - 1; i >= 0; i--)
        {
            if (this.get(i) == old)
            {
                this.delete(i);
            }
        }
        // The old popup is removed even when no new one is made.
        if (texts == null)
        {
            return null;
        }
        ChoiceGroup recent = new ChoiceGroup(StringPool.getString(189), Choice.POPUP);
        // The blank row is index 0, which takeRecent treats as no choice, so the typed text is
        // left alone.
        recent.append("", null);
        for (int i = 0; i < texts.length; i++)
        {
            recent.append(texts[i], null);
        }
        // When the anchor item is not on the form, the popup is returned but never inserted.
        for (int i = 0; i < this.size(); i++)
        {
            if (this.get(i) == after)
            {
                this.insert(i + 1, recent);
                break;
            }
        }
        return recent;
    }

    /**
     * A recent text chosen in its popup goes into the field; false when the item is not that popup.
     */
    public boolean takeRecent(Item item, ChoiceGroup recent, TextField field)
    {
        // Index 0 is the blank row and -1 means nothing is selected; neither changes the field.
        if (item != recent || recent.getSelectedIndex() <= 0)
        {
            return false;
        }
        field.setString(recent.getString(recent.getSelectedIndex()));
        return true;
    }

    public void commandAction(Command command, Displayable displayable)
    {
        this.onCommand(command);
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
