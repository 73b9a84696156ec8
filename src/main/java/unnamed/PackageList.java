package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

/**
 * Package choice of the login: one line per entry of the ChoiceList, marked when chosen. Select
 * toggles the entry under the cursor, OK sends the choice and the details command opens the
 * entry's description. Selection mode 3 allows several entries, any other mode exactly one.
 */
public class PackageList extends List implements ScreenNode, CommandListener
{
    private int id;
    private ChoiceList owner;
    private Command detailsCommand;

    public PackageList(final int id, final Screen owner) {
        // owner must be a ChoiceList. Any other Screen fails the cast here.
        super(((ChoiceList) owner).title, List.IMPLICIT);
        this.id = id;
        this.owner = (ChoiceList) owner;
        this.setCommandListener(this);
    }

    public int getIndex() {
        return this.id;
    }

    public void dismiss() {
        if (this.owner.description != null && this.owner.description.length() > 0) {
            this.setTicker(new Ticker(this.owner.description));
        }
        // String 268 is the details label the place and SMS views use.
        this.detailsCommand = App.navigator.createCommand(2, StringPool.getString(268));
        this.addCommand(App.okCommand);
        this.addCommand(this.detailsCommand);
        if (App.exitCommand != null) {
            this.addCommand(App.exitCommand);
        }
        this.fillEntries();
    }

    /**
     * Rewrites the lines from the list's state, keeping the cursor where it was.
     */
    private void fillEntries() {
        // The cursor is read before deleteAll, which leaves the list empty.
        final int cursor = this.getSelectedIndex();
        this.deleteAll();
        if (this.owner.items == null) {
            return;
        }
        for (int i = 0; i < this.owner.items.length; ++i) {
            boolean chosen;
            // With a checked array every entry carries its own mark and several may be set.
            // Without it, only selectedIndex is marked. checked must be at least as long as items.
            if (this.owner.checked != null) {
                chosen = this.owner.checked[i];
            }
            else {
                chosen = i == this.owner.selectedIndex;
            }
            final String mark = (this.owner.checked != null) ? (chosen ? "[x] " : "[ ] ") : (chosen ? "(o) " : "( ) ");
            this.append(mark + this.owner.items[i], null);
        }
        // getSelectedIndex returns -1 on an empty list, so on the first fill the cursor goes to
        // owner.currentItem instead.
        if (cursor >= 0 && cursor < this.size()) {
            this.setSelectedIndex(cursor, true);
        }
        else if (this.owner.currentItem >= 0 && this.owner.currentItem < this.size()) {
            this.setSelectedIndex(this.owner.currentItem, true);
        }
    }

    public void commandAction(final Command command, final Displayable displayable) {
        // The navigator sees every command first, and a command it handles goes no further.
        if (App.navigator != null && App.navigator.handleCommand(command)) {
            return;
        }
        final int index = this.getSelectedIndex();
        if (command == List.SELECT_COMMAND) {
            if (index >= 0) {
                // toggleItem asks the controller to refresh the current screen, which redraws
                // the marks through update().
                this.owner.toggleItem(index);
            }
        }
        else if (command == App.okCommand) {
            this.owner.submitSelection();
        }
        else if (command == this.detailsCommand) {
            if (index >= 0) {
                this.owner.showItemDetails((short) index);
            }
        }
    }

    public Displayable getDisplayable() {
        return this;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void refresh() {
        this.fillEntries();
    }

    public void onResume() {
    }

    public void resetState() {
    }

    public void update() {
        this.fillEntries();
    }

    public ScreenNode[] getChildren() {
        return null;
    }

    public void attachChild(final ScreenNode screenNode, final boolean b) {
    }
}
