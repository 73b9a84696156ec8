/*
 * Contract for a countable set of MapItem values, with bulk add, removal, clearing and a
 * membership call that returns nothing.
 */
package unnamed;

public interface ItemSet {
    int getCount();
    int getIndex();
    int getCapacity();

    void add(MapItem item);
    void addAll(MapItem[] items, int count);
    void clear();

    void remove(MapItem item);
    void contains(MapItem item);
}
