package unnamed;

/**
 * A simple list of integers.
 * ##
 */
public class IntList implements IntCollection {

  private int[] items = new int[100];
  private int count;


  /**
   * Create an empty int list.
   * ##
   */
  public IntList() {
  }


  /**
   * Add an item.
   * ##
   */
  public void add(int i) {
    // Grows by half when full: 100 becomes 150, then 225.
    if(count >= items.length) {
      ensureCapacity(count * 150 / 100);
    }
    items[count] = i;
    count++;
  }


  private void ensureCapacity(int capacity) {
    int[] newItems;
    if(capacity > items.length) {
      newItems = new int[capacity];
      System.arraycopy(items, 0, newItems, 0, count);
      items = newItems;
    }
  }


  /**
   * Clear the contents.
   * ##
   */
  public void clear() {
    // Keeps the array; stale values beyond count are never read.
    count = 0;
  }


  /**
   * Get the list length.
   * ##
   */
  public int size() {
    return count;
  }


  /**
   * Get the item at the given index.
   * ##
   */
  public int get(int index) {
    // Out-of-range indices return 0, which cannot be told apart from a stored 0.
    if(index < 0 || index >= count) {
      return 0;
    }
    return items[index];
  }

}
