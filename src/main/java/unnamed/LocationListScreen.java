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

  public void reset() {
    index = 0;
    AddressBook.loadAll();
    loadItems();
  }

  /**
   * A negative index keeps the current selection. An empty slot shows an error alert for 3
   * seconds.
   */
  public void showLocation(int index) {
    if (index >= 0) {
      this.index = index;
    }
    MapItem item = AddressBook.getQuickNav(this.index);
    if (item == null) {
      controller.showAlert(null, StringPool.getString(45), AlertType.ERROR, 3000);
    } else {
      char[] note = StringPool.replaceChars(37, "<LOCATION>", item.getDisplayText(false));
      controller.showNotice(note, this);
    }
  }

  public void select(int index) {
    this.index = index;
    controller.showDisplayable(this);
  }

  public void editItem(int index) {
    if (index >= 0) {
      this.index = index;
    }
    MapItem item = AddressBook.getQuickNav(this.index);
    // Copies the slot's item into the session as the destination before routing starts, so later
    // edits do not change the stored slot.
    if (item != null) {
      controller.session.destination = item.copy();
      controller.session.routeMode = controller.session.defaultRouteMode;
      controller.confirmRoute(true);
    } else {
      controller.showDisplayable(this);
    }
  }

  //--- private stuff init ---//

  private void loadItems() {
    MapItem[] items = AddressBook.getQuickNavs();
    // The arrays are sized once from the first load and reused afterwards, so the number of slots
    // must not grow later.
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
        // An empty slot shows a placeholder label, has no icon and is disabled.
        labels[i] = StringPool.getString(175);
        icons[i] = null;
        enabled[i] = false;
      }
    }
  }

  public void onClose() {
    AddressBook.clearQuickNav(index);
    loadItems();
    controller.selectScreen(103);
  }

  public void onUpdate() {
    controller.selectScreen(103);
  }

  /**
   * Reports a fixed five slots.
   */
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
    controller.selectScreen(103);
  }
  
  public void addAll(MapItem[] items, int index) {
  }
  
  public void remove(MapItem item) {
    controller.selectScreen(103);
  }
  
  public void clear() {
  }
  
  /**
   * Despite its name, this returns nothing; it closes screen 103 and shows the currently selected
   * location.
   */
  public void contains(MapItem item) {
    controller.removeScreen(103);
    showLocation(-1);
  }
}
