package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** With the server stopped, the login at the start ends in the network error alert. */
public class NetworkErrorTest {
    @Test
    public void loginWithoutServerShowsNetworkError() throws Exception {
        Phone.start(Files.createTempDirectory("res").toFile(), false);
        // The server closes right after it starts, so the login at the start cannot reach it.
        Phone.server.close();
        // Screen 2 comes first on the program's own stack. The display shows the alert later.
        assertTrue(Phone.waitForScreen(2));
        // The display shows the alert a moment after the program's stack has it.
        for (int i = 0; i < 50 && !(Phone.current() instanceof Alert); i++) {
            Thread.sleep(100);
        }
        // The expected text comes from the same call, with -1 and an empty detail, so the test
        // does not depend on the wording.
        assertEquals(ErrorActions.getErrorText((byte) -1, ""), ((Alert) Phone.current()).getString());
    }

    /** cancelAll empties the queue just after the network thread saw a request in it. */
    @Test
    public void queueEmptiedBeforeTheRequestIsTakenLeavesTheNetworkThreadRunning() throws Exception {
        Constructor<NetManager> make = NetManager.class.getDeclaredConstructor();
        make.setAccessible(true);
        NetManager net = make.newInstance();
        Field queue = NetManager.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        // Only on the network thread does isEmpty empty the queue. cancelAll then runs after the
        // check has seen a request and before the thread takes it.
        queue.set(net, new Vector() {
            public boolean isEmpty() {
                boolean empty = super.isEmpty();
                if (!empty && Thread.currentThread() == net) {
                    net.cancelAll();
                }
                return empty;
            }
        });
        net.start();
        net.enqueue(new HttpResponseStream(null, 0, false, null, null, false));
        // Half a second lets the thread meet the emptied queue. A thread that ended on it fails
        // the isAlive check.
        Thread.sleep(500);
        assertTrue(net.isAlive());
    }
}
