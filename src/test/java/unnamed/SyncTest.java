package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Resource sync: the stores are checked against the server's manifest and downloaded into RMS. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SyncTest {
    static Path resources;

    @BeforeClass
    public static void start() throws Exception {
        Path source = Paths.get("stubs/navserver/resources");
        resources = Files.createTempDirectory("res");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = resources.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        Phone.start(resources.toFile(), true);
        for (int i = 0; i < 200 && !(Phone.current() instanceof HandlerDialog); i++) {
            Thread.sleep(100);
        }
        // No resources in RMS yet: the program asks before it downloads them.
        Phone.fire("Download");
        assertTrue("after the download the login goes on", Phone.waitForScreen(203));
    }

    @Test
    public void a_firstStartDownloadsEveryStore() throws Exception {
        assertArrayEquals(Files.readAllBytes(resources.resolve("images/i/about_screen.png")),
                RecordStoreUtil.readRecordByName("images", "/i/about_screen.png"));
        assertNotNull(RecordStoreUtil.readRecordByName("text", "/text.bin"));
        assertNotNull(RecordStoreUtil.readRecordByName("sounds", "/s/sound.bin"));
        assertTrue(RecordStoreUtil.hasRecordData("countries"));
    }

    @Test
    public void b_changedResourceOnServerIsDownloadedAgain() throws Exception {
        byte[] changed = Files.readAllBytes(resources.resolve("images/i/background.png"));
        Files.write(resources.resolve("images/i/about_screen.png"), changed);
        AppController controller = (AppController) App.navigator;
        int status = SyncManager2.getInstance().syncWithServer(controller, controller.getDataStore(),
                Config.dataFolders, true, controller.host.getDeviceName(), true, controller.host.getType());
        assertEquals(0, status);
        assertArrayEquals(changed, RecordStoreUtil.readRecordByName("images", "/i/about_screen.png"));
    }
}
