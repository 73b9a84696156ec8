/*
 * Keeps scheduled ListNodes in a circular doubly linked list sorted by due time, guarded by the
 * queue's own monitor, which is also what EventScheduler waits on. The static wrappers expose the
 * private synchronized methods, and a node counts as queued while its previous link is non-null.
 */
package unnamed;

public class TaskQueue
{
    /**
     * Earliest-due node. Following previous from it visits nodes in ascending timestamp and wraps
     * back to it; next runs the other way.
     */
    private ListNode head;
    public boolean closed;
    private final EventScheduler owner;
    
    private TaskQueue(final EventScheduler owner) {
        this.owner = owner;
        this.head = null;
        this.closed = false;
    }
    
    private final synchronized void insert(final ListNode listNode) {
        // A node that is already linked is ignored, so it cannot be queued twice.
        if (listNode != null && listNode.previous == null) {
            // The due time is fixed at insert, e.g. delayMs 500 at time 10000 gives timestamp
            // 10500.
            listNode.timestamp = System.currentTimeMillis() + listNode.delayMs;
            if (this.head == null) {
                listNode.previous = listNode;
                listNode.next = listNode;
                this.head = listNode;
            }
            else {
                int n = 0;
                ListNode cursorNode = this.head;
                // Walks along previous while the new time is not earlier, counting steps in n. For
                // example, with times 100 and 200, a new 150 stops at 200 with n = 1 and is linked
                // before it. Equal times go after existing ones, a full turn places the node last,
                // and n = 0 makes it the new head.
                while (listNode.timestamp >= cursorNode.timestamp && ++n > 0 && (cursorNode = cursorNode.previous) != this.head) {}
                listNode.previous = cursorNode;
                listNode.next = cursorNode.next;
                cursorNode.next.previous = listNode;
                cursorNode.next = listNode;
                if (n == 0) {
                    this.head = listNode;
                }
            }
            listNode.marked = true;
            // Wakes a thread waiting on the queue so it checks the head again.
            this.notify();
        }
    }
    
    private final synchronized void remove(final ListNode listNode) {
        if (listNode != null) {
            listNode.marked = false;
        }
        if (listNode != null && listNode.previous != null && listNode.next != null) {
            // Removing the head hands that role to the next-due node, or empties the list if the
            // node was alone.
            if (this.head == listNode) {
                if (this.head == listNode.previous) {
                    this.head = null;
                }
                else {
                    this.head = listNode.previous;
                }
            }
            listNode.next.previous = listNode.previous;
            listNode.previous.next = listNode.next;
            // The null links mark the node as not queued, which insert and EventScheduler.cancel
            // both test.
            listNode.next = null;
            listNode.previous = null;
        }
    }
    
    private final synchronized ListNode takeNext() {
        while (this.head == null && !this.closed) {
            try {
                this.wait();
            }
            catch (InterruptedException ex) {}
        }
        // Returns the head without unlinking it; the result is null only after close.
        return this.head;
    }
    
    private final synchronized void close() {
        this.head = null;
        this.closed = true;
        this.notify();
    }
    
    public static void insert(final TaskQueue taskQueue, final ListNode listNode) {
        taskQueue.insert(listNode);
    }
    
    public static void remove(final TaskQueue taskQueue, final ListNode listNode) {
        taskQueue.remove(listNode);
    }
    
    public static void close(final TaskQueue taskQueue) {
        taskQueue.close();
    }
    
    public TaskQueue(final EventScheduler eventScheduler, final TaskQueueTag unusedTag) {
        this(eventScheduler);
    }
    
    public static ListNode takeNext(final TaskQueue taskQueue) {
        return taskQueue.takeNext();
    }
}
