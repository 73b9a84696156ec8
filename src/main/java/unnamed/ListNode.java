/*
 * A doubly linked list node carrying an id, a delay, a payload, a timestamp and a mark flag.
 */
package unnamed;

public class ListNode {

  // contents
  public int id;
  public int delayMs;
  public Acceptor payload;

  // doubly linked list
  public ListNode next = null;
  public ListNode previous = null;
  public long timestamp;
  public boolean marked = false;

  /**
   * Only the id is set here; both links start null and marked starts false.
   */
  public ListNode(int id) {
    this.id = id;
  }
}
