package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, from the MIDlet class to the home menu, and each home-menu entry. */
public class StartTest {
    /** The screen each entry opens, in the home menu's order; 0 marks help, a system text box. */
    static final int[] ENTRIES = { 400, 600, 610, 650, 103, 300, 702, 101, 111, 5, 0, 1 };

    @Test
    public void startReachesHomeMenuWhoseEntriesOpenTheirScreensAndExitEnds() throws Exception {
        Phone.start(Files.createTempDirectory("res").toFile(), false);
        assertTrue("consent after the silent login", Phone.waitForScreen(203));
        Phone.fire("** 501 out of range");
        assertTrue("home menu", Phone.waitForScreen(100));
        AppController controller = (AppController) App.navigator;

        // The menu opens on its third entry.
        Phone.key(-1);
        Phone.key(-1);
        // Two steps back from the third entry reach the first, where ENTRIES starts.
        for (int i = 0; i < ENTRIES.length; i++) {
            Phone.key(-5);
            // Waits up to 10 s for the home menu to give way. Help has no screen id of its own, so
            // it is checked by class.
            for (int wait = 0; wait < 100 && Phone.screenId() == 100; wait++) {
                Thread.sleep(100);
            }
            if (ENTRIES[i] == 0) {
                assertTrue("help", Phone.current() instanceof TextBox);
            } else {
                // Bluetooth search may first say the radio is off.
                controller.cancelDialog(true);
                assertTrue("entry " + i, Phone.waitForScreen(ENTRIES[i]));
            }
            controller.showStartScreen();
            assertTrue(Phone.waitForScreen(100));
            // One step on to the next entry; after the last entry this lands on exit.
            Phone.key(-2);
        }

        // Exit asks first; yes ends the MIDlet.
        Phone.key(-5);
        assertTrue(Phone.waitForScreen(4));
        Phone.fire("** 273 out of range");
        // Waits up to 10 s for the MIDlet to be replaced.
        for (int wait = 0; wait < 100 && MIDletBridge.getCurrentMIDlet() instanceof inca6270.IncaMidlet; wait++) {
            Thread.sleep(100);
        }
        assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof inca6270.IncaMidlet));
    }
}
