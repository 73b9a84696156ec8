/*
 * Shows the owner's current address book entry above three text fields. Save passes the name,
 * phone and address fields to the owner's updateAddress; back calls the owner's onUpdate without
 * saving.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Edits one favourite before it is stored: its name, phone number and address. The place itself
 * is shown above the fields.
 */
public class FavouriteEditForm extends PlaceForm
{
    private LocationEditScreen owner;
    private StringItem placeItem;
    private TextField nameField;
    private TextField phoneField;
    private TextField addressField;
    private Command saveCommand;

    public FavouriteEditForm(int id, Screen owner)
    {
        super(id, StringPool.getString(187));
        this.owner = (LocationEditScreen) owner;
        this.placeItem = new StringItem(null, "");
        this.nameField = new TextField(StringPool.getString(220), "", 100, TextField.ANY);
        this.phoneField = new TextField(StringPool.getString(218), "", 100, TextField.ANY);
        // The address field allows 200 characters; the name and phone fields allow 100.
        this.addressField = new TextField(StringPool.getString(216), "", 200, TextField.ANY);
        this.append(this.placeItem);
        this.append(this.nameField);
        this.append(this.phoneField);
        this.append(this.addressField);
        this.saveCommand = App.navigator.createCommand(4, StringPool.getString(157));
        this.addCommand(this.saveCommand);
        this.addCommand(App.backCommand);
        AddressBookEntry entry = this.owner.getCurrent();
        // With no current entry, the place line and all three fields stay empty.
        if (entry != null)
        {
            this.placeItem.setText(entry.data.getDisplayText(false));
            this.nameField.setString(entry.name);
            // The phone field is filled from the entry's kind and the address field from its path;
            // save returns them in that same order after the name.
            this.phoneField.setString(entry.kind);
            this.addressField.setString(entry.path);
        }
    }

    /**
     * The fields are filled once, when the view is made for the entry being edited.
     */
    public void load()
    {
    }

    public void onCommand(Command command)
    {
        if (command == this.saveCommand)
        {
            // The text is passed as typed, and an empty field gives an empty string.
            this.owner.updateAddress(this.nameField.getString(), this.phoneField.getString(),
                    this.addressField.getString());
        }
        else if (command == App.backCommand)
        {
            this.owner.onUpdate();
        }
    }
}
