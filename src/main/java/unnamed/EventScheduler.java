/*
 * Runs timed callbacks on one background thread. schedule and scheduleWithId wrap a handler and a
 * delay in a ListNode and insert it into a TaskQueue ordered by due time. The thread looks at the
 * earliest node and fires its Acceptor once it is due; until then it sleeps on the queue monitor,
 * waking at the due time or on an insert. Those methods return null or do nothing until
 * ensureStarted has created the instance, and shutdown stops the loop and empties the queue.
 */
package unnamed;

public class EventScheduler extends Thread
{
    /**
     * The single running scheduler; null before ensureStarted and after shutdown.
     */
    private static EventScheduler instance = null;
    /**
     * Decremented before use, so ids from schedule run -1, -2, and so on; scheduleWithId uses ids
     * chosen by the caller.
     */
    private static int nextTaskId = 0;

    private TaskQueue queue;
    private boolean running;

    private EventScheduler()
    {
        super();
        running = true;
        queue = new TaskQueue(this, null);
    }

    public void run()
    {
        while(running)
        {
            long startTime = 0;
            long endTime = 0;
            try
            {
                // Blocks until the queue holds a node and returns the earliest one without
                // unlinking it; it returns null only once the queue is closed, and with running
                // false that ends the loop.
                ListNode node = TaskQueue.takeNext(queue);
                if(node == null)
                {
                    continue;
                }
                long currentTime = System.currentTimeMillis();
                long waitMs = node.timestamp - currentTime;
                if(waitMs <= 0)
                {
                    TaskQueue.remove(queue, node);
                    // A handler that accepts its id is re-inserted, so it fires again after the
                    // same delayMs, measured from now.
                    if(node.payload.accepts(node.id))
                    {
                        TaskQueue.insert(queue, node);
                    }
                    else
                    {
                        node.marked = false;
                    }
                }
                // After a firing, or when the node is already due, the loop goes straight back for
                // the next earliest node without waiting.
                if(waitMs < 1)
                {
                    continue;
                }
                if(!running)
                {
                    break;
                }
                // Waiting on the queue object lets an insert of an earlier task wake the thread
                // before waitMs runs out.
                synchronized(queue)
                {
                    try
                    {
                        queue.wait(waitMs);
                    }
                    catch(InterruptedException ie) {}
                }
            }
            catch(Throwable t) {}
        }
        synchronized(queue)
        {
            queue.notifyAll();
        }
    }

    public static final void ensureStarted(int unused)
    {
        if(instance == null)
        {
            instance = new EventScheduler();
            instance.start();
        }
    }

    public static final ListNode schedule(ListNode node, Acceptor handler, int delay)
    {
        if(instance == null)
        {
            return null;
        }
        if(node == null)
        {
            node = new ListNode(--nextTaskId);
        }
        node.payload = handler;
        // Delays under 5 ms are raised to 5, so a delay of 0 becomes 5.
        node.delayMs = delay < 5 ? 5 : delay;
        TaskQueue.insert(instance.queue, node);
        return node;
    }

    public static final void cancel(ListNode node)
    {
        // A node with a null previous link is not queued, so cancelling it again, or after its
        // last run, does nothing.
        if(instance != null && node != null && node.previous != null)
        {
            TaskQueue.remove(instance.queue, node);
            node.marked = false;
        }
    }

    public static final ListNode scheduleWithId(int taskId, Acceptor handler, int delay)
    {
        ListNode node = null;
        if(instance != null)
        {
            node = new ListNode(taskId);
            node.payload = handler;
            node.delayMs = delay < 5 ? 5 : delay;
            TaskQueue.insert(instance.queue, node);
        }
        return node;
    }

    public static final void shutdown(String reason)
    {
        if(instance != null && instance.isAlive())
        {
            instance.running = false;
            TaskQueue.close(instance.queue);
            instance = null;
        }
    }
}
