/*
 * Lists and edits the entries held by AddressBook, with current and selectedIndex naming the entry
 * being worked on. loadItems builds the labels and icons from the stored entries and keeps
 * selectedIndex in range. The other public methods load an entry into current before they show,
 * edit, remove or route it. Steps that wait on a notice store a pendingAction first, and onClose
 * carries out the matching step when the notice closes. New entries come from onLocationChosen, or
 * from add after confirmSave, and are edited on screen 651 before they are inserted.
 */
package unnamed;

public class LocationEditScreen extends Screen implements Callback, ItemSet {

    /**
     * Values of pendingAction. onClose acts on these three, and any other value, including the
     * initial 0, makes it do nothing.
     */
    private static final int ACTION_ADDRESS_REJECTED = 1;
    private static final int ACTION_CONFIRM_DELETE = 2;
    private static final int ACTION_CONFIRM_REPLACE = 3;

    /**
     * Entry count as of the last loadItems; isFull checks it against 100.
     */
    public int itemCount;

    /**
     * Parallel to icons and to AddressBook's entries, and rebuilt by loadItems.
     */
    public String[] labels;
    public javax.microedition.lcdui.Image[] icons;

    /**
     * Position in AddressBook of current. It is set to -1 after a delete, which loadItems clamps
     * back to 0.
     */
    public int selectedIndex;
    /**
     * Set true by init; setParent makes it true only when the parent's getCount is 4.
     */
    public boolean changed;
    private ItemSet parent;

    /**
     * Screen selected after an entry is saved; init points it at this screen.
     */
    public int returnScreenId;
    private int pendingAction;
    /**
     * Set by confirmSave so that the next add builds a new entry from its item instead of only
     * reselecting screen 650.
     */
    private boolean confirming;

    /**
     * The entry being shown or edited; a new one is not in AddressBook until it is saved.
     */
    private AddressBookEntry current;

    public LocationEditScreen(int id, AppController host) {
        super(id, host);
    }

    public void init() {
        confirming = false;
        selectedIndex = 0;
        changed = true;

        AddressBook.loadAll();
        returnScreenId = id;
    }

    /**
     * Records where picked items go, then pushes the screen obtained for id 650 with this as its
     * owner.
     */
    public void setParent(ItemSet set) {
        parent = set;

        if (parent.getCount() == 4) {
            changed = true;
        } else {
            changed = false;
        }
        context.pushScreen(context.getOrCreateScreen(650, this));
    }

    public void openLocation(int index) {
        current = AddressBook.getEntry(index);
        selectedIndex = index;
        MapItem item = current.data;
        context.showPlace(item, current.name, item.getIcon(true), current.path, current.kind, this);
    }

    /**
     * A parent with a capacity other than 1 receives the entry's map item through add. With no
     * parent, or a capacity of 1, the place is shown as in openLocation.
     */
    public void selectLocation(int index) {
        current = AddressBook.getEntry(index);
        selectedIndex = index;
        MapItem item = current.data;
        if (parent != null) {
            if (parent.getCapacity() == 1) {
                context.showPlace(item, current.name, item.getIcon(true), current.path, current.kind, this);
            } else {
                parent.add(item);
            }
        } else {
            context.showPlace(item, current.name, item.getIcon(true), current.path, current.kind, this);
        }
    }

    /**
     * A negative index keeps the current entry and selection, which is how contains calls it. The
     * removal itself is done by onClose under ACTION_CONFIRM_DELETE.
     */
    public void askRemove(int index) {
        if (index >= 0) {
            current = AddressBook.getEntry(index);
            selectedIndex = index;
        }
        pendingAction = ACTION_CONFIRM_DELETE;
        char[] msg = StringPool.replaceChars(35, "<LOCATION>", current.toString());
        context.showNotice(msg, this);
    }

    /**
     * A negative index edits the current entry, which is how remove calls it.
     */
    public void editLocation(int index) {
        if (index >= 0) {
            selectedIndex = index;
            current = AddressBook.getEntry(index);
        }
        context.showNewScreen(651, this);
    }

    public AddressBookEntry getCurrent() {
        return current;
    }

    public void updateAddress(String name, String phone, String email) {
        // The name is checked before current is renamed, so the check runs against names already
        // stored. A match waits for the replace notice; otherwise the entry is stored at once.
        boolean duplicate = AddressBook.containsName(name);
        AddressBookEntry entry = current;
        // Null fields are stored as empty strings.
        entry.name = name != null ? name : "";
        entry.kind = phone != null ? phone : "";
        entry.path = email != null ? email : "";
        if (duplicate) {
            char[] text = StringPool.replaceChars(36, "<LOCATION>", current.toString());
            pendingAction = ACTION_CONFIRM_REPLACE;
            context.showNotice(text, this);
        } else {
            dropEdited();
            // insertEntry returns the position the entry landed in, and that becomes the
            // selection.
            selectedIndex = AddressBook.insertEntry(current);
            context.selectScreen(returnScreenId);
        }
    }

    /**
     * A stored entry being edited leaves its old place first, so that it is stored once, under
     * its new name.
     */
    private void dropEdited() {
        // The identity check leaves the stored entry at selectedIndex alone when current is a new
        // entry that is not yet in the book.
        if (AddressBook.getEntry(selectedIndex) == current) {
            AddressBook.removeEntry(selectedIndex);
        }
    }

    public void saveNewAddress(String title, String address, String postal) {
        // A null or blank title falls back to the display text of the entry's map item.
        if (title == null || title.trim().length() == 0) {
            title = current.data.getDisplayText(true);
        }
        if (current.setAddress(title, address, postal)) {
            finishScreen();
        } else {
            // When setAddress refuses, nothing is stored, and onClose then reloads current from
            // the stored entry, which drops the edits.
            pendingAction = ACTION_ADDRESS_REJECTED;
            context.showNotice(StringPool.getChars(39), this);
        }
    }

    /**
     * Stores the edited entry and returns to the screen it was opened from.
     */
    private void finishScreen() {
        selectedIndex = AddressBook.insertEntry(current);
        context.selectScreen(returnScreenId);
    }

    public void confirmSave() {
        // isFull shows its own alert, so a full book simply returns here.
        if (isFull()) {
            return;
        }
        confirming = true;
        context.showResult(this);
    }

    /**
     * The index is kept in returnScreenId so the saved entry can later return to that screen.
     */
    public void onLocationChosen(MapItem item, int index) {
        if (isFull()) {
            return;
        }
        // Items of type -1 cannot be stored; an error alert shows for 5000 ms instead.
        if (item.type == -1) {
            context.showAlert(null, StringPool.getString(48), javax.microedition.lcdui.AlertType.ERROR, 5000);
            return;
        }
        returnScreenId = index;
        current = new AddressBookEntry();
        current.data = item;
        // Type 13 items are cast to PoiItem, and their name and city are prefilled from it.
        if (item.type == 13) {
            PoiItem media = (PoiItem) item;
            current.name = media.placeName;
            current.path = media.placeAddress;
        }
        context.showNewScreen(651, this);
    }

    public void loadItems() {
        AddressBookEntry[] entries = AddressBook.getEntries();
        itemCount = entries.length;
        // The arrays are reallocated only when the entry count changes.
        if (labels == null || labels.length != itemCount) {
            labels = new String[itemCount];
            icons = new javax.microedition.lcdui.Image[itemCount];
        }
        for (int i = 0; i < itemCount; ++i) {
            String text = entries[i].toString();
            // Entries with empty text get pooled string 174 as their label.
            labels[i] = text.length() > 0 ? text : StringPool.getString(174);
            icons[i] = entries[i].data.getIcon(true);
        }
        // With 3 entries and selectedIndex 5, the selection becomes 2. With no entries it becomes
        // -1, and current is left unchanged.
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        if (selectedIndex >= itemCount) {
            selectedIndex = itemCount - 1;
        }
        if (selectedIndex >= 0) {
            current = AddressBook.getEntry(selectedIndex);
        }
    }

    public boolean isFull() {
        boolean full = false;
        if (itemCount >= 100) {
            context.showAlert(null, StringPool.getString(49), javax.microedition.lcdui.AlertType.ERROR, 5000);
            full = true;
        }
        return full;
    }

    public void onClose() {
        switch (pendingAction) {
            case ACTION_ADDRESS_REJECTED: {
                current = AddressBook.getEntry(selectedIndex);
                context.dropScreensAndShow(2);
                break;
            }
            case ACTION_CONFIRM_DELETE: {
                AddressBook.removeEntry(selectedIndex);
                // The -1 makes the next loadItems select the first entry.
                selectedIndex = -1;
                context.dropScreensAndShow(1);
                break;
            }
            case ACTION_CONFIRM_REPLACE: {
                // Same store step as the non-duplicate path of updateAddress.
                dropEdited();
                selectedIndex = AddressBook.insertEntry(current);
                context.selectScreen(returnScreenId);
                break;
            }
        }
    }

    public void onUpdate() {
        context.dropScreensAndShow(1);
    }

    /**
     * Without a parent this reports 4, the value getCount returns.
     */
    public int getIndex() {
        if (parent == null) {
            return 4;
        }
        return parent.getIndex();
    }

    public int getCount() {
        return 4;
    }

    public int getCapacity() {
        return 0;
    }

    public void add(MapItem item) {
        // After confirmSave, the item becomes a new entry prefilled as in onLocationChosen. The
        // stack is unwound to screen 650 before screen 651 opens over it.
        if (confirming) {
            confirming = false;
            current = new AddressBookEntry();
            current.data = item;
            if (item.type == 13) {
                PoiItem media = (PoiItem) item;
                current.name = media.placeName;
                current.path = media.placeAddress;
            }

            context.unwindToScreen(650);
            context.showNewScreen(651, this);
        } else {
            context.selectScreen(650);
        }
    }

    public void addAll(MapItem[] items, int count) {
    }

    public void remove(MapItem item) {
        // Returns to screen 650 and opens the current entry for editing.
        context.unwindToScreen(650);
        editLocation(-1);
    }

    public void contains(MapItem item) {
        // Returns to screen 650 and asks to delete the current entry.
        context.unwindToScreen(650);
        askRemove(-1);
    }

    public void clear() {
    }

    public void showLocation(int index) {
        current = AddressBook.getEntry(index);
        selectedIndex = index;
        MapItem item = current.data;
        context.showNearby(item);
    }

    /**
     * Makes the entry's map item the session's start point when start is true, and its end point
     * otherwise.
     */
    public void setLocation(int index, boolean start) {
        current = AddressBook.getEntry(index);
        selectedIndex = index;
        MapItem item = current.data;
        if (start) {
            context.session.startPoint = item;
        } else {
            context.session.endPoint = item;
        }
        context.restoreStack(true, false);
    }
}
