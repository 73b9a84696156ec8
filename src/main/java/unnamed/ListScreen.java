/*
 * Keeps an ordered list of screen items with one selected index and one pressed index, each -1
 * when unset. While active is set, pointer events go to App.overlay. Otherwise they hit-test
 * visible, enabled items in the order they were added, the first match wins, and the result goes
 * to the subclass callbacks. Arrow keys step the selection past hidden, disabled and flag-1 items,
 * unless wrapAround is off, in which case the keys go to App.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ListScreen extends App {
  public boolean wrapAround;
  private ScreenItem[] items;
  private int itemCount;
  private int selected;
  private int pressed;

  public ListScreen(int id, boolean scrollable, String title) {
    super(id, scrollable, title);
    this.items = new ScreenItem[8];
    this.selected = -1;
    this.pressed = -1;
    this.wrapAround = true;
  }

  public abstract void onItemPressed(ScreenItem item, int index, int x, int y);

  public abstract void onItemReleased(ScreenItem item, int index, int x, int y);

  public abstract void onItemDragged(ScreenItem item, int index, int x, int y);

  public abstract void onItemDeselected(ScreenItem item, int index);

  public abstract void onSelectionChanged(int oldIndex, int newIndex, boolean isDrag);

  /**
   * Returns true for any in-range index, even when the item has flag 1 or is already selected and
   * nothing changes. onSelectionChanged runs before the field updates, so it still sees the old
   * index there.
   */
  public boolean setSelected(int index, boolean isDrag) {
    boolean valid = false;

    if (index >= 0 && index < itemCount) {
      valid = true;
      if (index != selected) {
        if ((items[index].flags & 1) == 0) {
          onSelectionChanged(selected, index, isDrag);
          selected = index;
        }
      }
    } else {
      if (selected != -1) {
        onSelectionChanged(selected, -1, isDrag);
      }
      selected = -1;
    }

    return valid;
  }

  public void paint(Graphics g) {
    // When the first overlay pass paints, the contents are skipped. Otherwise the contents are
    // drawn and the overlay gets a second pass over them.
    if (!App.overlay.paintIfVisible(g, false)) {
      paintContents(g);
      App.overlay.paintIfVisible(g, true);
    }
  }

  public void paintContents(Graphics g) {
    super.paintContents(g);
    paintItems(g);
  }

  public void paintItems(Graphics g) {
    for (int i = 0; i < itemCount; ++i) {
      ScreenItem item = items[i];
      if (!item.hidden) {
        item.draw(g, i == selected);
      }
    }
  }

  /**
   * The press is recorded even when flag 1 stops the item from becoming selected.
   */
  public void pointerPressed(int x, int y) {
    if (active) {
      App.overlay.handlePointer(x, y, true);
    } else if (items != null) {
      for (int i = 0; i < itemCount; ++i) {
        ScreenItem item = items[i];
        if (!item.hidden && !item.disabled && item.contains(x, y)) {
          setSelected(i, true);
          onItemPressed(item, i, x - item.left, y - item.top);
          this.pressed = i;
          break;
        }
      }
    }
  }

  public void pointerReleased(int x, int y) {
    if (active) {
      App.overlay.handlePointer(x, y, false);
    } else if (items != null && pressed != -1) {
      ScreenItem item = items[pressed];
      // The release fires only if the pointer is still on the pressed item, and the press is
      // cleared either way.
      if (item.contains(x, y)) {
        // Passes the pressed item's index, which an unselectable item does not make selected.
        onItemReleased(item, pressed, x - item.left, y - item.top);
      }
      this.pressed = -1;
    }
  }

  public void pointerDragged(int x, int y) {
    if (!active && items != null) {
      // Dragging off the pressed item deselects it, and the search below can then pick up another
      // item, moving both selection and press without an onItemPressed call.
      if (pressed != -1) {
        ScreenItem item = items[pressed];
        if (item.contains(x, y)) {
          onItemDragged(item, pressed, x - item.left, y - item.top);
        } else {
          onItemDeselected(item, pressed);
          this.pressed = -1;
        }
      }
      if (pressed == -1) {
        for (int i = 0; i < itemCount; ++i) {
          ScreenItem item = items[i];
          if (!item.hidden && !item.disabled && item.contains(x, y)) {
            setSelected(i, true);
            this.pressed = i;
            break;
          }
        }
      }
    }
  }

  public void onFire(int repeat) {
    if (selected >= 0 && selected < itemCount) {
      ScreenItem item = items[selected];
      if (!item.hidden && !item.disabled) {
        // The fire key maps its first event to a press and its repeats to a release, passing -1,
        // -1 in place of coordinates.
        if (repeat == 0) {
          onItemPressed(item, selected, -1, -1);
        } else {
          onItemReleased(item, selected, -1, -1);
        }
      }
    }
  }

  public void onLeft(int repeat) {
    if (wrapAround) {
      // Only the first event of a held key moves the selection.
      if (repeat == 0) {
        moveSelection(false);
      }
    } else {
      super.onLeft(repeat);
    }
  }

  public void onRight(int repeat) {
    if (wrapAround) {
      if (repeat == 0) {
        moveSelection(true);
      }
    } else {
      super.onRight(repeat);
    }
  }

  public void onUp(int repeat) {
    if (wrapAround) {
      if (repeat == 0) {
        moveSelection(false);
      }
    } else {
      super.onUp(repeat);
    }
  }

  public void onDown(int repeat) {
    if (wrapAround) {
      if (repeat == 0) {
        moveSelection(true);
      }
    } else {
      super.onDown(repeat);
    }
  }

  /**
   * Position -1 is part of the cycle. With 3 items and item 2 selected, moving next goes from 3 to
   * -1, continues because -1 is not the old selection, and lands on 0. Moving back from -1 gives
   * -2, which wraps to the last item. Reaching -1 ends the loop only when nothing was selected at
   * the start.
   */
  public void moveSelection(boolean next) {
    if (itemCount <= 1) {
      return;
    }

    int step = next ? 1 : -1;
    int index = selected;
    do {
      index += step;
      if (index >= itemCount) {
        index = -1;
      } else if (index < -1) {
        index = itemCount - 1;
      }
      if (index >= 0) {
        if (items[index].hidden
                                            || items[index].disabled) {
          // Because this item isn't visible or focusable skip it
          continue;
        }
        if ((items[index].flags & 1) != 0) {
          // This item isn't selectable so skip it
          continue;
        }
      } else if (index == selected) {
        // Ran out of items so break out with no item selected
        index = -1;
      } else {
        continue;
      }
      break;
    } while (true);

    if (index != -1) {
      setSelected(index, false);
    } else {
      selected = index;
    }
  }

  /**
   * Drops every item and the selection, keeping the grown array.
   */
  public void clearList() {
    // References are cleared so the array does not keep removed items alive.
    for (int i = 0; i < itemCount; ++i) {
      items[i] = null;
    }
    itemCount = 0;
    selected = -1;
    pressed = -1;
  }

  public int addItem(ScreenItem item) {
    if (itemCount >= items.length) {
      // When full, the array grows by 8 slots, so a ninth item makes it 16 long. The return value
      // is the new item's index.
      ScreenItem[] tmpItems = new ScreenItem[items.length + 8];
      System.arraycopy(items, 0, tmpItems, 0, items.length);
      items = tmpItems;
    }
    items[itemCount] = item;
    ++itemCount;
    return itemCount - 1;
  }
}
