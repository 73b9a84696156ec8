package unnamed;

/**
 * Keyed buffer contract; implementations define the meaning of counts and slots.
 */
public interface TrackBuffer {

  public void setFlag(int secondsTime, boolean failure);

  // APPEND BYTES TO THE BUFFER
  public int appendBytes(int count, byte[] bytes);

  public int addItem(int key, LinkList tile);

  public int removeItem(int count, LinkList tile);

  public int addEntry(int time, NodeHeader bytePos);

  // LOCK AND UNLOCK
  public void setLocked(boolean locked);

  // How many entries can we store
  public int getCapacity();

  // HEAD OF THE QUEUE OF KEYS
  public int getHead();

  public int getTail();

  // HOW MANY KEYS IN THE QUEUE
  public int getCount();

  // OFFSET IN BUFFER
  public int getOffset();

  // LIMIT OF THE BUFFER
  public int getLimit();

  // GET THE KEYS FOR THE INDEX
  public int[] getKeys();

  // GET THE VALUES FOR THE INDEX
  public int[] getValues();

  public boolean isEmpty();

  public boolean isFull();

  public void setActive(boolean down);

  public boolean isActive();

  /**
   * Replaces this buffer's contents with those of buf.
   */
  public void copyFrom(TrackBuffer buf);

  public void setCount(int secondsTime);

  public void setOffset(int amount);

  public void writeRange(byte[] out, int times, int lastCount);

  public void readRange(byte[] in, int startTime, int endTime);

  public boolean addAt(TrafficEvent keys, int matchIndex);

  public boolean removeAt(TrafficEvent buf, int count);

  public boolean findAt(IndexState keys, int count);

  public IndexState[] getSlots(int from, int to);

}
