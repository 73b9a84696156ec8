package unnamed;

/**
 * A set of integers.
 * ##
 */
public class IntSet {

  public int[] items = new int[100];
  public int count = 0;


  /**
   * Create a new set.
   * ##
   */
  public IntSet() {
  }


  /**
   * Add all of this set's entries to the given set.
   * ##
   */
  public void addAll(IntSet target) {
    int newItemCount;
    newItemCount = count + target.count;
    // Grows the target for all incoming entries before skipping duplicates, so it may grow more
    // than needed.
    while(newItemCount  >= target.items.length) {
      target.grow();
    }
    for(int i = 0; i < count; ++i) {
      if(target.contains(items[i]) == false) {
        target.items[target.count] = items[i];
        ++target.count;
      }
    }
  }


  /**
   * Clear the contents.
   * ##
   */
  public void clear() {
    // Shrinks back to 100 slots so a large set releases its memory.
    if(items.length > 100) {
      items = new int[100];
    }
    count = 0;
  }


  /**
   * Add the given id unless it is already present.
   * ##
   */
  public void add(int id) {
    // Linear scan first, so adding n distinct ids costs O(n²).
    if(contains(id) == false) {
      if(count >= items.length) {
        grow();
      }
      items[count] = id;
      ++count;
    }
  }


  /**
   * Check if the list includes the given id.
   * ##
   */
  public boolean contains(int id) {
    boolean result = false;
    for(int i = 0; i < count; ++i) {
      if(id == items[i]) {
        result = true;
        break;
      }
    }
    return result;
  }


  /**
   * Find the index for the given id.
   * ##
   */
  public int indexOf(int id) {
    int result = -1;
    for(int i = 0; i < count; ++i) {
      if(id == items[i]) {
        result = i;
        break;
      }
    }
    return result;
  }


  private void grow() {
    int[] oldItems;
    oldItems = items;
    // Grows in steps of 100.
    items = new int[oldItems.length + 100];
    System.arraycopy(oldItems, 0, items, 0, oldItems.length);
  }

}
