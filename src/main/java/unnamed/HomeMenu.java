package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * Home menu: one entry per job of the application, laid out in rows of `columns` entries. Choosing
 * an entry asks the home handler to open the screen of that id; the Exit entry ends the program.
 */
public class HomeMenu extends ListScreen {

    /** Item id of the Exit entry; every other entry carries the screen id it opens. */
    private static final int EXIT_ID = -1;

    private Screen owner;
    private int columns;
    private int cursorPos;
    private int scrollOffset;
    private int selectedEntry = -1;
    private ScreenItem[] entries;
    private int entryCount;

    /**
     * mode is the number of entries per row (1 gives a plain list); cursorPos is the entry
     * selected when the menu is first shown.
     */
    public HomeMenu(int id, Screen owner, int mode, int cursorPos) {
        super(id, false, UiSettings.localeName);
        this.owner = owner;
        // A mode of 0 or less falls back to one column. This also keeps the width division in
        // addEntry from dividing by zero.
        this.columns = mode > 0 ? mode : 1;
        this.cursorPos = cursorPos;
        this.commandMask = 15;
        this.wrapAround = true;
        // Room for the 13 entries dismiss adds when the SMS inbox is present. addEntry grows the
        // array by 4 when more come.
        this.entries = new ScreenItem[13];
    }

    public void dismiss() {
        super.dismiss();
        addCommandSlot(App.selectCommand);
        // Labels come from the string table where the code names the string for that job; the
        // other jobs have no string of their own in the code, so they carry a plain label.
        addEntry(400, "Navigation");
        addEntry(601, "Address search");
        addEntry(610, "Points of interest");
        addEntry(650, "Favourites");
        addEntry(103, "Quick navigation");
        addEntry(300, StringPool.getString(400));
        // The SMS places exist only with feature 700, like the SMS commands.
        if (App.navigator.isValidCode(700)) {
            addEntry(702, "SMS inbox");
        }
        addEntry(101, StringPool.getString(383));
        addEntry(111, "Bluetooth GPS search");
        addEntry(5, StringPool.getString(384));
        addEntry(4, "Help");
        addEntry(1, StringPool.getString(140));
        addEntry(EXIT_ID, StringPool.getString(307));
        // A cursor position past the last entry falls back to the first. For example, 12 without
        // the SMS inbox, where only 12 entries exist.
        setSelected(cursorPos < entryCount ? cursorPos : 0, false);
    }

    private void addEntry(int screenId, String label) {
        // The screen width less a 4-pixel margin on each side and 4 pixels between columns. For a
        // 240-pixel screen in 2 columns: (240 - 8 - 4) / 2 = 114.
        int width = (screenWidth - 8 - (columns - 1) * 4) / columns;
        IconTextRow row = new IconTextRow(width, 0, screenId, null, true,
                TextUtils.applyBidiString(label).toCharArray(), columns > 1 ? -1 : 0);
        if (entryCount >= entries.length) {
            ScreenItem[] grown = new ScreenItem[entries.length + 4];
            System.arraycopy(entries, 0, grown, 0, entries.length);
            entries = grown;
        }
        entries[entryCount++] = row;
        addItem(row);
    }

    /**
     * Places the entries row by row below the title, 4 pixels in from the sides and apart, moved
     * up by the scroll offset. A row is as tall as its tallest entry.
     */
    private void layoutEntries() {
        int y = contentHeight + 4 - scrollOffset;
        int rowHeight = 0;
        for (int i = 0; i < entryCount; ++i) {
            ScreenItem entry = entries[i];
            int column = i % columns;
            // A new row starts at column 0; the first row keeps the starting y.
            if (column == 0 && i > 0) {
                y += rowHeight + 4;
                rowHeight = 0;
            }
            entry.top = y;
            entry.bottom = y + entry.height;
            // x is the 4-pixel margin plus one entry width and gap for each column before it.
            entry.place(4 + column * (entry.width + 4), 0);
            if (entry.height > rowHeight) {
                rowHeight = entry.height;
            }
        }
    }

    public void onLoad() {
        layoutEntries();
        // selectedEntry stays -1 until the first selection change; showEntry then does nothing.
        showEntry(selectedEntry);
    }

    /**
     * Scrolls just enough to bring the entry fully on screen.
     */
    private void showEntry(int index) {
        if (index < 0 || index >= entryCount) {
            return;
        }
        ScreenItem item = entries[index];
        int shift = 0;
        // On a 320-pixel screen, an entry whose bottom is 330 moves everything up by 330 - 316 =
        // 14.
        if (item.bottom > screenHeight - 4) {
            shift = item.bottom - (screenHeight - 4);
        } else if (item.top < contentHeight + 4) {
            shift = item.top - (contentHeight + 4);
        }
        if (shift != 0) {
            scrollOffset += shift;
            layoutEntries();
        }
    }

    public void onCommand(Command command) {
        if (command == App.selectCommand) {
            onFire(1);
        } else {
            super.onCommand(command);
        }
    }

    private void open(ScreenItem item) {
        // The Exit entry carries -1 rather than a screen id, so it never reaches select.
        if (item.itemId == EXIT_ID) {
            ((HomeHandler) owner).exit();
        } else {
            ((HomeHandler) owner).select(item.itemId);
        }
    }

    public void onItemPressed(ScreenItem item, int index, int x, int y) {
    }

    /**
     * A fire release or a pointer release on the entry opens it.
     */
    public void onItemReleased(ScreenItem item, int index, int x, int y) {
        open(item);
    }

    public void onItemDragged(ScreenItem item, int index, int x, int y) {
    }

    public void onItemDeselected(ScreenItem item, int index) {
    }

    /**
     * Keyboard moves scroll the new entry into view; a pointer picks an entry already in view.
     */
    public void onSelectionChanged(int oldIndex, int newIndex, boolean isDrag) {
        selectedEntry = newIndex;
        // Before the menu is shown, only the selection is kept; onLoad scrolls to it.
        if (shown) {
            if (!isDrag) {
                showEntry(newIndex);
            }
            ((Canvas) canvas).repaint();
        }
    }
}
