package unnamed;

/**
 * A list of ints: add, length, value by index, plus clear.
 */
public interface IntCollection
{
    public void add(int i);
    
    public int size();
    
    public int get(int index);
    
    public void clear();
}
