package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Popup menu over a view: a column of text entries, each carrying the action id that its owner
 * runs through onMenu when the entry is chosen. Switched-off entries are hidden and skipped. The
 * column scrolls so that the selected entry stays on screen.
 */
public class Menu extends ListScreen {

    /**
     * A menu entry; its text can be changed while the menu exists.
     */
    public static class Entry extends IconTextRow {
        public Entry(int width, int id, char[] text) {
            super(width, 0, id, null, true, text, 0);
        }

        public void setText(String text) {
            configure(width, 0, null, true, TextUtils.applyBidiString(text).toCharArray(), 0);
        }
    }

    private App owner;
    private Entry[] entries;
    private int entryCount;
    private int scrollOffset;

    public Menu(int id, App owner) {
        super(id, owner.fullScreen, null);
        this.owner = owner;
        // There is room for 8 entries at first, and addItem grows the array 8 at a time.
        this.entries = new Entry[8];
        this.commandMask = 15;
        // Menus are built by their owners, not by ScreensLoader, so dismiss() is never run.
        addCommandSlot(App.backCommand);
    }

    /**
     * A titled menu takes the id that follows its owner's.
     */
    public Menu(String title, App owner) {
        super(owner.getIndex() + 1, owner.fullScreen, title);
        this.owner = owner;
        this.entries = new Entry[8];
        this.commandMask = 15;
        // Menus are built by their owners, not by ScreensLoader, so dismiss() is never run.
        addCommandSlot(App.backCommand);
    }

    /**
     * Removes every entry.
     */
    public void reset() {
        // The list items and the entries array are cleared together, so their indices stay
        // aligned.
        clearList();
        for (int i = 0; i < entryCount; ++i) {
            // Slots are nulled so the removed entries can be collected.
            entries[i] = null;
        }
        entryCount = 0;
        scrollOffset = 0;
    }

    public Entry addItem(int id, int textId) {
        return addItem(id, 0, textId);
    }

    /**
     * Adds an entry with the text of string textId; flags 0x1 makes it unselectable.
     */
    public Entry addItem(int id, int flags, int textId) {
        // Entries are 8 pixels narrower than the screen, matching the 4-pixel margin on each side.
        Entry entry = new Entry(screenWidth - 8, id, TextUtils.applyBidi(StringPool.getChars(textId)));
        entry.flags = flags;
        // Growth in steps of 8: the ninth entry makes the array 16 long.
        if (entryCount >= entries.length) {
            Entry[] grown = new Entry[entries.length + 8];
            System.arraycopy(entries, 0, grown, 0, entries.length);
            entries = grown;
        }
        entries[entryCount++] = entry;
        // Added to the list in the same order as entries, which onSelectionChanged relies on to
        // map an index to an entry.
        addItem(entry);
        layoutEntries();
        return entry;
    }

    /**
     * The entry with the given action id, or null.
     */
    public Entry getItem(int id) {
        for (int i = 0; i < entryCount; ++i) {
            if (entries[i].itemId == id) {
                return entries[i];
            }
        }
        return null;
    }

    /**
     * Shows or hides the entry with the given action id; an unknown id changes nothing.
     */
    public void setItemEnabled(int id, boolean enabled) {
        Entry entry = getItem(id);
        // hidden equals enabled only when the state actually changes, so a repeated call skips the
        // relayout and repaint.
        if (entry != null && entry.hidden == enabled) {
            entry.hidden = !enabled;
            entry.disabled = !enabled;
            layoutEntries();
            if (shown) {
                ((Canvas) canvas).repaint();
            }
        }
    }

    /**
     * Stacks the visible entries below the title, 4 pixels in from each side and 2 apart, moved
     * up by the scroll offset.
     */
    private void layoutEntries() {
        // Example: with contentHeight 20 and no scroll, the first entry starts at y 24, and a
        // 16-pixel entry puts the next at 42.
        int y = contentHeight + 4 - scrollOffset;
        for (int i = 0; i < entryCount; ++i) {
            Entry entry = entries[i];
            if (!entry.hidden) {
                entry.top = y;
                entry.bottom = y + entry.height;
                entry.place(4, 0);
                y = entry.bottom + 2;
            }
        }
    }

    public void onLoad() {
        layoutEntries();
    }

    public void onItemPressed(ScreenItem item, int index, int x, int y) {
    }

    /**
     * Choosing an entry hands its id to the owner, which closes the menu.
     */
    public void onItemReleased(ScreenItem item, int index, int x, int y) {
        owner.onMenu(item.itemId);
    }

    public void onItemDragged(ScreenItem item, int index, int x, int y) {
    }

    public void onItemDeselected(ScreenItem item, int index) {
    }

    /**
     * Scrolls just enough to bring the newly selected entry fully on screen.
     */
    public void onSelectionChanged(int oldIndex, int newIndex, boolean isDrag) {
        // A negative index (no selection) or a drag leaves the scroll offset as it is.
        if (newIndex < 0 || isDrag) {
            return;
        }
        // The list holds the entries in the same order, hidden ones included.
        ScreenItem item = entries[newIndex];
        int shift = 0;
        // Example: with screenHeight 200 and an entry bottom at 210, the shift is 14, so the
        // bottom ends at 196.
        if (item.bottom > screenHeight - 4) {
            shift = item.bottom - (screenHeight - 4);
        } else if (item.top < contentHeight + 4) {
            shift = item.top - (contentHeight + 4);
        }
        if (shift != 0) {
            scrollOffset += shift;
            layoutEntries();
        }
        ((Canvas) canvas).repaint();
    }
}
