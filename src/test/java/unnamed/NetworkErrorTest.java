package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** With the server stopped, the login at the start ends in the network error alert. */
public class NetworkErrorTest {
    @Test
    public void loginWithoutServerShowsNetworkError() throws Exception {
        Phone.start(Files.createTempDirectory("res").toFile(), false);
        Phone.server.close();
        assertTrue(Phone.waitForScreen(2));
        // The display shows the alert a moment after the program's stack has it.
        for (int i = 0; i < 50 && !(Phone.current() instanceof Alert); i++) {
            Thread.sleep(100);
        }
        assertEquals(KeyActions.getSoftKeyLabel((byte) -1, ""), ((Alert) Phone.current()).getString());
    }
}
