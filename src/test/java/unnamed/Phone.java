package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import navserver.NavServer;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the MIDlet as the README's start does, under MicroEmulator's Headless host, against the
 * server stand-in on a free port. One MIDlet a JVM: surefire forks one per test class.
 */
class Phone {
    static NavServer server;

    /** Starts the server on resources and the MIDlet; autoSync false takes the start without a download. */
    static void start(File resources, boolean autoSync) throws Exception {
        server = new NavServer(0, resources);
        server.start();
        // The JAD names the server's address. The port the server got replaces it, since the port
        // differs each run.
        String jad = new String(Files.readAllBytes(Paths.get("IncaMidlet.jad")), "UTF-8")
                .replace("127.0.0.1:18080", "127.0.0.1:" + server.getPort());
        if (!autoSync) {
            // Each replace acts only on those exact lines. If the JAD lacks them, it passes
            // unchanged.
            jad = jad.replace("Auto-Sync: true", "Auto-Sync: false").replace("Res-Files: false", "Res-Files: true");
        }
        final File file = File.createTempFile("inca", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.getBytes("UTF-8"));
        Thread host = new Thread() {
            public void run() {
                // The system class loader makes the MIDlet's classes the test's own, so statics
                // like App.navigator are shared. Record stores in memory start empty in each JVM.
                org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320",
                        "inca6270.IncaMidlet", "--propertiesjad", file.getPath() });
            }
        };
        // As a daemon, the host thread does not keep the forked JVM alive after the tests end.
        host.setDaemon(true);
        host.start();
    }

    /** Starts with no resources to download, accepts the consent screen; the home menu's controller. */
    static AppController startAtHome() throws Exception {
        start(Files.createTempDirectory("res").toFile(), false);
        assertTrue("consent after the silent login", waitForScreen(203));
        fire("** 501 out of range");
        assertTrue("home menu", waitForScreen(100));
        return (AppController) App.navigator;
    }

    static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // Null until the MIDlet has started.
        return access == null ? null : access.getDisplayAccess();
    }

    static Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /** The id of the screen on top of the program's own stack, -1 before it exists. */
    static int screenId() {
        return App.navigator == null ? -1 : ((AppController) App.navigator).getScreenType();
    }

    /** Waits up to 20 s for the screen id; returns whether it came. */
    static boolean waitForScreen(int id) throws InterruptedException {
        // 200 tries of 100 ms make the 20 s.
        for (int i = 0; i < 200 && screenId() != id; i++) {
            Thread.sleep(100);
        }
        return screenId() == id;
    }

    /** Fires the command with that label on the current displayable, as a soft key would. */
    static void fire(String label) throws Exception {
        // getCommands is not public on Displayable, so reflection reads the commands the screen
        // holds.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // The program's screen may be a moment behind its id: wait up to 5 s for the command.
        for (int wait = 0; wait < 50; wait++) {
            Displayable current = current();
            Vector list = current == null ? new Vector() : (Vector) commands.invoke(current);
            for (int i = 0; i < list.size(); i++) {
                Command command = (Command) list.elementAt(i);
                if (command.getLabel().equals(label)) {
                    display().commandAction(command, current);
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no command " + label + " on " + current());
    }

    static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        display().keyReleased(code);
        // 200 ms gives the program time to handle the key before the next step.
        Thread.sleep(200);
    }

    /** The program's screen behind the current canvas. */
    static App screen() throws Exception {
        // The canvas keeps its screen in the private field "game".
        java.lang.reflect.Field game = ScreenCanvas.class.getDeclaredField("game");
        game.setAccessible(true);
        return (App) game.get(current());
    }

    /** Opens the view's menu with the right soft key and chooses the entry with that action id. */
    static void menu(int id) throws Exception {
        // The key code held in UiSettings.minVolume is the one that opens the menu.
        key(UiSettings.minVolume);
        Menu menu = (Menu) screen();
        menu.onItemReleased(menu.getItem(id), 0, -1, -1);
        Thread.sleep(300);
    }
}
