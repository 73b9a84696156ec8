package unnamed;

/**
 * Restarts the Bluetooth device search when nothing has happened for the set interval. Each
 * reset() arms it again from now; it fires once, on the shared EventScheduler thread.
 */
public class TimeoutTimer implements Acceptor {
    private BluetoothDiscovery owner;
    private ListNode node;
    private int interval;

    public TimeoutTimer(BluetoothDiscovery owner) {
        this.owner = owner;
        // 60 * 1000 = 60000 ms, used until setInterval or start changes it.
        this.interval = 60 * 1000;
    }

    public void init() {
        cancel();
        // The pending schedule of the old node is cancelled before a new node replaces it.
        node = new ListNode(0);
    }

    /**
     * Takes effect from the next reset or start.
     */
    public void setInterval(int millis) {
        interval = millis;
    }

    /**
     * Starts the countdown again from now with the current interval.
     */
    public void reset() {
        if (node == null) {
            node = new ListNode(0);
        }
        // Cancelled before scheduling again, so each reset restarts the countdown.
        cancel();
        EventScheduler.schedule(node, this, interval);
    }

    public void start(int millis) {
        setInterval(millis);
        reset();
    }

    public void cancel() {
        if (node != null) {
            EventScheduler.cancel(node);
        }
    }

    /**
     * The interval ran out: a search that is still shown, no longer running and with no device
     * picked is started again. Never re-armed here; the search's own callbacks reset the timer.
     */
    public boolean accepts(int id) {
        boolean idle;
        // Only inquiryDone is read under the owner's stateLock; the other fields are read without
        // it.
        synchronized (owner.stateLock) {
            idle = owner.inquiryDone;
        }
        if (owner.active && idle && !owner.connecting && owner.selectedDeviceIndex < 0) {
            owner.restartDiscovery();
        }
        return false;
    }
}
