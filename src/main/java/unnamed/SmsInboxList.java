/*
 * List view of the SMS inbox that SmsHandler holds. load notes which messages are unread, asks the
 * handler to refresh its list, builds one row per message and then sets the previously unread rows
 * in bold. Open and Delete check the row index against the handler's current messages before
 * passing it on, and Back leaves the screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The SMS inbox: places received by SMS, newest first, each as its sender and text. Choosing one
 * opens it (703); a message can also be deleted from here.
 */
public class SmsInboxList extends PlaceList
{
    /**
     * Created once when the class loads and shared by every bold row.
     */
    private static final Font BOLD = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private SmsHandler owner;
    private Command openCommand;
    private Command deleteCommand;

    public SmsInboxList(int id, Screen owner)
    {
        super(id, StringPool.getString(267));
        this.owner = (SmsHandler) owner;
        this.openCommand = App.selectCommand;
        this.deleteCommand = App.navigator.createCommand(2, StringPool.getString(162));
        this.addCommand(this.openCommand);
        this.addCommand(this.deleteCommand);
        this.addCommand(App.backCommand);
    }

    /**
     * Listing the messages marks them all read; the ones unread until now are listed in bold.
     */
    public void load()
    {
        // The unread set must be taken before refreshMessages, because after that call the flags
        // no longer show which messages were new.
        SmsMessage[] before = SmsHandler.takeMessages(false);
        Vector unread = new Vector();
        for (int i = 0; before != null && i < before.length; i++)
        {
            if (before[i].unread)
            {
                unread.addElement(before[i]);
            }
        }
        SmsMessage[] messages = this.owner.refreshMessages();
        String[] labels;
        Image[] icons = null;
        // With no messages a single placeholder row is shown, and icons stays null.
        if (messages == null)
        {
            labels = new String[] { StringPool.getString(272) };
        }
        else
        {
            labels = new String[messages.length];
            icons = new Image[messages.length];
            for (int i = 0; i < messages.length; i++)
            {
                SmsMessage m = messages[i];
                String text = m.text;
                // A message without text falls back to its place's display text; for example,
                // sender "555" and an empty text give "555: " followed by the place text.
                if ((text == null || text.length() == 0) && m.item != null)
                {
                    text = m.item.getDisplayText(false);
                }
                labels[i] = m.sender + ": " + text;
                icons[i] = (m.item == null) ? null : m.item.getIcon(true);
            }
        }
        // The handler's selectedIndex puts the cursor back on the row last used.
        this.setRows(labels, icons, this.owner.selectedIndex);
        for (int i = 0; messages != null && i < messages.length; i++)
        {
            // Vector.contains uses equals, which SmsMessage does not override, so only message
            // objects that refreshMessages returns unchanged as the same instances get bolded.
            if (unread.contains(messages[i]))
            {
                this.setFont(i, BOLD);
            }
        }
    }

    private boolean hasMessage(int index)
    {
        // The index is checked against the handler's messages at the time of the command, so a row
        // index past their end is ignored.
        SmsMessage[] messages = SmsHandler.takeMessages(false);
        return messages != null && index >= 0 && index < messages.length;
    }

    public void onSelect(int index)
    {
        if (this.hasMessage(index))
        {
            this.owner.openMessage(index);
        }
    }

    public void onCommand(Command command)
    {
        // The index is read once, before the command is known, and serves Open and Delete alike.
        int index = this.getSelectedIndex();
        if (command == this.openCommand)
        {
            this.onSelect(index);
        }
        else if (command == this.deleteCommand)
        {
            if (this.hasMessage(index))
            {
                this.owner.confirmDelete(index);
            }
        }
        else if (command == App.backCommand)
        {
            this.owner.leaveScreen();
        }
    }
}
