/*
 * Screen for the quick-navigation slots kept by AddressBook: loadItems mirrors them into parallel
 * label, icon and enabled arrays, and index records the slot each action works on. Callback and
 * ItemSet methods set, clear or route to that slot, then return to screen 103.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

/**
 *  QuickNav list.
 */
public class LocationListScreen extends Screen implements ItemSet, Callback {


  public Image[] icons;
  public String[] labels;
  public boolean[] enabled;

  public int index;

  public LocationListScreen(int id, AppController controller) {
    super(id, controller);
  }

  public void init() {
    index = 0;
    AddressBook.loadAll();
    loadItems();
  }

  public void askClearSlot(int index) {
    // A negative index keeps the slot chosen earlier, which is how contains passes -1.
    if (index >= 0) {
      this.index = index;
    }
    MapItem item = AddressBook.getQuickNav(this.index);
    if (item == null) {
      // An empty slot cannot be cleared, so an error alert shows for 3000 ms instead.
      context.showAlert(null, StringPool.getString(45), AlertType.ERROR, 3000);
    } else {
      char[] note = StringPool.replaceChars(37, "<LOCATION>", item.getDisplayText(false));
      context.showNotice(note, this);
    }
  }

  public void setSlot(int index) {
    this.index = index;
    context.showResult(this);
  }

  public void goToSlot(int index) {
    if (index >= 0) {
      this.index = index;
    }
    MapItem item = AddressBook.getQuickNav(this.index);
    if (item != null) {
      context.session.endPoint = item.copy();
      context.session.routeMode = 0;
      context.confirmRoute(true);
    } else {
      context.showResult(this);
    }
  }

  //--- private stuff init ---//

  private void loadItems() {
    MapItem[] items = AddressBook.getQuickNavs();
    // Arrays are sized once, from the first AddressBook result; later calls reuse them, so the
    // slot count must not grow.
    if (enabled == null) {
      enabled = new boolean[items.length];
      labels = new String[items.length];
      icons = new Image[items.length];
    }
    for (int i = 0; i < items.length; i++) {
      MapItem item = items[i];
      if (item != null) {
        labels[i] = item.getDisplayText(false);
        icons[i] = item.getIcon(true);
        enabled[i] = true;
      } else {
        // Empty slots show string 175 with no icon and are marked disabled.
        labels[i] = StringPool.getString(175);
        icons[i] = null;
        enabled[i] = false;
      }
    }
  }

  /**
   * Clears the slot at index, then reloads the arrays so the labels match before returning to
   * screen 103.
   */
  public void onClose() {
    AddressBook.clearQuickNav(index);
    loadItems();
    context.selectScreen(103);
  }

  public void onUpdate() {
    context.selectScreen(103);
  }

  public int getCount() {
    return 5;
  }
  
  public int getIndex() {
    return 5;
  }
  
  public int getCapacity() {
    return 0;
  }
  
  public void add(MapItem item) {
    item = item.copy();
    AddressBook.setQuickNav(index, item);
    loadItems();
    context.selectScreen(103);
  }
  
  public void addAll(MapItem[] items, int index) {
  }
  
  public void remove(MapItem item) {
    context.selectScreen(103);
  }
  
  public void clear() {
  }
  
  /**
   * Despite its name, this returns nothing; it closes screen 103 and asks whether to clear the
   * selected slot.
   */
  public void contains(MapItem item) {
    context.unwindToScreen(103);
    askClearSlot(-1);
  }
}
