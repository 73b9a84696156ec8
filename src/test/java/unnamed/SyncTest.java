/*
 * Starts the MIDlet against a temporary copy of the server's resource tree, answers its download
 * prompt and checks what ended up in RMS. The tests run in name order on that one started program:
 * a checks the first download, b changes a served file and syncs again, and the later tests damage
 * or plant RMS stores and call the sync, settings, address-book and text-codec code directly. b
 * reads and writes files in the shared copy.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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
    /**
     * The copy that Phone.start serves; tests write into it, so the tree under stubs stays as it
     * is.
     */
    static Path resources;

    @BeforeClass
    public static void start() throws Exception {
        // Files.walk lists each directory before what it contains, so createDirectories always
        // runs before the files inside are copied to the same relative path.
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
        // Waits up to 20 s for the DownloadSplash before answering it.
        for (int i = 0; i < 200 && !(Phone.current() instanceof DownloadSplash); i++) {
            Thread.sleep(100);
        }
        // No resources in RMS yet: the program asks before it downloads them.
        Phone.fire("Download");
        assertTrue("after the download the login goes on", Phone.waitForScreen(203));
    }

    @Test
    public void a_firstStartDownloadsEveryStore() throws Exception {
        // Only this image is compared byte for byte; the other stores are checked for presence
        // alone.
        assertArrayEquals(Files.readAllBytes(resources.resolve("images/i/about_screen.png")),
                RecordStoreUtil.readRecordByName("images", "/i/about_screen.png"));
        assertNotNull(RecordStoreUtil.readRecordByName("text", "/text.bin"));
        assertNotNull(RecordStoreUtil.readRecordByName("sounds", "/s/sound.bin"));
        assertTrue(RecordStoreUtil.hasRecordData("countries"));
    }

    @Test
    public void b_changedResourceOnServerIsDownloadedAgain() throws Exception {
        // The served about_screen.png gets background.png's bytes; a sync run through
        // syncWithServer must then return 0 and store the new bytes under the old name.
        byte[] changed = Files.readAllBytes(resources.resolve("images/i/background.png"));
        Files.write(resources.resolve("images/i/about_screen.png"), changed);
        AppController controller = (AppController) App.navigator;
        int status = SyncManagerBase.getInstance().syncWithServer(controller, controller.getDataStore(),
                Config.dataFolders, true, controller.host.getDeviceName(), true, controller.host.getType());
        assertEquals(0, status);
        assertArrayEquals(changed, RecordStoreUtil.readRecordByName("images", "/i/about_screen.png"));
    }

    @Test
    public void c_corruptAddressBookIsRecreatedForLaterSaves() throws Exception {
        // A single byte replaces the address book's content; loadAll must cope with it so that
        // saveAll can write a full book again.
        RecordStoreHandle book = IncaMidlet.rmsStore.openRecord("polaris_abook", true);
        book.write(new byte[] { 1 }, 0, 1);
        book.flush();
        AddressBook.loadAll();
        AddressBook.setQuickNav(0, new PoiItem());
        AddressBook.saveAll();
        // Record 1 holds more than the format int and five empty slots: the quick-nav was saved.
        assertTrue(RecordStoreUtil.readRecord("polaris_abook", 1).length > 9);
    }

    @Test
    public void d_legacyStoresAreMigratedAndKept() throws Exception {
        // Legacy settings (format 1: speed unit, alert distance) with no account id, and a legacy
        // address book whose one record does not parse.
        IncaMidlet.rmsStore.deleteRecord("Inca_settings");
        RecordStoreHandle settings = IncaMidlet.rmsStore.openRecord("Inca_settings", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeByte(1);
        out.writeInt(50);
        settings.write(bytes.toByteArray(), 0, bytes.size());
        settings.flush();
        RecordStoreHandle book = IncaMidlet.rmsStore.openRecord("Inca_AddressBook", true);
        book.write(new byte[] { 1 }, 0, 1);
        book.flush();
        // An account key of -1 stands for no account id in the settings.
        AppSettings.accountKey = -1L;
        AppSettings.loadSettings();
        // The unparseable legacy book must add no "Home" entry.
        assertFalse(AddressBook.containsName("Home"));
        // Changing alertDistance to 25 and loading again brings back 50, so the legacy value stays
        // in the stores after the first load migrates them.
        AppSettings.alertDistance = 25;
        AppSettings.loadSettings();
        assertEquals(50, AppSettings.alertDistance);
    }

    @Test
    public void e_failedSyncIsReportedAndTheNextOneRuns() throws Exception {
        // A store with a file at slot 1 and none at slot 0 cannot be saved.
        SyncResource gap = new SyncResource("gap");
        // The file is placed at slot 1 while slot 0 stays empty, which save must refuse.
        gap.setFile("/s/1.amr", "audio/amr", new byte[1], 1);
        assertFalse(gap.save());
        // A verify reply whose manifest does not parse ends; the next sync still runs.
        SyncManagerBase app = SyncManagerBase.getInstance();
        // finally restores the instance read before, so the tests that follow use the original
        // manager, whatever creating or running sync changed.
        SyncManager sync = new SyncManager();
        try {
            // A packet of type 15 with a one-byte body, then the end of a type-1 request with no
            // resources; the sync that follows must still return 0.
            sync.dispatchPacket((byte) 15, new byte[1]);
            sync.onEnd(new SyncRequest((byte) 1, new SyncResource[0]));
            AppController controller = (AppController) App.navigator;
            assertEquals(0, sync.syncWithServer(controller, controller.getDataStore(), Config.dataFolders, true,
                    controller.host.getDeviceName(), true, controller.host.getType()));
        } finally {
            SyncManagerBase.instance = app;
        }
    }

    @Test
    public void f_numberAtArrayEndAndPaddedMultiByteText() {
        // The digits "12" run to the array's end; with (short) 2 the result expected is 1200.
        assertEquals(1200, StringCodec.parseDecimal("12".toCharArray(), (short) 2, 0, 2));
        byte[] text = { 0, 1, 0, 2, (byte) 0xC3, (byte) 0xA9 };
        // The expected result is three characters: é followed by two spaces.
        assertArrayEquals("\u00e9  ".toCharArray(), StringCodec.decodeUtf8(text, 0, 2));
    }

    @Test
    public void g_entryWithUnknownImageHasNoIcon() {
        PoiItem entry = new PoiItem();
        // Category -5 has no image, so getIcon(true) must return null rather than fail.
        entry.categoryId = -5;
        assertNull(entry.getIcon(true));
    }
}
